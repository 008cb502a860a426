/*
 * Shows one order's details and lets the user pay for it with Alipay, WeChat Pay or coins.
 * setViewOrDate reads the order from the launching intent and then takes one of two paths: it
 * fills the product rows from the passed map and asks for logistics details, or it asks the server
 * for the full order detail. Each request builds a JSON param, encodes it with Des3.encode and
 * then URL-encodes it, and runs a RequestRunnable on a new thread that replies to myHandler. Just
 * before each request, the isGetOrderInfo, isGetPayInfo, isCoinsPay and isCallPay flags are set so
 * that this single handler knows which response it is reading. Payment results come back through
 * alipayHandler or, for WeChat, as intent extras read in onCreate and onNewIntent.
 */
package com.evrivo.gift.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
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
import com.evrivo.gift.ui.version_2_0.activity.LogisticsInfoActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SendSuccessActivity;
import com.evrivo.gift.wxpay.WxPayUtil;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends BaseActivity{

	/**
	 * orderId goes into the detail and logistics requests; orderNo is shown in the header and is
	 * also the order number passed to every payment call.
	 */
	private String orderId;
	private String orderNo;
	/**
	 * Both URLs are filled only when a logistics response carries status "4". Until then they stay
	 * null when handed to LogisticsInfoActivity.
	 */
	private String callbackUrl;
	private String deliveryUrl;
	
	private int status;
	/**
	 * Read with getInt, so it is 0 when the extra is absent. Only 0 and 1 let the order response
	 * render the payment section.
	 */
	private int payStatus;
	/** 文字描述状态*/
	private String[] payStatusTxt = {"待支付","已支付","取消支付","退款","支付超时"};
	
	
	private TextView tv_orderNo;
	private TextView tv_orderTime;
	private TextView tv_orderStatus;
	
	private TextView tv_customer_message;
	private TextView tv_customer_time;
	private LinearLayout ll_leave_message;
	private RelativeLayout rl_bussiness_message;
	private LinearLayout ll_address;
	private LinearLayout ll_aliPay;
	private TextView tv_alipay_arrow,tv_wechat_arrow;
	private LinearLayout ll_business_message;
	
	private TextView tv_userName;
	private TextView tv_mobileNum;
	private TextView tv_address;
	
	private TextView tv_logistics;
	private TextView tv_logisticsNo;
	private TextView tv_logisticsInfo;
	
	private ImageView iv_img;
	private TextView tv_product_name;
	private TextView tv_product_price,tv_pay_price;
	private TextView tv_product_count;
	private TextView tv_product_specificity;
	private TextView tv_deduction_money;
	private TextView tv_discount_money;
	
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;
	
	private boolean isLogistics;
	/**
	 * The order map passed in the intent. In logistics mode, the first entry of its "productList"
	 * fills the product rows.
	 */
	private HashMap<String, Object> data;
	/**
	 * The "cashCost" string from the order-detail response. It is passed as-is to Alipay and
	 * multiplied by 100 for WeChat Pay, so it is null until that response arrives.
	 */
	private String producPayPrice;
	/** 支付方式：0，支付宝支付；1，微信支付；*/
	private int payType;
	/** 商品简介*/
	private String productDetail;
	/** 商品名称*/
	private String productName;
	
	/**
	 * Set when cashCost parses to zero. The pay button then skips both payment services and
	 * submits a coins payment.
	 */
	private boolean isAllCoins;
	/**
	 * Each request starter sets its own flag and clears the others. myHandler tests them in the
	 * order isGetOrderInfo, isCallPay, isCoinsPay, isGetPayInfo, and treats a successful response
	 * with none set as the logistics/address detail.
	 */
	private boolean  isCallPay,isGetOrderInfo,isGetPayInfo,isCoinsPay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_order_details);
		// A WeChat payment result is delivered as the extras "iswxPay" and "pay_code". pay_code 1
		// opens the success page; any other value only shows a failure message.
		if(intent!=null){
			Bundle wx = intent.getExtras();
			boolean iswxPay = wx.getBoolean("iswxPay",false);
			if(iswxPay ){
				int wx_pay_errorcode = wx.getInt("pay_code");
				if(wx_pay_errorcode == 1 ){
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
		// setIntent is needed because the block below reads getIntent(), which would otherwise
		// still return the intent the activity was first started with.
		setIntent(intent);
		if(intent!=null){
			Bundle wx = getIntent().getExtras();
			boolean iswxPay = wx.getBoolean("iswxPay",false);
			if(iswxPay ){
				int wx_pay_errorcode = wx.getInt("pay_code");
				if(wx_pay_errorcode == 1 ){
					showMsg("支付成功");
					bundle = new Bundle();
					NextPage(SendSuccessActivity.class, bundle, true);
				} else {
					showMsg("支付失败");
				}
			}
		}
	}

	/**
	 * Binds the views, then decides from the intent extras which request to start.
	 */
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("订单详情");
		
		iv_img = (ImageView) findViewById(R.id.iv_img);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_count = (TextView) findViewById(R.id.tv_product_count);
		tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
		
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_mobileNum = (TextView) findViewById(R.id.tv_mobileNum);
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		
		tv_logistics = (TextView) findViewById(R.id.tv_logistics);
		tv_logisticsNo = (TextView) findViewById(R.id.tv_logisticsNo);
		
		tv_orderNo = (TextView) findViewById(R.id.tv_orderNo);
		tv_orderStatus = (TextView) findViewById(R.id.tv_orderStatus);
		tv_orderTime = (TextView) findViewById(R.id.tv_orderTime);
		tv_pay_price = (TextView) findViewById(R.id.tv_pay_price);
		
		ll_leave_message = (LinearLayout) findViewById(R.id.ll_leave_message);
		tv_customer_message = (TextView) findViewById(R.id.tv_customer_message);
		tv_customer_time = (TextView) findViewById(R.id.tv_customer_time);
		rl_bussiness_message = (RelativeLayout) findViewById(R.id.rl_bussiness_message);
		ll_business_message = (LinearLayout) findViewById(R.id.ll_business_message);
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ll_aliPay = (LinearLayout ) findViewById(R.id.ll_aliPay);
		tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
		tv_discount_money = (TextView) findViewById(R.id.tv_discount_money);
		// The pay button, both payment rows and the logistics link all go to this activity's
		// onClick.
		findViewById(R.id.btn_pay).setOnClickListener(this);
		tv_alipay_arrow = (TextView) findViewById(R.id.tv_alipay_arrow);
		tv_wechat_arrow = (TextView) findViewById(R.id.tv_wechat_arrow);
		findViewById(R.id.ll_wechat_Pay).setOnClickListener(this);
		findViewById(R.id.ll_aliPay).setOnClickListener(this);
		
		tv_logisticsInfo = (TextView)findViewById(R.id.tv_logisticsInfo);
		tv_logisticsInfo.setOnClickListener(this);
		
		intent = getIntent();
		if(intent!=null){
			bundle = intent.getExtras();
			if(bundle!=null){
				isLogistics = bundle.getBoolean("isLogistics", false);
				orderId = bundle.getString("orderId");
				orderNo = bundle.getString("orderNo");
				// "status" must arrive as a numeric string, because Integer.parseInt throws on
				// null or non-numeric text.
				status = Integer.parseInt(bundle.getString("status"));
				payStatus = bundle.getInt("payStatus");
				data = (HashMap<String, Object>) bundle.getSerializable("data");
				
				// No request starts unless orderId is present. The header shows orderNo as given,
				// so a missing number appears as "null".
				if(orderId!=null){
					tv_orderNo.setText("订单编号 :  "+orderNo);
					// Logistics mode takes the product from the intent map instead of the server
					// and then fetches delivery details; the other branch fetches the full order.
					if(isLogistics){
						ArrayList<HashMap<String, Object>> productInfo = (ArrayList<HashMap<String, Object>>)data.get("productList");
						if(productInfo!=null&&productInfo.size()>0){
							tv_product_specificity.setText(productInfo.get(0).get("specifications").toString());
							tv_product_name.setText(productInfo.get(0).get("productName").toString());
							tv_product_count.setText("X "+productInfo.get(0).get("num").toString());
							// The price string is parsed and reformatted with
							// TypeConversionTools.DoubleToString, so "12.5" is shown after a "￥"
							// sign in that helper's format.
							double d_product_price = Double.parseDouble(productInfo.get(0).get("price").toString());
							tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(d_product_price));
							// Created lazily here or in the handler, whichever runs first, and
							// then shared by both.
							if (bitmapUtils == null) {
								bitmapUtils = new BitmapUtils(mContext);
							}
							bitmapUtils.display(iv_img, productInfo.get(0).get("productImg").toString(), getImgConfig(R.drawable.icon_loading_default));
						}
						startLogisticsInfoThread(orderId, orderNo);
					} else {
						// The response is handled by the isGetOrderInfo branch of myHandler,
						// because startDataThread sets that flag.
						startDataThread("http://shop.example/api/buyorder/detail");
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// An all-coins order never reaches the payment services. Otherwise payType picks Alipay
		// (0) or WeChat (1).
		case R.id.btn_pay:
			if(isAllCoins){
				/** 全部由金币抵扣时直接提交金币支付*/
				startCoinsPayThread();
				return;
			}
			
			if(payType == 0){
				// productName, productDetail and producPayPrice are filled only by the
				// order-detail response, so this call uses whatever that response left in them.
				MyAliPayTools.pay(productName, productDetail, producPayPrice, orderNo, act, alipayHandler);
			} else if(payType == 1){
				//判断微信是否安装
				if(IsInstalled.isAppInstalled(mContext, "com.tencent.mm")){
					// This first fetches the merchant info. The WeChat payment itself starts in
					// myHandler's isGetPayInfo branch once that reply arrives.
					getPayInfoThread();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.app_tip);
					builder.setMessage("你尚未安装微信");
					builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			}
			break;
		case R.id.ll_aliPay:
			// Only the arrow of the selected method is visible. INVISIBLE keeps the other arrow's
			// space so the rows do not shift.
			payType = 0;
			tv_alipay_arrow.setVisibility(View.VISIBLE);
			tv_wechat_arrow.setVisibility(View.INVISIBLE);
			break;
		case R.id.ll_wechat_Pay:
			payType = 1;
			tv_alipay_arrow.setVisibility(View.INVISIBLE);
			tv_wechat_arrow.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_logisticsInfo:
			// The URLs are whatever the last logistics response set, or null if it had no status
			// "4".
			bundle = new Bundle();
			bundle.putString("url", deliveryUrl);
			bundle.putString("callbackUrl", callbackUrl);
			NextPage(LogisticsInfoActivity.class, bundle, false);
			break;
		}
	}
	
	
	/**
	 * 获取微信支付信息
	 */
	public void getPayInfoThread(){
		// Sends only memberId and deviceNo. isGetPayInfo stays true until the reply so that the
		// handler routes it to the WeChat branch and skips logging it.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));		
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d( jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			isGetPayInfo = true;
			isCoinsPay = isGetOrderInfo = false;
			new Thread(
					new RequestRunnable(myHandler, "https://shop.example/api/common/getTenPayInfo",mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 电子金币真实支付上行
	 */
	public void startCoinsPayThread(){
		// Adds orderNo to the payload. A successful reply shows "支付成功" and finishes the activity.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));		
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderNo", orderNo);
			MyLog.d( jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isCoinsPay = true;
			isGetOrderInfo = isGetPayInfo = false;
			showDialog();
			new Thread(
					new RequestRunnable(myHandler, "https://shop.example/api/buyorder/payCall",mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 物流请求上行数据
	 * @param orderId
	 * @param orderNo
	 */
	private void startLogisticsInfoThread(String orderId,String orderNo) {
		// Clears every flag, so a successful reply falls through to myHandler's last branch, which
		// fills the address, remarks and delivery rows.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));		
			jo.put("orderId", orderId);
			jo.put("orderNo", orderNo);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d( jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isCoinsPay = isGetOrderInfo = isGetPayInfo = false;
			showDialog();
			new Thread(
					new RequestRunnable(myHandler, "http://shop.example/api/invoiceorder/detail",mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The config is built once and cached, so imgId only matters on the first call; later calls
	 * return the same loading and failure drawable whatever id they pass.
	 */
	@Override
	public BitmapDisplayConfig getImgConfig(int imgId) {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable defaultDraw = act.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);
			config.setLoadFailedDrawable(defaultDraw);
		}
		return config;
	}
	
	/**
	 * Created on the main thread during field initialization, so every reply from a
	 * RequestRunnable is handled on the UI thread and can touch views.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {
			// The progress dialog is closed for every message kind, because each request opens it
			// with showDialog before starting its thread.
			dismisDialog();
			switch (msg.what) {
			case 17:
				// 请求成功
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					// 支付信息响应中含商户密钥，不写入日志
					if(!isGetPayInfo){
						MyLog.d(data);
					}
					// If HRDJsonParser.decode returns null, the request-error message is shown
					// instead.
					HashMap<String, Object>  contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);	
					if (contentMap != null) {
						// Only returnCode "0" is treated as success; any other code shows
						// returnDesc when it is present.
						if("0".equals(contentMap.get("returnCode").toString())){
							if(isGetOrderInfo){
								// The flag is cleared here because this branch returns before the
								// reset at the end of the handler.
								isGetOrderInfo = false;
								try {
									tv_orderNo.setText("订单编号 :  "+contentMap.get("orderNo").toString());
									String orderTime = contentMap.get("orderTime").toString();
									if(orderTime!=null){
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										tv_orderTime.setText("下单时间 :  "+DateUtil.dateToStrLong(sdf.parse(orderTime)));
									}
									// 物流订单或非待支付、已支付状态时不再展示支付信息
									if(!(payStatus==1||payStatus==0)||isLogistics) return; 
									setTitleText("订单详情");	
									// This is the server's status, which drives the status text.
									// For example, status 1 with oddMin 15 shows "待支付(15分钟后关闭)".
									int status = Integer.parseInt(contentMap.get("status").toString());
									if(status == 1){
										tv_orderStatus.setTextColor(getResources().getColor(R.color.word_green));
										tv_orderStatus.setText(payStatusTxt[status-1]+"("+contentMap.get("oddMin")+"分钟后关闭)"); 
									} else {
										tv_orderStatus.setText(payStatusTxt[status-1]);
									}
									// Only the first goods entry is shown, and it also supplies
									// the name and title passed to the payment services.
									ArrayList<HashMap<String, Object>>  goodsInfo = (ArrayList<HashMap<String, Object>>) contentMap.get("goodsList");
									productDetail = goodsInfo.get(0).get("productTitle").toString();
									productName = goodsInfo.get(0).get("productName").toString();
									tv_product_name.setText(productName);
									if (bitmapUtils == null) {
										bitmapUtils = new BitmapUtils(mContext);
									}
									bitmapUtils.display(iv_img, goodsInfo.get(0).get("productImg").toString(), getImgConfig(R.drawable.icon_loading_default));
									tv_product_count.setText("X "+contentMap.get("count").toString());
									tv_product_specificity.setText(goodsInfo.get(0).get("specifications").toString());
									// Type "1" shows "amount" as the product price; any other type
									// shows "totalAmount".
									if(contentMap.get("type").toString().equals("1")){
										double price = Double.parseDouble(contentMap.get("amount").toString());
										tv_product_price.setText("￥ "+TypeConversionTools.DoubleToString(price));
									} else {
										double price = Double.parseDouble(contentMap.get("totalAmount").toString());
										tv_product_price.setText("￥ "+TypeConversionTools.DoubleToString(price));
									}
									
									findViewById(R.id.ll_pay_price).setVisibility(View.VISIBLE);
									producPayPrice = contentMap.get("cashCost").toString();
									Double payPrice = Double.parseDouble(producPayPrice);
									
									// For example, a cashCost of "0.00" parses to 0.0 and marks
									// the order as all-coins, so the coins row is shown with
									// goldCost as the deduction.
									if(payPrice == 0){
										/** 无真实金额支付*/
										isAllCoins = true;
										findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
										/** 电子金额*/
										Double goldPrice = Double.parseDouble(contentMap.get("goldCost").toString());
										if(goldPrice > 0){
											tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(goldPrice));
										} 
										// The discount row is hidden only when voucherCost is
										// exactly the string "0"; any other text is parsed and
										// shown as a deduction.
										if("0".equals(contentMap.get("voucherCost").toString())){
											findViewById(R.id.rl_discount).setVisibility(View.GONE);
										} else {
											findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
											findViewById(R.id.line_discount_price).setVisibility(View.VISIBLE);
											Double discount = Double.parseDouble(contentMap.get("voucherCost").toString());	
											tv_discount_money.setText("- ￥"+TypeConversionTools.DoubleToString(discount));
										}
										
									} else {
										/** 需要真实金额支付*/
										findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
										tv_pay_price.setText("￥ "+TypeConversionTools.DoubleToString(payPrice));
										/** 电子金额*/
										Double goldPrice = Double.parseDouble(contentMap.get("goldCost").toString());
										if(goldPrice > 0){
											findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
											findViewById(R.id.line_pay_price).setVisibility(View.VISIBLE);
											tv_deduction_money.setText("- ￥"+TypeConversionTools.DoubleToString(goldPrice));
										} 
										if("0".equals(contentMap.get("voucherCost").toString())){
											findViewById(R.id.rl_discount).setVisibility(View.GONE);
										} else {
											findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
											findViewById(R.id.line_discount_price).setVisibility(View.VISIBLE);
											Double discount = Double.parseDouble(contentMap.get("voucherCost").toString());	
											tv_discount_money.setText("- ￥"+TypeConversionTools.DoubleToString(discount));
										}
										
									}
									
									
									// The pay row needs payStatus 0 together with server status 1.
									// Other paid or non-pending states show rl_otherInfo unless
									// the order is all-coins.
									if(payStatus == 0){
										if(1==status){
											/** 待支付*/
											findViewById(R.id.rl_pay).setVisibility(View.VISIBLE);
										} else if(!isAllCoins){
											/** 及其以后状态*/
											findViewById(R.id.rl_otherInfo).setVisibility(View.VISIBLE);
										}
									} else if (payStatus == 1){
										if(!isAllCoins){
											findViewById(R.id.rl_otherInfo).setVisibility(View.VISIBLE);
										}
									}
									// This uses the intent's status, not the server's, to decide
									// whether the Alipay row is offered.
									if(!isAllCoins&&OrderDetailsActivity.this.status == 1){
										ll_aliPay.setVisibility(View.VISIBLE);
									} else {
										ll_aliPay.setVisibility(View.GONE);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Returning here skips the flag reset at the end; every branch
								// that returns clears its own flag first.
								return;
								
							} else if(isCallPay){
								/** 回调请求确认成功后 */
								isCallPay = false;
								// The isCallPay confirmation closes the page once the server
								// accepts it.
								finish();
								return;
								
							} else if(isCoinsPay){
								isCoinsPay = false;
								showMsg("支付成功");
								finish();
								return;
								
							} else if(isGetPayInfo){
								try {
									MyLog.e("---orderDetails 请求结束---", "---orderDetails 请求结束---");
									isGetPayInfo = false;
									// The price is converted to hundredths before being sent to
									// WeChat Pay. For example, "12.5" times 100 gives 1250.
									long p = (long) (Double.parseDouble(producPayPrice)*100);
									MyLog.d("---p_price---", p+"");
									Preferences.putInt(Preferences.Key.PAYTYPE, 3);
									String mchId = contentMap.get("mchId").toString();
									String api_key = contentMap.get("partnerKey").toString();
									// The merchant id and key from this reply are passed straight
									// to WxPayUtil together with the order number and the amount
									// string.
									new WxPayUtil(mContext, productDetail, orderNo, p+"",mchId,api_key).pay();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							} else {
								// Reached by the logistics reply, and by any successful reply with
								// no flag set. It reveals the address block and shows the server's
								// statusDesc text.
								findViewById(R.id.ll_address).setVisibility(View.VISIBLE);
								tv_orderStatus.setText(contentMap.get("statusDesc").toString());
								String orderTime = contentMap.get("orderTime").toString();
								// If parsing fails, orderTime keeps the raw server text, and that
								// text is used both here and as the customer remark's time.
								if(orderTime!=null){
									try {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										orderTime = DateUtil.dateToStrLong(sdf.parse(orderTime));
									} catch (Exception e) {
										e.printStackTrace();
									}
								} 
								tv_orderTime.setText("下单时间 :  "+orderTime);
								
								// 收货人信息
								tv_userName.setText(contentMap.get("consigneeName").toString());
								tv_mobileNum.setText(contentMap.get("consigneeMobile").toString());
								tv_address.setText(contentMap.get("consigneeProvinceName").toString()+" "+contentMap.get("consigneeCityName").toString()+
										" "+contentMap.get("consigneeDistrictName").toString()+" "+contentMap.get("consigneeAddress").toString());
								String logStatus = contentMap.get("status").toString();
								// 客户留言不为空才展示出来
								if (contentMap.get("remarksCustomer")!=null&&!TextUtils.isEmpty(contentMap.get("remarksCustomer").toString())) {
									ll_leave_message.setVisibility(View.VISIBLE);
									rl_bussiness_message.setVisibility(View.VISIBLE);
									tv_customer_message.setText(contentMap.get("remarksCustomer").toString());
									tv_customer_time.setText(orderTime);
								}
								
								 // Each system remark inflates its own row and is appended to
								 // ll_business_message. If a createTime does not parse, that row's
								 // time keeps the layout's default text.
								 ArrayList<HashMap<String, Object>> businessMessages = (ArrayList<HashMap<String, Object>>) contentMap.get("sysRemarksList");
								 if (businessMessages.size()>0) {
									 ll_leave_message.setVisibility(View.VISIBLE);
									 ll_business_message.setVisibility(View.VISIBLE);
									 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									 for (int i = 0; i < businessMessages.size(); i++) {
										 View view = LayoutInflater.from(mContext).inflate(R.layout.layout_order_ordetail_business_message, null);
										 TextView tv_bussiness_message = (TextView) view.findViewById(R.id.tv_business_message);
										 TextView tv_bussiness_time = (TextView) view.findViewById(R.id.tv_business_time);
										 tv_bussiness_message.setText(businessMessages.get(i).get("remarks").toString());
										 String businessTime = businessMessages.get(i).get("createTime").toString();
										try {
											tv_bussiness_time.setText(DateUtil.dateToStrLong(sdf.parse(businessTime)));
										} catch (ParseException e) {
											e.printStackTrace();
										}
										ll_business_message.addView(view);
									}
								}
								 
								// Only status "4" reveals the delivery row and stores the URLs
								// that the logistics link opens later.
								if(logStatus.equals("4")){
									// 订单已发送
									findViewById(R.id.ll_logisticsInfo).setVisibility(View.VISIBLE);
									tv_logistics.setText(contentMap.get("deliveryName").toString());
									tv_logisticsNo.setText("快递编号："+contentMap.get("deliveryCode").toString());
									deliveryUrl = contentMap.get("deliveryUrl").toString();
									callbackUrl = contentMap.get("callbackUrl").toString();
								}
							} 
						}else{
							// Any failure code with a non-null returnDesc shows that text; without
							// a description, the failure passes silently.
							String desc = (String)contentMap.get("returnDesc");
							if(desc != null){
								showMsg(desc);
							}
						}
						
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:
				// 请求失败
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 20:
				// 网络不可用
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 19:
				// 服务器错误
				showMsg(R.string.request_error_server);
				break;
			}
			// These resets run for every message that did not return early: failures, server
			// errors, error codes, null maps and the logistics branch.
			isCoinsPay = isGetOrderInfo = false;
			isCallPay = isGetPayInfo = false;
		};
	};
	
	/**
	 * 服务器请求上行数据
	 * @param url 
	 */
	private void startDataThread(String url) {
		// orderNo is added only if isCallPay is already true when this is called. This method sets
		// isGetOrderInfo and clears isCoinsPay and isGetPayInfo, but leaves isCallPay unchanged.
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));		
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("orderId", orderId);
			if(isCallPay){
				jo.put("orderNo", orderNo);
			}
			MyLog.d( jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			isGetOrderInfo = true;
			isCoinsPay = isGetPayInfo = false;
			showDialog();
			new Thread(
					new RequestRunnable(myHandler, url,mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the Alipay result string, which Result parses into resultStatus. Only "9000" moves
	 * on to the success page; "8000" and every other status only show a toast.
	 */
	protected Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyAliPayTools.SDK_PAY_FLAG: {
				// 支付结果
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show();
					NextPage(SendSuccessActivity.class, true);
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
			}
			// Shows msg.obj in a toast without changing any state.
			case 2: {
				// 检查结果
				Toast.makeText(act, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

}
