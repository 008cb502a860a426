/*
 * Shows a web page in a WebView, titled by the "titleName" extra and loaded from the "data" extra,
 * with JavaScript and built-in zoom turned on.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

public class AppWebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_goods_detailsweb);
    }

    /**
     * Silences the lint warning raised by setJavaScriptEnabled(true) below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setViewOrDate() {
        setupBaseView();
        // data
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            setTitleText(bundle.getString("titleName"));
            String html = bundle.getString("data");
            WebView webView = (WebView) findViewById(R.id.wv_goods_html);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            // The "data" string goes to loadUrl, so it is loaded as a URL; nothing is loaded when
            // it is absent.
            if (html != null) {
                webView.loadUrl(html);
            }
        }
    }

}
