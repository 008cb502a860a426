/*
 * Shows an order waiting for payment and takes the user to SendFriendsActivity once it is paid.
 * setViewOrDate fills the screen from the "orderInfo" and "productInfo" extras and stores orderNo,
 * productName, productDetail and payPrice, which onClick later reads. The pay button takes one of
 * two paths, chosen by isAllCoins. One path sends an encrypted coin-payment request whose reply
 * arrives in myHandler. The other starts Alipay through MyAliPayTools, whose result arrives in
 * alipayHandler. On success, both handlers forward the same two maps to SendFriendsActivity.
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
import com.evrivo.gift.ui.version_2_0.activity.SendFriendsActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付界面
 */
public class OrderPayActivity extends BaseActivity {
    private ImageView iv_product_img;
    private TextView tv_product_price;
    private TextView tv_product_name;
    private TextView tv_product_specificity;
    private TextView tv_product_count;
    private TextView tv_orderTime;
    private TextView tv_orderNo;
    private TextView tv_orderPrice;
    private TextView tv_order_status;
    private TextView tv_deduction_money;
    private Button btn_pay;

    private BitmapUtils bitmapUtils;

    /**
     * Kept as the raw "orderPrice" string and passed to Alipay unparsed, unlike price and
     * goldCost, which are parsed and reformatted for display.
     */
    private String payPrice;
    private String productName;
    private String productDetail;
    private String orderNo;// 订单编号
    private HashMap<String, Object> orderInfo;
    private HashMap<String, Object> productInfo;
    /**
     * Built once, on the first call to showExitDialog, so the title and message from that first
     * call stay for later calls.
     */
    private AlertDialog.Builder exitBuilder;
    /**
     * Stays false unless the extras say otherwise; it picks the coin request over Alipay in
     * onClick and hides the pay-type and pay-price rows.
     */
    private boolean isAllCoins = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_order_pay);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("完成支付");
        // The back arrow is hidden and the left text view shown, because onClick treats a tap on
        // tv_left as the cancel request.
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
        tv_deduction_money = (TextView) findViewById(R.id.tv_deduction_money);
        btn_pay = (Button) findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                // Either map is null when its key is absent, and then its block below is skipped
                // without filling those views.
                orderInfo = (HashMap<String, Object>) bundle.getSerializable("orderInfo");
                productInfo = (HashMap<String, Object>) bundle.getSerializable("productInfo");
                isAllCoins = bundle.getBoolean("isAllCoins", false);
                if (isAllCoins) {
                    findViewById(R.id.ll_payType).setVisibility(View.GONE);
                    findViewById(R.id.rl_pay_price).setVisibility(View.GONE);
                    btn_pay.setText("下一步");
                }
                if (productInfo != null) {
                    // The keys "specificity", "productName" and "price" must all be present, since
                    // toString is called on each value directly.
                    tv_product_specificity.setText(productInfo.get("specificity").toString());
                    tv_product_name.setText(productInfo.get("productName").toString());
                    // The price is parsed and then formatted by
                    // TypeConversionTools.DoubleToString, so "12.5" becomes 12.5 and is shown as
                    // "￥" followed by that formatted value.
                    Double price = Double.parseDouble(productInfo.get("price").toString());
                    tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(price));
                    // Only the first picture's "normal" URL is displayed; BitmapUtils is created
                    // lazily the first time a picture exists.
                    ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) productInfo.get("productPicList");
                    if (picList != null && picList.size() > 0) {
                        String pic = picList.get(0).get("normal").toString();
                        if (bitmapUtils == null) {
                            bitmapUtils = new BitmapUtils(mContext);
                        }
                        bitmapUtils.display(iv_product_img, pic, getImgConfig(R.drawable.icon_loading_default_wishlist));
                    }
                }
                if (orderInfo != null) {
                    // These four fields are what onClick later sends to Alipay; orderNo is also
                    // the only order field in the coin request.
                    orderNo = orderInfo.get("orderNo").toString();
                    productDetail = orderInfo.get("productDes").toString();
                    productName = orderInfo.get("productName").toString();
                    tv_orderNo.setText("订单编号 :  " + orderNo);
                    tv_orderTime.setText("下单时间 :  " + orderInfo.get("orderTime").toString());
                    payPrice = orderInfo.get("orderPrice").toString();
                    tv_orderPrice.setText("￥" + payPrice);
                    // goldCost is shown as the coin deduction, while the order price shows
                    // payPrice unformatted.
                    double goldCost = Double.parseDouble(orderInfo.get("goldCost").toString());
                    tv_deduction_money.setText("￥" + TypeConversionTools.DoubleToString(goldCost));
                    tv_product_count.setText("X " + orderInfo.get("count").toString());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.btn_pay:// 支付
                // All-coin orders need no Alipay step, so the button only tells the server to
                // settle the order.
                if (isAllCoins) {
                    startDataThread();
                } else {
                    MyAliPayTools.pay(productName, productDetail, payPrice, orderNo, act, alipayHandler);
                }
                break;
            case R.id.tv_left:// 取消支付
                showExitDialog("确定取消支付吗?", "提示");
                break;
            default:
                break;
        }
    }

    // 金币全额支付时向服务器提交支付请求
    public void startDataThread() {
        // Builds a JSON object from memberId, deviceNo and orderNo, encrypts it with Des3.encode,
        // URL-encodes the result as UTF-8 and posts it as "param" along with "origin" and
        // "version". If anything throws before showDialog, only a stack trace is printed and no
        // loading dialog stays open.
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            jo.put("orderNo", orderNo);
            MyLog.d(jo.toString());
            // URL-encoding keeps every character of the encrypted text intact when it is sent as a
            // form parameter.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // The dialog is shown just before the thread starts, and myHandler dismisses it
            // whatever reply comes back.
            showDialog();
            // RequestRunnable runs off the UI thread and reports back through myHandler with one
            // of what values 17, 18, 19 or 20.
            new Thread(new RequestRunnable(myHandler, "https://api.example/api/buyorder/payCall", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the UI
     * thread and may touch views.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Both loading dialogs are closed first, whichever message arrives.
            dismissCommitLoadingDialog();
            dismisDialog();
            switch (msg.what) {
                // For what 17, an empty body closes the dialogs and shows nothing; otherwise the
                // body is decoded by HRDJsonParser.
                case 17:
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            // A returnCode of "0" forwards the same productInfo and orderInfo maps
                            // that this screen received.
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                bundle = new Bundle();
                                bundle.putSerializable("productInfo", productInfo);
                                bundle.putSerializable("orderInfo", orderInfo);
                                showMsg("支付成功!");
                                NextPage(SendFriendsActivity.class, bundle, true);
                            } else {
                                // For other return codes, returnDesc is shown only when present;
                                // otherwise the user sees nothing.
                                String desc = (String) contentMap.get("returnDesc");
                                if (desc != null) {
                                    showMsg(desc);
                                }
                            }
                        } else {
                            // A body that fails to decode is reported with the network-error
                            // string.
                            showMsg(R.string.request_error_net);
                        }
                    }
                    break;
                // For what 18 and 20, the string in msg.obj is shown as is; for what 19, a fixed
                // server-error string is shown.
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
    // 支付宝支付结果回调
    protected Handler alipayHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MyAliPayTools.SDK_PAY_FLAG: {
                    Result resultObj = new Result((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(act, "支付成功", Toast.LENGTH_SHORT).show();
                        bundle = new Bundle();
                        bundle.putSerializable("productInfo", productInfo);
                        bundle.putSerializable("orderInfo", orderInfo);
                        NextPage(SendFriendsActivity.class, bundle, true);
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(act, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(act, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // For what 2, the check result is shown in a toast and the activity closes.
                case 2: {
                    Toast.makeText(act, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Confirm closes both the dialog and the activity; cancel only dismisses the dialog. The value
     * returned by create() is dropped, and show() builds and shows a dialog from the builder on
     * each call.
     */
    private void showExitDialog(String msg, String titleStr) {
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
        exitBuilder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed, so this screen can only be left through the cancel dialog, a
        // successful payment or Alipay's what 2 message.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
