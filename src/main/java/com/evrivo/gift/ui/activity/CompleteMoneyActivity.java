/*
 * Runs the screen where the user covers a wish's remaining balance, partly paid with beans (礼豆).
 * After reading the wish from the intent extras, it posts an encrypted request for the balance,
 * bean count and rate. `myHandler` fills the views from the reply and pre-fills the largest bean
 * deduction that fits. A TextWatcher re-checks every edit against the balance and the price, and
 * sets `isTrue`, which gates the confirm button. Confirm sets `isCommitMult`, so that the next
 * successful reply on the same handler is read as the new order and passed to WishPayActivity.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.evrivo.gift.R;
import com.evrivo.gift.alipay.Result;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.version_2_0.activity.WishPayActivity;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补足差额页面
 */
public class CompleteMoneyActivity extends BaseActivity {

	private InputMethodManager imm;
	private BitmapUtils bitmapUtils;
	private TextView tv_multed_count, tv_product_price, tv_product_name,
			tv_product_specificity, tv_product_count, tv_wish_help,
			tv_deduction_money, tv_useCoins_count, tv_mult_count,tv_completePrice;
	private Button btn_confirm;
	private ImageView iv_product_img;
	private AlertDialog.Builder errorBuilder;
	private HashMap<String, Object> wishDetails;
	private EditText et_deduction_count;
	/**
	 * isTrue is false while the entered bean count is invalid; isCommitMult tells myHandler that
	 * the pending reply is for the order submission rather than the balance query.
	 */
	private boolean isTrue,isCommitMult;

	/**
	 * coinsCount is the user's bean balance from the server; deductionCount is the number of beans
	 * to spend, taken from the input box.
	 */
	private long coinsCount, deductionCount;
	private String isPromotion,wishId;
	/**
	 * payPrice is the balance still owed; proportion is the number of beans per currency unit,
	 * because money is always computed as beans / proportion.
	 */
	private double payPrice,proportion;
	private TextView tv_payPrice;
	/**
	 * Number of shares not yet taken, sent on to the payment screen as "multNum".
	 */
	private int remainingShares;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_complete_money);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("补足差额");
		// The confirm button starts enabled, since an empty box means no deduction.
		isTrue = true;
		tv_completePrice = (TextView) findViewById(R.id.tv_completePrice);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		tv_wish_help = (TextView) findViewById(R.id.tv_wish_help);
		tv_mult_count = (TextView) findViewById(R.id.tv_mult_count);
		tv_multed_count = (TextView) findViewById(R.id.tv_multed_count);
		tv_payPrice = (TextView) findViewById(R.id.tv_payPrice);
		et_deduction_count = (EditText) findViewById(R.id.et_deduction_count);
		tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
		tv_useCoins_count = (TextView) findViewById(R.id.tv_useCoins_count);
		et_deduction_count.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps the cursor at the end of the number when the box gains focus.
				if (hasFocus) Selection.setSelection(et_deduction_count.getText(), et_deduction_count.getText().length());
			}
		});
		et_deduction_count.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Recomputes the deduction on every edit. For example, 250 beans at a proportion
				// of 100 gives ￥2.50 off. Any invalid case shows the full price and greys out the
				// button.
				if (!TextUtils.isEmpty(et_deduction_count.getText().toString())) {
					try {
						deductionCount = Long.parseLong(et_deduction_count.getText().toString());
						final double deduction_price = deductionCount/proportion;
						// Spending more beans than the user holds is rejected before the price
						// check.
						if (deductionCount>coinsCount) {
							String payStr = "共需支付 ￥"+TypeConversionTools.DoubleToString(payPrice);
							setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
							tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(deduction_price));
							isTrue = false;
							showErrorDialog("你输入的礼豆大于你所拥有的，请重新输入!");
							btn_confirm.setBackgroundResource(R.drawable.shape_gray_btn);
						}else {
							// The deduction may not exceed the balance owed. With payPrice 3.00
							// and proportion 100, any count above 300 lands here.
							if (deduction_price>payPrice) {
								String payStr = "共需支付 ￥"+TypeConversionTools.DoubleToString(payPrice);
								setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
								tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(deduction_price));
								isTrue = false;
								btn_confirm.setBackgroundResource(R.drawable.shape_gray_btn);
								showErrorDialog("当前抵扣的礼豆金额大于当前商品价格，请重新输入礼豆价格!");
							}else {
								isTrue = true;
								btn_confirm.setBackgroundResource(R.drawable.shape_green_btn);
								tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(deduction_price));
								// Valid case: the shown total is the balance minus the money value
								// of the beans.
								final Double pay = payPrice-deduction_price;
								String payStr = "共需支付 ￥"+TypeConversionTools.DoubleToString(pay);
								setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
							}
						}
					} catch (Exception e) {
						// Input that Long.parseLong cannot parse, such as digits beyond the long
						// range, is treated as a zero deduction and left submittable.
						isTrue = true;
						String payStr = "共需支付 ￥"+TypeConversionTools.DoubleToString(payPrice);
						setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
						tv_deduction_money.setText("- ￥0.00");
						deductionCount = 0;
						btn_confirm.setBackgroundResource(R.drawable.shape_green_btn);
					}
				}else {
					isTrue = true;
					String payStr = "共需支付 ￥"+TypeConversionTools.DoubleToString(payPrice);
					setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
					tv_deduction_money.setText("- ￥0.00");
					deductionCount = 0;
					btn_confirm.setBackgroundResource(R.drawable.shape_green_btn);
				}
				// Places the cursor after as many characters as the parsed number has. Input "007"
				// parses to 7, so the cursor goes to position 1.
				if (!TextUtils.isEmpty(et_deduction_count.getText().toString())) {
					Selection.setSelection(et_deduction_count.getText(), (deductionCount+"").length());
				}
			}
		});
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
		// intent and bundle are inherited fields, reused later when the next screen's extras are
		// built.
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			wishId = bundle.getString("wishId");
			isPromotion = bundle.getString("isPromotion");
			wishDetails = (HashMap<String, Object>) bundle.getSerializable("wishDetails");
			if (wishDetails != null) {
				// Every wishDetails key read below must be present, because toString() is called
				// on each value.
				final String wishImgUrl = wishDetails.get("wishImg").toString();
				if (!TextUtils.isEmpty(wishImgUrl)) {
					if (bitmapUtils == null) bitmapUtils = new BitmapUtils(mContext);
					bitmapUtils.display(iv_product_img, wishImgUrl,
							getImgConfig(R.drawable.icon_loading_default_wishwall));
				}
				tv_product_count.setText("X " + wishDetails.get("productCount").toString());
				tv_product_name.setText(wishDetails.get("productName").toString());
				tv_product_specificity.setText(wishDetails.get("specificity").toString());
				double price = Double.parseDouble(wishDetails.get("productPrice").toString());
				tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(price));
				// price is reused here for the per-share amount shown in the help line.
				price = Double.parseDouble(wishDetails.get("amount").toString());
				tv_wish_help
						.setText("共"
								+ wishDetails.get(
										"multitudinousCount").toString()
								+ "份  每份￥"
								+ TypeConversionTools.DoubleToString(price));
			}
		}
		// Runs after the extras are read because the request includes wishId.
		startDataThread("http://api.example/api/memberWish/complementPrice");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Order submission happens only when the last edit left a valid deduction; otherwise a
			// hint is shown and nothing is sent.
			if (isTrue) {
				isCommitMult = true;
				startCommitThread("http://api.example/api/orderMultitudinous/complementOrderAdd");
			}else {
				showMsg("请输入正确的抵扣礼豆数量");
			}
			break;

		default:
			break;
		}
	}
	
	private void startDataThread(String url){
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			// wishId is sent only when the request is not in the order-payment mode that sends
			// orderId and orderNo instead.
			if (wishId != null && !isCallPay) {
				jo.put("wishId", wishId);
			}
			if (isCallPay) {
				jo.put("orderId", orderId);
				jo.put("orderNo", orderNo);
			}
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			// The JSON is passed through Des3.encode and URL-encoded into the single "param"
			// value. origin and version travel in the clear.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The request runs on a new thread, and RequestRunnable reports back through
			// myHandler, which closes this dialog.
			showDialog();
			new Thread(new RequestRunnable(myHandler, url, mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startCommitThread(String url){
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			if (wishId != null) {
				jo.put("wishId", this.wishId);
			}
			jo.put("payType", "1");
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			// goldCount carries the bean deduction as last set by the TextWatcher or by the
			// balance reply.
			jo.put("goldCount", deductionCount);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showCommitLoadingDialog("提交订单中...");
			new Thread(new RequestRunnable(myHandler, url, mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isCallPay;
	private String orderId,orderNo;
	/**
	 * Handles replies from both requests. Both loading dialogs are dismissed first because either
	 * request may be in flight. The flags set before each request decide how a successful reply is
	 * read.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 20: // network error
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 18: // request failure
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 19: // server error
				showMsg(R.string.error_server);
				break;
			case 17: // request success
				String data = msg.obj.toString();
				if (data != null) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						// A returnCode of "0" means success; otherwise returnDesc, if present, is
						// shown.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							if (isCommitMult) {
								// The flag is cleared first so that a later reply is not read as
								// another order.
								isCommitMult = false;
								final double deduction_price = deductionCount/proportion;
								final double pay = payPrice-deduction_price;
								bundle = new Bundle();
								// Only a valid deduction that leaves exactly zero to pay marks the
								// order as fully paid with beans.
								if (isTrue&&pay==0) {
									bundle.putBoolean("isAllCoins", true);
								}else {
									bundle.putBoolean("isAllCoins", false);
								}
								bundle.putSerializable("wishDetails", wishDetails);
								bundle.putSerializable("orderInfo", contentMap);
								bundle.putBoolean("isCompleteMoney", true);
								// remainingShares comes from the earlier balance reply, so it is 0
								// if that reply never parsed.
								bundle.putString("multNum", remainingShares+"");
								bundle.putBoolean("isBuy", true);
								NextPage(WishPayActivity.class, bundle, true);
							}else if (isCallPay){
								isCallPay = false;
								finish();
							}else {
								// Balance reply: fills prices and shares, stores balance and rate,
								// then pre-fills the deduction.
								try {
									isPromotion = contentMap.get("isPromotion").toString();
									payPrice = Double.parseDouble(contentMap.get("oddPrice").toString());
									tv_completePrice.setText("￥"+TypeConversionTools.DoubleToString(payPrice));
									Double marketPrice = Double.parseDouble(contentMap.get("marketPrice").toString());
									tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(marketPrice));
									// For example, 10 shares in total with 7 taken gives 3
									// remaining.
									remainingShares = Integer.parseInt(contentMap.get("multitudinousCount").toString())-Integer.parseInt(contentMap.get("multitudinousCounted").toString());
									tv_mult_count.setText(remainingShares+" 份");
									tv_multed_count.setText(contentMap.get("multitudinousCounted").toString()+" 份");
									coinsCount = Long.parseLong(contentMap.get("gold").toString());
									proportion = Double.parseDouble(contentMap.get("proportion").toString());
									// All beans are worth coinsCount / proportion, for example 500
									// / 100 = ￥5.00.
									final double deduction_price = coinsCount/proportion;
									if (deduction_price>payPrice) {
										// When the beans cover more than the balance, only enough
										// beans to pay it in full are used. For payPrice 3.00 and
										// proportion 100 that is 300 beans, truncated by
										// longValue().
										deductionCount = BigDecimal.valueOf(payPrice).multiply(BigDecimal.valueOf(proportion)).longValue();
										et_deduction_count.setText(deductionCount+"");
										tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(payPrice));
										String payStr = "合计 ￥0.0";
										setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
									}else {
										deductionCount = coinsCount;
										// Setting the text triggers the TextWatcher, which checks
										// this value again and redraws the total with its own
										// label.
										et_deduction_count.setText(deductionCount+"");
										tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(deduction_price));
										String payStr = "合计 ￥"+TypeConversionTools.DoubleToString(payPrice-deduction_price);
										setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
									}
								} catch (Exception e) {
									// Any missing or unparsable field stops the fill-in at that
									// point and zeroes the bean balance, so any positive entry is
									// later rejected as exceeding it.
									coinsCount = 0;
								}
								
							}
						}else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * The builder is made once and reused; each call swaps the message and shows a new dialog.
	 */
	private void showErrorDialog(String msg){
		if (errorBuilder==null) {
			errorBuilder = new AlertDialog.Builder(mContext);
			errorBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			errorBuilder.create();
		}
		errorBuilder.setMessage(msg);
		errorBuilder.show();
	}	
	
	protected static final int SDK_PAY_FLAG = 1;

	@SuppressLint("HandlerLeak")
	protected Handler alipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// Result parses the raw string; only its resultStatus is used here.
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;

				// resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(act, "支付成功",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(act, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						Toast.makeText(act, "支付失败", Toast.LENGTH_SHORT)
								.show();
					}
					// Pending and failed payments close the screen as well, just as success does.
					finish();
				}
				break;
			}
			// What 2 shows is whatever object was posted with the message.
			case 2: {
				Toast.makeText(act, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			}
			default:
				break;
			}
		};
	};
}
