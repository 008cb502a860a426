/*
 * Shows the section-selection layout only; setViewOrDate binds no views or listeners, so the
 * screen has no behaviour of its own.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.os.Bundle;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

//版块选择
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
