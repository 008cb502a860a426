// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the WeChat API; here WeChat is absent, so it handles no intent
// and sends no request.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
