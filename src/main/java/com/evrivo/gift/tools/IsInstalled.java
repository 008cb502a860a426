/*
 * Checks whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as absent.
 */
package com.evrivo.gift.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class IsInstalled {

	/**
	 * 是否安装了包名为packageName的应用
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
