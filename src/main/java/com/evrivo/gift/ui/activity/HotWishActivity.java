/*
 * Shows a list of popular wishes loaded from the server. setViewOrDate binds an empty listData to
 * HotAdapter and then calls startDataThread, which sends an encrypted request on a new thread.
 * RequestRunnable reports back through myHandler, which refills listData on the main thread and
 * refreshes the adapter. Tapping a row opens WishByCameraActivity with type "3" or "6", chosen by
 * that row's type field.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: HotWishActivity
 * @Description: 热门心愿
 *
 */
public class HotWishActivity extends BaseActivity {

	/**
	 * The adapter keeps this same list reference, so the handler's changes show once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<HashMap<String, Object>> listData;
	private HotAdapter adapter;
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_hot_wish);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("热门心愿");
		listData = new ArrayList<HashMap<String, Object>>();
		lv = (ListView) findViewById(R.id.lv_hot);
		adapter = new HotAdapter(this, listData);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bundle = new Bundle();
				// A row type of "0" maps to "3"; any other value maps to "6".
				if (listData.get(position).get("type").toString().equals("0")) {
					bundle.putString("type", "3");
				} else {
					bundle.putString("type", "6");
				}
				NextPage(WishByCameraActivity.class, bundle, false);
			}
		});
		startDataThread();
	}

	private void startDataThread() {
		try {
			// memberId and deviceNo go into JSON, which is Des3-encoded, then URL-encoded as UTF-8
			// and sent as "param" with origin "2" and the app version. If building the request
			// fails, the error is printed and no request is sent.
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			new Thread(new RequestRunnable(myHandler, "http://app.example/api/wishHot/list", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 17 carries the response body, 18 and 20 carry an error string to
			// show, and 19 shows a fixed server error.
			switch (msg.what) {
			case 17:// 成功
				String content = msg.obj.toString();
				if (!TextUtils.isEmpty(content)) {
					MyLog.d(content);

					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(content);
					if (contentMap != null) {
						// A returnCode of "0" means success. LIST replaces the rows only when it
						// is non-empty, so an empty result keeps the rows already shown.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, Object>> resultedList = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							if (resultedList != null && resultedList.size() > 0) {
								listData.clear();
								listData.addAll(resultedList);
							}
							// The adapter is normally already set in setViewOrDate; it is rebuilt
							// here only if it is missing.
							if (adapter == null) {
								adapter = new HotAdapter(HotWishActivity.this, listData);
								lv.setAdapter(adapter);
							}
							adapter.notifyDataSetChanged();

						} else {
							// A failure code shows returnDesc, if the server sent one.
							String error = (String) contentMap.get("returnDesc");
							if (error != null) {
								showMsg(error);
							}
						}
					} else {
						showMsg(R.string.request_error_server);
					}

				} else {
					showMsg(R.string.request_error_net);
				}
				break;
			case 18:// 网络失败
				String error = (String) msg.obj;
				showMsg(error);
				break;
			case 19:// 服务器开小差
				showMsg(R.string.error_server);
				break;
			case 20:// 网络错误
				String errorNet = (String) msg.obj;
				showMsg(errorNet);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * getCount reads the outer listData while getView reads data; the constructor makes both the
	 * same list.
	 */
	class HotAdapter extends GiftBaseAdapter {
		private ArrayList<HashMap<String, Object>> data;
		private BitmapUtils bitmapUtils;

		public HotAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> listData) {
			super(act);
			data = listData;
			bitmapUtils = new BitmapUtils(act);
		}

		@Override
		public int getCount() {
			return listData == null ? 0 : listData.size();
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder holder;
			if (convertview == null) {
				holder = new ViewHolder();
				convertview = layoutInflater.inflate(R.layout.adapter_hot_wish, null);
				holder.tv_content = (TextView) convertview.findViewById(R.id.tv_content);
				holder.tv_wishCount = (TextView) convertview.findViewById(R.id.tv_wishCount);
				holder.iv_hotImg = (ImageView) convertview.findViewById(R.id.iv_hot_img);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}

			holder.tv_content.setText(data.get(position).get("content").toString());
			// An empty wishImg clears the image so a reused row does not keep the previous
			// picture.
			if (!TextUtils.isEmpty(data.get(position).get("wishImg").toString())) {
				bitmapUtils.display(holder.iv_hotImg, data.get(position).get("wishImg").toString(),
						getConfig(R.drawable.icon_loading_default_wishwall));
			} else {
				holder.iv_hotImg.setImageDrawable(null);
			}
			// The label is built from the row's useCount value, converted to text.
			holder.tv_wishCount.setText("已有" + data.get(position).get("useCount").toString() + "人设次为心愿");
			return convertview;
		}

		class ViewHolder {
			private ImageView iv_hotImg;
			private TextView tv_content;
			private TextView tv_wishCount;
		}
	}
}
