/*
 * Lists the member's gift records, either received (status "1", also the default) or sent (any
 * other status), in a pull-to-refresh list that pages through server results. Pulling down calls
 * onRefresh, which resets pageNo to 0; pulling up calls onLoadMore, which advances it; both call
 * startDataThread, whose result arrives in myHandler. The handler replaces or appends rows
 * depending on isloadMore, sets the empty tip and whether pulling up is allowed, then reports
 * success (0) or failure (1) to the refresh layout, stepping pageNo back when a load-more fails.
 * The adapter reads listData directly and picks its row layout from status.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.MultitudinousActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity description:礼物记录界面(收到和送出两个界面)
 */
public class GiftRecordsActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {
    /**
     * Sent with every request and read by the adapter for each row; "1" selects the received
     * layout.
     */
    private String status;
    /**
     * Zero-based page index sent to the server: onRefresh resets it, onLoadMore increments it, and
     * a failed load-more decrements it again.
     */
    private int pageNo = 0;
    /**
     * Set to 0 after a successful fetch and 1 after any failure, then passed to refreshFinish or
     * loadmoreFinish.
     */
    private int refreshLayoutStatus = 1;//刷新状态
    private GiftRecordsAdapter adapter;
    private ArrayList<HashMap<String, Object>> listData;
    private PullToRefreshLayout refreshLayout;
    private PullableListView lv_pull;
	/**
	 * True while the pending request appends a page; it decides whether old rows are cleared and
	 * which finish callback runs.
	 */
	private boolean isloadMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_gift_records);
    }

    @Override
    protected void setViewOrDate() {
	    setupBaseView();
        refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
	    refreshLayout.setOnRefreshListener(this);
	    listData = new ArrayList<>();
	    adapter = new GiftRecordsAdapter(act, listData);
	    lv_pull.setAdapter(adapter);
	    intent = getIntent();
	    if(intent!=null){
		    bundle = intent.getExtras();
		    if(bundle!=null){
			    status = bundle.getString("status");
			    // Only "1" gets the received title; every other value, including a missing status,
			    // gets the sent title.
			    if("1".equals(status)){
				    setTitleText("收到的礼物");
			    }else{
				    setTitleText("送出的礼物");
			    }
		    }
	    }
	    if(status==null){
		    status = "1";
	    }
	    connectNet = DeviceInfo.CheckNetworkState(mContext);
	    // Offline, no first request is made and the list stays empty until a pull calls onRefresh,
	    // which does not check the network.
	    if(connectNet){
		    startDataThread(status);
	    }
    }

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A refresh starts again from page 0, and its result replaces all rows.
		pageNo = 0;
		isloadMore = false;
		startDataThread(status);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The index moves forward before the request so the server gets the next page: after pages
		// 0 and 1 are shown, pageNo becomes 2.
		pageNo++;
		isloadMore = true;
		startDataThread(status);
	}

	/**
	 * Bound to the main thread's Looper because it is built during activity construction. It
	 * closes the loading dialog on every message, then always ends with a finish call so the pull
	 * indicator stops.
	 */
	private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismisDialog();
            switch (msg.what) {
                case 17:// 接口调用成功返回
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
                                .decode(data);
                        if (contentMap != null) {
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
	                            MyLog.e("大小---"+(list == null ? 0 : list.size()));
	                            // Only a refresh discards old rows; a load-more adds the new page
	                            // after the ones already shown.
	                            if(!isloadMore){
		                            listData.clear();
	                            }
                                if (list != null) {
                                    listData.addAll(list);
                                }
                                adapter.notifyDataSetChanged();
	                            int emptyTip;
                                if (status.equals("1")) {
	                                emptyTip = R.string.no_receive_gift;
                                } else {
	                                emptyTip = R.string.no_send_gift;
                                }
                                // The empty tip appears only when a refresh returns zero rows; an
                                // empty load-more page keeps the existing rows and hides the tip.
                                if (list != null && list.size() < 1&&!isloadMore) {
                                    setNetVisable(refreshLayout, emptyTip, true, connectNet, false);
                                } else {
	                                setNetVisable(refreshLayout, emptyTip, false, connectNet, false);
                                }
	                            // A full page of 20 leaves pulling up enabled; a page of 7
	                            // disables it until a later refresh brings back a full page 0.
	                            if(list != null && list.size() < 20){//不足20条则不能上拉加载更多
		                            lv_pull.canUp = false;
	                            }else{
		                            lv_pull.canUp = true;
	                            }
                                refreshLayoutStatus = 0;
                            } else {
                                String desc = (String) contentMap.get("returnDesc");
                                refreshLayoutStatus = 1;
                                if (desc != null) {
                                    showMsg(desc);
                                }
                            }
                        } else {
                            showMsg(R.string.request_error_net);
	                        refreshLayoutStatus = 1;
                        }
                    }
                    else
	                    refreshLayoutStatus = 1;
                    break;
                case 18:// 接口调用错误返回
                    String failure = (String) msg.obj;
                    showMsg(failure);
	                refreshLayoutStatus = 1;
                    break;
                case 19:// 请求发生异常
                    showMsg(R.string.request_error_server);
	                refreshLayoutStatus = 1;
                    break;
                case 20:// 链接服务器失败
                    String net = (String) msg.obj;
                    showMsg(net);
	                refreshLayoutStatus = 1;
                    break;
                default:
                    break;
            }
	        // Example: a load-more moves pageNo from 2 to 3 and fails, so refreshLayoutStatus is 1
	        // and pageNo returns to 2; the next pull-up asks for page 3 again. The pageNo > 0
	        // guard keeps the index from going below zero. An unknown message code leaves
	        // refreshLayoutStatus at its previous value.
	        if(isloadMore){
		        if (refreshLayoutStatus == 1 && pageNo > 0) {
			        pageNo--;
		        }
		        refreshLayout.loadmoreFinish(refreshLayoutStatus);
	        }else{
		        refreshLayout.refreshFinish(refreshLayoutStatus);
	        }
        }
    };


    /**
     * Same encoding as the other requests, with status and the current pageNo added to the JSON
     * body. The parameter shadows the field, and every caller passes the field. A build exception
     * is only printed, so no request starts.
     */
    private void startDataThread(String status) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("status", status);
            jo.put("pageNo", pageNo);
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showDialog();
            new Thread(new RequestRunnable(myHandler, "http://shop.example/api/giftorder/gift_records", mContext,
                    params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one gift record per row from listData, choosing the received or sent layout from the
     * activity's status for each row.
     */
    private class GiftRecordsAdapter extends GiftBaseAdapter {
        private ArrayList<HashMap<String, Object>> data;

        private BitmapUtils bitmapUtils;
        private BitmapDisplayConfig config;
        /**
         * Shared by all rows and overwritten only by rows that carry giftDesc.
         */
        private String wishHelpContent;

        protected GiftRecordsAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data) {
            super(act);
            this.data = data;
            bitmapUtils = new BitmapUtils(GiftRecordsActivity.this.mContext);
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.adapter_gift_records, null);
                holder.tv_product_name = (TextView) convertView.findViewById(R.id.tv_product_name);
                holder.tv_product_count = (TextView) convertView.findViewById(R.id.tv_product_count);
                holder.tv_product_price = (TextView) convertView.findViewById(R.id.tv_product_price);
                holder.tv_wishHelp = (TextView) convertView.findViewById(R.id.tv_wishHelp);
                holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.tv_wish_time = (TextView) convertView.findViewById(R.id.tv_wish_time);
                holder.tv_product_specificity = (TextView) convertView.findViewById(R.id.tv_product_specificity);
                holder.tv_multitudinousInfo = (TextView) convertView.findViewById(R.id.tv_multitudinousInfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_product_specificity.setText(data.get(position).get("productSpec").toString());
            holder.tv_product_name.setText(data.get(position).get("productName").toString());
            // Received rows bold all but the last two characters; sent rows bold from index 2 to
            // the end. For an 8-character giftDesc, received bolds 0–6 and sent bolds 2–8.
            if(data.get(position).containsKey("giftDesc")){
                wishHelpContent = data.get(position).get("giftDesc").toString();
                if(GiftRecordsActivity.this.status.equals("1")){
                    setTxtStyle(holder.tv_wishHelp,wishHelpContent,0,wishHelpContent.length()-2);
                }else{
                    setTxtStyle(holder.tv_wishHelp,wishHelpContent,2,wishHelpContent.length());
                }
            }
	        // SimpleDateFormat.parse reads the leading yyyy-MM-dd part and ignores any text after
	        // it. A missing or unparsable dealTime is only printed, and the time view keeps
	        // whatever text it had.
	        try{
		        String giftTime = data.get(position).get("dealTime").toString();
		        if (giftTime != null) {
			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			        holder.tv_wish_time.setText(DateUtil.dateToString(sdf.parse(giftTime)));
		        }
	        }catch (Exception e){
		        e.printStackTrace();
	        }
            // Received rows show productCount and productPrice. When isMultitudinous is not "0",
            // they also show the share count and per-share price and make the wish text clickable.
            if(GiftRecordsActivity.this.status.equals("1")){
                holder.tv_product_count.setText("X " + data.get(position).get("productCount").toString());
	            Double price = Double.parseDouble(data.get(position).get("productPrice").toString());
                holder.tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(price));
                String isMultitudinous = data.get(position).get("isMultitudinous").toString();
                if (isMultitudinous.equals("0")) {
                    holder.tv_multitudinousInfo.setVisibility(View.GONE);
                    holder.tv_wishHelp.setClickable(false);
                } else {
                    holder.tv_wishHelp.setClickable(true);
                    holder.tv_wishHelp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener runs only on rows where isMultitudinous is not "0", and
                            // it navigates only when the value is exactly "1".
                            if (isMultitudinous.equals("1")) {
                                // Puts wishId into the activity's shared bundle before opening
                                // MultitudinousActivity with it.
                                GiftRecordsActivity.this.bundle.putString("wishId", data.get(position).get("wishId").toString());
                                GiftRecordsActivity.this.NextPage(MultitudinousActivity.class, GiftRecordsActivity.this.bundle, false);
                            }
                        }
                    });
                    holder.tv_multitudinousInfo.setVisibility(View.VISIBLE);
	                Double one_price = Double.parseDouble(data.get(position).get("perPrice").toString());
                    // Joins the row's count and perPrice into one line, with the price formatted
                    // by TypeConversionTools.DoubleToString.
                    holder.tv_multitudinousInfo.setText("共 " + data.get(position).get("count").toString() + " 份, 每份 ￥" + TypeConversionTools.DoubleToString(one_price));
                }
                if (!TextUtils.isEmpty(data.get(position).get("productImg").toString())) {
                    bitmapUtils.display(holder.iv_img, data.get(position).get("productImg").toString(), getImgConfig(R.drawable.icon_loading_default));
                } else {
                    holder.iv_img.setImageResource(R.drawable.icon_loading_default);
                }
            }else{//发出的礼物
                // Sent rows with isMultitudinous "0" show productCount and productPrice. Other
                // sent rows show multituCount, perPrice labelled per share, and totalPrice in
                // tv_multitudinousInfo.
                if(data.get(position).get("isMultitudinous").toString().equals("0")){
                    holder.tv_multitudinousInfo.setVisibility(View.GONE);
                    holder.tv_wishHelp.setTextColor(GiftRecordsActivity.this.res.getColor(R.color.word_content));
                    holder.tv_product_count.setText("X " + data.get(position).get("productCount").toString());
	                Double price = Double.parseDouble(data.get(position).get("productPrice").toString());
	                holder.tv_product_price.setText("￥" + TypeConversionTools.DoubleToString(price));
                }else{
                    holder.tv_wishHelp.setTextColor(GiftRecordsActivity.this.res.getColor(R.color.word_content));
                    holder.tv_product_count.setText("X " + data.get(position).get("multituCount").toString());
	                Double price = Double.parseDouble(data.get(position).get("perPrice").toString());
	                holder.tv_product_price.setText("每份￥" + TypeConversionTools.DoubleToString(price));
                    holder.tv_multitudinousInfo.setVisibility(View.VISIBLE);
	                Double totalPrice = Double.parseDouble(data.get(position).get("totalPrice").toString());
	                holder.tv_multitudinousInfo.setText("共计 ￥" + TypeConversionTools.DoubleToString(totalPrice));
                }
                // An empty productImg shows the default drawable directly instead of starting a
                // load.
                if (!TextUtils.isEmpty(data.get(position).get("productImg").toString())) {
                    bitmapUtils.display(holder.iv_img, data.get(position).get("productImg").toString(), getImgConfig(R.drawable.icon_loading_default));
                } else {
                    holder.iv_img.setImageResource(R.drawable.icon_loading_default);
                }
            }
            return convertView;
        }

        /**
         * The config is built once and cached, so imgId only matters on the first call.
         */
        public BitmapDisplayConfig getImgConfig(int imgId) {
            if (config == null) {
                config = new BitmapDisplayConfig();
                Drawable defaultDraw = GiftRecordsActivity.this.act.getResources().getDrawable(imgId);
                config.setLoadingDrawable(defaultDraw);
                config.setLoadFailedDrawable(defaultDraw);
            }
            return config;
        }

        /**
         * @param yourTextView     要设置的TextView
         * @param content 目标文本
         * @param startIndex 加粗起始位置
         * @param endIndex   加粗终止位置
         */
        public  void setTxtStyle(TextView yourTextView, String content, int startIndex,int endIndex) {
            // Bolds the characters from startIndex up to, but not including, endIndex. setSpan
            // throws IndexOutOfBoundsException if the range falls outside the text or ends before
            // it starts.
            SpannableStringBuilder sb = new SpannableStringBuilder(content);
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            sb.setSpan(bss, startIndex,endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            yourTextView.setText(sb);
        }
        /**
         * Caches the row's view lookups in the view tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView tv_product_name, tv_product_count, tv_product_price,tv_wishHelp,tv_wish_time,tv_product_specificity,tv_multitudinousInfo;
            private ImageView iv_img;
        }
    }
}
