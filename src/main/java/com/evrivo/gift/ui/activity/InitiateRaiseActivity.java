/*
 * Lets the user split a product's price into a number of shares (1 to 100) and choose an end date,
 * or, in promotion mode, shows a bargaining rule, and then submits that request to a server.
 * Intent extras fill the fields and views in setViewOrDate; the shared raiseCount is kept in step
 * by the text field's watcher, the plus and minus buttons and a list dialog, and each change
 * recomputes the per-share price. On send, startCommitThread builds a JSON body, encodes it, runs
 * RequestRunnable on a new thread, and myHandler gets the result back on the UI thread to show a
 * message or open the share screen.
 */
package com.evrivo.gift.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.DensityUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TimePickerTools;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * （找人买）
 *
 */
public class InitiateRaiseActivity extends BaseActivity {
    private TextView tv_price;

    private ImageView iv_add, iv_reduce;

    /**
     * Current share count; it starts at 5 to match the initial per-share price set in
     * setViewOrDate, and 0 means the text field is empty.
     */
    private int raiseCount = 5;
    /**
     * Upper bound on the share count, checked by the text watcher, the plus button and the send
     * button.
     */
    private final int MUILTCOUNT = 100;
    private EditText et_count;
    private TextView tv_end_date;
    private Dialog raiseDialog;
    private TextView tv_rules;
    private String wishId;

    /**
     * Format of the default end date; the date picker callback builds the same yyyy-MM-dd form by
     * hand.
     */
    private final String datePattern = "yyyy-MM-dd";
    private String productPrice;
    private boolean isFindPeopleBuy;
    // ==============多人砍价===============
    private HashMap<String, Object> ruleInfo;
    private TextView tv_challenge_price, tv_challenge_time, tv_challenge_people,
            tv_one_price;
    /**
     * Chooses both the layout shown and the endpoint and JSON fields used on send; it stays false
     * unless ruleInfo is present.
     */
    private boolean isPromotions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_initiate_raise);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        tv_rules = (TextView) findViewById(R.id.tv_rules);
        findViewById(R.id.btn_send).setOnClickListener(this);
        tv_price = (TextView) findViewById(R.id.tv_price);
        et_count = (EditText) findViewById(R.id.et_ralse_count);
        tv_end_date = (TextView) findViewById(R.id.tv_endTime);

        tv_rules.setText(R.string.find_buy_rules);

        // ================ 多人砍价 ===================
        tv_challenge_price = (TextView) findViewById(R.id.tv_challenge_price);
        tv_challenge_time = (TextView) findViewById(R.id.tv_challenge_time);
        tv_challenge_people = (TextView) findViewById(R.id.tv_challenge_people);
        tv_one_price = (TextView) findViewById(R.id.tv_one_price);
        // ============================================

        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_reduce = (ImageView) findViewById(R.id.iv_reduce);
        iv_reduce.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        // 输入焦点改变
        et_count.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                // Moving the cursor to the end of the digits on focus lets typed digits append to
                // the current count.
                if (hasFocus
                        && !TextUtils.isEmpty(et_count.getText())) {
                    Selection.setSelection(et_count.getText(), (raiseCount + "").length());
                }
            }
        });

        et_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as 0, so clearing the text sets raiseCount to 0 without a
                // parse.
                int num = 0;
                if (TextUtils.isEmpty(et_count.getText().toString())) {
                    num = 0;
                } else {
                    num = Integer.parseInt(et_count.getText().toString());
                }
                if (TextUtils.isEmpty(et_count.getText().toString())
                        || num > MUILTCOUNT) {
                    // Calling setText here runs this watcher again with "1", so the nested call
                    // sets raiseCount to 1 and refreshes the price and button icons; for example,
                    // typing 150 ends as 1 share.
                    if (num > MUILTCOUNT) {
                        et_count.setText("1");
                        raiseCount = 1;
                        showMsg("众筹份数不能超过" + MUILTCOUNT + ",请重新输入");
                        iv_add.setImageResource(R.drawable.order_increase);
                        iv_reduce.setImageResource(R.drawable.order_reduce_gray);
                    } else {
                        // With raiseCount at 0 the price update below is skipped, so the per-share
                        // label keeps its last value until a count is entered.
                        raiseCount = 0;
                        iv_add.setImageResource(R.drawable.order_increase);
                    }
                    if (raiseCount > 0) {
                        double deduction_price = Double.parseDouble(productPrice) / raiseCount;
                        tv_one_price.setText("￥" + TypeConversionTools.DoubleToString(deduction_price));
                    }
                } else {
                    // Example: with productPrice "200" and input "8", raiseCount becomes 8 and the
                    // label shows 200 / 8 = 25.
                    raiseCount = num;
                    if (raiseCount > 0) {
                        double deduction_price = Double.parseDouble(productPrice) / raiseCount;
                        tv_one_price.setText("￥" + TypeConversionTools.DoubleToString(deduction_price));
                    }
                    if (num > MUILTCOUNT) {
                        showMsg("众筹份数不能超过" + MUILTCOUNT + "，请重新输入");
                    } else if (num == 0) {
                        showMsg("众筹份数不能为0，请重新输入");
                    }
                    // At the limit the plus icon is greyed, below 2 the minus icon is greyed, and
                    // both are active in between, matching the bounds that onClick enforces.
                    if (num == MUILTCOUNT) {
                        iv_add.setImageResource(R.drawable.order_increase_gray);
                        iv_reduce.setImageResource(R.drawable.order_reduce);
                    } else if (num < 2) {
                        iv_add.setImageResource(R.drawable.order_increase);
                        iv_reduce.setImageResource(R.drawable.order_reduce_gray);
                    } else {
                        iv_add.setImageResource(R.drawable.order_increase);
                        iv_reduce.setImageResource(R.drawable.order_reduce);
                    }
                }
                // 光标移到末尾
                if (!TextUtils.isEmpty(et_count.getText().toString())) {
                    // Each setText resets the cursor, so it is put back after the digits of
                    // raiseCount.
                    Selection.setSelection(et_count.getText(), (raiseCount + "").length());
                }
            }
        });

        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                wishId = bundle.getString("wishId");
                productPrice = bundle.getString("productPrice");
                isFindPeopleBuy = bundle.getBoolean("isFindPeopleBuy", false);
                // The first per-share price divides by the starting raiseCount of 5, so a price of
                // "200" shows 40.
                if (!TextUtils.isEmpty(productPrice)) {
                    tv_price
                            .setText("￥"
                                    + TypeConversionTools.DoubleToString(Double
                                    .parseDouble(productPrice)));
                    tv_one_price.setText("￥" + TypeConversionTools
                            .DoubleToString(Double.parseDouble(productPrice) / raiseCount));
                }
                ruleInfo = (HashMap<String, Object>) bundle.getSerializable("ruleInfo");
                if (ruleInfo != null) {
                    isPromotions = bundle
                            .getBoolean("isPromotions", false);
                    if (isPromotions) {
                        tv_rules.setText(R.string.multitudinous_rules_promotions);
                        // The rule string is split on "/" with the first part as the people count
                        // and the second as hours; for example "3/24" shows 3 and "24" with the
                        // hours suffix.
                        String[] rulePrice = ruleInfo.get("rule").toString().split("/");
                        // Promotion mode hides the share-count section and shows the rule section
                        // instead, so the count controls are not used there.
                        findViewById(R.id.ll_normal_raise).setVisibility(View.GONE);
                        findViewById(R.id.ll_promotion_raise).setVisibility(View.VISIBLE);
                        tv_challenge_price.setText("￥" + ruleInfo.get("price").toString());
                        tv_challenge_people.setText(rulePrice[0]);
                        tv_challenge_time.setText(rulePrice[1] + "小时");
                    }
                }
            }
        }
        // The default end date is only set outside promotion mode; it is today's date passed with
        // an offset argument of 3 and formatted with datePattern.
        if (!isPromotions) {
            Date curDate = new Date(System.currentTimeMillis());
            tv_end_date.setText(DateUtil.getFormatDateStringLater(
                    curDate, datePattern, 3));
        }
        if (isFindPeopleBuy) {
            setTitleText("找人买");
        } else {
            setTitleText("找人买");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add:
                // Stepping is bounded to 1..MUILTCOUNT; the setText below also fires the text
                // watcher, which repeats the price and icon update.
                if (raiseCount < MUILTCOUNT) {
                    raiseCount++;
                    et_count.setText(raiseCount + "");
                    Selection.setSelection(et_count.getText(), (raiseCount + "").length());
                    double deduction_price = Double.parseDouble(productPrice) / raiseCount;
                    tv_one_price.setText("￥" + TypeConversionTools.DoubleToString(deduction_price));
                    if (raiseCount == MUILTCOUNT) {
                        iv_add.setImageResource(R.drawable.order_increase_gray);
                    }
                    iv_reduce.setImageResource(R.drawable.order_reduce);
                }
                break;
            case R.id.iv_reduce:
                // The count never drops below 1 by button; at 1 the minus icon is greyed.
                if (raiseCount > 1) {
                    raiseCount--;
                    et_count.setText(raiseCount + "");
                    Selection.setSelection(et_count.getText(), (raiseCount + "").length());
                    double deduction_price = Double.parseDouble(productPrice) / raiseCount;
                    tv_one_price.setText("￥" + TypeConversionTools.DoubleToString(deduction_price));
                    if (raiseCount < 2) {
                        iv_reduce.setImageResource(R.drawable.order_reduce_gray);
                    }
                    iv_add.setImageResource(R.drawable.order_increase);
                }
                break;
            case R.id.iv_back:
                // The back button asks for confirmation instead of closing at once.
                cancelEditDialog();
                break;
            case R.id.btn_send:
                // Promotion mode sends right away with rule ids; the share count is not checked
                // there.
                if (isPromotions) { // 多人砍价
                    startCommitThread("http://api.example/api/memberWish/multitudinous/addPromotion");
                } else { // 开始找人发起众筹
                    // An empty count does nothing, and 0 or more than MUILTCOUNT only shows a
                    // message, so a request is sent only for 1..MUILTCOUNT.
                    if (!TextUtils.isEmpty(et_count.getText().toString())) {
                        int num = Integer.parseInt(et_count.getText().toString());
                        if (num > MUILTCOUNT) {
                            showMsg("众筹份数不能超过" + MUILTCOUNT + "，请重新输入");
                        } else if (num == 0) {
                            showMsg("众筹份数不能为0，请重新输入");
                        } else {
                            startCommitThread("http://api.example/api/memberWish/multitudinous/add");
                        }
                    }
                }
                break;
            case R.id.rl_ralse_count: // 选择众筹个数
                showRaiseDialog();
                break;
            case R.id.rl_end_date: // 选择结束时间
                TimePickerTools.showDateTimePicker(mContext,
                        false, true, null,
                        0, 0, 0, 0, 0, new TimePickerTools.OnMyDateTimeListener() {

                            @Override
                            public void onDateSet(int year, int monthOfYear, int dayOfMonth, int hours, int mins) {
                                // Month is zero-based in the callback, so 1 is added, and month
                                // and day are zero-padded; month index 0 and day 7 give "01" and
                                // "07".
                                String meettingTime = new StringBuilder()
                                        .append(Integer.toString(year))
                                        .append("-")
                                        .append(
                                                monthOfYear + 1 < 10 ? "0" + Integer.toString(monthOfYear + 1)
                                                        : Integer.toString(monthOfYear + 1))
                                        .append("-")
                                        .append(
                                                dayOfMonth < 10 ? "0" + Integer.toString(dayOfMonth)
                                                        : Integer.toString(dayOfMonth)).toString();
                                tv_end_date.setText(meettingTime);
                            }
                        });
                break;
            default:
                break;

        }
    }

    /**
     * 取消编辑弹框提示
     */
    protected void cancelEditDialog() {
        //构建一个Builder来显示对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("还想找人帮你买吗？");
        builder.setPositiveButton("暂时不想",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setNegativeButton("想的",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // 显示
        builder.create().show();
    }

    /**
     * 选择众筹数量
     */
    private void showRaiseDialog() {
        // The dialog and its listeners are built once and reused on later calls; only show runs
        // each time.
        if (raiseDialog == null) {
            raiseDialog = new Dialog(mContext, R.style.dialog_fire);
            LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.layout_dialog_eager, null);
            // Minimum size is 350 dp tall and the screen width less 60 px wide.
            int height = DensityUtil.dip2px(mContext, 350);
            int width = GiftApp.getApp().screenWidth - 60;
            contentView.setMinimumHeight(height);
            contentView.setMinimumWidth(width);
            ((TextView) contentView.findViewById(R.id.tv_title)).setText("众筹份数");
            raiseDialog.setCanceledOnTouchOutside(true);
            final ListView lv_eager = (ListView) contentView.findViewById(R.id.lv_eager);
            lv_eager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row positions are zero-based while counts start at 1, so row 0 means 1
                    // share.
                    raiseAdapter.selectIndex = position + 1;
                    raiseCount = position + 1;
                    raiseAdapter.notifyDataSetChanged();
                    raiseDialog.dismiss();
                }
            });
            raiseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // Dismiss also fires on an outside touch, which writes the unchanged count
                    // back; setText runs the text watcher, which updates the price and icons, and
                    // the whole number is then selected.
                    et_count.setText("" + raiseCount);
                    et_count.setSelection(0, ("" + raiseCount).length());
                }
            });
            raiseDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    // The adapter is created on the first show and re-synced to the current
                    // raiseCount on every show, so a count typed in the field is marked in the
                    // list.
                    if (raiseAdapter == null) {
                        raiseAdapter = new RaiseAdapter(act);
                    }
                    lv_eager.setAdapter(raiseAdapter);
                    raiseAdapter.selectIndex = raiseCount;
                    raiseAdapter.notifyDataSetChanged();
                }
            });
            raiseDialog.setContentView(contentView);
        }
        raiseDialog.show();
    }

    /**
     * List of choices 1 to 100 for the share dialog, with a check mark on the row matching
     * selectIndex.
     */
    private class RaiseAdapter extends GiftBaseAdapter {
        /**
         * A one-based count, not a row index; row position p is checked when selectIndex equals p
         * + 1.
         */
        public int selectIndex = 5;

        protected RaiseAdapter(BaseActivity act) {
            super(act);
        }

        @Override
        public int getCount() {
            return 100;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through a ViewHolder stored as the view tag, so inflation and view
            // lookups run only for new rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.adapter_eager, null);
                holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_check);
                holder.tv_eager = (TextView) convertView.findViewById(R.id.tv_eager);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reused rows must have their check mark set both ways, or a recycled row could keep a
            // stale mark.
            if (selectIndex - 1 == position) {
                holder.iv_select.setVisibility(View.VISIBLE);
            } else {
                holder.iv_select.setVisibility(View.INVISIBLE);
            }
            holder.tv_eager.setText("" + (position + 1));
            return convertView;
        }

        class ViewHolder {
            private TextView tv_eager;
            private ImageView iv_select;
        }
    }

    private RaiseAdapter raiseAdapter;

    /**
     * Created with no looper argument on the UI thread, so replies from the request thread are
     * handled on the main thread and may touch views.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Both loading dialogs are closed before the message code is checked, so every reply
            // ends the loading state.
            dismisDialog();
            dismissCommitLoadingDialog();
            String data;
            HashMap<String, Object> contentMap;

            switch (msg.what) {
                case 17:
                    data = msg.obj.toString();
                    if (data != null) {
                        MyLog.d(data);
                        // The response is decoded into a map; a returnCode of "0" opens the share
                        // screen with the four share fields and the raise flag, and the true
                        // argument is passed to NextPage.
                        contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                bundle = new Bundle();
                                bundle.putString("shareTxt", contentMap.get("shareTxt")
                                        .toString());
                                bundle.putString("wishUrl", contentMap.get("wishUrl")
                                        .toString());
                                bundle.putString("wishImg", contentMap.get("wishImg")
                                        .toString());
                                bundle.putString("shareTitle", contentMap.get("shareTitle")
                                        .toString());
                                bundle.putBoolean("isRaise", true);
                                NextPage(WishShareActivity.class, bundle, true);
                            }
                            // returnDesc is shown whether or not the request succeeded, so the
                            // user sees the server's text in both cases.
                            String desc = (String) contentMap.get("returnDesc");
                            if (desc != null) {
                                showMsg(desc);
                            }
                        }
                    }
                    break;
                case 18:
                    // Codes 18 and 20 carry a message string in obj, which is shown as is; codes
                    // 19 and 1 show the fixed server error text.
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
                case 1:
                    showMsg(R.string.error_server);
                    break;
            }
        }
    };

    // ======================== 发起众筹 =========================
    private void startCommitThread(String strUrl) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(act));
            if (isPromotions) { // 多人砍价
                // Promotion requests send the rule's productId, ruleId and its id as priceId, with
                // no count or end date.
                jo.put("productId", ruleInfo.get("productId").toString());
                jo.put("ruleId", ruleInfo.get("ruleId").toString());
                jo.put("priceId", ruleInfo.get("id").toString());
            } else { // 发起众筹
                // The wish id is only added when the intent supplied one.
                if (wishId != null) {
                    jo.put("wishId", wishId);
                }
                // Count and end date are sent as the current text of their views, so any edits
                // after validation in onClick are not involved, since sending follows right after.
                jo.put("multitudinousCount", et_count.getText().toString());
                jo.put("closeTime", tv_end_date.getText().toString());
            }

            MyLog.d(jo.toString());
            // The JSON is encrypted with Des3 and then URL-encoded as UTF-8 before it goes into
            // the single "param" field.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // The loading dialog is shown before the thread starts and is closed by myHandler when
            // any reply arrives; if an exception is thrown earlier, no dialog is shown and no
            // request is sent.
            showCommitLoadingDialog("发起众筹中...");
            new Thread(new RequestRunnable(myHandler, strUrl, mContext,
                    params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
