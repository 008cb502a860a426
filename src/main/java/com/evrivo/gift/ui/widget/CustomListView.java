package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh ListView with a "more" footer that asks for the next page.
 */
public class CustomListView extends PullToRefreshListView {

	private IFreshDataListener freshDataListener;
	private TextView moreView;

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LinearLayout footer = new LinearLayout(context);
		moreView = new TextView(context);
		moreView.setText("点击加载更多");
		moreView.setGravity(Gravity.CENTER);
		moreView.setMinHeight((int) (45 * context.getResources().getDisplayMetrics().density));
		moreView.setVisibility(View.GONE);
		footer.addView(moreView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (freshDataListener != null) {
					moreView.setText("正在加载...");
					freshDataListener.OnMoreClick(CustomListView.this);
				}
			}
		});
		setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (freshDataListener != null)
					freshDataListener.onRefresh(CustomListView.this);
			}
		});
	}

	public void setFreshDataListener(IFreshDataListener freshDataListener) {
		this.freshDataListener = freshDataListener;
	}

	/**
	 * Ends a refresh (isDropDown) or a "more" load; the footer stays only while hasMore.
	 */
	public void onRefreshComplete(boolean hasMore, boolean isDropDown) {
		if (isDropDown)
			onRefreshComplete();
		moreView.setText("点击加载更多");
		moreView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
	}

	public interface IFreshDataListener {
		void onRefresh(View view);

		void OnMoreClick(View view);
	}
}
