/*
 * Receives a WeChat payment result, maps its error code to a pay_code extra and forwards it to the
 * payment screen named by the stored PAYTYPE preference. onCreate handles the launching intent,
 * and onNewIntent handles a result delivered to an existing instance. Both first pass the intent
 * to the WeChat API and then read the raw extras themselves. onResp only logs and keeps the
 * response, so routing depends on the extras alone.
 */
package com.evrivo.gift.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evrivo.gift.R;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.OrderDetailsActivity;
import com.evrivo.gift.ui.version_2_0.activity.OrderPayActivity;
import com.evrivo.gift.ui.version_2_0.activity.WishPayActivity;

public class WXPayEntryActivity extends BaseActivity implements
        IWXAPIEventHandler {
	private static final String TAG = "com.evrivo.WXPayEntryActivity";
    private IWXAPI api;
	private BaseResp baseresp;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        
    	// The API instance is created here and reused by onNewIntent, so onCreate must run first.
    	api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        api.handleIntent(getIntent(), this);
        MyLog.e("---WXPayEntryActivity onCreate----", String.valueOf(getIntent().getExtras()));
        // bundle is inherited from BaseActivity; a launch without extras skips all routing.
        bundle = getIntent().getExtras();
		if (bundle != null) {
			// command type 5: WeChat pay response
			if (bundle.getInt("_wxapi_command_type") == 5) {
				Bundle params = new Bundle();
				int errCode = bundle.getInt("_wxapi_baseresp_errcode");
				// WeChat reports success as 0, which becomes pay_code 1; any other code passes
				// through unchanged, e.g. errCode -2 gives pay_code -2.
				if (errCode == 0) {
					params.putInt("pay_code", 1);
				} else {
					params.putInt("pay_code", errCode);
				}
				params.putBoolean("iswxPay", true);
				MyLog.d("---WXPayEntryActivity onCreate params---", params.toString());

				// PAYTYPE picks the target: 1 order pay, 2 wish pay, 3 order details; any other
				// value routes nowhere and leaves this screen showing.
				if(Preferences.getInt(Preferences.Key.PAYTYPE) == 1){
					NextPage(OrderPayActivity.class, params, true);
				}
				else if(Preferences.getInt(Preferences.Key.PAYTYPE) == 2){
					NextPage(WishPayActivity.class, params, true);
				}
				else if(Preferences.getInt(Preferences.Key.PAYTYPE) == 3){
					NextPage(OrderDetailsActivity.class, params, true);
				}
				
			}
		}
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the getIntent calls below read the new result's extras
        // instead of the launching ones.
        setIntent(intent);
        api.handleIntent(intent, this);
        MyLog.e("---WXPayEntryActivity onNewIntent----", String.valueOf(getIntent().getExtras()));
        bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getInt("_wxapi_command_type") == 5) {
				Bundle params = new Bundle();
				int errCode = bundle.getInt("_wxapi_baseresp_errcode");
				if (errCode == 0) {
					params.putInt("pay_code", 1);
				} else {
					params.putInt("pay_code", errCode);
				}
				params.putBoolean("iswxPay", true);
				
				if(Preferences.getInt(Preferences.Key.PAYTYPE) == 1){
					NextPage(OrderPayActivity.class, params, true);
				}
				else if(Preferences.getInt(Preferences.Key.PAYTYPE) == 2){
					NextPage(WishPayActivity.class, params, true);
				}
				else if(Preferences.getInt(Preferences.Key.PAYTYPE) == 3){
					NextPage(OrderDetailsActivity.class, params, true);
				}
			}
		}
    }

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "onPayFinish, errCode = " + resp.errCode);
		baseresp = resp;
		if (resp.getType() == 5) {
		}
	}

	@Override
	protected void setViewOrDate() {
		
	}

}
