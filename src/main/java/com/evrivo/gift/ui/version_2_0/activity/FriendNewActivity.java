/*
 * Shows pending friend requests fetched from a remote service, lets the user accept one with a row
 * button or delete one after a long press, and tags each row with the matching name from the
 * phone's contacts. All three requests follow the same steps. A JSON body of member and device ids
 * is encrypted with Des3 and URL-encoded. It is then sent on a new thread by a RequestRunnable
 * given myHandler, whose handleMessage processes the replies. Just before each request the flags
 * isReceive and isDelete are set, and the handler uses them to decide what the reply means. The
 * index field keeps the row to remove after a successful accept or delete. friendList is one
 * object shared with FriendsAdapter, so the handler edits it in place and then calls
 * notifyDataSetChanged.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.evrivo.gift.ui.activity.AddFriendsActivity;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**新的好友列表界面
 * @ClassName: FriendNewActivity 
 */
public class FriendNewActivity extends BaseActivity{
private ListView lv_friends;//好友列表
private ArrayList<HashMap<String, Object>> friendList;//好友列表
private FriendsAdapter adapter;//好友适配器
/**
 * True while an accept request is outstanding, so a successful reply removes the row at index
 * instead of replacing the list.
 */
private boolean isReceive;
/**
 * True while a delete request is outstanding; the handler checks it before isReceive, so it wins
 * when both are set.
 */
private boolean isDelete;
/**
 * Written by the long-press listener and the confirm button, and read later by the handler once
 * the asynchronous reply arrives.
 */
private int index;//点击的item 位置

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	init(R.layout.activity_new_firends);	
}

@Override
protected void setViewOrDate() {
	setupBaseView();
	// Opening this screen resets the stored new-friend message count to zero.
	Preferences.putInt(Preferences.Key.NEWFRIENDSMESSAGENUM, 0);
	setTitleText("新的好友");
	lv_friends=(ListView)findViewById(R.id.lv_friends);
	friendList=new ArrayList<HashMap<String,Object>>();
	// The adapter keeps a reference to this same list, so later clear, addAll and remove calls on
	// friendList are what the adapter displays.
	adapter=new FriendsAdapter(act, friendList);
	lv_friends.setAdapter(adapter);
	//长按删除好友请求
	lv_friends.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored here because the removal happens later in the handler, not in the dialog
			// callback.
			index = position;
			deleteDialog(position);
			// Returning true consumes the long press so no ordinary item click follows it.
			return true;
		}
	});
	
	//加载数据
	connectNet=DeviceInfo.CheckNetworkState(mContext);//判断是否有网络
	if(connectNet){
		getDataThread();
	}else{
		// Without a network, a retry prompt replaces the list; tapping clickView in onClick
		// retries.
		setNetVisable(lv_friends, R.string.please_click_screen, false, connectNet,false);
	}
}
@Override
protected void onResume() {
	super.onResume();
	
}
@Override
public void onClick(View v) {
	super.onClick(v);
	// The retry only hides the prompt and reloads when a network is now available; otherwise the
	// tap does nothing.
	if (v.getId()==R.id.clickView) {
		connectNet=DeviceInfo.CheckNetworkState(mContext);//判断是否有网络
		if(connectNet){
			setNetVisable(lv_friends, R.string.please_click_screen, 
					false, connectNet,true);
			getDataThread();
		}	
	}else if(v.getId()==R.id.ib_top_right){
		NextPage(AddFriendsActivity.class, false);
	}
}
	/**
	 * Loads the full request list; clearing both flags makes the handler treat the reply as a new
	 * list.
	 */
	public void getDataThread() {
		try {
			JSONObject jo=new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			// The JSON text is encrypted first and then URL-encoded as UTF-8 so it can travel as
			// the single "param" value.
			String joDes=URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");//2为Android
			params.put("version",DeviceInfo.getVersionName(mContext));
			// The loading dialog is shown before the thread starts; handleMessage dismisses it on
			// any reply.
			showDialog();
			isReceive=false;
			isDelete=false;
			new Thread(new RequestRunnable(myHandler, "http://api.present-shop.example/api/memberFriends/newFriendsList", 	
			mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends an accept for the given friends id with status "1"; isReceive makes a successful reply
	 * remove the row stored in index.
	 */
	public void startDataThread(String memberFriendsId) {
		try {
			JSONObject jo=new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("memberFriendsId", memberFriendsId);
			jo.put("status", "1");
			MyLog.d(jo.toString());
			String joDes=URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");//2为Android
			params.put("version",DeviceInfo.getVersionName(mContext));
			showDialog();
			isReceive=true;
			isDelete=false;
			new Thread(new RequestRunnable(myHandler, "http://api.present-shop.example/api/memberFriends/deal", 	
			mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Asks for confirmation, then sends a delete request built the same way as the other two
	 * requests.
	 */
	protected void deleteDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("是否删除该好友?");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
		        	JSONObject jo=new JSONObject();
					jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
					jo.put("deviceNo", DeviceInfo.getInfo(mContext));
					// The id sent comes from the row's "memberId" entry; if that entry is missing,
					// toString throws and the catch below skips the request.
					jo.put("memberFriendsId", friendList.get(position).get("memberId").toString());
					MyLog.d(jo.toString());
					String joDes=URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("param", joDes);
					params.put("origin", "2");//2为Android
					params.put("version",DeviceInfo.getVersionName(mContext));
					// isReceive is left unchanged here, which is harmless because the handler
					// tests isDelete first.
					isDelete=true;
					showDialog();
					new Thread(new RequestRunnable(myHandler, "http://api.present-shop.example/api/memberFriends/delete", 	
					mContext, params)).start();

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});			
		 builder.create().show();
	}
	
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Both kinds of loading dialog are closed whatever the message code.
			FriendNewActivity.this.dismisDialog();
			FriendNewActivity.this.dismissCommitLoadingDialog();
			// Only code 17 carries response text to parse; codes 18 and 20 show msg.obj as a
			// string, and code 19 shows a fixed server-error message.
			switch (msg.what) {
				case 17:
					String data=msg.obj.toString();
					// An empty response body shows nothing at all.
					if(!TextUtils.isEmpty(data)){
						MyLog.d(data);
						HashMap<String,Object> contentMap=(HashMap<String, Object>) HRDJsonParser.decode(data);
						if(contentMap!=null){
						// A returnCode of "0" takes the success path; any other code shows
						// returnDesc when it is present.
						if("0".equals(contentMap.get("returnCode").toString())){
							if (isDelete) {
								isDelete=false;
								showMsg("删除好友成功!");
								// For example, deleting row 2 of 5 leaves 4 rows, so the else
								// branch below keeps the list visible.
								friendList.remove(index);
								adapter.notifyDataSetChanged();
								// When the last row is gone, the please_add_friends prompt
								// replaces the list.
								if (friendList != null && friendList.size() < 1) {
									setNetVisable(lv_friends, 
											R.string.please_add_friends, 
											true,connectNet,false);
								} else {
									setNetVisable(lv_friends, 
											R.string.please_add_friends, 
											false,connectNet,false);
								}
							}else if(isReceive){
								isReceive=false;
								friendList.remove(index);
								adapter.notifyDataSetChanged();
								if (friendList != null && friendList.size() < 1) {
									setNetVisable(lv_friends, 
											R.string.please_add_friends, 
											true,connectNet,false);
								} else {
									setNetVisable(lv_friends, 
											R.string.please_add_friends, 
											false,connectNet,false);
								}
							}else{
								ArrayList<HashMap<String, Object>> list=(ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
								// The list is cleared and refilled rather than replaced, because
								// the adapter holds a reference to this exact object.
								friendList.clear();
								friendList.addAll(list);
								if (adapter == null) {// 页面还未显示该adapter
									adapter= new FriendsAdapter(act,
											friendList);
									lv_friends.setAdapter(adapter);
								}
								if (friendList != null && friendList.size() < 1) {
									setNetVisable(lv_friends, 
											R.string.please_add_friends, 
											true,connectNet,false);
								} else {
									setNetVisable(lv_friends, 
											R.string.please_add_friends, 
											false,connectNet,false);
								}
								adapter.notifyDataSetChanged();
							}
							
						}else{
							// Non-success replies without a returnDesc fail silently.
							String desc=(String) contentMap.get("returnDesc");
							if(desc!=null){
								showMsg(desc);
							}
						}
						}else{
							// A response that HRDJsonParser cannot decode into a map is reported
							// as a network error.
							showMsg(R.string.request_error_net);
						}
					}
					break;

				case 18:
					// msg.obj is cast to String here, so the sender must put text in it.
					String errorNet = (String) msg.obj;
					showMsg(errorNet);
					break;
				case 19:
					showMsg(R.string.error_server);
					break;
				case 20:
					String net = (String) msg.obj;
					showMsg(net);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Binds each request row to name, mobile, contact name, avatar, accept button and divider,
	 * reading fields by key from the shared list.
	 */
	private class FriendsAdapter extends GiftBaseAdapter {
		private ArrayList<HashMap<String, Object>> data;
		private BitmapUtils bitmapUtils;
		private BitmapDisplayConfig config;
		/**
		 * Two view types are declared to match getViewTypeCount, but getItemViewType reports every
		 * row as TYPE_2.
		 */
		private final int TYPE_1 = 0;
		private final int TYPE_2 = 1;

		protected FriendsAdapter(BaseActivity act,
				ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
			bitmapUtils=new BitmapUtils(FriendNewActivity.this.mContext);
		}

		@Override
		public int getCount() {
			return (data == null) ? 0 : data.size();
		}

		@Override
		public int getItemViewType(int position) {
			return TYPE_2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			// New views inflate adapter_friends and cache their child views in a ViewHolder tag;
			// recycled views reuse that tag.
			if (convertView == null) {
				switch (type) {
				case TYPE_1:
					convertView = layoutInflater.inflate(
							R.layout.adapter_friends_list_new, null);
					break;
					case TYPE_2:
						holder = new ViewHolder();
						convertView = layoutInflater.inflate(
								R.layout.adapter_friends, null);
						holder.tv_friendName = (TextView) convertView
								.findViewById(R.id.tv_friendName);
						holder.iv_head = (ImageView) convertView
								.findViewById(R.id.iv_head);
						holder.btn_confirm = (Button) convertView
								.findViewById(R.id.btn_confirm);
						holder.tv_mobile = (TextView) convertView
								.findViewById(R.id.tv_mobileNum);
						holder.tv_contanctName=(TextView) convertView
								.findViewById(R.id.tv_contanctName);
						holder.line_firend=convertView.findViewById(R.id.line_firend);
						convertView.setTag(holder);
						break;
				}
			} else {
				switch (type) {
					case TYPE_2:
						holder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			switch (type) {
				case TYPE_2:
					holder.tv_friendName.setText(data.get(position)
							.get("friendsNickName").toString());
					holder.tv_mobile.setText(data.get(position)
							.get("mobile").toString());
					holder.tv_mobile.setVisibility(View.VISIBLE);
					// A contact name is shown in parentheses only when the mobile number matches a
					// contact; the lookup runs again to fill in the text.
					if(getContactNameByAllTypeNumber(FriendNewActivity.this.mContext, data.get(position)
							.get("mobile").toString())!=null){
						holder.tv_contanctName.setText("(手机："+getContactNameByAllTypeNumber(FriendNewActivity.this.mContext, data.get(position)
								.get("mobile").toString())+")");
						holder.tv_contanctName.setVisibility(View.VISIBLE);
					}else{
						holder.tv_contanctName.setVisibility(View.GONE);
					}
					// An empty avatar URL shows the default head icon. Otherwise BitmapUtils loads
					// the URL and uses the same icon while loading and on failure.
					if(!TextUtils.isEmpty(data.get(position)
							.get("friendsHeadImg").toString())){
						
					bitmapUtils.display(holder.iv_head, data.get(position)
							.get("friendsHeadImg").toString(), getImgConfig(R.drawable.icon_quan_head));
					}else{
						holder.iv_head.setImageResource(R.drawable.icon_quan_head);
					}
					holder.btn_confirm.setVisibility(View.VISIBLE);
					// The listener is set on every bind, so a recycled view always captures the
					// position of the row it currently shows.
					holder.btn_confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							index=position;
							startDataThread(data.get(position)
									.get("friendsId").toString());
						}
					});
					// The divider is hidden only on the last row; with 3 rows, position 2 hides
					// it.
					if(position==data.size()-1){
						holder.line_firend.setVisibility(View.GONE);
					}else{
						holder.line_firend.setVisibility(View.VISIBLE);
					}
						break;
				default:
						break;
			}
			return convertView;
		}

		/**
		 * The config is built once and cached, so later calls return the first config even if they
		 * pass a different imgId.
		 */
		public BitmapDisplayConfig getImgConfig(int imgId) {
			if (config == null) {
				config = new BitmapDisplayConfig();
				Drawable defaultDraw = FriendNewActivity.this.act.getResources().getDrawable(imgId);
				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}

		private class ViewHolder {
			private TextView tv_friendName,tv_mobile,tv_contanctName;
			private ImageView iv_head;
			private Button btn_confirm;
			private View line_firend;
		}

	}
	
	/**
	 * 显示全部格式手机号的联系人名
	 */
	public String getContactNameByAllTypeNumber(Context context,String number){
		// Numbers shorter than 11 characters skip the lookup and return null; this also keeps the
		// substring calls below in range.
		if(number == null || number.length() < 11){
			return null;
		}
		String space = " ";
		// For example, "12345678901" becomes "123 4567 8901". The condition then matches that
		// number, the same number with "+86" prefixed, and both spaced forms, each escaped as an
		// SQL literal.
		String spacedNumber = number.substring(0, 3) + space + 
				number.substring(3, 7) + space +number.substring(7);
		// 号码作为SQL字符串字面量转义后拼接
		number =  " in (" + DatabaseUtils.sqlEscapeString(number) + "," + DatabaseUtils.sqlEscapeString("+86" + number) + ","
                + DatabaseUtils.sqlEscapeString(spacedNumber) + "," + DatabaseUtils.sqlEscapeString("+86" + spacedNumber) + ")";

		//用获取的四种格式的手机号查询联系人名
		return getContactNameByPhoneNumber(context, number);
		
	}

	/**
	 * 通过手机号从通讯录取对应联系人名
	 */
	public String getContactNameByPhoneNumber(Context context,String numberCondition){
		// numberCondition is appended directly after the NUMBER column to form the selection, so
		// it must start with an operator clause such as " in (...)".
		String name = null;
		// 字段
		String[] projection = new String[]{
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};

		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection,
				ContactsContract.CommonDataKinds.Phone.NUMBER + numberCondition,
				null,
				null);

		if (cursor != null)  {
			// The loop breaks after the first row, so the result is the first matching display
			// name. It stays null when there are no rows or the cursor is null.
			for (int index = 0; index < cursor.getCount(); index++) {
				cursor.moveToPosition(index);
				// 取得名字
				int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
				break;
			}
			// The cursor is closed after the first row is read.
			cursor.close();
		}
		return name;
	}
	
}
