/*
 * Base screen that the activities here extend. onCreate caches the context, resources, launching
 * intent and its extras. Subclasses then call init(layout), which sets the content view and runs
 * their setViewOrDate hook. Screens with the shared top bar call setupBaseView after the layout is
 * set, so the bar's clicks reach onClick, which closes the screen on the back icon. The class also
 * offers toasts, lazily built blocking dialogs, a tinted-text helper, image-load defaults, and
 * helpers that start the next screen or return a result.
 */
package com.evrivo.gift.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.widget.CommitLoadingDialog;
import com.evrivo.gift.ui.widget.LoadingDialog;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.umeng.message.PushAgent;

/**
 * 所有Activity的基类
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	protected Context mContext;
	protected BaseActivity act;
	protected Resources res;
	/** 传入的参数；没有参数时为空Bundle，不为null */
	protected Bundle bundle;
	protected Intent intent;
	protected boolean connectNet;
	protected PushAgent mPushAgent;
	/** 标题栏(layout_top) */
	protected ImageView iv_back;
	protected ImageButton ib_right;
	protected TextView tv_right;
	protected TextView tv_left;
	private TextView tv_titleName;
	protected LoadingDialog mLoadingDialog;
	protected CommitLoadingDialog commitLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		act = this;
		res = getResources();
		intent = getIntent();
		// getExtras gives null when the intent carried no extras, so it is replaced by an empty
		// Bundle; subclasses can then call bundle.getString or getBoolean without null checks and
		// get null or false for absent keys.
		bundle = intent != null ? intent.getExtras() : null;
		if (bundle == null) {
			bundle = new Bundle();
		}
	}

	/**
	 * 设置布局，然后初始化界面和数据
	 * </p>
	 * 
	 * @param layout
	 */
	protected void init(int layout) {
		// Must come before setViewOrDate, because the hook looks up views in this layout and
		// findViewById returns null before a content view is set.
		setContentView(layout);
		setViewOrDate();
	}

	/**
	 * 初始化界面和数据
	 */
	protected abstract void setViewOrDate();

	/**
	 * findViewById 按旧SDK的签名返回View（子类把结果直接传给 PopupWindow.showAtLocation 等重载方法）
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	/**
	 * 初始化标题栏(layout_top)
	 */
	protected void setupBaseView() {
		// Each of these ids must exist in the current layout, since every looked-up view gets a
		// listener below.
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_titleName = (TextView) findViewById(R.id.tv_titleName);
		ib_right = (ImageButton) findViewById(R.id.ib_top_right);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_left = (TextView) findViewById(R.id.tv_left);
		iv_back.setOnClickListener(this);
		ib_right.setOnClickListener(this);
		tv_right.setOnClickListener(this);
		tv_left.setOnClickListener(this);
	}

	/**
	 * 设置标题
	 * </p>
	 * 
	 * @param title
	 */
	protected void setTitleText(String title) {
		// Needs setupBaseView to have run first, because tv_titleName is only assigned there.
		tv_titleName.setText(title);
	}

	@Override
	public void onClick(View v) {
		// Only the back icon is handled here; subclasses override onClick, call super for the back
		// icon and switch on their own ids.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Switches between content view v and the shared panel rl_deng. Connected with data: v shows
	 * and the panel hides. Connected without data: v hides and the panel shows strId with iv_deng,
	 * with clickView hidden. Offline: v hides and the panel shows strId with clickView visible.
	 */
	protected void setNetVisable(View v, int strId, boolean isDataNull, boolean isConnectNet,
			boolean isWishList) {
		TextView tView = (TextView) findViewById(R.id.tv_text);
		// clickView's listener is this activity, so a subclass's onClick receives its taps.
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

	/**
	 * 给文字的[start, end)部分着色
	 */
	public void setTxtStyle(TextView tv, String text, int start, int end) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(91, 230, 203));
		// With SPAN_INCLUSIVE_INCLUSIVE, text later inserted at either edge also takes the color.
		// For example, text "共3件" with start 1 and end 2 colors only "3".
		sb.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		tv.setText(sb);
	}

	/**
	 * 图片加载配置：加载中和加载失败都显示该图片
	 */
	public BitmapDisplayConfig getImgConfig(int drawableId) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		// One Drawable instance serves both the loading state and the failed state.
		Drawable defaultDraw = res.getDrawable(drawableId);
		config.setLoadingDrawable(defaultDraw);
		config.setLoadFailedDrawable(defaultDraw);
		return config;
	}

	/**
	 * 吐司显示
	 * </p>
	 * 
	 * @param msg
	 */
	public void showMsg(final String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 吐司显示
	 * </p>
	 * 
	 * @param msg
	 */
	public void showMsg(final int msg) {
		Toast.makeText(mContext, res.getString(msg), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示加载条
	 */
	public void showDialog() {
		// Built once and then reused; setCancelable(false) keeps the back key from closing it, so
		// it closes through dismisDialog.
		if (null == mLoadingDialog) {
			mLoadingDialog = new LoadingDialog(mContext, this, R.style.LoadingDialog);
			mLoadingDialog.setCancelable(false);
		}
		// The isShowing check makes repeated calls harmless: overlapping requests share one
		// dialog, and the first dismisDialog hides it for all of them.
		if (null != mLoadingDialog && !mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}

	/**
	 * 隐藏加载条
	 * </p>
	 */
	public void dismisDialog() {
		if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * 显示提交数据栏
	 */
	public void showCommitLoadingDialog(String title) {
		// The title is passed only when the dialog is first built; later calls reuse that dialog
		// and do not pass their title to it.
		if (null == commitLoadingDialog) {
			commitLoadingDialog = new CommitLoadingDialog(mContext, this, R.style.dialog_loding, title);
			commitLoadingDialog.setCancelable(false);
		}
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
	 * 跳转到下个界面
	 * </p>
	 * 
	 * @param cls
	 * @param isFinish 是否关闭当前界面
	 */
	public void NextPage(Class<?> cls, boolean isFinish) {
		// A null param means the started screen receives no extras.
		NextPage(cls, null, isFinish);
	}

	/**
	 * 带参数跳转到下个界面
	 * </p>
	 * 
	 * @param cls
	 * @param param
	 * @param isFinish 是否关闭当前界面
	 */
	public void NextPage(Class<?> cls, Bundle param, boolean isFinish) {
		Intent intent = new Intent(this, cls);
		if (param != null) {
			intent.putExtras(param);
		}
		// Finishing after startActivity removes this screen from the back stack, so pressing back
		// in the new screen skips it.
		startActivity(intent);
		if (isFinish) {
			finish();
		}
	}

	/**
	 * 跳转到下个界面并等待返回结果
	 * </p>
	 * 
	 * @param cls
	 * @param requestCode
	 */
	public void NextPageForResult(Class<?> cls, int requestCode) {
		NextPageForResult(cls, null, requestCode);
	}

	/**
	 * 带参数跳转到下个界面并等待返回结果
	 * </p>
	 * 
	 * @param cls
	 * @param param
	 * @param requestCode
	 */
	public void NextPageForResult(Class<?> cls, Bundle param, int requestCode) {
		Intent intent = new Intent(this, cls);
		if (param != null) {
			intent.putExtras(param);
		}
		// The result returns to this activity's onActivityResult with the same requestCode; the
		// target can send it with BackPage.
		startActivityForResult(intent, requestCode);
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
		// setResult must come before finish for the caller to receive the code and the extras.
		setResult(resultCode, intent);
		finish();
	}
}
