/*
 * Activity with no layout and no setup of its own: onCreate only defers to BaseActivity, and
 * setViewOrDate is empty.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;

public class GiftImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setViewOrDate() {
	}

}
