/*
 * Lists the phone's contacts with their numbers and lets the user send a friend request to any of
 * them. Contacts are read once in setViewOrDate into a list of name and mobile maps that
 * ContactsAdapter shows. Each row's button passes its mobile to startDataThread, which encrypts
 * the request with Des3 and runs RequestRunnable on a new thread. myHandler gets the outcome,
 * closes the progress dialog and shows a message.
 */
package com.evrivo.gift.ui.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**通讯录好友：列出手机联系人，逐个按手机号发送好友请求
 * @ClassName: AddFriendsActivity
 */
public class AddFriendsActivity extends BaseActivity {
	private ListView lv_contacts;
	private ArrayList<HashMap<String, Object>> contactList;//联系人(name, mobile)
	private ContactsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_add_friends);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("通讯录好友");
		lv_contacts = (ListView) findViewById(R.id.lv_contacts);
		// Contacts are read on the main thread during setup; if the query fails or is refused, the
		// exception is caught and the list stays empty.
		contactList = getContacts();
		adapter = new ContactsAdapter(act, contactList);
		lv_contacts.setAdapter(adapter);
		setNetVisable(lv_contacts, R.string.no_data, contactList.size() < 1, true, false);
	}

	//读取手机通讯录中的联系人和手机号(去掉空格、横线和+86)
	private ArrayList<HashMap<String, Object>> getContacts() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cr = null;
		try {
			// Queries phone-number rows, so a contact with several numbers appears once per
			// number; column indexes 0 and 1 follow the projection order.
			cr = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cr != null) {
			while (cr.moveToNext()) {
				String mobile = cr.getString(1);
				// Rows with no number are skipped before any cleanup.
				if (TextUtils.isEmpty(mobile)) {
					continue;
				}
				// For example, "+86 123-4567" becomes "1234567"; numbers with other country codes
				// keep their leading +.
				mobile = mobile.replace(" ", "").replace("-", "");
				if (mobile.startsWith("+86")) {
					mobile = mobile.substring(3);
				}
				HashMap<String, Object> contact = new HashMap<String, Object>();
				// A contact without a display name is listed under its number, so name is never
				// null.
				contact.put("name", cr.getString(0) == null ? mobile : cr.getString(0));
				contact.put("mobile", mobile);
				list.add(contact);
			}
			// The cursor is closed after the loop; when the query gave no cursor, the list is
			// returned empty.
			cr.close();
		}
		return list;
	}

	//向该手机号的用户发送好友请求
	public void startDataThread(String mobile) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("mobile", mobile);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The progress dialog is shown only after the payload is built, so an exception while
			// building or encrypting is logged and nothing appears on screen.
			showDialog();
			// The outcome comes back as a Message to myHandler; what 17 carries the response text,
			// and 18 and 20 carry a message string.
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/memberFriends/add", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Every message first closes the dialog opened in startDataThread, including messages
			// with an unmatched what.
			dismisDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> dataMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (dataMap != null) {
						// returnCode "0" shows the sent notice; any other code shows the server's
						// returnDesc when present and otherwise stays silent.
						if ("0".equals(dataMap.get("returnCode").toString())) {
							showMsg("好友请求已发送");
						} else {
							String returnDesc = (String) dataMap.get("returnDesc");
							if (returnDesc != null) {
								showMsg(returnDesc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:
				String failureMsg = (String) msg.obj;
				showMsg(failureMsg);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20:
				String errorNetMsg = (String) msg.obj;
				showMsg(errorNetMsg);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Binds the contact maps to adapter_friends rows and reuses each row's views through a
	 * ViewHolder kept in the row's tag.
	 */
	private class ContactsAdapter extends GiftBaseAdapter {
		private ArrayList<HashMap<String, Object>> data;

		protected ContactsAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_friends, null);
				holder.tv_friendName = (TextView) convertView.findViewById(R.id.tv_friendName);
				holder.tv_mobile = (TextView) convertView.findViewById(R.id.tv_mobileNum);
				holder.btn_confirm = (Button) convertView.findViewById(R.id.btn_confirm);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// getContacts always sets name and mobile, so toString here does not meet a null.
			holder.tv_friendName.setText(data.get(position).get("name").toString());
			holder.tv_mobile.setText(data.get(position).get("mobile").toString());
			holder.btn_confirm.setText("添加");
			holder.btn_confirm.setVisibility(View.VISIBLE);
			// A new listener is set on every bind, so a recycled row sends the number of the
			// contact it currently shows.
			holder.btn_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDataThread(data.get(position).get("mobile").toString());
				}
			});
			return convertView;
		}

		private class ViewHolder {
			private TextView tv_friendName, tv_mobile;
			private Button btn_confirm;
		}
	}
}
