/*
 * Lets the user pick a saved delivery address, or type in a first one when none exist, and hands
 * the chosen address back as an "addressInfo" map. onResume asks the server for the list, and the
 * shared myHandler then either fills the adapter or, if the list is empty, turns the screen into
 * an entry form. Both requests build a JSON body with the member id and device info, pass it
 * through Des3.encode, and URL-encode it as the "param" field. The isCommitAddress flag is set
 * just before each request thread starts and tells the handler which reply it is reading. The area
 * picker's result fills the region ids and names that the form submits.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.db.LabelValueBean;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AddAddressActivity;
import com.evrivo.gift.ui.activity.AreaPickActivity;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @title 选择地址
 */
public class AddressSelectActivity extends BaseActivity {
    // 操作
    private ListView lv_address;
    /**
     * Shows the region text built in onActivityResult; commitAddressThread also requires it to be
     * non-blank.
     */
    private TextView tv_area;
    private EditText et_address, et_consigneeName, et_mobileNum;
    // data
    private ArrayList<HashMap<String, Object>> addressList;
    /**
     * Levels returned by AreaPickActivity in order: index 0 is the province, 1 the city, 2 the
     * district.
     */
    private ArrayList<LabelValueBean> selectList;
    private LinearLayout ll_no_address;
    /**
     * Set only from the area picker; province and city must be non-empty before an address can be
     * submitted.
     */
    private String provinceId, cityId, districtId;
    /**
     * Start as "" so the returned info map never holds null names; districtName goes back to ""
     * when the picked district id is blank.
     */
    private String provinceName = "", cityName = "", districtName = "";
    private AddressAdapter adapter;
    /**
     * Id of the address the caller marked as current; it is used only to choose which row shows
     * the selected icon.
     */
    private String addressId;
    /**
     * Tells myHandler whether the reply it receives answers the add request (true) or the list
     * request (false).
     */
    private boolean isCommitAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_address_select);
    }

    @Override
    protected void setViewOrDate() {
        // title
        setupBaseView();

        // The right-hand image button is shown with an add icon; clicking it opens
        // AddAddressActivity (see onClick).
        ib_right.setVisibility(View.VISIBLE);
        ib_right.setImageResource(R.drawable.nav_top_add);
        setTitleText("选择地址");
        // 操作
        lv_address = (ListView) findViewById(R.id.lv_address);
        ll_no_address = (LinearLayout) findViewById(R.id.ll_no_address);

        addressList = new ArrayList<HashMap<String, Object>>();

        tv_area = (TextView) findViewById(R.id.tv_area);
        et_address = (EditText) findViewById(R.id.et_address);
        et_consigneeName = (EditText) findViewById(R.id.et_consigneeName);
        et_mobileNum = (EditText) findViewById(R.id.et_mobileNum);

        // 操作
        tv_area.setOnClickListener(this);

        // data
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                addressId = bundle.getString("addressId");
            }
        }
        // A missing extra becomes "", so the adapter's addressId.equals(...) always has a non-null
        // receiver.
        if (addressId == null) {
            addressId = "";
        }
        // The adapter keeps a reference to the same addressList, so later in-place changes to that
        // list show up after notifyDataSetChanged.
        adapter = new AddressAdapter(act, addressList, addressId);
        lv_address.setAdapter(adapter);

        // listener
        lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the adapter's highlight to the tapped row; the activity's own addressId
                // field is not changed.
                adapter.addressId = addressList.get(position).get("addressId").toString();
                bundle = new Bundle();
                // The row's server map is returned as-is, under the same key as a newly added
                // address.
                bundle.putSerializable("addressInfo", addressList.get(position));

                BackPage(bundle, 0);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume only when a network is available, so coming back
        // from AddAddressActivity refreshes it.
        connectNet = DeviceInfo.CheckNetworkState(mContext);
        if (connectNet) {
            startDataThread("http://shop.example/api/member/address/list");
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.tv_area:
            NextPageForResult(AreaPickActivity.class, 0);
            break;
        // The top-right button id opens the full add-address screen without finishing this one.
        case R.id.ib_top_right:
            NextPage(AddAddressActivity.class, false);
            break;
        // tv_right is shown only in the empty-list form mode; it submits the inline form.
        case R.id.tv_right:
            commitAddressThread("http://shop.example/api/member/address/add");
            break;

        default:
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case 0:
            if (data != null) {
                // Request code 0 is the only code this activity starts (from tv_area), so the
                // "data" extra is read as the picker's list.
                selectList = (ArrayList<LabelValueBean>) data.getExtras().get("data");
                // Built as "province-city-district"; for example, labels A, B and C give "A-B-C".
                String areaStr = "";
                for (int i = 0; i < selectList.size(); i++) {

                    if (i == 0) {
                        provinceId = selectList.get(i).value;
                        areaStr += selectList.get(i).label + "-";
                        provinceName = selectList.get(i).label;
                    } else if (i == 1) {
                        cityId = selectList.get(i).value;
                        areaStr += selectList.get(i).label + "-";
                        cityName = selectList.get(i).label;
                    } else if (i == 2) {
                        districtId = selectList.get(i).value;

                        // A blank district id means the city has no district level, so the
                        // district label is left out.
                        if (!TextUtils.isEmpty(districtId.trim())) {
                            areaStr += selectList.get(i).label;
                            districtName = selectList.get(i).label;
                        } else {
                            // Drops the trailing dash left by the city step; for example, "A-B-"
                            // becomes "A-B".
                            areaStr = areaStr.substring(0, areaStr.length() - 1);
                            districtName = "";
                        }

                    }
                }
                tv_area.setText(areaStr);
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the member's address list. It shows the plain loading dialog and clears
     * isCommitAddress before the request thread starts, so the reply is read as a list.
     */
    public void startDataThread(final String url) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
            jo.put("deviceNo", DeviceInfo.getInfo(mContext));
            MyLog.d(jo.toString());
            // The JSON is passed through Des3.encode and then URL-encoded as UTF-8 before it is
            // sent as "param".
            String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", joDes);
            params.put("origin", "2");
            params.put("version", DeviceInfo.getVersionName(mContext));

            showDialog();
            isCommitAddress = false;
            new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the inline form and posts a new address. The first failed check shows its message
     * and nothing is sent.
     */
    public void commitAddressThread(final String url) {
        try {
            String userName = et_consigneeName.getText().toString();

            // The name must be non-blank after trimming.
            if (TextUtils.isEmpty(et_consigneeName.getText().toString().trim())) {
                showMsg("请填写收货人姓名！");
            } else if (!TextUtils.isEmpty(userName) && userName.length() > 10) {
                showMsg("收货人姓名长度不能超过10!");
            } else if (TextUtils.isEmpty(et_mobileNum.getText().toString().trim())) {
                showMsg("请填写收货人手机号码！");
            } else if (TextUtils.isEmpty(tv_area.getText().toString().trim())) {
                showMsg("请选择收货人地区！");
            } else if (TextUtils.isEmpty(provinceId)) {
                showMsg("请选择收货人地区！");
            } else if (TextUtils.isEmpty(cityId)) {
                showMsg("请选择收货人地区！");
            } else if (TextUtils.isEmpty(et_address.getText().toString().trim())) {
                showMsg("请填写收货人详细地址！");
            } else if (et_address.getText().toString().trim().length() > 50) {
                showMsg("详细地址不能超过50个字符！");
            } else {

                JSONObject jo = new JSONObject();
                jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
                jo.put("deviceNo", DeviceInfo.getInfo(mContext));
                jo.put("userName", et_consigneeName.getText().toString().trim());
                jo.put("mobile", et_mobileNum.getText().toString().trim());
                jo.put("address", et_address.getText().toString().trim());
                jo.put("provinceId", provinceId);
                jo.put("cityId", cityId);
                // districtId can still be null if the picker returned fewer than three levels;
                // org.json's put with a null value leaves the key out.
                jo.put("districtId", districtId);

                MyLog.d(jo.toString());
                String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("param", joDes);
                params.put("origin", "2");
                params.put("version", DeviceInfo.getVersionName(mContext));
                // Set before the thread starts so that myHandler treats the reply as the add
                // result.
                isCommitAddress = true;
                showCommitLoadingDialog("添加地址中...");
                new Thread(new RequestRunnable(myHandler, url, mContext, params)).start();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for both requests, and which reply it handles depends on
     * isCommitAddress. Codes 18 and 20 show the string carried in msg.obj, and code 19 shows the
     * generic server error.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Either request may have shown its own dialog, so both are dismissed whatever the
            // message is.
            dismisDialog();
            dismissCommitLoadingDialog();
            switch (msg.what) {
            case 17:
                String data = msg.obj.toString();
                if (!TextUtils.isEmpty(data)) {
                    MyLog.d(data);

                    HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
                            .decode(data);
                    if (contentMap != null) {
                        // A returnCode of "0" is treated as success; any other code shows
                        // returnDesc if the server sent one.
                        if ("0".equals(contentMap.get("returnCode").toString())) {
                            // On a successful add, the new address is rebuilt from the form fields
                            // plus the server's addressId. It carries every key the adapter reads,
                            // so the caller gets the same shape as a row picked from the list.
                            if (isCommitAddress) {
                                showMsg("添加地址成功!");
                                HashMap<String, Object> info = new HashMap<String, Object>();
                                info.put("userName", et_consigneeName.getText().toString().trim());
                                info.put("address", et_address.getText().toString().trim());
                                info.put("mobile", et_mobileNum.getText().toString().trim());
                                info.put("provinceName", provinceName);
                                info.put("cityName", cityName);
                                info.put("districtName", districtName);
                                info.put("provinceId", provinceId);
                                info.put("cityId", cityId);
                                info.put("districtId", districtId);
                                info.put("addressId", contentMap.get("addressId").toString());
                                bundle = new Bundle();
                                bundle.putSerializable("addressInfo",
                                        (Serializable) info);
                                BackPage(bundle, 0);
                            } else {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap
                                        .get("LIST");
                                // The list is replaced in place rather than swapped, because the
                                // adapter holds this same list object.
                                addressList.clear();
                                addressList.addAll(list);
                                if (adapter == null) {
                                    adapter = new AddressAdapter(act, addressList,
                                            addressId);
                                    lv_address.setAdapter(adapter);
                                }
                                // With no saved addresses, the list and the add button are hidden,
                                // the entry form is shown, and tv_right becomes the submit button.
                                if (addressList.size() == 0) {
                                    setTitleText("填写地址");
                                    ll_no_address.setVisibility(View.VISIBLE);
                                    lv_address.setVisibility(View.GONE);
                                    ib_right.setVisibility(View.GONE);
                                    tv_right.setVisibility(View.VISIBLE);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String desc = (String) contentMap.get("returnDesc");
                            if (desc != null)
                                showMsg(desc);
                        }
                    } else {
                        showMsg(R.string.request_error_net);
                    }
                }
                break;
            case 18:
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
            }
        }
    };

    /**
     * @title 地址适配器
     * 
     */
    private class AddressAdapter extends GiftBaseAdapter {

        /**
         * The activity's addressList object, shared so that changes made by myHandler appear here.
         */
        private ArrayList<HashMap<String, Object>> data;
        /**
         * Separate copy of the current id; item clicks update this one, and it decides which row
         * gets icon_send_select.
         */
        private String addressId;

        protected AddressAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data,
                String addressId) {
            super(act);
            this.data = data;
            this.addressId = addressId;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return data == null ? 0 : data.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates a row only when no recycled view is given; otherwise it reuses the
            // ViewHolder stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.adapter_address_select, null);
                holder.tv_consigneeName = (TextView) convertView
                        .findViewById(R.id.tv_consigneeName);
                holder.tv_consigneePhoneNum = (TextView) convertView
                        .findViewById(R.id.tv_consigneePhoneNum);
                holder.tv_consigneeAddress = (TextView) convertView
                        .findViewById(R.id.tv_consigneeAddress);
                holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);

                convertView.setTag(holder);
            }

            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Missing region names stay null so the branches below can drop them, while "address",
            // "userName", "mobile" and "addressId" are read without a null check.
            String provinceName = data.get(position).get("provinceName") == null ? null
                    : data.get(position).get("provinceName").toString();
            String cityName = data.get(position).get("cityName") == null ? null
                    : data.get(position).get("cityName").toString();
            String districtName = data.get(position).get("districtName") == null ? null
                    : data.get(position).get("districtName").toString();
            String address = data.get(position).get("address").toString();

            // Region names are joined with spaces before the street. All three give "P C D
            // street", only province and city give "P C street", and anything else shows just the
            // street.
            if (provinceName != null && cityName != null && districtName != null) {
                holder.tv_consigneeAddress
                        .setText(provinceName + " " + cityName + " " + districtName + " " + address);
            } else if (provinceName != null && cityName != null) {
                holder.tv_consigneeAddress.setText(provinceName + " " + cityName + " " + address);
            } else {
                holder.tv_consigneeAddress.setText(address);
            }

            // String comparison against the row's id decides between the selected and unselected
            // icon.
            if (addressId.equals(data.get(position).get("addressId").toString())) {
                holder.iv_select.setImageResource(R.drawable.icon_send_select);
            } else {
                holder.iv_select.setImageResource(R.drawable.icon_send_select_no);
            }

            holder.tv_consigneeName.setText(data.get(position).get("userName").toString());
            holder.tv_consigneePhoneNum.setText(data.get(position).get("mobile").toString());
            return convertView;
        }

        private class ViewHolder {
            private TextView tv_consigneeName, tv_consigneePhoneNum, tv_consigneeAddress;
            private ImageView iv_select;
        }
    }
}
