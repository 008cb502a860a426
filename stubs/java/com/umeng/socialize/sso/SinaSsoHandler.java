// Stand-in for the Umeng social SDK (com.umeng.socialize): Sina Weibo sign-on handler; does nothing.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	public SinaSsoHandler() {
	}
}
