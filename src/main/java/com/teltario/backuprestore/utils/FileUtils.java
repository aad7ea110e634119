package com.teltario.backuprestore.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and folder copy and delete. One instance serves one task, so that the task can stop a
 * running copy with interruptCopy.
 */
public class FileUtils {
    private static final int BUFFER_SIZE = 8192;

    private volatile boolean mInterrupted = false;

    /**
     * A copy running on this instance, and every later copy on it, stops with
     * InterruptedException.
     */
    public void interruptCopy() {
        mInterrupted = true;
    }

    public boolean copy(String src, String dest) throws IOException, InterruptedException {
        return copy(new File(src), dest);
    }

    /**
     * Copies like "cp -r": when dest is an existing folder or ends with "/", src goes into it
     * under its own name; otherwise src is copied to dest itself. Missing parent folders are
     * made. Returns false when src does not exist or a folder cannot be made or read.
     */
    public boolean copy(File src, String dest) throws IOException, InterruptedException {
        if (!src.exists()) {
            return false;
        }
        File target = new File(dest);
        if (target.isDirectory() || dest.endsWith(File.separator)) {
            target = new File(target, src.getName());
        }
        return copyTo(src, target);
    }

    private boolean copyTo(File src, File target) throws IOException, InterruptedException {
        if (src.isDirectory()) {
            if (!ensureFolderExist(target.getAbsolutePath())) {
                return false;
            }
            File[] children = src.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (!copyTo(child, new File(target, child.getName()))) {
                    return false;
                }
            }
            return true;
        }

        File parent = target.getParentFile();
        if (parent != null && !ensureFolderExist(parent.getAbsolutePath())) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        boolean closed;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                checkInterrupted();
                out.write(buffer, 0, n);
            }
        } catch (InterruptedException e) {
            // A stopped copy leaves no partial file behind.
            closeStream(out);
            out = null;
            target.delete();
            throw e;
        } finally {
            closeStream(in);
            closed = closeStream(out);
        }
        return closed;
    }

    private void checkInterrupted() throws InterruptedException {
        if (mInterrupted || Thread.interrupted()) {
            throw new InterruptedException("copy interrupted");
        }
    }

    /**
     * Deletes a file or a folder with all its content. Returns true when nothing is left at path.
     * Throws InterruptedException when the calling thread is interrupted on the way.
     */
    public boolean del(String path) throws InterruptedException {
        return delete(new File(path));
    }

    private boolean delete(File file) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("deletion interrupted");
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Deletes a file or a folder with all its content, without stopping for interrupts.
     */
    public static boolean del2(String path) {
        return delete2(new File(path));
    }

    private static boolean delete2(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete2(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Null is allowed. Returns false only when close throws.
     */
    public static boolean closeStream(Closeable stream) {
        if (stream == null) {
            return true;
        }
        try {
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }

    /**
     * True when path is a folder, making it and its parents first when needed.
     */
    public static boolean ensureFolderExist(String path) {
        File folder = new File(path);
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * The size of a file, or the sum of the sizes of all files in a folder; 0 when nothing is
     * there.
     */
    public static long getFileSize(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += getFileSize(child);
                }
            }
            return size;
        }
        return file.length();
    }
}
