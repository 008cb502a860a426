package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.evrivo.gift.intface.Pullable;

/**
 * GridView for PullToRefreshLayout. canPull turns the pull-down (refresh) on or off, canUp the
 * pull-up (load more).
 */
public class PullableGridView extends GridView implements Pullable {

	public boolean canUp = true;
	public boolean canPull = true;

	public PullableGridView(Context context) {
		super(context);
	}

	public PullableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		if (!canPull)
			return false;
		if (getCount() == 0 || getChildCount() == 0)
			return true;
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (!canUp || getCount() == 0 || getChildCount() == 0)
			return false;
		return getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getMeasuredHeight() - getPaddingBottom();
	}
}
