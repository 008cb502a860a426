/*
 * Reads resultStatus out of a raw result string made of semicolon-separated key={value} parts;
 * resultStatus stays null for empty input or when no part starts with resultStatus.
 */
package com.evrivo.gift.alipay;

import android.text.TextUtils;

public class Result {

	/** 支付宝返回的状态码：9000 成功，8000 确认中，其他为失败 */
	public String resultStatus;

	public Result(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		String[] resultParams = rawResult.split(";");
		for (String resultParam : resultParams) {
			if (resultParam.startsWith("resultStatus")) {
				resultStatus = getValue(resultParam, "resultStatus");
			}
		}
	}

	/**
	 * Takes the text between key={ and the last }; for example resultStatus={9000} yields 9000.
	 */
	private String getValue(String content, String key) {
		String prefix = key + "={";
		return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("}"));
	}
}
