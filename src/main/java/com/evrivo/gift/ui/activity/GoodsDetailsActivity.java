/*
 * Loads one goods item by the goodsId from the launching intent and shows its variants, picture
 * carousel, prices, promotion countdown, description HTML and praise and collect state. The four
 * request methods each build a JSON object, Des3-encode and URL-encode it into a "param" form
 * field, and run a RequestRunnable on a new thread that reports back through myHandler. All four
 * share that one handler, so the flags isAddWish, isParise and addCollect record which request is
 * outstanding, and handleMessage tests them in that order before treating a reply as the goods
 * detail. The detail reply fills goodProductList, and specificity_productIndex, set by tapping a
 * variant tag, picks the variant used for display, ordering and wishes. Buttons that need a member
 * send the user to LoginActivity with a boolean extra naming the action instead.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.version_2_0.activity.CommitOrderActivity;
import com.evrivo.gift.ui.widget.AdvGallery;
import com.evrivo.gift.ui.widget.AdvImageAdapter;
import com.evrivo.gift.ui.widget.AutoWordwrap;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AutoWordwrap.CallBackListenter so the wrapping group of variant tags can report its
 * row count through getRow, which resizes that group.
 */
public class GoodsDetailsActivity extends BaseActivity implements AutoWordwrap.CallBackListenter {

    /**
     * Comes from the "goodsId" intent extra and is sent with each request. A successful detail
     * reply overwrites it with the reply's own goodsId.
     */
    private String goodsId;
    private TextView tv_title;
    private AdvGallery mAdvGallery;
    private LinearLayout mIndicatorLayout;
    /**
     * Picture URLs for the variant on show, taken from the "normal" entry of each productPicList
     * item. The list is cleared and refilled before each showAdvInfo call.
     */
    private ArrayList<String> productImgs;
    private AdvImageAdapter productAdapter;
    private Button btn_confirm;
    private ProgressBar mAdProgress;
    /**
     * setRulesPrice joins one entry from each of these arrays as "people/time". With
     * rules_peopleIndex 1 and rules_timeIndex 0, the key is "10/72".
     */
    private String[] rules_peoples = { "5", "10", "20", "50", "100" };
    private String[] rules_times = { "72" };
    /**
     * setRulesPrice looks up the joined key in this list, and the position it finds indexes
     * rulesList for the price.
     */
    private ArrayList<String> rules;
    private int rules_peopleIndex = 0;
    private int rules_timeIndex = 0;
    private ArrayList<HashMap<String, Object>> rulesList;

    private LinearLayout ll_specification;
    private AutoWordwrap vg_specification;
    /**
     * Index into goodProductList of the selected variant. It starts at 0 and is set only by a
     * variant-tag tap. The order, wish and description-HTML paths all read it.
     */
    private int specificity_productIndex = 0;
    private TextView tv_brief;

    private TextView tv_product_price;
    /**
     * Variant maps from the detail reply's productList. It is null until a detail reply arrives,
     * which is why the order and wish paths check it for null or empty before indexing.
     */
    private ArrayList<HashMap<String, Object>> goodProductList;
    /**
     * "1" marks a promotion item. In that case the struck-through normal price appears beside
     * activityPrice, and the order page receives the promotion price.
     */
    private String isActivity;
    private Double activityPrice;
    private FrameLayout ll_titleTap;
    private TextView tv_titleTap;
    private WebView wv_goods_html;
    private Button btn_sendFriend;
    private LinearLayout ll_collect;
    private boolean isCollect;
    /**
     * Holds "1" when the member has praised the item and "0" otherwise. It is assigned only from
     * the detail reply's isApplaud or by flipping it after a praise reply.
     */
    private String isFavour;
    private String memberId;
    /**
     * Together with isParise and addCollect, this records which request myHandler is waiting on.
     * Each request method sets its own flag and clears the others before starting its thread.
     */
    private boolean isAddWish;
    private boolean isParise;
    private TextView tv_praise;
    private ImageView iv_praise;
    private boolean addCollect;
    /**
     * Collect request type: 1 adds to the collection and 0 removes it. It is derived from
     * isCollect after a detail reply and flipped after each successful collect reply.
     */
    private int type;
    /**
     * Set only by the positive button of findBuyDialog. On a successful wish reply it makes the
     * handler open InitiateRaiseActivity instead of showing a message.
     */
    private boolean isFindBuy;
    private TextView tv_activity_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_goods_details);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("商品详情");
        mIndicatorLayout = (LinearLayout) findViewById(R.id.adv_indicator);
        mAdProgress = (ProgressBar) findViewById(R.id.adv_progress);
        // The carousel progress bar stays hidden here and is hidden again each time showAdvInfo
        // fills the gallery.
        mAdProgress.setVisibility(View.GONE);
        mAdvGallery = (AdvGallery) findViewById(R.id.adv_gallery);
        mAdvGallery.setSpacing(-1);
        productImgs = new ArrayList<String>();
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_sendFriend = (Button) findViewById(R.id.btn_sendFriend);
        tv_title = (TextView) findViewById(R.id.tv_product_title);
        tv_brief = (TextView) findViewById(R.id.tv_brief);
        tv_product_price = (TextView) findViewById(R.id.tv_product_price);
        tv_activity_price = (TextView) findViewById(R.id.tv_activity_price);
        ll_specification = (LinearLayout) findViewById(R.id.ll_specification);
        vg_specification = (AutoWordwrap) findViewById(R.id.vg_specification);
        ll_titleTap = (FrameLayout) findViewById(R.id.ll_titleTap);
        tv_titleTap = (TextView) findViewById(R.id.tv_titleTap);
        wv_goods_html = (WebView) findViewById(R.id.wv_goods_html);
        tv_praise = (TextView) findViewById(R.id.tv_praise);
        iv_praise = (ImageView) findViewById(R.id.iv_praise);

        // This activity handles the clicks on these buttons, and onClick passes each click to
        // BaseActivity first.
        btn_confirm.setOnClickListener(this);
        btn_sendFriend.setOnClickListener(this);
        findViewById(R.id.ll_praise).setOnClickListener(this);
        ll_collect = (LinearLayout) findViewById(R.id.ll_collect);
        ll_collect.setOnClickListener(this);
        // intent and bundle are inherited fields. The detail request starts only when the intent
        // carries extras; an intent without extras loads nothing and shows no message.
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                goodsId = bundle.getString("goodsId");
                startDataThread();
            }
        } else {
            showMsg("没有商品数据!");
        }

        // The product description loaded later with loadDataWithBaseURL is arbitrary HTML, so
        // scripts and built-in zoom controls are enabled on this WebView before any content
        // arrives.
        WebSettings webSettings = wv_goods_html.getSettings();
        // 将JavaScript执行模式设为enable
        webSettings.setJavaScriptEnabled(true);
        // 支持缩放
        webSettings.setBuiltInZoomControls(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        // Buying needs a logged-in member. Otherwise LoginActivity opens with isGoodsDetailsBy,
        // and the dialog is never shown. This button is hidden for promotion items.
        case R.id.btn_confirm:
            memberId = Preferences.getString(Preferences.Key.MEMBERID);
            if (TextUtils.isEmpty(memberId)) {
                bundle = new Bundle();
                bundle.putBoolean("isGoodsDetailsBy", true);
                NextPage(LoginActivity.class, bundle, false);
                return;
            }

            findBuyDialog();

            break;
        // Toggles praise. startDataThread(url) chooses cancel or praise from the current isFavour,
        // and the handler flips the label and icon once the server returns returnCode "0".
        case R.id.ll_praise:
            if (TextUtils.isEmpty(Preferences.getString(Preferences.Key.MEMBERID))) {
                bundle = new Bundle();
                bundle.putBoolean("isGoodsDetailsBy", true);
                NextPage(LoginActivity.class, bundle, false);
                return;
            }
            startDataThread("http://shop.example/api/goods/applaud");
            break;
        // Opens the order page with the selected variant's map and goodsId. Promotion items also
        // pass isActivity true and activityPrice. The button is made unclickable when promotion
        // stock is zero or less.
        case R.id.btn_sendFriend:
            memberId = Preferences.getString(Preferences.Key.MEMBERID);
            if (TextUtils.isEmpty(memberId)) {
                bundle = new Bundle();
                bundle.putBoolean("isGoodsDetailsSend", true);
                NextPage(LoginActivity.class, bundle, false);
                return;
            }
            if (goodProductList == null || goodProductList.isEmpty()) {
                showMsg("没有商品数据!");
                return;
            }
            bundle = new Bundle();
            if ("1".equals(isActivity)) {
                bundle.putSerializable("productInfo", goodProductList.get(specificity_productIndex));
                bundle.putString("goodsId", goodsId);
                bundle.putBoolean("isActivity", true);
                bundle.putDouble("activityPrice", activityPrice);
            } else {
                bundle.putSerializable("productInfo", goodProductList.get(specificity_productIndex));
                bundle.putString("goodsId", goodsId);
            }
            NextPage(CommitOrderActivity.class, bundle, false);
            break;
        // Sends the current type, so one tap adds or removes the collection entry according to the
        // last known state.
        case R.id.ll_collect:
            memberId = Preferences.getString(Preferences.Key.MEMBERID);
            if (TextUtils.isEmpty(memberId)) {
                bundle = new Bundle();
                bundle.putBoolean("isGoodsDetailsCollect", true);
                NextPage(LoginActivity.class, bundle, false);
                return;
            }

            startCollectThread();

            break;
        default:
            break;
        }
    }

    /**
     * 显示商品图片及指示点
     */
    private void showAdvInfo() {
        // Rebuilds one indicator dot per image, with the first dot black and the rest gray, then
        // hands a newly built path list to the gallery adapter. Because paths is its own list,
        // later clear() calls on productImgs do not change the list already given to the adapter.
        int size = productImgs.size();
        ArrayList<String> paths = new ArrayList<String>();
        mAdProgress.setVisibility(View.GONE);
        mIndicatorLayout.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.dp_6);
        for (int i = 0; i < size; i++) {
            paths.add(productImgs.get(i));
            ImageView img = new ImageView(mContext);
            img.setPadding(0, 0, padding, 0);
            if (i == 0) {
                img.setImageResource(R.drawable.dot_black);
            } else {
                img.setImageResource(R.drawable.dot_gray);
            }
            mIndicatorLayout.addView(img);
        }

        mAdvGallery.boundEvent();
        mAdvGallery.registCallback(itemSelectedCallback);
        // The adapter is created on the first call only. Later calls, such as after switching
        // variant, pass the new list through refreshData instead.
        if (productAdapter == null) {
            productAdapter = new AdvImageAdapter(mContext, paths);
            mAdvGallery.setDataAdataper(productAdapter);
        } else {
            productAdapter.refreshData(paths);
        }

    }

    /**
     * Greys every dot and blackens the one at position. position must be below the number of dots,
     * which showAdvInfo sets to the image count.
     */
    private AdvGallery.IOnItemCallback itemSelectedCallback = new AdvGallery.IOnItemCallback() {
        public void onItemSelected(int position) {
            for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
                ((ImageView) mIndicatorLayout.getChildAt(i)).setImageResource(R.drawable.dot_gray);
            }
            ((ImageView) mIndicatorLayout.getChildAt(position)).setImageResource(R.drawable.dot_black);
        }

        // Taps on a picture do nothing.
        public void onItemClick(int position) {
        }
    };

    /**
     * Both buttons set GiftApp's isWish and submit the selected variant as a wish. Only the
     * positive one sets isFindBuy, so only that path moves on to InitiateRaiseActivity with the
     * new wishId. The negative one ends with a success message.
     */
    protected void findBuyDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("找人帮你买吗?");
        builder.setPositiveButton("好", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GiftApp.getApp().isWish = true;
                isFindBuy = true;
                startCommitGoodsWishThread();
            }
        });
        builder.setNegativeButton("再逛逛", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GiftApp.getApp().isWish = true;
                startCommitGoodsWishThread();
            }
        });
        builder.create().show();
    }

    /**
     * Detail request. It clears all three flags so that myHandler sends the reply to the
     * detail-rendering branch. memberId is sent even when empty, which lets the page load without
     * login.
     */
    public void startDataThread() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("goodsId", goodsId);
            jo.put("deviceNo", DeviceInfo.getInfo(act));
            MyLog.d(jo.toString());
            // The JSON is Des3-encoded and then URL-encoded as UTF-8 because it travels as the
            // value of the "param" form field, next to fixed origin "2" and the app version name.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // This loading dialog, like the commit dialog used by other requests, is dismissed at
            // the start of every handleMessage call whatever the message code.
            showDialog();
            isAddWish = false;
            isParise = false;
            addCollect = false;
            new Thread(new RequestRunnable(myHandler, "http://shop.example/api/goods/goods_detail", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交点赞或取消点赞
     */
    private void startDataThread(String url) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            if (goodsId != null) {
                jo.put("goodsId", goodsId);
            }
            if (isFavour.equals("1")) {// 已经赞了
                jo.put("type", 0);// 0 取消，1点赞
            } else {
                jo.put("type", 1);
            }
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));

            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showDialog();
            isAddWish = false;
            isParise = true;
            new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collect toggle request. It sends the current type, 1 to add or 0 to remove, and sets
     * addCollect so the reply flips isCollect and type.
     */
    public void startCollectThread() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("goodsId", goodsId);
            jo.put("type", type);
            jo.put("deviceNo", DeviceInfo.getInfo(act));
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showCommitLoadingDialog("提交中...");
            addCollect = true;
            isAddWish = false;
            isParise = false;
            new Thread(new RequestRunnable(myHandler, "http://shop.example/api/goods/collect", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 20 and 18 show the String in msg.obj, 19 shows a server-error string, and 17 carries
     * the reply text. Any other code only closes the dialogs.
     */
    private Handler myHandler = new Handler() {
        @SuppressLint("SetJavaScriptEnabled")
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            String data = "";
            String msgString = "";
            HashMap<String, Object> contentMap;
            dismisDialog();
            dismissCommitLoadingDialog();
            switch (msg.what) {
            case 20:
                msgString = (String) msg.obj;
                showMsg(msgString);
                break;
            case 19:
                showMsg(R.string.error_server);
                break;
            case 18:
                msgString = (String) msg.obj;
                showMsg(msgString);
                break;
            case 17:// 返回数据
                data = msg.obj.toString();
                if (!TextUtils.isEmpty(data)) {
                    MyLog.d(data);
                    // The decoded reply must contain returnCode, whose toString is taken without a
                    // null check. "0" means success; otherwise returnDesc is shown when present.
                    contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                    if (contentMap != null) {
                        String returnCode = contentMap.get("returnCode").toString();
                        if ("0".equals(returnCode)) {
                            // The outstanding-request flags are tested in a fixed order: wish,
                            // praise, collect. Only when all three are false is the reply rendered
                            // as goods detail. Each branch clears its flag and returns.
                            if(isAddWish){
                                isAddWish = false;
                                if(isFindBuy){
                                    isFindBuy = false;
                                    bundle = new Bundle();
                                    bundle.putBoolean("isFindPeopleBuy", true);
                                    // The wish reply supplies wishId and wishPrice, and wishPrice
                                    // is passed on as productPrice.
                                    bundle.putString("wishId", contentMap.get("wishId").toString());
                                    bundle.putString("productPrice", contentMap.get("wishPrice").toString());
                                    NextPage(InitiateRaiseActivity.class, bundle, false);
                                    return;
                                }
                                showMsg("添加心愿成功");
                                return;
                            }else if(isParise){
                                isParise = false;
                                // isFavour only ever holds "0" or "1" here, so endsWith("1")
                                // matches equals("1"). The value flips, the label changes, and the
                                // icon follows the new value.
                                if (isFavour.endsWith("1")) {
                                    isFavour = "0";
                                    showMsg("已取消点赞");
                                    tv_praise.setText("点赞");
                                } else {
                                    isFavour = "1";
                                    showMsg("已点赞成功");
                                    tv_praise.setText("已赞");
                                }
                                if(isFavour!=null&&isFavour.equals("1")){
                                    iv_praise.setImageResource(R.drawable.icon_goods_parise_select);
                                }else{
                                    iv_praise.setImageResource(R.drawable.icon_goods_parise);
                                }
                                return;
                            }else if(addCollect){
                                addCollect = false;
                                // A successful add (type 1) leaves the item collected, so the next
                                // tap must remove it. For example, type 1 gives isCollect true and
                                // type 0, and the message says collected.
                                isCollect = (type == 1);
                                type = isCollect ? 0 : 1;
                                showMsg(isCollect ? "收藏成功" : "已取消收藏");
                                return;
                            }
                            
                            // An empty brief hides the ll_recommend section instead of showing
                            // blank text.
                            String brief = contentMap.get("brief").toString();
                            if(TextUtils.isEmpty(brief)){
                                findViewById(R.id.ll_recommend).setVisibility(View.GONE);
                            }else{
                                tv_brief.setText(brief);
                            }
                            try {
                                // Boolean.valueOf gives true only for "true" in any case. If
                                // either key is missing, isCollect falls back to false and
                                // isFavour keeps its previous value, which is null before any
                                // detail reply.
                                isCollect = Boolean.valueOf(contentMap.get("isCollect").toString());
                                isFavour = Boolean.valueOf(contentMap.get("isApplaud").toString()) == true ? "1" : "0";
                            } catch (Exception e) {
                                isCollect = false;
                            }
                            // Only the praised state changes the icon and sets the label to cancel
                            // praise. The unpraised look is whatever the layout defines.
                            if(isFavour!=null&&isFavour.equals("1")){
                                iv_praise.setImageResource(R.drawable.icon_goods_parise_select);
                                tv_praise.setText("取消赞");
                            }
                            goodsId = (String) contentMap.get("goodsId");
                            
                            goodProductList = (ArrayList<HashMap<String, Object>>) contentMap.get("productList");
                            // Nothing below runs unless productList has at least one variant. The
                            // first variant supplies the initial title, price and pictures.
                            if (goodProductList != null && goodProductList.size() > 0) {
                                tv_title.setText(goodProductList.get(0).get("title").toString());
                                double d_productPrice = Double.parseDouble(goodProductList.get(0).get("price").toString());
                                // isActivity and activityGoodsPrice are read for every item, not
                                // only promotions, so the reply must carry both.
                                // Double.parseDouble throws on a missing or non-numeric price.
                                isActivity = contentMap.get("isActivity").toString();
                                activityPrice = Double.parseDouble(contentMap.get("activityGoodsPrice").toString());
                                // Promotion mode shows the countdown bar and hides the buy button.
                                // The remaining time is computed from activityEndTime against the
                                // reply's currentTime. With stock of 0 or less, the send button is
                                // greyed, relabelled sold out and made unclickable.
                                if("1".equals(isActivity)){
                                    ll_titleTap.setVisibility(View.VISIBLE);
                                    btn_confirm.setVisibility(View.GONE);
                                    if(Integer.parseInt(contentMap.get("overplusStock").toString())>0){
                                        String restTime = DateUtil.getRestTimeFromNow(contentMap.get("activityEndTime").toString(), contentMap.get("currentTime").toString());
                                        tv_titleTap.setText("还剩："+restTime+"       还剩："+contentMap.get("overplusStock").toString());
                                    }else{
                                        String restTime = DateUtil.getRestTimeFromNow(contentMap.get("activityEndTime").toString(), contentMap.get("currentTime").toString());
                                        tv_titleTap.setText("还剩："+restTime+"       还剩："+contentMap.get("overplusStock").toString());
                                        btn_sendFriend.setBackgroundColor(getResources().getColor(R.color.gray_2_0));
                                        btn_sendFriend.setText("已售罄");
                                        btn_sendFriend.setTextColor(getResources().getColor(R.color.word_saled));
                                        btn_sendFriend.setClickable(false);
                                    }                                  
                                    tv_activity_price.setVisibility(View.VISIBLE);
                                    tv_activity_price.setText("￥"+TypeConversionTools.DoubleToString(activityPrice));
                                    tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(d_productPrice));
                                    tv_product_price.setTextColor( getResources().getColor(R.color.word_content));
                                    // setFlags replaces the whole paint flag set, keeping
                                    // anti-aliasing and adding strike-through so the normal price
                                    // reads as crossed out next to the promotion price.
                                    tv_product_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                                }                       
                                else {
                                    tv_activity_price.setVisibility(View.GONE);
                                    tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(d_productPrice));
                                }
                                ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) goodProductList.get(0).get(
                                        "productPicList");
                                if (picList != null && picList.size() > 0) {
                                    productImgs.clear();
                                    for (int i = 0; i < picList.size(); i++) {
                                        productImgs.add(picList.get(i).get("normal").toString());
                                    }
                                    showAdvInfo();
                                }

                                // Tags are built only when the first variant has a non-empty
                                // specificity. One tag is added per variant in list order, and the
                                // first is highlighted, which matches specificity_productIndex
                                // starting at 0.
                                String specificity = goodProductList.get(0).get("specificity").toString();
                                if (!TextUtils.isEmpty(specificity)) {
                                    ll_specification.setVisibility(View.VISIBLE);
                                    vg_specification.removeAllViews();
                                    for (int i = 0; i < goodProductList.size(); i++) {
                                        View view = LayoutInflater.from(mContext).inflate(R.layout.route_place_tag, null);
                                        TextView tv = (TextView) view.findViewById(R.id.text);
                                        tv.setGravity(Gravity.CENTER);
                                        tv.setText(goodProductList.get(i).get("specificity").toString());
                                        if (i == 0) {
                                            view.setBackgroundResource(R.drawable.goods_k_select);
                                            tv.setTextColor(getResources().getColor(R.color.word_green));
                                        } else {
                                            view.setBackgroundResource(R.drawable.goods_k);
                                            tv.setTextColor(getResources().getColor(R.color.word_black));
                                        }
                                        // On a tap, the tapped view is highlighted and every child
                                        // of vg_specification is walked. Children that are not the
                                        // tapped view are reset to the plain style, while the
                                        // matching child's position j becomes
                                        // specificity_productIndex. Since tags were added in
                                        // goodProductList order, j indexes that list.
                                        view.findViewById(R.id.textLayout).setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                v.setBackgroundResource(R.drawable.goods_k_select);
                                                TextView tv = (TextView) v.findViewById(R.id.text);
                                                tv.setTextColor(getResources().getColor(R.color.word_green));
                                                for (int j = 0; j < vg_specification.getChildCount(); j++) {
                                                    View peopleView = vg_specification.getChildAt(j);
                                                    TextView peopleTv = (TextView) peopleView.findViewById(R.id.text);
                                                    if (v != peopleView) {
                                                        peopleView.setBackgroundResource(R.drawable.goods_k);
                                                        peopleTv.setTextColor(getResources().getColor(R.color.word_black));
                                                    } else {
                                                        specificity_productIndex = j;
                                                        // Repeats the first-load rendering for the chosen
                                                        // variant: title, normal or promotion prices,
                                                        // pictures, and description HTML. The promotion
                                                        // price stays the item-wide activityPrice.
                                                        tv_title.setText(goodProductList.get(specificity_productIndex).get("title").toString());
                                                        double d_productPrice = Double.parseDouble(goodProductList.get(specificity_productIndex).get("price").toString());
                                                        if("1".equals(isActivity)){
                                                            tv_activity_price.setVisibility(View.VISIBLE);
                                                            tv_activity_price.setText("￥"+TypeConversionTools.DoubleToString(activityPrice));
                                                            tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(d_productPrice));
                                                            tv_product_price.setTextColor( getResources().getColor(R.color.word_content));
                                                            tv_product_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                                                        }                       
                                                        else {
                                                            tv_activity_price.setVisibility(View.GONE);
                                                            tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(d_productPrice));
                                                        }
                                                        ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) goodProductList.get(specificity_productIndex).get("productPicList");
                                                        if (picList != null && picList.size() > 0) {
                                                            productImgs.clear();
                                                            for (int i = 0; i < picList.size(); i++) {
                                                                productImgs.add(picList.get(i).get("normal").toString());
                                                            }
                                                            showAdvInfo();
                                                        }
                                                        if(goodProductList!=null){
                                                            HashMap<String, Object> html = (HashMap<String, Object>)goodProductList.get(specificity_productIndex).get("productTxt");  
                                                            if(html!=null){
                                                                // A null base URL with text/html and UTF-8 loads the
                                                                // variant's infoTxt directly as the page content.
                                                                wv_goods_html.loadDataWithBaseURL(null, html.get("infoTxt").toString(),"text/html","utf-8",null);
                                                                                                                   
                                                            }
                                                        }                                                   
                                                    }
                                                }

                                            }
                                        });
                                        vg_specification.addView(view);
                                    }
                                    // Asks for a layout pass after adding the tags. AutoWordwrap
                                    // then reports its row count through getRow, which sets the
                                    // group's height.
                                    vg_specification.requestLayout();
                                }
                                // Loads the description of the variant at
                                // specificity_productIndex, which is 0 on the first detail reply.
                                HashMap<String, Object> html = (HashMap<String, Object>)goodProductList.get(specificity_productIndex).get("productTxt");
                                if(html!=null){
                                    wv_goods_html.loadDataWithBaseURL(null, html.get("infoTxt").toString(),"text/html","utf-8",null);

                                }
                            }
                            // Sets the next collect action: an item not yet collected sends type 1
                            // (add), and a collected one sends 0 (remove).
                            if (isCollect) {
                                type = 0;
                            } else {
                                type = 1;
                            }

                        } else {
                            if (contentMap.get("returnDesc") != null) {
                                msgString = (String) contentMap.get("returnDesc");
                                showMsg(msgString);
                            }

                        }

                    } else {
                        showMsg(R.string.request_error_server);
                    }
                } else {
                    showMsg(R.string.request_error_net);
                }
                break;
            }
        }
    };

    
    /**
     * Finds the position in rules of the current "people/time" key and shows the price stored at
     * that position in rulesList. If nothing matches, select_rulesIndex keeps its earlier value,
     * starting at 0.
     */
    private void setRulesPrice() {
        int k = 0;
        for (; k < rules.size(); k++) {
            String rule = rules_peoples[rules_peopleIndex] + "/" + rules_times[rules_timeIndex];
            if (rule.equals(rules.get(k))) {
                select_rulesIndex = k;
                break;
            }
        }
        double d_productPrice = Double.parseDouble(rulesList.get(select_rulesIndex).get("price").toString());
        tv_product_price.setText("￥"+TypeConversionTools.DoubleToString(d_productPrice));
    }
    
    private int select_rulesIndex;
    
    @Override
    public void getRow(int rowNum) {
        LayoutParams params = vg_specification.getLayoutParams();
        ((LinearLayout.LayoutParams)params).leftMargin = DensityUtil.dip2px(mContext, 5f);
        params.height = DensityUtil.dip2px(mContext, 50f) * (rowNum + 1);
        params.width = LayoutParams.FILL_PARENT;
        vg_specification.setLayoutParams(params);
    }
    
    /**
     * Adds the selected variant as a wish, with its productId and productName as the wish text and
     * fixed type, sceneId and visibleRange values. Clearing isFindBuy on the no-data path keeps a
     * later wish reply from opening the raise page.
     */
    private void startCommitGoodsWishThread() {
        if (goodProductList == null || goodProductList.isEmpty()) {
            isFindBuy = false;
            showMsg("没有商品数据!");
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("productId", goodProductList.get(specificity_productIndex).get("productId").toString());
            jo.put("type", 4);
            jo.put("wishTxt", goodProductList.get(specificity_productIndex).get("productName").toString());
            jo.put("sceneId", "1");
            jo.put("visibleRange", "1");
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // isAddWish is set before the thread starts, and the handler tests it first, so the
            // reply is routed to the wish branch even though addCollect is not cleared here.
            isAddWish = true;
            isParise = false;
            showCommitLoadingDialog("提交中...");
            new Thread(new RequestRunnable(myHandler, "http://shop.example/api/memberWish/addGoods", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
