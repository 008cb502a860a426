/*
 * Opens a WebView whose title comes from the "titleName" extra and loads the "data" extra, with
 * JavaScript and built-in zoom enabled.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

public class AppWebActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_goods_detailsweb);
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		intent = getIntent();
		if(intent!=null)
		{
			bundle = intent.getExtras();
			setTitleText(bundle.getString("titleName"));
			String html = bundle.getString("data");
			WebView wv_goods_html = (WebView) findViewById(R.id.wv_goods_html);
			WebSettings setting = wv_goods_html.getSettings();
            setting.setJavaScriptEnabled(true);  
            setting.setBuiltInZoomControls(true);
            if(html!=null)
            {
            	// The "data" extra is passed to loadUrl, so it is treated as a URL; nothing loads
            	// when it is absent.
            	wv_goods_html.loadUrl(html);
            }
		}
	}
}
