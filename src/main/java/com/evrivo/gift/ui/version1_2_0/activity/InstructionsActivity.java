/*
 * Shows a static instructions screen from its layout under a base title bar and loads no data.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.os.Bundle;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

public class InstructionsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_instructions);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("礼豆说明");
	}
}
