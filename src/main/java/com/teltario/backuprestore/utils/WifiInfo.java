/*
 * Backs up and restores the device's Wi-Fi supplicant configuration by moving wpa_supplicant.conf
 * between /data/misc/wifi and a working folder through AppDataCopyHelper copies made as the
 * settings provider package. Backup copies the live file into the chosen folder and saves it as
 * wpa_supplicant_backup.conf: only its network blocks for a plain file, or the whole file plus an
 * encrypt.flag holding the device model when isEncrypted says so. Restore stages the saved files
 * in a cache scratch folder, switches Wi-Fi off, fetches the current file, checks that the
 * encryption state matches, writes the result back along with ipconfig.txt, then deletes the
 * scratch folder and re-enables Wi-Fi if it was on. All ex_ methods build paths from the shared
 * ex_path field, so backupWifi or restoreWifi must set it before they run.
 */
package com.teltario.backuprestore.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.teltario.backuprestore.AppDataCopyHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

public class WifiInfo {
	public Context mContext;
	FileUtils mFileUtils = new FileUtils();
	/**
	 * Sentinel returned by getWifiSupplicant and checked by identity with ==, so only this exact
	 * instance signals no data.
	 */
	public static final byte[] EMPTY_DATA = new byte[0];
	SettingsModule settingsmod;
    /**
     * Working folder ending in a slash, to which bare file names are appended directly.
     */
    String  ex_path ;
    public WifiInfo(Context context) {
        mContext = context;
        settingsmod = new SettingsModule(mContext);
	}
    
    public boolean backupWifi(String filename) {
    	    ex_path = filename+"/";
    	    return ex_backup(filename);
    }
    
    public boolean restoreWifi(String filename) {
        // Restore works in a scratch folder under the app cache, which is deleted below whatever
        // the outcome.
        ex_path = mContext.getCacheDir().getAbsolutePath()+"/.tempfile/";
        // The returned state is tested below against WifiManager state constants to decide whether
        // Wi-Fi is switched back on.
        int currentState = settingsmod.enableWifi(false);
        boolean res = ex_restore(filename);
        try {
            // An InterruptedException is only printed, so the restore result is still returned.
            mFileUtils.del(ex_path);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // True only for ENABLING or ENABLED; for example, a recorded DISABLED state leaves Wi-Fi
        // off after the restore.
        boolean enable = currentState == WifiManager.WIFI_STATE_ENABLING ? true: (currentState == WifiManager.WIFI_STATE_ENABLED? true:false);
        settingsmod.enableWifi(enable);
        return res;
    }
	
    public boolean ex_backup(String filename) {
    	    boolean bsuc = true;
            // The result is taken directly from ex_backup_wifi, with a log line on failure.
            bsuc = ex_backup_wifi();
            if (!bsuc) {
                Log.d("WifiInfo", "backup wifi failed.");
                bsuc = false;
            }else{
            	bsuc = true;
            }
            return bsuc;
        }
    
    public boolean ex_backup_wifi()
	{
	    boolean bResult = false;
	    try {
	    	PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo("com.android.providers.settings", 0);
	    	// Pulls the live supplicant file into ex_path under its own name, wpa_supplicant.conf.
	    	AppDataCopyHelper.CopyObjectInfo copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, "/data/misc/wifi/wpa_supplicant.conf", ex_path, true);
	    	AppDataCopyHelper ach = new AppDataCopyHelper();
	    	boolean iscopy = ach.copy(copyInfo);
	    	if (!iscopy) {
	    		Log.d("WifiInfo", "copy /data/misc/wifi/wpa_supplicant.conf to temp folder failed!");
	    		bResult = false;
	    		return bResult;
	    	}
	    	// A copy with no ctrl_interface line is treated as encrypted and kept whole instead of
	    	// being filtered.
	    	if(isEncrypted(ex_path + "wpa_supplicant.conf")){		//deal with encrypted device
	    	    backupEncryptedConf();
	    	    return true;
	    	}
	    	byte[] wifiSupplicantData = getWifiSupplicant(ex_path + "wpa_supplicant.conf");
	    	// Reached when the copy is missing or has no line starting with "network"; this counts
	    	// as success even though no backup file is written.
	    	if (wifiSupplicantData == EMPTY_DATA) {
	    		Log.d("WifiInfo", "getWifiSupplicant failed!");
	    		bResult = true;
	    		return bResult;
	    	}
	    	if(!writeFileData(wifiSupplicantData, ex_path + "wpa_supplicant_backup.conf")){
	    		Log.d("WifiInfo", "writeFileData wpa_supplicant_backup.conf failed!");
	    		bResult = false;
	    		return bResult;
	    	}
	    	// Removes the raw copy so the folder keeps only the filtered
	    	// wpa_supplicant_backup.conf.
	    	File file=new File(ex_path + "wpa_supplicant.conf");
		    	if (file.exists()) {
		    		file.delete();
		    	}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	    }
	    // Also reached after NameNotFoundException, which is only printed, so that case returns
	    // true too.
	    bResult = true;
	    return bResult;
	}
    /**
     * Gives the raw file the same backup name as in the plain case, so restore finds one name
     * either way, and records Build.MODEL for the model check in ex_restore_wifi.
     */
    void backupEncryptedConf(){
    	 File oldName = new File(ex_path + "wpa_supplicant.conf");
         File newName = new File(ex_path + "wpa_supplicant_backup.conf");
         oldName.renameTo(newName);
         BufferedWriter bw = null;
         try {
             bw = new BufferedWriter(new FileWriter(ex_path + "encrypt.flag"));
             bw.write(Build.MODEL);
             bw.close();
         } catch (IOException ioe) {
             ioe.printStackTrace();
         } finally {
             FileUtils.closeStream(bw);
         }
    }
    /**
     * Returns false as soon as any line contains "ctrl_interface"; a missing file, a file without
     * such a line, or a read error all end at return true.
     */
    boolean isEncrypted(String filename) {
        File wpaConfig = new File(filename);
        BufferedReader in = null;
        if(wpaConfig.exists()){
        	 try {
                 in = new BufferedReader(new FileReader(wpaConfig));
                 String line;
                 while ((line = in.readLine()) != null) {
                     if (line.contains("ctrl_interface")) {
                         return false;
                     }		
                 }
             } catch (IOException ioe) {
                 Log.d("WifiInfo", "isEncrypted IOException: Cann't parse "+filename);
             } finally {
                 if (in != null) {
                     try {
                         in.close();
                     } catch (IOException ioe) { /* ignore */ }
                 }
             }
        }
        
        return true;
    }
	/**
	 * Keeps every line from the first one that starts with "network" to the end, each followed by
	 * "\n"; for example, header lines ctrl_interface=… and update_config=1 followed by network={
	 * ssid="x" } yield only the three lines of the network block. getBytes uses the platform
	 * default charset.
	 */
	public byte[] getWifiSupplicant(String filename){  //get wifi configs that should be backup
    	File wpaConfig = new File(filename);
        StringBuffer backupContent = new StringBuffer();
        boolean mBegin = false;
        BufferedReader in = null;
        if(!wpaConfig.exists()){
        	Log.d("WifiInfo", "getWifiSupplicant" + filename + " file not exist");
        	return EMPTY_DATA;
        }
        
        try {
            in = new BufferedReader(new FileReader(wpaConfig));
            String line;
            while ((line = in.readLine()) != null) {
            	if(!mBegin && line.startsWith("network")){
            		mBegin = true;
            	}
            	if(mBegin){
            		backupContent.append(line).append("\n");
            	}
            }
            if(backupContent.length() > 0){
            	return backupContent.toString().getBytes();
            }
        } catch (IOException ioe) {
            Log.w("WifiInfo", "getWifiSupplicant IOException: Couldn't backup "+filename);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) { /* ignore */ }
            }
        }
        return EMPTY_DATA;
    }
	
	/**
	 * Creates the file if absent and overwrites any existing contents, since the stream is not
	 * opened in append mode; true only after both write and close succeed.
	 */
	public static boolean writeFileData(byte[] content, String fileName) {
        boolean res = false;
        final File file = new File(fileName);
        OutputStream os = null;
        try {
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    return res;// return false if creating file failed!
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            os = new BufferedOutputStream(fos);
            os.write(content, 0, content.length);
            os.close();
            res = true;
        } catch (IOException e) {
            // res set to false
            Log.w("WifiInfo", "writeFileData IOException: Couldn't write " + fileName);
        } finally {
            // Closes the stream when write throws; on success it receives the already-closed
            // stream.
            FileUtils.closeStream(os);
        }
        return res;
    }

    public boolean ex_restore(String filename) {
    	boolean bsuc = true;
    	// Stages the backup files into ex_path before ex_restore_wifi looks for them there.
    	copyToExpath(filename);
        bsuc = ex_restore_wifi();
        if (!bsuc) {
            Log.d("WifiInfo", "restore wifi failed.");
            bsuc = false;
        }else{
        	// ipconfig.txt is restored only after the supplicant file succeeds, and its result
        	// does not change the returned value.
        	ex_restore_wificonfig();
        	bsuc = true;
        }
        return bsuc;
    }
    
    /**
     * Copies each of the three backup files into ex_path only if it exists; an exception skips any
     * remaining copies and is only printed.
     */
    private void copyToExpath(String filename) {
		try {
		    String srcPath = filename + "/wpa_supplicant_backup.conf";
		    File wpaBackupFile = new File(srcPath);
	        if(wpaBackupFile.exists()){
                mFileUtils.copy(wpaBackupFile, ex_path);
	        }
		    srcPath = filename + "/ipconfig.txt";
		    wpaBackupFile = new File(srcPath);
	        if(wpaBackupFile.exists()){
                mFileUtils.copy(wpaBackupFile, ex_path);
	        }
            srcPath = filename + "/encrypt.flag";
            wpaBackupFile = new File(srcPath);
            if(wpaBackupFile.exists()){
                mFileUtils.copy(wpaBackupFile, ex_path);
            }
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
   
	}
    
	
	public boolean ex_restore_wifi()
	{
	    boolean bResult = false;
	    if(!isExist(ex_path + "wpa_supplicant_backup.conf")){
	    	Log.d("WifiInfo","wpa_supplicant_backup.conf not exists");
	    	bResult = false;
	    	return bResult;
	    }
	    try {
	    	PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo("com.android.providers.settings", 0);
	    	// Fetches the device's current file into ex_path next to the staged backup, so its
	    	// encryption state can be judged.
	    	AppDataCopyHelper.CopyObjectInfo copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, "/data/misc/wifi/wpa_supplicant.conf", ex_path, true);
	    	AppDataCopyHelper ach = new AppDataCopyHelper();
	    	boolean iscopy = ach.copy(copyInfo);
	    	if (!iscopy) {
	    		Log.d("WifiInfo", "copy /data/misc/wifi/wpa_supplicant.conf to temp folder failed!");
	    		bResult = false;
	    		return bResult;
	    	}
	    	boolean isDeviceEncrypted = isEncrypted(ex_path + "wpa_supplicant.conf");
            boolean isConfEncrypted = isExist(ex_path + "encrypt.flag");
            // The device's state must match whether the backup was encrypted; for example, a plain
            // device with an encrypt.flag backup, or the reverse, is refused.
            if ((!isDeviceEncrypted && isConfEncrypted) || (isDeviceEncrypted && !isConfEncrypted)) {
                Log.d("WifiInfo", "Device is encrypted,or wpa_supplicant.conf is encrypted only");
                bResult = false;
                return bResult;
            }
	    	if (!isDeviceEncrypted && !isConfEncrypted) {
    	    	// SettingsModule receives the current and backup paths, and the file at the
    	    	// current path is what gets copied back to /data/misc/wifi.
    	    	settingsmod.restoreWifiSupplicant(ex_path + "wpa_supplicant.conf", ex_path + "wpa_supplicant_backup.conf");
    	    	copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, ex_path + "wpa_supplicant.conf", "/data/misc/wifi", false);
	    	}else{
	    	    // A null model, from a missing, empty or unreadable flag file, never equals
	    	    // Build.MODEL, so the restore fails.
	    	    String fileModel = readModelFromBackup();
                if(!Build.MODEL.equals(fileModel)){
                    Log.d("WifiInfo", "Device's model not match encrypt.flag");
                    bResult = false;
                    return bResult;
                }
                File oldName = new File(ex_path + "wpa_supplicant_backup.conf");
                File newName = new File(ex_path + "wpa_supplicant.conf");
                // For encrypted files the backup replaces the current copy whole, with no
                // per-network handling.
                oldName.renameTo(newName);
	    		copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, ex_path + "wpa_supplicant.conf", "/data/misc/wifi", false);
	    	}
    	    	// Both branches end here, copying the staged wpa_supplicant.conf into
    	    	// /data/misc/wifi.
    	    	iscopy = ach.copy(copyInfo);
    	    	if (!iscopy) {
    	    		Log.d("WifiInfo", "wpa_supplicant.conf copy to /data/misc/wifi/ failed!");
    	    		bResult = false;
    	    		return bResult;
    	    	}
		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only printed and control falls through to return true.
			e.printStackTrace();
	    }
	    bResult = true;
	    return bResult;
	}
	
	/**
	 * ipconfig.txt is optional; false if it was not staged, if the copy fails, or if the settings
	 * provider package is not found.
	 */
	public boolean ex_restore_wificonfig() {
		boolean bResult = false;
	    if(!isExist(ex_path + "ipconfig.txt")){
	    	Log.d("WifiInfo","ipconfig.txt not exists");
	    	bResult = false;
	    	return bResult;
	    }
	    try {
	    	PackageInfo pkgInfo = mContext.getPackageManager().getPackageInfo("com.android.providers.settings", 0);
	    	AppDataCopyHelper.CopyObjectInfo copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, ex_path + "ipconfig.txt", "/data/misc/wifi", false);
	    	AppDataCopyHelper ach = new AppDataCopyHelper();
	    	boolean iscopy = ach.copy(copyInfo);
	    	if (!iscopy) {
	    		Log.d("WifiInfo", "ipconfig.txt copy to /data/misc/wifi/ failed!");
	    		bResult = false;
	    		return bResult;
	    	}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			bResult = false;
			return bResult;
	    }
	    bResult = true;
	    return bResult;
	}
	
    boolean isExist(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }
    /**
     * Returns the first line of encrypt.flag, or null if the file is missing, empty or unreadable.
     */
    String readModelFromBackup(){
        File modelFile = new File(ex_path + "encrypt.flag");
        String line = null;
        BufferedReader in = null;
        if (modelFile.exists()) {
            try {
                in = new BufferedReader(new FileReader(modelFile));
                line = in.readLine();
            } catch (IOException ioe) {
                Log.d("WifiInfo", "IOException: Cann't read " + ex_path + "encrypt.flag");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) { /* ignore */ }
                }
            }
        }
        return line;
    }
}
