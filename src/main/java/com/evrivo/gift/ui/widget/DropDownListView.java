package com.evrivo.gift.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.evrivo.gift.R;

/**
 * ListView with a bottom button ("on bottom" style) that asks for more rows; with
 * isAutoLoadOnBottom it also asks when the list is scrolled to its end.
 */
public class DropDownListView extends ListView {

	private boolean hasMore = true;
	private boolean isAutoLoadOnBottom;
	private OnClickListener onBottomListener;
	private Button footerButton;

	public DropDownListView(Context context) {
		this(context, null);
	}

	public DropDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		boolean isOnBottomStyle = true;
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.drop_down_list_attr);
			isOnBottomStyle = ta.getBoolean(R.styleable.drop_down_list_attr_isOnBottomStyle, true);
			isAutoLoadOnBottom = ta.getBoolean(R.styleable.drop_down_list_attr_isAutoLoadOnBottom, false);
			ta.recycle();
		}
		if (isOnBottomStyle) {
			footerButton = new Button(context);
			footerButton.setText("更多");
			footerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onBottomListener != null)
						onBottomListener.onClick(v);
				}
			});
			addFooterView(footerButton, null, false);
		}
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (isAutoLoadOnBottom && scrollState == SCROLL_STATE_IDLE && onBottomListener != null
						&& getCount() > 0 && getLastVisiblePosition() == getCount() - 1)
					onBottomListener.onClick(DropDownListView.this);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setOnBottomListener(OnClickListener onBottomListener) {
		this.onBottomListener = onBottomListener;
	}

	public boolean isHasMore() {
		return hasMore;
	}
}
