/*
 * Shows the account and security screen: the stored login phone number read from the mobileNum
 * preference and a row that opens ChangePwActivity.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;

//账户与安全
public class SafetyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_safety);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("账户与安全");
		findViewById(R.id.rl_change_pw).setOnClickListener(this);
		TextView tv_login_phoneNum = (TextView) findViewById(R.id.tv_login_phoneNum);
		tv_login_phoneNum.setText(Preferences.getString("mobileNum"));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// Only the change-password row is handled here; other taps are left to the base
			// onClick called first.
			case R.id.rl_change_pw :
				//修改密码
				NextPage(ChangePwActivity.class,false);
				break;
		}
	}
	
}
