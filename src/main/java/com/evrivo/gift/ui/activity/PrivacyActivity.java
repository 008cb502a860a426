/*
 * Lets the user pick one entry from a single-choice list and returns the choice to the caller. In
 * isScene mode the entries are scenes fetched from the server, and the choice is a sceneId and
 * sceneName. Otherwise the entries are the two fixed strings in array, and the choice is their
 * index in privacyTag. Taps only update these fields and redraw. The right title button returns
 * all three values with RESULT_OK, and the left one closes without a result.
 */
package com.evrivo.gift.ui.activity;

import android.content.Intent;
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
 * <ul>
 * <li>隐私设置公开范围</li>
 * </ul>
 */
public class PrivacyActivity extends BaseActivity {
	/**
	 * The order matters: each entry's index is the privacyTag value it stands for.
	 */
	private String[] array = { "私密", "全部公开" };
	private ArrayList<HashMap<String, Object>> sceneList;
	private PrivacyAdapter adapter;
	private int privacyTag = 1;// 0代表私密，1代表全部公开
	/**
	 * Seeded from the caller, so the scene chosen earlier shows ticked when the list loads.
	 */
	private String sceneId, sceneName;
	private boolean isScene;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_privacy);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		tv_right.setVisibility(View.VISIBLE);
		tv_left.setVisibility(View.VISIBLE);
		iv_back.setVisibility(View.GONE);
		tv_right.setText(R.string.complete);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			// Bundle.getInt without a default gives 0 when the key is absent.
			privacyTag = bundle.getInt("privacyTag");
			sceneId = bundle.getString("sceneId");
			sceneName = bundle.getString("sceneName");
			// When the flag is absent the screen runs in privacy mode.
			isScene = bundle.getBoolean("isScene", false);
		}
		if (isScene) {
			setTitleText("场景选择");
		} else {
			setTitleText("隐私设置");
		}

		// Starts empty, so in scene mode getCount returns 0 until the server reply arrives.
		sceneList = new ArrayList<HashMap<String, Object>>();
		adapter = new PrivacyAdapter(this);
		ListView lv = (ListView) findViewById(R.id.lv_privacy);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isScene) {
					// In scene mode the selection is kept by id; the adapter ticks the row whose
					// sceneId string equals this value.
					sceneId = sceneList.get(position).get("sceneId").toString();
					sceneName = sceneList.get(position).get("sceneName")
							.toString();
					adapter.notifyDataSetChanged();
				} else {
					// The row position is stored directly as the tag, because array is ordered to
					// match the tag values.
					privacyTag = position;
					adapter.notifyDataSetChanged();
				}
			}
		});

		if (isScene) {
			// Privacy mode uses only the fixed array, so no request is made.
			startDataThread("http://service.example/api/memberWish/wish_scene");
		}
	}

	public void startDataThread(String url) {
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

			// The loading dialog opens before the thread starts, and handleMessage closes it on
			// every message.
			showDialog();
			new Thread(new RequestRunnable(myHandler, url, mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismisDialog();

			switch (msg.what) {
			case 17: {

				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// The field now points at the list from the reply. The adapter reads
							// the field each time, so notifyDataSetChanged shows the new rows.
							sceneList = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							adapter.notifyDataSetChanged();
						} else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			}

			case 18: {
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			}
			case 19: {
				showMsg(R.string.request_error_server);
				break;
			}
			case 20: {
				String net = (String) msg.obj;
				showMsg(net);
				break;
			}

			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.tv_right:
			// All three extras are returned in either mode. In privacy mode sceneId and sceneName
			// are the values passed in.
			intent = new Intent();
			intent.putExtra("privacyTag", privacyTag);
			intent.putExtra("sceneId", sceneId);
			intent.putExtra("sceneName", sceneName);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.tv_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the activity's fields directly and uses one row layout for both modes. The check image
	 * is shown on the selected row and set INVISIBLE on the others, which keeps the row layout the
	 * same.
	 */
	private class PrivacyAdapter extends GiftBaseAdapter {

		public PrivacyAdapter(BaseActivity act) {
			super(act);
		}

		@Override
		public int getCount() {
			return isScene ? sceneList.size() : array.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled through a ViewHolder stored as the view's tag, so each row is
			// inflated only once.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.adapter_privacty_item, null);
				holder.iv_checkable = (ImageView) convertView
						.findViewById(R.id.iv_img);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (isScene) {
				holder.tv_name.setText(sceneList.get(position).get("sceneName")
						.toString());
				String id = sceneList.get(position).get("sceneId").toString();
				// If sceneId is null, equals returns false and no row is ticked.
				if (id.equals(sceneId)) {
					holder.iv_checkable.setVisibility(View.VISIBLE);
				} else {
					// Every row sets visibility explicitly, because a recycled view may come from
					// a previously ticked row.
					holder.iv_checkable.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.tv_name.setText(array[position]);
				if (position == privacyTag) {
					holder.iv_checkable.setVisibility(View.VISIBLE);
				} else {
					holder.iv_checkable.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		private class ViewHolder {
			private TextView tv_name;
			private ImageView iv_checkable;
		}
	}
}
