/*
 * Shows the comments on one wish in a pull-to-refresh list and lets the user post a comment or a
 * reply to another comment. setViewOrDate reads wishId from the intent extras, binds the list to
 * commentList through CommentListAdapter, and loads page 0 if the network check passes.
 * startDataThread and startCommitThread each build a JSON body, pass it through Des3.encode and
 * URL encoding, and start a RequestRunnable on a new thread that answers through myHandler. The
 * isComment flag, set just before each request, tells myHandler whether the reply belongs to a
 * post or to a list page. A successful post resets paging and reloads the list.
 */
package com.evrivo.gift.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.CommentListAdapter;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WishCommentActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

    private PullToRefreshLayout refreshLayout;
    private PullableListView lv;
    private CommentListAdapter adapter;
    private ArrayList<HashMap<String, Object>> commentList;
    private String wishId;
    private EditText et_comment_content;
    /**
     * Member id of the comment tapped for a reply; null or empty means a plain comment on the
     * wish, and it is cleared after each successful post.
     */
    private String replyMemberId;
    /**
     * Zero-based page to request; onRefresh and a successful post reset it to 0, onLoadMore
     * increments it, and myHandler steps it back when a load-more request fails.
     */
    private int pageNo;
    /**
     * True while the last request started was a comment post, so myHandler reads the reply as a
     * post result rather than a list page.
     */
    private boolean isComment;
    /**
     * Passed to refreshFinish or loadmoreFinish; myHandler sets 0 after a list page is applied and
     * 1 on codes 18 to 20, and otherwise keeps the value left by the previous reply.
     */
    private int refreshLayoutStatus = 1;// 下拉刷新的完成状态
    private boolean isloadMore;// 是否是加载更多
    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_wish_comment);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("评论");

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        lv = (PullableListView) findViewById(R.id.lv_pullable);
        et_comment_content = (EditText) findViewById(R.id.et_comment_content);
        // Without extras wishId stays null, and every request then omits the wishId key.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            wishId = bundle.getString("wishId");
        }
        commentList = new ArrayList<HashMap<String, Object>>();
        adapter = new CommentListAdapter(act, commentList);
        lv.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        findViewById(R.id.btn_send).setOnClickListener(this);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a comment makes its author the reply target and names them in the hint;
                // switching the soft input mode from hidden to unspecified lets the keyboard show
                // again after a send has hidden it.
                replyMemberId = commentList.get(position).get("commentMemberId").toString();
                et_comment_content.setHint("回复" + commentList.get(position).get("memberNickName") + ": (限50字)");
                if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_HIDDEN) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_UNSPECIFIED);
                }
            }
        });
        // Without a network only the please_click_screen prompt is shown and no request is made.
        connectNet = DeviceInfo.CheckNetworkState(mContext);

        if (connectNet) {
            startDataThread();
        } else {
            setNetVisable(refreshLayout, R.string.please_click_screen, false, connectNet, false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_send:
                if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_UNSPECIFIED) {
                    // 隐藏软键盘
                    getWindow().setSoftInputMode(WindowManager.LayoutParams
                            .SOFT_INPUT_STATE_HIDDEN);
                }
                // replyMemberId may be null or empty here, in which case startCommitThread sends
                // no replyMemberId key.
                startCommitThread(replyMemberId, et_comment_content.getText().toString());
                break;
            default:
                break;
        }
    }

    private void startDataThread() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            if (wishId != null) {
                jo.put("wishId", wishId);
            }
            // pageNo is sent as is, so the first page is 0.
            jo.put("pageNo", pageNo);
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            MyLog.d(jo.toString());
            // Any exception while building or encoding the body is only printed, and because
            // showDialog comes later, no dialog appears and no request starts.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showDialog();
            // Cleared before the thread starts so that myHandler handles the answer as a list
            // page.
            isComment = false;
            new Thread(new RequestRunnable(myHandler,
                    "http://api.wishapp.example/api/wishComment/list", mContext, params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCommitThread(String replyMemberId, String comment) {
        try {
            // Empty text only shows a prompt; no request is made and isComment keeps its value.
            if (TextUtils.isEmpty(comment)) {
                showMsg("请输入评论内容");
            } else {
                JSONObject jo = new JSONObject();
                jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
                if (wishId != null) {
                    jo.put("wishId", wishId);
                }
                if (!TextUtils.isEmpty(replyMemberId)) {
                    jo.put("replyMemberId", replyMemberId);
                }
                jo.put("comment", comment);
                jo.put("type", 1);
                jo.put("deviceNo", DeviceInfo.getInfo(mContext));
                MyLog.d(jo.toString());
                String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("param", joDes);
                params.put("origin", "2");
                params.put("version", DeviceInfo.getVersionName(mContext));
                showCommitLoadingDialog("评论中...");
                // Set before the thread starts so that myHandler handles the answer as a post
                // result.
                isComment = true;
                new Thread(new RequestRunnable(myHandler,
                        "http://api.wishapp.example/api/wishComment/add", mContext, params)).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both dialogs are closed first because either one may have been shown, depending on
            // which request is being answered.
            dismisDialog();
            dismissCommitLoadingDialog();
            HashMap<String, Object> contentMap = null;
            String data = null;
            switch (msg.what) {
                // Code 17 carries the response text in msg.obj; empty text skips all handling
                // except the finish call at the end.
                case 17:
                    data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            // A returnCode of "0" is the only success path; any other code only
                            // shows returnDesc when it is present.
                            if ("0".equals(contentMap.get("returnCode").toString())) {
                                if (isComment) {
                                    isComment = false;
                                    showMsg("评论成功!");
                                    // After a post the list is reloaded from page 0 with no reply
                                    // target. The early return skips the finish calls below, which
                                    // run instead when the reload's own reply arrives.
                                    pageNo = 0;
                                    isloadMore = false;
                                    replyMemberId = "";
                                    et_comment_content.setText("");
                                    et_comment_content.setHint("评论心愿: (限50字)");
                                    startDataThread();
                                    return;
                                }
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String,
                                        Object>>) contentMap.get("LIST");
                                if (!isloadMore) {// 判断是否是刷新
                                    commentList.clear();
                                }
                                commentList.addAll(list);
                                if (adapter == null) {
                                    adapter = new CommentListAdapter(act, commentList);
                                }
                                adapter.notifyDataSetChanged();
                                // The no_comment placeholder shows only when a refresh, not a
                                // load-more, returns zero items.
                                if (list != null && list.size() < 1 && !isloadMore) {
                                    // 无数据
                                    setNetVisable(refreshLayout, R.string.no_comment, true,
                                            connectNet, false);
                                } else {
                                    setNetVisable(refreshLayout, R.string.no_comment,
                                            false, connectNet, false);
                                }
                                // A page shorter than 20 items is taken as the last one, so canUp
                                // is cleared; a full page of 20 sets it again.
                                if (list != null && list.size() < 20) {
                                    lv.canUp = false;
                                } else {
                                    lv.canUp = true;
                                }
                                refreshLayoutStatus = 0;
                            } else {
                                String desc = (String) contentMap.get("returnDesc");
                                if (desc != null) {
                                    showMsg(desc);
                                }
                            }
                        } else {
                            // When the text does not decode to a map, the refresh is finished as
                            // failed here, before the shared finish call below.
                            showMsg(R.string.request_error_net);
                            refreshLayout.refreshFinish(1);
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
            // Only a failed list load-more (codes 18 to 20) rolls pageNo back. For example, a
            // failed request for page 3 leaves pageNo at 2, so the next pull asks for page 3
            // again.
            if (isloadMore) {
                if (!isComment && msg.what >= 18 && msg.what <= 20) {
                    pageNo--;
                }
                refreshLayout.loadmoreFinish(refreshLayoutStatus);
            } else {
                refreshLayout.refreshFinish(refreshLayoutStatus);
            }
        }
    };

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // A pull-down restarts at page 0 and makes myHandler replace the list instead of appending
        // to it.
        pageNo = 0;
        isloadMore = false;
        startDataThread();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Advanced before the request is sent; myHandler undoes this on codes 18 to 20.
        pageNo++;
        isloadMore = true;
        startDataThread();
    }
}
