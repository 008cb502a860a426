/*
 * Shows the signed-in member's orders under three tabs: unpaid, paid and logistics. Each tab has
 * its own row list and page counter, and all are drawn by one adapter whose data reference is
 * switched to the active tab's list. Refresh, load-more, retry, first tab visits and the cancel
 * button each build a JSON body, pass it through Des3.encode and URL encoding, and run a
 * RequestRunnable on a new thread with myHandler. The handler reads the shared flags isLogistics,
 * payStatus, isloadMore and isOrderCancel to decide which list a reply belongs to, so each request
 * starter sets them before the thread starts.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述： 我的订单。
 */
public class MyOrderListActivity extends BaseActivity implements
		PullToRefreshLayout.OnRefreshListener {

	private PullToRefreshLayout refreshLayout;
	private PullableListView lv_pull;

	private TextView tv_pay_not, // 未支付
			tv_pay_already, // 已支付
			tv_logistics; // 物流信息

	/**
	 * One adapter serves all three tabs; its data field is pointed at listData, payListData or
	 * logListData when the tab changes or a reply is applied.
	 */
	private OrderPayAdapter adapter;
	private View line_pay_not, line_pay_already, line_logistics;

	/**
	 * One row store per tab: listData for unpaid (payStatus 0), payListData for paid, logListData
	 * for logistics; each row is a decoded map from one LIST entry.
	 */
	private ArrayList<HashMap<String, Object>> listData, logListData,
			payListData;

	/**
	 * Written by every request starter just before its thread starts; the handler reads it when
	 * the reply arrives.
	 */
	private boolean isOrderCancel;// 区分是否是取消订单的请求
	/**
	 * 0 selects the unpaid list and 1 the paid list; it is also sent in list and cancel requests,
	 * and is only consulted when isLogistics is false.
	 */
	private int payStatus = 0; // 支付状态
	/**
	 * Per-tab page counters starting at 0; onLoadMore raises the active one before requesting, and
	 * the handler lowers it again if that page fails.
	 */
	private int pageNo = 0;
	private int log_pageNo = 0;
	private int pay_pageNo = 0;
	/**
	 * True while the pending request is a load-more, so the handler appends instead of clearing
	 * and calls loadmoreFinish instead of refreshFinish.
	 */
	private boolean isloadMore; // 是否加载更多的数据
	// 按订单状态 1~5 取显示文字
	private String[] payStatusTxt = { "未支付",
			"支付成功",
			"取消支付",
			"退款", "支付超时" };

	/**
	 * Result passed to the layout's finish calls: 0 after a successful list reply, 1 after any
	 * failure.
	 */
	private int refreshLayoutStatus = 1;
	/**
	 * Cleared on the first visit to the logistics and paid tabs so only that visit fetches
	 * automatically; they are cleared even when offline, so later visits depend on pull-to-refresh
	 * or the retry view.
	 */
	private boolean isFirstLog = true;
	private boolean isFirst_alreadyPay = true;

	// 取消订单下标
	private int orderCancelIndex;
	/**
	 * Takes precedence over payStatus everywhere: when true the logistics list, endpoint and
	 * counter are used whatever payStatus holds.
	 */
	private boolean isLogistics;// 是否是查看物流与到货信息

	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages are
	 * handled on the main looper, where views and the row lists may be touched; each message first
	 * hides the progress dialog.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			dismisDialog();

			// 17 carries the raw reply text, 18 and 20 carry a text to show, 19 shows a fixed
			// server-error text; any other code only dismisses the dialog and finishes with the
			// previous status.
			switch (msg.what) { // 判断发送的消息
			case 17:// 请求成功

				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {

						// A returnCode of "0" is success; anything else shows returnDesc when
						// present and marks the gesture failed.
						if ("0".equals(contentMap.get("returnCode").toString())) {

							// A cancel reply has no rows. On the unpaid tab, onRefresh reloads
							// page 0 and its request clears isOrderCancel again. The return skips
							// the rollback and finish steps below, so that follow-up reply
							// finishes the gesture.
							if (isOrderCancel) { // 取消订单返回
								if (!isLogistics
										&& payStatus == 0) {// 刷新未支付列表
									onRefresh(refreshLayout);
									showMsg("取消订单成功!");
								}
								return;
							}

							ArrayList<HashMap<String, Object>> list = (ArrayList) contentMap
									.get("LIST");
							// A refresh replaces the active tab's rows; a load-more keeps them and
							// appends the new page.
							if (!isloadMore) { // 不是加载更多
								// 清空数据
								if (isLogistics) {
									logListData.clear();
								} else if (payStatus == 0) {
									listData.clear();
								} else {
									payListData.clear();
								}
							}
							// adapter.data is pointed at the list just filled before notifying, so
							// the adapter draws exactly these rows.
							if (isLogistics) { // 物流信息
								logListData.addAll(list);
								adapter.data = logListData;
							} else if (payStatus == 0) {// 未支付
								listData.addAll(list);
								adapter.data = listData;
							} else {
								payListData.addAll(list);
								adapter.data = payListData;
							}
							adapter.notifyDataSetChanged();

							// The empty-order view appears only when a refresh returns zero rows;
							// an empty load-more page leaves the existing rows visible.
							if (list != null && list.size() < 1 && !isloadMore) {
								setNetVisable(refreshLayout, R.string.no_order,
										true, connectNet, false);
							} else {
								setNetVisable(refreshLayout, R.string.no_order,
										false, connectNet, false);
							}

							// A full page is 20 rows: a shorter page, say 13 rows, counts as the
							// last one and turns off pulling up; exactly 20 keeps it on.
							if (list != null && list.size() < 20) {
								lv_pull.canUp = false;
							} else {
								lv_pull.canUp = true;
							}

							refreshLayoutStatus = 0;

						} else {
							String desc = (String) contentMap
									.get("returnDesc");
							refreshLayoutStatus = 1;
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
						refreshLayoutStatus = 1;
					}
				} else {
					refreshLayoutStatus = 1;
				}
				break;
			case 18:

				String failure = (String) msg.obj;
				showMsg(failure);
				refreshLayoutStatus = 1;
				break;

			case 19:
				showMsg(R.string.request_error_server);

				refreshLayoutStatus = 1;
				break;
			case 20:// 网络出错
				String net = (String) msg.obj;
				showMsg(net);

				refreshLayoutStatus = 1;
				break;
			}
			// Rollback example: unpaid pageNo was 2, onLoadMore raised it to 3 and the request
			// failed, so it returns to 2 and the next load-more asks for page 3 again.
			if (isloadMore) {
				if (refreshLayoutStatus == 1 && !isOrderCancel) {
					if (isLogistics) {
						log_pageNo--;
					} else if (payStatus == 0) {
						pageNo--;
					} else {
						pay_pageNo--;
					}
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_my_orderlist);
	}

	@Override
	protected void setViewOrDate() {

		setupBaseView();
		setTitleText("订单");

		// The screen starts on the unpaid tab: isLogistics is false and payStatus keeps its
		// default of 0.
		isLogistics = false;

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		tv_pay_not = (TextView) findViewById(R.id.tv_pay_not);
		tv_pay_already = (TextView) findViewById(R.id.tv_pay_already);
		tv_logistics = (TextView) findViewById(R.id.tv_logistics);

		line_logistics = findViewById(R.id.line_logistics);
		line_pay_already = findViewById(R.id.line_pay_already);
		line_pay_not = findViewById(R.id.line_pay_not);

		findViewById(R.id.rl_pay_not).setOnClickListener(this);
		findViewById(R.id.rl_pay_already).setOnClickListener(this);
		findViewById(R.id.rl_logistics).setOnClickListener(this);

		refreshLayout.setOnRefreshListener(this);

		// The three lists are created once here and afterwards only cleared or appended, so
		// adapter.data can hold any of them by reference.
		listData = new ArrayList<HashMap<String, Object>>();
		payListData = new ArrayList<HashMap<String, Object>>();
		logListData = new ArrayList<HashMap<String, Object>>();
		adapter = new OrderPayAdapter(act, listData);
		lv_pull.setAdapter(adapter);
		lv_pull.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The clicked row is taken from the active tab's list; logistics rows carry their
				// id under "id", the others under "orderId".
				bundle = new Bundle();
				// data copies the active list, so orderNo, status and the row map below all come
				// from the same position.
				ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				if (isLogistics) {
					bundle.putString("orderId", logListData.get(position).get(
							"id").toString());
					data.addAll(logListData);
				} else if (payStatus == 0) {// 未支付
					bundle.putString("orderId", listData.get(position).get(
							"orderId").toString());
					data.addAll(listData);
				} else {
					bundle.putString("orderId", payListData.get(position).get(
							"orderId").toString());
					data.addAll(payListData);
				}
				bundle.putString("orderNo", data.get(position).get("orderNo")
						.toString());
				bundle.putBoolean("isLogistics", isLogistics);

				bundle.putSerializable("data", data.get(position));
				bundle.putInt("payStatus", payStatus);
				bundle.putString("status", data.get(position).get("status")
						.toString());

				// isLogistics and payStatus travel in the bundle so the detail page receives which
				// tab the row came from.
				NextPage(OrderDetailsActivity.class, bundle, false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first: when connected and on the unpaid tab it
		// reloads unpaid orders from page 0, while the other tabs keep their cached rows.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			if (!isLogistics && payStatus == 0) {
				pageNo = 0;
				listData.clear();
				startDataThread(payStatus, pageNo);
			}
		} else {
			// When offline, the please_click_screen prompt is shown; tapping clickView retries.
			setNetVisable(refreshLayout, R.string.please_click_screen, false,
					connectNet, false);
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Switching to this tab only re-points the adapter and redraws; unpaid data is fetched in
		// onResume, not here.
		case R.id.rl_pay_not:// 未支付

			isLogistics = false;
			isloadMore = false;
			payStatus = 0;
			// canUp is turned back on at every tab switch, even when that tab's last page was
			// short.
			lv_pull.canUp = true;

			tv_pay_not.setTextColor(res.getColor(R.color.word_green));
			tv_pay_already.setTextColor(res.getColor(R.color.word_content));
			tv_logistics.setTextColor(res.getColor(R.color.word_content));

			line_pay_not.setVisibility(View.VISIBLE);
			line_pay_already.setVisibility(View.GONE);
			line_logistics.setVisibility(View.GONE);

			adapter.data = listData;
			adapter.notifyDataSetChanged();

			if (listData == null || listData.size() == 0) {
				setNetVisable(refreshLayout, R.string.no_order, true,
						connectNet, false);
			} else {
				setNetVisable(refreshLayout, R.string.no_order, false,
						connectNet, false);
			}

			break;
		case R.id.rl_pay_already:// 已支付
			isLogistics = false;
			isloadMore = false;
			lv_pull.canUp = true;
			payStatus = 1;

			tv_pay_not.setTextColor(res.getColor(R.color.word_content));
			tv_pay_already.setTextColor(res.getColor(R.color.word_green));
			tv_logistics.setTextColor(res.getColor(R.color.word_content));

			line_pay_not.setVisibility(View.GONE);
			line_pay_already.setVisibility(View.VISIBLE);
			line_logistics.setVisibility(View.GONE);

			adapter.data = payListData;
			adapter.notifyDataSetChanged();
			// Only the first visit fetches, and it asks for page 0 because pay_pageNo cannot have
			// moved before the tab is shown.
			if (isFirst_alreadyPay) {
				isFirst_alreadyPay = false;
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					startDataThread(payStatus, pay_pageNo);
				}
			}

			if (payListData == null || payListData.size() == 0) {
				setNetVisable(refreshLayout, R.string.no_order, true,
						connectNet, false);
			} else {
				setNetVisable(refreshLayout, R.string.no_order, false,
						connectNet, false);
			}

			break;

		case R.id.rl_logistics:// 物流信息

			isLogistics = true;
			isloadMore = false;
			lv_pull.canUp = true;

			tv_pay_not.setTextColor(res.getColor(R.color.word_content));
			tv_pay_already.setTextColor(res.getColor(R.color.word_content));
			tv_logistics.setTextColor(res.getColor(R.color.word_green));

			line_pay_not.setVisibility(View.GONE);
			line_pay_already.setVisibility(View.GONE);
			line_logistics.setVisibility(View.VISIBLE);

			adapter.data = logListData;
			adapter.notifyDataSetChanged();
			// The first visit loads logistics page 0; later visits show the cached rows.
			if (isFirstLog) {
				isFirstLog = false;
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					startLogisticsThread();
				}
			}

			if (logListData == null || logListData.size() == 0) {
				setNetVisable(refreshLayout, R.string.no_order, true,
						connectNet, false);
			} else {
				setNetVisable(refreshLayout, R.string.no_order, false,
						connectNet, false);
			}

			break;

		// Retry view: when the network is back, the active tab reloads from page 0. The logistics
		// counter is reset first because startLogisticsThread reads log_pageNo instead of taking a
		// page argument.
		case R.id.clickView: // 重新加载
			connectNet = DeviceInfo.CheckNetworkState(mContext);
			if (connectNet) {
				setNetVisable(refreshLayout, R.string.please_click_screen,
						false, connectNet, true);
				if (isLogistics) {
					log_pageNo = 0;
					startLogisticsThread();
				} else {
					startDataThread(payStatus, 0);
				}
			}
			break;
		}
	}

	/**
	 * 请求数据
	 * 
	 * @param payStatus
	 *            未支付0、已支付1
	 * @param no
	 *            页数
	 */
	private void startDataThread(int payStatus, int no) {
		try {
			// Body fields: member id from Preferences, the tab's payStatus, the page and device
			// info. The JSON text goes through Des3.encode and UTF-8 URL encoding into the single
			// param field; origin and version are sent alongside unencoded.
			JSONObject jo = new JSONObject();

			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("payStatus", payStatus);
			jo.put("pageNo", no);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));

			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			// Cleared before the thread starts so the handler reads the reply as rows, not as a
			// cancel acknowledgement.
			isOrderCancel = false;

			showDialog();
			// If building the body throws, the exception is only printed, and neither the dialog
			// nor the thread is started.
			new Thread(new RequestRunnable(myHandler,"http://shop.example/api/buyorder/list",
					mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消订单
	 * 
	 * @param orderId
	 *            订单ID
	 * @param url
	 *            请求地址
	 */
	private void startOrderCancelThread(String orderId, String url) {

		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			// The cancel body sends the current payStatus field together with the order id.
			jo.put("payStatus", payStatus);
			jo.put("orderId", orderId);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));

			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			// Set so the handler treats a successful reply as a cancel acknowledgement and reloads
			// the unpaid list.
			isOrderCancel = true;

			showDialog();
			new Thread(new RequestRunnable(myHandler,url,
					mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取物流信息数据
	 */
	private void startLogisticsThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			// Logistics requests carry no payStatus and take their page from log_pageNo, so
			// callers set that field first.
			jo.put("pageNo", log_pageNo);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));

			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			isOrderCancel = false;

			showDialog();
			new Thread(new RequestRunnable(myHandler,"http://shop.example/api/invoiceorder/list",
					mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从新设置数据
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Resets the active tab's counter and asks for page 0; because isloadMore is false, the
		// handler then clears that tab's list before adding the reply.
		isloadMore = false;
		if (isLogistics) {
			log_pageNo = 0;
			startLogisticsThread();
		} else {
			if (payStatus == 0) {
				pageNo = 0;
			} else {
				pay_pageNo = 0;
			}
			startDataThread(payStatus, 0);
		}
	}

	/**
	 * 加载更多数据
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The counter rises before the request and the handler lowers it if the page fails; for
		// example, log_pageNo goes from 0 to 1 and page 1 is requested.
		isloadMore = true;
		if (isLogistics) {
			log_pageNo++;
			startLogisticsThread();
		} else {
			if (payStatus == 0) {
				pageNo++;
				startDataThread(payStatus, pageNo);
			} else {
				pay_pageNo++;
				startDataThread(payStatus, pay_pageNo);
			}
		}
	}

	/**
	 * Draws the same row layout for every tab, branching on the outer isLogistics flag rather than
	 * on which list it holds; the activity writes its data field directly.
	 */
	private class OrderPayAdapter extends GiftBaseAdapter {
		private BitmapUtils bitmapUtils;
		private ArrayList<HashMap<String, Object>> data;
		private BitmapDisplayConfig config;

		protected OrderPayAdapter(BaseActivity act,
				ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
			bitmapUtils = new BitmapUtils(MyOrderListActivity.this.mContext);
		}

		@Override
		public int getCount() {
			// A null list reports zero rows.
			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// View-holder reuse: child views are looked up once per inflated row and kept in the
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.adapter_item_already_pay, null);

				holder.tv_product_name = (TextView) convertView
						.findViewById(R.id.tv_product_name);
				holder.tv_product_count = (TextView) convertView
						.findViewById(R.id.tv_product_count);
				holder.tv_product_price = (TextView) convertView
						.findViewById(R.id.tv_product_price);
				holder.tv_payStatus = (TextView) convertView
						.findViewById(R.id.tv_payStatus);
				holder.tv_wishHelp = (TextView) convertView
						.findViewById(R.id.tv_wishHelp);

				holder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_img);

				holder.tv_order_time = (TextView) convertView
						.findViewById(R.id.tv_order_time);
				holder.btn_order_cancel = (Button) convertView
						.findViewById(R.id.btn_order_cancel);
				holder.tv_product_specificity = (TextView) convertView
						.findViewById(R.id.tv_product_specificity);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ArrayList<HashMap<String, Object>> goodsList;
			// Logistics rows take name, count, price, image and spec from the first entry of
			// productList and the status text from the row's statusDesc, so only an order's first
			// product is shown.
			if (isLogistics) { // 物流信息
				goodsList = (ArrayList<HashMap<String, Object>>) data.get(
						position).get("productList");
				// 商品名
				holder.tv_product_name.setText(goodsList.get(0)
						.get("productName").toString());

				// 商品数量
				holder.tv_product_count.setText("X "
						+ goodsList.get(0).get("num").toString());

				// 商品价格
				Double logistics_price = Double.parseDouble(goodsList.get(0)
						.get("price").toString());
				holder.tv_product_price.setText("￥"
						+ TypeConversionTools.DoubleToString(logistics_price));

				// 商品图片
				if (!TextUtils.isEmpty(goodsList.get(0).get("productImg")
						.toString())) {
					bitmapUtils.display(holder.iv_img, goodsList.get(0)
							.get("productImg").toString(),
							getImgConfig(R.drawable.icon_loading_default));
				} else {
					holder.iv_img.setImageResource(R.drawable.icon_loading_default);
				}

				// A recycled view may come from an order row, so the cancel button and the wish
				// text are reset here.
				holder.btn_order_cancel.setVisibility(View.GONE);
				holder.tv_wishHelp.setText("");

				if (goodsList.get(0).get("specifications").toString() != null) {
					holder.tv_product_specificity.setText(goodsList.get(0).get(
							"specifications").toString());
				}
				holder.tv_payStatus.setText(data.get(position)
						.get("statusDesc").toString());

				// orderTime is parsed as yyyy-MM-dd HH:mm:ss and reformatted by DateUtil; if the
				// value is missing or unparseable, the exception is caught and the recycled view
				// keeps its old time text.
				try {
					String orderTime = data.get(position).get("orderTime")
							.toString();
					if (orderTime != null) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						holder.tv_order_time.setText(DateUtil.dateToStrLong(sdf
								.parse(orderTime)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// Other rows take name and image from the first goodsList entry, while price and
				// count come from the order row itself.
				goodsList = (ArrayList<HashMap<String, Object>>) data.get(
						position).get("goodsList");

				// 商品名
				holder.tv_product_name.setText(goodsList.get(0)
						.get("productName").toString());

				// 商品图片
				if (!TextUtils.isEmpty(goodsList.get(0).get("goodsImg")
						.toString())) {
					bitmapUtils.display(holder.iv_img, goodsList.get(0)
							.get("goodsImg").toString(),
							getImgConfig(R.drawable.icon_loading_default));
				} else {
					holder.iv_img.setImageResource(R.drawable.icon_loading_default);
				}

				// For example, type "5" shows amount and multCount, and type "2" shows totalAmount
				// and count.
				String type = data.get(position).get("type").toString();
				// 类型 1 和 5 使用 amount 与 multCount
				if (type.equals("1") || type.equals("5")) {
					// 商品价格
					Double price = Double.parseDouble(data.get(position)
							.get("amount").toString());
					holder.tv_product_price.setText("￥"
							+ TypeConversionTools.DoubleToString(price));
					holder.tv_product_count.setText("X "
							+ data.get(position).get("multCount").toString());
				} else {
					// 商品价格
					Double price = Double.parseDouble(data.get(position)
							.get("totalAmount").toString());
					holder.tv_product_price.setText("￥"
							+ TypeConversionTools.DoubleToString(price));

					// 商品数量
					holder.tv_product_count.setText("X "
							+ data.get(position).get("count").toString());
				}

				try {
					String orderTime = data.get(position).get("orderTime")
							.toString();
					if (orderTime != null) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						holder.tv_order_time.setText(DateUtil.dateToStrLong(sdf
								.parse(orderTime)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// status runs from 1 to 5 and indexes the label array at status − 1. Status 1
				// shows the first label and the cancel button; status 4 shows the fourth label
				// with no button.
				int status = Integer.parseInt(data.get(position).get("status")
						.toString());
				if (1 == status) {// 未支付的显示取消订单按钮
					holder.btn_order_cancel.setVisibility(View.VISIBLE);
				} else {
					holder.btn_order_cancel.setVisibility(View.GONE);
				}

				if (goodsList.get(0).get("specifications").toString() != null) {
					holder.tv_product_specificity.setText(goodsList.get(0).get(
							"specifications").toString());
				}
				holder.tv_payStatus.setText(payStatusTxt[status - 1]);

				data.get(position).get("receiverId").toString();
				// Types 1 and 2 name the receiver, 4 and 5 show fixed texts, and any other type
				// clears the text so a recycled row shows none.
				if (type.equals("1")) {
					holder.tv_wishHelp.setText("送给"
							+ data.get(position).get("receiverName")
									.toString());

				} else if (type.equals("2")) {
					holder.tv_wishHelp.setText("送给"
							+ data.get(position).get("receiverName").toString());
				} else if (type.equals("4")) {// 自己买的
					holder.tv_wishHelp.setText("自己买的");
				} else if (type.equals("5")) {
					holder.tv_wishHelp.setText("我的心愿补救");
				} else {
					holder.tv_wishHelp.setText("");
				}

				// A new listener is bound each time the row is drawn so it captures this position;
				// the cancel request uses that row's orderId.
				holder.btn_order_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 取消订单
						orderCancelIndex = position;
						startOrderCancelThread(data.get(position)
								.get("orderId").toString(), "http://shop.example/api/orderMultitudinous/order_cancel");
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			private TextView tv_product_name, tv_product_count,
					tv_product_price, tv_product_specificity, tv_payStatus,
					tv_wishHelp, tv_order_time;
			private ImageView iv_img;
			private Button btn_order_cancel; // 取消订单
		}

		/**
		 * The config is built once, from the first imgId passed, and shared by all rows; later
		 * calls return it unchanged whatever id they pass. The same drawable is shown while
		 * loading and on failure.
		 */
		public BitmapDisplayConfig getImgConfig(int imgId) {

			if (config == null) {
				config = new BitmapDisplayConfig();

				Drawable defaultDraw = MyOrderListActivity.this.act.getResources().getDrawable(imgId);

				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}
	}
}
