package com.evrivo.gift.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.evrivo.gift.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, Activity activity, int theme) {
		super(context, theme);
		setOwnerActivity(activity);
		setContentView(R.layout.layout_loding_dialog);
	}
}
