/*
 * Collects device facts for the logging adapter from a static Application handle. Display size and
 * MAC address are looked up once, written to the private preferences file named by
 * PREFERENCE_NAME, and afterwards served from memory or from that file. CPU and memory text come
 * from /proc, and network availability comes from the ConnectivityManager. setApplication must run
 * before any preference-backed getter, because each of the four preference helpers dereferences
 * applicationContext.
 */
package com.obvovan.bflog.adapter.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class BfloggerBridge extends Activity {
	// config file name
	private static final String PREFERENCE_NAME = "bflogInfo";
	private static final String DISPLAY_HEIGHT = "displayHeight";
	private static final String DISPLAY_WIDTH = "displayWidth";
	private static final String MAC_ADDRESS = "macAddress";

	static private Application application;
	static private Context applicationContext;
	static private WindowManager windowManager;
	static private ConnectivityManager connectivityManager;

	// clientID存在path
	static private String clientIdFilePath;

	static private Integer displayHeight;
	static private Integer displayWidth;
	static private Boolean hasNfcDevice;
	static private String cpuInfo;
	static private String macAddress;

	private BfloggerBridge() {
	}

	public static void setApplication(Application application) {
		BfloggerBridge.application = application;
		setManagers();
	}

	/**
	 * Returns false without touching the fields when no Application has been set, so callers fall
	 * back to 0, false or their defaults.
	 */
	private static boolean setManagers() {
		if (application != null) {
			applicationContext = application.getApplicationContext();
			windowManager = (WindowManager) applicationContext
					.getSystemService(Context.WINDOW_SERVICE);
			connectivityManager = (ConnectivityManager) applicationContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return true;
		}

		return false;
	}

	/**
	 * Quick check made before every manager access; only when something is missing does it retry
	 * setManagers, which keeps failing until setApplication supplies a non-null Application.
	 */
	private static boolean refreshManagers() {
		if (connectivityManager != null && windowManager != null
				&& applicationContext != null) {
			return true;
		}

		return setManagers();
	}

	/**
	 * set file path to store ClientId
	 */
	public static void setClientIdFile(String filePath) {
		BfloggerBridge.clientIdFilePath = filePath;
	}

	static String getClientIdFilePath() {
		return clientIdFilePath;
	}

	static boolean hasNfc() {
		if (hasNfcDevice == null) {
			hasNfcDevice = false;
		}

		return hasNfcDevice;
	}

	static int getDisplayHeight() {
		// Zero counts as unset and triggers another lookup. A height already in preferences wins
		// over the live reading: if 1920 was saved earlier, 1920 is returned even when the manager
		// now reports another value. The live reading is still taken, because it is evaluated as
		// the default argument.
		if (displayHeight == null || displayHeight == 0) {
			displayHeight = getPreference(DISPLAY_HEIGHT, getDisplayHeightFromManager());
			savePreference(DISPLAY_HEIGHT, displayHeight);
		}

		return displayHeight;
	}
	
	@SuppressWarnings("deprecation")
	private static int getDisplayHeightFromManager() {
		if (!refreshManagers()) {
			return 0;
		}

		return windowManager.getDefaultDisplay().getHeight();
	}

	static int getDisplayWidth() {
		if (displayWidth == null || displayWidth == 0) {
			displayWidth = getPreference(DISPLAY_WIDTH, getDisplayWidthFromManager());
			savePreference(DISPLAY_WIDTH, displayWidth);
		}

		return displayWidth;
	}

	@SuppressWarnings("deprecation")
	private static int getDisplayWidthFromManager() {
		if (!refreshManagers()) {
			return 0;
		}

		return windowManager.getDefaultDisplay().getWidth();
	}

	public static AssetManager getAssetManager() {
		return BfloggerBridge.application.getAssets();
	}

	static String getMacAddress() {
		// A MAC address already stored in preferences takes precedence; the interface scan's
		// result is used and saved only when none is stored.
		if (macAddress == null || macAddress == "") {
			macAddress = getPreference(MAC_ADDRESS, getMacAddressFromNIF());
			savePreference(MAC_ADDRESS, macAddress);
		}

		return macAddress;
	}

	/**
	 * Takes the first interface, in enumeration order, that reports both a name and a hardware
	 * address. Any Throwable during the scan, or no such interface, yields an empty string.
	 */
	private static String getMacAddressFromNIF() {
		try {
			Enumeration<NetworkInterface> netIFs = NetworkInterface.getNetworkInterfaces();

			while (netIFs.hasMoreElements()) {
				NetworkInterface netIF = netIFs.nextElement();
				if (netIF.getName() == null || netIF.getHardwareAddress() == null) {
					continue;
				}

				return getHexString(netIF.getHardwareAddress());
			}
		} catch (Throwable t) {
		}
		return "";
	}

	/**
	 * Each byte becomes two lowercase hex digits with no separators; Formatter prints negative
	 * bytes as unsigned, so {0x0A, (byte) 0xFF} gives "0aff".
	 */
	private static String getHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}

		return sb.toString();
	}

	static boolean isNetworkAvailable() {
		if (!refreshManagers()) {
			return false;
		}

		final NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		return network != null && network.isAvailable();
	}

	static String getCpuInfo() {
		// Cached after the first successful read. On IOException cpuInfo stays null, null is
		// returned, and the next call reads the file again.
		if (cpuInfo != null) {
			return cpuInfo;
		}
		try {
			List<String> cpuInfoList = FileUtils.readLines(new File("/proc/cpuinfo"));
			cpuInfo = StringUtils.join(cpuInfoList, ";");
		} catch (IOException e) {
			// do nothing
		}
		return cpuInfo;
	}

	static String getMemoryInfo() {
		String result = "";
		try {
			List<String> memInfoList = FileUtils.readLines(new File("/proc/meminfo"));

			StringBuilder sb = new StringBuilder();
			for (String line : memInfoList) {
				// Not cached, so every call rereads the file. Spaces are stripped and each line
				// ends with ';', so "MemTotal:   2048 kB" becomes "MemTotal:2048kB;".
				sb.append(line.replaceAll(" ", "")).append(";");
			}
			
			result = sb.toString();

		} catch (IOException e) {
			// do nothing
		}
		
		return result;
	}

	private static void savePreference(String key, int intValue) {
		// MODE_PRIVATE is inherited through the Activity superclass; commit writes synchronously
		// before returning.
		SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, intValue);
		editor.commit();	
	}

	private static int getPreference(String key, int defaultValue) {
		SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		return pref.getInt(key, defaultValue);
	}

	private static void savePreference(String key, String stringValue) {
		SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, stringValue);
		editor.commit();	
	}

	private static String getPreference(String key, String defaultValue) {
		SharedPreferences pref = applicationContext.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}
}
