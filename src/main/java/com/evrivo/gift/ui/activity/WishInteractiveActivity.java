/*
 * Loads pages of items, each with a nickname, content and creation time, into a pull-to-refresh
 * list. setViewOrDate binds the list to listData through the inner WishInteractiveAdapter and
 * loads page 0 if the network check passes. onRefresh and onLoadMore set pageNo and isloadMore and
 * then call startDataThread. startDataThread sends the member id, page and device number, passed
 * through Des3.encode and URL encoding, on a new thread with RequestRunnable. myHandler then
 * applies the reply to listData, updates the placeholder, and finishes the refresh or load-more
 * gesture.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WishInteractiveActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

    private PullToRefreshLayout refreshLayout;// 刷新布局
    private PullableListView lv_pull;// 可拉动的listview
    private WishInteractiveAdapter adapter;// 适配器

    private ArrayList<HashMap<String, Object>> listData;// 数据源

    /**
     * Zero-based; a failed load-more steps it back so that the same page is requested again.
     */
    private int pageNo = 0;// 当前页数
    /**
     * 0 after a page is applied and 1 after any failure; it also decides whether a load-more rolls
     * pageNo back.
     */
    private int refreshLayoutStatus = 1;// 下拉刷新的完成状态
    private boolean isloadMore = false;// 是否是加载更多


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_wish_interactive);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("往来");

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        lv_pull = (PullableListView) findViewById(R.id.lv_pullable);
        listData = new ArrayList<HashMap<String, Object>>();

        adapter = new WishInteractiveAdapter(act, listData);
        lv_pull.setAdapter(adapter);
        connectNet = DeviceInfo.CheckNetworkState(mContext);
        if (connectNet == true) {
            startDataThread();
        } else {
            setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, false);
        }
    }

    private Handler myHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            dismisDialog();
            HashMap<String, Object> contentMap = null;
            String data = null;
            // Code 17 carries the response text in msg.obj; codes 18 and 20 carry a message string
            // to show, and code 19 shows the generic server error.
            switch (msg.what) {
                case 17:
                    data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            // Any returnCode other than "0" counts as a failure and shows
                            // returnDesc when it is present.
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String,
                                        Object>>) contentMap.get("LIST");
                                if (!isloadMore) {// 判断是否是刷新
                                    listData.clear();
                                }
                                // A missing LIST still clears the data on a refresh, leaving an
                                // empty list without the no-data placeholder.
                                if (list != null) {
                                    listData.addAll(list);
                                }
                                adapter.notifyDataSetChanged();
                                if (list != null && list.size() < 1 && !isloadMore) {
                                    // 无数据
                                    setNetVisable(refreshLayout, R.string.no_wanlai, true,
                                            connectNet, false);
                                } else {
                                    setNetVisable(refreshLayout, R.string.no_wanlai,
                                            false, connectNet, false);
                                }
                                // A page shorter than 20 items clears canUp; nothing here sets it
                                // back, because onRefresh does that.
                                if (list != null && list.size() < 20) {
                                    lv_pull.canUp = false;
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
                            // Text that does not decode to a map is treated as a server error and
                            // also shows the no_wanlai placeholder.
                            showMsg(R.string.request_error_server);
                            refreshLayoutStatus = 1;
                            setNetVisable(refreshLayout, R.string.no_wanlai, true, connectNet, false);
                        }
                    }
                    break;
                case 18:
                    String failure = (String) msg.obj;
                    showMsg(failure);
                    refreshLayoutStatus = 1;
                    break;
                case 19:
                    showMsg(R.string.request_error_server);
                    refreshLayoutStatus = 1;
                    break;
                case 20:
                    String net = (String) msg.obj;
                    showMsg(net);
                    refreshLayoutStatus = 1;
                    break;
                default:
                    break;
            }
            // On load-more, any reply that leaves refreshLayoutStatus non-zero, including a
            // non-zero returnCode, rolls pageNo back. For example, a failed request for page 2
            // leaves pageNo at 1.
            if (isloadMore) {
                if (refreshLayoutStatus != 0) {
                    pageNo--;
                }
                refreshLayout.loadmoreFinish(refreshLayoutStatus);
            } else {
                refreshLayout.refreshFinish(refreshLayoutStatus);
            }
        };
    };

    private void startDataThread() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID)); // 会员ID
            jo.put("pageNo", pageNo);// 页码
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));// 设备号
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);// 请求参数
            params.put("origin", "2");// 来源
            params.put("version", DeviceInfo.getVersionName(mContext));// 版本号

            // The dialog is shown only after the parameters are built, so an exception before this
            // point shows nothing and starts no request.
            showDialog();
            new Thread(new RequestRunnable(myHandler,
                    "http://api.wishapp.example/api/memberWish/interaction",
                    mContext, params)).start();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 去刷新
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        pageNo = 0;
        isloadMore = false;
        // Refresh re-enables canUp, which myHandler clears after a short page.
        lv_pull.canUp = true;
        startDataThread();
    }

    /**
     * 去加载
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Advanced before the request is sent; myHandler rolls it back if the reply leaves a
        // non-zero status.
        pageNo++;
        isloadMore = true;
        startDataThread();
    }

    /**
     * Fills adapter_wish_interactive rows from the nickName, content and createTime entries of
     * each map. getCount reads the activity's listData and getView reads data, and both are the
     * one list handed in at construction.
     */
    private class WishInteractiveAdapter extends GiftBaseAdapter {

        private ArrayList<HashMap<String, Object>> data;

        protected WishInteractiveAdapter(BaseActivity act, ArrayList<HashMap<String, Object>>
                listData) {
            super(act);
            this.data = listData;
        }

        @Override
        public int getCount() {
            return listData == null ? 0 : listData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused through the ViewHolder tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.adapter_wish_interactive, null);
                holder.tv_wish_froms = (TextView) convertView.findViewById(R.id.tv_wish_froms);
                holder.tv_interactive = (TextView) convertView.findViewById(R.id.tv_interactive);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, Object> item = data.get(position);
            // Each value is converted with toString, so every item needs all three keys.
            holder.tv_wish_froms.setText(item.get("nickName").toString());
            holder.tv_interactive.setText(item.get("content").toString());
            holder.tv_time.setText(item.get("createTime").toString());
            return convertView;
        }

        private class ViewHolder {
            private TextView tv_wish_froms, tv_interactive, tv_time;

        }
    }

}
