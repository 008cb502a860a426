/*
 * Encrypts a request's JSON text with Triple DES in CBC mode with PKCS5 padding, using a fixed key
 * and IV, and returns Base64 text with no line breaks. The activities URL-encode this result and
 * send it as the param form field.
 */
package com.evrivo.gift.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加密请求参数
 */
public class Des3 {
	// 密钥
	private final static String secretKey = "evrivogiftrequestkey2015";
	// 向量
	private final static String iv = "01234567";
	// 加解密统一使用的编码方式
	private final static String encoding = "utf-8";

	/**
	 * 3DES加密(DESede/CBC/PKCS5Padding)，结果为Base64
	 * 
	 * @param plainText 普通文本
	 * @return
	 * @throws Exception
	 */
	public static String encode(String plainText) throws Exception {
		// DESede needs a 24-byte key and an 8-byte IV, and these come from the ASCII bytes of the
		// two strings.
		SecretKeySpec deskey = new SecretKeySpec(secretKey.getBytes("US-ASCII"), "DESede");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes("US-ASCII"));
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		byte[] encryptData = cipher.doFinal(plainText.getBytes(encoding));
		// NO_WRAP keeps the output on one line, so it becomes a single form value after URL
		// encoding.
		return Base64.encodeToString(encryptData, Base64.NO_WRAP);
	}
}
