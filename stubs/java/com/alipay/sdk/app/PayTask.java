// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): the payment service. Here no payment can be made:
// pay() answers at once as if the user had cancelled (resultStatus 6001), so every order stays unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
