// Stand-in for the Umeng push SDK: the device is never registered.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
	private UmengRegistrar() {
	}

	public static boolean isRegistered(Context context) {
		return false;
	}
}
