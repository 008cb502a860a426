package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Reports the soft keyboard from its own size changes: shrinking means the keyboard came up
 * (KEYBOARD_STATE_SHOW = -3), growing back means it went away (KEYBOARD_STATE_HIDE = -2).
 */
public class KeyboardLayout extends RelativeLayout {

	public static final int KEYBOARD_STATE_SHOW = -3;
	public static final int KEYBOARD_STATE_HIDE = -2;

	private OnKeyboardStateChangeListener mListener;

	public KeyboardLayout(Context context) {
		super(context);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnKeyboardStateListener(OnKeyboardStateChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener == null || oldh == 0 || h == oldh)
			return;
		mListener.onKeyBoardStateChange(h < oldh ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
	}

	public interface OnKeyboardStateChangeListener {
		void onKeyBoardStateChange(int state);
	}
}
