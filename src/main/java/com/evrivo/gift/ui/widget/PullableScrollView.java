package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.evrivo.gift.intface.Pullable;

/**
 * ScrollView for PullToRefreshLayout. canUp turns the pull-up (load more) on or off.
 */
public class PullableScrollView extends ScrollView implements Pullable {

	public boolean canUp = true;

	public PullableScrollView(Context context) {
		super(context);
	}

	public PullableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		return getScrollY() <= 0;
	}

	@Override
	public boolean canPullUp() {
		if (!canUp)
			return false;
		if (getChildCount() == 0)
			return true;
		return getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight();
	}
}
