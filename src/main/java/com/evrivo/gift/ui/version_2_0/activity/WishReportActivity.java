/*
 * Opens the greeting-card report screen. onCreate inflates its layout through init, and
 * setViewOrDate only calls setupBaseView; lv_report is never bound.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

/** 贺卡举报 */
public class WishReportActivity extends BaseActivity {

	private ListView lv_report;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载界面
		init(R.layout.activity_wish_report);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();

	}
}
