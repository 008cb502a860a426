/*
 * Shows a paged list of friends' wishes fetched from a server, with a popup for picking one of
 * three sort filters and a like toggle on each row. startDataThread builds a JSON payload, runs it
 * through Des3.encode and URL encoding, and posts it on a background thread through
 * RequestRunnable. Results come back as messages to myHandler, keyed by what codes 17 to 20. The
 * shared fields pageNo, isDropDown, select, oldSelect and isPraise decide how each response is
 * merged into listData. Like taps from the adapter arrive as WHAT_WISHWALL messages, and a
 * successful like triggers a reload from page 0.
 */
package com.evrivo.gift.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.adapter.WishWallAdapter;
import com.evrivo.gift.ui.widget.CustomListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishWallFragment extends BaseFragment implements View.OnClickListener {

    private final String mPageName = "WishWallFragment";

    private CustomListView lv;
    /**
     * Rows backing the adapter; the handler clears and appends to this same list, and its indexes
     * are the ones the adapter sends in like messages.
     */
    private ArrayList<HashMap<String, Object>> listData;
    private WishWallAdapter adapter;
    private PopupWindow popWindow;
    private View popView;
    private ImageButton ib_select;
    private ImageView iv_bg;
    private PopViewHolder viewHolder;
    /**
     * Zero-based page to request: load-more increments it, refresh and filter changes reset it to
     * 0, and onLoadFailed steps it back after a failed load-more.
     */
    private int pageNo = 0;
    /**
     * True when the last page came back full (20 rows); passed to onRefreshComplete so the list
     * knows whether more can be loaded.
     */
    private boolean isMore = false;
    /**
     * True when the pending response should replace the list (first load or pull-refresh), false
     * when it should append (load-more).
     */
    private boolean isDropDown;
    /**
     * Current filter, 1 to 3, sent as the sort value; oldSelect holds the filter of the last
     * handled list response, and a mismatch makes the handler clear listData before merging.
     */
    private int select = 1;
    private int oldSelect = 1;
    /**
     * True while a like request is pending, so the next code-17 response is read as a like result
     * rather than a list page.
     */
    private boolean isPraise;
    private int statusBarHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_wishwall, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewOrData();

        // frame.top of the visible display frame is the height taken at the top of the window,
        // i.e. the status bar.
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.e("WishWallFragment-OnResume", "WishWallFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //初始化界面或数据
    private void initViewOrData() {

        //初始化视图
        ((TextView) findViewById(R.id.tv_titleName)).setText("朋友圈");
        ib_select = (ImageButton) findViewById(R.id.ib_top_right);
        ib_select.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        ib_select.setImageResource(R.drawable.icon_quan_condition);
        ib_select.setOnClickListener(this);

        //初始化listView
        listData = new ArrayList<HashMap<String, Object>>();
        // Marks the first response as a replace, so an empty first page can show the empty-state
        // view.
        isDropDown = true;
        lv = (CustomListView) findViewById(R.id.clv_wishWall);
        // The adapter gets myHandler so its like buttons can post WHAT_WISHWALL messages back
        // here.
        adapter = new WishWallAdapter(mContext, listData, myHandler);
        lv.setAdapter(adapter);
        lv.setFreshDataListener(freshDataListener);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                intent = new Intent(mContext, WishDetailsActivity.class);
                Bundle bundle = new Bundle();
                // The offset of one means one row sits ahead of the data in the list, so list
                // position 1 reads listData index 0.
                bundle.putString("wishId", ((HashMap<String, Object>) listData
                        .get(position - 1)).get("wishId").toString());
                bundle.putBoolean("isMine", false);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            }
        });

        //初始化网络状态
        connectNet = DeviceInfo.CheckNetworkState(mContext);
        if (connectNet) {
            // isFirst lets an empty first response show the no-friends-wish view once.
            isFirst = true;
            startDataThread(select + "");
        } else {
            // Offline: shows the tap-to-retry prompt; tapping it reaches the clickView case in
            // onClick.
            setNetVisable(lv, R.string.please_click_screen, false, connectNet, false);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_top_right://显示弹出框选择条件
                showPopWindow();
                iv_bg.setVisibility(View.VISIBLE);
                break;
            // Retry after the offline prompt: checks the network again and reloads the current
            // filter only if it is now available.
            case R.id.clickView:
                connectNet = DeviceInfo.CheckNetworkState(mContext);
                if (connectNet) {
                    showLoadingDialog();
                    setNetVisable(lv, R.string.please_click_screen, false, connectNet, false);
                    startDataThread(select + "");
                }
                break;
            // Filter choice: the list reloads from page 0 only when the filter changed. For
            // example, going from 1 to 2 sets select to 2 while oldSelect is still 1, so the
            // handler clears listData before adding the new rows, then sets oldSelect to 2.
            case R.id.rl_select_1://标签
                select = 1;
                popImgVisible(select);
                popWindow.dismiss();
                if (oldSelect != select) {
                    pageNo = 0;
                    startDataThread(select + "");
                }
                break;
            case R.id.rl_select_2://标签
                select = 2;
                popImgVisible(select);
                popWindow.dismiss();
                if (oldSelect != select) {
                    pageNo = 0;
                    startDataThread(select + "");
                }
                break;
            case R.id.rl_select_3://标签
                select = 3;
                popImgVisible(select);
                popWindow.dismiss();
                if (oldSelect != select) {
                    pageNo = 0;
                    startDataThread(select + "");
                }
                break;
        }
    }

    //显示当前筛选条件
    private void popImgVisible(int select) {
        if (select == 1) {
            viewHolder.iv1.setVisibility(View.VISIBLE);
            viewHolder.iv2.setVisibility(View.INVISIBLE);
            viewHolder.iv3.setVisibility(View.INVISIBLE);
            popWindow.dismiss();
        } else if (select == 2) {
            viewHolder.iv1.setVisibility(View.INVISIBLE);
            viewHolder.iv2.setVisibility(View.VISIBLE);
            viewHolder.iv3.setVisibility(View.INVISIBLE);
        } else if (select == 3) {
            viewHolder.iv1.setVisibility(View.INVISIBLE);
            viewHolder.iv2.setVisibility(View.INVISIBLE);
            viewHolder.iv3.setVisibility(View.VISIBLE);
        }
    }

    //显示弹出框
    @SuppressLint("NewApi")
    private void showPopWindow() {
        if (popWindow == null || popView == null) {
            viewHolder = new PopViewHolder();
            popView = View.inflate(mContext, R.layout.pop_wishwall, null);
            popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewHolder.iv1 = (ImageView) popView.findViewById(R.id.iv_check_1);
            viewHolder.iv2 = (ImageView) popView.findViewById(R.id.iv_check_2);
            viewHolder.iv3 = (ImageView) popView.findViewById(R.id.iv_check_3);
            viewHolder.rl1 = (RelativeLayout) popView.findViewById(R.id.rl_select_1);
            viewHolder.rl2 = (RelativeLayout) popView.findViewById(R.id.rl_select_2);
            viewHolder.rl3 = (RelativeLayout) popView.findViewById(R.id.rl_select_3);
            popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Hides the dim overlay that onClick shows along with the popup.
                    iv_bg.setVisibility(View.GONE);
                }
            });
            popView.setTag(viewHolder);
        } else {
            viewHolder = (PopViewHolder) popView.getTag();
        }
        viewHolder.rl1.setOnClickListener(this);
        viewHolder.rl2.setOnClickListener(this);
        viewHolder.rl3.setOnClickListener(this);
        // 显示当前的筛选条件
        popImgVisible(select);

        // A background drawable together with focusable and outside-touchable lets a tap outside
        // or a back press close the popup, which fires the dismiss listener above.
        popWindow.setBackgroundDrawable(new ColorDrawable());
        mContext.getWindow().getAttributes();
        // 显示
        popWindow.setOutsideTouchable(true);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        // Anchored just below the ll_top title bar.
        popWindow.showAsDropDown(findViewById(R.id.ll_top));
    }

    //发送网络请求
    private void startDataThread(String shortTag) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            jo.put("pageNo", pageNo);
            JSONArray jaArray = new JSONArray();
            jaArray.put(shortTag);
            jo.put("sort", jaArray);
            jo.put("queryTime", DateUtil.getDate2FormatString(new Date(
                    System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));

            MyLog.d(jo.toString());
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
                    "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            // Cleared so the response to this request is merged as a list page.
            isPraise = false;
            new Thread(new RequestRunnable(myHandler, "http://api.example/api/memberWish/listFriends", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field, so it is bound to the main thread's looper and its UI updates run there.
     * The loading dialog is dismissed first for every message.
     */
    private Handler myHandler = new Handler() {

        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            switch (msg.what) {
                case 17:// 返回数据

                    // An empty body is handled as a network error in the last else branch.
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
                                .decode(data);
                        if (contentMap != null) {
                            // A returnCode of "0" means success; any other code shows returnDesc
                            // when present.
                            if ("0".equals(contentMap.get("returnCode")
                                    .toString())) {// 请求成功
                                if (!isPraise) {
                                    ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) contentMap
                                            .get("LIST");
                                    // The filter changed since the last list response, so old rows
                                    // from the other filter are dropped whatever isDropDown says.
                                    if (oldSelect != select) {
                                        listData.clear();
                                    }
                                    // On an empty page, "no more" is shown only for load-more; an
                                    // empty first load shows the empty-state view once and then
                                    // clears isFirst.
                                    if (arrayList == null
                                            || arrayList.size() == 0) {// 没有更多数据
                                        if (!isDropDown) {
                                            showMsg(mContext
                                                    .getString(R.string.drop_down_list_footer_no_more_text));
                                        }
                                        if (isFirst && isDropDown) {
                                            isFirst = false;
                                            setNetVisable(lv,
                                                    R.string.no_friends_wish,
                                                    true, connectNet, false);
                                        }
                                    } else {
                                        // Hides the empty-state view now that there are rows.
                                        setNetVisable(lv,
                                                R.string.no_friends_wish, false,
                                                connectNet, false);
                                        if (isDropDown) {
                                            listData.clear();
                                        }
                                        listData.addAll(arrayList);
                                        if (adapter == null) {
                                            adapter = new WishWallAdapter(
                                                    mContext, listData,
                                                    myHandler);
                                            lv.setAdapter(adapter);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                    // Pages hold up to 20 rows: a 20-row page sets isMore true and
                                    // keeps load-more enabled, while a 7-row or empty page sets it
                                    // false.
                                    if (arrayList == null
                                            || arrayList.size() < 20) {
                                        isMore = false;
                                    } else {
                                        isMore = true;
                                    }
                                    lv.onRefreshComplete(isMore, isDropDown);
                                } else {
                                    isPraise = false;
                                    pageNo = 0;
                                    isDropDown = true;
                                    startDataThread(select + "");
                                    break;
                                }

                            } else {// 返回错误
                                String desc = (String) contentMap
                                        .get("returnDesc");
                                if (desc != null) {
                                    showMsg(desc);
                                }
                                onLoadFailed();
                            }
                        } else {// 服务器数据异常
                            showMsg(R.string.request_error_server);
                            onLoadFailed();
                        }
                    } else {// 网络异常
                        showMsg(R.string.request_error_net);
                        onLoadFailed();
                    }
                    // Reached by every code-17 response except a successful like, so the next
                    // filter comparison uses this response's filter.
                    oldSelect = select;
                    break;
                // Code 18 carries a failure text, 19 has no payload and shows the generic server
                // error, and 20 carries a network message; all roll back through onLoadFailed.
                case 18:
                    String failure = (String) msg.obj;
                    showMsg(failure);
                    onLoadFailed();
                    break;
                case 19:
                    showMsg(R.string.request_error_server);
                    onLoadFailed();
                    break;
                case 20:
                    String net = (String) msg.obj;
                    onLoadFailed();
                    showMsg(net);
                    break;
                // arg1 is the listData index of the tapped row. The request asks for the opposite
                // of its current isFavour, so "1" sends "0" to unlike and any other value sends
                // "1". isPraise is set so the reply takes the reload branch.
                case WishWallAdapter.WHAT_WISHWALL:// 点赞或取消点赞
                    try {
                        int index = msg.arg1;
                        JSONObject jo = new JSONObject();
                        jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
                        String wishId = listData.get(index).get("wishId")
                                .toString();
                        if (wishId != null) {
                            jo.put("wishId", wishId);
                        }
                        if (listData.get(index).get("isFavour").toString()
                                .equals("1")) {
                            jo.put("isFavour", "0");// 0未赞，1已赞
                        } else {
                            jo.put("isFavour", "1");// 0未赞，1已赞
                        }
                        jo.put("deviceNo", DeviceInfo.getInfo(mContext));
                        MyLog.d(jo.toString());
                        String joDes = Des3.encode(jo.toString());
                        joDes = URLEncoder.encode(joDes, "utf-8");
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("param", joDes);
                        params.put("origin", "2");
                        params.put("version", DeviceInfo.getVersionName(mContext));
                        showLoadingDialog();
                        isPraise = true;
                        new Thread(new RequestRunnable(myHandler, "http://api.example/api/memberWish/favour", mContext, params)).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        ;
    };
    /**
     * Pull-refresh restarts at page 0 and replaces the list; the more button asks for the next
     * page and appends.
     */
    private CustomListView.IFreshDataListener freshDataListener = new CustomListView.IFreshDataListener() {
        @Override
        public void onRefresh(View view) {
            pageNo = 0;
            isDropDown = true;
            startDataThread(select + "");
        }

        @Override
        public void OnMoreClick(View view) {
            pageNo++;
            isDropDown = false;
            startDataThread(select + "");
        }
    };

    /**
     * Undoes the pageNo increment of a failed load-more so the next tap asks for the same page
     * again: a failure at page 2 steps back to 1, and the next tap requests 2 again. Refreshes and
     * likes leave pageNo alone. The list's refresh state is completed either way.
     */
    private void onLoadFailed() {
        if (!isPraise && !isDropDown && pageNo > 0) {
            pageNo--;
        }
        lv.onRefreshComplete(isMore, isDropDown);
    }

    /**
     * Caches the three check marks and the three clickable rows of the filter popup; it is stored
     * in popView's tag.
     */
    class PopViewHolder {
        public ImageView iv1;
        public ImageView iv2;
        public ImageView iv3;
        public RelativeLayout rl1;
        public RelativeLayout rl2;
        public RelativeLayout rl3;
    }

}
