/*
 * Packs a backup into the backup location by zipping and encrypting staged files with a shared
 * password. execute zips and encrypts the staged header, then each staged data entry into a hidden
 * ".aen" file, and finally concatenates a header record and every ".aen" body into one
 * "<dest>.abu1" file. execute2 zips and encrypts the full-header staging area and writes a
 * "<dest>/.fullheader.abu" index of per-entry records. Every step returns 10 on success, -1 when
 * cancelled, 203 for a missing file, 204 for other I/O errors and 200 for anything else; the first
 * non-10 code stops the run.
 */
package com.teltario.backuprestore.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.AppHeaderFile;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.HeaderFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressEncryptV2 extends AbstractCompressEncrypt{
	Context mContext;
	String mDestFileName;
	String mDestFileName2;
	/**
	 * Shared by all steps; the constructor passes it the duplicate flag and the same progress
	 * transport.
	 */
	CompressAndEncryptUtilsV2 mCompressEncryptUtils;
	FileUtils mFileUtils = new FileUtils();
	
	public CompressEncryptV2(Context ctx, boolean isDup, String password, IProgressTransport progressTransport) {
		super(isDup, password, progressTransport);
		mContext = ctx;
		mCompressEncryptUtils = new CompressAndEncryptUtilsV2(progressTransport);
		mCompressEncryptUtils.duplicateNeeded(isDup);
	}
	
	@Override
	public void cancel() {
		mIsCancelled = true;
		mCompressEncryptUtils.cancel();
	}
	
	@Override
	public int execute(String destFileName) {
		mDestFileName = destFileName;
		int result;
		// The do/while(false) is a breakable block: each break skips the remaining steps and
		// returns the last code. The order matters because generateBackupFile reads the
		// ".header_temp_zip" and ".aen" files the earlier steps leave behind.
		do {
			if (mIsCancelled) {
				result = -1;
				break;
			}
			
			mCompressEncryptUtils.handleHeader(true);
			result = handleHeader();
			if (result != 10){
				break;
			}
			
			if (mIsCancelled) {
				result = -1;
				break;
			}
			
			// The utils are set back to non-header mode before per-entry data is encrypted.
			mCompressEncryptUtils.handleHeader(false);
			result = handleData();
			if (result != 10){
				break;
			}
			
			if (mIsCancelled) {
				result = -1;
				break;
			}
			
			result = generateBackupFile();
			Log.d("CompressEncryptV2", "result: " + result);
		} while (false);
		return result;
	}
	
	@Override
	public int execute2(String destFileName) {
		mDestFileName2 = destFileName;
		int result;
		do {
			if (mIsCancelled) {
				result = -1;
				break;
			}
			
			mCompressEncryptUtils.handleHeader(true);
			result = handleHeader2();
			if (result != 10){
				break;
			}
			
			if (mIsCancelled) {
				result = -1;
				break;
			}
			
			result = generateFullHeaderFile();
			Log.d("CompressEncryptV2", "result: " + result);
		} while (false);
		return result;
	}

	int handleHeader() {
		// Intermediate plain zip, always deleted in finally; only the encrypted ".header_temp_zip"
		// written below is kept.
		String headerZipDest = GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip_temp";
		File headerZip = null;
		DataOutputStream headerTempZipStream = null;
		int resultCode = 10;
		
		try {
			headerZip = new File(headerZipDest);
			
			// 1. Create zip file
			
			if (mIsCancelled) {
				resultCode = -1;
				return resultCode;
			}
			
			mCompressEncryptUtils.zip(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH, headerZip.getAbsolutePath());
			
			// 2. Encrypt zip file
			if (mIsCancelled) {
				resultCode = -1;
				return resultCode;
			}
			
			headerTempZipStream = new DataOutputStream(new FileOutputStream(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip"));
			
			// Header mode is set again here, so the call in execute is not required for this step
			// to encrypt as a header.
			mCompressEncryptUtils.handleHeader(true);
			mCompressEncryptUtils.encrypt(headerZipDest, mPassword, headerTempZipStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			resultCode = 203;
		} catch (IOException e) {
			e.printStackTrace();
			resultCode = 204;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 200;
		} finally {
			if(headerZip != null){
				headerZip.delete();
			}
			FileUtils.closeStream(headerTempZipStream);
		}
		return resultCode;
	}
	
	/**
	 * Same steps as handleHeader, but for the full-header staging folder, and the encrypted result
	 * goes to ".full_header_temp_zip", which generateFullHeaderFile reads and then deletes.
	 */
	int handleHeader2() {
		String headerZipDest = GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip_temp";
		File headerZip = null;
		DataOutputStream headerTempZipStream = null;
		int resultCode = 10;
		
		try {
			headerZip = new File(headerZipDest);
			
			// 1. Create zip file
			
			if (mIsCancelled) {
				resultCode = -1;
				return resultCode;
			}
			
			mCompressEncryptUtils.zip(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH, headerZip.getAbsolutePath());
			
			// 2. Encrypt zip file
			if (mIsCancelled) {
				resultCode = -1;
				return resultCode;
			}
			
			headerTempZipStream = new DataOutputStream(new FileOutputStream(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + ".full_header_temp_zip"));
			
			mCompressEncryptUtils.handleHeader(true);
			mCompressEncryptUtils.encrypt(headerZipDest, mPassword, headerTempZipStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			resultCode = 203;
		} catch (IOException e) {
			e.printStackTrace();
			resultCode = 204;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 200;
		} finally {
			if(headerZip != null){
				headerZip.delete();
			}
			FileUtils.closeStream(headerTempZipStream);
		}
		return resultCode;
	}

	int handleData() {
		// create file object from all package names
		int resultCode = 10;
		DataOutputStream dos = null;
		File appzip = null;
		File dataFolder = new File(GeneralUtils.BACKUP_TEMP_META_FULLPATH);
		// Each child of the staging folder is named by a package name, which getAppName resolves
		// to the label shown in progress state 6.
		File[] appToBeCompressed = dataFolder.listFiles();
		try {
			mCompressEncryptUtils.setDataTotalSize(dataFolder);
			for (File app : appToBeCompressed) {
				if (mIsCancelled) {
					resultCode = -1;
					break;
				}
				// A package that is not installed throws NameNotFoundException from getAppName,
				// which lands in the general catch and yields 200.
				String backupApp = getAppName(app.getName());// get packageName
																// and use it to
																// get label.
				if (backupApp != null) {
					mProgressTransport.updateState(6, new String[] { backupApp });
				}

				// 1. zip single data file
				StringBuilder destPath = new StringBuilder(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);
				// Example: an entry "com.example.app" is zipped to ".com.example.app.abu_temp" and
				// then encrypted to ".com.example.app.aen"; the leading dot is what
				// generateBackupFile selects on.
				destPath.append(".").append(app.getName()).append(".abu_temp");
				appzip = new File(destPath.toString());
				mCompressEncryptUtils.zip(app.getAbsolutePath(), appzip.getAbsolutePath());

				if (mIsCancelled) {
					resultCode = -1;
					break;
				}

				// 2. encrypt zip data file
				destPath.delete(0, destPath.length());
				destPath.append(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);
				destPath.append(".").append(app.getName()).append(".aen");
				dos = new DataOutputStream(new FileOutputStream(destPath.toString()));
				mCompressEncryptUtils.encrypt(appzip.getAbsolutePath(), mPassword, dos);

				// The plain zip is removed once encrypted; clearing the reference keeps finally
				// from deleting it again.
				appzip.delete();// delete zip file
				appzip = null;
			}

		} catch (FileNotFoundException fe) {
			resultCode = 203;
			fe.printStackTrace();
		} catch (IOException e) {
			resultCode = 204;
			e.printStackTrace();
		} catch (Exception e2) {
			resultCode = 200;
			e2.printStackTrace();
		} finally {
			if (appzip != null) {
				appzip.delete(); // delete zip file
			}
			FileUtils.closeStream(dos);
		}
		return resultCode;
	}
	
	 int generateBackupFile() {
		int resultCode = 10;
		DataOutputStream apkTempZipStream = null;
		try {
			// Example: destFileName "mybackup" gives "<backup location>mybackup.abu1".
			apkTempZipStream = new DataOutputStream(new FileOutputStream(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + mDestFileName + ".abu1"));
			
			HeaderFile headerFile = HeaderFile.createHeader();
			File headerZip = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip");
			// The header record is built from the encrypted header file, so handleHeader must have
			// succeeded first.
			headerFile.updateMetaData(headerZip);
			headerFile.writeToDataOutputStream(apkTempZipStream);
			
			if (mIsCancelled) {
				resultCode = -1;
				return resultCode;
			}
			
			File root = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);
			File[] apps = root.listFiles();
			for (File appPkg : apps) {
				if (mIsCancelled) {
					resultCode = -1;
					break;
				}
				
				String app = appPkg.getName();
				// Only hidden ".aen" files are copied; other files in the backup location,
				// including the ".abu1" being written, are skipped.
				if (app.startsWith(".") && app.endsWith(".aen")) {
					
					if (mIsCancelled) {
						resultCode = -1;
						break;
					}
					
					AppHeaderFile appHeaderFile = AppHeaderFile.createHeader();
					appHeaderFile.updateData(app);
					// Each body is preceded by its own record built from the file name, so a
					// reader can split the concatenated stream.
					appHeaderFile.writeToDataOutputStream(apkTempZipStream);
					
					if (mIsCancelled) {
						resultCode = -1;
						break;
					}

					FileInputStream fis = null;
					try {
						fis = new FileInputStream(appPkg);

						// Copies the encrypted body in 2048-byte chunks; a cancel mid-copy stops
						// the copy and the next pass of the outer loop reports -1.
						byte bb[] = new byte[2048];
						int count;
						while ((count = fis.read(bb)) != -1) {
							if (mIsCancelled) {
								break;
							}
							apkTempZipStream.write(bb, 0, count);
						}

					} finally {
						FileUtils.closeStream(fis);
					}
				}
			}
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			resultCode = 203;
		} catch (IOException e) {
			e.printStackTrace();
			resultCode = 204;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 200;
		} finally {
			FileUtils.closeStream(apkTempZipStream);// close file stream
		}
		return resultCode;
	}
	 
	int generateFullHeaderFile() {
		int resultCode = 10;
		DataOutputStream apkTempZipStream = null;
		File fullHeader = null;
		try {
			// The destination folder named by mDestFileName2 must already exist, or
			// FileNotFoundException yields 203.
			apkTempZipStream = new DataOutputStream(new FileOutputStream(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + mDestFileName2 + "/.fullheader.abu"));
			
			HeaderFile headerFile = HeaderFile.createHeader();
			fullHeader = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + ".full_header_temp_zip");
			headerFile.updateMetaData(fullHeader);
			headerFile.writeToDataOutputStream(apkTempZipStream);
			
			if (mIsCancelled) {
				resultCode = -1;
				return resultCode;
			}
			
			File root = new File(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH);
			File[] apps = root.listFiles();
			// Unlike generateBackupFile, no file bytes are copied; each entry contributes only a
			// record made from its name and the destination folder name.
			for (File appPkg : apps) {
				if (mIsCancelled) {
					resultCode = -1;
					break;
				}
				
				String app = appPkg.getName();
					
				AppHeaderFile appHeaderFile = AppHeaderFile.createHeader();
				appHeaderFile.updateData2(app);
				appHeaderFile.writeToDataOutputStream2(apkTempZipStream, mDestFileName2);
				
				if (mIsCancelled) {
					resultCode = -1;
					break;
				}
			}
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			resultCode = 203;
		} catch (IOException e) {
			e.printStackTrace();
			resultCode = 204;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 200;
		} finally {
			FileUtils.closeStream(apkTempZipStream);// close file stream
			if (fullHeader != null) {
				// The encrypted full header is deleted here whether or not writing succeeded.
				fullHeader.delete();
			}
		}
		return resultCode;
	}

	String getAppName(String pkg) throws PackageManager.NameNotFoundException {
		// Flag 0 requests basic package info; loadLabel gives the user-visible name rather than
		// the package name.
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pkgInfo = pm.getPackageInfo(pkg, 0);
		String appName = pkgInfo.applicationInfo.loadLabel(pm).toString(); // Need to use real label to show
		return appName;

	}
}
