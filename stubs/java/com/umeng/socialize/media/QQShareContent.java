// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (QQShareContent); it only stores the values.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
	public QQShareContent() {
	}
}
