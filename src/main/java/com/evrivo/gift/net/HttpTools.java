/*
 * Sends a form-encoded POST through a fresh client on each call and returns the response body as
 * text. On failure it returns a short code string instead: "1" for a socket read timeout, "2" when
 * the host can't be reached or the connection times out, and null for any other error. In every
 * case the client's connections are shut down and the caller's parameter map is cleared.
 */
package com.evrivo.gift.net;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * http自定义发送请求类
 *
 */
public class HttpTools {

	/**
	 * Milliseconds, so connecting may take up to 20 seconds.
	 */
	private static final int REQUEST_TIMEOUT = 20000;
	/**
	 * Milliseconds of read inactivity allowed before a SocketTimeoutException.
	 */
	private static final int SO_TIMEOUT = 20000;

	/**
	 * 网络连接请求
	 * @param url
	 *            请求url
	 * @param params
	 *            请求参数
	 * @return 请求返回的结果
	 */
	public static String postRequest(String url, HashMap<String, String> params, Handler myHandler) {
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(url);
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if (params != null){
			// Each map entry becomes one form field; a null map sends an empty body.
			for (String key : params.keySet()) {
				pairs.add(new BasicNameValuePair(key, params.get(key)));
				Log.d(key,params.get(key));
			}
		}

		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(entity);
			HttpResponse resp = httpClient.execute(httpPost);
			HttpEntity resEntity = resp.getEntity();

			return streamToString(resEntity.getContent());

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// 服务器连接超时
			return "1";
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			// 路由器无网
			return "2";
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			// 路由器无网
			return "2";
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// This runs after the return value is built, so the body has already been read;
			// clearing empties the map the caller passed in.
			httpClient.getConnectionManager().shutdown();
			if (params != null){
				params.clear();
			}
		}
		return null;
	}

	/**
	 * 数据处理 -- InputStream to String
	 * */
	private static String streamToString(InputStream is) {
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is), 16 * 1024);
		StringBuilder builder = new StringBuilder();
		String line = null;
		try {
			while ((line = bufferReader.readLine()) != null) {
				// readLine drops line terminators, so each line gets "\n" appended, and the result
				// ends with one even when the body didn't.
				builder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A timeout while reading the body maps to the same "1" code as a timeout in execute;
			// other read errors give null.
			return e instanceof SocketTimeoutException ? "1" : null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return builder.toString();
	}

}
