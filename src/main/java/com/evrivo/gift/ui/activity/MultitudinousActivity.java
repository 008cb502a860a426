/*
 * Fetches one wish's crowdfunding detail from the server and shows it: product name, price, shares
 * raised out of the total, close time, thumbnail, and a list of the friends who joined.
 * setViewOrDate binds the views, reads the wish id from the launching intent and starts a
 * background request. The response comes back as a Message to myHandler on the UI thread. On
 * success, myHandler fills the header views and replaces the contents of shareList. The inner
 * adapter renders shareList directly, so the list and the adapter must change together, followed
 * by notifyDataSetChanged.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 多人众筹的进度：已筹份数和参与的好友
 */
public class MultitudinousActivity extends BaseActivity {

	/**
	 * Read from the "wishId" extra; stays null if the intent carries no extras.
	 */
	private String wishId;
	private ImageView iv_wish_img;
	private TextView tv_gift_name, tv_wish_price, tv_multitudinous_count, tv_multitudinous_date;
	private ListView lv_multitudinous;
	/**
	 * Rows for the participant list; each map is expected to hold nickName, count, createTime and
	 * headImg.
	 */
	private ArrayList<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
	private MultitudinousAdapter adapter;
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_multitudinous);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("众筹详情");
		iv_wish_img = (ImageView) findViewById(R.id.iv_wish_img);
		tv_gift_name = (TextView) findViewById(R.id.tv_gift_name);
		tv_wish_price = (TextView) findViewById(R.id.tv_wish_price);
		tv_multitudinous_count = (TextView) findViewById(R.id.tv_multitudinous_count);
		tv_multitudinous_date = (TextView) findViewById(R.id.tv_multitudinous_date);
		lv_multitudinous = (ListView) findViewById(R.id.lv_multitudinous);
		// One BitmapUtils serves both the header thumbnail and every row avatar.
		bitmapUtils = new BitmapUtils(mContext);
		adapter = new MultitudinousAdapter(act);
		lv_multitudinous.setAdapter(adapter);

		// intent and bundle are fields inherited from BaseActivity, not locals.
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				wishId = bundle.getString("wishId");
			}
		}
		startDataThread();
	}

	/**
	 * Sends memberId, deviceNo and wishId as one JSON object, DES3-encoded and then URL-encoded
	 * into the "param" field, alongside origin "2" and the app version. The loading dialog is
	 * shown only once encoding has succeeded; if anything throws earlier, the stack trace is
	 * printed and no request is made.
	 */
	private void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("wishId", wishId);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			// RequestRunnable runs off the UI thread and reports back through myHandler.
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/memberWish/detail", mContext, params)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created as a field initializer, so it is bound to the thread that builds the activity. what
	 * 17 carries the response body, 19 means a server error, and 20 carries a message string;
	 * every code closes the dialog first.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						// returnCode "0" means success; any other code shows returnDesc when the
						// server sent one.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							tv_gift_name.setText(contentMap.get("productName").toString());
							// The price arrives as text, for example "12.5", and is parsed to 12.5
							// before TypeConversionTools formats it.
							double price = Double.parseDouble(contentMap.get("price").toString());
							tv_wish_price.setText("￥" + TypeConversionTools.DoubleToString(price));
							// For example, multitudinousCounted 3 and multitudinousCount 10 give
							// "已筹 3/10 份".
							tv_multitudinous_count.setText("已筹 " + contentMap.get("multitudinousCounted").toString() + "/"
									+ contentMap.get("multitudinousCount").toString() + " 份");
							tv_multitudinous_date.setText("截止时间 :  " + contentMap.get("closeTime").toString());
							bitmapUtils.display(iv_wish_img, contentMap.get("thumbImg").toString(),
									getImgConfig(R.drawable.icon_loading_default));
							// The old rows are cleared first so only the latest response is shown;
							// if multitudinousList is absent, the list ends up empty.
							shareList.clear();
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
									.get("multitudinousList");
							if (list != null) {
								shareList.addAll(list);
							}
							adapter.notifyDataSetChanged();
						} else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						// A body that HRDJsonParser cannot decode is reported as a network error.
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 19:
				showMsg(R.string.request_error_server);
				break;
			case 20:
				showMsg((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the outer shareList directly instead of holding its own copy; getItem is inherited and
	 * returns null.
	 */
	private class MultitudinousAdapter extends GiftBaseAdapter {

		protected MultitudinousAdapter(BaseActivity act) {
			super(act);
		}

		@Override
		public int getCount() {
			return shareList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when there is no recycled row to reuse.
				convertView = layoutInflater.inflate(R.layout.adapter_multitudinous, null);
			}
			// All four keys must be present in each row, since every value is turned into text
			// with toString.
			HashMap<String, Object> item = shareList.get(position);
			((TextView) convertView.findViewById(R.id.tv_nickName)).setText(item.get("nickName").toString());
			((TextView) convertView.findViewById(R.id.tv_count)).setText(item.get("count").toString() + " 份");
			((TextView) convertView.findViewById(R.id.tv_time)).setText(item.get("createTime").toString());
			bitmapUtils.display(convertView.findViewById(R.id.iv_headImg), item.get("headImg").toString(),
					getConfig(R.drawable.icon_loading_default));
			return convertView;
		}
	}
}
