// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (CircleShareContent); it only stores the values.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
	public CircleShareContent() {
	}
}
