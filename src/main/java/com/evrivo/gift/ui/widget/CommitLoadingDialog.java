package com.evrivo.gift.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evrivo.gift.R;

/**
 * 提交数据对话框，显示提示文字
 */
public class CommitLoadingDialog extends Dialog {

	public CommitLoadingDialog(Context context, Activity activity, int theme, String title) {
		super(context, theme);
		setOwnerActivity(activity);
		setContentView(R.layout.layout_loding_dialog);
		if (title != null) {
			((TextView) findViewById(R.id.tv_loading)).setText(title);
		}
	}
}
