/*
 * Screen that only inflates its layout, sets up the base views and sets its title text.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;

import com.evrivo.gift.R;

public class GoodsFilterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_goods_filter);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("筛选");
	}

}
