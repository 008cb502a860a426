/*
 * Runs the order confirmation screen for a product passed in through the intent extras. The user
 * picks a quantity and types how many 礼豆 to deduct, and the payable amount is recomputed as they
 * do. On creation the activity loads the wallet balance and the 礼豆-to-price proportion. The
 * confirm button posts the order. Both requests answer through the same Handler, and the
 * isGetCoinsCount flag, set just before each request starts, decides whether a success response
 * updates the balance or opens OrderPayActivity.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单
 */
public class CommitOrderActivity extends BaseActivity {
	private TextView tv_pay_num,tv_product_price,tv_product_name,tv_product_specificity
	,tv_payPrice,tv_totalPrice,tv_deduction_money,tv_useCoins_count;
	private ImageView iv_add, iv_reduce,iv_product_img;
	/**
	 * Quantity being bought; it starts at 1, and the reduce button never takes it below 1.
	 */
	private int payNum;
	private double  price ;
	/**
	 * Number of 礼豆 that equal one unit of price, read from the wallet response; deduction money is
	 * deductionCount / proportion, so 500 礼豆 at proportion 100 deducts 5.00. It stays 0.0 until
	 * that response arrives.
	 */
	private double proportion;
	/**
	 * reserveCount caps the quantity, deductionCount is the last parsed input (0 after an
	 * unparsable one), and coinsCount is the wallet balance.
	 */
	private long  reserveCount,deductionCount,coinsCount;
	private Button btn_confirm;
	private String goodsId;
	/**
	 * isTrue records whether the current deduction passed validation, and only then may the
	 * confirm button submit. isGetCoinsCount tells the handler which request a success response
	 * belongs to.
	 */
	private boolean isGetCoinsCount,isTrue;
	private HashMap<String, Object> productInfo;
	/**
	 * Created once on first use and reused, so later errors only replace its message.
	 */
	private AlertDialog.Builder errorBuilder;
	private BitmapUtils bitmapUtils;
	private EditText et_deduction_count;
	private InputMethodManager imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_commit_order);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("确认订单");
		payNum =1;
		imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		isTrue =true;
		
		iv_product_img =(ImageView) findViewById(R.id.iv_product_img);
		tv_product_price =(TextView) findViewById(R.id.tv_product_price);
		tv_product_name =(TextView) findViewById(R.id.tv_product_name);
		tv_product_specificity =(TextView) findViewById(R.id.tv_product_specificity);
		tv_pay_num =(TextView) findViewById(R.id.tv_pay_num);
		iv_add =(ImageView) findViewById(R.id.iv_add);
		iv_reduce =(ImageView) findViewById(R.id.iv_reduce);
		tv_totalPrice =(TextView) findViewById(R.id.tv_totalPrice);
		tv_payPrice =(TextView) findViewById(R.id.tv_payPrice);
		btn_confirm =(Button) findViewById(R.id.btn_confirm);
		et_deduction_count =(EditText) findViewById(R.id.et_deduction_count);
		tv_deduction_money =(TextView) findViewById(R.id.tv_deduction_money);
		tv_useCoins_count =(TextView) findViewById(R.id.tv_useCoins_count);
		findViewById(R.id.rl_uesr_coins).setOnClickListener(this);
		iv_reduce.setOnClickListener(this);
		iv_add.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		et_deduction_count.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-validates the deduction against the balance and against the current
				// total, then updates the labels and the confirm button's colour.
				try {
					// Empty text, non-digits or a value beyond the long range throw here and fall
					// into the catch. That resets the deduction to zero, shows the full price and
					// marks the input valid.
					deductionCount =Long.parseLong(et_deduction_count.getText().toString());
					double totalPrice =price*payNum;
					double deduction_price  =deductionCount/proportion;
					if (deductionCount > coinsCount){//大于当前所拥有的礼豆数
						String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( totalPrice);
						// The styled range starts at index 5, the ￥ sign after the four-character
						// label and space, and runs to the end of the amount.
						setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
						tv_deduction_money.setText(TypeConversionTools.DoubleToString(Double.valueOf(deduction_price)));
						isTrue =false;
						showErrorDialog("你输入的礼豆大于你所拥有的，请重新输入!");
						btn_confirm.setBackgroundResource(R.drawable.shape_gray_btn);
					}else if (Math.round(deduction_price * 100) > Math.round(totalPrice * 100)){ //当前礼豆的价值大于当前的商品
						String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( totalPrice);
						setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
						tv_deduction_money.setText(TypeConversionTools.DoubleToString(Double.valueOf(deduction_price)));
						isTrue =false;
						btn_confirm.setBackgroundResource(R.drawable.shape_gray_btn);
						showErrorDialog("当前抵扣的礼豆金额大于当前商品价格，请重新输入礼豆价格!");
					}else{
						isTrue =true;
						btn_confirm.setBackgroundResource(R.drawable.shape_green_btn);
						tv_deduction_money.setText(TypeConversionTools.DoubleToString(Double.valueOf(deduction_price)));
						// Valid case: payable = total − deduction. For example, 29.97 − 5.00 shows
						// 24.72.
						double payPrice =totalPrice -deduction_price;
						String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( payPrice);
						setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
					}
				} catch (Exception e) {
					isTrue =true;
					String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( price * payNum);
					setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
					tv_deduction_money.setText("￥0.00");
					deductionCount =0;
					btn_confirm.setBackgroundResource(R.drawable.shape_green_btn);
				}
			}
		});
		// The product map must contain specificity, productName and price, or the toString calls
		// below throw; goodsId is passed through unchanged to the order request.
		intent =getIntent();
		if (intent !=null){
			bundle =intent.getExtras();
			if (bundle !=null){
				bundle =intent.getExtras();
				productInfo =(HashMap<String, Object>) bundle.getSerializable("productInfo");
				goodsId =bundle.getString("goodsId");
				if (productInfo !=null){
					tv_product_specificity.setText(productInfo.get("specificity").toString());
					tv_product_name.setText(productInfo.get("productName").toString());
					price =Double.parseDouble(productInfo.get("price").toString());
					tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(Double.valueOf(price)));
					tv_totalPrice.setText("￥"+TypeConversionTools.DoubleToString(Double.valueOf(price)));
					String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( price);
					setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
					
					//预留库存额度
					reserveCount =100000000;
					if (payNum >= reserveCount) {
						// 已经是最后一件
						iv_add.setImageResource(R.drawable.order_increase_gray);
						
					} 
					
					// Only the "normal" URL of the first picture is displayed, with a loading
					// placeholder.
					ArrayList<HashMap<String, Object>> picList =(ArrayList<HashMap<String, Object>>) productInfo.get("productPicList");
					if (picList!=null &&picList.size()>0){
						String pic =picList.get(0).get("normal").toString();
						if (bitmapUtils ==null)
							bitmapUtils =new BitmapUtils(mContext);
						bitmapUtils.display(iv_product_img, pic,getImgConfig(R.drawable.icon_loading_default_wishlist));
						
					}
				}
			}
		}
		//加载我有多少礼豆
		if (DeviceInfo.CheckNetworkState(mContext)) {
			// The balance is requested only when a network connection is available; otherwise
			// coinsCount and proportion keep their defaults.
			startDataThread();
		} else {
			showMsg(R.string.request_error_net);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			// isTrue was set by the text watcher, so an invalid deduction blocks the request and
			// only shows a message.
			if (isTrue){
				startCommitThread("http://shop.example/api/buyActive/orderAdd");
			}else{
				showMsg("请输入正确的抵扣礼豆数量");
			}
			break;
		case R.id.iv_add:
			if (payNum < reserveCount) {
				payNum++;
				tv_pay_num.setText(payNum + "");
				// The deduction is recomputed from the last parsed count; unlike the reduce
				// branch, this branch does not re-run the watcher's validation.
				double deduction_price  =deductionCount/proportion;
				double totalPrice =price*payNum;
				tv_totalPrice.setText("￥"+TypeConversionTools.DoubleToString(Double.valueOf(totalPrice)));
				String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( (totalPrice-deduction_price));
				setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
				if (payNum >= reserveCount) {
					// 已经是最后一件
					iv_add.setImageResource(R.drawable.order_increase_gray);
				} 
				iv_reduce.setImageResource(R.drawable.order_reduce);
			} 
			break;
		case R.id.iv_reduce:
			if (payNum > 1) { //数量最少为1
				payNum--;
				tv_pay_num.setText(payNum + "");
				double deduction_price  =deductionCount/proportion;
				double totalPrice =price*payNum;
				tv_totalPrice.setText("￥"+TypeConversionTools.DoubleToString(Double.valueOf(totalPrice)));
				String payStr ="共需支付 ￥"+TypeConversionTools.DoubleToString( (totalPrice-deduction_price));
				setTxtStyle(tv_payPrice, payStr, 5, payStr.length());
				// Writing the same text back fires afterTextChanged, so the deduction is checked
				// again against the smaller total. The cursor is then moved back to the end.
				et_deduction_count.setText(et_deduction_count.getText().toString());
				et_deduction_count.setSelection(et_deduction_count.getText().length());
				// Greys the reduce icon at the minimum quantity of 1; any decrease makes adding
				// possible again.
				if (payNum < 2){
					iv_reduce.setImageResource(R.drawable.order_reduce_gray);
				}
				iv_add.setImageResource(R.drawable.order_increase);
			}
			break;
		case R.id.rl_uesr_coins:
			et_deduction_count.requestFocus();
			et_deduction_count.selectAll();
			// Focuses the field and selects its contents so typing replaces the old count, then
			// toggles the soft keyboard.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		}
	}
	/**
	 * 弹出错误信息
	 * @param msg
	 */
	private void showErrorDialog (String msg) {
		// The create() result is discarded; show() builds and shows a fresh dialog from the
		// builder each time.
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
	
	private void startCommitThread(String url){
		try {
			// The JSON payload is Des3-encoded, then URL-encoded as UTF-8 and sent as the "param"
			// field, alongside the origin and the app version name.
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("productId", productInfo.get("productId").toString());
			jo.put("count",payNum);
			jo.put("goodsId", goodsId);
			jo.put("goldCount", deductionCount);
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Cleared before the thread starts, so the handler treats the success response as a
			// created order rather than as a balance.
			isGetCoinsCount =false;
			showCommitLoadingDialog("提交订单中...");
			// RequestRunnable does the network call off the UI thread and reports back through
			// myHandler.
			new Thread(new RequestRunnable(myHandler,
					url, mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	//加载数据线程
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
			// Set before the thread starts, so the response is read as the wallet balance and
			// proportion.
			isGetCoinsCount =true;
			showDialog();
			new Thread(new RequestRunnable(myHandler,
					"http://shop.example/api/member/wallet", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Runs on the main thread. Both loading dialogs are dismissed first because either request may
	 * be the one answering. Code 17 carries response JSON; 18 and 20 carry message strings to
	 * show; 19 shows a generic server error.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			//隐藏提示信息
			dismissCommitLoadingDialog();
			dismisDialog();
			switch (msg.what) {

			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						// A returnCode of "0" means success; any other code shows returnDesc when
						// it is present.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// Wallet response: the flag is cleared and the balance shown. If
							// parsing fails, coinsCount becomes 0 and proportion keeps its
							// previous value.
							if (isGetCoinsCount){
								isGetCoinsCount =false;
								try {
									coinsCount =Long.parseLong(contentMap.get("gold").toString());
									proportion =Double.parseDouble(contentMap.get("proportion").toString());
								} catch (Exception e) {
									coinsCount =0;
								}
								tv_useCoins_count.setText("可使用礼豆"+coinsCount+"个");
								break;
							}
							bundle =new Bundle();
							bundle.putSerializable("orderInfo", contentMap);
							bundle.putSerializable("productInfo", productInfo);
							// Recomputed from the stored count rather than the labels, so the
							// values match what was sent in goldCount.
							double deduction_price =deductionCount/proportion;
							double totalPrice =price*payNum;
							double payPrice =totalPrice -deduction_price;
							// The order is marked fully paid by 礼豆 when the formatted total equals
							// the formatted deduction, for example 29.97 and 29.97.
							if (isTrue && TypeConversionTools.DoubleToString(totalPrice).equals(TypeConversionTools.DoubleToString(deduction_price))){
								bundle.putBoolean("isAllCoins", true);
							}else{
								bundle.putBoolean("isAllCoins", false);
							}
							NextPage( OrderPayActivity.class, bundle, true);
							showMsg("提交订单成功!");
						} else {
							// The cast assumes returnDesc, when present, is a String.
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					} else {
						showMsg(R.string.request_error_net);
						break;
					}
				}
				break;
			case 18:
				String failure = (String) msg.obj;
				showMsg(failure);
				break;

			case 20:
				String net = (String) msg.obj;
				showMsg(net);
				break;

			case 19:
				showMsg(R.string.request_error_server);
				break;
			}
		}
	};
}
