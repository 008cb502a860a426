/*
 * Shows an HTML string passed in the launching intent's extras under "data" in a WebView, with
 * JavaScript and built-in zoom enabled.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrivo.gift.R;

public class GoodsDeatilsWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_goods_detailsweb);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void setViewOrDate() {
		setupBaseView();

		setTitleText("商品详情");

		intent = getIntent();
		// getExtras must not be null here, but a missing "data" entry is allowed and just leaves
		// the page empty.
		String html = intent.getExtras().getString("data");

		WebView webView = (WebView) findViewById(R.id.wv_goods_html);
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		if (null != html) {
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}

}
