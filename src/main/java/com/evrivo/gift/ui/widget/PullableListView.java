package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.evrivo.gift.intface.Pullable;

/**
 * ListView for PullToRefreshLayout. canUp turns the pull-up (load more) on or off.
 */
public class PullableListView extends ListView implements Pullable {

	public boolean canUp = true;

	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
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
