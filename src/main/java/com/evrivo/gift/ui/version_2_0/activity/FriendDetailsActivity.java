/*
 * Shows one friend's profile screen with three tabs that share a single pull-to-refresh list:
 * personal details, the friend's wish list, and the gift records between the user and the friend.
 * Each tab has its own data list and adapter. currentTag (0, 1 or 2) decides which adapter is
 * attached, which request body startDataThread builds, and which list myHandler fills when the
 * reply arrives. Requests run on a background thread through RequestRunnable and come back to
 * myHandler as message codes, which update the list, the page counters and the refresh layout's
 * finish state. Row 0 of every adapter is a header whose tab buttons switch currentTag.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.lurcache.BitmapCache;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.ImageUtils;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友详情
 *
 */
public class FriendDetailsActivity extends BaseActivity implements  PullToRefreshLayout.OnRefreshListener {
	private static final String TAG = FriendDetailsActivity.class.getSimpleName();
	private PullToRefreshLayout refreshLayout;
	private PullableListView lv_pull;
	private FriendsDetailsAdapter adapter;
	
	/**
	 * Holds at most one map, the whole detail response, put there by myHandler for tab 0; the
	 * detail rows read index 0.
	 */
	private ArrayList<HashMap<String, Object>> listData;
	/**
	 * Both lists collect pages of the server's LIST array: a refresh clears them first, a
	 * load-more appends.
	 */
	private ArrayList<HashMap<String, Object>> wishList;
	private ArrayList<HashMap<String, Object>> fromList;
	
	/**
	 * One adapter per tab, each with its own Volley queue, which onDestroy stops.
	 */
	private FriendsDetailsAdapter wishListAdapter;
	private FriendsDetailsAdapter fromListAdapter;
	
	private String memberId;
	private String nickName;
	private String headImgUrl;
	private String signature;
	private String noteName;
	/**
	 * Set by onRefresh or onLoadMore before each request; myHandler reads it to choose between
	 * replace and append, and between loadmoreFinish and refreshFinish.
	 */
	private boolean isloadMore;
	/**
	 * 0 is personal details, 1 is the wish list, 2 is the gift records; the header clicks in the
	 * adapter's onClick change it.
	 */
	private int currentTag = 0;
	/**
	 * Assigned when an adapter inflates its header row; myHandler writes the nickname into it
	 * directly.
	 */
	private TextView tv_userName;
	/**
	 * The page numbers sent with list requests start at 0, go up by one per load-more, and go back
	 * down when that load-more fails.
	 */
	private int wishPageNo;
	private int fromPageNo;
	/**
	 * Gates the header's binding of name, signature and avatar: getView does it once and clears
	 * the flag, and each tab click sets it again.
	 */
	private boolean isRefreshInfo;
	private BitmapUtils bitmapUtils;
	
	//加载状态 0:上拉加载 1:点击重新加载
	private int refreshLayoutStatus = 1;
    
	//通讯号联系人列表
	private ArrayList<HashMap<String, String>> contactsList;
	//名字的索引
	private static final String COLUMN_NAME = "name";
	//手机号码 索引
	private static final String COLUMN_MOBILE = "mobile";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_friends_details);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the current tab reloads whenever the user comes back, for
		// example after editing the note name.
		onRefresh(refreshLayout);
	}
	
	@Override
	protected void onDestroy() {
		// Null checks cover a destroy that happens before setViewOrDate created the adapters.
		if(adapter != null)
			adapter.mQueue.stop();
		if(wishListAdapter != null)
			wishListAdapter.mQueue.stop();
		if(fromListAdapter != null)
			fromListAdapter.mQueue.stop();
		super.onDestroy();
	}
	
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("好友详情");
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		refreshLayout.setOnRefreshListener(this);
		// intent and bundle are inherited fields. The extras supply the friend's id, avatar URL
		// and signature, while the nickname comes later from the server.
		intent=getIntent();
		if(intent != null){
			bundle=intent.getExtras();
			if(bundle != null){
				//好友id
				memberId = bundle.getString("memberId");
				headImgUrl = bundle.getString("headImg");
				signature = bundle.getString("sign");
			}
		}
		
		lv_pull.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the wish tab opens a detail page. position is shifted by one because row 0
				// is the header, so position 3 opens wishList index 2.
				if(currentTag==1){
					//愿望列表详情
					if(position>0){
						//愿望id
						intent = new Intent(
								mContext,
								WishDetailsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("wishId", wishList.get(position-1).get("wishId").toString());
						bundle.putBoolean("isMine",false);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				}
			}
		});
		
		// Initial state: the header binds on its first draw, and load-more stays off for the
		// single detail row.
		isRefreshInfo = true;
		lv_pull.canUp = false;
		listData = new ArrayList<HashMap<String,Object>>();
		wishList = new ArrayList<HashMap<String, Object>>();
		fromList = new ArrayList<HashMap<String, Object>>();
		// The adapters wrap the same list objects that myHandler mutates, so notifyDataSetChanged
		// is enough; reassigning these fields would detach them from their adapters.
		adapter = new FriendsDetailsAdapter(act, listData);
		wishListAdapter = new FriendsDetailsAdapter(act, wishList);
		fromListAdapter = new FriendsDetailsAdapter(act, fromList);
		lv_pull.setAdapter(adapter);
		// currentTag is still 0 here, so this first request loads the friend's details.
		startDataThread("http://api.giftshop.example/api/memberFriends/detail");
	}
	
	/**
	 * 获取详情资料、愿望列表或送出记录
	 */
	public void startDataThread(String url){
		// Builds a JSON body for the current tab, encrypts it with Des3, URL-encodes the
		// ciphertext as UTF-8 and sends it as "param" along with origin and app version. Both
		// catch branches only print the trace, and no message reaches myHandler then.
		try {
			JSONObject jo = new JSONObject();
			// "memberId" is always the logged-in user from Preferences; the friend's id goes under
			// a different key per tab: memberFriendsId, queryMemberId or friendId.
			if(currentTag==0){
				//个人资料
				jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("memberFriendsId", memberId);
			}else if(currentTag==1){
				//愿望列表
				jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("type", "1");
				jo.put("queryMemberId", memberId);
				jo.put("pageNo", wishPageNo);
			}else if(currentTag==2){
				//送出记录
				jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("status", "3");
				jo.put("friendId", memberId);
				jo.put("pageNo", fromPageNo);
			}
			jo.put("deviceNo",DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			
			// Encryption comes first and URL encoding second, so the encrypted text travels safely
			// inside the form parameter.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The dialog opened here is closed by myHandler at the start of every message it
			// handles.
			showDialog();
			// The Handler was created with no Looper argument on the thread that built the
			// activity, so results are processed on the UI thread.
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();;
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Message codes follow the comments below: 17 is a server reply, and 18, 19 and 20 are
	 * failures that set refreshLayoutStatus to 1 and show a message. The reply is applied to
	 * whichever tab currentTag names when it arrives.
	 */
	private Handler myHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg){
			dismisDialog();
			HashMap<String, Object> contentMap;
			switch (msg.what) {
			//请求接口 服务器发来的数据
			case 17:
				String str = msg.obj.toString();
				
				if(!TextUtils.isEmpty(str)){
					MyLog.d(str);
					// A reply that HRDJsonParser cannot turn into a map is reported as a network
					// error.
					contentMap = (HashMap<String, Object>) HRDJsonParser.decode(str);
					if(contentMap == null){
						refreshLayoutStatus = 1;
						showMsg(R.string.request_error_net);
						break;
					}else{
						String returnCode = contentMap.get("returnCode").toString();
						// returnCode "0" means success; any other code shows returnDesc when
						// present.
						if ("0".equals(returnCode)) {
						
							if(currentTag==0){
								//个人信息
								listData.clear();
								// The detail fields sit at the top level of the response, so the
								// whole map becomes the single data row.
								listData.add(contentMap);
								nickName = listData.get(0).get("nickName").toString();
								tv_userName.setText(nickName);
								adapter.notifyDataSetChanged();
								lv_pull.canUp = false;
							}else if(currentTag==1){
								
								//心愿列表
								ArrayList<HashMap<String, Object>> pageList = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
								if(!isloadMore)
									wishList.clear();
								if(pageList != null)
									wishList.addAll(pageList);
								wishListAdapter.notifyDataSetChanged();
								if(pageList != null && pageList.size()<20)
									lv_pull.canUp = false;
								else
									lv_pull.canUp = true;
								refreshLayoutStatus = 0;
							}else if(currentTag == 2){
								//送出记录
								ArrayList<HashMap<String, Object>> pageList = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
								if(!isloadMore)
									fromList.clear();
								if(pageList != null)
									fromList.addAll(pageList);
								fromListAdapter.notifyDataSetChanged();
								if(pageList != null && pageList.size()<20)
									lv_pull.canUp = false;
								else
									lv_pull.canUp = true;
								refreshLayoutStatus = 0;
							}
							
						}else{
							//returnCode 非0
							refreshLayoutStatus = 1;
							String returnDesc = (String) contentMap.get("returnDesc");
							if(returnDesc != null){
								showMsg(returnDesc);
							}
							break;
						}
					}
					
				}else{
					//返回为空
					refreshLayoutStatus = 1;
					break;
				}
				
				break;
			//服务器 返回错误
			case 18:
				refreshLayoutStatus = 1;
				String error = (String) msg.obj;
				showMsg(error);
				break;
			//服务器解析失败
			case 19:
				refreshLayoutStatus = 1;
				showMsg(R.string.error_server);
				break;
			//网络异常
			case 20:
				refreshLayoutStatus = 1;
				String vc = (String) msg.obj;
				showMsg(vc);
				break;
			default:
				break;
			}
			
			// A failed load-more rolls back its page number so the next pull asks for the same
			// page again: wishPageNo goes 2 to 3 on the pull and back to 2 on failure. A
			// successful tab-0 reply leaves refreshLayoutStatus at its previous value.
			if(isloadMore){
				if(refreshLayoutStatus == 1){
					if(currentTag == 1)
						wishPageNo--;
					else if(currentTag == 2)
						fromPageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
			}else
				refreshLayout.refreshFinish(refreshLayoutStatus);
		}
	};
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = false;
		if(currentTag==0){
			startDataThread("http://api.giftshop.example/api/memberFriends/detail");
		}else if(currentTag==1){
			wishPageNo = 0;
			startDataThread("http://api.giftshop.example/api/memberWish/wishList");
		}else if(currentTag==2){
			fromPageNo = 0;
			startDataThread("http://api.giftshop.example/api/giftorder/gift_records");
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if(currentTag==1){
			isloadMore = true;
			wishPageNo ++;
			startDataThread("http://api.giftshop.example/api/memberWish/wishList");
		}else if(currentTag==2){
			isloadMore = true;
			fromPageNo ++;
			startDataThread("http://api.giftshop.example/api/giftorder/gift_records");
		}
		
	}
	/**
	 * 
	 * 显示详情资料 
	 */
	private class FriendsDetailsAdapter extends GiftBaseAdapter implements View.OnClickListener  {

		/**
		 * These are view-type ids 0 to 3, matching getViewTypeCount's 4 so ListView recycles each
		 * layout separately.
		 */
		private final int TYPE_1 = 0;
		private final int TYPE_2 = 1;
		private final int TYPE_3 = 2;
		private final int TYPE_4 = 3;
		
		private ArrayList<HashMap<String, Object>> data;
		
		/**
		 * Kept as a field rather than a local so the avatar listener can still reach the header
		 * views when the image arrives later.
		 */
		private ViewHolder1 holder1 = null;
		
		private RequestQueue mQueue;
		private ImageLoader imageLoader;
		
		protected FriendsDetailsAdapter(BaseActivity act,ArrayList<HashMap<String, Object>> data) {
			super(act);
			this.data = data;
			// Each adapter gets its own request queue, and its ImageLoader caches through
			// BitmapCache.
			mQueue = Volley.newRequestQueue(getApplicationContext());
			BitmapCache bitmapCache = new BitmapCache();
			imageLoader = new ImageLoader(mQueue,bitmapCache);
		}

		
		@Override
		public int getCount() {
				return data == null ? 1 : data.size()+1;
		}

		
		@Override
		public int getItemViewType(int position) {
			int type;
			if(position == 0){
				type = TYPE_1;
			}else{
				if(currentTag == 0){
					type = TYPE_2;
				}
				else if(currentTag == 1){
					type = TYPE_3;
				}else{
					type = TYPE_4;
				}
			}
			return type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = this.getItemViewType(position);
			ViewHolder2 holder2 = null;
			ViewHolder3 holder3 = null;
			ViewHolder4 holder4 = null;
			if(convertView ==null){
				switch (type) {
				//个人 资料
				case TYPE_1:
					holder1 = new ViewHolder1();
					convertView = layoutInflater.inflate(R.layout.layout_friends_personal, parent,false);
					holder1.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
					// Hands the header's name view to the activity so myHandler can set the
					// nickname without a rebind.
					tv_userName = holder1.tv_userName;
					
					holder1.iv_user_img = (ImageView) convertView.findViewById(R.id.iv_user_img);
					holder1.iv_personal_bg = (ImageView) convertView.findViewById(R.id.iv_personal_bg);
					holder1.tv_userSignature =(TextView) convertView.findViewById(R.id.tv_userSignature);
					holder1.tv_personal = (TextView) convertView.findViewById(R.id.tv_personal);
					holder1.tv_wish_list = (TextView) convertView.findViewById(R.id.tv_wish_list);
					holder1.tv_from = (TextView) convertView.findViewById(R.id.tv_from);
					holder1.line_personal = convertView.findViewById(R.id.line_personal);
					holder1.line_wish_list = convertView.findViewById(R.id.line_wish_list);
					holder1.line_from = convertView.findViewById(R.id.line_from);
					holder1.rl_personal = (RelativeLayout) convertView.findViewById(R.id.rl_personal);
					holder1.rl_wish_list = (RelativeLayout) convertView.findViewById(R.id.rl_wish_list);
					holder1.rl_from = (RelativeLayout) convertView.findViewById(R.id.rl_from);
					convertView.setTag(holder1);
					break;
				//个人 信息
				case TYPE_2:
					holder2 = new ViewHolder2();
					convertView = layoutInflater.inflate(R.layout.layout_friends_info, parent,false);
					holder2.tv_birthday = (TextView) convertView.findViewById(R.id.tv_birthday);
					holder2.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
					holder2.tv_gender = (TextView) convertView.findViewById(R.id.tv_gender);
					holder2.tv_phoneNum = (TextView) convertView.findViewById(R.id.tv_phoneNum);
					holder2.tv_contact_name = (TextView) convertView.findViewById(R.id.tv_contact_name);
					holder2.rl_contact_name = (RelativeLayout) convertView.findViewById(R.id.rl_contact_name);
					holder2.rl_note_name = (RelativeLayout) convertView.findViewById(R.id.rl_note_name);
					holder2.tv_note_name = (TextView) convertView.findViewById(R.id.tv_note_name);
					
					// The note-name row routes its clicks to this adapter's onClick.
					holder2.rl_note_name.setOnClickListener(this);
					
					convertView.setTag(holder2);
					break;
				//心愿 
				case TYPE_3:
					holder3 = new ViewHolder3();
					convertView = layoutInflater.inflate(R.layout.layout_friends_wish, parent,false);
					holder3.tv_multitudinous_count = (TextView) convertView.findViewById(R.id.tv_multitudinous_count);
					holder3.tv_multitudinous_date = (TextView) convertView.findViewById(R.id.tv_multitudinous_date);
					holder3.tv_wish_content = (TextView) convertView.findViewById(R.id.tv_wish_content);
					holder3.tv_wish_price = (TextView) convertView.findViewById(R.id.tv_wish_price);
					
					holder3.iv_wish_img = (ImageView) convertView.findViewById(R.id.iv_wish_img);
					holder3.ll_multitudinous = (LinearLayout) convertView.findViewById(R.id.ll_multitudinous);
					convertView.setTag(holder3);
					break;
					
				//交易记录
				case TYPE_4:
					holder4 = new ViewHolder4();
					convertView = layoutInflater.inflate(R.layout.layout_friends_from, parent,false);
					holder4.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
					holder4.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
					
					holder4.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
					holder4.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);
					
					convertView.setTag(holder4);
					break;
					
				default:
					break;
				}
				
			}else{
				//convertView != null
				switch (type) {
				case TYPE_1:
					holder1 = (ViewHolder1) convertView.getTag();
					break;
					
				case TYPE_2:
					holder2 = (ViewHolder2) convertView.getTag();
					break;
					
				case TYPE_3:
					holder3 = (ViewHolder3) convertView.getTag();
					break;
					
				case TYPE_4:
					holder4 = (ViewHolder4) convertView.getTag();
					break;
					
				default:
					break;
				}
				
			}
			
			
			switch (type) {
			case TYPE_1:
				//个人 资料
				if(isRefreshInfo){
					isRefreshInfo = false;
					holder1.tv_userName.setText(nickName);
					holder1.tv_userSignature.setText(signature);
					if(headImgUrl != null){
						ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
							
							@Override
							public void onErrorResponse(VolleyError error) {
								
							}

							@Override
							public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
								// Volley's ImageLoader calls onResponse at once with a null bitmap
								// when the image is not cached, so the white circle shows until
								// the real image arrives and is cropped to a circle.
								if(container.getBitmap()==null){
									holder1.iv_user_img.setImageResource(R.drawable.circle_white);
								}else{
									holder1.iv_user_img.setImageBitmap(ImageUtils.toCircleImage(container.getBitmap()));
								}
							}
						};
						imageLoader.get(headImgUrl, listener);
					}
				}
				
				// Listeners are set again on every bind. The active tab gets green text and a
				// visible underline, and the others are greyed out.
				holder1.rl_personal.setOnClickListener(this);
				holder1.rl_wish_list.setOnClickListener(this);
				holder1.rl_from.setOnClickListener(this);
				
				if(currentTag == 0){
					holder1.tv_personal.setTextColor(res.getColor(R.color.word_green));
					holder1.tv_wish_list.setTextColor(res.getColor(R.color.font_wish_small));
					holder1.tv_from.setTextColor(res.getColor(R.color.font_wish_small));
					holder1.line_personal.setVisibility(View.VISIBLE);
					holder1.line_wish_list.setVisibility(View.INVISIBLE);
					holder1.line_from.setVisibility(View.INVISIBLE);
				}else if(1 == currentTag){
					holder1.tv_personal.setTextColor(res.getColor(R.color.font_wish_small));
					holder1.tv_wish_list.setTextColor(res.getColor(R.color.word_green));
					holder1.tv_from.setTextColor(res.getColor(R.color.font_wish_small));
					holder1.line_personal.setVisibility(View.INVISIBLE);
					holder1.line_wish_list.setVisibility(View.VISIBLE);
					holder1.line_from.setVisibility(View.INVISIBLE);
				}else{
					holder1.tv_personal.setTextColor(res.getColor(R.color.font_wish_small));
					holder1.tv_wish_list.setTextColor(res.getColor(R.color.font_wish_small));
					holder1.tv_from.setTextColor(res.getColor(R.color.word_green));
					holder1.line_personal.setVisibility(View.INVISIBLE);
					holder1.line_wish_list.setVisibility(View.INVISIBLE);
					holder1.line_from.setVisibility(View.VISIBLE);
				}
				
				break;
			case TYPE_2:
				//个人 信息
				
				holder2.tv_birthday.setText(data.get(0).get("birth").toString());
				holder2.tv_area.setText(data.get(0).get("cityName").toString());
				holder2.tv_phoneNum.setText(data.get(0).get("mobile").toString());
				//遍历通讯录
				if(getContactNameByAllTypeNumber(mContext,data.get(0).get("mobile").toString())!=null){
					holder2.rl_contact_name.setVisibility(View.VISIBLE);
					holder2.tv_contact_name.setText(getContactNameByAllTypeNumber(mContext,data.get(0).get("mobile").toString()));
				}
				// noteName is also read by onClick when the note-name editor opens.
				noteName = data.get(0).get("noteName").toString();
				holder2.tv_note_name.setText(noteName);
				
				String gender = data.get(0).get("gender").toString();
				// "0" is female, "1" is male, and any other value shows as undisclosed.
				if(gender.equals("0")){
					holder2.tv_gender.setText("女");
				}else if(gender.equals("1")){
					holder2.tv_gender.setText("男");
				}else{
					holder2.tv_gender.setText("保密");
				}
				
				break;
			case TYPE_3:
				//心愿
				holder3.tv_wish_content.setText(data.get(position-1).get("wishTxt").toString());
				if(data.get(position-1).get("wishId").toString().equals("462")){
					MyLog.d("测试", "------");
				}
				
				String wishType = data.get(position-1).get("type").toString();
				// A price is shown only for wish types "3" and "4"; other types get an empty price
				// text.
				if(wishType.equals("4") || wishType.equals("3")){
					double d = Double.parseDouble(data.get(position-1).get("price").toString());
					holder3.tv_wish_price.setText("￥ " + TypeConversionTools.DoubleToString(d));
				}else{
					holder3.tv_wish_price.setText("");
				}
				
				
				//判断是否众筹 是否进度条显示
				String isMultitudinous = data.get(position-1).get("isMultitudinous").toString();
				String status = data.get(position-1).get("status").toString();
				// The exact string "false" hides the crowdfunding block; any other value shows
				// supporters/target and the progress background.
				if(isMultitudinous.equals("false")){
					holder3.ll_multitudinous.setVisibility(View.GONE);
				}else{
					try{
						holder3.ll_multitudinous.setVisibility(View.VISIBLE);
						//支持数
						int multitudinousCounted = Integer.parseInt(data.get(position-1).get("multitudinousCounted").toString());
						//目标数
						int multitudinousCount = Integer.parseInt(data.get(position-1).get("multitudinousCount").toString());
						//支持/目标
						holder3.tv_multitudinous_count.setText(multitudinousCounted+"/"+multitudinousCount);
						setRaiseProgress(holder3.ll_multitudinous,status,multitudinousCounted,multitudinousCount);
						
						// Status "3" or "4" shows failure and "1" shows completed; otherwise the
						// time left until closeTime is counted down. For example, 90 minutes is
						// 5,400,000 ms, which passes the minute and hour checks and shows 1 hour.
						// Seven days or more sets no text.
						if(status.equals("3") || status.equals("4")){
							holder3.tv_multitudinous_date.setText("众筹失败");
						}else if(status.equals("1")){
							holder3.tv_multitudinous_date.setText("已完成");
						}else {
							String closeTime = data.get(position-1).get("closeTime").toString();
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							long wishCloseTime = sdf.parse(closeTime).getTime();
							long curTimeMillis = System.currentTimeMillis();
							long time = wishCloseTime - curTimeMillis;
							//1分钟
							if(time<60000){
								holder3.tv_multitudinous_date.setText("1分钟\n" + "剩余时间");
							}//一小时
							else if(time<3600000){
								holder3.tv_multitudinous_date.setText((int)(time/60000) + "分钟\n" + "剩余时间");
							}//小于一天
							else if(time<86400000){
								holder3.tv_multitudinous_date.setText((int)(time/3600000) + "小时\n" + "剩余时间");
							}//小于七天
							else if(time < 604800000){
								holder3.tv_multitudinous_date.setText((int)(time/86400000) + "天\n" + "剩余时间");
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
				
				// Created lazily on the first wish row and stored on the activity, so all adapters
				// share it.
				if(bitmapUtils == null)
					bitmapUtils = new BitmapUtils(act.getApplicationContext());
				// Type "5" leaves the image view untouched. Type "1" with an empty thumbImg shows
				// the no-picture icon, and every other case loads the thumbnail.
				if(!wishType.equals("5")){
					if(!wishType.equals("1")){
						//“有图”
						bitmapUtils.display(holder3.iv_wish_img, data.get(position-1).get("thumbImg").toString(),getConfig(R.drawable.icon_loading_default));
					}else{
						if(TextUtils.isEmpty(data.get(position-1).get("thumbImg").toString())){
							holder3.iv_wish_img.setImageResource(R.drawable.icon_wish_nopic);
						}else{
							bitmapUtils.display(holder3.iv_wish_img, data.get(position-1).get("thumbImg").toString(),getConfig(R.drawable.icon_loading_default));
						}
					};
				}
				
				break;
				
			case TYPE_4:
				//交易记录
				//类型 1：收，其他：送
				String recordType = data.get(position-1).get("type").toString();
				if(recordType.equals("1")){
					holder4.iv_tag.setImageResource(R.drawable.icon_shou);
					holder4.tv_price.setTextColor(res.getColor(R.color.red));
				}else{
					holder4.iv_tag.setImageResource(R.drawable.icon_send);
					holder4.tv_price.setTextColor(res.getColor(R.color.word_green));
				}
				
				holder4.tv_content.setText(data.get(position-1).get("productTitle").toString());
				Double totalPrice = Double.parseDouble((data.get(position-1).get("totalPrice").toString()));
				holder4.tv_price.setText("￥ " + TypeConversionTools.DoubleToString(totalPrice));
				
				try{
					// The server's "yyyy-MM-dd HH:mm:ss" text is parsed and reformatted through
					// DateUtil; a parse failure leaves the date view as it was.
					String dealTime = data.get(position-1).get("dealTime").toString();
					if(dealTime != null){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						holder4.tv_date.setText(DateUtil.dateToStrLong(sdf.parse(dealTime)));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
			
			return convertView;
		}

		/**
		 * Builds one config on the first call and returns that same object afterwards, so only the
		 * first imgId sets the loading and failure drawables.
		 */
		public BitmapDisplayConfig getImgConfig(int imgId) {
			if(config == null){
				config = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}

		private BitmapDisplayConfig config;
		//参数一：要设置的控件
		private void setRaiseProgress(LinearLayout ll_multitudinous, String status, int payCount ,int Count){
			//百分比 = payCount/Count
			double scale=(double)payCount/Count;
			double result = new BigDecimal(scale).setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
			//结合  百分比  与状态
			if(status.equals("4") || status.equals("3") ){
				if(payCount ==0){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_0);
				}else if(payCount >= Count){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_10);
				}else if(result < 0.1){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_0);
				}else if(result < 0.2){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_1);
				}else if(result < 0.3){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_2);
				}else if(result < 0.4){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_3);
				}else if(result < 0.5){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_4);
				}else if(result < 0.6){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_5);
				}else if(result < 0.7){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_6);
				}else if(result < 0.8){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_7);
				}else if(result < 0.9){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_8);
				}else{
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_9);
				}
			}
			else{
				if(payCount ==0){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_0);
				}else if(payCount >= Count){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_10);
				}else if(result < 0.1){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_0);
				}else if(result < 0.2){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_01);
				}else if(result < 0.3){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_02);
				}else if(result < 0.4){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_03);
				}else if(result < 0.5){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_04);
				}else if(result < 0.6){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_05);
				}else if(result < 0.7){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_06);
				}else if(result < 0.8){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_07);
				}else if(result < 0.9){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_08);;
				}else{
					ll_multitudinous.setBackgroundResource(R.drawable.progress_09);
				}
			}
		}


		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_personal:
				//点击“个人”
				currentTag = 0;
				lv_pull.canUp = false;
				isRefreshInfo = true;
				lv_pull.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if(listData == null || listData.size()<1)
					startDataThread("http://api.giftshop.example/api/memberFriends/detail");
				break;
				
			case R.id.rl_note_name:
				//点击“备注名”进入备注页面
				bundle = new Bundle();
				if(!TextUtils.isEmpty(noteName)){
					bundle.putString("noteName", noteName);
				}
				bundle.putString("memberFriendsId", memberId);
				NextPage(ModifyNoteNameActivity.class, bundle,false);
				break;
				
			case R.id.rl_wish_list:
				//点击“愿望列表”
				currentTag = 1;
				lv_pull.canUp = true;
				isRefreshInfo = true;
				lv_pull.setAdapter(wishListAdapter);
				wishListAdapter.notifyDataSetChanged();
				if(wishList == null || wishList.size()<1){
					wishPageNo = 0;
					startDataThread("http://api.giftshop.example/api/memberWish/wishList");
				}
				break;
				
			case R.id.rl_from:
				//点击“送出记录”
				currentTag = 2;
				lv_pull.canUp = true;
				isRefreshInfo = true;
				lv_pull.setAdapter(fromListAdapter);
				fromListAdapter.notifyDataSetChanged();
				if(fromList == null || fromList.size() < 1){
					fromPageNo = 0;
					startDataThread("http://api.giftshop.example/api/giftorder/gift_records");
				}
				break;

			default:
				break;
			}
		}
		
		
		/**
		 * Each holder class caches the views of one row type and is stored in that row's tag.
		 */
		private class ViewHolder1{
			private TextView tv_userName;
			private ImageView iv_user_img;
			private ImageView iv_personal_bg;
			private TextView tv_userSignature;
			private TextView tv_personal;
			private TextView tv_wish_list;
			private TextView tv_from;
			private View line_personal;
			private View line_wish_list;
			private View line_from;
			private RelativeLayout rl_personal;
			private RelativeLayout rl_wish_list;
			private RelativeLayout rl_from;
		}
		
		private class ViewHolder2{
			private TextView tv_area;
			private TextView tv_gender;
			private TextView tv_birthday;
			private TextView tv_phoneNum;
			private TextView tv_contact_name;
			private RelativeLayout rl_contact_name;
			private RelativeLayout rl_note_name;
			private TextView tv_note_name;
		}
		
		//心愿 
		private class ViewHolder3{
			private TextView tv_wish_price;
			private TextView tv_wish_content;
			private TextView tv_multitudinous_count;
			private TextView tv_multitudinous_date;
			
			private ImageView iv_wish_img;
			private LinearLayout ll_multitudinous;
		}
		
		private class ViewHolder4{
			private TextView tv_date;
			private TextView tv_price;
			private TextView tv_content;
			private ImageView iv_tag;
		}
		
	}
	


	/**
	 * Numbers shorter than 11 characters return null. Otherwise an SQL IN condition is built from
	 * four escaped spellings: for 12345678901 these are the plain number, "+8612345678901", "123
	 * 4567 8901" and "+86123 4567 8901".
	 */
	public String getContactNameByAllTypeNumber(Context context, String number) {
		if(number==null ||number.length()<11){    
			return null; 
		}
		
		//号码的几种写法：原号码、+86、带空格分隔
		 String prefix = number.substring(0,3);
	        String middle = number.substring(3,7);
	        String suffix = number.substring(7);
	        String spacedNumber = prefix +" "+middle +" "+suffix;
	        number = " in (" + DatabaseUtils.sqlEscapeString(number) + "," + DatabaseUtils.sqlEscapeString("+86"+number) + "," + DatabaseUtils.sqlEscapeString(spacedNumber) + "," + DatabaseUtils.sqlEscapeString("+86"+spacedNumber) + ")";
		
		return getContactNameByPhoneNumber(context, number);
	}
	
	
	
	/**
	 * numberCondition is appended directly after the NUMBER column name as the selection. The
	 * method returns the display name of the first matching phone row, or null when there is no
	 * row or the cursor is null, and the cursor is closed in both cases. Querying this provider
	 * needs the platform's contacts-read permission.
	 */
	public String getContactNameByPhoneNumber(Context context, String numberCondition) {
		String[] projection = {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
		};
		
		String name = null;
		
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, // Which columns to return
				ContactsContract.CommonDataKinds.Phone.NUMBER + numberCondition, // WHERE clause.
				null, // WHERE clause value substitution
				null); // Sort order.
		
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				
				// 取得联系人名字
				int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
			}
			cursor.close();
		}
		return name;
	}
	
}
