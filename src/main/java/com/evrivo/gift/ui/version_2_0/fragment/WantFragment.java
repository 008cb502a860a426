/*
 * Shows a two-tab grid of wishes, the member's own and their friends', on one pull-to-refresh grid
 * whose adapter is swapped when the tab changes. Each server call builds a JSON payload, encrypts
 * it with Des3, URL-encodes it and runs a RequestRunnable on a new thread that reports back to
 * myHandler. The flags isPraise, isDelete and isAddWish, set just before a request starts, tell
 * the handler how to read the reply, and index marks the row it applies to. The add-wish popup
 * leads to the camera, the gallery or a letter screen, then to ClipActivity. The shared GiftApp
 * isWish flag makes onResume or the mine tab reload the own-wish list afterwards.
 */
package com.evrivo.gift.ui.version_2_0.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.constants.Constants;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.ClipActivity;
import com.evrivo.gift.ui.activity.WishByCameraActivity;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.fragment.BaseFragment;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSearchActivity;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableGridView;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 想要Fragment类
 */
@SuppressWarnings("unchecked")
public class WantFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {
	/**
	 * Set to "1" by the write button and "2" by the camera and gallery buttons; passed on to
	 * WishByCameraActivity and to ClipActivity through cropImage.
	 */
	private String type;// 照片的类型 1为写一封信,2为照片或者一外一封信
	/**
	 * Built once by showTakePicPop and reused; every popup button checks that it is showing before
	 * dismissing it.
	 */
	private PopupWindow pop;

	private final String mPageName = "WantFragment";

	private TextView tv_titleName_mine;// 我的文字
	private TextView tv_mine_line;// 我的下方的线条
	private RelativeLayout rl_titleName_mine;// 我的布局
	private TextView tv_titleName_friends;// 友友文字
	private TextView tv_friends_line;// 友友下方的线条
	private RelativeLayout rl_titleName_friends;// 友友布局

	/**
	 * Together with isDelete and isAddWish, at most one of these is true, set just before a
	 * request starts; startDataThread clears all three so a list reply is not mistaken for one of
	 * them.
	 */
	private boolean isPraise; // 是否请求的是点赞接口
	/**
	 * Row the pending praise or delete applies to; set on long press and from msg.arg1 of a praise
	 * message, then used by the handler when the reply arrives.
	 */
	private int index;// 点赞或删除所在的位置

	private boolean isDelete = false; // 是否请求的是删除接口

	// 我的心愿
	private PullableGridView gv_wish;
	/**
	 * The same list object is handed to WishListAdapter, so the handler changes it in place with
	 * clear, addAll and remove and never reassigns it.
	 */
	private ArrayList<HashMap<String, Object>> listData;
	private WishListAdapter adapter;
	/**
	 * Page requested from the wish-list service; reset to 0 on refresh, incremented on load more,
	 * and stepped back if a load-more request fails.
	 */
	private int pageNo;
	/**
	 * True while the current list request is a load-more, so the handler appends instead of
	 * replacing and finishes the load-more gesture instead of the refresh one.
	 */
	private boolean isloadMore;
	private PullToRefreshLayout refreshLayout;

	/**
	 * Chooses which list, adapter, page counter, URL and empty-state text the shared grid and
	 * handler use.
	 */
	private boolean isFriendsWish; // 是否显示的是朋友的心愿
	/**
	 * Shared by reference with FriendsWishListAdapter, like listData is with its adapter.
	 */
	private ArrayList<HashMap<String, Object>> friendListData;
	private FriendsWishListAdapter friendsAdapter;
	private int friendPageNo; // 朋友的心愿page

	private boolean isAddWish;// 是否请求的是加入心愿接口

	/**
	 * Lets the friends tab load its first page only once; later visits reload only when
	 * Constants.isFriendsChange is set.
	 */
	private boolean isFirstGetFriendsData;

	/**
	 * Result passed to refreshFinish or loadmoreFinish; only list requests change it, so praise
	 * and delete replies leave it as it was.
	 */
	private int refreshLayoutStatus = 1; // 设置PullToRefreshLayout的状态，0成功，1失败
	/**
	 * Hidden on the mine tab and shown as the friend-search button on the friends tab; onClick
	 * still routes it to the add-wish popup when the mine tab is active.
	 */
	private ImageButton ib_top_right;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_wish_list, container, false);
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up and wired here, once the host activity exists, rather than in
		// onCreateView.
		initViewOrData();
	}

	/**
	 * 初始化View和数据
	 */
	private void initViewOrData() {
		// Ensures the first tap on the friends tab fetches page 0.
		isFirstGetFriendsData = true;

		tv_titleName_mine = (TextView) findViewById(R.id.tv_titleName_mine);
		tv_mine_line = (TextView) findViewById(R.id.tv_mine_line);
		tv_titleName_friends = (TextView) findViewById(R.id.tv_titleName_friends);
		tv_friends_line = (TextView) findViewById(R.id.tv_friends_line);
		ib_top_right = (ImageButton) findViewById(R.id.ib_top_right);
		ib_top_right.setVisibility(View.GONE);

		rl_titleName_mine = (RelativeLayout) findViewById(R.id.rl_titleName_mine);
		rl_titleName_friends = (RelativeLayout) findViewById(R.id.rl_titleName_friends);

		rl_titleName_mine.setOnClickListener(this);
		rl_titleName_friends.setOnClickListener(this);
		ib_top_right.setOnClickListener(this);

		// Created before the adapters so each adapter can keep these exact instances.
		listData = new ArrayList<HashMap<String, Object>>();
		friendListData = new ArrayList<HashMap<String, Object>>();

		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		gv_wish = (PullableGridView) findViewById(R.id.gv_pullable);
		adapter = new WishListAdapter(mContext, listData);
		gv_wish.setAdapter(adapter);
		// The mine tab starts with this flag false; only the friends tab sets it to true.
		gv_wish.canUp = false;
		gv_wish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the own list as stale so onResume reloads it when the user comes back on
				// the mine tab.
				GiftApp.getApp().isWish = true;

				// Position indexes whichever list backs the adapter on the grid, so the branch
				// must match the active tab.
				if (isFriendsWish) {
					intent = new Intent(mContext, WishDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("wishId", friendListData.get(position).get("wishId").toString());
					bundle.putBoolean("isMine", false);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				} else {
					intent = new Intent(mContext, WishDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("wishId", listData.get(position).get("wishId").toString());
					bundle.putBoolean("isMine", true);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		});
		gv_wish.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored in the field as well, though the dialog also receives the position
				// directly.
				index = position;
				dialog(index);
				return true;
			}
		});
		// Makes the first onResume fetch the own-wish list.
		GiftApp.getApp().isWish = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rechecked on every resume; the empty-state calls on tab switches reuse this value.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		// Reloads only when something set isWish and the mine tab is showing; the flag is cleared
		// first so later resumes do not reload again.
		if (connectNet && GiftApp.getApp().isWish && !isFriendsWish) {
			GiftApp.getApp().isWish = false;
			showLoadingDialog();
			setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, true);
			// Uses the current pageNo without resetting it or isloadMore, so whichever page was
			// last requested is fetched again.
			startDataThread("http://gift.example/api/memberWish/list", pageNo);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.view_dismiss:// 关闭pop
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		// Letter path: opens WishByCameraActivity with type "1" and no image step.
		case R.id.btn_wirte:// 写一封信
			type = "1";
			Intent writeIntent = new Intent(mContext, WishByCameraActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			writeIntent.putExtras(bundle);
			startActivity(writeIntent);

			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.btn_take_photo:// 点击拍照

			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			// Capture is attempted only when external storage is mounted and the device reports a
			// camera; otherwise a toast explains which check failed.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断存储卡是否可以用，可用进行存储
				if (CameraUtil.hasCamera(mContext)) {
					type = "2";
					// On devices whose brand contains "samsung" no output file is given, and
					// onActivityResult finds the photo in MediaStore instead.
					if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 110);
					} else {
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Other devices write the photo to temp.jpg under GiftApp.IMAGEPATH, and
						// that path is recorded in CameraUtil.mCurrentPhotoPath before the camera
						// starts.
						CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH + "/temp.jpg";
						File tempFile = new File(GiftApp.IMAGEPATH, "/temp.jpg");
						Uri tempFileUri = Uri.fromFile(tempFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
						startActivityForResult(takePictureIntent, 110);
					}
				} else {
					Toast.makeText(mContext, "您的手机没有摄像头，不能拍照", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "请插入SD卡!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_pick_photo:// 点击从相册中选择
			type = "2";
			try {
				// Asks the media scanner to index clip.jpg before the gallery opens.
				Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(GiftApp.IMAGEPATH + "/clip.jpg"));
				refreshIntent.setData(uri);
				mContext.sendBroadcast(refreshIntent);
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 112);
			} catch (Exception e) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 112);
				} catch (Exception e1) {
				}
			}
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.btn_cancel:// 点击取消
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.rl_titleName_mine:// 查看我的心愿列表

			// Switching to the mine tab: the pull-up flag is turned off, the adapter is swapped
			// back and the tab colors and underline are flipped.
			gv_wish.canUp = false;

			ib_top_right.setImageResource(R.drawable.nav_top_add);
			ib_top_right.setVisibility(View.GONE);

			isFriendsWish = false;
			gv_wish.setAdapter(adapter);
			tv_titleName_mine.setTextColor(getResources().getColor(R.color.word_green));
			tv_titleName_friends.setTextColor(getResources().getColor(R.color.gray));
			// Shows the create-a-wish tip when the cached own list is empty, before any reload
			// finishes.
			if (listData != null && listData.size() < 1) {
				setNetVisable(refreshLayout, R.string.please_create_wish, true, connectNet, false);
			} else {
				setNetVisable(refreshLayout, R.string.please_create_wish, false, connectNet, false);
			}
			tv_mine_line.setVisibility(View.VISIBLE);
			tv_friends_line.setVisibility(View.INVISIBLE);
			// Reloads from page 0 only when isWish was set, for example after a wish was added,
			// cropped or opened in detail.
			if (GiftApp.getApp().isWish) {
				GiftApp.getApp().isWish = false;
				showLoadingDialog();
				isloadMore = false;
				pageNo = 0;
				setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, true);
				startDataThread("http://gift.example/api/memberWish/list", pageNo);
			}
			break;
		case R.id.rl_titleName_friends:// 查看朋友的心愿列表
			// Switching to the friends tab: the pull-up flag is enabled, the search button is
			// shown, and the grid gets the friends adapter.
			gv_wish.canUp = true;

			ib_top_right.setImageResource(R.drawable.nav_top_add_2);
			ib_top_right.setVisibility(View.VISIBLE);

			isFriendsWish = true;
			// The friends adapter is created on first use and given myHandler so that praise taps
			// are sent back to this fragment's handler.
			if (friendsAdapter == null) {
				friendsAdapter = new FriendsWishListAdapter(mContext, friendListData, myHandler);
				gv_wish.setAdapter(friendsAdapter);
			} else {
				gv_wish.setAdapter(friendsAdapter);
			}
			// Fetches page 0 on the first visit, or later only when Constants.isFriendsChange was
			// set elsewhere; that flag is cleared here.
			if (isFirstGetFriendsData) {
				isloadMore = false;
				friendPageNo = 0;
				startDataThread("http://gift.example/api/memberWish/listFriends", friendPageNo);
			} else {
				if (Constants.isFriendsChange) {
					Constants.isFriendsChange = false;
					isloadMore = false;
					friendPageNo = 0;
					startDataThread("http://gift.example/api/memberWish/listFriends", friendPageNo);
				}
			}
			isFirstGetFriendsData = false;
			tv_titleName_mine.setTextColor(getResources().getColor(R.color.gray));
			tv_titleName_friends.setTextColor(getResources().getColor(R.color.word_green));

			tv_mine_line.setVisibility(View.INVISIBLE);
			tv_friends_line.setVisibility(View.VISIBLE);
			// The empty tip is based on the cached list, so on the first visit it can show until
			// the request returns.
			if (friendListData != null && friendListData.size() < 1) {
				setNetVisable(refreshLayout, R.string.no_friends_wish, true, connectNet, false);
			} else {
				setNetVisable(refreshLayout, R.string.no_friends_wish, false, connectNet, false);
			}
			break;
		case R.id.ib_top_right:// 右上方按钮：朋友页搜索朋友，否则添加心愿
			if (isFriendsWish) {
				Intent intent = new Intent(mContext, FriendsSearchActivity.class);
				startActivity(intent);
			} else {
				showTakePicPop();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-down refresh always restarts at page 0 for the active tab; the handler then
		// replaces that tab's list.
		isloadMore = false;
		if (isFriendsWish) {
			friendPageNo = 0;
			startDataThread("http://gift.example/api/memberWish/listFriends", friendPageNo);
		} else {
			pageNo = 0;
			startDataThread("http://gift.example/api/memberWish/list", pageNo);
		}
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page counter is advanced before the request; the handler steps it back if the
		// request fails, so a retry asks for the same page.
		isloadMore = true;
		if (isFriendsWish) {
			friendPageNo++;
			startDataThread("http://gift.example/api/memberWish/listFriends", friendPageNo);
		} else {
			pageNo++;
			startDataThread("http://gift.example/api/memberWish/list", pageNo);
		}
	}

	/**
	 * 开启connect线程
	 */
	public void startDataThread(String url, int no) {
		try {
			// The payload always carries memberId, deviceNo and pageNo; the friends tab also sends
			// a sort array and the current time as queryTime.
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(getActivity()));
			jo.put("pageNo", no);
			if (isFriendsWish) {
				JSONArray jaArray = new JSONArray();
				jaArray.put("1");
				jo.put("sort", jaArray);
				jo.put("queryTime", DateUtil.getDate2FormatString(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
			}
			MyLog.d(jo.toString());
			// The JSON text is encrypted with Des3 and then URL-encoded as UTF-8 before it becomes
			// the "param" value.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showLoadingDialog();
			
			// Clearing all three flags makes the handler treat the reply as a page of list data
			// for the active tab.
			isDelete = false;
			isPraise = false;
			isAddWish = false;
			// The request runs on a new thread; its outcome arrives as a Message on myHandler.
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			// On failure no request starts, so the loading dialog shown above stays open and no
			// finish callback reaches the refresh layout.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment; every request result and every praise tap passes through it.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, including praise taps, which then show the dialog again
			// before their own request.
			dismissLoadingDialog();
			switch (msg.what) {
			// Error results 19, 18 and 20 mark only list requests as failed, so the refresh or
			// load-more gesture is closed as a failure below.
			case 19:
				if (!isDelete && !isPraise) {
					refreshLayoutStatus = 1;
				}
				showMsg(R.string.server_error);
				break;
			case 18:
				if (!isDelete && !isPraise) {
					refreshLayoutStatus = 1;
				}
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 20:
				if (!isDelete && !isPraise) {
					refreshLayoutStatus = 1;
				}
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 17:
				// Result 17 carries the reply body; a returnCode of "0" is success, and the flags
				// decide which branch handles it.
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							
							// A successful praise flips the row's isFavour locally instead of
							// reloading; the return skips the finish block, which only applies to
							// list requests.
							if (isPraise) {
								isPraise = false;
								HashMap<String, Object> info = friendListData.get(index);
								if (info != null) {
									String isFavour = info.get("isFavour").toString();
									if (isFavour != null && isFavour.equals("1")) {
										friendListData.get(index).put("isFavour", "0");
									} else {
										friendListData.get(index).put("isFavour", "1");
									}
									friendsAdapter.notifyDataSetChanged();
								} 
								return;
							}
							
							// A successful delete removes the row at index, chosen by the long
							// press; an emptied list shows the create tip instead of redrawing the
							// grid.
							if (isDelete) {
								isDelete = false;
								listData.remove(index);
								if(listData != null && listData.size() == 0){
									setNetVisable(refreshLayout, R.string.please_create_wish, true, connectNet, true);
								}else{
									adapter.notifyDataSetChanged();
								}
								showMsg("心愿删除成功!");
								return;
							}
							
							// After a successful add, isWish is set so the own list reloads the
							// next time it is shown or resumed.
							if (isAddWish) {
								isAddWish = false;
								GiftApp.getApp().isWish = true;
								showMsg("加入心愿成功!");
								return;
							}
							// The page of rows is read from the "LIST" key of the decoded reply.
							ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
							
							// A refresh replaces the active tab's list and a load-more appends to
							// it; only that tab's adapter is notified.
							if (!isloadMore) {
								if(isFriendsWish){
									friendListData.clear();
								}else{
									listData.clear();
								}
							}
							if(isFriendsWish){
								friendListData.addAll(list);
								friendsAdapter.notifyDataSetChanged();
							}else{
								listData.addAll(list);
								adapter.notifyDataSetChanged();
							}
							
							int emptyTip = R.string.please_create_wish;
							if (isFriendsWish) {
								emptyTip = R.string.no_friends_wish;
							}
							
							// The empty tip is shown only when a refresh returns no rows; an empty
							// load-more page keeps the grid.
							if(list != null && list.size() < 1 && !isloadMore){
								setNetVisable(refreshLayout, emptyTip, true, connectNet, false);
							}else{
								setNetVisable(refreshLayout, emptyTip, false, connectNet, false);
							}
							
							// For friends, a page of fewer than 20 rows turns off pull-up, and 20
							// or more keeps it on; the mine tab always has it off.
							if(isFriendsWish){
								if(list != null && list.size() < 20){
									gv_wish.canUp = false;
								}else{
									gv_wish.canUp = true;
								}
							}else{
								gv_wish.canUp = false;
							}
							refreshLayoutStatus = 0;
						} else {
							// A non-zero returnCode marks list requests as failed and shows
							// returnDesc when the server sent one.
							if (!isDelete && !isPraise) {
								refreshLayoutStatus = 1;
							}
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					}
				} else {
					// An empty reply body is treated as a network error for list requests.
					if (!isDelete && !isPraise) {
						refreshLayoutStatus = 1;
					}
					showMsg(R.string.request_error_net);
				}
				break;
			// A praise tap: arg1 is the row position, and the sent isFavour is the opposite of the
			// row's current value ("1" sends "0", anything else sends "1").
			case FriendsWishListAdapter.WHAT_PRAISE:
				try {
		            index = msg.arg1;
					JSONObject jo = new JSONObject();
					jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
					String wishId = friendListData.get(index).get("wishId").toString();
					if(wishId != null){
						jo.put("wishId", wishId);
					}
					if(friendListData.get(index).get("isFavour").toString().equals("1")){
						jo.put("isFavour", "0");
					}else{
						jo.put("isFavour", "1");
					}
					jo.put("deviceNo", DeviceInfo.getInfo(mContext));
					MyLog.d(jo.toString());
					String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("param", joDes);
					params.put("origin", "2");
					params.put("version", DeviceInfo.getVersionName(mContext));

					showLoadingDialog();
					
					// isPraise stays set while the request runs, so both its reply and the next
					// pass through the finish block below leave the refresh layout alone.
					isPraise = true;
					isDelete = false;
					isAddWish = false;
					new Thread(new RequestRunnable(myHandler, "http://gift.example/api/memberWish/favour", mContext, params)).start();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			// Finishes the pull gesture only for list requests. Example: pageNo is 2, load more
			// raises it to 3, the request fails with status 1, so pageNo goes back to 2 and
			// loadmoreFinish(1) is called.
			if (!isDelete && !isPraise) {
				if (isloadMore) {
					if (refreshLayoutStatus == 1) {
						if (isFriendsWish) {
							friendPageNo--;
						} else {
							pageNo--;
						}
					}
					refreshLayout.loadmoreFinish(refreshLayoutStatus);
				} else {
					refreshLayout.refreshFinish(refreshLayoutStatus);
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 110 is the camera, 111 is ClipActivity and 112 is the gallery picker.
		switch (requestCode) {
		case 110:
			if (resultCode == Activity.RESULT_OK) {
				// On Samsung devices the newest image, by DATE_TAKEN descending, is taken as the
				// photo and turned into a file path through a media content URI built from its
				// _ID.
				if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
					ContentResolver cr = mContext.getContentResolver();
					String[] projection = { BaseColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN };
					Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, projection[1] + " DESC");
					if (cursor.moveToFirst()) {
						String uristringpic = "content://media/external/images/media/" + cursor.getInt(0);
						Uri newuri = Uri.parse(uristringpic);
						CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(mContext, newuri);
						if (CameraUtil.mCurrentPhotoPath != null) {
							cropImage();
						}
					}
					cursor.close();
				} else {
					// Other devices use the temp.jpg path stored before capture.
					cropImage();
				}
			}
			break;
		case 111:
			// Any return from the crop screen, whatever the result code, marks the own list for
			// reload.
			GiftApp.getApp().isWish = true;
			break;
		case 112:
			// A picked image is turned from its content URI into a file path before cropping; no
			// data asks the user to pick again.
			if (data != null) {
				Uri uri = data.getData();
				CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(mContext, uri);
				cropImage();
			} else {
				showMsg("重新选择图片！");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 跳转到裁剪图片页面
	 */
	private void cropImage() {
		// ClipActivity is started for result 111, so returning from it triggers the reload flag
		// above.
		intent = new Intent(mContext, ClipActivity.class);
		intent.putExtra("type", type);
		startActivityForResult(intent, 111);
	}

	/**
	 * 长按弹出对话框删除想要
	 */
	protected void dialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Friends' wishes cannot be deleted, so only a notice with one button is shown.
		if (isFriendsWish) {
			builder.setMessage("朋友的想要不可删除");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			builder.setMessage("是否删除想要？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						JSONObject jo = new JSONObject();
						jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
						jo.put("deviceNo", DeviceInfo.getInfo(mContext));
						// The wishId is read from listData when the user confirms, using the
						// position captured at long press.
						jo.put("wishId", listData.get(position).get("wishId").toString());
						MyLog.d(jo.toString());
						String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("param", joDes);
						params.put("origin", "2");
						params.put("version", DeviceInfo.getVersionName(mContext));

						// Setting isDelete before the request makes the handler remove row index
						// on success and skip the pull-gesture finish.
						isDelete = true;
						isPraise = false;
						isAddWish = false;
						showLoadingDialog();
						new Thread(new RequestRunnable(myHandler, "http://gift.example/api/memberWish/delete", mContext, params)).start();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.create().show();
	}

	/**
	 * 我的想要GridView的Adapter
	 */
	private class WishListAdapter extends BaseAdapter {

		/**
		 * The same list instance as the fragment's listData, so changes made there show up after
		 * notifyDataSetChanged.
		 */
		private ArrayList<HashMap<String, Object>> listData;
		private FragmentActivity act;
		private BitmapDisplayConfig config;

		private BitmapUtils bitmapUtils;
		protected LayoutInflater layoutInflater;

		public WishListAdapter(FragmentActivity act, ArrayList<HashMap<String, Object>> listData) {
			this.act = act;
			this.layoutInflater = act.getLayoutInflater();
			this.listData = listData;
			bitmapUtils = new BitmapUtils(act);
		}

		@Override
		public int getCount() {
			// A null list is reported as empty instead of throwing.
			return listData == null ? 0 : listData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; the click handlers read rows from the fragment's lists by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are inflated once per recycled cell and their children cached in a ViewHolder
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_fragment_wish_list, null);

				holder.tv_wishContent = (TextView) convertView.findViewById(R.id.tv_wishContent);
				holder.iv_wish_img = (ImageView) convertView.findViewById(R.id.iv_wish_img);
				holder.rl_multitudinous = (RelativeLayout) convertView.findViewById(R.id.rl_multitudinous);
				holder.tv_multitudinous_date = (TextView) convertView.findViewById(R.id.tv_multitudinous_date);
				holder.tv_multitudinous_count = (TextView) convertView.findViewById(R.id.tv_multitudinous_count);
				holder.tv_wish_visibility = (TextView) convertView.findViewById(R.id.tv_wish_visibility);
				holder.iv_ll_multitudinous_yy = (ImageView) convertView.findViewById(R.id.iv_ll_multitudinous_yy);
				holder.tv_wish_price = (TextView) convertView.findViewById(R.id.tv_wish_price);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// visibleRange is parsed and used as an index into visibleRangeArr; a parse error or
			// out-of-range index is ignored and the label is not set for this row.
			try {
				int visibleRange = Integer.parseInt(listData.get(position).get("visibleRange").toString());
				holder.tv_wish_visibility.setText(visibleRangeArr[visibleRange]);
			} catch (Exception e) {
			}

			String type = listData.get(position).get("type").toString();
			String isMultitudinous = listData.get(position).get("isMultitudinous").toString();
			String status = listData.get(position).get("status").toString();
			// Group rows, where isMultitudinous is the string "true", show counted/count progress;
			// other rows hide both group views.
			if (isMultitudinous.equals("true")) {
				try {
					// Status "3" or "4" shows the counts with a fixed awaiting-balance text
					// instead of a countdown.
					if (status.equals("3") || status.equals("4")) {
						holder.rl_multitudinous.setVisibility(View.VISIBLE);
						holder.iv_ll_multitudinous_yy.setVisibility(View.VISIBLE);
						int multitudinousCounted = Integer.parseInt(listData.get(position).get("multitudinousCounted").toString());
						int multitudinousCount = Integer.parseInt(listData.get(position).get("multitudinousCount").toString());
						holder.tv_multitudinous_count.setText(multitudinousCounted + "/" + multitudinousCount);
						holder.tv_multitudinous_date.setText("等待补足差额");
					} else {
						holder.rl_multitudinous.setVisibility(View.VISIBLE);
						holder.iv_ll_multitudinous_yy.setVisibility(View.VISIBLE);
						int multitudinousCounted = Integer.parseInt(listData.get(position).get("multitudinousCounted").toString());
						int multitudinousCount =  Integer.parseInt(listData.get(position).get("multitudinousCount").toString());
						holder.tv_multitudinous_count.setText(multitudinousCounted + "/" + multitudinousCount);
						
						// Status "1" shows done; any other status shows time left until closeTime.
						if(status.equals("1")){
							holder.tv_multitudinous_date.setText("已完成");
						}else{
							String closeTime = listData.get(position).get("closeTime").toString();
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							long wishCloseTime = sdf.parse(closeTime).getTime();
							long curTimeMillis = System.currentTimeMillis();
							long time = (wishCloseTime - curTimeMillis);
							// Example: 90 minutes left is 5,400,000 ms, which is not under
							// 3,600,000 but is under 86,400,000, so it shows 5,400,000 / 3,600,000
							// = 1 hour; anything under one minute, including a past closeTime,
							// shows 1 minute.
							if (time < 1000 * 60) {
								holder.tv_multitudinous_date.setText("倒计时 1分钟");
							} else if (time < 1000 * 60 * 60) {
								holder.tv_multitudinous_date.setText("倒计时 " + Integer.toString((int) (time / (1000 * 60))) + "分钟");
							} else if (time < 1000 * 60 * 60 * 24) {
								holder.tv_multitudinous_date.setText("倒计时 " + Integer.toString((int) (time / (1000 * 60 * 60))) + "小时");
							} else {
								holder.tv_multitudinous_date.setText("倒计时 " + Integer.toString((int) ( time / (1000 * 60 * 60 * 24))) + "天");
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				holder.rl_multitudinous.setVisibility(View.GONE);
				holder.iv_ll_multitudinous_yy.setVisibility(View.GONE);
			}
			
			// Type "5" sets no image; type "1" uses the no-picture icon when thumbImg is empty;
			// other types always load thumbImg.
			if(!type.equals("5")){
			   if(!type.equals("1")){
				   bitmapUtils.display(holder.iv_wish_img, listData.get(position).get("thumbImg").toString(), getConfig(R.drawable.icon_loading_default));
			   }else{
				   if(TextUtils.isEmpty(listData.get(position).get("thumbImg").toString())){
				       holder.iv_wish_img.setImageResource(R.drawable.icon_wish_nopic);
					}else{
					   bitmapUtils.display(holder.iv_wish_img, listData.get(position).get("thumbImg").toString(), getConfig(R.drawable.icon_loading_default));
					}
			   }
			}
			holder.tv_wishContent.setText(listData.get(position).get("wishTxt").toString());
			// price must parse as a double; a bad value throws out of getView because it is
			// outside any try.
			double d = Double.parseDouble(listData.get(position).get("price").toString());
			holder.tv_wish_price.setText("￥ " + TypeConversionTools.DoubleToStringSmart(d));
			
			return convertView;
		}

		private class ViewHolder {
			private TextView tv_wishContent;
			private ImageView iv_wish_img;
			private RelativeLayout rl_multitudinous;
			private TextView tv_multitudinous_date;
			private TextView tv_multitudinous_count;
			private TextView tv_wish_visibility;
			private ImageView iv_ll_multitudinous_yy;
			private TextView tv_wish_price;
		}

		/**
		 * The config is built on the first call and cached, so later calls return it regardless of
		 * imgId.
		 */
		public BitmapDisplayConfig getConfig(int imgId) {
			if (this.config == null) {
				this.config = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				this.config.setLoadingDrawable(defaultDraw);
				this.config.setLoadFailedDrawable(defaultDraw);
			}
			return this.config;
		}

	}
	
	/**
	 * 朋友的想要GridView的Adapter
	 */
	private class FriendsWishListAdapter extends BaseAdapter {

		/**
		 * Message code for praise taps; it must stay distinct from the 17 to 20 result codes the
		 * handler also switches on.
		 */
		public static final int WHAT_PRAISE = 51;

		private ArrayList<HashMap<String, Object>> friendsListData;
		private FragmentActivity act;
		private BitmapDisplayConfig config;
		private BitmapDisplayConfig config2;
		private BitmapUtils bitmapUtils;
		protected LayoutInflater layoutInflater;

		/**
		 * The fragment's myHandler, so praise taps are handled by the same code that processes
		 * request results.
		 */
		private Handler myHandler;

		public FriendsWishListAdapter(FragmentActivity act, ArrayList<HashMap<String, Object>> data, Handler handler) {
			this.act = act;
			this.layoutInflater = act.getLayoutInflater();
			this.friendsListData = data;
			bitmapUtils = new BitmapUtils(act);
			myHandler = handler;
		}

		@Override
		public int getCount() {
			return friendsListData == null ? 0 : friendsListData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_fragment_wish_friend, null);
				holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);
				holder.tv_wishDate = (TextView) convertView.findViewById(R.id.tv_wishDate);
				holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.iv_wish_img = (ImageView) convertView.findViewById(R.id.iv_wish_img);
				holder.tv_wish_content = (TextView) convertView.findViewById(R.id.tv_wishContent);
				holder.rl_multitudinous = (RelativeLayout) convertView.findViewById(R.id.rl_multitudinous);
				holder.tv_multitudinous_count = (TextView) convertView.findViewById(R.id.tv_multitudinous_count);
				holder.iv_praise = (ImageView) convertView.findViewById(R.id.iv_praise);
				holder.tv_wishPrice = (TextView) convertView.findViewById(R.id.tv_wish_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_wish_content.setText(friendsListData.get(position).get("wishTxt").toString());
			holder.tv_userName.setText(friendsListData.get(position).get("nickName").toString());

			String type = friendsListData.get(position).get("type").toString();
			// A price is shown only for types "3" and "4"; the text is cleared otherwise, since
			// cells are reused.
			if(type.equals("3") || type.equals("4")){
				double d = Double.parseDouble(friendsListData.get(position).get("price").toString());
				holder.tv_wishPrice.setText("￥ " + TypeConversionTools.DoubleToStringSmart(d));
			}else{
				holder.tv_wishPrice.setText("");
			}
			
			// isFavour "1" shows the filled praise icon, anything else the empty one.
			String isFavour = friendsListData.get(position).get("isFavour").toString();
			if (isFavour != null && isFavour.equals("1")) {
				holder.iv_praise.setImageResource(R.drawable.icon_click_praise);
			} else {
				holder.iv_praise.setImageResource(R.drawable.icon_click_praise_no);
			}
			
			String status = friendsListData.get(position).get("status").toString();
			// isMultitudinous "0" hides the group area; otherwise the counts are written only when
			// status is not "3" or "4".
			if(friendsListData.get(position).get("isMultitudinous").toString().equals("0")){
				holder.rl_multitudinous.setVisibility(View.GONE);
			}else{
				holder.rl_multitudinous.setVisibility(View.VISIBLE);
				if(!status.equals("3") && !status.equals("4")){
					int multitudinousCounted = Integer.parseInt(friendsListData.get(position).get("multitudinousCounted").toString());
					int multitudinousCount = Integer.parseInt(friendsListData.get(position).get("multitudinousCount").toString());
					holder.tv_multitudinous_count.setText(multitudinousCounted + "/" + multitudinousCount);
				}
			}
			
			// Shows how long ago lastUpdateTime was, in the largest fitting unit. Example: 10 days
			// is 864,000,000 ms, past the 604,800,000 ms week limit but under 2,592,000,000, so it
			// shows 864,000,000 / 604,800,000 = 1 week.
			try {
				String lastUpdateTime = friendsListData.get(position).get("lastUpdateTime").toString();
				String wishTime = lastUpdateTime;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				long wishTimeMillis = sdf.parse(wishTime).getTime();
				long curTimeMillis = System.currentTimeMillis();
				long time = (curTimeMillis - wishTimeMillis);
				if (time < 1000 * 60) {
					holder.tv_wishDate.setText("1分钟前");
				} else if (time < 1000 * 60 * 60) {
					holder.tv_wishDate.setText((int) (time / (1000 * 60)) + "分钟前");
				} else if (time < 1000 * 60 * 60 * 24) {
					holder.tv_wishDate.setText((int) (time / (1000 * 60 * 60)) + "小时前");
				} else if (time < 1000 * 60 * 60 * 24 * 7) {
					holder.tv_wishDate.setText((int) (time / (1000 * 60 * 60 * 24)) + "天前");
				} else if (time < 2592000000L) {
					holder.tv_wishDate.setText((int) (time / (1000 * 60 * 60 * 24 * 7)) + "周前");
				} else {
					holder.tv_wishDate.setText((int) (time / 2592000000L) + "月前");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty thumbImg or headImg uses a fixed icon instead of a network load.
			if(!TextUtils.isEmpty(friendsListData.get(position).get("thumbImg").toString())){
				bitmapUtils.display(holder.iv_wish_img, friendsListData.get(position).get("thumbImg").toString(), getConfig(R.drawable.icon_loading_default));
			} else {
				holder.iv_wish_img.setImageResource(R.drawable.icon_wish_nopic);
			}
			if(!TextUtils.isEmpty(friendsListData.get(position).get("headImg").toString())){
				bitmapUtils.display(holder.iv_head, friendsListData.get(position).get("headImg").toString(), getHeadConfig(R.drawable.icon_quan_head));
			} else {
				holder.iv_head.setImageResource(R.drawable.icon_quan_head);
			}
			
			// The listener is replaced on every bind so a reused cell reports its current
			// position.
			holder.iv_praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = myHandler.obtainMessage(WHAT_PRAISE);
					msg.arg1 = position;
					myHandler.sendMessage(msg);
				}
			});
			
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_wish_img;
			private TextView tv_wish_content;
			private TextView tv_userName;
			private ImageView iv_head;
			private TextView tv_wishDate;
			private RelativeLayout rl_multitudinous;
			private TextView tv_multitudinous_count;
			private ImageView iv_praise;
			private TextView tv_wishPrice;
		}
		
		/**
		 * A separate cache from getConfig so head images get their own placeholder; the first
		 * imgId given is the one kept.
		 */
		public BitmapDisplayConfig getHeadConfig(int imgId) {
			if (this.config2 == null) {
				this.config2 = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				this.config2.setLoadingDrawable(defaultDraw);
				this.config2.setLoadFailedDrawable(defaultDraw);
			}
			return this.config2;
		}
		
		public BitmapDisplayConfig getConfig(int imgId) {
			if (this.config == null) {
				this.config = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				this.config.setLoadingDrawable(defaultDraw);
				this.config.setLoadFailedDrawable(defaultDraw);
			}
			return this.config;
		}

	}

	/**
	 * 展示照片或写一封信界面
	 */
	@SuppressWarnings("deprecation")
	private void showTakePicPop() {
		// The popup is built only once; its buttons are routed to this fragment's onClick, which
		// dismisses it after each choice.
		if (pop == null) {
			pop = new PopupWindow(mContext);
			View mMenuView = ((LayoutInflater) mContext.getSystemService("layout_inflater")).inflate(R.layout.pop_take_pic, null);
			Button btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
			Button btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
			Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);

			mMenuView.findViewById(R.id.btn_wirte).setOnClickListener(this);
			mMenuView.findViewById(R.id.view_dismiss).setOnClickListener(this);

			btn_cancel.setOnClickListener(this);
			btn_pick_photo.setOnClickListener(this);
			btn_take_photo.setOnClickListener(this);
			// 设置弹出窗体的View
			pop.setContentView(mMenuView);
			// 设置弹出窗体的宽
			pop.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			pop.setFocusable(true);
			// 设置弹出窗体动画效果
			pop.setAnimationStyle(R.style.PopupAnimation);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(Color.argb(50, 0, 0, 0));
			// 设置弹出窗体的背景
			pop.setBackgroundDrawable(dw);
		}
		// Shown at the bottom of the view with id main, centered horizontally.
		pop.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/**
	 * 提交礼物心愿
	 */
	private void startCommitGoodsWishThread(HashMap<String, Object> data) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("type", 4);
			jo.put("fromWishId", data.get("wishId").toString());
			jo.put("wishTxt", data.get("wishTxt").toString());
			jo.put("sceneId", "1");
			jo.put("visibleRange", "1");
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			
			MyLog.d(jo.toString());
			
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			
			isAddWish = true;
			isPraise = false;
			isDelete = false;
			showLoadingDialog();
			new Thread(new RequestRunnable(myHandler, "http://gift.example/api/memberWish/addGoods", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Labels indexed by the visibleRange number of a row in WishListAdapter; only 0, 1 and 2 have
	 * a label.
	 */
	private String[] visibleRangeArr = {"仅自己","全部公开","部分公开"};
	
}
