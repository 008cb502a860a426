/*
 * Treats null, empty and whitespace-only strings alike; for example, "  " gives true.
 */
package com.evrivo.gift.tools;

public class StrUtil {

	/**
	 * null或空白字符串
	 */
	public static boolean isNull(String str) {
		return str == null || str.trim().length() == 0;
	}
}
