/*
 * Supplies the choose list with a fixed 20 rows, recycling row views through a ViewHolder kept in
 * the tag. Each row only gets its price text set to position times ten, e.g. row 5 shows "50". The
 * title and score views are found but never written.
 */
package com.evrivo.gift.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

/**
 * 
 * @功能描述：在挑选中的listView的适配器
 */
public class LvChooseAdapter extends GiftBaseAdapter {

	public LvChooseAdapter(BaseActivity act) {
		super(act);
	}

	@Override
	public int getCount() {
		// The row count is constant and ignores any data source.
		return 20;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();

			convertView = layoutInflater.inflate(
					R.layout.adapter_choose_gift_lv, null);

			holder.goods_price = (TextView) convertView
					.findViewById(R.id.tv_goodsPrice);
			holder.goods_score = (TextView) convertView
					.findViewById(R.id.tv_goods_score);
			holder.goods_title = (TextView) convertView
					.findViewById(R.id.tv_goodsTitle);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Only the price is rewritten on reuse, so a recycled row's title and score keep whatever
		// the layout set.
		holder.goods_price.setText("" + position * 10);

		return convertView;
	}

	private class ViewHolder {

		private TextView goods_title, goods_price, goods_score;

	}

}
