/*
 * Shows the signed-in member's friend list: a header row at position 0, then pending new friends,
 * then confirmed friends. onResume (or a retry tap) calls getDataThread, which starts a
 * RequestRunnable thread that reports back through myHandler. The handler either refreshes the
 * three shared lists and rebuilds the adapter, or, if isDelete was set by the delete dialog,
 * removes the friend at the long-pressed index. Each row position maps to a list index by
 * subtracting 1 for the header and, for friends, the new-friends count. Friend names come from the
 * note name, then the nickname, then the phone contacts.
 */
package com.evrivo.gift.ui.activity;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.constants.Constants;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.version_2_0.activity.FriendDetailsActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendNewActivity;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSearchActivity;
import com.evrivo.gift.ui.version_2_0.widget.BadgeView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity {
	private ListView lv_friends;
	/**
	 * friendList and newFriendsList hold the server's LIST and newFriendsList arrays.
	 * connectFriend holds the same friend maps with resolved display names, and it is what the
	 * adapter draws for friends.
	 */
	private ArrayList<HashMap<String, Object>> friendList,connectFriend,newFriendsList;
	private FriendsAdapter adapter;
	/**
	 * Set only just before a delete request is sent. The handler reads it to tell a delete
	 * response from a list response.
	 */
	private boolean isDelete;
	/**
	 * The row position from the last long-press. After a delete succeeds, the handler uses it to
	 * find the entry to remove.
	 */
	private int index;
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismisDialog();
			// The flag is copied and cleared before the switch, so every response resets it,
			// failures included. Without this, a failed delete would make the next list refresh be
			// handled as a delete.
			final boolean deleting = isDelete;
			isDelete = false;
			switch (msg.what) {
			case 17:

				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
								if(deleting){
									showMsg("删除好友成功!");
									// Turns the row position into a friendList index, skipping the
									// header and the new-friends rows. For example, with 2 new
									// friends, position 5 gives index 5-1-2 = 2. The removed map
									// is then removed from connectFriend, which is the list the
									// adapter shows.
									connectFriend.remove(friendList.remove(index-1-newFriendsList.size()));
									adapter.notifyDataSetChanged();
									Constants.isFriendsChange=true;
									break;
								}	
								ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
								ArrayList<HashMap<String, Object>> newList = (ArrayList<HashMap<String, Object>>) contentMap.get("newFriendsList");
								int size = 0;
								if(list!=null){
									size += list.size();
								}
								if(newList!=null){
									size += newList.size();
								}
								//好友或新的好友列表有更新，Constants.isFriendsChange 赋值为true
								if(size!=friendList.size()+newFriendsList.size()){
									Constants.isFriendsChange = true;
								}else{
									Constants.isFriendsChange = false;
								}
								friendList.clear();
								if(list != null){
									friendList.addAll(list);
								}
								newFriendsList.clear();
								if(newList != null){
									newFriendsList.addAll(newList);
								}
								connectFriend.clear();
								// Each friend map gets its nickName overwritten with the resolved
								// display name. connectFriend shares these map objects with
								// friendList, so the click handler, which reads friendList, passes
								// on the same resolved name.
								if(friendList!=null&&friendList.size()>0){
									for(int i=0;i<friendList.size();i++){
										HashMap<String, Object> friend = friendList.get(i);
										friend.put("nickName", getShowFriendName(friend));
										connectFriend.add(friend);
									}
								}
								// A new adapter is built over the same list instances on every
								// refresh, so the rows are rebuilt from the new data.
								adapter = new FriendsAdapter(act,connectFriend,newFriendsList);
								lv_friends.setAdapter(adapter);
								adapter.notifyDataSetChanged();
						} else {
							// A non-zero return code shows the server's returnDesc if there is
							// one. A response that fails to decode shows the generic network error
							// instead.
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
				// Cases 18 and 20 carry a ready-made String message in msg.obj. Case 19 shows a
				// fixed server-error resource.
				case 18:
					String failure = (String) msg.obj;
					showMsg(failure);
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_friends);
	}
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		// Opening this screen resets the stored friends message count to 0.
		Preferences.putInt(Preferences.Key.FRIENDSMESSAGENUM, 0);
		ib_right.setVisibility(View.VISIBLE);
		ib_right.setImageResource(R.drawable.nav_top_add_2);
		setTitleText("我的好友");
		lv_friends=(ListView) findViewById(R.id.lv_friends);
		ib_right.setOnClickListener(this);
		friendList = new ArrayList<HashMap<String, Object>>();
		connectFriend = new ArrayList<HashMap<String, Object>>();
		newFriendsList = new ArrayList<HashMap<String, Object>>();
		// The adapter starts over the empty lists. onResume fills them through the network
		// response.
		adapter = new FriendsAdapter(act,connectFriend,newFriendsList);
		lv_friends.setAdapter(adapter);
		lv_friends.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				index = position;
				// Only friend rows can be deleted. The header (position 0) and new-friend rows
				// (1..newFriendsList.size()) return false, which leaves the long-press unconsumed.
				if (index > newFriendsList.size()) {
					deleteDialog(index);
					return true;
				}
				return false;
			}		
		});
		lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 opens the new-friends page. Positions 1..n (n = new-friend count)
				// open a new friend's details at index position-1. Later positions open a friend
				// at index position-1-n; for example, with n=2, position 3 is friendList[0].
				if(position==0){
					NextPage(FriendNewActivity.class,false);
				}else if ((newFriendsList != null && position <= newFriendsList.size())) {
					bundle = new Bundle();
					// Each of nickName, memberId, headImg and sign must be present in the map,
					// since toString is called on each value.
					bundle.putString("nickName", newFriendsList.get(position-1).get("nickName").toString());
					bundle.putString("memberId", newFriendsList.get(position-1).get("memberId").toString());
					bundle.putString("headImg", newFriendsList.get(position-1).get("headImg").toString());
					bundle.putString("sign", newFriendsList.get(position-1).get("sign").toString());
					NextPage(FriendDetailsActivity.class, bundle,false);
				}else {
					bundle = new Bundle();
					bundle.putString("nickName", friendList.get(position-1-newFriendsList.size()).get("nickName").toString());
					bundle.putString("memberId", friendList.get(position-1-newFriendsList.size()).get("memberId").toString());
					bundle.putString("headImg", friendList.get(position-1-newFriendsList.size()).get("headImg").toString());
					bundle.putString("sign", friendList.get(position-1-newFriendsList.size()).get("sign").toString());
					NextPage(FriendDetailsActivity.class, bundle,false);
				}
			}
		});
	}

	@Override
	protected void onResume() {

		super.onResume();
		// The list is reloaded every time the activity returns to the foreground. With no network,
		// the list is swapped for the tap-to-retry prompt.
		connectNet=DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			getDataThread();
		}else {
			setNetVisable(lv_friends, R.string.please_click_screen,false,connectNet,false);
		}

	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Tapping the retry view re-checks the network first, and only hides the prompt and
		// reloads when it is connected.
		if(v.getId()==R.id.clickView){
			connectNet=DeviceInfo.CheckNetworkState(mContext);
			if (connectNet) {
				setNetVisable(lv_friends, R.string.please_click_screen,false,connectNet,true);
				getDataThread();
			}
		}else if(v.getId() == R.id.ib_top_right){
			NextPage(FriendsSearchActivity.class,false);
		}

	}
	public void getDataThread(){
		try {
			// The request body is JSON with memberId and deviceNo. It is encrypted with Des3,
			// URL-encoded as UTF-8, and sent as "param" along with origin and version.
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The progress dialog is shown only after every step that can throw, so a failure
			// never leaves it open. myHandler dismisses it on any reply.
			showDialog();
			new Thread(new RequestRunnable(this.myHandler, "http://gift.app.example/api/memberFriends/list", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * position is captured when the dialog opens. The friend's memberId is read from friendList
	 * when the user confirms.
	 */
	protected void deleteDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("是否删除该好友?");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					JSONObject jo = new JSONObject();
					jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
					jo.put("deviceNo", DeviceInfo.getInfo(mContext));
					// Uses the same row-to-index mapping as the handler: position minus the header
					// minus the new-friends count.
					jo.put("memberFriendsId", friendList.get(position-1-newFriendsList.size()).get("memberId").toString());
					MyLog.d(jo.toString());
					String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("param", joDes);
					params.put("origin", "2");
					params.put("version", DeviceInfo.getVersionName(mContext));
					// The flag is set just before the thread starts, so the handler reads the
					// reply to this request as a delete.
					isDelete=true;
					showDialog();
					new Thread(new RequestRunnable(myHandler, "http://gift.app.example/api/memberFriends/delete", mContext, params)).start();
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Lays out rows as one header, then newFriendList, then data (connectFriend). Its two view
	 * types keep recycled rows paired with the right holder class.
	 */
	private class FriendsAdapter extends GiftBaseAdapter{
		private ArrayList<HashMap<String, Object>> data,newFriendList;
		private BitmapUtils bitmapUtils;
		private  BitmapDisplayConfig config;
		private final int TYPE_NEW_FRIENDS=0;
		private final int TYPE_FRIEND=1;
		protected FriendsAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data,ArrayList<HashMap<String, Object>> newFriendList) {
			super(act);
			this.data=data;
			this.newFriendList=newFriendList;
			bitmapUtils = new BitmapUtils(FriendsActivity.this.mContext);
		}
		@Override
		public int getCount() {
			// Starts at 1 for the header row, so an empty friend list still shows the new-friends
			// entry.
			int size =1;
			if(data!=null){
				size += data.size();
			}
			if(newFriendList != null){
				size += newFriendList.size();
			}
			return size;
		}

		@Override
		public int getItemViewType(int position) {
			// Only position 0 uses the header layout. Every other row uses the friend layout,
			// whichever list it comes from.
			return position==0 ? TYPE_NEW_FRIENDS : TYPE_FRIEND;
		}
		@Override
		public int getViewTypeCount() {
			// Must match the number of distinct values getItemViewType returns, or the ListView
			// could hand back a view of the wrong layout.
			return 2;
		}
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder friendHolder = null;
			NewFriendsHolder newFriendsHolder = null;
			int type = getItemViewType(position);
			// A new view is inflated and its holder stored as the tag. A recycled view reuses its
			// tag, and the view-type contract makes that tag the matching holder class.
			if(view==null){
				switch (type) {
				case TYPE_NEW_FRIENDS:
					newFriendsHolder = new NewFriendsHolder();
					view = layoutInflater.inflate(R.layout.adapter_friends_list_new, null);
					newFriendsHolder.iv_head = (ImageView) view.findViewById(R.id.iv_head);
					newFriendsHolder.badge_new_friends = new BadgeView(FriendsActivity.this.mContext, newFriendsHolder.iv_head);
					newFriendsHolder.badge_new_friends.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
					newFriendsHolder.badge_new_friends.setTextSize(12);
					view.setTag(newFriendsHolder);
					break;
				case TYPE_FRIEND:
					friendHolder = new ViewHolder();
					view = layoutInflater.inflate(R.layout.adapter_friends, null);
					friendHolder.tv_friendName = (TextView) view.findViewById(R.id.tv_friendName);
					friendHolder.iv_head = (ImageView) view.findViewById(R.id.iv_head);
					friendHolder.line = view.findViewById(R.id.line_new);
					friendHolder.line_firend = view.findViewById(R.id.line_firend);
					friendHolder.line_top = view.findViewById(R.id.line_firend_top);
					friendHolder.line_bottom = view.findViewById(R.id.line_firend_bottom);
					view.setTag(friendHolder);
					break;
				default:
					break;
				}
			}else{
				switch (type) {
				case TYPE_NEW_FRIENDS:
					newFriendsHolder=(NewFriendsHolder) view.getTag();
					break;
				case TYPE_FRIEND:
					friendHolder=(ViewHolder) view.getTag();
					break;
				default:
					break;
				}
			}
			switch (type) {
			case TYPE_NEW_FRIENDS:
				// The header badge shows the stored new-friend message count, and is hidden when
				// that count is 0.
				int num = Preferences.getInt(Preferences.Key.NEWFRIENDSMESSAGENUM);
				if (num == 0) {
					if(newFriendsHolder.badge_new_friends.isShown()){
						newFriendsHolder.badge_new_friends.hide();
					}
				}else{
					if(!newFriendsHolder.badge_new_friends.isShown()){
						newFriendsHolder.badge_new_friends.show();
					}
					newFriendsHolder.badge_new_friends.setText(num+"");
				}
				break;
			case TYPE_FRIEND:
				// With n new friends and d friends, the section line is shown at position 1 and at
				// position n+1. For example, with n=2 and d=3, it shows at 1 and 3. line_top shows
				// at 3 and line_bottom at 5, the last row.
				if(newFriendList.size()>0 && position==1){//新朋友列表的第一项
					friendHolder.line.setVisibility(View.VISIBLE);
				}else if(data.size() > 0 && position==newFriendList.size()+1){//好友列表的第一项
					friendHolder.line.setVisibility(View.VISIBLE);
				}else{
					friendHolder.line.setVisibility(View.GONE);
				}
				
				if(position==newFriendList.size()+1){
					friendHolder.line_top.setVisibility(View.VISIBLE);
				}else{
					friendHolder.line_top.setVisibility(View.GONE);
				}
				if(position==newFriendList.size()+data.size()){
					friendHolder.line_bottom.setVisibility(View.VISIBLE);
				}else{
					friendHolder.line_bottom.setVisibility(View.GONE);
				}
				// Positions up to n read newFriendList[position-1]. Later positions read
				// data[position-1-n].
				if(position<newFriendList.size()+1){
					friendHolder.tv_friendName.setText(newFriendList.get(position-1).get("nickName").toString());
					// An empty headImg shows the default head drawable. Otherwise the image is
					// loaded asynchronously, with the same drawable used while loading and on
					// failure.
					if (!TextUtils.isEmpty(newFriendList.get(position-1).get("headImg").toString())) {
						bitmapUtils.display(friendHolder.iv_head, newFriendList.get(position-1).get("headImg").toString(), 
								getImgConfig(R.drawable.icon_quan_head));
					} else {
						friendHolder.iv_head.setImageResource(R.drawable.icon_quan_head);
					}
				}else {
					friendHolder.tv_friendName.setText(data.get(position-1-newFriendList.size()).get("nickName").toString());
					if (!TextUtils.isEmpty(data.get(position-1-newFriendList.size()).get("headImg").toString())) {
						bitmapUtils.display(friendHolder.iv_head, data.get(position-1-newFriendList.size()).get("headImg").toString(), 
								getImgConfig(R.drawable.icon_quan_head));
					} else {
						friendHolder.iv_head.setImageResource(R.drawable.icon_quan_head);
					}
				}
				//控制最后一个视图分割线不显示
				if(position==newFriendList.size()){
					friendHolder.line_firend.setVisibility(View.GONE);
				}else if(position==newFriendList.size()+data.size()){
					friendHolder.line_firend.setVisibility(View.GONE);
				}else{
					friendHolder.line_firend.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			return view;
		}
		/**
		 * The config is built once and cached. imgId only matters on the first call, and later
		 * calls return the cached config whatever id they pass.
		 */
		public  BitmapDisplayConfig getImgConfig(int imgId) {
			if (config == null) {
				config = new BitmapDisplayConfig();
				Drawable defaultDraw = FriendsActivity.this.act.getResources().getDrawable(imgId);
				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}
		private class ViewHolder {
			private TextView tv_friendName;
			private ImageView iv_head;
			private View line,line_firend,line_top,line_bottom;
		}
		private class NewFriendsHolder{
			private ImageView iv_head;
			private BadgeView badge_new_friends;
		}
	}

	/**
	 * 获取显示好友名称(备注>昵称;如果昵称是默认昵称,则用通讯录中该手机号的联系人名字替换)
	 * @param friend
	 * @return
	 */
	private String getShowFriendName(HashMap<String, Object> friend) {
		// A non-empty noteName wins. Otherwise the nickname is used, and a nickname with the 昵称_
		// or nick_ prefix is replaced by the contact name for the friend's mobile number, if one
		// is found. noteName, nickName and mobile must all be present in the map.
		String friendName = friend.get("noteName").toString();
		if(TextUtils.isEmpty(friendName)){
			friendName = friend.get("nickName").toString();
			if(friendName.startsWith("昵称_") || friendName.startsWith("nick_")){
				// 昵称以昵称_或者nick_开头的替换成通讯录中的名字
				if(getContactNameByAllTypeNumber(mContext, friend.get("mobile").toString()) != null){
					// The contact lookup runs a second time here to get the name, which repeats
					// the contacts query.
					friendName = getContactNameByAllTypeNumber(mContext, friend.get("mobile").toString());
				}
			}
		}
		return friendName;
	}
	
	/**  
	 * 按多种号码格式(带/不带+86,带/不带空格)在通讯录中查找联系人名字
	 * @param mPhone
	 * @return
	 */
	public String getContactNameByAllTypeNumber(Context context,String mPhone) {
		String name = null;
		// Numbers shorter than 11 characters return null without querying the contacts.
		if (mPhone != null && mPhone.length() >= 11) {
			// Splits the number 3-4-rest with spaces. For example, "12345678901" becomes "123 4567
			// 8901". The in-list then holds four forms: the plain number, "+86" plus it, the
			// spaced form, and "+86123 4567 8901".
			String tabPhone = mPhone.substring(0, 3) + " "
					+ mPhone.substring(3, 7) + " " + mPhone.substring(7);
			// Each value is quoted with sqlEscapeString, so the result is a valid SQL IN list that
			// is appended straight after the number column.
			String allTypePhone = " in (" + DatabaseUtils.sqlEscapeString(mPhone) + ","
					+ DatabaseUtils.sqlEscapeString("+86" + mPhone) + ","
					+ DatabaseUtils.sqlEscapeString(tabPhone) + ","
					+ DatabaseUtils.sqlEscapeString("+86" + tabPhone) + ")";
			name = getContactNameByPhoneNumber(context, allTypePhone);
		}
		return name;
	}
	
	/** 
     * 用指定的号码匹配条件，来查找联系人的名字。 
     * @param numberCondition 号码匹配条件，拼接在号码字段之后，如 in (...)  
     * @return 如果有符合的联系人，则返回第一个联系人的名字；否则返回null。 
     */  
    public  String  getContactNameByPhoneNumber(Context context, String numberCondition) {  
        // Stays null when the cursor is null or has no rows. Otherwise it takes the display name
        // from the first matching row only, because the loop breaks after one pass.
        String name = null;  
        // 获得和返回结果有关联字段的数组  
        String[] projection = { ContactsContract.CommonDataKinds.Photo.DISPLAY_NAME,  
                ContactsContract.CommonDataKinds.Phone.NUMBER };  
  

        // 设定查询语句，为：WHERE 电话号码字段 + numberCondition  
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + numberCondition;  
  
        // 查询联系人，返回查询的结果Cursor实例  
        Cursor cr = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, null, null);  
  
        // 如果Cursor实例不为空  
        if (cr != null) {  
            // 只取第一条结果  
            for (int i = 0; i < cr.getCount(); i++) {  
                // 移到第n个位置  
                cr.moveToPosition(i);  
  
                // 获取联系人名字字段的索引  
                int nameFieldColumnIndex = cr.getColumnIndex(ContactsContract.CommonDataKinds.Photo.DISPLAY_NAME);  
  
                // 获取联系人名字  
                name = cr.getString(nameFieldColumnIndex);              
                break;
            }
            // The cursor is closed whether or not a row matched.
            cr.close();
        }  
        return name;  
    }  
}
