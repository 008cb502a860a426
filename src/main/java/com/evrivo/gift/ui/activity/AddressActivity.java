/*
 * Lists the member's delivery addresses and lets the user delete one with a long press. A tap
 * either opens the edit screen or returns the pick to the caller. Each request packs the member id
 * and device info as JSON, encrypts it with Des3, URL-encodes it and runs it through
 * RequestRunnable on a new thread, which reports back to myHandler. List and delete replies reach
 * the same handler, so the isDelete flag and the saved index of the long-pressed row tell it how
 * to apply a successful reply. The adapter shares addressList, so each change is shown through
 * notifyDataSetChanged.
 */
package com.evrivo.gift.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 收货地址
 * 
 */
public class AddressActivity extends BaseActivity {
    private ListView lv_address;
    /**
     * Rows from the server, each a map with keys such as addressId, address, isDefault, userName
     * and mobile. The adapter holds this same list object, so it is changed in place rather than
     * reassigned.
     */
    private ArrayList<HashMap<String, Object>> addressList;
    private AddressAdapter adapter;
    /**
     * True while a delete request is outstanding; myHandler reads it to choose between removing
     * one row and replacing the whole list.
     */
    private boolean isDelete;
    /**
     * When true, a tapped row is handed back to the caller instead of opening the editor.
     */
    private boolean isOrder;
    /**
     * Position of the last long-pressed row, removed from addressList when a delete reply
     * succeeds.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_address);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        ib_right.setVisibility(View.VISIBLE);
        ib_right.setImageResource(R.drawable.nav_top_add);
        setTitleText("收货地址");
        lv_address = (ListView) findViewById(R.id.lv_address);
        addressList = new ArrayList<HashMap<String, Object>>();
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                // Defaults to false when the extra is absent.
                isOrder = bundle.getBoolean("isOrder", false);
            }
        }

        adapter = new AddressAdapter(act, addressList);
        lv_address.setAdapter(adapter);
        lv_address
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Kept in the field because the handler needs the position after the reply
                        // arrives, not only the dialog.
                        index = position;
                        dialog(index);
                        return true;
                    }
                });

        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                bundle = new Bundle();
                if (isOrder) {
                    // The row map itself is passed; the cast relies on it being a HashMap, which
                    // is Serializable.
                    bundle.putSerializable("data", (Serializable) addressList.get(position));
                    BackPage(bundle, 0);
                } else {
                    bundle.putSerializable("data", (Serializable) addressList.get(position));
                    NextPage(AddAddressActivity.class, bundle, false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the add or edit screen shows fresh data.
        connectNet = DeviceInfo.CheckNetworkState(mContext);
        if (connectNet) {
            startDataThread("http://gift.example/api/member/address/list");
        } else {
            // Without a network no request is sent; setNetVisable is called with the
            // click-to-retry text instead.
            setNetVisable(lv_address, R.string.please_click_screen, false,
                    connectNet, false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_top_right:
                NextPage(AddAddressActivity.class, false);
                break;
            // A tap on clickView retries the list load once the network is back; while still
            // offline nothing happens.
            case R.id.clickView:
                connectNet = DeviceInfo.CheckNetworkState(mContext);
                if (connectNet) {
                    this.showDialog();
                    setNetVisable(lv_address, R.string.please_click_screen,
                            false, connectNet, false);
                    isDelete = false;
                    startDataThread("http://gift.example/api/member/address/list");
                }
                break;
        }
    }

    public void startDataThread(String url) {
        try {
            JSONObject jo = new JSONObject();
            // Both list and delete requests identify the member by the id stored under
            // Key.MEMBERID.
            jo.put("memberId",
                    Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));

            MyLog.d(jo.toString());
            // The JSON text is Des3-encoded first, and the result is then URL-encoded as UTF-8
            // before it goes into the param field.
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
                    "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));
            this.showDialog();
            // Clearing the flag before the thread starts makes the handler treat the reply as a
            // list reply.
            isDelete = false;
            new Thread(new RequestRunnable(myHandler, url, mContext, params))
                    .start();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then sends a delete request for the address at position; cancelling
     * only closes the dialog.
     */
    protected void dialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this.mContext);
        builder.setMessage("是否删除该地址？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("memberId", Preferences
                                    .getString(Preferences.Key.MEMBERID));
                            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
                            // The row's addressId is read at confirm time, so position must still
                            // point at the same row.
                            jo.put("addressId", addressList.get(position)
                                    .get("addressId").toString());

                            MyLog.d(jo.toString());
                            String joDes = URLEncoder.encode(Des3
                                    .encode(jo.toString()), "utf-8");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("param", joDes);
                            params.put("origin", "2");
                            params.put("version",
                                    DeviceInfo.getVersionName(mContext));
                            // Set before the thread starts so that the reply, whenever it arrives,
                            // is applied as a removal.
                            isDelete = true;
                            showDialog();
                            new Thread(new RequestRunnable(myHandler,
                                    "http://gift.example/api/member/address/delete",
                                    mContext, params)).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * activity and handles replies there. Every message first hides the progress dialog.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismisDialog();

            switch (msg.what) {
                // Message 17 carries the response text in obj; an empty text does nothing beyond
                // closing the dialog.
                case 17:
                    String str = msg.obj.toString();
                    if (!TextUtils.isEmpty(str)) {
                        MyLog.d(str);
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
                                .decode(str);
                        if (contentMap != null) {
                            // A returnCode of 0 is treated as success; any other code shows
                            // returnDesc when the reply has one.
                            if ("0".equals(contentMap.get("returnCode")
                                    .toString())) {
                                if (isDelete) {
                                    // Removes the row at the saved long-press index; when none are
                                    // left, the no-address text is shown.
                                    addressList.remove(index);
                                    if (addressList.size() < 1) {
                                        setNetVisable(lv_address,
                                                R.string.no_data_address, true,
                                                connectNet, false);
                                    }

                                } else {
                                    @SuppressWarnings("unchecked")
                                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
                                            .get("LIST");
                                    // A reply without LIST keeps the rows already shown.
                                    if (list != null) {
                                        addressList.clear();
                                        addressList.addAll(list);
                                    }

                                    if (adapter == null) {
                                        adapter = new AddressAdapter(act,
                                                addressList);
                                    }
                                    // An empty list shows the no-address text; otherwise the same
                                    // call with false hides it.
                                    if (addressList != null
                                            && addressList.size() < 1) {
                                        setNetVisable(lv_address,
                                                R.string.no_data_address, true,
                                                connectNet, false);
                                    } else {
                                        setNetVisable(lv_address,
                                                R.string.no_data_address,
                                                false, connectNet, false);
                                    }

                                }
                                // Runs after both delete and list replies, so the shared list is
                                // redrawn either way.
                                adapter.notifyDataSetChanged();
                            } else {
                                String msgText = (String) contentMap
                                        .get("returnDesc");
                                if (msgText != null) {
                                    showMsg(msgText);
                                }
                            }
                        } else {
                            // A reply that HRDJsonParser cannot turn into a map shows the network
                            // error text.
                            showMsg(R.string.request_error_net);
                        }
                    }
                    break;
                // Messages 18 and 20 carry a ready message string in obj, shown as is; 19 shows
                // the server error text.
                case 18:
                    String disableUrlMsg = (String) msg.obj;
                    showMsg(disableUrlMsg);
                    break;
                case 20:
                    String net_failure = (String) msg.obj;
                    showMsg(net_failure);
                    break;
                case 19:
                    showMsg(R.string.error_server);
                    break;

            }
        }
    };

    /**
     * Renders addressList rows; data is the same list object the activity changes.
     */
    private class AddressAdapter extends GiftBaseAdapter {
        private ArrayList<HashMap<String, Object>> data;

        protected AddressAdapter(BaseActivity act,
                ArrayList<HashMap<String, Object>> data) {
            super(act);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view looks up its three TextViews once and stores them as its tag;
            // recycled views take them back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater
                        .inflate(R.layout.adapter_address, null);
                holder.tv_consigneeName = (TextView) convertView
                        .findViewById(R.id.tv_consigneeName);
                holder.tv_consigneePhoneNum = (TextView) convertView
                        .findViewById(R.id.tv_consigneePhoneNum);
                holder.tv_consigneeAddress = (TextView) convertView
                        .findViewById(R.id.tv_consigneeAddress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // textOf keeps a missing region as null, so the checks below can tell which parts
            // exist. address, isDefault, userName and mobile are read with toString directly, so
            // every row must contain them.
            String provinceName = textOf(data.get(position).get("provinceName"));
            String cityName = textOf(data.get(position).get("cityName"));
            String districtName = textOf(data.get(position).get("districtName"));
            String address = data.get(position).get("address").toString();
            // With province A, city B, district C and address D the text is A B C D. Without a
            // district it is A B D, and without province or city it is the address alone.
            if (provinceName != null && cityName != null && districtName != null) {
                address = provinceName + " " + cityName + " " + districtName
                        + " " + address;
            } else if (provinceName != null && cityName != null) {
                address = provinceName + " " + cityName + " " + address;
            }
            // A default address gets the four-character prefix [默认], and setTxtStyle is given the
            // range 0 to 4 to cover exactly that prefix.
            if ("1".equals(data.get(position).get("isDefault").toString())) {
                address = "[默认]" + address;
                setTxtStyle(holder.tv_consigneeAddress, address, 0, 4);
            } else {
                holder.tv_consigneeAddress.setText(address);
            }
            holder.tv_consigneeName.setText(data.get(position).get("userName")
                    .toString());
            holder.tv_consigneePhoneNum.setText(data.get(position)
                    .get("mobile").toString());
            return convertView;
        }

        /**
         * Returns null for a missing value, where calling toString on it would throw a
         * NullPointerException.
         */
        private String textOf(Object value) {
            return value == null ? null : value.toString();
        }

        private class ViewHolder {
            private TextView tv_consigneeName;
            private TextView tv_consigneePhoneNum;
            private TextView tv_consigneeAddress;
        }
    }
}
