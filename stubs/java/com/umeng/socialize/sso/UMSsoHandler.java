// Stand-in for the Umeng social SDK (com.umeng.socialize): base of the single-sign-on handlers; adding one and its auth callback do nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
