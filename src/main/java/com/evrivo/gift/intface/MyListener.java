/*
 * Answers pull-down refresh and pull-up load-more by posting a delayed empty message, then telling
 * the layout to finish with code 0 after five seconds; no data is fetched in between.
 */
package com.evrivo.gift.intface;

import android.os.Handler;
import android.os.Message;

import com.evrivo.gift.ui.widget.PullToRefreshLayout;

public class MyListener implements PullToRefreshLayout.OnRefreshListener {
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// 下拉刷新操作
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pullToRefreshLayout.refreshFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 5000);
	}

	@Override
	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
		// 加载操作
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pullToRefreshLayout.loadmoreFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 5000);
	}
}
