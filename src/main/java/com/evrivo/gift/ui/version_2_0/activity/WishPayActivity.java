/*
 * Runs the checkout screen for a wish order and takes the user through paying for it. Order and
 * product data arrive as intent extras. They either fill the views directly or, for a wish order,
 * start an order-detail request whose response fills them. The pay button either confirms payment
 * on the server when no cash is due, opens Alipay, or fetches merchant pay info from the server
 * before starting WeChat Pay. All three server requests post to the one myHandler, so isWishPay
 * and isGetPayInfo, set just before each request, tell it which response it is reading. Alipay
 * results come through alipayHandler, and intents carrying iswxPay and pay_code are read in
 * onCreate and onNewIntent.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.IsInstalled;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;
import com.evrivo.gift.wxpay.WxPayUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 许愿购买画面
 */
public class WishPayActivity extends BaseActivity {
	private int payType; // 支付方式 : 0是支付宝，1是微信
	/**
	 * Serializable maps taken from the launching intent: orderInfo carries order number, time and
	 * costs, and wishDetails carries image, names, prices and copy settings. Either may be null.
	 */
	private HashMap<String, Object> orderInfo, wishDetails;
	/**
	 * payPrice keeps the server's cashCost text. It is compared with the literal "0" and only
	 * parsed when paying, so only the exact text "0" counts as nothing to pay in cash.
	 */
	private String payPrice, orderId, orderNo, productName, productDetail;
	/**
	 * isAllCoins means no cash is due and isAllPrice means no gold deduction. isWishPay and
	 * isGetPayInfo are routing flags that myHandler reads to tell which request a success response
	 * belongs to.
	 */
	private boolean isAllPrice, isAllCoins, isWishPay, isGetPayInfo, isBuy;
	private BitmapUtils bitmapUtils;

	private Button btn_pay;
	private TextView tv_alipay_arrow, tv_wechat_arrow, tv_product_price, tv_product_name, tv_product_specificity,
			tv_product_count, tv_wish_help, tv_orderNo, tv_orderTime, tv_orderPrice, tv_order_status,
			tv_deduction_money, tv_discount_money, tv_multNum;
	private ImageView iv_product_img;
	/**
	 * Built on the first call of showExitDialog and then reused, so the title and message stay
	 * those of that first call.
	 */
	private AlertDialog.Builder exitBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_pay);
		// A WeChat pay result can arrive in the launching intent's extras. A pay_code of 1 opens
		// SendSuccessActivity with an empty bundle, and any other code only shows the failure
		// message.
		if (intent != null && intent.getExtras() != null) {
			Bundle wx = intent.getExtras();
			MyLog.e("---WishPayActivity onCreate----", wx.toString());
			boolean iswxPay = wx.getBoolean("iswxPay", false);
			if (iswxPay) {
				int wx_pay_errorcode = wx.getInt("pay_code");
				if (wx_pay_errorcode == 1) {
					showMsg("支付成功");
					bundle = new Bundle();
					NextPage(SendSuccessActivity.class, bundle, true);
				} else {
					showMsg("支付失败");
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so getIntent below, and any later getIntent, returns this new intent
		// rather than the one that first started the activity.
		setIntent(intent);
		if (intent != null && intent.getExtras() != null) {
			Bundle wx = getIntent().getExtras();
			MyLog.e("---WishPayActivity onNewIntent----", wx.toString());
			boolean iswxPay = wx.getBoolean("iswxPay", false);
			if (iswxPay) {
				int wx_pay_errorcode = wx.getInt("pay_code");
				if (wx_pay_errorcode == 1) {
					showMsg("支付成功");
					bundle = new Bundle();
					NextPage(SendSuccessActivity.class, bundle, true);
				} else {
					showMsg("支付失败");
				}
			}
		}
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("完成支付");
		// The back arrow is swapped for tv_left, whose clicks onClick answers with a confirm
		// dialog before leaving.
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
		tv_discount_money = (TextView) findViewById(R.id.tv_discount_money);
		tv_multNum = (TextView) findViewById(R.id.tv_mult_copies);

		tv_alipay_arrow = (TextView) findViewById(R.id.tv_alipay_arrow);
		tv_wechat_arrow = (TextView) findViewById(R.id.tv_wechat_arrow);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		// All three views share onClick. The two pay-method rows only change payType and which
		// arrow marker is shown.
		btn_pay.setOnClickListener(this);
		findViewById(R.id.ll_wechat_Pay).setOnClickListener(this);
		findViewById(R.id.ll_aliPay).setOnClickListener(this);

		String orderStatus = "订单状态 :  待支付";
		// Offsets 7 to the end select the text after the label prefix. myHandler later rewrites
		// this status with the minutes left before closing.
		setTxtStyle(tv_order_status, orderStatus, 7, orderStatus.length());
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				isAllCoins = bundle.getBoolean("isAllCoins", false);
				isWishPay = bundle.getBoolean("wishPay", false);

				isBuy = bundle.getBoolean("isBuy", false);
				// These unchecked casts throw ClassCastException if the extras hold another type.
				orderInfo = (HashMap<String, Object>) bundle.getSerializable("orderInfo");
				wishDetails = (HashMap<String, Object>) bundle.getSerializable("wishDetails");

				if (wishDetails != null) {
					// Each key read from wishDetails here must be present, because calling
					// toString on a missing entry throws NullPointerException.
					String wishImgUrl = wishDetails.get("wishImg").toString();
					if (!TextUtils.isEmpty(wishImgUrl)) {
						if (bitmapUtils == null) {
							bitmapUtils = new BitmapUtils(mContext);
						}
						bitmapUtils.display(iv_product_img, wishImgUrl, getImgConfig(R.drawable.icon_loading_default_wishwall));
					}

					tv_product_name.setText(wishDetails.get("productName").toString());
					tv_product_specificity.setText(wishDetails.get("specificity").toString());

					// price first holds the item price. It is then reused for amount, the price of
					// one copy, which the help text shows.
					double price = Double.parseDouble(wishDetails.get("price").toString());
					tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(price));

					price = Double.parseDouble(wishDetails.get("amount").toString());
					// Boolean.valueOf yields true only for the text "true", ignoring case, so any
					// other stored value counts as false.
					Boolean isMultitudinous = Boolean.valueOf(wishDetails.get("isMultitudinous").toString());
					boolean isCompleteMoney = bundle.getBoolean("isCompleteMoney");
					// A multi-copy wish that is not completing the money gets the help text "凑N份"
					// plus the per-copy price, and shows the copies row with multNum. For example,
					// multitudinousCount 10 and amount 5 give "凑10份" with each copy priced from
					// 5.0.
					if (isMultitudinous && !isCompleteMoney) {
						tv_product_count.setVisibility(View.GONE);
						tv_wish_help.setVisibility(View.VISIBLE);
						tv_wish_help.setText("凑" + wishDetails.get("multitudinousCount").toString() + "份\n每份￥"
								+ TypeConversionTools.DoubleToString(price));

						findViewById(R.id.rl_copies).setVisibility(View.VISIBLE);
						findViewById(R.id.line_copies).setVisibility(View.VISIBLE);
						tv_multNum.setText(bundle.getString("multNum") + "份");
					}
					
					// Completing the money of a multi-copy wish shows the copies row but not the
					// help text.
					if (isMultitudinous && isCompleteMoney) {
						tv_product_count.setVisibility(View.GONE);
						findViewById(R.id.rl_copies).setVisibility(View.VISIBLE);
						findViewById(R.id.line_copies).setVisibility(View.VISIBLE);
						tv_multNum.setText(bundle.getString("multNum") + "份");
					}

					productDetail = wishDetails.get("productTitle").toString();
					productName = wishDetails.get("productName").toString();
				}

				// Wish orders load their details from the server. orderId comes from wishDetails,
				// so this path needs it non-null, and isWishPay stays true so myHandler treats the
				// reply as order detail.
				if (isWishPay) {
					orderId = wishDetails.get("orderId").toString();
					getOrderInfoThread("http://api.shop.example/api/buyorder/detail");
				}

				// When orderInfo was passed in, the order number, time, cash, gold and voucher
				// amounts are shown straight from it with no request.
				if (orderInfo != null) {
					orderNo = orderInfo.get("orderNo").toString();
					tv_orderNo.setText("订单编号 :  " + orderNo);
					// A missing or unparsable orderTime is caught here and leaves the time view
					// unchanged.
					try {
						String orderTime = orderInfo.get("orderTime").toString();
						if (orderTime != null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							tv_orderTime.setText("下单时间 :  " + DateUtil.dateToStrLong(sdf.parse(orderTime)));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// cashCost is the part left to pay by Alipay or WeChat.
					payPrice = orderInfo.get("cashCost").toString();
					Double p = Double.parseDouble(payPrice);
					tv_orderPrice.setText("￥" + TypeConversionTools.DoubleToString(p));

					double goldCost = Double.parseDouble(orderInfo.get("goldCost").toString());
					
					// A gold cost of exactly zero marks the order as all cash (isAllPrice) and
					// hides the coins row. A non-zero cost shows it as a deduction.
					if (goldCost == 0) {
						isAllPrice = true;
						findViewById(R.id.rl_coins).setVisibility(View.GONE);
					} else {
						findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);

						tv_deduction_money.setText("- ￥" + TypeConversionTools.DoubleToString(goldCost));
					}

					// The voucher amount is written only when voucherCost exists; otherwise the
					// view keeps its layout text.
					if (orderInfo.get("voucherCost") != null) {
						double discount = Double.parseDouble(orderInfo.get("voucherCost").toString());
						tv_discount_money.setText("- ￥" + TypeConversionTools.DoubleToString(discount));
					}

					// Row layout for orders that are not wish pays. All-coins hides the cash and
					// method rows and relabels the button. All-price hides the coins row, and
					// mixed shows both. In every branch the cash rows hide when payPrice is
					// exactly "0". The discount row hides only when voucherCost exists and equals
					// "0", so a missing voucherCost shows it.
					if (!isWishPay) {
						if (isAllCoins) {
							findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
							findViewById(R.id.ll_payType).setVisibility(View.GONE);
							btn_pay.setText("支付");
							if (orderInfo.get("voucherCost") != null && "0".equals(orderInfo.get("voucherCost").toString())) {
								findViewById(R.id.rl_discount).setVisibility(View.GONE);
							} else {
								findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
								findViewById(R.id.line_discount_price).setVisibility(View.VISIBLE);
							}
						} else if (isAllPrice) {
							if ("0".equals(payPrice)) {
								findViewById(R.id.ll_payType).setVisibility(View.GONE);
								findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
							} else {
								findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
								findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
							}
							findViewById(R.id.rl_coins).setVisibility(View.GONE);
							if (orderInfo.get("voucherCost") != null && "0".equals(orderInfo.get("voucherCost").toString())) {
								findViewById(R.id.rl_discount).setVisibility(View.GONE);
							} else {
								findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
								findViewById(R.id.line_discount_price).setVisibility(View.VISIBLE);
							}

						} else {
							if ("0".equals(payPrice)) {
								findViewById(R.id.ll_payType).setVisibility(View.GONE);
								findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
							} else {
								findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
								findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
							}
							findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
							findViewById(R.id.line_price).setVisibility(View.VISIBLE);
							if (orderInfo.get("voucherCost") != null && "0".equals(orderInfo.get("voucherCost").toString())) {
								findViewById(R.id.rl_discount).setVisibility(View.GONE);
							} else {
								findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
								findViewById(R.id.line_discount_price).setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives RequestRunnable results on the main thread: what 17 is success, 18 a failure text,
	 * 19 a server error and 20 a network error. Every message first closes both loading dialogs.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dismissCommitLoadingDialog();
			dismisDialog();
			switch (msg.what) {
			case 20: // 网络错误
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 18: // 请求失败
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 19: // 服务器错误
				showMsg(R.string.request_error_server);
				break;
			case 17: // 请求成功
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						// A returnCode of "0" is success. The flags set by whichever request ran
						// decide how the body is read.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// For an order-detail reply, the screen switches from the copies
							// layout to a plain count layout, derives the payment mode from the
							// returned costs, and picks rows the same way setViewOrDate does. The
							// two flags are only ever set true here, so true values taken from the
							// extras remain.
							if (isWishPay) {
								orderNo = contentMap.get("orderNo").toString();
								tv_orderNo.setText("订单编号 :  " + orderNo);
								try {
									String orderTime = contentMap.get("orderTime").toString();
									if (orderTime != null) {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										tv_orderTime.setText("下单时间 :  " + DateUtil.dateToStrLong(sdf.parse(orderTime)));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								tv_product_count.setVisibility(View.VISIBLE);
								tv_wish_help.setVisibility(View.GONE);
								findViewById(R.id.rl_copies).setVisibility(View.GONE);
								findViewById(R.id.line_copies).setVisibility(View.GONE);
								
								// oddMin is joined as-is, so a missing key prints "null" in the
								// status.
								String orderStatus = "订单状态 :  待支付(" + contentMap.get("oddMin") + "分钟后关闭)";
								setTxtStyle(tv_order_status, orderStatus, 7, orderStatus.length());

								tv_product_count.setText("X " + contentMap.get("count").toString());
								double perPrice = Double.parseDouble(wishDetails.get("amount").toString());
								tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(perPrice));

								payPrice = contentMap.get("cashCost").toString();
								double price = Double.parseDouble(payPrice);
								// For example, cashCost "0" gives price 0.0, which sets
								// isAllCoins, so the pay button later calls startDataThread
								// instead of opening a payment app.
								if (price == 0f) {
									isAllCoins = true;
								}
								tv_orderPrice.setText("￥" + TypeConversionTools.DoubleToString(price));

								double goldCost = Double.parseDouble(contentMap.get("goldCost").toString());
								tv_deduction_money.setText("- ￥" + TypeConversionTools.DoubleToString(goldCost));

								if (goldCost == 0f) {
									isAllPrice = true;
								}
								if (isAllCoins) {
									findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
									findViewById(R.id.ll_payType).setVisibility(View.GONE);
									findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
									btn_pay.setText("支付");
								} else if (isAllPrice) {
									findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
									findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
									findViewById(R.id.rl_coins).setVisibility(View.GONE);
								} else {
									findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
									findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
									findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
									findViewById(R.id.line_price).setVisibility(View.VISIBLE);
								}
							} else {
								// This is the reply to getPayInfoThread. The flag is cleared first
								// so a later response is not mistaken for pay info.
								if (isGetPayInfo) {
									try {
										MyLog.e("---wishPay 请求结束---", "---wishPay 请求结束---");
										isGetPayInfo = false;
										// Converts the yuan text to whole fen by multiplying by
										// 100 and truncating, so "12.5" becomes 1250.
										long p = (long) (Double.parseDouble(payPrice) * 100);
										MyLog.d("---p_price---", p + "");
										// Records pay type 2 in preferences before the WeChat
										// payment starts.
										Preferences.putInt(Preferences.Key.PAYTYPE, 2);

										String mchId = contentMap.get("mchId").toString();
										String api_key = contentMap.get("partnerKey").toString();
										// The merchant id and partner key come from this reply.
										// The amount is passed as fen text together with the order
										// number and productDetail.
										WxPayUtil payUtil = new WxPayUtil(mContext, productDetail, orderNo, p + "", mchId, api_key);
										payUtil.pay();

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// With both flags false, the reply is the payCall confirmation
									// from startDataThread, so the order counts as paid.
									bundle = new Bundle();
									showMsg("支付成功!");
									bundle.putBoolean("isHelpWish", true);
									bundle.putBoolean("isBuy", isBuy);
									NextPage(SendSuccessActivity.class, bundle, true);
								}
							}
						} else {
							// On an error code, returnDesc is shown only if the server sent one;
							// otherwise nothing appears.
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						// A body that HRDJsonParser cannot turn into a map is reported with the
						// network error text.
						showMsg(R.string.request_error_net);
					}
				}

				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_left:
			showExitDialog("确定取消支付吗?", "提示");
			break;
		case R.id.btn_pay: // 支付

			// When no cash is due, the payment is confirmed on the server through payCall and
			// neither payment app is opened.
			if (isAllCoins || "0".equals(payPrice)) {
				startDataThread();
			} else {
				// payType starts at 0, so Alipay is used until the WeChat row is tapped.
				if (payType == 0) {
					MyAliPayTools.pay(productName, productDetail, payPrice, orderNo, act, alipayHandler);
				} else if (payType == 1) {
					// The WeChat package is checked before asking the server for pay info, so a
					// device without WeChat gets a notice instead of a request.
					boolean isInstallWeChat = IsInstalled.isAppInstalled(mContext, "com.tencent.mm");
					if (isInstallWeChat) {
						getPayInfoThread();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.app_tip);
						builder.setMessage("你尚未安装微信");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}

				}
			}
			break;
		case R.id.ll_aliPay: // 选择支付宝或微信支付
			payType = 0;// 0是支付宝，1是微信
			tv_alipay_arrow.setVisibility(View.VISIBLE);
			tv_wechat_arrow.setVisibility(View.INVISIBLE);
			break;
		case R.id.ll_wechat_Pay: // 选择支付宝或微信支付
			payType = 1;// 0是支付宝，1是微信
			tv_alipay_arrow.setVisibility(View.INVISIBLE);
			tv_wechat_arrow.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Requests the WeChat merchant data for the current member. isGetPayInfo routes the reply to
	 * WxPayUtil, and clearing isWishPay stops it being read as order detail.
	 */
	public void getPayInfoThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());

			// As in every request here, the JSON is Des3-encoded and then URL-encoded into param,
			// sent alongside origin "2" and the app version name.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			isWishPay = false;
			isGetPayInfo = true;
			new Thread(new RequestRunnable(myHandler, "https://api.shop.example/api/common/getTenPayInfo", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the details for orderId. isWishPay is left as set, which is true on this path, so
	 * myHandler fills the screen from the reply.
	 */
	private void getOrderInfoThread(String url) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderId", orderId);
			MyLog.d(jo.toString());

			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			isGetPayInfo = false;
			new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirms payment for orderNo on the server with no payment app. Both flags are cleared so a
	 * success reply is handled as the finished payment.
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderNo", orderNo);
			MyLog.d(jo.toString());

			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			isWishPay = false;
			isGetPayInfo = false;
			new Thread(new RequestRunnable(myHandler, "https://api.shop.example/api/buyorder/payCall", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike myHandler, this handler shows no loading dialog. Only a success navigates, and a
	 * pending or failed result leaves the user on this screen.
	 */
	protected Handler alipayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyAliPayTools.SDK_PAY_FLAG: // 支付宝支付结果
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// resultStatus 为“9000”代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show();
					bundle = new Bundle();
					bundle.putBoolean("isHelpWish", true);
					bundle.putBoolean("isBuy", isBuy);
					NextPage(SendSuccessActivity.class, bundle, true);
				} else {
					// “8000”代表支付结果确认中
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(act, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						Toast.makeText(act, "支付失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// A what of 2 shows the returned check text and then closes the activity.
			case 2: // 检查结果
				Toast.makeText(act, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		};
	};

	/**
	 * Confirm closes the activity and cancel only closes the dialog.
	 */
	private void showExitDialog(String msg, String titleStr) {
		if (exitBuilder == null) {
			exitBuilder = new AlertDialog.Builder(mContext);
			exitBuilder.setTitle(titleStr);
			exitBuilder.setMessage(msg);
			exitBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});

			exitBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			exitBuilder.create();
		}
		exitBuilder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is consumed here, so the user cannot leave through it. Leaving
		// goes through the tv_left confirm dialog or a result handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
