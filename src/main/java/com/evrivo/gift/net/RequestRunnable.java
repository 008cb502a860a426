/*
 * Runs a POST off the UI thread and turns its result into a handler message. What 17 carries is
 * the body text. What 20 carries is a localized error string, for no network ("2") or a server
 * timeout ("1"). What 19 carries is nothing, and it is sent when the request returned null.
 */
package com.evrivo.gift.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evrivo.gift.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 请求数据的线程 通过handler把结果发送给UI线程
 */
public class RequestRunnable implements Runnable {

	private Handler myHandler;// 更新UI的handler
	private String url;
	private Context mContext;
	private HashMap<String, String> params;

	public RequestRunnable(Handler myHandler, String url, Context mContext) {
		this.myHandler = myHandler;
		this.url = url;
		this.mContext = mContext;
	}

	public RequestRunnable(Handler myHandler, String url, Context mContext,
			HashMap<String, String> params) {
		this(myHandler, url, mContext);
		this.params = params;
	}

	// 实现Runnable的run()方法
	@Override
	public void run() {
		// An empty map is posted when none was given; postRequest clears whichever map it
		// receives, so a map passed to the constructor comes back empty.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		String result = HttpTools.postRequest(url, params, myHandler);
		Log.d("url",url);
		// With no handler the request still runs, but the result is dropped.
		if (myHandler != null) {
			if (result != null) {
				if ("2".equals(result)){
					Message msg = myHandler.obtainMessage(20);
					msg.obj = mContext.getResources().getString(R.string.request_error_net);
					myHandler.sendMessage(msg);
				}else if ("1".equals(result)){
					Message msg = myHandler.obtainMessage(20);
					msg.obj = mContext.getResources().getString(R.string.request_error_server_timeout);
					myHandler.sendMessage(msg);
				} else {
					// 请求成功
					Message msg = myHandler.obtainMessage(17);
					msg.obj = result;
					myHandler.sendMessage(msg);
				}
			} else {
				// 获取失败,可能的原因是:网络连接失败,服务器错误...
				myHandler.sendEmptyMessage(19);
			}
		}
	}

	private InputStream convertStreamToBIS(String sbString) {
		ByteArrayInputStream bis = null;
		if (sbString != null && !sbString.trim().equals("")) {
			bis = new ByteArrayInputStream(sbString.getBytes());
		}

		return bis;
	}

}
