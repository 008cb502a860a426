/*
 * Lets the user ship a received gift: it shows the gift passed in the launching intent, loads the
 * member's saved addresses and posts a delivery order. setViewOrDate fills the product views and
 * calls startDataThread. Both the address-list reply and the order reply come back through
 * myHandler, and the shared isCommitOrder flag tells the handler which one it is reading. An empty
 * address list shows the manual entry form; otherwise the first address fills the address card,
 * and the area picker (request 0) or address picker (request 102) can later replace the province,
 * city and district ids. commitOrderThread checks whichever form is visible, caps the note at 50
 * characters and sends the order with sendNum items, which the plus and minus buttons move within
 * 1 to giftNum.
 */
package com.evrivo.gift.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evrivo.gift.R;
import com.evrivo.gift.db.LabelValueBean;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.version_2_0.activity.AddressSelectActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DistributionActivity extends BaseActivity {
	private LinearLayout ll_addresLayout, ll_no_address;
	private TextView tv_product_count, tv_area, tv_name, tv_address,
			tv_phoneNum, tv_product_price, tv_product_name,
			tv_product_specificity, tv_send_count;
	private EditText et_address, et_consigneeName, et_mobileNum;
	private Button btn_confirm;
	private ImageView iv_product_img, iv_add, iv_reduce;
	private BitmapUtils bitmapUtils;
	/**
	 * Serializable map from the intent's giftDetails extra; its LIST holds the gift entry and its
	 * picList holds the images.
	 */
	private HashMap<String, Object> giftDetails;
	/**
	 * First LIST entry of giftDetails, which supplies the name, the price and the owned count.
	 */
	private HashMap<String, Object> giftInfo;
	/**
	 * Address shown on the card, taken from the list reply or from the address picker; its fields
	 * are sent as consignee data when the card is visible.
	 */
	private HashMap<String, Object> addressInfo;
	private EditText et_leave_message;
	private TextView tv_message_number;
	// 要上传到配送订单的留言
	private String message;
	// 礼物数量，用户去买的礼物的数量
	private int giftNum, sendNum;
	/**
	 * False while the address list request runs and true once an order is sent; the handler reads
	 * it to decide how to treat a returnCode of 0.
	 */
	private boolean isCommitOrder;
	// 用户选择了地区后，API对返回的三个id
	private String provinceId, cityId, districtId;
	private static final int REQUESTCODE_ADDRESS = 19;
	private AlertDialog.Builder messageBuilder;
	/**
	 * Area picker result, where entries 0, 1 and 2 give the province, city and district.
	 */
	private ArrayList<LabelValueBean> selectList;
	/**
	 * Sent with the order; it is reset to an empty string if reading the gift extras throws.
	 */
	private String giftReceiverId;

	/**
	 * Every reply first closes both loading dialogs, then the what code picks the branch: 17
	 * carries the response text, 18 and 20 carry a message string to show, and 19 shows the server
	 * error text.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						// For the address request, a returnCode of 0 means the LIST array decides
						// which form appears.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							if (isCommitOrder) {
								NextPage(GiftHouseActivity.class, true);
							} else {
								@SuppressWarnings("unchecked")
								ArrayList<HashMap<String, Object>> addressList = (ArrayList<HashMap<String, Object>>) contentMap
										.get("LIST");
								// An empty list shows the manual entry form, and a non-empty one
								// shows the card filled from the first address; either way the
								// note section becomes visible.
								if (addressList != null
										&& addressList.size() < 1) {
									ll_no_address.setVisibility(View.VISIBLE);
									findViewById(R.id.ll_leave_message)
											.setVisibility(View.VISIBLE);
								} else {
									ll_addresLayout.setVisibility(View.VISIBLE);
									findViewById(R.id.ll_leave_message)
											.setVisibility(View.VISIBLE);
									addressInfo = addressList.get(0);
									setContent(addressInfo);
								}
							}
							if (isCommitOrder) {
								showMsg("配送成功！");
							}

						} else {
							// Any other returnCode shows returnDesc when the server sent one.
							String desc = (String) contentMap
									.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						// A reply the parser could not decode into a map is reported as a network
						// error.
						showMsg(R.string.request_error_net);
					}
				}
				break;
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
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_distribution);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("配送");
		ll_addresLayout = ((LinearLayout) findViewById(R.id.ll_addressLayout));
		ll_no_address = ((LinearLayout) findViewById(R.id.ll_no_address));
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		tv_area = (TextView) findViewById(R.id.tv_area);
		et_address = (EditText) findViewById(R.id.et_address);
		et_consigneeName = (EditText) findViewById(R.id.et_consigneeName);
		et_mobileNum = (EditText) findViewById(R.id.et_mobileNum);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_phoneNum = (TextView) findViewById(R.id.tv_phoneNum);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		tv_send_count = (TextView) findViewById(R.id.tv_send_num);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
		et_leave_message = (EditText) findViewById(R.id.et_leave_message);
		tv_message_number = (TextView) findViewById(R.id.tv_message_number);
		et_leave_message.addTextChangedListener(messageTextWatcher);
		ll_addresLayout.setOnClickListener(this);
		tv_area.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		iv_reduce.setOnClickListener(this);
		iv_add.setOnClickListener(this);
		// Starts at one item, so the plus icon turns gray right away when the owned count is one
		// or less.
		sendNum = 1;
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			@SuppressWarnings("unchecked")
			HashMap<String, Object> intetntTemp = (HashMap<String, Object>) bundle
					.getSerializable("giftDetails");
			giftDetails = intetntTemp;
			giftReceiverId = bundle.getString("giftReceiverId");
			// A missing key, a bad number or a failed cast anywhere in this block lands in the
			// catch and leaves the later views unset.
			try {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> giftInfoList = (ArrayList<HashMap<String, Object>>) giftDetails
						.get("LIST");
				giftInfo = giftInfoList.get(0);
				if (giftInfo != null) {
					giftNum = Integer.parseInt(giftInfo.get("count").toString());
					if (sendNum >= giftNum) {
						iv_add.setImageResource(R.drawable.order_increase_gray);
					}
					tv_product_specificity.setText(giftDetails.get(
							"giftSpecificity").toString());
					tv_product_name.setText(giftInfo.get("giftName").toString());
					tv_product_count.setText("X " + giftNum);
					Double price = Double.parseDouble(giftInfo.get("giftPrice")
							.toString());
					tv_product_price
							.setText("￥"
									+ TypeConversionTools
											.DoubleToString(price));
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) giftDetails
							.get("picList");
					// Only the first picture's picNormal URL is shown, with a loading placeholder;
					// the BitmapUtils instance is created once and then reused.
					if (picList != null && picList.size() > 0) {
						String pic = picList.get(0).get("picNormal").toString();
						if (bitmapUtils == null) {
							bitmapUtils = new BitmapUtils(mContext);
						}
						bitmapUtils
								.display(
										iv_product_img,
										pic,
										getImgConfig(R.drawable.icon_loading_default));

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				giftReceiverId = "";
			}
		}
		// Runs whether or not the extras were read.
		startDataThread();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_area:
			NextPageForResult(AreaPickActivity.class, 0);
			break;
		case R.id.btn_confirm:
			commitOrderThread();
			break;
		// Example: with giftNum 3, two taps move sendNum 1→2→3 and the second tap grays the plus
		// icon; further taps do nothing until minus is pressed.
		case R.id.iv_add:
			if (sendNum < giftNum) {
				sendNum++;
				tv_send_count.setText(sendNum + "");
				if (sendNum >= giftNum) {
					iv_add.setImageResource(R.drawable.order_increase_gray);
				}
				iv_reduce.setImageResource(R.drawable.order_reduce);
			}
			break;
		case R.id.iv_reduce:
			// Minus stops at 1, and reaching 1 grays the minus icon; any step down re-enables the
			// plus icon.
			if (sendNum > 1) {
				sendNum--;
				tv_send_count.setText(sendNum + "");
				if (sendNum < 2) {
					iv_reduce.setImageResource(R.drawable.order_reduce_gray);
				}
				iv_add.setImageResource(R.drawable.order_increase);
			}
			break;
		case R.id.ll_addressLayout:
			// Passes the current addressId to the picker; with no address the bundle goes empty.
			// The picker's result returns under request code 102.
			bundle = new Bundle();
			if(addressInfo!=null&&!addressInfo.isEmpty())
			bundle.putString("addressId", addressInfo.get("addressId")
					.toString());
			NextPageForResult(AddressSelectActivity.class, bundle,
					102);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (data != null) {
				selectList = (ArrayList<LabelValueBean>) data.getExtras().get("data");
				String areaStr = "";
				// Builds a "province-city-district" label while storing each value as an id.
				// Example: labels A, B and C give "A-B-C"; if the district value is blank, the
				// trailing dash is cut and the label becomes "A-B".
				for (int i = 0; i < selectList.size(); i++) {
					if (i == 0) {
						provinceId = selectList.get(i).value;
						areaStr = areaStr + selectList.get(i).label + "-";
					} else if (i == 1) {
						cityId = selectList.get(i).value;
						areaStr = areaStr + selectList.get(i).label + "-";
					} else if (i == 2) {
						districtId = selectList.get(i).value;
						if (!TextUtils.isEmpty(districtId.trim())) {
							areaStr = areaStr + selectList.get(i).label ;
						} else {
							areaStr = areaStr.substring(0, areaStr.length() - 1);
						}
					}
				}
				tv_area.setText(areaStr);
			}
			break;
		case 102:
			if (data != null) {
				bundle = data.getExtras();
				// The picked address replaces the card content and, through setContent, the three
				// area ids.
				addressInfo = (HashMap<String, Object>) bundle
						.getSerializable("addressInfo");
				setContent(addressInfo);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes the address map into the card and copies its province, city and district ids into the
	 * fields the order request sends. A blank districtName drops that part, e.g. "P C street"
	 * instead of "P C D street".
	 */
	private void setContent(HashMap<String, Object> info) {
		if (addressInfo != null && addressInfo.size() > 0) {
			if (TextUtils.isEmpty(info.get("districtName").toString().trim())) {
				tv_address.setText(info.get("provinceName").toString()
						+ " "
						+ info.get("cityName").toString()
						+ " "
						+ info.get("address").toString());
			} else {
				tv_address.setText(info.get("provinceName").toString()
						+ " "
						+ info.get("cityName").toString()
						+ " "
						+ info.get("districtName").toString()
						+ " "
						+ info.get("address").toString());
			}
			tv_phoneNum.setText(info.get("mobile").toString());
			tv_name.setText(info.get("userName").toString());
			provinceId = info.get("provinceId").toString();
			cityId = info.get("cityId").toString();
			districtId = info.get("districtId").toString();
		}
	}

	/**
	 * Builds the request JSON from the stored member id and device info, encodes it with
	 * Des3.encode, URL-encodes the result as UTF-8 and sends it as the param field together with
	 * origin 2 and the app version. The request runs on a new thread and replies through
	 * myHandler, which is why isCommitOrder is cleared first.
	 */
	public void startDataThread() {
		JSONObject jo;
		try {
			jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder
					.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isCommitOrder = false;
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"https://api.service.example/api/member/address/list",
					mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the visible form and then posts the order; each failed check shows a prompt and
	 * returns before any flag change or request.
	 */
	public void commitOrderThread() {
		JSONObject jo;
		try {
			// The manual form needs a name, a mobile number, area text, province and city ids and
			// a street address, while the district may be empty. With the card shown, only an
			// existing address is required.
			if (ll_no_address.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(et_consigneeName.getText().toString()
						.trim())) {
					showMsg("请填写收货人姓名！");
					return;
				}
				if (TextUtils.isEmpty(et_mobileNum.getText().toString().trim())) {
					showMsg("请填写收货人手机号码！");
					return;
				}
				if (TextUtils.isEmpty(tv_area.getText().toString().trim())) {
					showMsg("请选择收货人地区！");
					return;
				}
				if (TextUtils.isEmpty(provinceId)) {
					showMsg("请选择收货人地区！");
					return;
				}
				if (TextUtils.isEmpty(cityId)) {
					showMsg("请选择收货人地区！");
					return;
				}
				if (TextUtils.isEmpty(et_address.getText().toString().trim())) {
					showMsg("请填写收货人详细地址！");
					return;
				}
			} else {
				if (addressInfo == null) {
					showMsg("请添加收货人地址！");
					return;
				}
			}

			// A note over 50 characters stops the order, and the dialog reports the length
			// instead; for example, 57 characters makes the dialog show 57.
			message = et_leave_message.getText() != null ? et_leave_message
					.getText().toString() : "";
			if (message.length() > 50) {
				showMessageDialog("你输入了" + message.length()
						+ "个字，超过了50个中文字符的显示，请言简意赅~", "提示");
			} else {
				jo = new JSONObject();
				jo.put("remarksCustomer", message);
				jo.put("memberId",
						Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				jo.put("consigneeProvinceId", provinceId);
				jo.put("consigneeCityId", cityId);
				jo.put("consigneeDistrictId", districtId);
				jo.put("count", sendNum);
				jo.put("giftReceiverId", giftReceiverId);
				// Consignee fields come from the card's address map when the card is visible and
				// from the text fields otherwise. The area ids always come from the shared fields
				// set by setContent or the area picker.
				if (ll_addresLayout.getVisibility() == View.VISIBLE) {
					jo.put("consigneeName", addressInfo.get("userName"));
					jo.put("consigneeMobile", addressInfo.get("mobile"));
					jo.put("consigneeAddress", addressInfo.get("address"));
				} else {
					jo.put("consigneeName",
							et_consigneeName.getText().toString());
					jo.put("consigneeMobile", et_mobileNum.getText().toString());
					jo.put("consigneeAddress", et_address.getText().toString());
				}
				MyLog.d(jo.toString());
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
						"utf-8");
				// 开始访问接口
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version", DeviceInfo.getVersionName(mContext));
				// Set only once the order request is about to start, after every check has passed.
				isCommitOrder = true;
				// 显示加载条
				showCommitLoadingDialog("提交订单中...");
				new Thread(new RequestRunnable(myHandler,
						"https://api.service.example/api/invoiceorder/newAdd",
						mContext, params)).start();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showMessageDialog(String msg, String titleStr) {
		// A builder that already exists is shown again with the current title and text; only the
		// confirm button clears it so the next call builds a fresh one.
		if (messageBuilder == null) {
			messageBuilder = new AlertDialog.Builder(mContext);
			messageBuilder.setTitle(titleStr);
			messageBuilder.setMessage(msg);
			messageBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							messageBuilder = null;
						}
					});
			messageBuilder.create();
		}
		messageBuilder.setTitle(titleStr);
		messageBuilder.setMessage(msg);
		messageBuilder.show();
	}

	/**
	 * Shows how many of the 50 allowed characters remain and turns the count red when it goes
	 * negative; for example, 53 characters show -3 in red. The order check in commitOrderThread
	 * uses the same limit.
	 */
	private TextWatcher messageTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (50 - s.length() < 0) {
				tv_message_number.setTextColor(mContext.getResources().getColor(
						R.color.word_red));
			} else {
				tv_message_number.setTextColor(mContext.getResources().getColor(
						R.color.word_content));
			}
			tv_message_number.setText((50 - s.length()) + "");

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
}
