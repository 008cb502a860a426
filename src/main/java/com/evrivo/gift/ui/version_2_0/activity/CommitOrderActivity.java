/*
 * Runs the order-confirmation screen for one product. It reads the product, price and goods id
 * from the intent extras, lets the user change the quantity, pick a voucher and enter a coin
 * count, and recomputes the payable total after each change. On open it asks for usable vouchers;
 * a successful voucher reply then asks for the wallet, whose coin balance and exchange proportion
 * prefill the deduction. All three requests share myHandler, and the flags isGetDiscount and
 * isGetCoinsCount tell it which reply it is handling. Confirming submits the order, and a
 * successful reply opens the payment screen with the order and product maps.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommitOrderActivity extends BaseActivity {
	private AlertDialog.Builder errorBuilder;
	private InputMethodManager imm;
	private ImageView iv_product_img, iv_add, iv_reduce;
	private TextView tv_product_name, tv_product_price, tv_product_specificity,
			tv_pay_num, tv_totalPrice, tv_payPrice, tv_deduction_money,
			tv_useCoins_count, tv_discount_coupon_num, tv_youhuiquan_deduction;
	private EditText et_deduction_count;
	private Button btn_confirm;
	/**
	 * Product map from the extras; its "price" entry may be overwritten by the activity price
	 * before it is passed on to the payment screen.
	 */
	private HashMap<String, Object> productInfo;
	/**
	 * price is the unit price, proportion is coins per currency unit (0.0 until the wallet reply
	 * sets it), and discountPrice is the selected voucher's amount (0 when none is chosen).
	 */
	private double price, proportion, discountPrice;
	private BitmapUtils bitmapUtils;
	/**
	 * Purchase quantity, kept between 1 and reserveCount by the add and reduce buttons.
	 */
	private int payNum;
	/**
	 * reserveCount caps the quantity, coinsCount is the wallet balance, and deductionCount is the
	 * number of coins the user currently applies to this order.
	 */
	private long reserveCount, coinsCount, deductionCount;
	private String goodsId, discountCode;
	private ArrayList<HashMap<String, Object>> discountList;
	/**
	 * At most one of these is true while a request is in flight; both false means the next
	 * successful reply is treated as order creation.
	 */
	private boolean isGetDiscount, isGetCoinsCount;
	private boolean isTrue;// 是否允许生成订单
	private RelativeLayout rl_youhuiquan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_commit_order);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("确认订单");
		iv_back.setVisibility(View.GONE);
		tv_left.setVisibility(View.VISIBLE);
		payNum = 1;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		isTrue = true;
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		tv_pay_num = (TextView) findViewById(R.id.tv_pay_num);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
		tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
		tv_payPrice = (TextView) findViewById(R.id.tv_payPrice);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		et_deduction_count = (EditText) findViewById(R.id.et_deduction_count);
		tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
		tv_useCoins_count = (TextView) findViewById(R.id.tv_useCoins_count);
		tv_discount_coupon_num = (TextView) findViewById(R.id.tv_discount_coupon_num);
		tv_youhuiquan_deduction = (TextView) findViewById(R.id.tv_youhuiquan_deduction);
		rl_youhuiquan = (RelativeLayout) findViewById(R.id.rl_youhuiquan);
		rl_youhuiquan.setOnClickListener(this);
		findViewById(R.id.rl_uesr_coins).setOnClickListener(this);
		iv_reduce.setOnClickListener(this);
		iv_add.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		// Revalidates the coin deduction on every edit, including programmatic setText calls made
		// elsewhere in this class, since those run this watcher synchronously.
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
				try {
					deductionCount = Long.parseLong(et_deduction_count
							.getText().toString());
					// Coins convert to money as count / proportion: with proportion 100, 250 coins
					// are worth 2.5.
					double totalPrice = price * payNum;
					double deduction_price = deductionCount / proportion;
					// First rule: the user cannot spend more coins than the wallet holds; the
					// order is blocked and the button greyed.
					if (deductionCount > coinsCount) {
						String payStr = "合计 ￥"
								+ TypeConversionTools.DoubleToString(totalPrice
										- discountPrice);
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
						tv_deduction_money
								.setText("- ￥"
										+ TypeConversionTools
												.DoubleToString(deduction_price));
						isTrue = false;
						showErrorDialog("你输入的礼豆大于你所拥有的，请重新输入!");
						btn_confirm.setBackgroundColor(getResources().getColor(R.color.gray));
					} else if (Math.round(deduction_price * 100) > Math.round(Math.max(0, totalPrice - discountPrice) * 100)) {
						String payStr = "合计 ￥"
								+ TypeConversionTools.DoubleToString(totalPrice
										- discountPrice);
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
						tv_deduction_money
								.setText("- ￥"
										+ TypeConversionTools
												.DoubleToString(deduction_price));
						isTrue = false;
						btn_confirm.setBackgroundColor(getResources().getColor(R.color.gray));
						showErrorDialog("当前抵扣的礼豆金额大于当前商品价格，请重新输入礼豆价格!");
					} else {
						isTrue = true;
						btn_confirm.setBackgroundColor(getResources().getColor(R.color.word_green));
						tv_deduction_money
								.setText("- ￥"
										+ TypeConversionTools
												.DoubleToString(deduction_price));
						double payPrice = totalPrice - deduction_price;
						String payStr = "合计 ￥"
								+ TypeConversionTools.DoubleToString(payPrice
										- discountPrice);
						// setTxtStyle starts at index 3, the currency sign after the two-character
						// label and space, so the amount is styled.
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
					}
				} catch (Exception e) {
					isTrue = true;
					String payStr = "合计 ￥"
							+ TypeConversionTools.DoubleToString((price * payNum)
										- discountPrice);
					setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
					tv_deduction_money.setText("- ￥0.00");
					deductionCount = 0;
					btn_confirm.setBackgroundColor(getResources().getColor(R.color.word_green));
				}
			}
		});
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				bundle = intent.getExtras();
				productInfo = (HashMap<String, Object>) bundle
						.getSerializable("productInfo");
				goodsId = bundle.getString("goodsId");
				if (productInfo != null) {
					tv_product_specificity.setText(productInfo.get(
							"specificity").toString());
					tv_product_name.setText(productInfo.get("productName")
							.toString());
					// An activity price from the extras replaces the catalogue price and is
					// written back into productInfo so the map forwarded after ordering carries
					// it.
					if (bundle.getBoolean("isActivity", false)) {
						price = bundle.getDouble("activityPrice");
						productInfo.put("price", price);
					} else {
						price = Double.parseDouble(productInfo.get("price")
								.toString());
					}
					tv_product_price.setText("￥"
							+ TypeConversionTools.DoubleToString(price));
					tv_totalPrice.setText("￥"
							+ TypeConversionTools.DoubleToString(price));
					String payStr = "合计 ￥"
							+ TypeConversionTools
									.DoubleToString(price - discountPrice);
					setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
					// Quantity cap; the add button is greyed once payNum reaches it.
					reserveCount = 100000000L;
					if (payNum >= reserveCount) {
						iv_add.setImageResource(R.drawable.order_increase_gray);
					}
					ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) productInfo
							.get("productPicList");
					// Only the first picture's "normal" entry is shown; BitmapUtils is created
					// lazily and reused.
					if (picList != null && picList.size() > 0) {
						String pic = picList.get(0).get("normal").toString();
						if (bitmapUtils == null) {
							bitmapUtils = new BitmapUtils(mContext);
						}
						bitmapUtils.display(iv_product_img, pic,
								getImgConfig(R.drawable.icon_loading_default));
					}
				}
			}
		}
		// The voucher query starts the request chain, so without a network connection neither
		// vouchers nor coins are loaded and coinsCount stays 0.
		if (DeviceInfo.CheckNetworkState(mContext)) {
			queryCanUseDiscountThread();
		} else {
			showMsg(R.string.request_error_net);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			// isTrue is cleared by either failed rule in the watcher, so an over-limit deduction
			// blocks submission here.
			if (isTrue) {
				startCommitThread("https://gift.example/api/buyActive/orderAdd");
			} else {
				showMsg("请输入正确的抵扣礼豆数量");
			}
			break;
		case R.id.iv_add:
			// The label and total are updated directly here; the deduction is not rechecked.
			if (payNum < reserveCount) {
				payNum++;
				tv_pay_num.setText(payNum + "");
				double deduction_price = deductionCount / proportion;
				double totalPrice = price * payNum;
				tv_totalPrice.setText("￥"
						+ TypeConversionTools.DoubleToString(totalPrice));
				String payStr = "合计 ￥"
						+ TypeConversionTools.DoubleToString(totalPrice
								- deduction_price - discountPrice);
				setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
				if (payNum >= reserveCount) {
					iv_add.setImageResource(R.drawable.order_increase_gray);
				}
				iv_reduce.setImageResource(R.drawable.order_reduce);
			}
			break;
		case R.id.iv_reduce:
			if (payNum > 1) {
				payNum--;
				tv_pay_num.setText(payNum + "");
				double deduction_price = deductionCount / proportion;
				double totalPrice = price * payNum;
				tv_totalPrice.setText("￥"
						+ TypeConversionTools.DoubleToString(totalPrice));
				String payStr = "合计 ￥"
						+ TypeConversionTools.DoubleToString(totalPrice
								- deduction_price - discountPrice);
				setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
				// Resetting the same text runs the watcher, which checks the deduction against the
				// now smaller total and may block ordering.
				et_deduction_count.setText(et_deduction_count.getText().toString());
				if (payNum < 2) {
					iv_reduce.setImageResource(R.drawable.order_reduce_gray);
				}
				iv_add.setImageResource(R.drawable.order_increase);
			}
			break;
		// Opens the voucher picker with the list from the voucher reply; the choice comes back in
		// onActivityResult.
		case R.id.rl_youhuiquan:
			bundle = new Bundle();
			bundle.putSerializable("discountList", discountList);
			NextPageForResult(UseDiscountCouponActivity.class, bundle, 0);
			break;
		// Focuses the coin field, selects its text so typing replaces it, and toggles the soft
		// keyboard.
		case R.id.rl_uesr_coins:
			et_deduction_count.requestFocus();
			et_deduction_count.selectAll();
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.tv_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the order JSON, encodes it with Des3.encode and URL-encodes it as UTF-8 into the
	 * "param" field, then posts it on a background thread. Any exception is only printed, so no
	 * loading dialog or request follows.
	 */
	private void startCommitThread(String url) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("productId", productInfo.get("productId").toString());
			jo.put("count", payNum);
			jo.put("goodsId", goodsId);
			jo.put("goldCount", deductionCount);
			// A missing voucher is sent as an empty string, so the voucherCode key is always
			// present.
			discountCode = discountCode == null ? "" : discountCode.toString();
			jo.put("voucherCode", discountCode);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Clearing both flags routes the success reply to the branch that opens the payment
			// screen.
			isGetCoinsCount = false;
			isGetDiscount = false;
			showCommitLoadingDialog("提交订单中...");
			new Thread(new RequestRunnable(myHandler, url, mContext,
					params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the wallet balance and proportion; isGetCoinsCount selects the coin branch in the
	 * handler.
	 */
	public void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isGetCoinsCount = true;
			isGetDiscount = false;
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"https://gift.example/api/member/wallet",
					mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks which vouchers apply to this product, quantity and goods id; the line items go in as a
	 * JSON array serialised to a string.
	 */
	public void queryCanUseDiscountThread() {
		try {
			JSONObject jo = new JSONObject();
			JSONObject orderGoodsInfo = new JSONObject();
			JSONArray orderGoodsInfoArray = new JSONArray();
			orderGoodsInfo.put("productId", productInfo.get("productId")
					.toString());
			orderGoodsInfo.put("buyNum", payNum);
			orderGoodsInfo.put("goodsId", goodsId);
			orderGoodsInfoArray.put(orderGoodsInfo);
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderGoodsInfo", orderGoodsInfoArray.toString());
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isGetDiscount = true;
			isGetCoinsCount = false;
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"https://gift.example/api/voucher/getUserVoucherCanUseList",
					mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The builder is created once and reused; each call replaces the message and shows a new
	 * dialog.
	 */
	private void showErrorDialog(String msg) {
		if (errorBuilder == null) {
			errorBuilder = new AlertDialog.Builder(mContext);
			errorBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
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

	/**
	 * Runs on the main thread for every request in this class. Both loading dialogs are dismissed
	 * first, whichever one was shown.
	 */
	private Handler myHandler = new Handler() {
		public synchronized void handleMessage(Message msg) {
			dismissCommitLoadingDialog();
			dismisDialog();
			switch (msg.what) {
			// 数据请求失败
			case 18:
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			// 数据请求后服务器无响应
			case 19:
				showMsg(R.string.request_error_server);
				break;
			// 数据请求成功，对返回来的数据对象data进行常规操作
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						// returnCode "0" means success; any other code shows returnDesc when the
						// reply includes one.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							if (isGetCoinsCount) {
								isGetCoinsCount = false;
								try {
									// If gold or proportion is missing or unparsable, the catch
									// sets coinsCount to 0 and the earlier fields keep their
									// values.
									coinsCount = Long.parseLong(contentMap.get(
											"gold").toString());
									proportion = Double.parseDouble(contentMap
											.get("proportion").toString());
									double deduction_price = coinsCount
											/ proportion;
									// When the balance is worth more than one unit price, only
									// enough coins to cover that price are used. Example: 5000
									// coins at proportion 100 are worth 50; with price 10,
									// deductionCount becomes 10 x 100 = 1000. BigDecimal keeps the
									// product exact before longValue truncates it.
									if (deduction_price > price) {
										deductionCount = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(proportion)).longValue();
										// setText runs the watcher first, so the labels set on the
										// following lines overwrite what the watcher showed.
										et_deduction_count
												.setText(deductionCount + "");
										tv_deduction_money.setText("- ￥" + TypeConversionTools.DoubleToString(price));
										String payStr = "合计 ￥0.0";
										setTxtStyle(tv_payPrice, payStr, 3,
												payStr.length());
									} else {
										// Otherwise the whole balance is applied and the total
										// subtracts its value and any voucher.
										deductionCount = coinsCount;
										et_deduction_count
												.setText(deductionCount + "");
										tv_deduction_money
												.setText("- ￥"
														+ TypeConversionTools.DoubleToString(deduction_price));
										String payStr = "合计 ￥"
												+ TypeConversionTools
														.DoubleToString(price
																- deduction_price
																- discountPrice);
										setTxtStyle(tv_payPrice, payStr, 3,
												payStr.length());
									}
								} catch (Exception e) {
									coinsCount = 0;
								}
								tv_useCoins_count.setText("可使用礼豆"
										+ coinsCount + "个");
							} else if (isGetDiscount) {
								// The voucher list is stored for the picker; when it is empty, the
								// arrow into the picker is hidden.
								isGetDiscount = false;
								discountList = (ArrayList<HashMap<String, Object>>) contentMap
										.get("LIST");
								if (discountList != null
										&& discountList.size() > 0) {
									tv_discount_coupon_num.setText(discountList
											.size() + "张可用");
								} else {
									tv_discount_coupon_num.setText("0张可用");
									findViewById(R.id.iv_youhuiquan_go)
											.setVisibility(View.INVISIBLE);
								}
								// The wallet request is chained here, so coins load only after a
								// successful voucher reply.
								startDataThread();
							} else {
								bundle = new Bundle();
								bundle.putSerializable("orderInfo", contentMap);
								bundle.putSerializable("productInfo",
										productInfo);
								// Recomputes the payable amount to tell the payment screen whether
								// coins and voucher cover everything. Example: total 10, coins
								// worth 7, voucher 3 gives 0 cents, so isAllCoins is true.
								double deduction_price = deductionCount
										/ proportion;
								double totalPrice = price * payNum;
								double payPrice = totalPrice - deduction_price - discountPrice;
								if (isTrue) {
									if (Math.round(payPrice * 100) <= 0) {
										bundle.putBoolean("isAllCoins", true);
									} else {
										bundle.putBoolean("isAllCoins", false);
									}
								} else {
									bundle.putBoolean("isAllCoins", false);
								}
								// isAllPrice is put only when no coins are used; otherwise the key
								// is absent from the bundle.
								if (deductionCount == 0) {
									bundle.putBoolean("isAllPrice", true);
								}

								// Passes true to NextPage along with the order reply and product
								// map.
								NextPage(OrderPayActivity.class, bundle, true);
								showMsg("提交订单成功!");
							}
						} else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 20:
				String net = (String) msg.obj;
				showMsg(net);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on resultCode, not requestCode; result 0 is the voucher picker returning.
		switch (resultCode) {
		case 0:// 选择优惠券页面返回
			if (data != null) {
				bundle = data.getExtras();
				if (bundle != null) {
					// An index of -1 means no voucher was chosen, which clears the discount and
					// the voucher code.
					int position = bundle.getInt("index", -1);
					if (position != -1) {
						tv_youhuiquan_deduction
								.setTextColor(getResources().getColor(R.color.word_red));
						discountPrice = Double.parseDouble(discountList.get(
								position).get("voucherAmount").toString());
						discountCode = discountList.get(position)
								.get("voucherCode").toString();
						tv_youhuiquan_deduction.setText("- " + discountPrice);
						double totalPrice = price * payNum;
						double total_deduction_price = coinsCount / proportion;
						// A voucher covering the whole total zeroes the coin deduction and shows a
						// payable amount of 0.
						if (discountPrice >= totalPrice) {
							deductionCount = 0;
							et_deduction_count.setText("" + deductionCount);
							tv_deduction_money.setText("- ￥0.0");
							String payStr = "合计 ￥"
									+ TypeConversionTools.DoubleToString(0.0);
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
						} else {
							// Voucher plus the full balance cover the total, so only the remainder
							// is paid in coins. Example: price 10, quantity 2, voucher 5,
							// proportion 100, 3000 coins (worth 30) gives deductionCount (20 - 5)
							// x 100 = 1500 and a payable amount of 0.
							if (discountPrice + total_deduction_price >= totalPrice) {
								deductionCount = BigDecimal.valueOf(totalPrice - discountPrice).multiply(BigDecimal.valueOf(proportion)).longValue();
								et_deduction_count
										.setText("" + deductionCount);
								tv_deduction_money.setText("- ￥"
										+ TypeConversionTools.DoubleToString(totalPrice - discountPrice));
								String payStr = "合计 ￥0.0";
								setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
							} else {
								// Voucher and coins together fall short, so the entire balance is
								// applied and the rest stays payable.
								deductionCount = coinsCount;
								et_deduction_count.setText("" + deductionCount);
								double deduction_price = deductionCount
										/ proportion;
								String payStr = "合计 ￥"
										+ TypeConversionTools
												.DoubleToString(totalPrice
														- deduction_price
														- discountPrice);
								setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
							}
						}
					} else {
						// Without a voucher the total is recomputed with the current coin
						// deduction, and the label shows that none is in use.
						double deduction_price = deductionCount / proportion;
						double totalPrice = price * payNum;
						discountPrice = 0;
						discountCode = "";
						String payStr = "合计 ￥"
								+ TypeConversionTools.DoubleToString(totalPrice
										- deduction_price - discountPrice);
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
						tv_youhuiquan_deduction
								.setTextColor(getResources().getColor(R.color.word_content));
						tv_youhuiquan_deduction.setText("未使用");
					}
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
