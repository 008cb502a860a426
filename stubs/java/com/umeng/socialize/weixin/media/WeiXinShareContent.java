// Stand-in for the Umeng social SDK (com.umeng.socialize): share content for one platform (WeiXinShareContent); it only stores the values.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
	public WeiXinShareContent() {
	}
}
