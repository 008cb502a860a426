// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (SmsShareContent); it only stores the values.
package com.umeng.socialize.media;

public class SmsShareContent extends BaseShareContent {
	public SmsShareContent() {
	}
}
