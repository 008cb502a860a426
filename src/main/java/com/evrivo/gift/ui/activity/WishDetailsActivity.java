/*
 * Shows one wish and its comments in a single list whose row 0 is the wish header and whose other
 * rows are the comments, and lets the user favour it, comment or reply, or finish or help complete
 * it. Every request is built by startDataThread or startCommitThread: a JSON payload is
 * Des3-encoded, URL-encoded, and sent on a new thread through RequestRunnable, which reports back
 * to myHandler. The flags isDetails, isParise, isComment and isClose record which request is in
 * flight, so the handler knows what a success reply means; they assume one request at a time.
 * Binding the header row copies status, type, counts and isFavour from wishData into activity
 * fields, and onClick and startDataThread later read those fields.
 */
package com.evrivo.gift.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.evrivo.gift.ui.widget.KeyboardLayout;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心愿详情界面
 *
 */
public class WishDetailsActivity extends BaseActivity {

	/**
	 * Read from the "wishId" launch extra and added to every request payload whenever it is
	 * non-null.
	 */
	private String wishId;
	/**
	 * Read from the "isMine" launch extra; it decides which button actions and labels the owner
	 * sees versus a visitor.
	 */
	private Boolean isMine;
	private ListView lv;
	/**
	 * These request flags are read by myHandler in a fixed order: isParise first, then isClose,
	 * then isComment, and otherwise the reply is treated as wish detail data.
	 */
	private boolean isComment = false;
	private boolean isParise = false;
	private boolean isCommentList = false;
	private boolean isClose = false;
	/**
	 * When true, startDataThread adds "type": 1 to the payload. It is set before every detail
	 * fetch.
	 */
	private boolean isDetails = false;
	private WishDetailsAdapter adapter;
	/**
	 * Holds the whole decoded detail reply. It is replaced on each detail success and changed in
	 * place after a favour toggle.
	 */
	private HashMap<String, Object> wishData;
	/**
	 * Taken from the reply's "commentList". List row n shows element n-1, because row 0 is the
	 * header.
	 */
	private ArrayList<HashMap<String, Object>> commentList;
	/**
	 * Like type, payCount, count, finishTime, closeTime and isFavour, this is only filled by
	 * initTypeOne when the header row is bound.
	 */
	private String status;
	private String type;
	/** 已众筹的数量 **/
	private int payCount;
	/** 众筹的总数量 **/
	private int count;
	/**
	 * Both times are parsed with the pattern "yyyy-MM-dd HH:mm:ss" to build relative-time text.
	 */
	private String finishTime;
	private String closeTime;
	/**
	 * "1" means the current member has favoured the wish, and the icon is drawn selected. The
	 * value flips after a favour request succeeds.
	 */
	private String isFavour;
	/**
	 * Parsed with Boolean.valueOf, so any text other than "true" (ignoring case) gives false.
	 */
	private boolean isMultitudinous;
	/** 被点赞的总数量 **/
	private long favourCount;
	/**
	 * Reports soft keyboard show and hide events, which drive the visibility of the comment bar.
	 */
	private KeyboardLayout rl_keyboardLayout;
	/**
	 * Holds btn_complete. initTypeOne sets its visibility and sets the button label from status,
	 * type and isMine.
	 */
	private RelativeLayout rl_bottom;
	private Button btn_complete;
	private RelativeLayout rl_comment;
	private EditText et_comment_content;
	/**软键盘管理类 **/
	private InputMethodManager imm;
	private Button btn_send;
	/**
	 * Empty for a top-level comment, or the commenter's id after a comment row is tapped.
	 * startCommitThread sends it only when it is non-empty.
	 */
	private String replyMemberId;
	/**
	 * Built lazily on the first call to showCloseWishDialog and reused on later calls.
	 */
	private AlertDialog.Builder closeWishBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_details);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("心愿详情");
		intent = getIntent();
		if (intent != null) {
			// bundle is the same object that onClick later fills and passes to the next page, so
			// the launch extras (wishId, isMine) travel along with it.
			bundle = intent.getExtras();
			if (bundle != null) {
				wishId = bundle.getString("wishId");
				isMine = bundle.getBoolean("isMine");
			}
		}
		lv = (ListView) findViewById(R.id.lv_wish_details);
		rl_keyboardLayout = (KeyboardLayout) findViewById(R.id.rl_keyboardLayout);
		btn_complete = (Button) findViewById(R.id.btn_confirm);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		rl_comment = (RelativeLayout) findViewById(R.id.rl_comment);
		et_comment_content = (EditText) findViewById(R.id.et_comment_content);
		btn_send = (Button) findViewById(R.id.btn_send);

		btn_complete.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		// 获得软键盘系统
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		//添加弹出、收回键盘监听事件
		rl_keyboardLayout.setOnKeyboardStateListener(new KeyboardLayout.OnKeyboardStateChangeListener() {

			@Override
			public void onKeyBoardStateChange(int state) {
				// The comment bar is visible only while the keyboard is up, so closing the
				// keyboard also hides the bar.
				switch (state) {
				// 键盘弹出
				case KeyboardLayout.KEYBOARD_STATE_SHOW:
					rl_comment.setVisibility(View.VISIBLE);
					break;
				// 键盘收起
				case KeyboardLayout.KEYBOARD_STATE_HIDE:
					rl_comment.setVisibility(View.GONE);
					break;
				}
			}

		});
		//点击评论列表
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is the wish header, so it has no comment to reply to. Comment rows are
				// offset by one: tapping row 3 reads commentList index 2.
				if (position == 0) {
					return;
				}
				// Stores the reply target for the next send and shows the commenter's nickname in
				// the hint.
				replyMemberId = commentList.get(position -1).get("commentMemberId").toString();
				et_comment_content.setHint("回复" + commentList.get(position - 1).get("memberNickName") + ":      (限50字)");
				// toggleSoftInput flips the keyboard state. It is only called while the bar is
				// hidden, which means the keyboard is down, so tapping again while typing does not
				// close the keyboard.
				if (rl_comment.getVisibility() == View.GONE) {
					rl_comment.setVisibility(View.VISIBLE);
					et_comment_content.requestFocus();
					et_comment_content.setFocusable(true);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

		});
		isDetails = true;
		startDataThread("http://api.example/api/memberWish/detail");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		//完成心愿
		case R.id.btn_confirm:
			// For the owner, a crowdfunded wish with status "4" opens CompleteMoneyActivity with
			// the full wishData. A plain wish with status "0" asks for confirmation through
			// showCloseWishDialog first. Other combinations do nothing here.
			if (isMine) {
				if (isMultitudinous) {
					if (status.equals("4")) {
						bundle.putSerializable("wishDetails", wishData);
						NextPage(CompleteMoneyActivity.class, bundle, false);
					}
				} else {
					if (status.equals("0")) {
						showCloseWishDialog();
					}
				}
			} else if ("4".equals(type) && "0".equals(status)) {
				// 礼TA: 帮好友完成商品心愿
				bundle.putString("goodsId", wishData.get("goodsId").toString());
				bundle.putString("productId", wishData.get("productId").toString());
				bundle.putBoolean("isMultitudinous", isMultitudinous);
				bundle.putString("isPromotion", wishData.get("isPromotion").toString());
				bundle.putBoolean("isBuy", !isMultitudinous);
				bundle.putSerializable("wishDetails", wishData);
				NextPage(WishHelpActivity.class, bundle, false);
			}
			break;
		//发送评论
		case R.id.btn_send:
			/*
			 * 输入法状态未指定(为0)时,改为隐藏输入法
			 */
			if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			// startCommitThread sets its own request flags, so none are set here.
			startCommitThread(replyMemberId, et_comment_content.getText().toString());
			break;
		//点赞
		case R.id.ll_praise:
			// The flag must be set before the call. It makes the payload carry the inverted
			// isFavour value, and it routes the reply to the toggle branch in myHandler.
			isParise = true;
			startDataThread("http://api.example/api/memberWish/favour");
			break;
		//多人集资
		case R.id.ll_multitudinous:
			if (isMine) {

			}
			break;
		//评论
		case R.id.iv_comment:
			// A top-level comment clears replyMemberId, so no replyMemberId field is sent.
			et_comment_content.setHint("评论:      (限50字)");
			replyMemberId = "";
			rl_comment.setVisibility(View.VISIBLE);
			et_comment_content.requestFocus();
			et_comment_content.setFocusable(true);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}
	}

	/**
	 * Created on the activity's thread, so replies are handled there. msg.what 17 carries the
	 * reply body; 18 and 20 carry message text to show; 19 shows a server error. Both loading
	 * dialogs are dismissed first, whichever request finished.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String desc = null;
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			// 请求成功
			case 17:
				String data = msg.obj.toString();
				if (TextUtils.isEmpty(data)) {
					break;
				}
				MyLog.d(data);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
				if (contentMap != null) {
					// A returnCode of "0" counts as success. Any other code shows returnDesc when
					// the server sent one.
					if ("0".equals(contentMap.get("returnCode")
							.toString())) {
						if (isParise) {
							isClose = false;
							isComment = false;
							isCommentList = false;
							isParise = false;
							isDetails = false;
							// The favour state is toggled locally instead of refetched. For
							// example, isFavour "1" with favourCount 5 becomes "0" and 4, and both
							// are written back into wishData, because initTypeOne re-reads
							// favourCount from wishData on every bind.
							if (isFavour.endsWith("1")) {
								isFavour = "0";
								showMsg("取消赞成功");
								favourCount--;
							} else {
								isFavour = "1";
								showMsg("赞成功");
								favourCount++;
							}
							wishData.put("isFavour", isFavour);
							wishData.put("favourCount", favourCount);
							adapter.notifyDataSetChanged();
						} else if (isClose) {
							isClose = false;
							isComment = false;
							isCommentList = false;
							isParise = false;
							isDetails = false;
							finish();
						} else if (isComment) {
							isClose = false;
							isComment = false;
							isParise = false;
							isCommentList = false;
							isDetails = true;
							startDataThread("http://api.example/api/memberWish/detail");
							showMsg("评论成功!");
							et_comment_content.setText("");
						} else {
							isDetails = false;
							wishData = contentMap;
							commentList = (ArrayList<HashMap<String, Object>>) contentMap
									.get("commentList");
							if (adapter == null) {
								adapter = new WishDetailsAdapter(act);
								lv.setAdapter(adapter);
							}
							adapter.notifyDataSetChanged();
						}
						return ;
					} else {
						desc = (String) contentMap.get("returnDesc");
						if (desc != null) {
							showMsg(desc);
						}
					}
				} else {
					showMsg(R.string.request_error_net);
					return;
				}
				break;
			// 请求失败
			case 18:
				desc = (String) msg.obj;
				showMsg(desc);
				break;
			// 服务器错误
			case 19:
				showMsg(R.string.request_error_server);
				break;
			// 网络错误
			case 20:
				String e = (String) msg.obj;
				showMsg(e);
				break;
			}
		}
	};

	/**
	 * 开始请求心愿详情数据线程
	 * @param url
	 */
	private void startDataThread (String url) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			if (wishId != null) {
				jo.put("wishId", wishId);
			}
			if (isDetails) {
				jo.put("type", 1);
			}
			if (isParise) {
				if (isFavour.equals("1")) {
					jo.put("isFavour", "0");
				} else {
					jo.put("isFavour", "1");
				}
			}
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			// The JSON text is Des3-encoded, then URL-encoded as UTF-8 and sent as "param",
			// together with origin "2" and the app version name.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Shown before the thread starts. myHandler dismisses it when any reply arrives.
			showDialog();
			// Each call starts a fresh thread. Earlier requests are not cancelled.
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始评论提交数据线程
	 * @param replyMemberId
	 * @param comment
	 */
	private void startCommitThread (String replyMemberId, String comment) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			if (wishId != null) {
				jo.put("wishId", wishId);
			}
			if (!TextUtils.isEmpty(replyMemberId)) {
				jo.put("replyMemberId", replyMemberId);
			}
			jo.put("comment",comment);
			jo.put("type", 1);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showCommitLoadingDialog("评论中...");
			isComment = true;
			isParise = false;
			isCommentList = false;
			isDetails = false;
			isClose = false;
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/wishComment/add", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设置集资进度
	private void setRaiseProgress(View iv, String status, int payCount, int Count) {
		double baifenbi = (double) payCount / Count;
		BigDecimal bigDecimal = new BigDecimal(baifenbi);

		double result = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		if (status.equals("4") || status.equals("3")) {
			if (payCount == 0) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail);
			} else if (payCount >= Count) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_10);
			} else if (result < 0.1){
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail);
			} else if (result < 0.2) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_1);
			} else if (result < 0.3) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_2);
			} else if (result < 0.4) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_3);
			} else if (result < 0.5) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_4);
			} else if (result < 0.6) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_5);
			} else if (result < 0.7){
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_6);
			} else if (result < 0.8) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_7);
			} else if (result < 0.9) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_8);
			} else {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_fail_9);
			}
		} else {
			if (payCount == 0) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar);
			} else if (payCount >= Count) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_10);
			} else if (result < 0.1){
				iv.setBackgroundResource(R.drawable.icon_wish_bar);
			} else if (result < 0.2) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_1);
			} else if (result < 0.3) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_2);
			} else if (result < 0.4) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_3);
			} else if (result < 0.5) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_4);
			} else if (result < 0.6) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_5);
			} else if (result < 0.7){
				iv.setBackgroundResource(R.drawable.icon_wish_bar_6);
			} else if (result < 0.8) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_7);
			} else if (result < 0.9) {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_8);
			} else {
				iv.setBackgroundResource(R.drawable.icon_wish_bar_9);
			}
		}
	}

	/**
	 * 完成心愿提示dialog
	 */
	private void showCloseWishDialog() {
		if (closeWishBuilder == null) {
			closeWishBuilder = new AlertDialog.Builder(mContext);
			closeWishBuilder.setMessage("确认完成心愿吗?");
			closeWishBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					isClose = true;
					startDataThread("http://api.example/api/memberWish/finish");
					return ;
				}
			});
			closeWishBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return ;
				}
			});
			closeWishBuilder.create().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		closeWishBuilder.show();
	}

	/**
	 * Row 0 is the wish header and rows 1 to n are comments. Two view types keep recycled header
	 * and comment layouts apart.
	 */
	private class WishDetailsAdapter extends BaseAdapter {
		protected LayoutInflater layoutInflater;
		private BitmapUtils bitmapUtils;
		private final int TYPE_ONE = 0;
		private final int TYPE_TWO  = 1;
		private final int TYPE_COUNT = 2;

		protected WishDetailsAdapter(BaseActivity act) {
			bitmapUtils = new BitmapUtils(act);
			layoutInflater = act.getLayoutInflater();
		}

		@Override
		public int getItemViewType(final int position) {
			if (position == 0) {
				return TYPE_ONE;
			} else {
				return TYPE_TWO;
			}
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		/**
		 * Each holder is cached in its row's tag. The header row re-registers the activity as
		 * click listener on every bind, but fills its views only once wishData exists.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			ViewHolderComment holderComment = null;
			final int type = getItemViewType(position);
			if (convertView == null) {
				switch (type) {
				case TYPE_ONE:
					holder = new ViewHolder();
					convertView = layoutInflater.inflate(
							R.layout.layout_wish_details, null);
					holder.iv_wishImg = (ImageView) convertView
							.findViewById(R.id.iv_wishImg);
					holder.tv_wishTxt = (TextView) convertView
							.findViewById(R.id.tv_wishTxt);
					holder.tv_wishContent = (TextView) convertView
							.findViewById(R.id.tv_wishContent);
					holder.tv_wishDate = (TextView) convertView
							.findViewById(R.id.tv_wishDate);
					holder.tv_wishPrice = (TextView) convertView
							.findViewById(R.id.tv_wishPrice);
					holder.tv_wish_multitudinous = (TextView) convertView
							.findViewById(R.id.tv_wish_multitudinous);
					holder.ll_multitudinous = (LinearLayout) convertView
							.findViewById(R.id.ll_multitudinous);

					holder.tv_eager = (TextView) convertView
							.findViewById(R.id.tv_eager);
					holder.tv_praise = (TextView) convertView
							.findViewById(R.id.tv_praise);
					holder.iv_praise = (ImageView) convertView
							.findViewById(R.id.iv_praise);
					holder.iv_comment = (ImageView) convertView
							.findViewById(R.id.iv_comment);
					holder.ll_praise = (LinearLayout) convertView
							.findViewById(R.id.ll_praise);
					holder.ll_eager = (LinearLayout) convertView
							.findViewById(R.id.ll_eager);

					convertView.setTag(holder);
					break;
				case TYPE_TWO:
					holderComment = new ViewHolderComment();
					convertView = layoutInflater.inflate(R.layout.adapter_comment_list, null);
					holderComment.tv_commentName = (TextView) convertView.findViewById(R.id.tv_comment_name);
					holderComment.tv_commentDate = (TextView) convertView.findViewById(R.id.tv_comment_date);
					holderComment.tv_commentContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
					holderComment.iv_commentHead = (ImageView) convertView.findViewById(R.id.iv_comment_head);
					convertView.setTag(holderComment);
					break;
				}
			} else {
				switch (type) {
				case TYPE_ONE:
					holder = (ViewHolder) convertView.getTag();
					break;
				case TYPE_TWO:
					holderComment = (ViewHolderComment) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case TYPE_ONE:
				holder.ll_eager.setOnClickListener(WishDetailsActivity.this);
				holder.ll_praise.setOnClickListener(WishDetailsActivity.this);
				holder.iv_comment.setOnClickListener(WishDetailsActivity.this);
				if (wishData != null) {
					initTypeOne(holder);
				}
				break;
			case TYPE_TWO:
				// Comment row n reads commentList index n-1. The nickname, date, comment and reply
				// nickname values must be non-null, or toString throws.
				holderComment.tv_commentName.setText(commentList.get(position -1 ).get("memberNickName").toString());
				holderComment.tv_commentDate.setText(commentList.get(position -1).get("createTime")
						.toString());
				if (!TextUtils.isEmpty(commentList.get(position -1).get("memberHeadImg").toString())) {
					bitmapUtils.display(holderComment.iv_commentHead, commentList.get(position -1).get("memberHeadImg").toString(), getConfig2(R.drawable.icon_quan_head));
				} else {
					holderComment.iv_commentHead.setImageResource(R.drawable.icon_quan_head);
				}
				String replyMemberNickName = commentList.get(position - 1).get("replyMemberNickName").toString();
				String content = commentList.get(position - 1).get("comment").toString();
				// A reply is shown with a two-character prefix before the nickname, so the range
				// from 2 to length+2 passed to setTxtStyle covers exactly the nickname. A
				// 3-character nickname styles characters 2 to 5.
				if (!TextUtils.isEmpty(replyMemberNickName)) {
					String txt = "回复" + replyMemberNickName + ": " + content;
					setTxtStyle(holderComment.tv_commentContent, txt, 2, replyMemberNickName.length() + 2);
				} else {
					holderComment.tv_commentContent.setText(content);
				}
				break;
			}
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_wishImg;
			private TextView tv_wishTxt;
			private TextView tv_wishContent;
			private TextView tv_wishDate;
			private TextView tv_wishPrice;
			private TextView tv_wish_multitudinous;
			private LinearLayout ll_multitudinous;
			private LinearLayout ll_eager;
			private LinearLayout ll_praise;
			private TextView tv_eager;
			private TextView tv_praise;
			private ImageView iv_praise;
			private ImageView iv_comment;
		}

		private class ViewHolderComment {
			private TextView tv_commentName;
			private TextView tv_commentDate;
			private TextView tv_commentContent;
			private ImageView iv_commentHead;
		}

		/**
		 * Copies the server fields into activity fields and fills the header views. The whole body
		 * sits in one try block, so a missing key or a bad number stops binding at that point and
		 * leaves the remaining views as they were.
		 */
		private void initTypeOne (ViewHolder holder) {
			try {
				holder.tv_wishTxt.setText(wishData.get("wishTxt").toString());
				String wishImgUrl = wishData.get("wishImg").toString();
				if (!TextUtils.isEmpty(wishImgUrl)) {
					if (bitmapUtils == null) {
						bitmapUtils = new BitmapUtils(mContext);
					}
					bitmapUtils.display(holder.iv_wishImg, wishImgUrl, getImgConfig(R.drawable.icon_loading_default_wishwall));
				}

				String content = wishData.get("content").toString();

				holder.tv_eager.setText(wishData.get("eager").toString());
				holder.tv_praise.setText(wishData.get("favourCount").toString());
				isMultitudinous = Boolean.valueOf(wishData.get("isMultitudinous").toString());
				status = wishData.get("status").toString();
				type = wishData.get("type").toString();
				payCount = Integer.parseInt(wishData.get("multitudinousCounted").toString());
				count = Integer.parseInt(wishData.get("multitudinousCount").toString());
				finishTime = wishData.get("finishTime").toString();
				closeTime = wishData.get("closeTime").toString();
				isFavour = wishData.get("isFavour").toString();

				if (!TextUtils.isEmpty(content)) {
					holder.tv_wishContent.setText(content);
				} else {
					holder.tv_wishContent.setVisibility(View.GONE);
				}

				// For status "3" or "4", the owner of a status "4" wish sees a fixed message.
				// Everyone else sees an expiry line whose 8-character prefix is followed by
				// closeTime, so the styled range 8 to length+8 covers the date.
				if (status.equals("3") || status.equals("4")) {
					if (status.equals("4") && isMine) {
						holder.tv_wishDate.setText("众筹失败，可3天内补足差额完成心愿");
					} else {
						String t;
						if (isMultitudinous) {
							t = "众筹过期,结束于" + closeTime;
						} else {
							t = "心愿过期,结束于" + closeTime;
						}
						setTxtStyle(holder.tv_wishDate, t, 8, closeTime.length() + 8);
					}
				} else {
					// Status "1" measures from finishTime; all other statuses measure from
					// closeTime. A positive difference lies in the past and gets the suffix.
					// Integer division floors each unit: a 90-minute difference is 5,400,000 ms,
					// which falls under a day and shows 1 hour. An unparseable time leaves
					// contentTime empty.
					String contentTime = "";
					String times ;
					if (status.equals("1")) {
						times = finishTime;
					} else {
						times = closeTime;
					}
					if (!TextUtils.isEmpty(times)) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
							long finishTimeMillis = sdf.parse(times).getTime();
							long curTimeMillis = System.currentTimeMillis();
							long time = curTimeMillis - finishTimeMillis;
							String agoSuffix = "";
							if (time > 0) {
								agoSuffix = "前";
							}
							time = Math.abs(time);
							if (time < 1 * 60 * 1000l) {
								contentTime = time / (1000l) + "秒" + agoSuffix;
							} else if (time < 60 * 60 * 1000l){
								contentTime = time / ( 60 * 1000l) + "分钟" + agoSuffix;
							} else if (time < 24 * 60 * 60 * 1000l) {
								contentTime = time / (60 * 60 * 1000l) + "小时" + agoSuffix;
							} else if (time < 7 * 24 * 60 * 60 * 1000l) {
								contentTime = time / (24 * 60 * 60 * 1000l) + "天" + agoSuffix;
							} else if (time < 30 * 24 * 60 * 60 * 1000l) {
								contentTime = time / (7 * 24 * 60 * 60 * 1000l) + "周" + agoSuffix;
							} else {
								contentTime = time / (30 * 24 * 60 * 60 * 1000l) + "月" + agoSuffix;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// With no closeTime, status "2" shows the in-progress text and every other
					// status shows the long-term text.
					if (TextUtils.isEmpty(closeTime)) {
						if (status.equals("2")) {
							holder.tv_wishDate.setText("心愿正在被实现中");
						} else {
							holder.tv_wishDate.setText("长期有效");
						}
					} else {
						// Each styled start offset matches its prefix length (2 or 4 characters),
						// so only contentTime is styled.
						String txt;
						if (isMultitudinous) {
							txt = "还有" + contentTime + ", 众筹结束";
							setTxtStyle(holder.tv_wishDate, txt, 2, contentTime.length() + 2);
						} else {
							if (status.equals("1")) {
								txt = "心愿已在" + contentTime + "完成";
								setTxtStyle(holder.tv_wishDate, txt, 4, contentTime.length() + 4);
							} else if (status.equals("2")){
								holder.tv_wishDate.setText("心愿正在被实现中");
							} else {
								txt = "剩余时间" + contentTime;
								setTxtStyle(holder.tv_wishDate, txt, 4, contentTime.length() + 4);
							}
						}
					}
				}

				// A price line appears only for type "4". It is labelled as a crowdfunding target
				// or as a goods price.
				if (type.equals("4")) {
					if (isMultitudinous) {
						holder.tv_wishPrice.setText("众筹目标  ￥" + wishData.get("price").toString());
					} else {
						holder.tv_wishPrice.setText("商品价格  ￥" + wishData.get("price").toString());
					}
				} else {
					holder.tv_wishPrice.setVisibility(View.GONE);
				}

				// A crowdfunded wish shows paid/total, with the progress drawable as the text
				// view's background. A non-crowdfunded type "4" wish shows the raise icon only to
				// its owner while status is "0".
				if (isMultitudinous) {
					holder.tv_wish_multitudinous.setText(payCount + "/" + count);
					setRaiseProgress(holder.tv_wish_multitudinous,status,payCount,count);
				} else {
					if (type.equals("4")) {
						if (status.equals("0") && isMine) {
							holder.tv_wish_multitudinous.setText("");
							holder.tv_wish_multitudinous.setBackgroundResource(R.drawable.icon_raise);
						} else {
							holder.ll_multitudinous.setVisibility(View.GONE);
						}
					} else {
						holder.ll_multitudinous.setVisibility(View.GONE);
					}
				}

				// The null check lets binding finish when isFavour has not been set.
				if (isFavour != null && isFavour.equals("1")) {
					holder.iv_praise.setImageResource(R.drawable.icon_wish_praise_selected);
				} else {
					holder.iv_praise.setImageResource(R.drawable.icon_wish_praise);
				}

				// Re-parsed on every bind. This is why the favour handler writes the updated count
				// back into wishData.
				favourCount = Long.parseLong(wishData.get("favourCount").toString());
				holder.tv_praise.setText(favourCount + "");
				holder.tv_eager.setText(wishData.get("eager").toString());

				// The owner sees the bottom button for status "4", and for status "0" on a
				// non-crowdfunded wish. A visitor sees it for status "0", labelled by type. It is
				// hidden in all other cases.
				if (isMine) {
					if (status.equals("4")) {
						rl_bottom.setVisibility(View.VISIBLE);
						btn_complete.setText("补足差额");
					} else if (status.equals("0")) {
						if (!isMultitudinous) {
							rl_bottom.setVisibility(View.VISIBLE);
							btn_complete.setText("完成");
						} else {
							rl_bottom.setVisibility(View.GONE);
						}
					} else {
						rl_bottom.setVisibility(View.GONE);
					}
				} else {
					if (status.equals("0")) {
						rl_bottom.setVisibility(View.VISIBLE);
						if (type.equals("4")) {
							btn_complete.setText("礼TA");
						} else {
							btn_complete.setText("我来完成");
						}
					} else {
						rl_bottom.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each config is built on its first use with that call's image id and returned unchanged
		 * afterwards, even if a later call passes a different id.
		 */
		protected BitmapDisplayConfig config1;
		protected BitmapDisplayConfig config2;


		/**
		 * @param imgId
		 *            默认图
		 */
		protected BitmapDisplayConfig getConfig1(int imgId) {
			if (config1 == null) {
				// 初始化配置信息
				config1 = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				config1.setLoadingDrawable(defaultDraw);
				config1.setLoadFailedDrawable(defaultDraw);
			}
			return config1;
		}

		protected BitmapDisplayConfig getConfig2(int imgId) {
			if (config2 == null) {
				// 初始化配置信息
				config2 = new BitmapDisplayConfig();
				Drawable defaultDraw = act.getResources().getDrawable(imgId);
				config2.setLoadingDrawable(defaultDraw);
				config2.setLoadFailedDrawable(defaultDraw);
			}
			return config2;
		}

		@Override
		public int getCount() {
			// Always at least one row, so the header exists before any data arrives.
			return commentList == null ? 1 : commentList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
