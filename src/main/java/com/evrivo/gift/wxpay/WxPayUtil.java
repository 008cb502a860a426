/*
 * Builds a WeChat Pay request and sends it through the WeChat SDK. The constructor stores the
 * order fields and creates the API object. pay registers APP_ID, then fills a PayReq with the
 * order number as prepayId, a random MD5 nonce and a Unix timestamp in seconds. It signs the
 * request and hands it to the SDK.
 */
package com.evrivo.gift.wxpay;

import android.content.Context;

import com.evrivo.gift.tools.MD5;
import com.evrivo.gift.tools.MyLog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

public class WxPayUtil {

	private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

	private String body;
	private String orderNo;
	/** 金额，单位：分 */
	private String totalFee;
	private String mchId;
	private String apiKey;
	private IWXAPI api;

	public WxPayUtil(Context context, String body, String orderNo, String totalFee, String mchId, String apiKey) {
		this.body = body;
		this.orderNo = orderNo;
		this.totalFee = totalFee;
		this.mchId = mchId;
		this.apiKey = apiKey;
		api = WXAPIFactory.createWXAPI(context, null);
	}

	/** 调起微信支付，结果由 WXPayEntryActivity 收到 */
	public void pay() {
		api.registerApp(APP_ID);
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.partnerId = mchId;
		req.prepayId = orderNo;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = MD5.getMD5(String.valueOf(new Random().nextInt(10000)));
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The parameters are joined in alphabetical order of key, with the API key last. The MD5
		// of this string, upper-cased, becomes the sign.
		String signStr = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
				+ "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
				+ "&key=" + apiKey;
		req.sign = MD5.getMD5(signStr).toUpperCase();
		MyLog.d("---WxPayUtil pay---", body + " " + totalFee);
		api.sendReq(req);
	}
}
