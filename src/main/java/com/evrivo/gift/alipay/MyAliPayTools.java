/*
 * Builds an Alipay order string from the product fields and runs the SDK payment on a new thread.
 * It posts the raw result string back to the caller's Handler as what == SDK_PAY_FLAG, and Result
 * can then read its resultStatus.
 */
package com.evrivo.gift.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

public class MyAliPayTools {

	/** 支付宝支付结果 */
	public static final int SDK_PAY_FLAG = 1;

	/**
	 * 调用支付宝支付，结果以 what = 1、obj = 支付宝返回的原始结果 发给 handler
	 */
	public static void pay(String productName, String productDetail, String price, String orderNo,
			final Activity act, final Handler handler) {
		final String orderInfo = getOrderInfo(productName, productDetail, price, orderNo);
		// PayTask.pay blocks until the payment ends, so it runs off the calling thread; the
		// Handler delivers the Message on the thread that owns it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(act);
				String result = alipay.pay(orderInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/** 创建订单信息 */
	private static String getOrderInfo(String subject, String body, String price, String orderNo) {
		// Each field becomes key="value" and the pairs are joined with &; for example orderNo 42
		// and price 9.90 give out_trade_no="42" first and total_fee="9.90" later.
		String orderInfo = "out_trade_no=" + "\"" + orderNo + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}
}
