// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the WeChat API; here WeChat is absent, so it handles no intent.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
