/*
 * Gathers values that requests send or that screens check: network availability, a device number
 * taken from the UUID stored in Preferences, the app version name, and the device model with the
 * OS release.
 */
package com.evrivo.gift.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 网络状态、设备号、版本号
 */
public class DeviceInfo {

	/**
	 * 是否有可用网络
	 */
	public static boolean CheckNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline here.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 设备号(deviceNo)
	 */
	public static String getInfo(Context context) {
		// The device number comes from Preferences rather than from the hardware.
		return Preferences.getUUID();
	}

	/**
	 * 版本名(versionName)
	 */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			// A missing versionName becomes "", so callers can put the result straight into
			// request params.
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 设备型号和系统版本
	 */
	public static String getDeviceInfo(Context context) {
		// For example, model X1 with release 11 gives "X1,11".
		return Build.MODEL + "," + Build.VERSION.RELEASE;
	}
}
