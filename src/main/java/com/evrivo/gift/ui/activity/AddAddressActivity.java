/*
 * Form screen that creates a shipping address, or edits one passed in as the "data" map, checks
 * the fields and sends them encrypted to the server on a background thread. The region comes back
 * from AreaPickActivity as a list of province, city and optional district beans, and the default
 * flag is toggled locally. RequestRunnable reports through myHandler, which closes the loading
 * dialog and finishes the screen when returnCode is "0".
 */
package com.evrivo.gift.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.db.LabelValueBean;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 添加/编辑收货地址（传入data为编辑）
 * 
 */
public class AddAddressActivity extends BaseActivity {
	private EditText et_consigneeName, et_mobileNum, et_address;
	private TextView tv_area, tv_default_address;
	private ImageButton ib_is_default;
	private ArrayList<LabelValueBean> selectList;
	/**
	 * Empty for a new address and filled from the passed-in map when editing; it is sent as
	 * addressId in both cases.
	 */
	private String addressId = "";
	/**
	 * Province and city ids must be set before saving, while the district id may stay empty.
	 */
	private String provinceId, cityId, districtId;
	private String provinceName = "", cityName = "", districtName = "";
	/**
	 * Sent as "1" or "0"; when editing, it starts from the passed-in isDefault.
	 */
	private boolean isDefault;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_add_address);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("保存");

		et_consigneeName = (EditText) findViewById(R.id.et_consigneeName);
		et_mobileNum = (EditText) findViewById(R.id.et_mobileNum);
		et_address = (EditText) findViewById(R.id.et_address);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_default_address = (TextView) findViewById(R.id.tv_default_address);
		ib_is_default = (ImageButton) findViewById(R.id.ib_is_default);
		tv_area.setOnClickListener(this);
		tv_default_address.setOnClickListener(this);
		ib_is_default.setOnClickListener(this);

		// A missing bundle, or no "data" entry in it, means add mode.
		HashMap<String, Object> data = null;
		if (bundle != null) {
			data = (HashMap<String, Object>) bundle.getSerializable("data");
		}
		if (data != null) {
			setTitleText("编辑地址");
			addressId = value(data, "addressId");
			et_consigneeName.setText(value(data, "userName"));
			et_mobileNum.setText(value(data, "mobile"));
			et_address.setText(value(data, "address"));
			provinceId = value(data, "provinceId");
			cityId = value(data, "cityId");
			districtId = value(data, "districtId");
			provinceName = value(data, "provinceName");
			cityName = value(data, "cityName");
			districtName = value(data, "districtName");
			String areaStr = provinceName + "-" + cityName;
			// The district is left out when blank; for example, names A, B and "" show as A-B.
			if (!TextUtils.isEmpty(districtName.trim())) {
				areaStr += "-" + districtName;
			}
			tv_area.setText(areaStr);
			// Any value other than "1", including a missing key, means not default.
			isDefault = "1".equals(value(data, "isDefault"));
		} else {
			setTitleText("添加地址");
		}
		showDefault();
	}

	/**
	 * Missing keys and null values read as "", so the form fields never receive null.
	 */
	private String value(HashMap<String, Object> data, String key) {
		Object o = data.get(key);
		return o == null ? "" : o.toString();
	}

	private void showDefault() {
		ib_is_default.setImageResource(isDefault ? R.drawable.icon_address_default
				: R.drawable.icon_address_no_default);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_area:
			// Request code 0 is the code onActivityResult checks for the picked region.
			NextPageForResult(AreaPickActivity.class, 0);
			break;
		case R.id.tv_default_address:
		case R.id.ib_is_default:
			// The label and the icon toggle the same flag, and the icon is redrawn each time.
			isDefault = !isDefault;
			showDefault();
			break;
		case R.id.tv_right:
			// The same URL handles both add and edit; only addressId in the payload differs.
			commitAddressThread("http://gift.example/api/member/address/add");
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, but a result without extras, as when the picker is left
		// without choosing, leaves the region unchanged.
		if (requestCode == 0 && data != null && data.getExtras() != null) {
			// 省、市、县三层；无县时第三项为空白
			selectList = (ArrayList<LabelValueBean>) data.getExtras().get("data");
			// A list with fewer than two items keeps the old region. A new pick clears the
			// district first, so a two-item list or a blank third item leaves the district empty.
			if (selectList != null && selectList.size() >= 2) {
				provinceId = selectList.get(0).value;
				provinceName = selectList.get(0).label;
				cityId = selectList.get(1).value;
				cityName = selectList.get(1).label;
				districtId = "";
				districtName = "";
				String areaStr = provinceName + "-" + cityName;
				// For example, items A, B and a blank third item show A-B with districtId "".
				if (selectList.size() > 2 && !TextUtils.isEmpty(selectList.get(2).value.trim())) {
					districtId = selectList.get(2).value;
					districtName = selectList.get(2).label;
					areaStr += "-" + districtName;
				}
				tv_area.setText(areaStr);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void commitAddressThread(String thisUrl) {
		try {
			String userName = et_consigneeName.getText().toString();
			// Checks run in order and stop at the first failure, showing its message. The name
			// length limit counts the untrimmed text, so padding spaces count toward the 10.
			if (TextUtils.isEmpty(userName.trim())) {
				showMsg("请填写收货人姓名！");
				return;
			} else if (userName.length() > 10) {
				showMsg("收货人姓名长度不能超过10!");
				return;
			} else if (TextUtils.isEmpty(et_mobileNum.getText().toString().trim())) {
				showMsg("请填写收货人手机号码！");
				return;
			} else if (TextUtils.isEmpty(tv_area.getText().toString().trim())
					|| TextUtils.isEmpty(provinceId) || TextUtils.isEmpty(cityId)) {
				// This is also reached when the area label has text but no province or city id was
				// set.
				showMsg("请选择收货人地区！");
				return;
			} else if (TextUtils.isEmpty(et_address.getText().toString().trim())) {
				showMsg("请填写收货人详细地址！");
				return;
			} else if (et_address.getText().toString().trim().length() > 50) {
				showMsg("详细地址不能超过50个字符！");
				return;
			}
			// Text fields are sent trimmed, and districtId is "" when no district was picked.
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("addressId", addressId);
			jo.put("userName", userName.trim());
			jo.put("mobile", et_mobileNum.getText().toString().trim());
			jo.put("address", et_address.getText().toString().trim());
			jo.put("provinceId", provinceId);
			jo.put("cityId", cityId);
			jo.put("districtId", districtId);
			jo.put("isDefault", isDefault ? "1" : "0");

			MyLog.d(jo.toString());
			// Des3 encrypts the JSON and encodes it as Base64; URL encoding then keeps +, / and =
			// intact inside the form value.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			// origin and version are sent as plain text next to the encrypted param.
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			// The dialog opens before the thread starts, and myHandler dismisses it for every
			// message it receives.
			showCommitLoadingDialog("保存地址中...");
			// The outcome comes back as a Message to myHandler: what 17 carries the response text,
			// and 18 and 20 carry a message string to show.
			new Thread(new RequestRunnable(myHandler, thisUrl, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created in a field initializer on the main thread, so it handles messages on the main Looper
	 * and can touch views.
	 */
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed before the switch, so even a message with an unmatched what
			// clears it.
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17:
				String str = msg.obj.toString();
				if (!TextUtils.isEmpty(str)) {
					MyLog.d(str);
					// decode returns null for text that is not a JSON object or array, and that
					// case shows the network error message.
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(str);
					if (contentMap != null) {
						String desc = (String) contentMap.get("returnDesc");
						// After decode, returnCode is a string, so success is tested by comparing
						// it with "0" as text.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// 返回后列表在onResume中重新加载
							showMsg(TextUtils.isEmpty(desc) ? "保存成功" : desc);
							finish();
						} else if (desc != null) {
							showMsg(desc);
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			// Codes 18 and 20 carry a ready message string, while 19 shows the generic server
			// error.
			case 18:
				showMsg((String) msg.obj);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20:
				showMsg((String) msg.obj);
				break;
			}
		}
	};
}
