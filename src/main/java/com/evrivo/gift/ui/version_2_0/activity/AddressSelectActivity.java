/*
 * Lists the member's saved shipping addresses and returns the chosen one to the caller. If the
 * list comes back empty, the screen switches to an inline form for creating a first address.
 * onResume posts an encrypted list request, and the top-right text button posts an add request.
 * Both requests run RequestRunnable on a new thread that reports back to myHandler, which reads
 * the isCommitAddress flag to tell which kind of response it is handling. Tapping a row and a
 * successful add both hand an "addressInfo" map to BackPage.
 */
package com.evrivo.gift.ui.version_2_0.activity;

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

public class AddressSelectActivity extends BaseActivity{

	private ListView lv_address;
	private LinearLayout ll_no_address;
	/**
	 * The same list instance is passed to the adapter, and the handler clears and refills it in
	 * place so the adapter sees new rows after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> addressList;
	private AddressAdapter adapter;
	private TextView tv_area;
	private EditText et_address,et_consigneeName,et_mobileNum;
	private String provinceId;
	private String cityId;
	private String districtId;
	private ArrayList<LabelValueBean> selectList;
	/**
	 * The id of the address to mark as selected, taken from the "addressId" extra; it is set to ""
	 * when absent.
	 */
	private String addressId;
	//保存省、市、区的名字显示
	private String provinceName = "";
	private String cityName = "";
	private String districtName = "";
	//判断是添加地址还是获取列表标识
	private boolean isCommitAddress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_address_select);
	}
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		ib_right.setVisibility(View.VISIBLE);
		ib_right.setImageResource(R.drawable.nav_top_add);
		setTitleText("收货地址");
		
		lv_address = (ListView) findViewById(R.id.lv_address);
		ll_no_address = (LinearLayout) findViewById(R.id.ll_no_address);
		addressList = new ArrayList<HashMap<String,Object>>();
		
		tv_area = (TextView) findViewById(R.id.tv_area);
		et_address = (EditText) findViewById(R.id.et_address);
		et_consigneeName = (EditText) findViewById(R.id.et_consigneeName);
		et_mobileNum = (EditText) findViewById(R.id.et_mobileNum);
		
		tv_area.setOnClickListener(this);
		
		intent = getIntent();
		if(intent!=null)
		{
			bundle = intent.getExtras();
			if(bundle!=null)
			{
				addressId = bundle.getString("addressId");
			}
		}
		// Normalised to "" so the adapter's addressId.equals comparison never runs on null.
		if(addressId==null)
		{
			addressId = "";
		}
		//设置选中默认地址
		adapter = new AddressAdapter(act, addressList, addressId);
		lv_address.setAdapter(adapter);
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				// Updates the adapter's selected id, then returns the tapped row's own map
				// unchanged under "addressInfo".
				adapter.addressId  = addressList.get(position).get("addressId").toString();
				bundle = new Bundle();
				bundle.putSerializable("addressInfo",(Serializable)addressList.get(position));
				BackPage(bundle, 0);		
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded on every resume, including returns from AddAddressActivity or
		// AreaPickActivity, but only when a network is available; otherwise the current rows stay
		// as they are.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if(connectNet)
		{
			startDataThread("http://gift.example/api/member/address/list");
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_area:
			// Request code 0 is handled in onActivityResult, which fills the area text and the
			// province, city and district ids.
			NextPageForResult(AreaPickActivity.class,0);
			break;
		case R.id.ib_top_right:
			NextPage(AddAddressActivity.class, false);
			break;
		case R.id.tv_right:
			// tv_right is made visible only once the list response comes back empty.
			commitAddressThread("http://gift.example/api/member/address/add");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 0:
			//获取省市县三层信息
			if(data!=null)
			{
				// Entries are read by position: index 0 is the province, 1 the city and 2 the
				// district; any further entries are ignored.
				selectList = (ArrayList<LabelValueBean>) data.getExtras().get("data");
				String areaStr="";
				// The district is cleared first so that a district from an earlier pick does not
				// linger when the new pick has no district.
				districtId = null;
				districtName = "";
				for(int i=0;i<selectList.size();i++)
				{
					if(i==0)
					{
						provinceId = selectList.get(i).value;
						areaStr += selectList.get(i).label +"-";
						provinceName = selectList.get(i).label;
					}
					else if(i==1)
					{
						cityId = selectList.get(i).value;
						areaStr += selectList.get(i).label + "-";
						cityName = selectList.get(i).label;
					}
					else if(i==2)
					{
						districtId = selectList.get(i).value;
						if(!TextUtils.isEmpty(districtId.trim()))
						{
							areaStr += selectList.get(i).label;
							districtName = selectList.get(i).label;
						}
						else{
							// When the third entry has a blank id, the trailing "-" is dropped.
							// For example, "A-B-" becomes "A-B", and districtName stays
							// empty.
							areaStr = areaStr.substring(0, areaStr.length()-1);//去掉最后一个“-”
						}
					}
				}
				tv_area.setText(areaStr);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Dismisses both the list dialog and the commit dialog on every message, whichever was shown.
	 * Codes 17 to 20 mean success, network failure, server error and exception; msg.obj carries
	 * the body or error text.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17:// net success
				String str = msg.obj.toString();
				if(!TextUtils.isEmpty(str))
				{
					MyLog.d(str);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(str);
					if(contentMap!=null)
					{
						// A returnCode of "0" means success; any other code shows returnDesc when
						// present.
						if("0".equals(contentMap.get("returnCode").toString()))
						{
							if(isCommitAddress)
							{
								showMsg("添加地址成功!");
								// Rebuilds the new address from the form fields, the picked area
								// and the addressId returned by the server. It uses the same keys
								// the adapter reads from list rows, except isDefault.
								HashMap<String, Object> dataMap = new HashMap<String, Object>();
								dataMap.put("userName", et_consigneeName.getText().toString().trim());
								dataMap.put("address", et_address.getText().toString().trim());
								dataMap.put("mobile",  et_mobileNum.getText().toString().trim());
								dataMap.put("provinceName", provinceName);
								dataMap.put("cityName", cityName);
								dataMap.put("districtName", districtName);
								dataMap.put("provinceId", provinceId);
								dataMap.put("cityId", cityId);
								dataMap.put("districtId", districtId);
								dataMap.put("addressId", contentMap.get("addressId").toString());				
								bundle = new Bundle();
								bundle.putSerializable("addressInfo",(Serializable)dataMap);
								BackPage(bundle, 0);
							}
							else
							{
								// The server's "LIST" array replaces the rows in place, keeping
								// the adapter's reference valid.
								ArrayList<HashMap<String, Object>> dataList = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
								addressList.clear();
								addressList.addAll(dataList);
								if (adapter==null) {
									adapter = new AddressAdapter(act, addressList, addressId);
									lv_address.setAdapter(adapter);
								}
								
								// With no saved addresses, the list and add icon are hidden and
								// the inline form and submit text button are shown.
								if(addressList.size()==0)
								{
									//进入创建地址页面
									setTitleText("填写地址");
									ll_no_address.setVisibility(View.VISIBLE);
									lv_address.setVisibility(View.GONE);
									ib_right.setVisibility(View.GONE);
									tv_right.setVisibility(View.VISIBLE);
								}
								adapter.notifyDataSetChanged();
							}	
						}
						else {
							String error = (String) contentMap.get("returnDesc");
							if(error!=null)
							{
								showMsg(error);
							}
						}
					}
					else
					{
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:// net failed
				
				String error = (String) msg.obj;
				showMsg(error);
				break;
			case 19:// server error
				showMsg(R.string.error_server);
				break;
			case 20:// exception
				String exception = (String) msg.obj;
				showMsg(exception);
				break;
			}
		}
	};
	
	public void startDataThread(String thisUrl) {
		try {
			JSONObject jo = new JSONObject();
			// The request body is JSON encrypted with Des3 and then URL-encoded into the "param"
			// field, alongside origin "2" and the app version name.
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));

			MyLog.d(jo.toString());
			// param
			String joDes = URLEncoder.encode(
					Des3.encode(jo.toString()), "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			showDialog();
			// Cleared before the thread starts so the handler treats the reply as a list response.
			isCommitAddress = false;
			final RequestRunnable reqRunnable = new RequestRunnable(
					myHandler, thisUrl, mContext, params);
			new Thread(reqRunnable).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void commitAddressThread(String thisUrl) {
		try {
			String userName = et_consigneeName.getText().toString();
			// Checks run in order, and the first failure shows its message and returns without
			// sending anything. The name limit counts the untrimmed text, so an 11-character name
			// is rejected.
			if(TextUtils.isEmpty(et_consigneeName.getText().toString().trim()))
			{
				showMsg("请填写收货人姓名！");
				return;
			}	
			else if(!TextUtils.isEmpty(userName) && userName.length() > 10){
				showMsg("收货人姓名长度不能超过10!");
				return;
			}
			else if(TextUtils.isEmpty(et_mobileNum.getText().toString().trim()))
			{
				showMsg("请填写收货人手机号码！");
				return;
			}
			else if(TextUtils.isEmpty(tv_area.getText().toString().trim()))
			{
				showMsg("请选择收货人地区！");
				return;
			}
			else if(TextUtils.isEmpty(provinceId))
			{
				showMsg("请选择收货人地区！");
				return;
			}
			else if(TextUtils.isEmpty(cityId))
			{
				showMsg("请选择收货人地区！");
				return;
			}
			else if(TextUtils.isEmpty(et_address.getText().toString().trim()))
			{
				showMsg("请填写收货人详细地址！");
				return;
			}			
			else if(et_address.getText().toString().trim().length()>50)
			{
				showMsg("详细地址不能超过50个字符！");
				return;
			}
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("userName",et_consigneeName.getText().toString().trim());
			jo.put("mobile", et_mobileNum.getText().toString().trim());
			jo.put("address",et_address.getText().toString().trim());
			jo.put("provinceId", provinceId);
			jo.put("cityId", cityId);
			// When no district was picked, districtId is null, and org.json's put with a null
			// value removes the key, so districtId is left out of the request.
			jo.put("districtId", districtId);
		
			MyLog.d(jo.toString());
			// param
			String joDes = URLEncoder.encode(
					Des3.encode(jo.toString()), "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			// Set before the thread starts so the success reply is handled as an add and returns
			// the new address.
			isCommitAddress = true;
			showCommitLoadingDialog("添加地址中...");
			final RequestRunnable reqRunnable = new RequestRunnable(
					myHandler, thisUrl, mContext, params);
			new Thread(reqRunnable).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Renders each address row with a selected or unselected icon. It keeps its own copy of the
	 * selected id, which the item click listener overwrites.
	 */
	private class AddressAdapter extends GiftBaseAdapter
	{
		private ArrayList<HashMap<String, Object>> data;
		private String addressId;
		private class ViewHolder
		{
			private TextView tv_consigneeName,tv_consigneePhoneNum,tv_consigneeAddress;
			private ImageView iv_select;
		}
		protected AddressAdapter(BaseActivity act, ArrayList<HashMap<String, Object>> data,String addressId) {
			super(act);
			this.data = data;
			this.addressId = addressId;
		}
		@Override
		public int getCount() {
			return data==null ? 0:data.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new view is inflated only when none is offered, and its
			// ViewHolder is stored as the tag for later reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.adapter_address_select, null);
				holder.tv_consigneeName = (TextView) convertView.findViewById(R.id.tv_consigneeName);
				holder.tv_consigneePhoneNum = (TextView) convertView.findViewById(R.id.tv_consigneePhoneNum);
				holder.tv_consigneeAddress = (TextView) convertView.findViewById(R.id.tv_consigneeAddress);
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//拼接收货地址
			String provinceName = data.get(position).get("provinceName").toString();
			String cityName = data.get(position).get("cityName").toString();
			String districtName = data.get(position).get("districtName").toString();
			String address = data.get(position).get("address").toString();
			
			if((provinceName!=null && cityName!=null) && districtName!=null)
			{
				address = provinceName +" "+ cityName +" "+ districtName +" "+address;//组合成推荐地址格式
			}
			else if(provinceName!=null && cityName!=null)
			{
				address = provinceName +" "+ cityName +" "+ address;//组合成推荐地址格式
			}
			// Default addresses get the "[默认]" prefix, and setTxtStyle styles characters 0 to 4,
			// which is exactly the four characters of that prefix.
			if("1".equals(data.get(position).get("isDefault").toString()))
			{			
				address = "[默认]"+address;//组合成推荐地址格式
				setTxtStyle(holder.tv_consigneeAddress, address, 0, 4);
			}
			else
			{
				holder.tv_consigneeAddress.setText(address);
			}
			// Only the row whose addressId equals the selected id shows the selected icon.
			if(addressId.equals(data.get(position).get("addressId").toString()))
			{
				holder.iv_select.setImageResource(R.drawable.icon_send_select);
			}
			else
			{
				holder.iv_select.setImageResource(R.drawable.icon_send_select_no);
			}
			holder.tv_consigneeName.setText(data.get(position).get("userName").toString());//姓名
			holder.tv_consigneePhoneNum.setText(data.get(position).get("mobile").toString());//电话号
			return convertView;
		}
	}
	
}
