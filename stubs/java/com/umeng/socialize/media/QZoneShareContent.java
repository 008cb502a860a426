// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (QZoneShareContent); it only stores the values.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
	public QZoneShareContent() {
	}
}
