/*
 * Screen that only inflates its layout, sets up the base views and takes its title from the
 * home_module_1 string resource.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;

import com.evrivo.gift.R;

public class HeartToActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_heart_to);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText(res.getString(R.string.home_module_1));
	}

}
