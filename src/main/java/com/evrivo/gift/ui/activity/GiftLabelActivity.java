/*
 * Screen with a back button and title whose two buttons both lead on to GiftChooseActivity. This
 * activity is their click listener, and super.onClick runs before the ids are checked.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.evrivo.gift.R;

public class GiftLabelActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_gift_label);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		iv_back.setVisibility(View.VISIBLE);
		setTitleText("标签");
		findViewById(R.id.btn_jump).setOnClickListener(this);
		findViewById(R.id.bt_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Both buttons open GiftChooseActivity the same way.
		case R.id.btn_jump:
			NextPage(GiftChooseActivity.class, false);
			break;
		case R.id.bt_confirm:
			NextPage(GiftChooseActivity.class, false);
			break;

		default:
			break;
		}
	}
}
