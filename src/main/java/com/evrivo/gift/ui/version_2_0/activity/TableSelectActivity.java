/*
 * Shows the table-card selection screen by inflating its layout through BaseActivity.init;
 * setViewOrDate is empty, so only the static layout appears.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

/** 桌牌选择界面 */
public class TableSelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_table_select);
	}

	@Override
	protected void setViewOrDate() {


	}
}
