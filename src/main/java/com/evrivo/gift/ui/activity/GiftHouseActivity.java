/*
 * Shows the user's gifts in a pull-to-refresh grid and fetches them from the server on every
 * resume, on pull-down, or on a tap of the retry view when a network is present. startDataThread
 * runs the request on a new thread, and myHandler receives the reply on the main thread. The
 * handler refills the one list that the adapter also holds and toggles the empty-state view.
 * Tapping a cell passes that gift's map to GiftDetailsActivity.
 */
package com.evrivo.gift.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableGridView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftHouseActivity extends BaseActivity implements
		PullToRefreshLayout.OnRefreshListener {

	private PullToRefreshLayout refreshLayout;
	private PullableGridView gv_gifts;
	private GiftHoseAdapter adapter;
	/**
	 * Same list instance the adapter reads; myHandler fills it in place, so replacing it with a
	 * new list would leave the grid showing the old one.
	 */
	private ArrayList<HashMap<String, Object>> giftList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_gift_house);
	}

	@Override
	protected void setViewOrDate() {

		setupBaseView();
		// Resets the stored gift-message count to 0 each time the screen is set up.
		Preferences.putInt(Preferences.Key.GIFTMESSAGENUM, 0);

		setTitleText("宝箱");

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		gv_gifts = (PullableGridView) findViewById(R.id.gv_pullable);

		refreshLayout.setOnRefreshListener(this);

		gv_gifts.canUp = false;
		giftList = new ArrayList<HashMap<String, Object>>();
		adapter = new GiftHoseAdapter(act, giftList);
		gv_gifts.setAdapter(adapter);

		gv_gifts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The whole row map goes into the bundle under "data", so each value in it must be
				// Serializable.
				bundle = new Bundle();
				bundle.putSerializable("data", giftList.get(position));

				NextPage(GiftDetailsActivity.class, bundle, false);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the return from the details page; with no network it
		// shows the retry state instead of sending a request.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread();
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false,
					connectNet, false);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread();
		} else {
			setNetVisable(refreshLayout, R.string.please_click_screen, false,
					connectNet, false);
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Retry tap only acts when a network is present: it calls setNetVisable with its last
		// argument true, then requests. An offline tap does nothing.
		case R.id.clickView:
			connectNet = DeviceInfo.CheckNetworkState(mContext);
			if (connectNet) {
				setNetVisable(refreshLayout, R.string.please_click_screen,
						false, connectNet, true);
				startDataThread();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds JSON from the member id and device number, runs it through Des3.encode, then
	 * URL-encodes it as UTF-8 for the "param" field. It then starts a RequestRunnable on a new
	 * thread that reports to myHandler. showDialog comes after all encoding, so an exception there
	 * is only printed and no dialog is left open.
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"http://api.example/api/gifts/list", mContext, params))
					.start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dismisses the progress dialog first for every message code. refreshFinish gets 0 only when
	 * the reply parses and returnCode is "0", and 1 on every other handled path.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			case 18:// 请求失败
				refreshLayout.refreshFinish(1);
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 17:// 成功
				String content = msg.obj.toString();
				if (!TextUtils.isEmpty(content)) {
					MyLog.d(content);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(content);
					if (null != contentMap) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							// Cleared and refilled in place because the adapter holds this same
							// list instance.
							giftList.clear();
							giftList.addAll(list);

							if (null == adapter) {
								adapter = new GiftHoseAdapter(act, giftList);
							}

							// An empty result calls setNetVisable with no_baby and true, and a
							// non-empty one with false, so the empty-state view follows the latest
							// reply.
							if (null != giftList && giftList.size() < 1) {
								setNetVisable(refreshLayout,
										R.string.no_baby, true, connectNet,
										false);
							} else {
								setNetVisable(refreshLayout,
										R.string.no_baby, false, connectNet,
										false);
							}

							adapter.notifyDataSetChanged();
							refreshLayout.refreshFinish(0);
						} else {
							refreshLayout.refreshFinish(1);
							// returnDesc is shown only when present; a non-zero code without it
							// just ends the refresh.
							String desc = (String) contentMap.get("returnDesc");
							if (null != desc) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
						refreshLayout.refreshFinish(1);
					}
				} else {
					refreshLayout.refreshFinish(1);
				}
				break;
			case 20:// 网络不通
				refreshLayout.refreshFinish(1);
				String neterror = (String) msg.obj;
				showMsg(neterror);
				break;
			case 19:
				refreshLayout.refreshFinish(1);
				showMsg(R.string.error_server);
				break;
			}
		};
	};

	/**
	 * Builds grid cells from the activity's row maps, reading isOpen for every row and name,
	 * count, price and thumbWeb only for opened gifts.
	 */
	private class GiftHoseAdapter extends GiftBaseAdapter {

		private BitmapDisplayConfig config;// 图片配置
		private BitmapUtils bitmapUtils;
		private ArrayList<HashMap<String, Object>> data;

		protected GiftHoseAdapter(BaseActivity act,
				ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
			bitmapUtils = new BitmapUtils(GiftHouseActivity.this.mContext);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled cells keep their ViewHolder in the tag, so findViewById runs only when a
			// new cell is inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_gift_house, null);
				holder.tv_giftName = (TextView) convertView
						.findViewById(R.id.tv_gift_name);
				holder.tv_gift_price = (TextView) convertView
						.findViewById(R.id.tv_gift_price);
				holder.tv_gift_count = (TextView) convertView
						.findViewById(R.id.tv_gift_count);
				holder.iv_gift = (ImageView) convertView
						.findViewById(R.id.iv_gift);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Rows whose isOpen is "1" show name, count and price in green; for example, count 3
			// and price 25 give "X 3" and "¥25".
			if ("1".equals(data.get(position).get("isOpen").toString())) {
				holder.tv_giftName.setText(data.get(position).get("name")
						.toString());

				holder.tv_gift_count.setText("X "
						+ data.get(position).get("count").toString());
				holder.tv_gift_price.setText("¥"
						+ data.get(position).get("price").toString());
				// Set visible again because a recycled cell may have been hidden by the unopened
				// branch; each branch must reset every view the other one changes.
				holder.tv_gift_count.setVisibility(View.VISIBLE);
				holder.tv_gift_price.setTextColor(GiftHouseActivity.this
						.getResources().getColor(R.color.word_green));

				// An empty thumbWeb shows the default drawable instead of starting an image load.
				if (!TextUtils.isEmpty(data.get(position).get("thumbWeb")
						.toString())) {
					bitmapUtils.display(holder.iv_gift, data.get(position)
							.get("thumbWeb").toString(),
							getImgConfig(R.drawable.icon_loading_default));
				} else {
					holder.iv_gift.setImageResource(R.drawable.icon_loading_default);
				}
			} else {
				holder.tv_giftName.setText("等待开启");
				// INVISIBLE rather than GONE keeps the cell the same size as an opened gift.
				holder.tv_gift_count.setVisibility(View.INVISIBLE);

				holder.tv_gift_price.setTextColor(GiftHouseActivity.this
						.getResources().getColor(R.color.word_red));
				holder.tv_gift_price.setText("new");
				holder.iv_gift.setImageResource(R.drawable.gift_house_unopen);
			}
			return convertView;
		}

		private class ViewHolder {
			private TextView tv_giftName, tv_gift_price, tv_gift_count;
			private ImageView iv_gift;
		}

		/**
		 * Builds the config once from the first imgId passed and reuses it, so a later call with a
		 * different id still gets the first drawable for loading and failure.
		 */
		public BitmapDisplayConfig getImgConfig(int imgId) {
			if (config == null) {
				config = new BitmapDisplayConfig();
				Drawable defaultDraw = GiftHouseActivity.this.act
						.getResources().getDrawable(imgId);
				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}
	}

}
