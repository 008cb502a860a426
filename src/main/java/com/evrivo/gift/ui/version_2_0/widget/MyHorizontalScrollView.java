package com.evrivo.gift.ui.version_2_0.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evrivo.gift.ui.version_2_0.adapter.HorizontalScrollViewAdapter;

/**
 * Horizontal strip of the adapter's item views. A tap selects the item (the adapter then shows
 * its selected image) and is reported to the MyOnItemClickListener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	private LinearLayout mContainer;
	private HorizontalScrollViewAdapter mAdapter;
	private MyOnItemClickListener mOnClickListener;

	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(MyOnItemClickListener listener) {
		mOnClickListener = listener;
	}

	/** Fills the strip with one view per adapter row; the first row starts selected. */
	public void initDatas(HorizontalScrollViewAdapter adapter) {
		mAdapter = adapter;
		if (mContainer == null) {
			if (getChildCount() > 0 && getChildAt(0) instanceof LinearLayout) {
				mContainer = (LinearLayout) getChildAt(0);
			} else {
				removeAllViews();
				mContainer = new LinearLayout(getContext());
				mContainer.setOrientation(LinearLayout.HORIZONTAL);
				addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		mContainer.removeAllViews();
		if (mAdapter.selectIndex < 0 && mAdapter.getCount() > 0)
			mAdapter.selectIndex = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final int position = i;
			View view = mAdapter.getView(i, null, mContainer);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
					if (mOnClickListener != null)
						mOnClickListener.onClick(v, position);
				}
			});
			mContainer.addView(view);
		}
	}

	private void select(int position) {
		mAdapter.selectIndex = position;
		for (int i = 0; i < mContainer.getChildCount() && i < mAdapter.getCount(); i++)
			mAdapter.getView(i, mContainer.getChildAt(i), mContainer);
	}

	public interface MyOnItemClickListener {
		void onClick(View view, int position);
	}
}
