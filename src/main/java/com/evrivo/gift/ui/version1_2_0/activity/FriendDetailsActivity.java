/*
 * Shows another member's profile in one pull-to-refresh list with three tabs: the member's detail,
 * their wish list and their gift records. setViewOrDate reads memberId, nickName and headImg from
 * the launching intent, builds one adapter per tab and requests the detail. Tapping a tab header
 * sets currentTag, swaps the list's adapter and fetches only if that tab's list is empty.
 * startDataThread builds a per-tab JSON request, encodes it and runs a RequestRunnable given
 * myHandler; the handler fills the list for currentTag and finishes the refresh or load-more
 * gesture. currentTag is shared by the request builder, the handler and the adapters' row types,
 * so it must be set before a request or a setAdapter call.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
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
 * Registered as the refresh listener in setViewOrDate; onRefresh reloads the current tab from page
 * 0 and onLoadMore asks for the next page of the two list tabs.
 */
public class FriendDetailsActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener{

	/**
	 * Selected tab: 0 for the member detail, 1 for the wish list, 2 for the gift records; the
	 * handler, startDataThread and the adapters' row types all branch on it.
	 */
	private int currentTag = 0;
	/**
	 * Identity of the viewed member, taken from the intent extras; memberId goes into every
	 * request.
	 */
	private String memberId,nickName,headImg;
	/**
	 * listData holds at most one map, the whole detail response; wishList and fromList accumulate
	 * pages of LIST entries.
	 */
	private ArrayList<HashMap<String, Object>> listData,wishList,fromList;
	/**
	 * One adapter per tab, each bound to its own list, so switching tabs with setAdapter keeps
	 * rows already loaded.
	 */
	private FriendsDetailsAdapter adapter;
	private FriendsDetailsAdapter wishListAdapter;
	private FriendsDetailsAdapter fromListAdapter;
	private PullToRefreshLayout refreshLayout;
	private PullableListView lv_pull;
	/**
	 * When true, the next bind of the header row sets the name and starts the avatar download,
	 * then clears itself; tab switches set it again because the new adapter inflates a fresh
	 * header.
	 */
	private boolean isRefreshInfo;
	private BitmapUtils bitmapUtils;
	/**
	 * Tells the handler whether the last request came from onLoadMore (append, finish load-more)
	 * or from a refresh or tab switch (replace, finish refresh).
	 */
	private boolean isloadMore;
	/**
	 * Zero-based page indexes sent as pageNo for the two list tabs.
	 */
	private int wishPageNo,fromPageNo;
	// 0 表示成功，1 表示失败
	private int refreshLayoutStatus = 1;

	/**
	 * Created in a field initializer with the no-argument constructor, so its messages run on the
	 * thread that builds the activity, where the lists and adapters are changed.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The dialog shown by startDataThread is dismissed first, whatever the message.
			dismisDialog();
			switch (msg.what) {
				case 17 :
					String temp1 = msg.obj.toString();
					if(!TextUtils.isEmpty(temp1)){
						MyLog.d(temp1);
						// The response text is decoded into a map; a body that does not decode to
						// a map is reported as a network error below.
						HashMap<String,Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(temp1);
						if(contentMap != null){
							// A returnCode of 0 means success; any other value shows returnDesc
							// when present.
							if("0".equals(contentMap.get("returnCode").toString())){
								// For the detail tab the whole decoded map becomes the single data
								// row, and pull-up stays disabled.
								if(currentTag == 0){
									listData.clear();
									listData.add(contentMap);
									adapter.notifyDataSetChanged();
									lv_pull.canUp = false;
								}else if(currentTag == 1){
									ArrayList<HashMap<String, Object>> templist = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
									// A refresh or first page replaces the list; a load-more
									// appends to it.
									if(!isloadMore){
										wishList.clear();
									}
									if(templist != null)
										wishList.addAll(templist);
									wishListAdapter.notifyDataSetChanged();
									// Fewer than 20 entries is taken as the last page and disables
									// pull-up: 20 entries allow another page, 7 do not. When LIST
									// is absent the test is false and pull-up is enabled.
									if(templist != null && templist.size() <20)
										lv_pull.canUp = false;
									else
										lv_pull.canUp = true;
									// Marks success so the gesture below finishes with status 0.
									refreshLayoutStatus = 0;
								}else if(currentTag == 2){
									ArrayList<HashMap<String, Object>> templist = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
									if(!isloadMore){
										fromList.clear();
									}
									if(templist != null)
										fromList.addAll(templist);
									fromListAdapter.notifyDataSetChanged();
									if(templist != null && templist.size() <20)
										lv_pull.canUp = false;
									else
										lv_pull.canUp = true;
									refreshLayoutStatus = 0;
								}
							}else{
								refreshLayoutStatus = 1;
								String returnDesc = (String) contentMap.get("returnDesc");
								if(returnDesc != null){
									showMsg(returnDesc);
								}
							}
						}else{
							refreshLayoutStatus = 1;
							showMsg(R.string.request_error_net);
						}
					}else{
						// An empty body counts as a failure without a message.
						refreshLayoutStatus = 1;
					}
					break;
				// Codes 18 and 20 carry a text in msg.obj that is shown as is; 19 shows a fixed
				// server-error string.
				case 18:
					refreshLayoutStatus = 1;
					String desc = (String) msg.obj;
					showMsg(desc);
					break;
				case 19 :
					refreshLayoutStatus = 1;
					showMsg(R.string.error_server);
					break;
				case 20 :
					refreshLayoutStatus = 1;
					String net = (String) msg.obj;
					showMsg(net);
					break;
				default:
					break;
			}
			// Every message ends the pending gesture. A failed load-more steps the page index back
			// so the next pull asks for the same page: wishPageNo 2 becomes 3 in onLoadMore and
			// returns to 2 here.
			if(isloadMore){
				if(refreshLayoutStatus == 1){
					if(currentTag == 1)
						wishPageNo--;
					else if(currentTag == 2)
						fromPageNo--;
				}
				refreshLayout.loadmoreFinish(refreshLayoutStatus);
				}else{
				refreshLayout.refreshFinish(refreshLayoutStatus);
				}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_friends_details);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("好友详情");
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
		refreshLayout.setOnRefreshListener(this);
		// intent and bundle are fields inherited from BaseActivity; each extra is null when
		// absent.
		intent = getIntent();
		if(intent != null){
			bundle = intent.getExtras();
			if(bundle != null){
				memberId = bundle.getString("memberId");
				nickName = bundle.getString("nickName");
				headImg = bundle.getString("headImg");
			}
		}

		lv_pull.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Only the wish-list tab opens a detail screen; position 0 is the tab header, so
				// position - 1 indexes wishList.
				if(currentTag == 1 && position > 0){
					intent = new Intent(mContext, WishDetailsActivity.class);
					Bundle b = new Bundle();
					b.putString("wishId", wishList.get(position-1).get("wishId").toString());
					b.putBoolean("isMine", false);
					intent.putExtras(b);
					mContext.startActivity(intent);
				}
			}
		});
		// Initial state is the detail tab: the header needs binding and pull-up is off.
		isRefreshInfo = true;
		lv_pull.canUp= false;
		listData = new ArrayList<HashMap<String,Object>>();
		wishList = new ArrayList<HashMap<String,Object>>();
		fromList = new ArrayList<HashMap<String,Object>>();
		adapter = new FriendsDetailsAdapter(act,listData);
		wishListAdapter = new FriendsDetailsAdapter(act, wishList);
		fromListAdapter = new FriendsDetailsAdapter(act, fromList);
		// The detail adapter shows only the header until the first response arrives.
		lv_pull.setAdapter(adapter);
		startDataThread("http://api.shop.example/api/member/detail");
	}

	/**
	 * Builds the JSON body for the current tab and starts the request on a new thread. The detail
	 * tab sends just the viewed memberId; the list tabs send the signed-in member's id from
	 * Preferences, the viewed member as queryMemberId or friendId, a fixed type or status, and the
	 * tab's page index. Callers must set currentTag and the page index first.
	 */
	public void startDataThread(String url){
		try {
			JSONObject jo = new JSONObject();
			if(currentTag == 0){
				jo.put("memberId", memberId);
			}else if(currentTag == 1){
				jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("type","1");
				jo.put("queryMemberId", memberId);
				jo.put("pageNo", wishPageNo);
			}else if(currentTag == 2){
				jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("status","3");
				jo.put("friendId", memberId);
				jo.put("pageNo", fromPageNo);
			}
			// deviceNo is added for every tab.
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			// 3DES 加密后进行 URL 编码
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			// The encoded JSON travels as the single param value beside a fixed origin of 2 and
			// the app version name.
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The dialog is shown only after encoding succeeded, so an exception above leaves no
			// dialog open and starts no request.
			showDialog();
			// The runnable is given myHandler; results come back through its messages.
			new Thread(new RequestRunnable(myHandler, url, mContext,params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serves one tab's rows: a tab header at position 0, then one row per entry of the list it was
	 * given. The three instances share the outer currentTag, the tab click handling and the lazily
	 * created bitmapUtils.
	 */
	private class FriendsDetailsAdapter extends GiftBaseAdapter implements View.OnClickListener{
		/**
		 * ListView recycling needs view types from 0 to getViewTypeCount() - 1; these four values
		 * match the count of 4.
		 */
		private final int TYPE_1 = 0;
		private final int TYPE_2 = 1;
		private final int TYPE_3 = 2;
		private final int TYPE_4 = 3;
		// 模板 数据集
		private ArrayList<HashMap<String,Object>> data;
		protected FriendsDetailsAdapter(BaseActivity act,ArrayList<HashMap<String,Object>> data) {
			super(act);
			this.data = data;
		}

		@Override
		public int getCount() {
			// One extra row for the header at position 0 shifts data rows by one; the detail tab
			// with its one map has 2 rows.
			return data == null ? 1 : data.size()+1;
		}

		/**
		 * 返回当前position对应的视图类型
		 */
		@Override
		public int getItemViewType(int position) {
			// Row 0 is always the header; other rows take their type from the outer currentTag, so
			// row types follow the selected tab.
			int type;
			if(position == 0){
				type = TYPE_1;
			}else{
				if(currentTag == 0){
					type = TYPE_2;
				}else if(currentTag == 1){
					type =TYPE_3;
				}else{
					type =TYPE_4;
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
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			ViewHolder3 holder3 = null;
			ViewHolder4 holder4 = null;
			// 获取当前 item 的类型
			int type = this.getItemViewType(position);
			// A new row is inflated and its views cached in a holder stored as the tag; a recycled
			// row has the same type, so its tag casts to the matching holder.
			if (convertView == null) {
				switch (type) {
				case TYPE_1:
					holder1 = new ViewHolder1();
					convertView = layoutInflater.inflate(R.layout.layout_friends_personal, parent,false);
					holder1.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
					holder1.iv_user_img = (ImageView) convertView.findViewById(R.id.iv_user_img);
					holder1.iv_personal_bg = (ImageView) convertView.findViewById(R.id.iv_personal_bg);
					holder1.tv_personal = (TextView) convertView.findViewById(R.id.tv_personal);
					holder1.tv_wish_list = (TextView) convertView.findViewById(R.id.tv_wish_list);
					holder1.tv_from = (TextView) convertView.findViewById(R.id.tv_from);
					holder1.line_personal = convertView.findViewById(R.id.line_personal);
					holder1.line_wish_list = convertView.findViewById(R.id.line_wish_list);
					holder1.line_from =  convertView.findViewById(R.id.line_from);
					holder1.rl_personal = (RelativeLayout) convertView.findViewById(R.id.rl_personal);
					holder1.rl_wish_list = (RelativeLayout) convertView.findViewById(R.id.rl_wish_list);
					holder1.rl_from = (RelativeLayout) convertView.findViewById(R.id.rl_from);
					convertView.setTag(holder1);
					break;
				case TYPE_2:
					holder2 = new ViewHolder2();
					convertView = layoutInflater.inflate(R.layout.layout_friends_info, parent,false);
					holder2.tv_birthday = (TextView) convertView.findViewById(R.id.tv_birthday);
					holder2.tv_area = (TextView) convertView.findViewById(R.id.tv_area);
					holder2.tv_gender = (TextView) convertView.findViewById(R.id.tv_gender);
					holder2.tv_signature = (TextView) convertView.findViewById(R.id.tv_signature);
					convertView.setTag(holder2);
					break;
				case TYPE_3:
					holder3 = new ViewHolder3();
					convertView = layoutInflater.inflate(R.layout.layout_friends_wish,parent, false);
					holder3.tv_multitudinous_count = (TextView) convertView.findViewById(R.id.tv_multitudinous_count);
					holder3.tv_multitudinous_date = (TextView) convertView.findViewById(R.id.tv_multitudinous_date);
					holder3.tv_wish_content = (TextView) convertView.findViewById(R.id.tv_wish_content);
					holder3.tv_wish_price = (TextView) convertView.findViewById(R.id.tv_wish_price);
					holder3.iv_wish_img = (ImageView) convertView.findViewById(R.id.iv_wish_img);
					holder3.ll_multitudinous = (LinearLayout) convertView.findViewById(R.id.ll_multitudinous);
					convertView.setTag(holder3);
					break;
				case TYPE_4:
					holder4 = new ViewHolder4();
					convertView = layoutInflater.inflate( R.layout.layout_friends_from, parent, false);
					holder4.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
					holder4.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
					holder4.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
					holder4.iv_tag = (ImageView) convertView.findViewById(R.id.iv_tag);
					convertView.setTag(holder4);
					break;
				}
			} else {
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
				}
			}
			switch (type) {
			case TYPE_1:
				// The name and avatar are set once per header; later rebinds of the same header
				// skip this.
				if(isRefreshInfo){
					isRefreshInfo = false;
					holder1.tv_userName.setText(nickName);
					if(headImg != null){
						if(bitmapUtils == null)
							bitmapUtils = new BitmapUtils(act.getApplicationContext());
						final ImageView iv_user_img = holder1.iv_user_img;
						// The avatar is fetched and cropped to a circle off the main thread, then
						// set on the captured ImageView from the UI thread; failures only print
						// the stack trace.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									final Bitmap head = ImageUtils.toCircleImage(ImageUtils.getBitmapFromUrl(headImg));
									act.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											iv_user_img.setImageBitmap(head);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
				// The three tab areas share this adapter's onClick.
				holder1.rl_personal.setOnClickListener(this);
				holder1.rl_wish_list.setOnClickListener(this);
				holder1.rl_from.setOnClickListener(this);
				// The selected tab gets green text and a visible underline; the other two get
				// white text and an invisible underline, which keeps its space.
				if(currentTag == 0){
					holder1.tv_personal.setTextColor(res.getColor(R.color.green));
					holder1.tv_wish_list.setTextColor(res.getColor(R.color.white));
					holder1.tv_from.setTextColor(res.getColor(R.color.white));
					holder1.line_personal.setVisibility(View.VISIBLE);
					holder1.line_wish_list.setVisibility(View.INVISIBLE);
					holder1.line_from.setVisibility(View.INVISIBLE);
				}else if(1 == currentTag){
					holder1.tv_personal.setTextColor(res.getColor(R.color.white));
					holder1.tv_wish_list.setTextColor(res.getColor(R.color.green));
					holder1.tv_from.setTextColor(res.getColor(R.color.white));
					holder1.line_personal.setVisibility(View.INVISIBLE);
					holder1.line_wish_list.setVisibility(View.VISIBLE);
					holder1.line_from.setVisibility(View.INVISIBLE);
				}else{
					holder1.tv_personal.setTextColor(res.getColor(R.color.white));
					holder1.tv_wish_list.setTextColor(res.getColor(R.color.white));
					holder1.tv_from.setTextColor(res.getColor(R.color.green));
					holder1.line_personal.setVisibility(View.INVISIBLE);
					holder1.line_wish_list.setVisibility(View.INVISIBLE);
					holder1.line_from.setVisibility(View.VISIBLE);
				}
				break;
			case TYPE_2:
				// The detail row reads the single response map at index 0; each field must be
				// present because toString is called on it.
				holder2.tv_birthday.setText(data.get(0).get("birth").toString());
				holder2.tv_area.setText(data.get(0).get("cityName").toString());
				holder2.tv_signature.setText(data.get(0).get("sign").toString());
				// Gender 0 and 1 map to two labels; any other value shows the third label.
				String gender = data.get(0).get("gender").toString();
				if(gender.equals("0"))
					holder2.tv_gender.setText("女");
				else if(gender.equals("1"))
					holder2.tv_gender.setText("男");
				else
					holder2.tv_gender.setText("保密");
				break;
			case TYPE_3:
				holder3.tv_wish_content.setText(data.get(position-1).get("wishTxt").toString());
				String wishType = data.get(position-1).get("type").toString();
				// Only wish types 3 and 4 show a price; others clear the text.
				if(wishType.equals("4") || wishType.equals("3")){
					double price = Double.parseDouble(data.get(position-1).get("price").toString());
					holder3.tv_wish_price.setText("￥ "+ TypeConversionTools.DoubleToString(price));
				}else
					holder3.tv_wish_price.setText("");
				String isMultitudinous = data.get(position-1).get("isMultitudinous").toString();
				String status = data.get(position-1).get("status").toString();
				// isMultitudinous is compared as the text false; any other value shows the
				// progress block.
				if(isMultitudinous.equals("false"))
					holder3.ll_multitudinous.setVisibility(View.GONE);
				else{
					try {
						holder3.ll_multitudinous.setVisibility(View.VISIBLE);
						int multitudinousCounted = Integer.parseInt(data.get(position-1).get("multitudinousCounted").toString());
						int multitudinousCount = Integer.parseInt(data.get(position-1).get("multitudinousCount").toString());
						holder3.tv_multitudinous_count.setText(multitudinousCounted+"/"+multitudinousCount);
						setRaiseProgress(holder3.ll_multitudinous, status, multitudinousCounted, multitudinousCount);
						// Status 1 shows the completed label instead of a countdown.
						if(status.equals("1")){
							holder3.tv_multitudinous_date.setText("已完成");
						}else{
							String closeTime = data.get(position-1).get("closeTime").toString();
							// closeTime is parsed as yyyy-MM-dd HH:mm:ss in the device time zone
							// and compared with now.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							long wishCloseTime = sdf.parse(closeTime).getTime();
							long curTimeMillis = System.currentTimeMillis();
							long time = wishCloseTime - curTimeMillis;
							// The remaining time is shown in the largest unit below its bound,
							// truncated: 90 minutes (5,400,000 ms) shows 1 hour; under a minute,
							// including a past close time, shows 1 minute; 7 days or more sets no
							// text.
							if(time < 60 * 1000){
								holder3.tv_multitudinous_date.setText("1分钟\n剩余时间");
							}else if(time < 60 * 60 * 1000){
								holder3.tv_multitudinous_date.setText((int)(time / (60 * 1000))+"分钟\n剩余时间");
							}else if(time < 24 * 60 * 60 * 1000){
								holder3.tv_multitudinous_date.setText((int)(time / (60 * 60 * 1000))+"小时\n剩余时间");
							}else if(time < 7 * 24 * 60 * 60 * 1000){
								holder3.tv_multitudinous_date.setText((int)(time / (24 * 60 * 60 * 1000))+"天\n剩余时间");
							}
						}
					} catch (Exception e) {
						// A parse failure is printed, leaving this block bound only as far as it
						// got.
						e.printStackTrace();
					}
				}
				if(bitmapUtils == null)
					bitmapUtils = new BitmapUtils(act.getApplicationContext());
				// Type 5 leaves the image view untouched; type 1 with an empty thumbImg uses the
				// no-picture icon; every other case loads thumbImg through BitmapUtils with a
				// loading drawable.
				if(wishType.equals("5")){
					// 类型 5 不加载图片
				}else if(wishType.equals("1")){
					if(TextUtils.isEmpty(data.get(position-1).get("thumbImg").toString()))
						holder3.iv_wish_img.setImageResource(R.drawable.icon_wish_nopic);
					else
						bitmapUtils.display(holder3.iv_wish_img, data.get(position-1).get("thumbImg").toString(),getConfig(R.drawable.icon_loading_default_wishlist));
				}else{
					bitmapUtils.display(holder3.iv_wish_img, data.get(position-1).get("thumbImg").toString(),getConfig(R.drawable.icon_loading_default_wishlist));
				}
				break;
			case TYPE_4:
				String recordType = data.get(position-1).get("type").toString();
				// Type 1 gets the icon_shou tag with a red price, any other type the icon_send tag
				// with a green price.
				if(recordType.equals("1")){
					holder4.iv_tag.setImageResource(R.drawable.icon_shou);
					holder4.tv_price.setTextColor(res.getColor(R.color.red));
				}else{
					holder4.iv_tag.setImageResource(R.drawable.icon_send);
					holder4.tv_price.setTextColor(res.getColor(R.color.green));
				}
				holder4.tv_content.setText(data.get(position-1).get("productTitle").toString());
				// totalPrice is parsed as a double and formatted by TypeConversionTools behind a
				// currency prefix.
				Double totalPrice = Double.parseDouble(data.get(position-1).get("totalPrice").toString());
				holder4.tv_price.setText("￥ "+ TypeConversionTools.DoubleToString(totalPrice));
				holder4.tv_date.setText(data.get(position-1).get("dealTime").toString());
				break;
			}
			return convertView;
		}

		/**
		 * Each tab tap sets currentTag before setAdapter so the new adapter's rows get the right
		 * types, and requests data only when that tab's list is empty; otherwise the cached rows
		 * are shown. Opening a list tab with no data resets its page to 0.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_personal:
				currentTag = 0;
				// Pull-up is off for the detail tab and on for the two list tabs.
				lv_pull.canUp= false;
				isRefreshInfo = true;
				lv_pull.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if(listData== null || listData.size() < 1)
					startDataThread("http://api.shop.example/api/member/detail");
				break;
			case R.id.rl_wish_list:
				currentTag = 1;
				lv_pull.canUp = true;
				isRefreshInfo = true;
				lv_pull.setAdapter(wishListAdapter);
				wishListAdapter.notifyDataSetChanged();
				if(wishList == null || wishList.size() < 1){
					wishPageNo = 0;
					startDataThread("http://api.shop.example/api/memberWish/wishList");
				}
				break;
			case R.id.rl_from:
				currentTag = 2;
				lv_pull.canUp= true;
				isRefreshInfo = true;
				lv_pull.setAdapter(fromListAdapter);
				fromListAdapter.notifyDataSetChanged();
				if(fromList == null || fromList.size() < 1){
					fromPageNo = 0;
					startDataThread("http://api.shop.example/api/giftorder/gift_records");
				}
				break;
			}
		}

		/**
		 * The config is built on the first getImgConfig call and then reused, so only the first
		 * imgId sets the loading and failure drawable.
		 */
		private BitmapDisplayConfig config;
		// 得到配置信息(可进行统一设置)
		public BitmapDisplayConfig getImgConfig(int imgId) {
			if (config == null) {
				config = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				config.setLoadingDrawable(defaultDraw);
				config.setLoadFailedDrawable(defaultDraw);
			}
			return config;
		}

		// 第一个界面用户基本信息
		private class ViewHolder1 {
			private TextView tv_personal;
			private TextView tv_wish_list;
			private TextView tv_from;
			private ImageView iv_personal_bg;
			private ImageView iv_user_img;
			private TextView tv_userName;
			private View line_personal;
			private View line_wish_list;
			private View line_from;
			private RelativeLayout rl_personal;
			private RelativeLayout rl_wish_list;
			private RelativeLayout rl_from;
		}

		// 用户详细资料
		private class ViewHolder2 {
			private TextView tv_birthday;
			private TextView tv_area;
			private TextView tv_gender;
			private TextView tv_signature;
		}

		// 愿望列表
		private class ViewHolder3 {
			private TextView tv_multitudinous_count;
			private TextView tv_multitudinous_date;
			private TextView tv_wish_content;
			private TextView tv_wish_price;
			private ImageView iv_wish_img;
			private LinearLayout ll_multitudinous;
		}

		// 礼物收送记录
		private class ViewHolder4 {
			private TextView tv_content;
			private TextView tv_date;
			private TextView tv_price;
			private ImageView iv_tag;
		}

		/**
		 * Picks one of eleven progress backgrounds from payCount over Count, rounded half-up to
		 * two places; status 3 or 4 uses the fail set, others the normal set. Example: 3 of 7 is
		 * 0.4286, rounded 0.43, giving step 4 (progress_04 or progress_fail_4). Zero paid gives
		 * step 0, paid at or over the target step 10.
		 */
		private void setRaiseProgress(LinearLayout ll_multitudinous,String status,int payCount,int Count){
			// With Count 0 the ratio is infinite or NaN and new BigDecimal throws
			// NumberFormatException, which the caller's catch absorbs.
			double count = payCount / (double)Count;
			BigDecimal bigDecimal = new BigDecimal(count);
			double resultSum = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			if(status.equals("4") || status.equals("3")){
				if(payCount == 0){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_0);
				}else if(payCount >= Count){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_10);
				}else{
					// A nonzero ratio below 0.1 still uses step 0: 1 of 20 is 0.05.
					if(resultSum < 0.1){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_0);
					}else if(resultSum < 0.2){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_1);
					}else if(resultSum < 0.3){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_2);
					}else if(resultSum < 0.4){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_3);
					}else if(resultSum < 0.5){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_4);
					}else if(resultSum < 0.6){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_5);
					}else if(resultSum < 0.7){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_6);
					}else if(resultSum < 0.8){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_7);
					}else if(resultSum < 0.9){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_8);
					}else{
						ll_multitudinous.setBackgroundResource(R.drawable.progress_fail_9);
					}
				}
			}else{
				if(payCount == 0){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_0);
				}else if(payCount >= Count){
					ll_multitudinous.setBackgroundResource(R.drawable.progress_10);
				}else{
					if(resultSum < 0.1){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_0);
					}else if(resultSum < 0.2){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_01);
					}else if(resultSum < 0.3){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_02);
					}else if(resultSum < 0.4){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_03);
					}else if(resultSum < 0.5){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_04);
					}else if(resultSum < 0.6){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_05);
					}else if(resultSum < 0.7){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_06);
					}else if(resultSum < 0.8){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_07);
					}else if(resultSum < 0.9){
						ll_multitudinous.setBackgroundResource(R.drawable.progress_08);
					}else{
						ll_multitudinous.setBackgroundResource(R.drawable.progress_09);
					}
				}
			}
		}
	}

	/**
	 * Pull-down clears isloadMore so the handler replaces rather than appends, and restarts the
	 * list tabs from page 0.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isloadMore = false;
		if(currentTag == 0)
			startDataThread("http://api.shop.example/api/member/detail");
		else if(currentTag == 1){
			wishPageNo = 0;
			startDataThread("http://api.shop.example/api/memberWish/wishList");
		}else if(currentTag == 2){
			fromPageNo = 0;
			startDataThread("http://api.shop.example/api/giftorder/gift_records");
		}
	}

	/**
	 * Advances the tab's page before the request; the handler steps it back on failure. The detail
	 * tab starts no request here.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if(currentTag == 1){
			isloadMore = true;
			wishPageNo++;
			startDataThread("http://api.shop.example/api/memberWish/wishList");
		}else if(currentTag == 2){
			isloadMore = true;
			fromPageNo++;
			startDataThread("http://api.shop.example/api/giftorder/gift_records");
		}
	}
}
