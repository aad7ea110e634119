/*
 * Packs a file or directory tree into a zip, optionally streamed through AES/CBC encryption into a
 * caller's DataOutputStream, or encrypts a single file in fixed chunks. It counts bytes read so
 * subclasses can report progress through the two abstract update hooks. The key comes from
 * generateKey seeded with the password, and the cipher's IV is the key's own bytes. A shared
 * cancel flag stops every copy loop at the next buffer, after which zipAndEncrypt and encrypt
 * return -1 instead of 10.
 */
package com.teltario.backuprestore.backup;

import com.teltario.backuprestore.IProgressTransport;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractCompressAndEncryptUtils {
	
	long mTotalSizeToProcess = 0;
	/**
	 * Bytes read in the current call. It is reset at the start of each zip, zipAndEncrypt and
	 * encrypt.
	 */
	long mSizeWritten = 0;
	long mTotalWritten = 0;	//size of the written data for status-in-the-notification purpose
	IProgressTransport mProgressTransport;
	/**
	 * Nothing here clears it, so once cancel() runs, every later call stops before its first
	 * buffer.
	 */
	boolean mIsCancelled = false;
	boolean mIsHandleHeader = false;
	boolean mIsDuplicateNeeded = false;
	
	public AbstractCompressAndEncryptUtils(IProgressTransport progressTransport) {
		mProgressTransport = progressTransport;
	}
	
	public void cancel() {
		mIsCancelled = true;
	}
	
	public void handleHeader(boolean request){
		mIsHandleHeader = request;
	}
	
	public void duplicateNeeded(boolean request){
		mIsDuplicateNeeded = request;
	}
	
	/**
	 * Compute the total size of this file or the 
	 * files contained in this dir.
	 */
	long sizeOf(File srcFile) {
		// Example: a folder holding files of 100 and 50 bytes plus a subfolder with one 25-byte
		// file gives 175. Directories add no length of their own.
		long size = 0;
		if (srcFile.isDirectory()) {
			File[] subFiles = srcFile.listFiles();
			for (File subFile : subFiles) {
				size += sizeOf(subFile);
			}
		} else {
			size = srcFile.length();
		}
		
		return size;
	}
	
	private Cipher createCipher(int opmode, String password) throws Exception {
		final String algorithm = "AES/CBC/PKCS5Padding";
		Key privateKey = generateKey(password);
		Cipher cipher = Cipher.getInstance(algorithm);    	
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
		// A 128-bit AES key encodes to 16 bytes, which matches the block size CBC needs for its
		// IV.
		IvParameterSpec ivspec = new IvParameterSpec(privateKey.getEncoded());
		cipher.init(opmode, privateKey, ivspec, sr);
		return cipher;
	}
	
	/*
	 * Zip file and encrypt to outputStream for backup
	 */
	public int zipAndEncrypt(String directory, String password, DataOutputStream dos) throws Exception {
		File srcFile = new File(directory);
		mTotalSizeToProcess = sizeOf(srcFile);
		//reset the per-call written size for the next progress update
		mSizeWritten = 0;
		//use chained filter to do encryption on-the-fly
		ZipOutputStream zos = new ZipOutputStream(new CipherOutputStream(dos, createCipher(Cipher.ENCRYPT_MODE, password)));
		
		// Bytes pass through zip deflation and then encryption as they stream into dos, with
		// nothing staged on disk.
		fileZip(zos, srcFile);
		// finish writes the zip central directory. close then closes the CipherOutputStream, which
		// emits the final padded block, and the dos beneath it.
		zos.finish();
		zos.flush();
		zos.close();
		// A cancelled run still closes the stream, leaving a truncated archive, but reports -1.
		return mIsCancelled ? -1 : 10;
	}
	
	/*
	 * Zip file for data only
	 */
	public void zip(String directory, String zipFile) throws Exception {
		File srcFile = new File(directory);
		mTotalSizeToProcess = sizeOf(srcFile);
		//reset the per-call written size for the next progress update
		mSizeWritten = 0;
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		
		try {
			fileZip(zos, srcFile);
		} finally {
			zos.close();
		}
	}
	
	void fileZip(ZipOutputStream zos, File f) throws Exception
	{
		if(f.isFile())
		{
			// A lone file is stored under its bare name, without any directory part.
			zos.putNextEntry(new ZipEntry(f.getName()));
			FileInputStream in=new FileInputStream(f);
			try {
			byte[] bb=new byte[2048];
			
			int writeCount = in.read(bb);
			while(writeCount != -1 && !mIsCancelled)
			{
				zos.write(bb,0,writeCount);
				mSizeWritten += writeCount;
				mTotalWritten += writeCount;
				updateCompressProgress();
				writeCount = in.read(bb);
			}
			} finally {
				in.close();
			}
		} else {
			// Entry names are built relative to f, so f's own name never appears in the archive.
			directoryZip(zos, f, "");
		}
	}
	
	private void directoryZip(ZipOutputStream out,File f,String base) throws Exception
	{
		if(!f.isDirectory())
		{
			out.putNextEntry(new ZipEntry(base));
			FileInputStream in=new FileInputStream(f);
			byte[] bb=new byte[2048];
			
			int writeCount = in.read(bb);
			while(writeCount != -1 && !mIsCancelled)
			{
				out.write(bb,0,writeCount);
				mSizeWritten += writeCount;
				mTotalWritten += writeCount;
				updateCompressProgress();
				writeCount = in.read(bb);
				
			}
			in.close();
		}
		else
		{
		    final String delimiter = "/";
		    File[] fl=f.listFiles();
		    // With an empty base this adds an entry named "/". Example: a root holding a.txt and a
		    // folder s containing b gives the entries "/", "a.txt", "s/", "s/b".
		    out.putNextEntry(new ZipEntry(base+delimiter));
		    // Only a non-empty base gains a trailing slash, so top-level children get plain names
		    // such as "a.txt".
		    base = base.length() == 0 ? "" : base + delimiter;
		    for(int i=0;i<fl.length;i++)
		    {
		    	directoryZip(out,fl[i],base+fl[i].getName());
		    }
		}
	}
	
    Key generateKey(String userPwd) {// 由密码生成密
        SecretKey key = null;
        try {  
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            sr.setSeed(userPwd.getBytes());//使用用户提供的密码对安全随机数生成器进行“设定开端”
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            //128位密钥
            kg.init(128, sr);// 使用安全随机数生成器对128位密钥生成器初始化
            key = kg.generateKey(); //生成密钥
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Returns null if any lookup or step above throws, since the exception is only printed.
        return key;
    }
    
    public int encrypt(String srcFile, String psw, DataOutputStream dos) throws Exception {
    	Key privateKey = generateKey(psw);
    	File file = new File(srcFile);
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivspec = new IvParameterSpec(privateKey.getEncoded()); 
        cipher.init(Cipher.ENCRYPT_MODE, privateKey, ivspec, sr);
       
    	FileInputStream fis = new FileInputStream(srcFile);
    	try {
    	byte[] b = new byte[2048];
    	// Progress counts plaintext bytes read, not ciphertext written.
    	mSizeWritten = 0;
    	mTotalSizeToProcess = file.length();
    	int writeCount = fis.read(b);
    	while (writeCount != -1 && !mIsCancelled) {
    		// doFinal encrypts the buffer as a whole message and resets the cipher to the same key
    		// and IV. Each 2048-byte buffer therefore becomes 2064 bytes, with one 16-byte padding
    		// block added, and has to be decrypted chunk by chunk.
    		dos.write(cipher.doFinal(b));
    		mSizeWritten += writeCount;
    		mTotalWritten += writeCount;
    		updateEncryptProgress();
    		writeCount = fis.read(b);
    	}
    	} finally {
    	fis.close();
    	}
    	return mIsCancelled ? -1 : 10;
    }
    
	/**
	 * Called after every buffer written by the zip paths.
	 */
	public abstract void updateCompressProgress();
	/**
	 * Called after every chunk written by encrypt.
	 */
	public abstract void updateEncryptProgress();
}
