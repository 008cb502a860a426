/*
 * Shows a wish-purchase order that is waiting for payment and lets the user settle it with coins
 * only or through Alipay. setViewOrDate reads flags and the orderInfo and wishDetails maps from
 * the launching intent to fill the views. In wish-pay mode it then asks the server for the order
 * detail, and myHandler's success branch fills in the order fields and decides whether only coins
 * are needed. The pay button either sends a coin payment call (startDataThread) or starts Alipay,
 * whose result comes back on alipayHandler. myHandler uses the shared isWishPay flag to tell a
 * detail reply from a payment reply.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.evrivo.gift.R;
import com.evrivo.gift.alipay.MyAliPayTools;
import com.evrivo.gift.alipay.Result;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.BaseActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *愿望完成支付
 *
 */
public class WishPayActivity extends BaseActivity {

	private ImageView iv_product_img;
	private TextView tv_orderNo, tv_orderTime, tv_orderPrice, tv_product_name,
			tv_product_specificity, tv_wish_help, tv_deduction_money,
			tv_order_status , tv_product_price, tv_multNum , tv_product_count ;
	private Button btn_pay;
	/**
	 * Created on first use in setViewOrDate, and only when wishDetails has a non-empty image URL.
	 */
	private BitmapUtils bitmapUtils;
	// 是否是愿望购买
	private boolean isWishPay, isAllCoins;
	// 订单信息|愿望详情
	private HashMap<String, Object> orderInfo, wishDetails;
	/**
	 * Built lazily by showExitDialog and then reused, so its title and message are those of the
	 * first call.
	 */
	private AlertDialog.Builder exitBuilder;
	// 交易号|商品描述
	private String orderNo, productDetail, productName, orderId, payPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_pay);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("完成支付");
		iv_back.setVisibility(View.GONE);
		tv_left.setVisibility(View.VISIBLE);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		tv_wish_help = (TextView) findViewById(R.id.tv_wish_help);
		tv_orderNo = (TextView) findViewById(R.id.tv_orderNo);
		tv_orderTime = (TextView) findViewById(R.id.tv_orderTime);
		tv_orderPrice = (TextView) findViewById(R.id.tv_orderPrice);
		tv_order_status = (TextView) findViewById(R.id.tv_order_status);
		tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
		tv_multNum = (TextView) findViewById(R.id.tv_mult_copies);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(this);
		intent = getIntent();
		if (null != intent) {
			bundle = intent.getExtras();
			isAllCoins = bundle.getBoolean("isAllCoins", false);
			isWishPay = bundle.getBoolean("wishPay", false);
			// Outside wish-pay mode the intent's isAllCoins decides the layout now. A coin-only
			// order hides the cash price and pay-type rows and relabels the button. In wish-pay
			// mode myHandler sets these rows once the detail reply arrives.
			if (!isWishPay) {
				if (isAllCoins) {
					findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
					findViewById(R.id.ll_payType).setVisibility(View.GONE);
					btn_pay.setText("下一步");
				} else {
					findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
				}
			}
			if (null != bundle) {
				orderInfo = (HashMap<String, Object>) bundle.getSerializable("orderInfo");
				wishDetails = (HashMap<String, Object>) bundle
						.getSerializable("wishDetails");
				if (null != wishDetails) {
					String wishImgUrl = wishDetails.get("wishImg").toString();
					if (!TextUtils.isEmpty(wishImgUrl)) {
						if (bitmapUtils == null)
							bitmapUtils = new BitmapUtils(mContext);
						bitmapUtils
								.display(iv_product_img,
										wishImgUrl,
										getImgConfig(R.drawable.icon_loading_default_wishwall));
					}
					tv_product_count.setText("X " + wishDetails.get("productCount").toString());
					tv_product_name.setText(wishDetails.get("productName")
							.toString());
					tv_product_specificity.setText(wishDetails.get(
							"specificity").toString());
					// price first holds the unit price shown on the product line, then is reused
					// for the per-share amount used in the help text.
					double price = Double.parseDouble(wishDetails.get("price")
							.toString());
					tv_product_price.setText("￥"
							+ TypeConversionTools.DoubleToString(price));
					price = Double.parseDouble(wishDetails.get("amount")
							.toString());
					Boolean isMultitudinous = Boolean.valueOf(wishDetails.get("isMultitudinous").toString());
					boolean isCompleteMoney = bundle.getBoolean("isCompleteMoney");
					// The share breakdown and copies row appear only for a multitudinous wish
					// whose money is not yet complete. For example, multitudinousCount 5 with
					// amount 20 shows "共5份 每份￥" followed by 20 as formatted by DoubleToString.
					if (isMultitudinous && !isCompleteMoney) {
						tv_wish_help.setVisibility(View.VISIBLE);
						tv_wish_help.setText("共"
								+ wishDetails.get("multitudinousCount")
										.toString() + "份  每份￥"
								+ TypeConversionTools.DoubleToString(price));
						findViewById(R.id.rl_copies).setVisibility(View.VISIBLE);
						tv_multNum.setText(bundle.getString("multNum") + "份");
					}
					
					productDetail = wishDetails.get("productTitle").toString() ;
					productName = wishDetails.get("productName")
							.toString();
				}
				if (orderInfo != null) {
					orderNo = orderInfo.get("orderNo")
							.toString();
					tv_orderNo.setText("订单编号 :  " + orderNo);
					tv_orderTime
							.setText("下单时间 :  "
									+ orderInfo.get("orderTime").toString());
					// payPrice is the string later passed to Alipay as the amount.
					payPrice = orderInfo
							.get("cashCost").toString();//支付宝实际支付的金额，不包含智慧币
					tv_orderPrice.setText("￥"
							+ TypeConversionTools.DoubleToString(Double
									.parseDouble(payPrice)));
					double goldCost = Double.parseDouble(orderInfo
							.get("goldCost").toString());
					tv_deduction_money.setText("￥"
							+ TypeConversionTools
									.DoubleToString(goldCost));
				}
				// Wish-pay mode reads orderId from wishDetails, so it relies on that map having
				// been supplied. The fields set from orderInfo above may then be overwritten by
				// the detail reply.
				if (isWishPay) {
					orderId = wishDetails.get("orderId").toString();
					getOrderInfoThread("https://shop.example/api/buyorder/detail");
				}

			}
		}
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_pay:// 立即支付
			// A coin-only order is confirmed with the server directly. Otherwise Alipay gets the
			// name, detail, price and order number currently held in the fields, which come from
			// the intent or from the detail reply.
			if (isAllCoins) {
				startDataThread();
			} else {
				MyAliPayTools.pay(productName, productDetail, payPrice, orderNo, act,
						alipayHandler);
			}
			break;
		case R.id.tv_left:
			showExitDialog("确定取消支付吗?", "提示");
			break;
		}
	}

	/**
	 * 获取支付信息的线程
	 */
	private void getOrderInfoThread(String url) {
		// Builds a JSON of member id, device info and orderId, Des3-encodes it, URL-encodes it as
		// UTF-8 and sends it as "param" with origin and version. The loading dialog is shown
		// before the thread starts, and myHandler dismisses it. Any exception is only printed, so
		// no request is sent.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderId", orderId);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			new Thread(new RequestRunnable(myHandler, url, mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	

	/**
	 * Same request shape as getOrderInfoThread, but keyed by orderNo and sent to the payCall
	 * endpoint for a coin-only payment.
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderNo", orderNo);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			// Cleared before sending so that myHandler treats the reply as a payment result and
			// opens the success page rather than refilling the order fields.
			isWishPay = false;
			new Thread(new RequestRunnable(myHandler,
					"https://shop.example/api/buyorder/payCall", mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showExitDialog(String msg, String titleStr) {
		if (null == exitBuilder) {
			exitBuilder = new AlertDialog.Builder(mContext);
			exitBuilder.setTitle(titleStr);
			exitBuilder.setMessage(msg);
			exitBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming closes the activity without paying, since the back key is
							// blocked.
							finish();
						}
					});
			exitBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			exitBuilder.create();
		}
		exitBuilder.show();
	}

	/**
	 * Handles replies for both server requests; msg.what 17 to 20 separate success, failure,
	 * server error and network error.
	 */
	@SuppressWarnings("unchecked")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both loading dialogs are dismissed first, whatever the outcome.
			dismissCommitLoadingDialog();
			dismisDialog();
			String failure, net, contentString;
			
			switch (msg.what) {

			case 17:// 成功
				contentString = msg.obj.toString();
				if (!TextUtils.isEmpty(contentString)) {
					MyLog.d(contentString);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(contentString);
					if (contentMap != null) {
						String code = contentMap.get("returnCode").toString();
						// Only returnCode "0" counts as success. Any other code shows returnDesc
						// when present and nothing otherwise.
						if ("0".equals(code)) {
							if (isWishPay) {
								orderNo = contentMap
										.get("orderNo").toString();
								tv_orderNo.setText("订单编号 :  " + orderNo);
								tv_orderTime.setText("下单时间 :  "
										+ contentMap.get("orderTime").toString());
								payPrice = contentMap
										.get("cashCost").toString();//支付宝实际支付的金额，不包含智慧币
								double price = Double.parseDouble(payPrice) ;
								// A zero cash cost turns the order into a coin-only one. For
								// example, cashCost "0.00" parses to 0.0, sets isAllCoins, hides
								// the price and pay-type rows and makes the pay button call
								// startDataThread. The button text is not changed here.
								if (price == 0) {
									isAllCoins = true;
								}
								if (isAllCoins) {
									findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
									findViewById(R.id.ll_payType).setVisibility(View.GONE);
								} else {
									findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
									findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
								}
								tv_orderPrice.setText("￥"
										+ TypeConversionTools.DoubleToString(Double.valueOf(price)));
								// Unlike the intent path, goldCost is shown as the raw string from
								// the reply, not passed through DoubleToString.
								tv_deduction_money.setText("￥"
										+ contentMap
												.get("goldCost").toString());
							} else {
								// A fresh Bundle replaces the field, so only isHelpWish is passed
								// on.
								bundle = new Bundle();
								showMsg("支付成功!");
								// The coin-only success page gets isHelpWish, as does the Alipay
								// success page.
								bundle.putBoolean("isHelpWish", true);
								NextPage(SendSuccessActivity.class, bundle, true);
							}
						} else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						// A reply body that does not decode into a map is reported as a network
						// error.
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:// 失败
				failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 19:// 错误
				showMsg(R.string.request_error_server);
				break;
			case 20:// 网络
				net = (String) msg.obj;
				showMsg(net);
				break;

			}

		}

	};



	/**
	 * 阿里支付统一回调
	 */
	protected Handler alipayHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// The raw result string is parsed by Result, and only its resultStatus is used here.
			case MyAliPayTools.SDK_PAY_FLAG: {
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show();
					bundle = new Bundle();
					bundle.putBoolean("isHelpWish", true);
					NextPage(SendSuccessActivity.class, bundle, true);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						// The pending case only shows a toast and keeps the user on this page.
						Toast.makeText(act, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败
						Toast.makeText(act, "支付失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			// Shows the check result carried in msg.obj and closes the activity.
			case 2: {
				Toast.makeText(act, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			default:
				break;
			}
		};
	};
	
	/**
	 * 屏蔽返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: the only way out is tv_left and its confirm dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
