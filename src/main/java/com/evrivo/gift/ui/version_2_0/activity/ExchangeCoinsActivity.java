/*
 * Shows one gift item and exchanges it for 礼豆, with a quantity the user can change. setViewOrDate
 * fills the product views from the intent's "giftDetails" extra and then calls startDataThread,
 * which asks the server for the per-unit gold amount and the exchange rule. The plus and minus
 * buttons keep changeNum between 1 and the stock count and show gold*changeNum as the total. The
 * exchange button sends that count and total through startExchangeThread. Both requests answer
 * through myHandler, and the isChange flag tells it which request it is handling.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实物换礼豆(硬币)
 */
public class ExchangeCoinsActivity extends BaseActivity {
	
	private BitmapUtils bitmapUtils;
	/**
	 * Created on the UI thread, so every reply is handled there. Both loading dialogs are
	 * dismissed first, whatever the message code: 17 carries the response body to parse, 18 and 20
	 * carry text to show as is, and 19 shows a fixed server-error string.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17: {
					String data = msg.obj.toString();
					if (TextUtils.isEmpty(data)) {
						return;
					}
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if(contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// isChange is true only while an exchange request is pending, because
							// startExchangeThread sets it and startDataThread clears it. If both
							// requests are in flight, the last one sent decides how this reply is
							// read.
							if(isChange) {//兑换成功，跳转页面
								isChange = false;
								bundle = new Bundle();
								// Passes the displayed total text as it stands, for example "300
								// 礼豆" after choosing 3 items at 100 each.
								bundle.putString("coinsNum", tv_coins_num.getText().toString());
								bundle.putBoolean("exchangeCoins", true);
								NextPage(SendSuccessActivity.class, bundle, true);
							}else {
								goldInfo = contentMap;
								if(!TextUtils.isEmpty(goldInfo.get("gold").toString())) {//礼币数量
									// gold is the amount for one item, and onClick and
									// startExchangeThread multiply it by changeNum. If the value
									// is empty, gold stays 0.
									gold = Long.parseLong(goldInfo.get("gold").toString());
									tv_coins_num.setText(gold+" 礼豆");
								}
								tv_exchange_rule.setText(goldInfo.get("rule").toString());
							}
						} else {
							// A failure code without a returnDesc is dropped silently.
							if ((String) contentMap.get("returnDesc") != null) {
								showMsg((String) contentMap.get("returnDesc"));
							}
						}
					}else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
				case 18:
				{
					String failure = (String) msg.obj;
					showMsg(failure);
				}
					break;
				case 19:
					showMsg(R.string.error_server);
					break;
				case 20:
				{
					String net = (String) msg.obj;
					showMsg(net);
				}
					break;
			default:
				break;
			}
		}
	};
	private ImageView iv_product_img;
	private TextView tv_product_price;
	private TextView tv_product_name;
	private TextView tv_product_count;
	private TextView tv_product_specificity;
	private TextView tv_change_num;
	private ImageView iv_add;
	private ImageView iv_reduce;
	private TextView tv_exchange_rule;
	private TextView tv_coins_num;
	/**
	 * Chosen quantity. onClick keeps it in the range 1..giftNum.
	 */
	private int changeNum;
	/**
	 * Stock count taken from the gift's "count" field, and the upper bound for changeNum.
	 */
	private int giftNum;
	private HashMap<String, Object> giftInfo;
	/**
	 * Gold per single item, filled in from the gold-lookup response.
	 */
	private long gold;
	private HashMap<String, Object> goldInfo;
	private String giftReceiverId;
	private boolean isChange;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_exchange_coins);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("换礼豆");
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		tv_change_num = (TextView) findViewById(R.id.tv_change_num);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
		tv_exchange_rule = (TextView) findViewById(R.id.tv_exchange_rule);
		tv_coins_num = (TextView) findViewById(R.id.tv_coins_num);

		iv_reduce.setOnClickListener(this);
		iv_add.setOnClickListener(this);
		findViewById(R.id.btn_exchange).setOnClickListener(this);
		
		// Starts at 1, which is the lower bound the reduce button enforces.
		changeNum = 1;
		intent = getIntent();
		if(intent != null) {
			bundle = intent.getExtras();
			HashMap<String, Object> giftDetails = (HashMap<String, Object>) bundle.getSerializable("giftDetails");
			giftReceiverId = bundle.getString("giftReceiverId");
			try {
				// Expects LIST to hold the gift map at index 0. A missing list, a missing entry or
				// a non-numeric count lands in the catch below. If giftInfo is then still null,
				// startDataThread fails inside its own try and sends nothing.
				giftInfo = (HashMap<String, Object>) ((ArrayList<Object>)giftDetails.get("LIST")).get(0);
				giftNum = Integer.parseInt(giftInfo.get("count").toString());
				if(giftInfo != null) {
					giftNum = Integer.parseInt(giftInfo.get("count").toString());
					// With a stock of 1, the add button is greyed out at once, because changeNum
					// already equals giftNum.
					if(changeNum >= giftNum) {
						iv_add.setImageResource(R.drawable.order_increase_gray);
					}
					tv_product_count.setText("X "+giftNum);
					tv_product_specificity.setText(giftDetails.get("giftSpecificity").toString());
					tv_product_name.setText(giftInfo.get("giftName").toString());
					Double price = Double.parseDouble(giftInfo.get("giftPrice").toString());
					tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(price));
					ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) giftDetails.get("picList");
					if(picList != null && picList.size() > 0) {
						String pic = picList.get(0).get("picNormal").toString();
						// The loader is created lazily, only when there is a picture to show.
						if(bitmapUtils == null) {
							bitmapUtils = new BitmapUtils(mContext);
						}
						bitmapUtils.display(iv_product_img, pic, getImgConfig(R.drawable.icon_loading_default));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				giftReceiverId = "";
			}
		}
		//礼币兑换规则
		startDataThread();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_add://增加
			// Example with giftNum 3 and gold 100: taps raise the quantity from 1 to 2 ("200 礼豆")
			// and then to 3 ("300 礼豆"), and the add icon turns grey. After that, taps are ignored.
			if(changeNum < giftNum) {//未超库存
				changeNum++;
				tv_change_num.setText(""+changeNum);
				tv_coins_num.setText((gold*changeNum)+" 礼豆");
				
				if(changeNum >= giftNum) {
					iv_add.setImageResource(R.drawable.order_increase_gray);
				}
				iv_reduce.setImageResource(R.drawable.order_reduce);
			}
			break;
		case R.id.iv_reduce://减少
			if(changeNum > 1) {
				changeNum--;
				tv_change_num.setText(""+changeNum);
				tv_coins_num.setText((gold*changeNum)+" 礼豆");
				
				// Reaching 1 greys the reduce icon. Each successful decrement re-enables the add
				// icon.
				if(changeNum < 2) {
					iv_reduce.setImageResource(R.drawable.order_reduce_gray);
				}
				iv_add.setImageResource(R.drawable.order_increase);
			}
			break;
		case R.id.btn_exchange://兑换
			// Sends whatever quantity and total are current at the moment of the tap.
			startExchangeThread();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取开始数据子线程
	 */
	public void startDataThread() {
		// The JSON payload is 3DES-encoded through Des3, URL-encoded as UTF-8 and sent as "param",
		// together with origin "2" and the app version.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("price", giftInfo.get("giftPrice").toString());//商品价格
			jo.put("productId", giftInfo.get("productId").toString());//商品id
			MyLog.d(jo.toString());
			// 使用3DES加密
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Cleared before the request starts, so the reply is read as the gold and rule lookup,
			// not as an exchange.
			isChange = false;
			showDialog();
			// RequestRunnable runs on a new thread and reports back through myHandler with the
			// codes handled above.
			new Thread(new RequestRunnable(myHandler,
					"http://api.example/api/gifts/get_gold", mContext, params)).start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 兑换流程
	 */
	public void startExchangeThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("price", giftInfo.get("giftPrice").toString());//商品价格
			jo.put("productId", giftInfo.get("productId").toString());//商品id
			jo.put("giftReceiverId", giftReceiverId);
			jo.put("count", changeNum);//数量
			// The total is sent as a string, for example 100*3 gives "300".
			jo.put("gold", (gold*changeNum)+"");//礼币数量
			MyLog.d(jo.toString());
			// 使用3DES加密
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Set before the thread starts, so a successful reply opens SendSuccessActivity.
			isChange = true;
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"http://api.example/api/gifts/exchange_gold", mContext, params)).start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
