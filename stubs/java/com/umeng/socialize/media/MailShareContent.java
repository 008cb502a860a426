// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (MailShareContent); it only stores the values.
package com.umeng.socialize.media;

public class MailShareContent extends BaseShareContent {
	public MailShareContent() {
	}
}
