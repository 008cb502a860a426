/*
 * Shows a pending order and completes its payment by coins, Alipay or WeChat, then opens
 * SendFriendsActivity with the order and product maps. setViewOrDate reads orderInfo, productInfo
 * and the isAllCoins/isAllPrice flags from the launch extras and shows or hides the price, coin,
 * discount and payment-type rows. The pay button either asks the server to settle the order
 * directly or starts an external payment. Both server calls report to myHandler, which uses
 * isGetPayInfo to tell a WeChat pay-info reply from a settlement reply. Alipay results arrive on
 * alipayHandler, and WeChat results come back as a new intent carrying iswxPay and pay_code.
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
import com.evrivo.gift.wxpay.WxPayUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 支付订单
 */

public class OrderPayActivity extends BaseActivity {
    /**
     * The two arrow views mark which payment method is selected; onClick shows one and hides the
     * other.
     */
    private TextView tv_alipay_arrow, tv_wechat_arrow, tv_orderNo, tv_orderTime, tv_orderPrice,
            tv_order_status, tv_deduction_money, tv_discount_money, tv_product_name, tv_product_specificity, tv_product_price, tv_product_count;
    private Button btn_pay;
    private ImageView iv_product_img;
    /**
     * Filled from orderInfo in setViewOrDate and then passed unchanged to the Alipay, WeChat and
     * settlement calls; payPrice keeps the server's string form, so it is compared with the exact
     * string "0".
     */
    private String orderNo, payPrice, productDetail, productName;
    /**
     * Launch flags: isAllCoins means coins cover the whole order, and isAllPrice means no coins
     * are used; when neither is set, coins and money are combined.
     */
    private boolean isAllCoins, isAllPrice;
    /**
     * 0 selects Alipay and 1 selects WeChat; as an int field it starts at 0, so Alipay is used if
     * the user never taps a payment row.
     */
    private int payType;
    /**
     * Built once on the first showExitDialog call and reused after that.
     */
    private AlertDialog.Builder exitBuilder;
    private BitmapUtils bitmapUtils;

    /**
     * Kept after setup so every success path can forward both maps to SendFriendsActivity.
     */
    private HashMap<String, Object> orderInfo;
    private HashMap<String, Object> productInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_order_pay);

        // Handles a WeChat result delivered in the starting intent; pay_code 1 counts as success
        // and any other value as failure.
        if (intent != null) {
            Bundle wx = intent.getExtras();
            boolean iswxPay = wx.getBoolean("iswxPay", false);
            if (iswxPay) {

                int wx_pay_errorcode = wx.getInt("pay_code");
                if (wx_pay_errorcode == 1) {

                    showMsg("支付成功");

                    // A fresh bundle, so extras from the launch intent are not carried into the
                    // next page.
                    bundle = new Bundle();
                    bundle.putSerializable("productInfo", productInfo);
                    bundle.putSerializable("orderInfo", orderInfo);

                    NextPage(SendFriendsActivity.class, bundle, true);
                } else {
                    showMsg("支付失败");
                }

            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so the getIntent call below reads the WeChat
        // result extras rather than the original launch extras.
        setIntent(intent);
        if (intent != null) {
            Bundle wx = getIntent().getExtras();
            boolean iswxPay = wx.getBoolean("iswxPay", false);
            if (iswxPay) {
                int wx_pay_errorcode = wx.getInt("pay_code");
                if (wx_pay_errorcode == 1) {

                    showMsg("支付成功");

                    bundle = new Bundle();
                    // The maps still hold the order that was set up when the activity was first
                    // created, because the activity instance is reused.
                    bundle.putSerializable("productInfo", productInfo);
                    bundle.putSerializable("orderInfo", orderInfo);

                    NextPage(SendFriendsActivity.class, bundle, true);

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
        // The back icon is hidden and the left text is shown instead; tapping it opens the cancel
        // confirmation in onClick.
        iv_back.setVisibility(View.GONE);
        tv_left.setVisibility(View.VISIBLE);

        iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
        tv_product_price = (TextView) findViewById(R.id.tv_product_price);
        tv_product_name = (TextView) findViewById(R.id.tv_product_name);
        tv_product_specificity = (TextView) findViewById(R.id.tv_product_specificity);
        tv_product_count = (TextView) findViewById(R.id.tv_product_count);
        tv_orderNo = (TextView) findViewById(R.id.tv_orderNo);
        tv_orderTime = (TextView) findViewById(R.id.tv_orderTime);
        tv_orderPrice = (TextView) findViewById(R.id.tv_orderPrice);
        tv_order_status = (TextView) findViewById(R.id.tv_order_status);
        String orderStatus = "订单状态 :  待支付";
        // Styles the text from index 7 to the end, which is the status value after the label.
        setTxtStyle(tv_order_status, orderStatus, 7, orderStatus.length());
        tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
        tv_discount_money = (TextView) findViewById(R.id.tv_discount_money);
        tv_alipay_arrow = (TextView) findViewById(R.id.tv_alipay_arrow);
        tv_wechat_arrow = (TextView) findViewById(R.id.tv_wechat_arrow);
        btn_pay = (Button) findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);

        findViewById(R.id.ll_wechat_Pay).setOnClickListener(this);
        findViewById(R.id.ll_aliPay).setOnClickListener(this);

        intent = this.getIntent();

        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                orderInfo = (HashMap<String, Object>) bundle.getSerializable("orderInfo");
                productInfo = (HashMap<String, Object>) bundle.getSerializable("productInfo");
                isAllCoins = bundle.getBoolean("isAllCoins", false);
                isAllPrice = bundle.getBoolean("isAllPrice", false);

                if (orderInfo != null) {
                    // These values must be present in orderInfo; they are read with toString and
                    // feed the payment calls later on.
                    orderNo = orderInfo.get("orderNo").toString();
                    productDetail = orderInfo.get("productDes").toString();
                    productName = orderInfo.get("productName").toString();

                    tv_orderNo.setText("订单编号 :  " + orderNo);
                    // A missing or unparsable orderTime is caught here, so the time row stays
                    // empty and the rest of setup still runs.
                    try {
                        String orderTime = orderInfo.get("orderTime").toString();
                        if (orderTime != null) {
                            // The server time is parsed in this pattern and then reformatted by
                            // DateUtil.dateToStrLong for display.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            tv_orderTime.setText("下单时间 :  " + DateUtil.dateToStrLong(sdf.parse(orderTime)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    payPrice = orderInfo.get("orderPrice").toString();
                    // Parsed only for display; the raw payPrice string is what the zero checks and
                    // the payment calls use.
                    double d_pay = Double.parseDouble(payPrice);
                    tv_orderPrice.setText("￥" + TypeConversionTools.DoubleToString(d_pay));

                    // Coin deduction and voucher discount are shown as negative amounts, for
                    // example a goldCost of 5 is shown as "- ￥" followed by DoubleToString(5.0).
                    double goldCost = Double.parseDouble(orderInfo.get("goldCost").toString());
                    double discount = Double.parseDouble(orderInfo.get("voucherCost").toString());

                    tv_deduction_money.setText("- ￥" + TypeConversionTools.DoubleToString(goldCost));
                    tv_discount_money.setText("- ￥" + TypeConversionTools.DoubleToString(discount));
                    tv_product_count.setText("X " + orderInfo.get("count").toString());
                }

                // Coin-only order: nothing is left to pay with money, so the payment-type chooser
                // and the price row are hidden and only the coin row is shown.
                if (isAllCoins) {
                    findViewById(R.id.ll_payType).setVisibility(View.GONE);
                    findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
                    String orderStatusAllCoin = "订单状态 :  待支付";
                    tv_order_status.setText(orderStatusAllCoin);

                    findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
                    btn_pay.setText("支付");
                    // Only the exact string "0" hides the discount row; any other value, "0.0"
                    // included, shows it. The same rule is used in all three branches.
                    if ("0".equals(orderInfo.get("voucherCost").toString())) {
                        findViewById(R.id.rl_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
                    }
                } else if (isAllPrice) {
                    //全部微信或支付宝：
                    if ("0".equals(payPrice)) {
                        findViewById(R.id.ll_payType).setVisibility(View.GONE);
                        findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
                        findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
                    }


                    findViewById(R.id.rl_coins).setVisibility(View.GONE);
                    if ("0".equals(orderInfo.get("voucherCost").toString())) {
                        findViewById(R.id.rl_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
                    }
                } else {
                    //普通购买：
                    if ("0".equals(payPrice)) {
                        findViewById(R.id.ll_payType).setVisibility(View.GONE);
                        findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.ll_payType).setVisibility(View.VISIBLE);
                        findViewById(R.id.rl_pay_price).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.rl_coins).setVisibility(View.VISIBLE);
                    findViewById(R.id.line_price).setVisibility(View.VISIBLE);
                    if ("0".equals(orderInfo.get("voucherCost").toString())) {
                        findViewById(R.id.rl_discount).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.rl_discount).setVisibility(View.VISIBLE);
                        findViewById(R.id.line_discount_price).setVisibility(View.VISIBLE);
                    }
                }

                if (productInfo != null) {
                    tv_product_specificity.setText(productInfo.get("specificity").toString());
                    tv_product_name.setText(productInfo.get("productName").toString());
                    Double price = Double.parseDouble(productInfo.get("price").toString());
                    tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(price));

                    // Only the "normal" URL of the first picture is shown; if the list is missing
                    // or empty, the image view keeps its layout default.
                    ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) productInfo.get("productPicList");
                    if (picList != null && picList.size() > 0) {
                        String pic = picList.get(0).get("normal").toString();
                        // The BitmapUtils instance is created lazily and reused across calls.
                        if (bitmapUtils == null) {
                            bitmapUtils = new BitmapUtils(mContext);
                        }
                        bitmapUtils.display(iv_product_img, pic, getImgConfig(R.drawable.icon_loading_default));
                    }

                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_left:
                // Cancelling only closes this screen once the user confirms in the dialog.
                showExitDialog("确定取消支付吗?", "提示");
                break;

            case R.id.ll_wechat_Pay:
                payType = 1;

                tv_alipay_arrow.setVisibility(View.INVISIBLE);
                tv_wechat_arrow.setVisibility(View.VISIBLE);
                break;

            case R.id.ll_aliPay:
                payType = 0;
                tv_alipay_arrow.setVisibility(View.VISIBLE);
                tv_wechat_arrow.setVisibility(View.INVISIBLE);
                break;

            case R.id.btn_pay:
                // A coin-only or zero-price order needs no external payment, so the server is
                // asked to settle it directly.
                if (isAllCoins || "0".equals(payPrice)) {
                    startDataThread();
                } else { // 货币支付
                    if (payType == 0) {//支付宝
                        // The result comes back on alipayHandler.
                        MyAliPayTools.pay(productName, productDetail, payPrice, orderNo, act, alipayHandler);
                    } else if (payType == 1) {//微信
                        // WeChat payment first fetches merchant data from the server; the reply is
                        // handled in myHandler and launches WxPayUtil from there.
                        if (IsInstalled.isAppInstalled(mContext, "com.tencent.mm")) {
                            getPayInfoThread();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.app_tip);
                            builder.setMessage("你尚未安装微信");

                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }

                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Set to true by getPayInfoThread and to false by startDataThread before each request starts;
     * myHandler reads it to know which request a reply belongs to, and resets it after a pay-info
     * reply.
     */
    private boolean isGetPayInfo;

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both loading dialogs are dismissed first, so every reply, including failures, ends
            // the wait indicator.
            dismissCommitLoadingDialog();
            dismisDialog();
            HashMap<String, Object> contentMap;
            switch (msg.what) {
                case 17:// 如果成功，对返回内容进行解析
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        // the pay info response carries the partner key
                        if (!isGetPayInfo) {
                            MyLog.d(data);
                        }
                        // A returnCode of "0" is handled as success; any other code shows
                        // returnDesc if the server sent one.
                        contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            if ("0".equals(contentMap.get("returnCode").toString())) {

                                if (isGetPayInfo) {
                                    try {
                                        MyLog.e("---orderPay 请求结束---", "---orderPay 请求结束---");
                                        isGetPayInfo = false;
                                        // Converts yuan to fen for WeChat by multiplying by 100
                                        // and casting, which drops any fraction; for example
                                        // "12.5" becomes 1250.
                                        long p_price = (long) (Double.parseDouble(payPrice) * 100);
                                        MyLog.d("---p_price---", p_price + "");

                                        // Stores the chosen payment type in preferences before the
                                        // WeChat payment is started.
                                        Preferences.putInt(Preferences.Key.PAYTYPE, 1);

                                        String mchId = contentMap.get("mchId").toString();
                                        String api_key = contentMap.get("partnerKey").toString();

                                        // mchId and partnerKey come from the server reply; any
                                        // missing key or parse error is caught below, and then no
                                        // payment starts.
                                        WxPayUtil pay = new WxPayUtil(mContext, productDetail, orderNo, p_price + "", mchId, api_key);
                                        pay.pay();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {

                                    // A success reply to startDataThread means the order is
                                    // settled, so the flow moves straight on to the next page.
                                    bundle = new Bundle();
                                    bundle.putSerializable("productInfo", productInfo);
                                    bundle.putSerializable("orderInfo", orderInfo);
                                    showMsg("支付成功!");
                                    NextPage(SendFriendsActivity.class, bundle, true);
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
                case 18:// 获取失败提示
                    // Codes 18 and 20 carry their message text in msg.obj, and the handler shows
                    // that text as it is.
                    String failure = (String) msg.obj;
                    showMsg(failure);
                    break;
                case 19:// 服务器错误
                    showMsg(R.string.request_error_server);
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

    protected Handler alipayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MyAliPayTools.SDK_PAY_FLAG:
                    // Result parses the raw status string that MyAliPayTools posts with
                    // SDK_PAY_FLAG.
                    Result resultObj = new Result((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;

                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show();

                        bundle = new Bundle();
                        bundle.putSerializable("productInfo", productInfo);
                        bundle.putSerializable("orderInfo", orderInfo);
                        NextPage(SendFriendsActivity.class, bundle, true);

                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(act, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else { // 其他值判断为支付失败
                            Toast.makeText(act, "支付失败", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                case 2:
                    // Shows the check result in msg.obj and then closes this screen.
                    Toast.makeText(act, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Encrypts memberId and deviceNo with Des3, URL-encodes the result as UTF-8 into "param", adds
     * origin and version, and runs the request on a new thread that posts its result to myHandler.
     */
    public void getPayInfoThread() {
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showDialog();

            // The flag must be set before the thread starts, so that myHandler reads the reply as
            // pay info.
            isGetPayInfo = true;
            new Thread(new RequestRunnable(myHandler, "https://shop.example/api/common/getTenPayInfo", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request form as getPayInfoThread, plus the orderNo, sent to the endpoint that settles
     * the order; a success reply moves on to SendFriendsActivity.
     */
    public void startDataThread() {

        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            jo.put("orderNo", orderNo);
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showDialog();

            isGetPayInfo = false;
            new Thread(new RequestRunnable(myHandler, "https://shop.example/api/buyorder/payCall", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so this screen can only be left through the cancel dialog or a
        // completed payment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog(String msg, String titleStr) {
        // Title and message are set only on the first call; later calls show the text from that
        // first call, whatever arguments they pass.
        if (exitBuilder == null) {
            exitBuilder = new AlertDialog.Builder(mContext);
            exitBuilder.setTitle(titleStr);
            exitBuilder.setMessage(msg);
            exitBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            exitBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            exitBuilder.create();
        }
        // Each call to show builds and displays a new dialog from the cached builder.
        exitBuilder.show();
    }
}
