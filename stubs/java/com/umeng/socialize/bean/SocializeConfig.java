// Stand-in for the Umeng social SDK (com.umeng.socialize): the service's config; it stores the SSO handler set but finds none for a request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private UMSsoHandler ssoHandler;

	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		this.ssoHandler = handler;
	}
}
