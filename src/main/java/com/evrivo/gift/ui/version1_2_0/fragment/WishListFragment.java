/*
 * Shows a grid of the user's own wishes and, on a second tab, friends' wishes, with pages fetched
 * from the server by pull to refresh and pull up to load more. Every request is built as JSON,
 * passed through Des3.encode and URL encoding, and run by a RequestRunnable on a new thread that
 * is handed myHandler. The handler then uses the isDelete and isPraise flags to decide whether a
 * reply belongs to a delete, a like toggle or a list page. Both adapters hold the fragment's own
 * list objects, so the handler edits listData or friendListData in place and calls
 * notifyDataSetChanged. The top right button opens a popup to write a wish, take a photo or pick
 * one, and photos go on to ClipActivity; on the friends tab the same button opens friend search
 * instead.
 */
package com.evrivo.gift.ui.version1_2_0.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.tools.DateUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.activity.ClipActivity;
import com.evrivo.gift.ui.activity.WishByCameraActivity;
import com.evrivo.gift.ui.activity.WishDetailsActivity;
import com.evrivo.gift.ui.fragment.BaseFragment;
import com.evrivo.gift.ui.version_2_0.activity.FriendsSearchActivity;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableGridView;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the PullToRefreshLayout listener, so pulls on the grid arrive in onRefresh and
 * onLoadMore. Clicks from the title bar and from the photo popup all come to the onClick override
 * below.
 */
public class WishListFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {
    private TextView tv_titleName_mine, tv_titleName_friends;
    private ImageButton ib_top_right;
    private PullToRefreshLayout refreshLayout;
    private PullableGridView gv_wish;
    /**
     * isWish is a one-shot flag: when set, the next onResume reloads the own list and clears it.
     * isloadMore records whether the current list request appends a page or replaces the list, and
     * the handler reads it when the reply arrives.
     */
    private boolean isWish, isloadMore;
    private WishListAdapter adapter;
    private FriendsWishListAdapter friendsAdapter;
    /**
     * Zero-based page numbers sent as "pageNo", one per tab. onLoadMore increments them before
     * sending, and a failed load more decrements them again, so the next pull asks for the same
     * page.
     */
    private int pageNo, friendPageNo;
    /**
     * Sent on under the "type" extra: "1" for the write button, "2" for both photo buttons.
     */
    private String type;
    /**
     * These same objects are given to the two adapters, so they must be changed in place (clear,
     * addAll, remove) and never reassigned, or the grid would keep showing the old list.
     */
    private ArrayList<HashMap<String, Object>> listData, friendListData;
    /**
     * Position of the item that a delete or like request refers to. A long click or the like
     * message's arg1 sets it, and the handler reads it again when the reply comes back.
     */
    private int index;
    /**
     * True while a like toggle request is outstanding. Together with isDelete it sends the next
     * successful reply to the right branch and keeps list refresh bookkeeping out of it.
     */
    private boolean isPraise;
    private boolean isFriendsWish;
    /**
     * Created on first use by showTakePicPop and reused afterwards; onClick dismisses it from
     * several cases.
     */
    private PopupWindow pop;
    private final String mPageName = "WishListFragment";
    /**
     * True while a delete request is outstanding; it is set only in the delete dialog and cleared
     * by startDataThread, by the like request, or by a successful delete reply.
     */
    private boolean isDelete = false;
    /**
     * Value passed to refreshFinish or loadmoreFinish: 0 after a list page loaded, 1 after a
     * failed list request. It starts at 1.
     */
    private int refreshLayoutStatus = 1;
    /**
     * Stays true until the friends tab is first opened. The friends list is fetched once
     * automatically at that point, and later switches only swap the adapter back in.
     */
    private boolean isFirstGetFriendsData;
    /**
     * Labels picked by a wish's numeric "visibleRange" value, valid for 0 to 2.
     */
    private String[] visibleRangeArr = new String[]{"仅自己", "全部公开", "部分公开"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is not attached to container here, because the framework adds the returned
        // view itself.
        fragmentView = inflater.inflate(R.layout.fragment_wish_list,
                container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViewOrData();
    }

    /**
     * Looks up the views, wires the click and pull listeners, creates the two empty lists and the
     * own-wish adapter, and starts on the own tab with pulling up turned off. The friends adapter
     * is only built on the first switch to that tab. Setting isWish at the end makes the first
     * onResume load the first page.
     */
    private void initViewOrData() {
        isFirstGetFriendsData = true;
        tv_titleName_mine = (TextView) findViewById(R.id.tv_titleName_mine);
        tv_titleName_friends = (TextView) findViewById(R.id.tv_titleName_friends);
        ib_top_right = (ImageButton) findViewById(R.id.ib_top_right);
        ib_top_right.setOnClickListener(this);
        findViewById(R.id.rl_titleName_mine).setOnClickListener(this);
        findViewById(R.id.rl_titleName_friends).setOnClickListener(this);
        // The own tab starts selected, so the friends title stays grey until rl_titleName_friends
        // is tapped.
        tv_titleName_friends.setTextColor(getResources().getColor(R.color.font_title_gary));
        listData = new ArrayList<HashMap<String, Object>>();
        friendListData = new ArrayList<HashMap<String, Object>>();
        refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        refreshLayout.setOnRefreshListener(this);
        gv_wish = ((PullableGridView) findViewById(R.id.gv_pullable));
        adapter = new WishListAdapter(mContext, listData);
        gv_wish.setAdapter(adapter);
        // canUp stays false on the own tab, both here and in the handler; only the friends tab
        // turns it on.
        gv_wish.canUp = false;
        gv_wish.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Setting isWish makes the return from WishDetailsActivity reload the own list in
                // onResume, but only if the own tab is still showing. The position indexes
                // whichever list backs the current adapter, chosen by isFriendsWish.
                isWish = true;
                if (isFriendsWish) {
                    intent = new Intent(mContext, WishDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    // Friends' wishes open with isMine false, and the id is taken from
                    // friendListData rather than listData.
                    bundle.putString("wishId", friendListData.get(position).get("wishId").toString());
                    bundle.putBoolean("isMine", false);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                } else {
                    intent = new Intent(mContext, WishDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("wishId", listData.get(position).get("wishId").toString());
                    bundle.putBoolean("isMine", true);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }

            }

        });
        gv_wish.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The position is kept in index because the delete reply handler removes
                // listData.get(index). Friends' wishes cannot be deleted. Returning true marks the
                // long press as handled in either case.
                index = position;
                if (!isFriendsWish) {
                    dialog(index);
                }
                return true;
            }
        });
        isWish = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only with a network, a pending isWish and the own tab showing. The flag is
        // cleared first, so a later resume without a new trigger does not fetch again. The page
        // requested is pageNo as it stands, not reset to 0.
        connectNet = DeviceInfo.CheckNetworkState(mContext);
        if (connectNet && isWish && !isFriendsWish) {
            isWish = false;
            showLoadingDialog();
            setNetVisable(refreshLayout, R.string.please_click_screen,
                    false, connectNet, true);
            startDataThread("http://wishes.example/api/memberWish/list", pageNo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first. Ids from both the fragment layout and the popup
        // end up here, because showTakePicPop registers this fragment as listener for its buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                break;
            case R.id.ib_top_right:
                // The same button does different things by tab: friend search on the friends tab,
                // the write or photo popup on the own tab.
                if (isFriendsWish) {
                    Intent intent = new Intent(mContext, FriendsSearchActivity.class);
                    startActivity(intent);
                } else {
                    showTakePicPop();
                }

                break;
            case R.id.rl_titleName_mine:
                // Switching back to the own tab only swaps the adapter and the title colours;
                // nothing is fetched, so the own list shows what it last held.
                gv_wish.canUp = false;
                ib_top_right.setImageResource(R.drawable.nav_top_add);
                isFriendsWish = false;
                gv_wish.setAdapter(adapter);
                tv_titleName_mine.setTextColor(getResources().getColor(R.color.white));
                tv_titleName_friends.setTextColor(getResources().getColor(R.color.font_title_gary));
                break;
            case R.id.rl_titleName_friends:
                // Pulling up is allowed on the friends tab until a reply comes in; the handler
                // then turns it off when a page holds fewer than 20 entries.
                gv_wish.canUp = true;
                ib_top_right.setImageResource(R.drawable.nav_top_invite);
                isFriendsWish = true;
                if (friendsAdapter == null) {
                    friendsAdapter = new FriendsWishListAdapter(mContext, friendListData, myHandler);
                    gv_wish.setAdapter(friendsAdapter);
                } else {
                    gv_wish.setAdapter(friendsAdapter);
                }
                // Only the first switch fetches page 0. Later switches show the cached
                // friendListData until the user pulls.
                if (isFirstGetFriendsData) {
                    friendPageNo = 0;
                    startDataThread("http://wishes.example/api/memberWish/listFriends", friendPageNo);
                }
                isFirstGetFriendsData = false;
                tv_titleName_mine.setTextColor(getResources().getColor(R.color.font_title_gary));
                tv_titleName_friends.setTextColor(getResources().getColor(R.color.white));
                break;
            case R.id.btn_take_photo:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                // A photo is only taken with external storage mounted and a camera present;
                // otherwise a toast explains and nothing is launched.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    // 调用系统相机
                    if (CameraUtil.hasCamera(mContext)) {
                        type = "2";
                        // On Samsung brands the capture intent gets no EXTRA_OUTPUT, and
                        // onActivityResult later looks up the newest MediaStore image. On other
                        // devices the photo goes to temp.jpg under GiftApp.IMAGEPATH. That path is
                        // stored in CameraUtil.mCurrentPhotoPath before launch, so cropImage can
                        // run straight after result 110.
                        if (Build.BRAND != null
                                && Build.BRAND.contains("samsung")) {
                            Intent cameraIntent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(cameraIntent, 110);
                        } else {
                            Intent takePictureIntent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH
                                    + "/temp.jpg";
                            File tempFile = new File(GiftApp.IMAGEPATH,
                                    "/temp.jpg");
                            Uri tempFileUri = Uri.fromFile(tempFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    tempFileUri);
                            startActivityForResult(takePictureIntent, 110);
                        }

                    } else {
                        Toast.makeText(mContext, "您的手机没有摄像头，不能拍照",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "请插入SD卡!", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.btn_pick_photo:
                // Picking uses the same "2" type as taking a photo, so ClipActivity gets the same
                // value either way.
                type = "2";
                try {
                    // A media scan broadcast for clip.jpg is sent before the picker opens. The
                    // picker then lists images from external MediaStore content under request code
                    // 112.
                    Intent refreshIntent = new Intent(
                            "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    Uri uri = Uri.fromFile(new File(GiftApp.IMAGEPATH
                            + "/clip.jpg"));
                    refreshIntent.setData(uri);
                    mContext.sendBroadcast(refreshIntent);
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(intent, 112);
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 112);
                    } catch (Exception e1) {
                    }
                }
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                break;
            case R.id.btn_wirte:
                type = "1";
                // Writing skips the crop step and opens WishByCameraActivity directly with type
                // "1".
                Intent writeIntent = new Intent(mContext, WishByCameraActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type", type);
                writeIntent.putExtras(bundle);
                startActivity(writeIntent);
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                break;
            case R.id.view_dismiss:
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // 下拉刷新操作
        isloadMore = false;
        // A refresh resets the current tab's page to 0. isloadMore false makes the handler clear
        // that tab's list before adding the reply.
        if (isFriendsWish) {
            friendPageNo = 0;
            startDataThread("http://wishes.example/api/memberWish/listFriends", friendPageNo);
        } else {
            pageNo = 0;
            startDataThread("http://wishes.example/api/memberWish/list", pageNo);
        }

    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // 加载更多操作
        isloadMore = true;
        // Load more increments the page before sending; if the reply fails, the handler's tail
        // block decrements it again.
        if (isFriendsWish) {
            friendPageNo++;
            startDataThread("http://wishes.example/api/memberWish/listFriends", friendPageNo);
        } else {
            pageNo++;
            startDataThread("http://wishes.example/api/memberWish/list", pageNo);
        }

    }

    /**
     * Builds the list request for page no and starts it on a new thread. Friends-specific fields
     * are added only when isFriendsWish is true, and every call site passes the listFriends URL
     * only in that state, so URL and body always match. The flags are cleared before the thread
     * starts, so the reply takes the list branch in the handler.
     */
    public void startDataThread(String url, int no) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(getActivity()));
            jo.put("pageNo", no);
            if (isFriendsWish) {
                JSONArray jaArray = new JSONArray();
                jaArray.put("1");
                jo.put("sort", jaArray);
                // The friends request also carries a sort array holding "1" and the current device
                // time as "queryTime", formatted as yyyy-MM-dd HH:mm:ss.
                jo.put("queryTime", DateUtil.getDate2FormatString(new Date(System.currentTimeMillis()),
                        "yyyy-MM-dd HH:mm:ss"));
            }

            MyLog.d(jo.toString());
            // The JSON text goes through Des3.encode and is then URL-encoded as UTF-8. It is sent
            // as "param" next to "origin" "2" and the app version, the same three parameters the
            // delete and like requests use.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            showLoadingDialog();
            // Both flags must be cleared before the thread starts. Otherwise a stale isDelete or
            // isPraise would make the handler treat this page as a delete or like reply.
            isDelete = false;
            isPraise = false;
            new Thread(new RequestRunnable(myHandler, url, mContext,
                    params)).start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are this fragment's own: 110 for the camera, 112 for the picker, and 111
        // for the return from ClipActivity.
        switch (requestCode) {
            case 110:
                if (resultCode == Activity.RESULT_OK) {

                    if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
                        ContentResolver cr = mContext.getContentResolver();
                        String[] p1 = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATE_TAKEN};
                        Cursor c1 = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                p1, null, null, p1[1] + " DESC");
                        if (c1.moveToFirst()) {
                            String uristringpic = "content://media/external/images" + "/media/" + c1.getInt(0);
                            Uri newuri = Uri.parse(uristringpic);
                            CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(
                                    mContext, newuri);
                            if (CameraUtil.mCurrentPhotoPath != null) {
                                cropImage();
                            }
                        }
                        // The cursor is closed whether or not a row was found. It is only used
                        // when moveToFirst succeeds.
                        c1.close();
                    } else {
                        // On other devices the path was stored before the camera launched, so
                        // cropping starts at once.
                        cropImage();
                    }

                }
                break;
            case 111:
                // Any result from ClipActivity, including a cancel, sets isWish, so the next
                // onResume reloads the own list.
                isWish = true;
                break;
            case 112:
                // With no returned data the user is asked to choose again. Otherwise the picked
                // URI is resolved to a file path and cropping starts.
                if (data != null) {
                    Uri uri = data.getData();

                    CameraUtil.mCurrentPhotoPath = CameraUtil
                            .getRealPathFromURI(mContext, uri);
                    cropImage();
                } else {
                    showMsg("重新选择图片！");
                }
                break;
        }

    }

    /**
     * Starts ClipActivity under request code 111. The intent carries only type; the photo path is
     * left in the static CameraUtil.mCurrentPhotoPath set by the callers above.
     */
    private void cropImage() {
        intent = new Intent(mContext, ClipActivity.class);
        intent.putExtra("type", type);
        startActivityForResult(intent, 111);
    }

    /**
     * Asks for confirmation before deleting the own wish at position, which equals index from the
     * long click. On confirm it sends the delete request for that wish. The handler later removes
     * listData.get(index) when the reply reports success.
     */
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("是否删除该愿望？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("memberId",
                                    Preferences.getString(Preferences.Key.MEMBERID));
                            jo.put("deviceNo",
                                    DeviceInfo.getInfo(mContext));
                            jo.put("wishId",
                                    listData.get(position).get("wishId")
                                            .toString());
                            MyLog.d(jo.toString());
                            String joDes = URLEncoder.encode(Des3.encode(jo.toString()),"utf-8");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("param", joDes);
                            params.put("origin", "2");
                            params.put("version",
                                    DeviceInfo.getVersionName(mContext));
                            // isDelete must be set before the thread starts so the reply goes to
                            // the delete branch. Clearing isPraise keeps the like branch from
                            // taking it first.
                            isDelete = true;
                            isPraise = false;
                            showLoadingDialog();
                            new Thread(new RequestRunnable(myHandler,
                                    "http://wishes.example/api/memberWish/delete", mContext,
                                    params)).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();

    }

    /**
     * Every message first dismisses the loading dialog, then is handled by its what value. Codes
     * 17 to 20 come back from requests, and WHAT_PRAISE comes from the friends adapter. The block
     * after the switch finishes the pull gesture, but only for list requests.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            switch (msg.what) {
                case 17:
                    // Code 17 carries the response text in obj. Empty text is treated as a network
                    // error further down.
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data)) {
                        MyLog.d(data);
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
                        if (contentMap != null) {
                            // A returnCode of "0" is success. The branches are then tried in
                            // order: like toggle, delete, list page.
                            if ("0".equals(contentMap.get("returnCode")
                                    .toString())) {
                                if (isPraise) {
                                    isPraise = false;
                                    // A successful like flips isFavour for the item locally
                                    // instead of fetching the list again. The return skips the
                                    // tail block, so the pull state is left untouched.
                                    HashMap<String, Object> info = friendListData.get(index);
                                    if (info != null) {
                                        String isFavour = info.get("isFavour").toString();
                                        if (isFavour != null && isFavour.equals("1")) {
                                            friendListData.get(index).put("isFavour", "0");
                                        } else {
                                            friendListData.get(index).put("isFavour", "1");
                                        }
                                        friendsAdapter.notifyDataSetChanged();
                                    }
                                    return;
                                }
                                if (isDelete) {
                                    isDelete = false;
                                    // The deleted wish is removed by the index saved at the long
                                    // click. When the list becomes empty, setNetVisable shows the
                                    // please_create_wish message instead of refreshing the
                                    // adapter.
                                    listData.remove(index);
                                    if (listData != null
                                            && listData.size() == 0) {
                                        setNetVisable(refreshLayout,
                                                R.string.please_create_wish,
                                                true, connectNet, true);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                    showMsg("愿望删除成功!");
                                    return;
                                } else {
                                    // The "LIST" entries replace the current tab's list on a
                                    // refresh and are appended on a load more.
                                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
                                            .get("LIST");
                                    if (!isloadMore) {
                                        if (isFriendsWish) {
                                            friendListData.clear();
                                        } else {
                                            listData.clear();
                                        }
                                    }
                                    if (isFriendsWish) {
                                        friendListData.addAll(list);
                                        friendsAdapter
                                                .notifyDataSetChanged();
                                    } else {
                                        listData.addAll(list);
                                        adapter.notifyDataSetChanged();
                                    }

                                    if (isFriendsWish) {
                                        // On the friends tab a page with fewer than 20 entries
                                        // turns off pulling up; 20 or more keeps it on. For
                                        // example, a first page of 20 leaves canUp true, and a
                                        // next page of 7 sets it false.
                                        if (list != null && list.size() < 20) {
                                            gv_wish.canUp = false;
                                        } else {
                                            gv_wish.canUp = true;
                                        }
                                    } else {
                                        gv_wish.canUp = false;
                                    }
                                    // Status 0 is handed to refreshFinish or loadmoreFinish in the
                                    // tail block, and it also keeps the page number from being
                                    // rolled back.
                                    refreshLayoutStatus = 0;
                                }
                            } else {
                                // Only list requests record a failure here. A failed delete or
                                // like leaves its flag set, which makes the tail block skip the
                                // pull bookkeeping.
                                if (!isDelete && !isPraise) {
                                    refreshLayoutStatus = 1;
                                }
                                // The server's "returnDesc" is shown when present; otherwise the
                                // failure is silent apart from the pull state.
                                String desc = (String) contentMap
                                        .get("returnDesc");
                                if (desc != null) {
                                    showMsg(desc);
                                }
                            }
                        }
                    } else {
                        // Empty response text is treated like a failed list request and shows the
                        // request_error_net string.
                        if (!isDelete && !isPraise) {
                            refreshLayoutStatus = 1;
                        }
                        showMsg(R.string.request_error_net);
                    }
                    break;
                // Codes 18 and 20 show the string carried in obj, and 19 shows the server_error
                // string. All three mark a failure only when the request was a list request.
                case 18:
                    if (!isDelete && !isPraise) {
                        refreshLayoutStatus = 1;
                    }
                    String failure = (String) msg.obj;
                    showMsg(failure);
                    break;
                case 19:
                    if (!isDelete && !isPraise) {
                        refreshLayoutStatus = 1;
                    }
                    showMsg(R.string.server_error);
                    break;
                case 20:
                    if (!isDelete && !isPraise) {
                        refreshLayoutStatus = 1;
                    }
                    String net = (String) msg.obj;
                    showMsg(net);
                    break;
                // This message comes from a tap on a friend's like icon, with the item position in
                // arg1. It asks the server for the opposite of the current isFavour: an item at
                // "1" sends "0", anything else sends "1". The loading dialog dismissed above is
                // shown again, and isPraise makes the tail block skip this message.
                case FriendsWishListAdapter.WHAT_PRAISE:
                    try {
                        index = msg.arg1;
                        JSONObject jo = new JSONObject();
                        jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
                        String wishId = friendListData.get(index).get("wishId").toString();
                        if (wishId != null) {
                            jo.put("wishId", wishId);
                        }
                        if (friendListData.get(index).get("isFavour").toString().equals("1")) {
                            jo.put("isFavour", "0");
                        } else {
                            jo.put("isFavour", "1");
                        }
                        jo.put("deviceNo", DeviceInfo.getInfo(mContext));
                        MyLog.d(jo.toString());
                        String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("param", joDes);
                        params.put("origin", "2");
                        params.put("version",
                                DeviceInfo.getVersionName(mContext));
                        showLoadingDialog();
                        isPraise = true;
                        isDelete = false;
                        new Thread(new RequestRunnable(myHandler,
                                "http://wishes.example/api/memberWish/favour",
                                mContext, params)).start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs only for list requests. A load more that failed (status 1) rolls the page
            // number back, and the pull is finished with the status. For example, pageNo 2 becomes
            // 3 in onLoadMore; if the reply is code 18, status becomes 1, pageNo returns to 2 and
            // loadmoreFinish(1) is called.
            if (!isDelete && !isPraise) {
                if (isloadMore) {
                    if (refreshLayoutStatus == 1) {
                        if (isFriendsWish) {
                            friendPageNo--;
                        } else {
                            pageNo--;
                        }
                    }
                    refreshLayout.loadmoreFinish(refreshLayoutStatus);
                } else {
                    refreshLayout.refreshFinish(refreshLayoutStatus);
                }
            }
        }

        ;
    };


    /**
     * Chooses one of eleven background images for the own-wish progress bar from the ratio
     * payCount / Count, rounded half-up to two decimals. Statuses "3" and "4" use the
     * progress_fail set, and all others use the progress set. Zero paid always gets the empty
     * image, and payCount at or above Count gets the full one. Everything else lands in the tenth
     * bucket below the rounded ratio. For example, 3 of 8 is 0.375, which rounds to 0.38 and gives
     * progress_03.
     */
    private void setRaiseProgress(LinearLayout ll_multitudinous, String status,
                                  int payCount, int Count) {
        double scale = (double) payCount / Count;
        // Rounding happens before bucketing, so values just under a boundary move up. For example,
        // 49 of 500 is 0.098, which rounds to 0.10, fails the 0.1 test and gives progress_01
        // rather than progress_0.
        double result = new BigDecimal(scale).setScale(2,
                BigDecimal.ROUND_HALF_UP).doubleValue();
        if (status.equals("4") || status.equals("3")) {
            if (payCount == 0) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_0);
            } else if (payCount >= Count) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_10);
            } else if (result < 0.1) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_0);
            } else if (result < 0.2) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_1);
            } else if (result < 0.3) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_2);
            } else if (result < 0.4) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_3);
            } else if (result < 0.5) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_4);
            } else if (result < 0.6) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_5);
            } else if (result < 0.7) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_6);
            } else if (result < 0.8) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_7);
            } else if (result < 0.9) {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_8);
            } else {
                ll_multitudinous
                        .setBackgroundResource(R.drawable.progress_fail_9);
            }
        } else {
            if (payCount == 0) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_0);
            } else if (payCount >= Count) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_10);
            } else if (result < 0.1) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_0);
            } else if (result < 0.2) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_01);
            } else if (result < 0.3) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_02);
            } else if (result < 0.4) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_03);
            } else if (result < 0.5) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_04);
            } else if (result < 0.6) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_05);
            } else if (result < 0.7) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_06);
            } else if (result < 0.8) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_07);
            } else if (result < 0.9) {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_08);
            } else {
                ll_multitudinous.setBackgroundResource(R.drawable.progress_09);
            }
        }
    }



    /**
     * Renders the own wishes from the fragment's listData, which is passed in as the same list
     * object. Each cell shows the text, a visibility label, an optional image and, for
     * multitudinous wishes, a count, progress bar and time label.
     */
    private class WishListAdapter extends BaseAdapter {

        protected LayoutInflater layoutInflater;
        private FragmentActivity act;
        private BitmapUtils bitmapUtils;
        private BitmapDisplayConfig config;
        private ArrayList<HashMap<String, Object>> listData;

        @SuppressWarnings("deprecation")
        public WishListAdapter(FragmentActivity act,
                               ArrayList<HashMap<String, Object>> listData) {
            this.act = act;
            this.layoutInflater = this.act.getLayoutInflater();
            this.listData = listData;
            bitmapUtils = new BitmapUtils(act);
        }

        @Override
        public int getCount() {
            // getItem and getItemId below return placeholders. The fragment's click handlers read
            // the lists by position instead of going through the adapter.
            return listData == null ? 0 : listData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Cells are recycled through a ViewHolder kept in the view's tag, so every field set
            // below must be set on each bind or it keeps the value from a previous item.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.adapter_fragment_wish_list, null);
                holder.tv_wishContent = ((TextView) convertView
                        .findViewById(R.id.tv_wishContent));
                holder.iv_wish_img = ((ImageView) convertView
                        .findViewById(R.id.iv_wish_img));
                holder.ll_multitudinous = (LinearLayout) convertView
                        .findViewById(R.id.ll_multitudinous);
                holder.tv_multitudinous_date = (TextView) convertView
                        .findViewById(R.id.tv_multitudinous_date);
                holder.tv_multitudinous_count = (TextView) convertView
                        .findViewById(R.id.tv_multitudinous_count);
                holder.tv_wish_visibility = (TextView) convertView
                        .findViewById(R.id.tv_wish_visibility);

                holder.iv_ll_multitudinous_yy = ((ImageView) convertView
                        .findViewById(R.id.iv_ll_multitudinous_yy));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // A non-numeric visibleRange, or one outside 0 to 2, throws and is ignored,
                // leaving the label as it was.
                int visibleRange = Integer.parseInt(listData.get(position).get("visibleRange").toString());
                holder.tv_wish_visibility.setText(visibleRangeArr[visibleRange]);
            } catch (Exception e) {

            }
            String type = listData.get(position).get("type").toString();

            String isMultitudinous = listData.get(position)
                    .get("isMultitudinous").toString();

            String status = listData.get(position).get("status").toString();
            // The own list marks multitudinous wishes with the text "true". The friends adapter
            // instead tests for "0".
            if (isMultitudinous.equals("true")) {
                try {
                    // Statuses other than "3" and "4" show the count as counted/total and the
                    // progress bar. Status "1" then gets a fixed label, and every other status
                    // gets a countdown to closeTime.
                    if (!(status.equals("3") || status.equals("4"))) {
                        holder.ll_multitudinous.setVisibility(View.VISIBLE);
                        holder.iv_ll_multitudinous_yy
                                .setVisibility(View.VISIBLE);
                        int multitudinousCounted = Integer
                                .parseInt(listData.get(position)
                                        .get("multitudinousCounted").toString());
                        int multitudinousCount = Integer.parseInt(listData
                                .get(position).get("multitudinousCount")
                                .toString());
                        holder.tv_multitudinous_count
                                .setText(multitudinousCounted
                                        + "/"
                                        + multitudinousCount);
                        setRaiseProgress(holder.ll_multitudinous, status,
                                multitudinousCounted, multitudinousCount);
                        if (status.equals("1")) {
                            holder.tv_multitudinous_date.setText("已完成");
                        } else {
                            String closeTime = listData.get(position)
                                    .get("closeTime").toString();
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                            // The countdown uses the largest whole unit. For example, a closeTime
                            // 3 hours 20 minutes away gives 12,000,000 ms; that is at least
                            // 3,600,000 and under 86,400,000, so the label reads 3 hours.
                            long wishCloseTime = sdf.parse(closeTime).getTime();
                            long curTimeMillis = System.currentTimeMillis();
                            long time = wishCloseTime - curTimeMillis;
                            // Anything under a minute shows the one-minute label. This includes a
                            // closeTime already in the past, whose difference is negative.
                            if (time < 60000L) {
                                holder.tv_multitudinous_date.setText("1分钟\n剩余时间");
                            } else if (time < 3600000L) {
                                holder.tv_multitudinous_date
                                        .setText((int) (time / 60000L)
                                                + "分钟\n剩余时间");
                            } else if (time < 86400000L) {
                                holder.tv_multitudinous_date
                                        .setText((int) (time / 3600000L)
                                                + "小时\n剩余时间");
                            } else {
                                holder.tv_multitudinous_date
                                        .setText((int) (time / 86400000L)
                                                + "天\n剩余时间");
                            }
                        }
                    } else {
                        // Statuses "3" and "4" show the same count and bar, with setRaiseProgress
                        // picking from its fail images, and a fixed label instead of a countdown.
                        holder.ll_multitudinous.setVisibility(View.VISIBLE);
                        holder.iv_ll_multitudinous_yy
                                .setVisibility(View.VISIBLE);
                        int multitudinousCounted = Integer
                                .parseInt(listData.get(position)
                                        .get("multitudinousCounted").toString());
                        int multitudinousCount = Integer.parseInt(listData
                                .get(position).get("multitudinousCount")
                                .toString());
                        holder.tv_multitudinous_count
                                .setText(multitudinousCounted
                                        + "/"
                                        + multitudinousCount);
                        setRaiseProgress(holder.ll_multitudinous, status,
                                multitudinousCounted, multitudinousCount);
                        holder.tv_multitudinous_date.setText("众筹失败");
                    }
                } catch (Exception e) {
                    // A missing key or an unparsable number or date stops the multitudinous part
                    // only. The image and text below are still bound.
                    e.printStackTrace();
                }
            } else {
                holder.ll_multitudinous.setVisibility(View.GONE);
                holder.iv_ll_multitudinous_yy.setVisibility(View.GONE);
            }
            // Type "5" sets no image at all. For type "1", an empty thumbImg shows
            // icon_wish_nopic. All other types always load thumbImg through BitmapUtils.
            if (!type.equals("5")) {
                if (!type.equals("1")) {
                    bitmapUtils.display(holder.iv_wish_img, listData.get(
                                    position).get("thumbImg").toString(),
                            getConfig(R.drawable.icon_loading_default_wishlist));
                } else {
                    if (TextUtils.isEmpty(listData.get(position).get("thumbImg").toString())) {
                        holder.iv_wish_img
                                .setImageResource(R.drawable.icon_wish_nopic);
                    } else {
                        bitmapUtils.display(
                                holder.iv_wish_img,
                                listData.get(position).get("thumbImg")
                                        .toString(),
                                getConfig(R.drawable.icon_loading_default_wishlist));
                    }

                }
            }
            holder.tv_wishContent.setText(listData.get(position)
                    .get("wishTxt").toString());
            return convertView;
        }

        @SuppressWarnings("deprecation")
        public BitmapDisplayConfig getConfig(int imgId) {
            if (config == null) {
                config = new BitmapDisplayConfig();
                Drawable defaultDraw = act.getResources().getDrawable(imgId);
                config.setLoadingDrawable(defaultDraw);
                config.setLoadFailedDrawable(defaultDraw);
            }
            return config;
        }

        private class ViewHolder {
            private ImageView iv_wish_img;
            private TextView tv_wishContent;
            private LinearLayout ll_multitudinous;
            private TextView tv_multitudinous_date;
            private TextView tv_multitudinous_count;
            private ImageView iv_ll_multitudinous_yy;
            private TextView tv_wish_visibility;
            private TextView tv_wish_price;
        }
    }


    /**
     * Uses the same rounding and bucketing as setRaiseProgress, but with the icon_wish_bar images
     * used by friends' cells. For example, 9 of 10 is 0.90, which is not below 0.9, so it gives
     * icon_wish_bar_9.
     */
    private void setFriednsRaiseProgress(LinearLayout ll_multitudinous, String status,
                                         int payCount, int Count) {
        double scale = (double) payCount / Count;
        double result = new BigDecimal(scale).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        if (status.equals("4") || status.equals("3")) {
            if (payCount == 0) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail);
            } else if (payCount >= Count) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_10);
            } else if (result < 0.1) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail);
            } else if (result < 0.2) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_1);
            } else if (result < 0.3) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_2);
            } else if (result < 0.4) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_3);
            } else if (result < 0.5) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_4);
            } else if (result < 0.6) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_5);
            } else if (result < 0.7) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_6);
            } else if (result < 0.8) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_7);
            } else if (result < 0.9) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_8);
            } else {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_fail_9);
            }
        } else {
            if (payCount == 0) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar);
            } else if (payCount >= Count) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_10);
            } else if (result < 0.1) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar);
            } else if (result < 0.2) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_1);
            } else if (result < 0.3) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_2);
            } else if (result < 0.4) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_3);
            } else if (result < 0.5) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_4);
            } else if (result < 0.6) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_5);
            } else if (result < 0.7) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_6);
            } else if (result < 0.8) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_7);
            } else if (result < 0.9) {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_8);
            } else {
                ll_multitudinous.setBackgroundResource(R.drawable.icon_wish_bar_9);
            }
        }
    }

    /**
     * Renders friends' wishes from the fragment's friendListData. Like taps are not sent from
     * here; they are posted to the handler passed in, which builds and sends the request.
     */
    private class FriendsWishListAdapter extends BaseAdapter {

        /**
         * 0x33 is 51, which keeps it apart from codes 17 to 20 handled by the same handler.
         */
        public static final int WHAT_PRAISE = 0x33;
        private Handler myHandler;
        protected LayoutInflater layoutInflater;
        private FragmentActivity act;
        private BitmapUtils bitmapUtils;
        private BitmapDisplayConfig config;
        private BitmapDisplayConfig config2;
        private ArrayList<HashMap<String, Object>> friendsListData;

        @SuppressWarnings("deprecation")
        public FriendsWishListAdapter(FragmentActivity act, ArrayList<HashMap<String, Object>> data,
                                      Handler myHandler) {
            this.act = act;
            this.layoutInflater = this.act.getLayoutInflater();
            this.friendsListData = data;
            bitmapUtils = new BitmapUtils(act);
            this.myHandler = myHandler;
        }

        @Override
        public int getCount() {
            return friendsListData == null ? 0 : friendsListData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.adapter_fragment_wish_friend, null);
                holder.tv_userName = (TextView) convertView
                        .findViewById(R.id.tv_userName);
                holder.tv_wishDate = (TextView) convertView
                        .findViewById(R.id.tv_wishDate);
                holder.iv_head = (ImageView) convertView
                        .findViewById(R.id.iv_head);
                holder.iv_wish_img = ((ImageView) convertView
                        .findViewById(R.id.iv_wish_img));
                holder.tv_wish_content = (TextView) convertView
                        .findViewById(R.id.tv_wishContent);
                holder.ll_multitudinous = (LinearLayout) convertView
                        .findViewById(R.id.ll_multitudinous);
                holder.iv_addWish = (ImageView) convertView
                        .findViewById(R.id.iv_addWish);
                holder.tv_multitudinous_count = (TextView) convertView
                        .findViewById(R.id.tv_multitudinous_count);
                holder.iv_praise = (ImageView) convertView.findViewById(R.id.iv_praise);
                holder.tv_wishPrice = (TextView) convertView.findViewById(R.id.tv_wish_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_wish_content.setText(friendsListData.get(position).get("wishTxt").toString());
            holder.tv_userName.setText(friendsListData.get(position).get("nickName").toString());
            String type = friendsListData.get(position).get("type").toString();
            // Only types "3" and "4" show a price, formatted by TypeConversionTools.DoubleToString
            // after a yuan sign. Other types clear the field so a recycled cell shows none.
            if (type.equals("3") || type.equals("4")) {
                double d = Double.parseDouble(friendsListData.get(position).get("price").toString());
                holder.tv_wishPrice.setText("￥ " + TypeConversionTools.DoubleToString(d));
            } else {
                holder.tv_wishPrice.setText("");
            }
            String isFavour = friendsListData.get(position).get("isFavour").toString();
            if (isFavour != null && isFavour.equals("1")) {
                holder.iv_praise.setImageResource(R.drawable.icon_wish_praise_small_select);
            } else {
                holder.iv_praise.setImageResource(R.drawable.icon_wish_praise_small);
            }
            String status = friendsListData.get(position).get("status").toString();
            // The bar area is hidden only when isMultitudinous is exactly "0"; any other value
            // shows it.
            if (friendsListData.get(position).get("isMultitudinous").toString().equals("0")) {
                holder.ll_multitudinous.setVisibility(View.GONE);
            } else {
                holder.ll_multitudinous.setVisibility(View.VISIBLE);
                // For statuses "3" and "4" the area is shown, but its count text and background
                // are not set in this bind.
                if (status.equals("3") || status.equals("4")) {

                } else {
                    int multitudinousCounted = Integer
                            .parseInt(friendsListData.get(position).get("multitudinousCounted").toString());
                    int multitudinousCount = Integer.parseInt(friendsListData.get(position).get("multitudinousCount").toString());
                    holder.tv_multitudinous_count.setText(multitudinousCounted + "/" + multitudinousCount);
                    setFriednsRaiseProgress(holder.ll_multitudinous, status, multitudinousCounted, multitudinousCount);

                }
            }
            try {
                // The age label uses the largest whole unit since lastUpdateTime, counting a week
                // as 7 days and a month as 30. For example, 10 days gives 864,000,000 ms; that is
                // at least 604,800,000 and under 2,592,000,000, so the label reads 1 week.
                String lastUpdateTime = friendsListData.get(position).get("lastUpdateTime").toString();
                String wishTime = lastUpdateTime;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long wishTimeMillis = sdf.parse(wishTime).getTime();
                long curTimeMillis = System.currentTimeMillis();
                long time = curTimeMillis - wishTimeMillis;
                if (time < 60000L) {
                    holder.tv_wishDate.setText("1分钟前");
                } else if (time < 3600000L) {
                    holder.tv_wishDate.setText((int) (time / 60000L) + "分钟前");
                } else if (time < 86400000L) {
                    holder.tv_wishDate.setText((int) (time / 3600000L) + "小时前");
                } else if (time < 604800000L) {
                    holder.tv_wishDate.setText((int) (time / 86400000L) + "天前");
                } else if (time < 2592000000l) {
                    holder.tv_wishDate.setText((int) (time / 604800000L) + "周前");
                } else {
                    holder.tv_wishDate.setText((int) (time / 2592000000l) + "月前");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty thumbImg or headImg shows a fixed placeholder. Otherwise the image loads
            // with that placeholder as both its loading and its failure drawable.
            if (!TextUtils.isEmpty(friendsListData.get(position).get("thumbImg").toString())) {
                bitmapUtils.display(holder.iv_wish_img, friendsListData.get(position).get("thumbImg").toString(), getConfig(R.drawable.icon_loading_default_wishwall));
            } else {
                holder.iv_wish_img.setImageResource(R.drawable.icon_wish_nopic);
            }
            if (!TextUtils.isEmpty(friendsListData.get(position).get("headImg").toString())) {
                bitmapUtils.display(holder.iv_head, friendsListData.get(position).get("headImg").toString(), getHeadConfig(R.drawable.icon_quan_head));
            } else {
                holder.iv_head.setImageResource(R.drawable.icon_quan_head);
            }
            // A new listener is attached on every bind so that it captures this bind's position,
            // since the cell may be recycled for another item.
            holder.iv_addWish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act, WishByCameraActivity.class);
                    Bundle bundle = new Bundle();
                    // The friend's wish id goes to WishByCameraActivity as "fromWishId", along
                    // with its type, text, price and thumbnail and addOtherWish true.
                    bundle.putString("fromWishId", friendsListData.get(position).get("wishId").toString());
                    bundle.putString("type", friendsListData.get(position).get("type").toString());
                    bundle.putString("wishTxt", friendsListData.get(position).get("wishTxt").toString());
                    bundle.putString("price", friendsListData.get(position).get("price").toString());
                    bundle.putBoolean("addOtherWish", true);
                    bundle.putString("thumbImg", friendsListData.get(position).get("thumbImg").toString());
                    intent.putExtras(bundle);
                    act.startActivity(intent);
                }
            });
            holder.iv_praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the position travels in the message. The handler reads the current
                    // isFavour from friendListData when the message is handled.
                    Message msg = myHandler.obtainMessage(WHAT_PRAISE);
                    msg.arg1 = position;
                    myHandler.sendMessage(msg);
                }
            });
            return convertView;
        }

        /**
         * The wish image and the head image each keep their own cached config, so the two
         * placeholders do not overwrite each other.
         */
        @SuppressWarnings("deprecation")
        public BitmapDisplayConfig getConfig(int imgId) {
            if (config == null) {
                config = new BitmapDisplayConfig();
                Drawable defaultDraw = act.getResources().getDrawable(imgId);
                config.setLoadingDrawable(defaultDraw);
                config.setLoadFailedDrawable(defaultDraw);
            }
            return config;
        }

        @SuppressWarnings("deprecation")
        public BitmapDisplayConfig getHeadConfig(int imgId) {
            if (config2 == null) {
                config2 = new BitmapDisplayConfig();
                Drawable defaultDraw = act.getResources().getDrawable(imgId);
                config2.setLoadingDrawable(defaultDraw);
                config2.setLoadFailedDrawable(defaultDraw);
            }
            return config2;
        }

        private class ViewHolder {
            private TextView tv_userName;
            private TextView tv_wishDate;
            private ImageView iv_head;

            private ImageView iv_wish_img;
            private TextView tv_wish_content;
            private LinearLayout ll_multitudinous;
            private TextView tv_multitudinous_count;
            private ImageView iv_addWish;
            private ImageView iv_praise;
            private TextView tv_wishPrice;
        }
    }

    /**
     * The popup is built and wired once and only shown on later calls. It fills the screen width,
     * takes focus and is anchored to the bottom centre of R.id.main.
     */
    private void showTakePicPop() {
        if (pop == null) {
            pop = new PopupWindow(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mMenuView = inflater.inflate(R.layout.pop_take_pic, null);
            Button btn_take_photo = (Button) mMenuView
                    .findViewById(R.id.btn_take_photo);
            Button btn_pick_photo = (Button) mMenuView
                    .findViewById(R.id.btn_pick_photo);
            Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
            // All five popup views route to this fragment's onClick, which dismisses the popup in
            // every one of its cases.
            mMenuView.findViewById(R.id.btn_wirte).setOnClickListener(this);

            mMenuView.findViewById(R.id.view_dismiss).setOnClickListener(this);

            btn_cancel.setOnClickListener(this);
            btn_pick_photo.setOnClickListener(this);
            btn_take_photo.setOnClickListener(this);

            pop.setContentView(mMenuView);
            pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setFocusable(true);// 设置PopupWindow可获得焦点
            pop.setAnimationStyle(R.style.PopupAnimation);
            // The background is black at alpha 50 out of 255, a light translucent shade behind the
            // buttons.
            ColorDrawable dw = new ColorDrawable(
                    Color.argb(50, 0, 0, 0));
            pop.setBackgroundDrawable(dw);
        }
        pop.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
