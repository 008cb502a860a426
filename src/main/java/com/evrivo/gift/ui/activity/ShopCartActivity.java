/*
 * Shows the shopping cart screen, which here only inflates its layout and sets the title.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;

import com.evrivo.gift.R;

/**
 * 购物车页面
 */
public class ShopCartActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_shopcart);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("购物车");
	}

}
