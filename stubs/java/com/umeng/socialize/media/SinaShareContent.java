// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (SinaShareContent); it only stores the values.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
	public SinaShareContent() {
	}
}
