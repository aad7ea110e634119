/*
 * Builds an app info XML document in memory and then writes it to a file. The constructor starts
 * the document and opens the app_info root. Callers then add elements with insert, and finally
 * call genAppInfoFile once, which closes the root and the document and writes the buffered text to
 * the given path.
 */
package com.teltario.backuprestore.utils;

import android.util.Log;

import com.android.internal.util.FastXmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class AppInfoSerializer {
    private final static String TAG = "AppInfoSerializer";
    protected XmlSerializer mXmlSerializer = null;
    private ByteArrayOutputStream mOut;

    public AppInfoSerializer() throws Exception {
        mXmlSerializer = new FastXmlSerializer();

        mOut = new ByteArrayOutputStream();
        mXmlSerializer.setOutput(mOut, "utf-8");

        mXmlSerializer.startDocument("utf-8", false);
        insert("app_info", null, true); // add root.
    }

    /**
     * With hasChild true the tag stays open, so later inserts are nested inside it. Errors are
     * logged and give false; they are not thrown.
     */
    public boolean insert(String tag, String text, boolean hasChild) {

        boolean result = false;
        try {
            mXmlSerializer.startTag(null, tag);

            if (text != null) {
                mXmlSerializer.text(text);
            }

            if (hasChild == false) {
                mXmlSerializer.endTag(null, tag);
            }

            result = true;
        } catch (IOException io) {
            Log.e(TAG, "io exception when insert tag: " + tag + " msg: " + io.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "exception when insert tag: " + tag + " msg:" + ex.getMessage());
        }

        return result;
    }

    /**
     * Returns false after logging if closing the document or writing the file fails. A second call
     * would try to close a root that is already closed.
     */
    public boolean genAppInfoFile(String path) {
        boolean result = false;
        try {
            mXmlSerializer.endTag(null, "app_info"); // close root
            mXmlSerializer.endDocument();

            FileWriter writer = new FileWriter(path);
            try {
                writer.write(mOut.toString());
            } finally {
                writer.close();
            }

            result = true;
        } catch (IOException io) {
            Log.e(TAG, "exception when write to file, msg:" + io.getMessage());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

}
