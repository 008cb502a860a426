/*
 * Shows the activity_search layout with the shared base views and its title, and adds no behaviour
 * of its own.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;

import com.evrivo.gift.R;

public class SearchActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_search);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("查询");
	}
}
