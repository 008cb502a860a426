/*
 * Inherits all WeChat callback handling unchanged from the social SDK's WXCallbackActivity.
 */
package com.evrivo.gift.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
