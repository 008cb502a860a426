/*
 * Shows the signed-in member's friends in a list, fetches them from the server on a background
 * thread, and hands the friend the user taps back to the calling screen. setViewOrDate reads an
 * optional preselected friend id from the launch extras, binds FriendsAdapter to friendList and
 * starts the request if the network is up. getDataThread sends the request, and myHandler receives
 * the result on the main thread, refills friendList in place and refreshes the adapter. The
 * adapter holds the same list object, so the list is cleared and refilled rather than replaced.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AddFriendsActivity;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsSelectActivity extends BaseActivity {

    private String appFriendId;// 默认选中好友
    /**
     * One map per friend, keyed by server field names such as memberId, nickName and headImg; the
     * adapter reads this same instance.
     */
    private ArrayList<HashMap<String, Object>> friendList;
    private FriendsAdapter adapter;
    private ListView lv_friends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_friends);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("选择好友");
        lv_friends = (ListView) findViewById(R.id.lv_friends);
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                appFriendId = bundle.getString("appFriendId");
            }
        }
        // An empty string stands in for "no preselection", so the equals check in
        // FriendsAdapter.getView never runs on a null id.
        if (appFriendId == null) {
            appFriendId = "";
        }
        friendList = new ArrayList<>();
        // The adapter gets its own copy of the preselected id; later taps update
        // adapter.appFriendId, not the activity field.
        adapter = new FriendsAdapter(act, friendList,appFriendId);
        lv_friends.setAdapter(adapter);
        lv_friends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moving the selection into the adapter and refreshing redraws the check mark on
                // the tapped row before the screen is left.
                adapter.appFriendId = friendList.get(position).get("memberId").toString();
                adapter.notifyDataSetChanged();
                bundle = new Bundle();
                // The tapped row's whole map is passed back; the cast holds because HashMap
                // implements Serializable, and it serializes only if its values do too.
                bundle.putSerializable("friendInfo", (Serializable) friendList.get(position));
                BackPage(bundle, 153);
            }
        });
        // Offline, no request is made and the tap-to-retry prompt is shown instead; tapping it
        // comes back through onClick.
        connectNet = DeviceInfo.CheckNetworkState(mContext);
        if (connectNet) {
            getDataThread();
        } else {
            setNetVisable(lv_friends, R.string.please_click_screen, false, connectNet, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.clickView) {
            // The network is checked again on retry; if it is still down, the tap does nothing.
            connectNet = DeviceInfo.CheckNetworkState(mContext);
            if (connectNet) {
                setNetVisable(lv_friends, R.string.please_click_screen, false, connectNet, true);
                getDataThread();
            }
        } else if (v.getId() == R.id.ib_top_right) {
            NextPage(AddFriendsActivity.class, false);
        }
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main thread's Looper and may touch views. The dialog opened in getDataThread is dismissed on
     * every message, whatever the outcome.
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
                            // Only returnCode "0" counts as success; any other code shows
                            // returnDesc when the server sent one.
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
                                // Clearing and refilling keeps the list object the adapter already
                                // holds.
                                friendList.clear();
                                friendList.addAll(list);
                                if (adapter == null) {
                                    adapter = new FriendsAdapter(act, friendList, appFriendId);
                                    lv_friends.setAdapter(adapter);
                                }
                                // With zero friends the please_add_friends prompt is shown over
                                // the list; any other result hides it.
                                if (friendList != null && friendList.size() < 1) {
                                    setNetVisable(lv_friends, R.string.please_add_friends, true, connectNet, false);
                                } else {
                                    setNetVisable(lv_friends, R.string.please_add_friends, false, connectNet, false);
                                }
                                adapter.notifyDataSetChanged();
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
                case 18:// 接口调用错误返回
                    String failure = (String) msg.obj;
                    showMsg(failure);
                    break;
                case 19:// 请求发生异常
                    showMsg(R.string.error_server);
                    break;
                case 20:// 链接服务器失败
                    String net = (String) msg.obj;
                    showMsg(net);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Puts memberId and deviceNo into a JSON body, passes it through Des3.encode and URL-encodes
     * the result as UTF-8 into "param", then adds origin and the app version. It shows the dialog
     * and runs RequestRunnable on a new thread, which reports back through myHandler. An exception
     * while building the params is only printed, and no request is sent.
     */
    public void getDataThread() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showDialog();
            new Thread(new RequestRunnable(myHandler, "http://shop.example/api/memberFriends/list", mContext,
                    params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one row per friend from the activity's friendList and marks the row whose memberId
     * matches appFriendId.
     */
    private class FriendsAdapter extends GiftBaseAdapter {
        private ArrayList<HashMap<String, Object>> data;
        private BitmapUtils bitmapUtils;
        private BitmapDisplayConfig config;
        public String appFriendId;

        protected FriendsAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data,String appFriendId) {
            super(act);
            this.data = data;
            bitmapUtils = new BitmapUtils(FriendsSelectActivity.this.mContext);
            this.appFriendId = appFriendId;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.adapter_friends, null);
                holder.tv_friendName = (TextView) convertView.findViewById(R.id.tv_friendName);
                holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Visibility is set in both branches because a recycled row may still show the check
            // mark from the friend it last displayed.
            if (appFriendId.equals(data.get(position).get("memberId").toString())) {
                holder.iv_select.setVisibility(View.VISIBLE);
            } else {
                holder.iv_select.setVisibility(View.GONE);
            }
            holder.tv_friendName.setText(data.get(position).get("nickName").toString());
            // An empty headImg shows the default avatar directly instead of starting a load.
            if (!TextUtils.isEmpty(data.get(position).get("headImg").toString())) {
                bitmapUtils.display(holder.iv_head, data.get(position).get("headImg").toString(), getImgConfig(R.drawable.icon_quan_head));
            } else {
                holder.iv_head.setImageResource(R.drawable.icon_quan_head);
            }
            return convertView;
        }

        /**
         * The config is built once and cached, so imgId only matters on the first call; later
         * calls return the same config whatever id they pass.
         */
        public BitmapDisplayConfig getImgConfig(int imgId) {
            if (config == null) {
                config = new BitmapDisplayConfig();
                Drawable defaultDraw = FriendsSelectActivity.this.act.getResources().getDrawable(imgId);
                config.setLoadingDrawable(defaultDraw);
                config.setLoadFailedDrawable(defaultDraw);
            }
            return config;
        }

        private class ViewHolder {
            private TextView tv_friendName;
            private ImageView iv_head,iv_select;
        }
    }
}
