/*
 * Loads the member's message categories once when the view is set up and lists each one with its
 * name, latest message time and text, and an image. startDataThread sends the encrypted member id
 * and device number through RequestRunnable on a new thread. The handler then replaces typeList
 * with the returned LIST, which the adapter reads by reference. Tapping a row opens
 * MessageListActivity with that row's name and typeId.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.graphics.drawable.Drawable;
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
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageActivity extends BaseActivity {
	private ListView lv_typeList;
	private MessageTypeAdapter adapter;
	private ArrayList<HashMap<String, Object>> typeList;

	/**
	 * Runs on the creating thread and closes the progress dialog before handling any reply. Codes
	 * 20 and 18 show the text they carry, 19 shows the server-error string, and 17 carries the
	 * JSON response.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			String content;
			switch (msg.what) {
			case 20:
				content = (String) msg.obj;
				showMsg(content);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 18:
				content = (String) msg.obj;
				showMsg(content);
				break;
			case 17:
				content = msg.obj.toString();
				if (!TextUtils.isEmpty(content)) {
					MyLog.d(content);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(content);
					if (contentMap != null) {

						// Only returnCode "0" applies the list; any other code shows returnDesc
						// when it is present.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							// Each successful reply replaces all categories and never appends to
							// them.
							typeList.clear();
							if (list != null)
								typeList.addAll(list);
							adapter.notifyDataSetChanged();

							// 设置网络提示
							if (list != null && list.size() < 1) {
								setNetVisable(lv_typeList, R.string.no_message,
										true, connectNet, false);
							} else {
								setNetVisable(lv_typeList, R.string.no_message,
										false, connectNet, false);
							}

						} else {
							String returnCode = (String) contentMap
									.get("returnDesc");
							if (returnCode != null)
								showMsg(returnCode);
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_my_message);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("消息");

		lv_typeList = (ListView) findViewById(R.id.lv_typeList);
		typeList = new ArrayList<HashMap<String, Object>>();

		adapter = new MessageTypeAdapter(act, typeList);
		lv_typeList.setAdapter(adapter);

		lv_typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new bundle is built for each tap and carries the tapped row's name as typeName
				// and its typeId.
				bundle = new Bundle();
				bundle.putString("typeName", typeList.get(position)
						.get("name").toString());
				bundle.putString("typeId", typeList.get(position).get("typeId")
						.toString());
				NextPage(MessageListActivity.class, bundle, false);
			}
		});
		// The list loads only here and not on resume, so coming back from a message list does not
		// reload it; offline, the no-message hint setting is applied instead of sending a request.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			startDataThread();
		} else {
			setNetVisable(lv_typeList, R.string.no_message, false, connectNet,
					false);
		}

	}

	private void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			// The device number is sent with the member id; the body is Des3-encrypted,
			// URL-encoded and sent as param together with origin and version.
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
					"https://api.coupons.example/api/member/message_type_list", mContext, params))
					.start();
		} catch (JSONException e) {
			// Exceptions are only printed and never shown to the user.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MessageTypeAdapter extends GiftBaseAdapter {
		private ArrayList<HashMap<String, Object>> data;
		private BitmapDisplayConfig config;
		private BitmapUtils bitmapUtils;

		protected MessageTypeAdapter(BaseActivity act,
				ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
			// One BitmapUtils instance loads the row images for every row of this adapter.
			bitmapUtils = new BitmapUtils(MyMessageActivity.this.mContext);
		}

		@Override
		public int getCount() {

			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_message_typelist, null);
				holder.tv_type_name = (TextView) convertView.findViewById(R.id.tv_type_name);
				holder.tv_wish_info = (TextView) convertView.findViewById(R.id.tv_wish_info);
				holder.iv_typeImg = (ImageView) convertView.findViewById(R.id.iv_typeImg);
				holder.tv_wish_date = (TextView) convertView.findViewById(R.id.tv_wish_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every entry must have name, lastCreateTime, lastContent and imageUrl, and each is
			// turned into text with toString().
			holder.tv_type_name.setText(data.get(position).get("name")
					.toString());
			holder.tv_wish_date.setText(data.get(position)
					.get("lastCreateTime").toString());
			holder.tv_wish_info.setText(data.get(position).get("lastContent")
					.toString());
			// An image load starts only for a non-empty imageUrl. With an empty one, the default
			// image is shown.
			if (!TextUtils.isEmpty(data.get(position).get("imageUrl")
					.toString())) {
				bitmapUtils.display(holder.iv_typeImg, data.get(position)
						.get("imageUrl").toString(), getConfig(R.drawable.icon_loading_default));
			} else {
				holder.iv_typeImg.setImageResource(R.drawable.icon_loading_default);
			}

			return convertView;
		}
		
		@Override
		public BitmapDisplayConfig getConfig(int imgId) {
			// The config is built on the first call and reused afterwards, so the drawable of that
			// first imgId serves as the loading and failure image for every later call, whatever
			// imgId that call passes.
			if (config == null) {
				config = new BitmapDisplayConfig();
				Drawable defaultDraw = MyMessageActivity.this.mContext.getResources().getDrawable(imgId);
				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}

		private class ViewHolder {
			private TextView tv_type_name;
			private TextView tv_wish_info;
			private TextView tv_wish_date;
			private ImageView iv_typeImg;

		}

	}
}
