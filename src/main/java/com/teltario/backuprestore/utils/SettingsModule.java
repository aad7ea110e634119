package com.teltario.backuprestore.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

public class SettingsModule {
	private static final String TAG = "SettingsModule";
	/** wpa_supplicant's key_mgmt when a network block leaves it out. */
	private static final String DEFAULT_KEY_MGMT = "WPA-PSK IEEE8021X";
	private Context mContext;

	public SettingsModule(Context context) {
		mContext = context;
	}

	/**
	 * Turns wifi on or off and returns the wifi state from before the call.
	 */
	public int enableWifi(boolean enable) {
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int state = wm.getWifiState();
		wm.setWifiEnabled(enable);
		return state;
	}

	/**
	 * Appends to the current wpa_supplicant.conf, in place, every network={...} block of the
	 * backup file whose ssid and key_mgmt the current file does not already hold. A read or
	 * write error gives false and leaves the current file as it was.
	 */
	public boolean restoreWifiSupplicant(String currentConfPath, String backupConfPath) {
		try {
			ArrayList<String> current = readNetworkBlocks(currentConfPath);
			ArrayList<String> backup = readNetworkBlocks(backupConfPath);
			HashSet<String> known = new HashSet<String>();
			for (String block : current) {
				known.add(networkKey(block));
			}
			StringBuilder added = new StringBuilder();
			for (String block : backup) {
				String key = networkKey(block);
				if (!known.contains(key)) {
					known.add(key);
					added.append("\n").append(block);
				}
			}
			if (added.length() > 0) {
				long length = new File(currentConfPath).length();
				FileOutputStream out = new FileOutputStream(currentConfPath, true);
				Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				try {
					w.write(added.toString());
					w.flush();
				} catch (IOException e) {
					out.getChannel().truncate(length);
					throw e;
				} finally {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "restoreWifiSupplicant failed", e);
			return false;
		}
	}

	/**
	 * The network={...} blocks of a wpa_supplicant file, each with its lines ended by "\n".
	 * A missing file has none.
	 */
	private ArrayList<String> readNetworkBlocks(String path) throws IOException {
		ArrayList<String> blocks = new ArrayList<String>();
		File file = new File(path);
		if (!file.exists())
			return blocks;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			StringBuilder block = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (block == null) {
					if (line.trim().startsWith("network=")) {
						block = new StringBuilder();
						block.append(line).append("\n");
					}
				} else {
					block.append(line).append("\n");
					if (line.trim().equals("}")) {
						blocks.add(block.toString());
						block = null;
					}
				}
			}
		} finally {
			in.close();
		}
		return blocks;
	}

	/** ssid and key_mgmt of one network block, which together tell networks apart. */
	private String networkKey(String block) {
		String ssid = "";
		String keyMgmt = DEFAULT_KEY_MGMT;
		for (String line : block.split("\n")) {
			String l = line.trim();
			if (l.startsWith("ssid=")) {
				ssid = l.substring("ssid=".length());
			} else if (l.startsWith("key_mgmt=")) {
				keyMgmt = l.substring("key_mgmt=".length());
			}
		}
		return ssid + "\n" + keyMgmt;
	}
}
