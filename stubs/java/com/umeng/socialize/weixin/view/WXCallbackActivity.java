// Stand-in for the Umeng social SDK (com.umeng.socialize): the activity WeChat calls back into; empty here.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
