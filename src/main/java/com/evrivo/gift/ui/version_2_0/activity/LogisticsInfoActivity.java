/*
 * Shows a logistics page in a WebView. The launching screen passes a url and a callbackUrl as
 * extras; the url is loaded with JavaScript enabled, and each later navigation is either loaded in
 * the same view or, when it matches callbackUrl exactly, closes this screen.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

public class LogisticsInfoActivity extends BaseActivity{
	
	private String url;					//启动此界面的activity传过来的url
	private String callbackUrl;			//启动此界面的activity传过来的回调url
	private WebView wv_logistics_detail;	//显示物流信息的webview

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_logistics_detail);
	}
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("物流详情");
		ib_right.setImageResource(R.drawable.icon_share);
		wv_logistics_detail = (WebView) findViewById(R.id.wv_logistics_detail);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				url = bundle.getString("url");
				callbackUrl= bundle.getString("callbackUrl");
			}
		}
		wv_logistics_detail.getSettings().setJavaScriptEnabled(true);
		//设置是否允许WebView使用JavaScript，默认为false
		wv_logistics_detail.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		//设置是否允许WebView自动打开窗口，默认为false
		wv_logistics_detail.loadUrl(url);
		wv_logistics_detail.setWebViewClient(new ContentWebViewClient());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}//将回调的url和要加载的url作比较，若相同，关闭界面，否则加载新的url到WebView上
	private class ContentWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The match is an exact string comparison, so a callbackUrl that differs only by a
			// query string or a trailing slash is loaded as a normal page instead of closing the
			// screen.
			if (url.equals(callbackUrl)) {
				LogisticsInfoActivity.this.finish();
			} else { // 加载新的连接
				view.loadUrl(url);
			}
			// Returning true means the app has handled the navigation itself, so the WebView does
			// not load the url on its own and no external browser is opened.
			return true;
		}
	}
}
