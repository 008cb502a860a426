// Stand-in for the Umeng social SDK (com.umeng.socialize): the authorisation check; nothing is ever authorised.
package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {
	private OauthHelper() {
	}

	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return false;
	}
}
