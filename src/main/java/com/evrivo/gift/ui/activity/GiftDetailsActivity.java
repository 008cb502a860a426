/*
 * Loads and displays the details of one received gift, then offers actions on it: distribution,
 * coin exchange, sending it on to friends, and viewing the underlying goods. setViewOrDate reads
 * giftId and giftReceiverId from the "data" extra and starts an encrypted request on a background
 * thread. myHandler receives the reply and stores the decoded map in giftDetails. When returnCode
 * is "0" it calls setContent, which fills the name, sender rows, message rows and picture list.
 * showAdvInfo then builds the image gallery and its indicator dots. The action buttons forward
 * giftDetails and giftReceiverId, so they carry the loaded data only after a successful response.
 */
package com.evrivo.gift.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.version_2_0.activity.ExchangeCoinsActivity;
import com.evrivo.gift.ui.version_2_0.activity.StorageSendFriendsActivity;
import com.evrivo.gift.ui.version_2_0.widget.CircleImageView;
import com.evrivo.gift.ui.widget.AdvGallery;
import com.evrivo.gift.ui.widget.AdvImageAdapter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 送出宝贝详情
 * 
 */
public class GiftDetailsActivity extends BaseActivity {

	/** 参数 */
	private String goodsId;
	/**
	 * Both come from the incoming "data" map and are trimmed before use; they identify the gift in
	 * the detail request.
	 */
	private String giftId, giftReceiverId;
	/**
	 * Decoded response; null until the handler receives one, and passed whole to the follow-up
	 * screens.
	 */
	private HashMap<String, Object> giftDetails;
	/**
	 * Picture URLs collected by setContent and shown by the gallery.
	 */
	private ArrayList<String> advImgs;

	/** 控件 */
	private TextView tv_giftName, tv_gift_specifications, tv_goods_info;
	private LinearLayout ll_senderList, ll_senderMessageList;
	private Button btn_distribution;
	private LinearLayout mIndicatorLayout;
	private ProgressBar mAdProgress;
	private AdvGallery mAdvGallery;

	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;
	/** 适配器 */
	private AdvImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_gift_details);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		intent = getIntent();
		setTitleText("宝贝详情");
		bundle = intent.getExtras();

		mIndicatorLayout = (LinearLayout) findViewById(R.id.adv_indicator);
		mAdProgress = (ProgressBar) findViewById(R.id.adv_progress);
		mAdProgress.setVisibility(View.GONE);

		mAdvGallery = (AdvGallery) findViewById(R.id.adv_gallery);
		// A spacing of -1 makes neighbouring gallery images overlap by one pixel, so no gap shows
		// between them.
		mAdvGallery.setSpacing(-1);

		btn_distribution = (Button) findViewById(R.id.btn_confirm);
		tv_giftName = (TextView) findViewById(R.id.tv_giftName);
		tv_gift_specifications = (TextView) findViewById(R.id.tv_gift_specifications);
		ll_senderList = (LinearLayout) findViewById(R.id.ll_senderList);
		ll_senderMessageList = (LinearLayout) findViewById(R.id.ll_senderMessageList);

		btn_distribution.setText("配送");
		btn_distribution.setOnClickListener(this);
		findViewById(R.id.tv_gift_info).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_exchange).setOnClickListener(this);

		advImgs = new ArrayList<String>();
		// The detail request is sent only when the extras contain a "data" map; otherwise the
		// screen stays empty.
		if (bundle != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> giftInfo = ((HashMap<String, Object>) bundle.getSerializable("data"));
			if (giftInfo != null) {
				giftId = giftInfo.get("giftId").toString().trim();
				giftReceiverId = giftInfo.get("giftReceiverId").toString().trim();
				startDataThread();
			}
		}
		// Created after the request starts. The reply is handled on this thread's looper, so it
		// can only be processed after this method returns and bitmapUtils has been set.
		bitmapUtils = new BitmapUtils(act);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			bundle = new Bundle();
			bundle.putSerializable("giftDetails", giftDetails);
			bundle.putString("giftReceiverId", giftReceiverId);
			NextPage(DistributionActivity.class, bundle, false);
			break;
		case R.id.btn_exchange:
			bundle = new Bundle();
			bundle.putSerializable("giftDetails", giftDetails);
			bundle.putString("giftReceiverId", giftReceiverId);
			NextPage(ExchangeCoinsActivity.class, bundle, false);
			break;
		case R.id.btn_send:
			bundle = new Bundle();
			// Same payload as the other two actions, plus a flag telling the target screen it was
			// opened from gift details.
			bundle.putBoolean("isGiftDetails", true);
			bundle.putSerializable("giftDetails", giftDetails);
			bundle.putString("giftReceiverId", giftReceiverId);
			NextPage(StorageSendFriendsActivity.class, bundle, false);
			break;
		case R.id.tv_gift_info:
			intent = new Intent(mContext, GoodsDetailsActivity.class);
			Bundle bundle = new Bundle();
			// goodsId is filled by setContent, so it is null if the details have not loaded yet.
			bundle.putString("goodsId", goodsId);
			intent.putExtras(bundle);
			mContext.startActivity(intent);

			break;
		}
	}

	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					giftDetails = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (giftDetails != null) {
						// Only a returnCode of "0" is rendered; any other code shows returnDesc
						// when the server supplied one.
						if ("0".equals(giftDetails.get("returnCode").toString())) {
							setContent(giftDetails);
						} else {
							String desc = (String) giftDetails.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						// A null decode result is reported with the network-error message.
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 20:
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 18:
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			}
		}
	};

	/**
	 * 显示宝贝详情
	 * 
	 * @param info
	 */
	@SuppressWarnings("unchecked")
	private void setContent(HashMap<String, Object> info) {
		// Fills the views from the decoded map. LIST, messageList and picList must be present and
		// non-null, and each row needs its keys, because every value is read with toString().
		tv_giftName.setText(info.get("giftName").toString());
		tv_gift_specifications.setText(info.get("giftSpecificity") == null ? "" : info.get("giftSpecificity").toString());
		goodsId = info.get("goodsId").toString();

		// Each LIST entry inflates one sender row appended to ll_senderList. Rows are added, never
		// cleared, so a second call would duplicate them.
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) info.get("LIST");
		for (int i = 0; i < list.size(); i++) {
			View v = getLayoutInflater().inflate(R.layout.layout_gift_send_item, null);
			TextView tv_gift_sender = (TextView) v.findViewById(R.id.tv_gift_sender);
			TextView tv_gift_date = (TextView) v.findViewById(R.id.tv_gift_date);
			TextView tv_gift_num = (TextView) v.findViewById(R.id.tv_gift_num);
			TextView tv_gift_price = (TextView) v.findViewById(R.id.tv_gift_price);
			tv_gift_price.setTextColor(getResources().getColor(R.color.word_green));

			tv_gift_num.setText("X " + list.get(i).get("count").toString());
			// A missing price displays as zero.
			double d = 0.00;
			if (list.get(i).get("giftPrice") != null) {
				d = Double.parseDouble(list.get(i).get("giftPrice").toString());
			}

			tv_gift_price.setText("￥ " + TypeConversionTools.DoubleToString(d));

			// senderTime is expected as "yyyy-MM-dd HH:mm:ss" and is reformatted through DateUtil.
			// A parse failure is caught and leaves the date text unset.
			try {
				String senderTime = list.get(i).get("senderTime").toString();
				if (senderTime != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					tv_gift_date.setText(DateUtil.dateToStrLong(sdf.parse(senderTime)));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Final so the click listener below can capture it.
			final String wishId = list.get(i).get("wishId").toString();
			// A group-bought gift ("1") turns the sender green and makes it open
			// MultitudinousActivity with this row's wishId added to the current bundle.
			if (list.get(i).get("isMultitudinous").toString().equals("1")) {
				tv_gift_sender.setTextColor(res.getColor(R.color.word_green));
				tv_gift_sender.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bundle.putString("wishId", wishId);
						NextPage(MultitudinousActivity.class, bundle, false);
					}
				});
			}

			// isSelf takes priority. For example, isSelf "0" with isMultitudinous "0" shows the
			// sender's name followed by " 送的", while isMultitudinous "1" shows "找人买的 ".
			if (list.get(i).get("isSelf").toString().equals("1")) {
				tv_gift_sender.setText("自己买的 ");
			} else {
				if (list.get(i).get("isMultitudinous").toString().equals("0")) {
					tv_gift_sender.setText(list.get(i).get("sender").toString() + " 送的");
				} else {
					tv_gift_sender.setText("找人买的 ");
				}
			}
			ll_senderList.addView(v);
		}
		ArrayList<HashMap<String, Object>> messageList = (ArrayList<HashMap<String, Object>>) info.get("messageList");
		for (int i = 0; i < messageList.size(); i++) {
			View v = getLayoutInflater().inflate(R.layout.layout_send_message_item, null);
			CircleImageView civ_headImg = (CircleImageView) v.findViewById(R.id.civ_headImg);
			TextView tv_senderName = (TextView) v.findViewById(R.id.tv_senderName);
			TextView tv_senderMessage = (TextView) v.findViewById(R.id.tv_senderMessage);
			// An empty headImg shows the default avatar; otherwise the image loads with that same
			// avatar as its loading and failure image.
			if (TextUtils.isEmpty(messageList.get(i).get("headImg").toString())) {
				civ_headImg.setImageResource(R.drawable.icon_quan_head);
			} else {
				bitmapUtils.display(civ_headImg, messageList.get(i).get("headImg").toString(), getConfig(R.drawable.icon_quan_head));
			}
			tv_senderName.setText(messageList.get(i).get("nickName").toString());
			tv_senderMessage.setText(messageList.get(i).get("message").toString());
			ll_senderMessageList.addView(v);
		}

		// Only the picNormal URL of each picture is kept.
		ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) info.get("picList");
		for (int i = 0; i < picList.size(); i++) {
			advImgs.add(picList.get(i).get("picNormal").toString());
		}
		showAdvInfo();
	}

	/**
	 * 初始化广告
	 */
	private void showAdvInfo() {
		// Rebuilds one indicator dot per image, with the first one black to match the gallery's
		// starting item. The dot row is cleared first so repeated calls do not stack dots.
		int size = advImgs.size();
		ArrayList<String> paths = new ArrayList<String>();

		mAdProgress.setVisibility(View.GONE);
		mIndicatorLayout.removeAllViews();
		int padding = getResources().getDimensionPixelSize(R.dimen.dp_6);
		for (int i = 0; i < size; i++) {
			paths.add(advImgs.get(i));
			ImageView img = new ImageView(mContext);
			img.setPadding(0, 0, padding, 0);
			if (i == 0) {
				img.setImageResource(R.drawable.dot_black);
			} else {
				img.setImageResource(R.drawable.dot_gray);
			}
			mIndicatorLayout.addView(img);
		}

		mAdvGallery.boundEvent();
		mAdvGallery.registCallback(itemSelectedCallback);

		// The adapter is created once and refreshed with the new path list afterwards.
		if (adapter == null) {
			adapter = new AdvImageAdapter(mContext, paths);
			mAdvGallery.setDataAdataper(adapter);
		} else {
			adapter.refreshData(paths);
		}
	}

	/**
	 * On each selection every dot is reset to gray and only the dot at position is set to black.
	 * position must be below the number of dots created by showAdvInfo.
	 */
	private AdvGallery.IOnItemCallback itemSelectedCallback = new AdvGallery.IOnItemCallback() {
		@Override
		public void onItemSelected(int position) {
			for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
				((ImageView) mIndicatorLayout.getChildAt(i)).setImageResource(R.drawable.dot_gray);
			}
			((ImageView) mIndicatorLayout.getChildAt(position)).setImageResource(R.drawable.dot_black);
		}

		@Override
		public void onItemClick(int position) {
		}
	};

	/**
	 * 获取详情
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("giftId", giftId);
			jo.put("giftReceiverId", giftReceiverId);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://shop.example/api/gifts/detailNew", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one config the first time and caches it, so later calls return it unchanged whatever
	 * imgId they pass. For example, a call with a different drawable id still gets the first
	 * call's placeholder.
	 */
	public BitmapDisplayConfig getConfig(int imgId) {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable defaultDraw = act.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);
			config.setLoadFailedDrawable(defaultDraw);
		}
		return config;
	}
}
