/*
 * Shows the member's coupons in a pull-to-refresh list and lets the member add a coupon by
 * exchange code from a dialog. Both the page request and the exchange request build a JSON body,
 * encrypt it with Des3, URL-encode it and send it from a new thread through RequestRunnable. Both
 * report back to the one handler. The isGetDiscount flag is set before an exchange request and
 * cleared when a reply arrives, which tells the handler which request a reply answers. pageNo and
 * isloadMore, set by onRefresh and onLoadMore, decide whether a page replaces or extends listData,
 * and the adapter reads listData by reference.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDiscountCouponActivity extends BaseActivity implements
		PullToRefreshLayout.OnRefreshListener {
	private PullToRefreshLayout refreshLayout;
	private PullableListView lv_pull;
	private MyDiscountCouponAdapter adapter;
	private ArrayList<HashMap<String, Object>> listData;
	private AlertDialog messageDialog;
	private EditText et_discount_code;
	private String typeId;
	/**
	 * Page index sent with each list request; onRefresh resets it to 0 and onLoadMore raises it
	 * before sending.
	 */
	private int pageNo = 0;
	/**
	 * True when the latest list request is a pull-up for the next page and false after a refresh;
	 * the handler also uses it to choose which finish call to make.
	 */
	private boolean isloadMore;
	/**
	 * Result passed to refreshFinish or loadmoreFinish: the handler sets 0 after a list page is
	 * applied and 1 on each error reply.
	 */
	private int refreshLayoutStatus = 1;
	private boolean isGetDiscount;

	/**
	 * Runs on the thread that created the activity, so it may touch views; every reply first
	 * closes the progress dialog that showDialog opened before the request.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			String content;
			// Read once for this reply; the flag is cleared so a failed exchange cannot mark a later list reply.
			boolean exchangeReply = isGetDiscount;
			isGetDiscount = false;
			// Codes 20 and 18 carry text to show, 19 shows the server-error string, and 17 carries
			// the JSON response; each error path sets status 1.
			switch (msg.what) {
			case 20:
				content = (String) msg.obj;
				showMsg(content);
				refreshLayoutStatus = 1;
				break;
			case 19:
				showMsg(R.string.request_error_server);
				refreshLayoutStatus = 1;
				break;
			case 18:
				content = (String) msg.obj;
				showMsg(content);
				refreshLayoutStatus = 1;
				break;
			case 17:
				content = msg.obj.toString();
				if (!TextUtils.isEmpty(content)) {
					MyLog.d(content);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(content);
					if (contentMap != null) {
						// Only returnCode "0" counts as success; any other code shows returnDesc
						// when it is present.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							// A successful exchange only shows a toast and returns, leaving the
							// coupon list as it was and skipping the finish calls below; the list
							// reloads when the dialog is closed.
							if (exchangeReply) {
								isGetDiscount = false;
								Toast.makeText(mContext, "操作成功",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// A refresh replaces the rows while a load-more appends, e.g. the rows
							// of page 1 go after those of page 0.
							if (!isloadMore)
								listData.clear();
							listData.addAll(list);
							adapter.notifyDataSetChanged();

							// 设置网络提示
							if (listData.size() < 1) {
								setNetVisable(refreshLayout,
										R.string.no_discount_coupon, true,
										connectNet, false);
							} else {
								setNetVisable(refreshLayout,
										R.string.no_discount_coupon, false,
										connectNet, false);
							}

							// A page shorter than 20 rows is treated as the last one and stops
							// pull-up loading; e.g. 20 rows keeps canUp true, while 13 rows sets
							// it false.
							if (list != null && list.size() < 20) {
								lv_pull.canUp = false;
							} else {
								lv_pull.canUp = true;
							}
							refreshLayoutStatus = 0;
						} else {
							String returnCode = (String) contentMap
									.get("returnDesc");
							refreshLayoutStatus = 1;
							// a refused code must not leave the next list reply read as an exchange reply
							isGetDiscount = false;
							if (returnCode != null)
								showMsg(returnCode);
						}
					} else {
						showMsg(R.string.request_error_net);
						refreshLayoutStatus = 1;
					}
				}
				break;

			default:
				break;
			}
			// A failed load-more rolls pageNo back so the next pull asks for the same page again,
			// e.g. pageNo went from 2 to 3 in onLoadMore and returns to 2. Exchange replies are
			// left out because the exchange request never advanced pageNo.
			if (isloadMore) {
				if (refreshLayoutStatus != 0 && !exchangeReply)
					pageNo--;
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			} else {
				refreshLayout.refreshFinish(refreshLayoutStatus);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_discount_coupon);
	}

	@SuppressLint("NewApi")
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		findViewById(R.id.btn_confirm).setOnClickListener(this);

		refreshLayout.setOnRefreshListener(this);

		intent = getIntent();
		setTitleText("我的优惠券");
		listData = new ArrayList<HashMap<String, Object>>();

		adapter = new MyDiscountCouponAdapter(act, listData);
		lv_pull.setAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume, so returning to the screen reloads page 0 when online; offline,
		// the no-message hint setting is applied to lv_pull instead.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			onRefresh(refreshLayout);
		} else {
			setNetVisable(lv_pull, R.string.no_message, false, connectNet, false);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = false;
		pageNo = 0;
		startDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = true;
		// Raised before the request; the handler lowers it again if this page fails.
		pageNo++;
		startDataThread();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			showGetDiscountDialog();
			break;
		case R.id.tv_get_discount:
			// 点击 添加优惠券
			String discountCode = et_discount_code.getText().toString();
			if (TextUtils.isEmpty(discountCode)) {
				Toast.makeText(mContext, "请输入兑换码", Toast.LENGTH_SHORT).show();
			} else {
				startGetDiscountThread(discountCode);
			}
			break;
		case R.id.ib_dialog_close:
			// Closing the dialog reloads from page 0, so a coupon added by exchange code shows up
			// in the list.
			messageDialog.dismiss();
			// 刷新优惠券
			onRefresh(refreshLayout);
			break;
		default:
			break;
		}

	}

	private void showGetDiscountDialog() {
		// The dialog is built once and kept; later calls only show it again, so the entered code
		// stays in the field.
		if (messageDialog == null) {
			RelativeLayout dialogLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.layout_dialog_discount, null);

			et_discount_code = (EditText) dialogLayout.findViewById(R.id.et_discount_code);
			dialogLayout.findViewById(R.id.ib_dialog_close).setOnClickListener(this);
			dialogLayout.findViewById(R.id.tv_get_discount).setOnClickListener(this);

			messageDialog = new AlertDialog.Builder(mContext).create();
			// The layout is set on the window after show(), because an AlertDialog installs its
			// own content when first shown and would replace a layout set earlier. Clearing
			// FLAG_ALT_FOCUSABLE_IM lets the EditText raise the soft keyboard.
			messageDialog.show();
			messageDialog.getWindow().setContentView(dialogLayout);
			messageDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		messageDialog.show();
	}

	/** 添加优惠券 */
	private void startGetDiscountThread(String discountCode) {
		try {
			JSONObject jo = new JSONObject();
			// Set before sending so the handler reads the reply as an exchange reply and not as a
			// list page.
			isGetDiscount = true;
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("exchangeCode", discountCode);
			MyLog.d(jo.toString());
			// The JSON body is Des3-encrypted and URL-encoded, then sent as the param field
			// together with origin and version.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"https://api.coupons.example/api/voucher/userGetVoucherByExchangeCode", mContext,
					params)).start();
		} catch (JSONException e) {
			// Exceptions are only printed and never shown to the user.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("status", "0");
			// Sends the fixed status "0" with the current pageNo, so onRefresh and onLoadMore
			// choose the page by setting pageNo before this call.
			jo.put("pageNo", pageNo);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"https://api.coupons.example/api/voucher/getUserVoucherList", mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads from the same list object as listData, so calling notifyDataSetChanged after the
	 * handler edits listData is enough to redraw.
	 */
	private class MyDiscountCouponAdapter extends GiftBaseAdapter {
		private ArrayList<HashMap<String, Object>> data;

		protected MyDiscountCouponAdapter(BaseActivity act,
				ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;

		}

		@Override
		public int getCount() {

			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are inflated once and then reused through the ViewHolder kept in the view
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_discount_coupon, null);
				holder.ll_discount_coupon = (LinearLayout) convertView.findViewById(R.id.ll_discount_coupon);
				holder.iv_selected = (ImageView) convertView.findViewById(R.id.iv_selected);
				holder.tv_condation_description = (TextView) convertView.findViewById(R.id.tv_condation_description);
				holder.tv_discount_description = (TextView) convertView.findViewById(R.id.tv_discount_description);
				holder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
				holder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
				holder.tv_use_condation = (TextView) convertView.findViewById(R.id.tv_use_condation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// voucherAttr "0" selects the discount-coupon look with a spend threshold, e.g.
			// voucherMeetAmount 100 gives 满100元使用. Any other value uses the cash-coupon background
			// and hides the threshold, so a reused row never shows an old threshold.
			if("0".equals(data.get(position).get("voucherAttr").toString())){
				holder.ll_discount_coupon.setBackgroundResource(R.drawable.bg_discount_coupon);
				holder.tv_condation_description.setVisibility(View.VISIBLE);
				holder.tv_condation_description.setText("满"+data.get(position).get("voucherMeetAmount").toString()+"元使用");
			}else{
				holder.ll_discount_coupon.setBackgroundResource(R.drawable.bg_cash_coupon);
				holder.tv_condation_description.setVisibility(View.GONE);
			}
			holder.tv_discount_description.setText(data.get(position).get("voucherName").toString());
			holder.tv_start_time.setText(data.get(position).get("validStart").toString());
			holder.tv_end_time.setText(data.get(position).get("validEnd").toString());
			holder.tv_use_condation.setText(data.get(position).get("useScopeDesc").toString());
			
			return convertView;
		}

		private class ViewHolder {
			private LinearLayout ll_discount_coupon;
			private ImageView iv_selected;
			private TextView tv_condation_description;
			private TextView tv_discount_description;
			private TextView tv_start_time;
			private TextView tv_end_time;
			private TextView tv_use_condation;// 适用店面
		}

	}

}
