/*
 * Lets a user fund someone else's wish. The single-buyer "我来送" mode sends a message and can apply
 * a coupon; the multi-share "我来买" mode picks a number of shares. setViewOrDate reads the wish map
 * from the launch extras, fills the views and pre-fills the largest coin (礼豆) deduction the price
 * allows. Watchers and the plus/minus buttons recompute the payable total. Each network call runs
 * a RequestRunnable on its own thread and replies through myHandler, which tells the replies apart
 * using the isCommitMultitudinous, isCommitHelp and isGetDiscount flags, so only one request
 * should be pending at a time.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.evrivo.gift.ui.version_2_0.activity.UseDiscountCouponActivity;
import com.evrivo.gift.ui.version_2_0.activity.WishPayActivity;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishHelpActivity extends BaseActivity {
	private ImageView iv_headImg, iv_product_img, iv_reduce, iv_add;
	private TextView tv_rules, tv_message_number, tv_userName, tv_product_price,tv_discount_coupon_num,
			tv_product_name, tv_product_specificity, tv_product_count,
			tv_wish_help, tv_rulesName, tv_totalPrice, tv_payPrice, tv_deduction_money ,tv_useCoins_count,
					tv_youhuiquan_deduction;
	private EditText et_count, et_leave_message, et_deduction_count;
	private Button btn_confirm;
	private RelativeLayout rl_youhuiquan;
	
	private BitmapUtils bitmapUtils;

	/**
	 * isCommitMultitudinous and isCommitHelp mark a pending order submission, and isGetDiscount
	 * marks a pending coupon query. myHandler checks them in that order to decide how to read a
	 * reply.
	 */
	private boolean isMultitudinous, isBuy, isCommitMultitudinous, isCommitHelp,isGetDiscount;
	private String wishId, goodsId, productId, message ,isPromotion,discountCode ;
	private HashMap<String, Object> wishDetails;
	/**
	 * payPrice is the price before coins and coupon: the unit price in single mode, or amount
	 * times raiseCount in multi-share mode. proportion is coins per currency unit, and
	 * discountPrice is the chosen coupon's value, or 0 when none is chosen.
	 */
	private double payPrice, amount ,proportion ,discountPrice ;
	/**
	 * Filled from the coupon query reply. It is passed to the coupon picker, and the index the
	 * picker returns is looked up in this list.
	 */
	private ArrayList<HashMap<String, Object>> discountList;
	/** 当前用户是否可以为许愿提交信息 **/
	private boolean isTrueNum = true;
	/**
	 * Request code for the coupon picker. onActivityResult switches on the result code, not this
	 * value.
	 */
	private static final int ORDER_CONFIRM = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_help);
	}

	@Override
	protected void setViewOrDate() {
		// isFirst makes the deduction watcher skip the first text change. That change is the
		// programmatic pre-fill below, whose labels are already set by hand.
		setupBaseView();
		/** 用来判定第一次的et_deduction_count被赋值不会触发监听 **/
		isFirst = true;
		tv_rules = (TextView) findViewById(R.id.tv_rules);
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		iv_headImg = (ImageView) findViewById(R.id.iv_headImg);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		tv_wish_help = (TextView) findViewById(R.id.tv_wish_help);
		tv_rulesName = (TextView) findViewById(R.id.tv_rulesName);
		tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
		tv_payPrice = (TextView) findViewById(R.id.tv_payPrice);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		et_leave_message = (EditText) findViewById(R.id.et_leave_message);
		tv_message_number = (TextView) findViewById(R.id.tv_message_number);
		et_leave_message.addTextChangedListener(messageTextWatcher);
		tv_discount_coupon_num = (TextView) findViewById(R.id.tv_discount_coupon_num);
		tv_youhuiquan_deduction = (TextView) findViewById(R.id.tv_youhuiquan_deduction);
		rl_youhuiquan = (RelativeLayout) findViewById(R.id.rl_youhuiquan);
		rl_youhuiquan.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		et_deduction_count = (EditText) findViewById(R.id.et_deduction_count);
		tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
		tv_useCoins_count = (TextView) findViewById(R.id.tv_useCoins_count);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
		et_count = (EditText) findViewById(R.id.tv_pay_num);
		// On focus, puts the cursor after the digits of raiseCount, so for a count of 12 it goes
		// to offset 2.
		et_count.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !TextUtils.isEmpty(et_count.getText())) {
					Selection.setSelection(et_count.getText(), ("" + raiseCount)
							.length());
				}
			}
		});

		et_deduction_count.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && !TextUtils.isEmpty(et_deduction_count.getText())) {
					Selection.setSelection(et_deduction_count.getText(), ("" + deductionCount)
							.length());
				}
			}
		});

		// Re-validates the typed coin count on every edit. It sets isTrue, which btn_confirm
		// requires, and rewrites the deduction and total labels. Programmatic setText calls made
		// after the first one also run through here.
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

				if (!isFirst) {
					try {
						// Example with proportion 100, payPrice 5.00, no coupon and 500 coins
						// owned: typing 600 exceeds the coins owned and is rejected. Typing 300
						// gives a deduction of 3.00 and a total of 2.00. In both rejection
						// branches the total shown ignores the coins.
						deductionCount = Long.parseLong(et_deduction_count.getText()
								.toString());
						// deductionCount is a long but proportion is a double, so this is floating
						// division: 250 / 100.0 gives 2.5.
						double deduction_price = deductionCount/proportion;
						/** 若输入的礼豆数大于用户所拥有的 **/
						if (deductionCount > coinsCount) {
							String payStr = "合计 ￥" + TypeConversionTools.DoubleToString(payPrice-discountPrice);
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
							tv_deduction_money.setText("- ￥"+ TypeConversionTools.DoubleToString(deduction_price));
							isTrue = false;
							showErrorDialog("你输入的礼豆大于你所拥有的，请重新输入!");
							btn_confirm.setBackgroundResource(R.drawable.shape_gray_btn);
						}
						/** 如果礼豆转为的金额大于当前商品价格减去优惠券金额 **/
						else if (deduction_price > payPrice - discountPrice) {
							String payStr = "合计 ￥" + TypeConversionTools.DoubleToString(payPrice-discountPrice);
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
							tv_deduction_money.setText("- ￥"+ TypeConversionTools.DoubleToString(deduction_price));
							isTrue = false;
							btn_confirm.setBackgroundResource(R.drawable.shape_gray_btn);
							showErrorDialog("当前抵扣的礼豆金额大于当前商品价格，请重新输入礼豆价格!");
						} else {
							isTrue = true;
							btn_confirm.setBackgroundResource(R.drawable.shape_green_btn);
							tv_deduction_money.setText("- ￥"+ TypeConversionTools.DoubleToString(deduction_price));
							Double pay = payPrice - deduction_price-discountPrice;
							String payStr = "合计 ￥" + TypeConversionTools.DoubleToString(pay);
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
						}

					} catch (Exception e) {
						// An empty, non-numeric or out-of-range entry lands here. It counts as
						// zero coins and stays valid, so the order can still be confirmed.
						isTrue = true;
						String payStr = "合计 ￥" + TypeConversionTools.DoubleToString(payPrice-discountPrice);
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
						tv_deduction_money.setText("- ￥0.00");
						deductionCount = 0;
					}

					// Rewriting the labels can leave the cursor mid-text, so it is moved back to
					// the end of the entry.
					if (!TextUtils.isEmpty(et_deduction_count.getText().toString())) {
						Selection.setSelection(et_deduction_count.getText(), et_deduction_count.getText()
								.length());
					}
				}
				isFirst = false;
			}
		});

		// The extras are optional. Without them nothing below is shown, and only the coupon query
		// at the end can run.
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			wishId = bundle.getString("wishId");
			goodsId = bundle.getString("goodsId");
			productId = bundle.getString("productId");
			isMultitudinous = bundle.getBoolean("isMultitudinous", false);
			// 标明是否是活动晒单所产生的订单
			isPromotion = bundle.getString("isPromotion");
			isBuy = bundle.getBoolean("isBuy", false);

			try {
				// Any missing key in wishDetails throws on toString or parse. The catch at the end
				// then skips the rest of the setup, including the title and the mode-specific
				// views.
				wishDetails = (HashMap<String, Object>) bundle
						.getSerializable("wishDetails");
				if (wishDetails != null) {
					// gold is the user's coin balance. It caps every deduction made later.
					coinsCount = Long.parseLong(wishDetails.get("gold").toString());
					/** 礼豆抵扣比例 **/
					proportion = Double.parseDouble(wishDetails.get("proportion").toString());
					tv_useCoins_count.setText("可使用礼豆"+coinsCount+"个");
					// 获取许愿图片和头像 url地址
					String wishImgUrl = wishDetails.get("wishImg").toString();
					String headImgUrl = wishDetails.get("headImg").toString();
					if (!TextUtils.isEmpty(headImgUrl)) {
						// One BitmapUtils is created on first need and shared by both image loads.
						if (bitmapUtils == null) {
							bitmapUtils = new BitmapUtils(mContext);
						}
						bitmapUtils.display(iv_headImg, headImgUrl,getImgConfig(R.drawable.icon_quan_head));
					}
					
					if (!TextUtils.isEmpty(wishImgUrl)) {
						if (bitmapUtils == null) {
							bitmapUtils = new BitmapUtils(mContext);
						}
						bitmapUtils.display(iv_product_img, wishImgUrl,getImgConfig(R.drawable.icon_loading_default));
					}
					
					tv_product_count.setText("X "+wishDetails.get("productCount").toString());
					tv_product_name.setText(wishDetails.get("productName")
							.toString());
					tv_product_specificity.setText(wishDetails.get("specificity")
							.toString());
					tv_userName.setText(wishDetails.get("nickName").toString());
					double price = Double.parseDouble(wishDetails.get("price").toString());
					tv_product_price.setText("￥"
							+ TypeConversionTools.DoubleToString(price));
					
					// 商品的单份价格
					amount = Double.parseDouble(wishDetails.get("amount").toString());
					// 若当前是可以给好友多人参与的
					if (isMultitudinous) {
						// Multi-share mode prices one share (amount) instead of the full price,
						// and hides the coupon row. Single mode uses the full price.
						tv_wish_help.setVisibility(View.VISIBLE);
						tv_product_count.setVisibility(View.GONE);
						tv_wish_help.setText(wishDetails.get("multitudinousCount")
								.toString()
								+ " 份\n每份￥"
								+ TypeConversionTools.DoubleToString(amount));
						tv_totalPrice
								.setText(TypeConversionTools.DoubleToString(amount));
						payPrice = amount;
						// 多人参与时不显示优惠券
						rl_youhuiquan.setVisibility(View.GONE);
					} else {
						tv_totalPrice.setText(TypeConversionTools.DoubleToString(price));
						payPrice = price;
					}
					// Example with 500 coins and proportion 100: 5.00 of value. If payPrice is
					// 3.00, the deduction is capped at 3.00 × 100 = 300 coins and the total is
					// 0.00. If payPrice is 8.00, all 500 coins are used and the total is 3.00.
					double deduction_price = coinsCount/proportion;
					/** 如果用户可用礼豆换取的价格大于商品价格，则抵扣礼豆金额等于商品金额 ***/
					if(deduction_price > payPrice){
						// BigDecimal multiplies the decimal forms of the two doubles. longValue
						// drops any fraction of a coin.
						deductionCount = BigDecimal.valueOf(payPrice).multiply(BigDecimal.valueOf(proportion)).longValue();
						et_deduction_count.setText(""+deductionCount);	
						tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(payPrice));	
						String payStr = "合计 ￥0.00";
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());	
					}else{
						deductionCount =  coinsCount;
						et_deduction_count.setText(""+deductionCount);	
						tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(deduction_price));	
						String payStr = "合计 ￥"+TypeConversionTools.DoubleToString((payPrice - deduction_price-discountPrice));
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
					}
				}

				// The isPromotion.equals calls assume the extra is present. A missing value throws
				// into the catch below.
				if (isMultitudinous) {
					// 当前活动订单是否是晒单活动订单
					setTitleText("我来买");
					if (isPromotion.equals("1")) {
						tv_rules.setText(R.string.multitudinous_rules_friends_promotions);
						iv_add.setImageResource(R.drawable.order_increase_gray);
					} else {
						tv_rules.setText(R.string.i_will_buy);
					}
					findViewById(R.id.rl_payNum).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_rules).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_leave_message).setVisibility(View.GONE);
					if (isPromotion.equals("1")) {
						tv_rulesName.setText("活动规则");
					}

					// Fetches how many shares this user may take. The reply sets count, which the
					// share checks below compare against and which stays 0 until the reply
					// arrives.
					startDataThread("http://shop.example/api/orderMultitudinous/checkMultCount");
					iv_reduce.setOnClickListener(this);
					iv_add.setOnClickListener(this);

					// Validates the typed share count against count, updates raiseCount and the
					// button icons, then reprices. The plus and minus buttons change et_count, so
					// they run through here too.
					et_count.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

							int num = 0;
							if (!TextUtils.isEmpty(et_count.getText().toString())) {
								num = Integer.parseInt(et_count.getText()
										.toString());
							}

							// Zero is disabled with a notice. A value from 1 to count is accepted,
							// and the icons gray out plus at the maximum and minus at 1.
							if (!TextUtils.isEmpty(et_count.getText().toString())
									&& num <= count) {
								if (num == 0) {
									showMsg("众筹份数不能为0，请重新输入");
									isTrueNum = false;
									btn_confirm
											.setBackgroundResource(R.drawable.shape_gray_btn);
								} else {
									isTrueNum = true;
									btn_confirm
											.setBackgroundResource(R.drawable.shape_green_btn);
								}
								raiseCount = num;
								if (num == count) {
									iv_add.setImageResource(R.drawable.order_increase_gray);
									if (count == 1) {
										iv_reduce
												.setImageResource(R.drawable.order_reduce_gray);
									} else {
										iv_reduce.setImageResource(R.drawable.order_reduce);
									}
								} else if (num < 2) {
									iv_add.setImageResource(R.drawable.order_increase);
									iv_reduce.setImageResource(R.drawable.order_reduce_gray);
								} else {
									iv_add.setImageResource(R.drawable.order_increase);
									iv_reduce.setImageResource(R.drawable.order_reduce);
								}
							} else {
								isTrueNum = false;
								btn_confirm
										.setBackgroundResource(R.drawable.shape_gray_btn);
								// Too many shares resets the field to 1, and that setText runs
								// this watcher again. An empty field sets raiseCount to 0.
								if (num > count) {
									et_count.setText("1");
									raiseCount = 1;
									showMsg("众筹份数不能超过" + count + ",请重新输入");
									if (count == 1) {
										iv_add.setImageResource(R.drawable.order_increase_gray);
									} else {
										iv_add.setImageResource(R.drawable.order_increase);
									}
									iv_reduce
											.setImageResource(R.drawable.order_reduce_gray);
								} else {
									raiseCount = 0;
									iv_add.setImageResource(R.drawable.order_increase);
								}
							}

							// The cursor goes to the end of the raiseCount digits, matching the
							// focus handler.
							if (!TextUtils.isEmpty(et_count.getText().toString())) {
								Selection.setSelection(et_count.getText(),
										("" + raiseCount).length());
							}
							
							// Example: amount 12.5 and 3 shares give payPrice 37.50, rounded
							// half-up to cents. The coin value and coupon are then subtracted for
							// the label.
							double deduction_price = deductionCount/proportion;
							payPrice = amount * raiseCount;
							BigDecimal bg = new BigDecimal(payPrice);  
							payPrice = bg.setScale(2,    
							    BigDecimal.ROUND_HALF_UP).doubleValue();  
							String payStr = "合计 ￥"
									+ TypeConversionTools.DoubleToString(payPrice
											- deduction_price-discountPrice);
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());

						}
					});
				} else {
					setTitleText("我来送");
					findViewById(R.id.ll_leave_message).setVisibility(View.VISIBLE);
					findViewById(R.id.rl_payNum).setVisibility(View.GONE);
					findViewById(R.id.ll_rules).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The coupon query runs only in single mode, matching the hidden coupon row in multi-share
		// mode.
		if (DeviceInfo.CheckNetworkState(mContext)) {
			if(!isMultitudinous)
			queryCanUseDiscountThread();
		}else{
			showMsg(R.string.request_error_net);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Both the coin entry (isTrue) and the share count (isTrueNum) must be valid.
			// Otherwise a message names whichever check failed, testing the share count first.
			if (isTrue && isTrueNum) {
				if (isMultitudinous) {
					isCommitMultitudinous = true;
					startCommitTread("http://shop.example/api/orderMultitudinous/add");
				} else {
					isCommitHelp = true;
					message = et_leave_message.getText() != null ? et_leave_message
							.getText().toString() : "";
							
							// The message is capped at 50 characters. A longer one shows a dialog
							// and is not sent.
							if (message.length() > 50) {
								showMessageDialog("你输入了"
										+ message.length()
										+ "个字，超过了50个中文字符的显示，请言简意赅~",
										"提示");
							} else {
								startCommitTread("http://shop.example/api/memberWish/buyOrderAdd");
							}
				}
			} else {		
				if(!isTrueNum){
					showMsg("请输入正确的参与份数");
				}else{
					showMsg("请输入正确的抵扣礼豆数量");
				}	
			}
			break;
		// Plus and minus are wired only in multi-share mode. Their et_count.setText runs the share
		// watcher, which also recomputes payPrice and the total label.
		case R.id.iv_add:
			if (raiseCount < count) {
				raiseCount++;
				et_count.setText("" + raiseCount);
				// Recomputes the total after the increment, matching the watcher's formula:
				// payPrice rounded to cents, minus coin value and coupon.
				double deduction_price = deductionCount/proportion;
				payPrice = amount * raiseCount;
				BigDecimal bg = new BigDecimal(payPrice);  
				payPrice = bg.setScale(2,    
				    BigDecimal.ROUND_HALF_UP).doubleValue();  
				tv_totalPrice.setText("￥"
						+ TypeConversionTools.DoubleToString(payPrice));
				String payStr = "合计 ￥"
						+ TypeConversionTools.DoubleToString(payPrice
								- deduction_price-discountPrice);
				setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
				if (raiseCount == count) {
					iv_add.setImageResource(R.drawable.order_increase_gray);
					iv_reduce.setImageResource(R.drawable.order_reduce_gray);
				}
				iv_reduce.setImageResource(R.drawable.order_reduce);
			}
			break;
		case R.id.iv_reduce:
			if (raiseCount > 1) {
				raiseCount--;
				et_count.setText("" + raiseCount);
				// Repricing here is done only when isPromotion is "0". The setText above still
				// reprices through the share watcher in either case.
				if (isPromotion.equals("0")) {
					double deduction_price = deductionCount/proportion;
					payPrice = amount * raiseCount;
					BigDecimal bg = new BigDecimal(payPrice);  
					payPrice = bg.setScale(2,    
					    BigDecimal.ROUND_HALF_UP).doubleValue();  
					tv_totalPrice.setText("￥"
							+ TypeConversionTools.DoubleToString(payPrice));
					String payStr = "合计 ￥"
							+ TypeConversionTools.DoubleToString(payPrice
									- deduction_price-discountPrice);
					setTxtStyle(tv_payPrice, payStr, 3, payStr.length());
				}
				if (raiseCount < 2) {
					iv_reduce.setImageResource(R.drawable.order_reduce_gray);
				}
				iv_add.setImageResource(R.drawable.order_increase);
			}
			break;
		case R.id.rl_youhuiquan:
			// Opens the coupon picker with the current list. The chosen index comes back in
			// onActivityResult.
			bundle = new Bundle();
			bundle.putSerializable("discountList",discountList);
			NextPageForResult(UseDiscountCouponActivity.class, bundle,ORDER_CONFIRM);
			break;
		}
	}

	/**
	 * Runs on the main thread and handles every request started here. It closes both loading
	 * dialogs first, whichever one was shown.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17:
				// For what 17, msg.obj is the reply text, and returnCode "0" marks success in the
				// decoded map.
				String data = msg.obj.toString();
				if (data != null) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// A successful order goes to WishPayActivity. The payable amount is
							// recomputed with rounding to cents, and isAllCoins is true only when
							// the coin entry is valid and nothing is left to pay.
							if (isCommitMultitudinous || isCommitHelp) {
								double deduction_price = deductionCount/proportion;
								double pay = new BigDecimal(payPrice - deduction_price - discountPrice).setScale(2,
										BigDecimal.ROUND_HALF_UP).doubleValue();
								bundle = new Bundle();
								/***true 表示除优惠券外都使用礼豆，false表示使用了金钱支付***/
								if(isTrue&&pay<=0){
									bundle.putBoolean("isAllCoins", true);
								}else{
									bundle.putBoolean("isAllCoins", false);
								}
								bundle.putSerializable("wishDetails", wishDetails);
								bundle.putSerializable("orderInfo",
										contentMap);

								// A promotion order always reports one share. Otherwise the chosen
								// raiseCount is passed on.
								if (isPromotion.equals("1")) {
									bundle.putString("multNum", "1");
								} else {
									bundle.putString("multNum", raiseCount
											+ "");
								}
								bundle.putBoolean("isBuy", isBuy);
								NextPage(WishPayActivity.class, bundle,true);
								isCommitMultitudinous = isCommitHelp = false;
								showMsg("提交订单成功!");
							} else if(isGetDiscount){
								isGetDiscount = false;
								discountList = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
								if(discountList != null && discountList.size()>0){					
									tv_discount_coupon_num.setText(discountList.size()+"张可用");
								}else{
									tv_discount_coupon_num.setText("0张可用");
									findViewById(R.id.iv_youhuiquan_go).setVisibility(View.INVISIBLE);
								}						
							} else {
								// Any other successful reply is read as the share-limit answer,
								// which sets count and oddPrice.
								count = Integer.parseInt(contentMap.get("count").toString());
								oddPrice = contentMap.get("oddPrice").toString();
								if (raiseCount == count) {
									iv_add.setImageResource(R.drawable.order_increase_gray);
								}
								// Promotion orders are capped at one share whatever the server
								// allows.
								if (isPromotion.equals("1") && count > 1) {
									count = 1;
								}
							}
						} else {
							// On failure the server's returnDesc is shown when present.
							String desc = (String)contentMap.get("returnDesc");
							if (desc != null) 
							showMsg(desc);
						}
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
		};
	};

	/** 获取当前用户可以参与的份数 **/
	private void startDataThread(String url) {
		// The body is JSON, encoded with Des3 and then URL-encoded, and sent as the param field.
		// Clearing isGetDiscount lets myHandler read the reply as the share-limit answer.
		try {
			JSONObject jo = new JSONObject();
			// 用户ID
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			if (wishId != null) {
				jo.put("wishId", wishId);
			}
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			// Each request here builds its parameters the same way: encoded JSON, origin "2" and
			// the app version name.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isGetDiscount = false;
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
	 * Sends the order for either mode. The handler recognises the reply because onClick set
	 * isCommitMultitudinous or isCommitHelp before calling this.
	 */
	private void startCommitTread(String url) {
		try {
			JSONObject jo = new JSONObject();
			// 用户ID
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			// Only the single-mode order carries the message and a voucher code. A null code is
			// sent as an empty string.
			if (isCommitHelp) {
				jo.put("message", message);
				discountCode = discountCode == null?"":discountCode.toString();
				jo.put("voucherCode", discountCode);
			}
			if (wishId != null) {
				jo.put("wishId", wishId);
			}
			// count is raiseCount in both modes, so the default of 1 is sent for single-mode
			// orders.
			jo.put("count", raiseCount);
			jo.put("payType", "1");
			jo.put("goldCount", deductionCount);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("goldCount", deductionCount);
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isGetDiscount = false;
			showCommitLoadingDialog("提交订单中...");
			new Thread(new RequestRunnable(myHandler, url, mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows how many of the 50 allowed characters remain. 53 characters display "-3" in red.
	 */
	private TextWatcher messageTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(50-s.length()<0)
				tv_message_number.setTextColor(mContext.getResources().getColor(R.color.word_red));
			else
				tv_message_number.setTextColor(mContext.getResources().getColor(R.color.word_content));
			tv_message_number.setText(""+(50-s.length()));
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	

	/** 查询是否有可用优惠券 **/
	public void queryCanUseDiscountThread() {
		// Asks which coupons fit this product. orderGoodsInfo is a one-item JSON array sent as a
		// string inside the outer JSON.
		try {
			JSONObject jo = new JSONObject();
			JSONObject orderGoodsInfo = new JSONObject();
			JSONArray orderGoodsInfoArray = new JSONArray();
			orderGoodsInfo.put("productId", productId);
			orderGoodsInfo.put("buyNum", raiseCount);
			orderGoodsInfo.put("goodsId", goodsId);

			orderGoodsInfoArray.put(orderGoodsInfo);
			

			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderGoodsInfo", orderGoodsInfoArray.toString());
		
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Setting isGetDiscount and clearing both commit flags makes myHandler read the reply
			// as the coupon list.
			isGetDiscount = true;
			isCommitMultitudinous = isCommitHelp = false;
			showDialog();
			new Thread(new RequestRunnable(myHandler, "http://shop.example/api/voucher/getUserVoucherCanUseList", mContext, params))
					.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cached between calls and cleared when the dialog's confirm button is pressed, so the next
	 * call builds a new one.
	 */
	private AlertDialog.Builder messageBuilder;

	/**
	 * 显示信息dialog
	 * 
	 * @param msg
	 */
	private void showMessageDialog(String msg, String titleStr) {
		// The title and message are set again after the null check, so a reused builder still
		// shows the current text.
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

	private AlertDialog.Builder errorBuilder;

	/**
	 * Unlike messageBuilder, this builder is kept for the life of the activity, and only its
	 * message is replaced on each call.
	 */
	private void showErrorDialog(String msg) {
		if (errorBuilder == null) {
			errorBuilder = new AlertDialog.Builder(mContext);
			errorBuilder.setMessage(msg);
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
	
	// 弹出soft键盘的输入框管理工具
	private InputMethodManager imm;
	/**
	 * deductionCount is the coin amount to spend and is sent as goldCount. coinsCount is the
	 * balance read from the wish map.
	 */
	private long deductionCount, coinsCount;
	/**
	 * isFirst suppresses one deduction-watcher run. isTrue reflects the last coin-entry check and
	 * starts out valid.
	 */
	private boolean isFirst  ,isTrue = true;
	private String oddPrice;
	/**
	 * count is the share limit from the server and is 0 until that reply. raiseCount is the chosen
	 * share count and starts at 1.
	 */
	private int count , raiseCount = 1 ;

	
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 0 is handled. An index of -1 means no coupon was chosen, and the coupon
		// and its code are then cleared.
		switch (resultCode) {
		case 0:
			if (data != null) {
				bundle = data.getExtras();
				if (bundle != null) {
					int position = bundle.getInt("index", -1);
					if (position != -1) {
						tv_youhuiquan_deduction.setTextColor(getResources().getColor(
								R.color.word_red));
						// Coupon value and code are taken from discountList at the returned
						// position. The setText calls below also run the deduction watcher, which
						// re-checks and relabels.
						discountPrice = Double.parseDouble(discountList
								.get(position).get("voucherAmount").toString());
						discountCode = discountList.get(position).get("voucherCode").toString();
						tv_youhuiquan_deduction.setText("- "+discountPrice);	
						// The totals here use amount times raiseCount, and all coins are compared
						// against it to decide how many can still be spent.
						double totalPrice = amount*raiseCount;
						double total_deduction_price = coinsCount/proportion;
						// Example with total 10, proportion 100 and 1000 coins: a coupon of 12
						// zeroes the coins. A coupon of 3 leaves (10 - 3) × 100 = 700 coins for a
						// total of 0. A coupon of 3 with only 200 coins spends all 200 and leaves
						// 5.00 to pay.
						if (discountPrice>=totalPrice){
							deductionCount = 0;
							et_deduction_count.setText(""+deductionCount);							
							tv_deduction_money.setText("- ￥0.0");	
							String payStr = "合计 ￥"+TypeConversionTools.DoubleToString(0.0);
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());	
						}else if((discountPrice+total_deduction_price)>=totalPrice){			
							deductionCount = BigDecimal.valueOf(totalPrice - discountPrice).multiply(BigDecimal.valueOf(proportion)).longValue();							
							et_deduction_count.setText(""+deductionCount);						
							tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(totalPrice-discountPrice));	
							String payStr = "合计 ￥0.0";
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());	
						}else{
							// All coins fit under the remaining price, so the whole balance is
							// spent. The deduction label is then set by the watcher run from this
							// setText.
							deductionCount  = coinsCount;
							et_deduction_count.setText(""+deductionCount);
							double deduction_price = deductionCount/proportion;
							String payStr = "合计 ￥"+TypeConversionTools.DoubleToString((totalPrice-deduction_price-discountPrice));
							setTxtStyle(tv_payPrice, payStr, 3, payStr.length());	
						}					
					}else{
						// With no coupon, the current coin entry is kept and the total is
						// recomputed without a discount.
						double deduction_price = deductionCount/proportion;
						double totalPrice = amount*raiseCount;
						discountPrice = 0;
						discountCode = "";
						String payStr = "合计 ￥"+TypeConversionTools.DoubleToString((totalPrice-deduction_price-discountPrice));
						setTxtStyle(tv_payPrice, payStr, 3, payStr.length());	
						tv_youhuiquan_deduction.setTextColor(getResources().getColor(R.color.word_content));
						tv_youhuiquan_deduction.setText("未使用");
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
