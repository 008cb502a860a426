/*
 * Gives subclass fragments shared helpers: the host activity captured in onActivityCreated, a view
 * lookup that prefers the fragment's own layout, toasts, lazily built loading dialogs, and a
 * switch between content and a placeholder. Subclasses store their layout in fragmentView and call
 * super.onActivityCreated before using any helper, because toasts, dialogs and the fallback lookup
 * all read mContext.
 */
package com.evrivo.gift.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.widget.CommitLoadingDialog;
import com.evrivo.gift.ui.widget.LoadingDialog;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements View.OnClickListener {
	/**
	 * Null until onActivityCreated runs, and every helper below dereferences it.
	 */
	protected FragmentActivity mContext;
	protected Intent intent;
	protected boolean isFirst;
	/**
	 * Set by subclasses in onCreateView; while it is null, lookups search the whole activity
	 * instead.
	 */
	protected View fragmentView;
	protected boolean connectNet;
	protected LoadingDialog mLoadingDialog;
	protected CommitLoadingDialog commitLoadingDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		intent = new Intent();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Online with data shows v and hides the placeholder; online with isDataNull hides v and shows
	 * the text and icon but no tap target; offline hides v and shows the text with a tap target
	 * whose clicks reach onClick.
	 */
	protected void setNetVisable(View v, int strId, boolean isDataNull, boolean isConnectNet,
			boolean isWishList) {
		TextView tView = (TextView) findViewById(R.id.tv_text);
		// Registered on every call so the tap target works whenever a later call makes it visible.
		findViewById(R.id.clickView).setOnClickListener(this);
		v.setVisibility(View.VISIBLE);
		if (isConnectNet) {
			findViewById(R.id.rl_deng).setVisibility(View.GONE);
			if (isDataNull) {
				v.setVisibility(View.GONE);
				tView.setText(strId);
				findViewById(R.id.rl_deng).setVisibility(View.VISIBLE);
				findViewById(R.id.iv_deng).setVisibility(View.VISIBLE);
				findViewById(R.id.clickView).setVisibility(View.GONE);
			}
		} else {
			v.setVisibility(View.GONE);
			findViewById(R.id.rl_deng).setVisibility(View.VISIBLE);
			findViewById(R.id.clickView).setVisibility(View.VISIBLE);
			tView.setText(strId);
		}
	}

	protected View findViewById(int id) {
		// The activity fallback needs mContext, so with a null fragmentView this must not run
		// before onActivityCreated.
		return fragmentView != null ? fragmentView.findViewById(id) : mContext.findViewById(id);
	}

	/**
	 * 吐司显示
	 * </p>
	 * 
	 * @param msg
	 */
	public void showMsg(final String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 吐司显示
	 * </p>
	 * 
	 * @param msg
	 */
	public void showMsg(final int msg) {
		Toast.makeText(mContext, mContext.getResources().getString(msg), Toast.LENGTH_LONG).show();
	}

	/**
	 * 跳转到上个界面
	 * </p>
	 * 
	 * @param param
	 */
	public void BackPage(Bundle param, int resultCode) {
		Intent intent = new Intent();
		if (param != null) {
			intent.putExtras(param);
		}
		// The result goes to whoever started the host activity, and the whole host finishes, not
		// just this fragment.
		mContext.setResult(resultCode, intent);
		mContext.finish();
	}

	/**
	 * 显示提交数据栏
	 */
	public void showCommitLoadingDialog(String title) {
		// Built only once, so a different title passed on a later call is not applied to the
		// reused dialog.
		if (null == commitLoadingDialog) {
			commitLoadingDialog = new CommitLoadingDialog(mContext, mContext, R.style.dialog_loding,
					title);
			commitLoadingDialog.setCancelable(false);
		}
		// The isShowing check keeps repeated calls from stacking a second show.
		if (null != commitLoadingDialog && !commitLoadingDialog.isShowing()) {
			commitLoadingDialog.show();
		}
	}

	/**
	 * 隐藏提交数据栏
	 * </p>
	 */
	public void dismissCommitLoadingDialog() {
		if (null != commitLoadingDialog && commitLoadingDialog.isShowing()) {
			commitLoadingDialog.dismiss();
		}
	}

	/**
	 * 显示加载条
	 */
	public void showLoadingDialog() {
		// Created lazily and made not cancelable, so only dismissLoadingDialog closes it.
		if (null == mLoadingDialog) {
			mLoadingDialog = new LoadingDialog(mContext, mContext, R.style.LoadingDialog);
			mLoadingDialog.setCancelable(false);
		}
		if (null != mLoadingDialog && !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	/**
	 * 隐藏加载条
	 * </p>
	 */
	public void dismissLoadingDialog() {
		if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	/** true unless o is a list with items (a reply's list key that is missing counts as empty) */
	protected boolean isEmptyList(Object o) {
		// Example: a LinkedList that has items still returns true, because only ArrayList
		// instances are counted.
		return !(o instanceof ArrayList) || ((ArrayList<?>) o).isEmpty();
	}
}
