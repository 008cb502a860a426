/*
 * Shows a two-tab label screen: a "hot" tab that fills ll_hot with a project strip and one
 * horizontally sized goods grid per type, and a "personality" tab backed by a second request. Each
 * tab's data is requested only while its HashMap is still empty, with a flag (isHot or
 * is_personality) marking which request is in flight so myHandler knows where to route the reply.
 * Requests are built in startDataThread and run on a new thread through RequestRunnable, which
 * reports back to myHandler. Grid items and "more" links open goods detail and goods list screens
 * with ids from the parsed data.
 */
package com.evrivo.gift.ui.version_2_0.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DensityUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.FinderScreeningActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.fragment.BaseFragment;
import com.evrivo.gift.ui.version_2_0.activity.FindScreenActivity;
import com.evrivo.gift.ui.version_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version_2_0.adapter.GridViewAdapter;
import com.evrivo.gift.ui.version_2_0.adapter.JingTiaoGridViewAdapter;
import com.evrivo.gift.ui.version_2_0.adapter.SpecialGridViewAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 标签fragment
 *
 */
public class LabelFragment extends BaseFragment {
	/**
	 * Set just before a hot-tab request and cleared when its reply is handled or any error message
	 * arrives, so a late reply is not applied twice.
	 */
	private boolean isHot;
	/**
	 * Parsed hot-tab response; while empty, selecting the hot tab triggers a fresh request.
	 */
	private HashMap<String, Object> hotHashMap;
	private RelativeLayout rl_titleName_hot,rl_titleName_personality;
	private TextView tv_personality,tv_hot,tv_top_right;
	private LinearLayout ll_personality,ll_hot;
	private ImageButton ib_top_right;
	private int hSpacing;
	/**
	 * Same in-flight role as isHot, for the personality request; checked only when the reply is
	 * not routed to the hot tab.
	 */
	private boolean is_personality;
	private HashMap<String, Object> personalityHashMap;
	/**
	 * Recreated on each personality load but never filled here.
	 */
	private ArrayList<JingTiaoGridViewAdapter> adapters;
	/**
	 * Column width in pixels, reused: 170dp for project cells, 120dp for goods cells, 115dp for
	 * personality cells.
	 */
	private int cWidth;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_label, container, false);
		return fragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here, not in onCreateView, because findViewById works against
		// fragmentView set there.
		initViewOrData();
	}
	/**
	 * 初始化view及数据
	 */
	private void initViewOrData() {
		ib_top_right=(ImageButton) findViewById(R.id.ib_top_right);
		tv_top_right=(TextView) findViewById(R.id.tv_top_right);
		ll_hot=(LinearLayout) findViewById(R.id.ll_hot);
		ll_personality =(LinearLayout) findViewById(R.id.ll_personality);
		tv_personality=(TextView)findViewById(R.id.tv_titleName_personality);
		tv_hot=(TextView)findViewById(R.id.tv_titleName_hot);
		rl_titleName_hot=(RelativeLayout)findViewById(R.id.rl_titleName_hot);
		rl_titleName_personality=(RelativeLayout)findViewById(R.id.rl_titleName_personality);
		hotHashMap = new HashMap<>();
		personalityHashMap =new HashMap<>();
		rl_titleName_hot.setOnClickListener(this);
		rl_titleName_personality.setOnClickListener(this);
		ib_top_right.setOnClickListener(this);
		tv_top_right.setOnClickListener(this);
		connectNet= DeviceInfo.CheckNetworkState(getActivity());
		if (connectNet) {
			// Marks the pending request as the hot one; the hot tab is the default tab, so only
			// its data loads at start.
			isHot=true;
			startDataThread("http://shop.example/api/goods/type_list");
		}else{//网络不可用
			// Without a network the hot container shows the retry prompt instead of content.
			setNetVisable(ll_hot, R.string.please_click_screen,false, connectNet,true);
		}
	}

	/**
	 * Appends views to ll_hot, so calling it twice with the same data would add the grids again;
	 * the caller only does so once per hot request.
	 */
	private void setHotData(HashMap<String, Object> data) {
		/**首页标签的专题设置**/
		ArrayList<HashMap<String,Object>> projectList = (ArrayList<HashMap<String,Object>>) data.get("projectList");
		if (projectList!=null&&projectList.size()>0){
			//获取专题的子专题
			cWidth=DensityUtil.dip2px(mContext, 170);
			LinearLayout ll_gridView_project =(LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.adapter_lable_project,null);
			GridView gv_project = (GridView)ll_gridView_project.findViewById(R.id.gv_project);
			// Only the first project's "child" list is shown; further projects are ignored.
			ArrayList<HashMap<String,Object>> childList = (ArrayList<HashMap<String,Object>>)projectList.get(0).get("child");
			SpecialGridViewAdapter childAdapter = new SpecialGridViewAdapter(mContext,childList);
			// The grid is as wide as all its columns so it lays out as one row; with dip2px
			// returning 340 and 3 children, the width is (340 - 10) * 3 = 990 px.
			LinearLayout.LayoutParams params_project = new LinearLayout.LayoutParams((cWidth-10)*childList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
			gv_project.setLayoutParams(params_project);  //设置布局参数对象
			gv_project.setColumnWidth(cWidth); //控制列宽
			// The negative spacing overlaps neighbouring columns, matching the 10 subtracted per
			// column in the width above.
			gv_project.setHorizontalSpacing(DensityUtil.dip2px(mContext, -10)); //水平间距
			gv_project.setStretchMode(GridView.NO_STRETCH);  //禁止拉伸
			gv_project.setNumColumns(childList.size());  //关键：动态设置控件列数
			gv_project.setAdapter(childAdapter);
			ll_hot.addView(ll_gridView_project);
		}
		/**首页标签的商品设置**/
		ArrayList<HashMap<String,Object>> typeList = (ArrayList<HashMap<String,Object>>) data.get("typeList");
		//获取商品的Gridview
		cWidth=DensityUtil.dip2px(mContext,120);
		// Each entry of typeList becomes one titled row; typeList is read without a null check, so
		// the response must carry it.
		for(int i = 0 ;i < typeList.size();i++) {
			LinearLayout ll_gridView =(LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.adapter_item_label,null);
			GridView gv = (GridView) ll_gridView.findViewById(R.id.gv_goods);//获取GridView Id
			TextView tv_labelName = (TextView) ll_gridView.findViewById(R.id.tv_labelName);
			// Captured as finals so the click listener below can pass them to the goods list
			// screen.
			final String labelName = typeList.get(i).get("name").toString();
			final String labelId = typeList.get(i).get("id").toString();
			tv_labelName.setText(labelName);
			ll_gridView.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mContext, GoodsListActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("name",labelName);
					bundle.putString("labelId",labelId);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
			final ArrayList<HashMap<String,Object>> goodsList = (ArrayList<HashMap<String, Object>>) typeList.get(i).get("goodsList");
			GridViewAdapter adapter = new GridViewAdapter(mContext,goodsList);
			// Same sizing as the project strip with a 5 px overlap; with cWidth 240 and 4 goods,
			// the grid is (240 - 5) * 4 = 940 px wide.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((cWidth-5)*goodsList.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
			gv.setLayoutParams(params); //设置布局参数对象
			gv.setColumnWidth(cWidth); //控制列宽
			gv.setHorizontalSpacing(DensityUtil.dip2px(mContext, -5)); //水平间距
			gv.setStretchMode(GridView.NO_STRETCH);  //禁止拉伸
			gv.setNumColumns(goodsList.size());  //关键：动态设置控件列数
			gv.setAdapter(adapter);
			ll_hot.addView(ll_gridView);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent=new Intent(mContext, GoodsDetailsActivity.class);
					Bundle bundle=new Bundle();
					bundle.putString("goodsId",goodsList.get(position).get("id").toString());
					// The flag is read from the string form of the value, so only "true" (any
					// case) yields true.
					bundle.putBoolean("isPromotions",Boolean.valueOf(goodsList.get(position).get("isPromotions").toString()));
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
		}
	}

	/**
	 * Builds the adapter list and column width for the personality tab; the parsed "LIST" is read
	 * but not used to add views.
	 */
	private void setPersonalityData(HashMap<String, Object> data) {
		adapters=new ArrayList<>();
		final ArrayList<HashMap<String,Object>> list =(ArrayList<HashMap<String, Object>>) data.get("LIST");
		cWidth=DensityUtil.dip2px(mContext,115);
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		MyLog.e("LabelFragment----onActivityResult", "LabelFragment----onActivityResult");
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Opens the screening screen with isLabelData set so that screen can tell it came from
		// this fragment.
		case R.id.ib_top_right://筛选
			intent = new Intent(mContext, FinderScreeningActivity.class);
			Bundle label_bundle = new Bundle();
			label_bundle.putBoolean("isLabelData", true);
			intent.putExtras(label_bundle);
			startActivity(intent);
			break;
		case R.id.tv_top_right:
			Intent intent =new Intent(mContext, FindScreenActivity.class);
			mContext.startActivity(intent);
			break;
            // Switches styling and visibility to the hot tab, then requests data only if none has
            // been stored yet.
            case R.id.rl_titleName_hot://人气
				tv_hot.setTextColor(getResources().getColor(R.color.word_green));
				tv_personality.setTextColor(getResources().getColor(R.color.white));
				rl_titleName_hot.setBackgroundResource(R.drawable.bg_title_btn_left_check);
				rl_titleName_personality.setBackgroundResource(R.drawable.bg_title_btn_right);
				ib_top_right.setVisibility(View.VISIBLE);
				tv_top_right.setVisibility(View.GONE);
				ll_hot.setVisibility(View.VISIBLE);
				ll_personality.setVisibility(View.GONE);
			if (hotHashMap ==null||hotHashMap.size()==0) {
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					isHot=true;
					startDataThread("http://shop.example/api/goods/type_list");
				} else {//网络不可用
					setNetVisable(ll_hot, R.string.please_click_screen,false, connectNet,true);
				}
			}
			break;
		// Mirror of the hot branch: the top-right text button replaces the image button, and the
		// personality data loads on first visit.
		case R.id.rl_titleName_personality://个性
			tv_hot.setTextColor(getResources().getColor(R.color.white));
			tv_personality.setTextColor(getResources().getColor(R.color.word_green));
			rl_titleName_hot.setBackgroundResource(R.drawable.bg_title_btn_left);
			rl_titleName_personality.setBackgroundResource(R.drawable.bg_title_btn_right_check);
			ib_top_right.setVisibility(View.GONE);
			tv_top_right.setVisibility(View.VISIBLE);
			ll_hot.setVisibility(View.GONE);
			ll_personality.setVisibility(View.VISIBLE);
			if (personalityHashMap ==null||personalityHashMap.size()==0) {
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					is_personality =true;
					startDataThread("http://shop.example/api/goods/type_commendList");
				} else {//网络不可用
					setNetVisable(ll_personality, R.string.please_click_screen,false, connectNet,true);
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 *开启线程
	 * **/
	public void startDataThread(String url) {
		// Both catches only print the stack trace, so a failed build sends no request and leaves
		// the in-flight flag set.
		try {
			JSONObject jo = new JSONObject();
			// The member id and device number go inside an encoded JSON payload rather than as
			// plain parameters.
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo",DeviceInfo.getInfo(getActivity()));
			MyLog.d(jo.toString());
			// The JSON is encoded with Des3 and then URL-encoded as UTF-8 so the result can travel
			// as the single "param" value.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<>();
			params.put("param", joDes);
			params.put("origin","2");
			params.put("version",DeviceInfo.getVersionName(mContext));
			// The request runs off the main thread; its result comes back as a Message to
			// myHandler.
			new Thread(new RequestRunnable(myHandler, url, mContext,params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs on the thread that created the fragment, so view updates here are on the UI thread.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed for every message type, success or error.
			dismissLoadingDialog();
			switch (msg.what) {
			case 17:
				// An empty body is dropped silently, with no message and no change to the flags.
				String data1 = msg.obj.toString();
				if (!TextUtils.isEmpty(data1)) {
					MyLog.d(data1);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data1);
					if (contentMap !=null) {
						// Only returnCode "0" applies data; any other code shows returnDesc when
						// present.
						if (("0").equals(contentMap.get("returnCode").toString())) {
							try{
								// A reply is treated as hot data only if a hot request is pending
								// and it contains typeList; otherwise it goes to the personality
								// branch if that flag is set.
								if (isHot && contentMap.containsKey("typeList")) {
									isHot = false;
									if (contentMap  !=null) {
										// putAll merges into the existing map, so the stored map
										// is non-empty afterwards and the tab will not request
										// again.
										hotHashMap.putAll(contentMap);
										setHotData(hotHashMap);
									}
									// The no-data state is shown only when both typeList and
									// projectList are empty.
									if(isEmptyList(hotHashMap.get("typeList")) && isEmptyList(hotHashMap.get("projectList"))){
										setNetVisable(ll_hot, R.string.no_data,true, connectNet,false);
									}else{
										setNetVisable(ll_hot, R.string.no_data,false, connectNet,false);
									}
								}else if (is_personality) {
									is_personality =false;
									if (contentMap  !=null) {
										personalityHashMap.putAll(contentMap);
										setPersonalityData(personalityHashMap);
									}
									// The personality tab shows the no-data state when its "LIST"
									// entry is empty.
									if(isEmptyList(personalityHashMap.get("LIST"))){
										setNetVisable(ll_personality, R.string.no_data,true, connectNet,false);
									}else{
										setNetVisable(ll_personality, R.string.no_data,false, connectNet,false);
									}
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null) {
								showMsg(desc);
							}
						}
					}else{//解析的数据为空
						showMsg(R.string.request_error_net);
					}
				}
				break;
			// Error messages clear both flags so a later reply is not routed to either tab and the
			// next tab click can retry.
			case 19:
				isHot = false;
				is_personality = false;
				showMsg(R.string.request_error_server);
				break;
			// Shows the string carried in msg.obj, as case 20 does.
			case 18:
				isHot = false;
				is_personality = false;
				String result = (String) msg.obj;
				showMsg(result);
				break;
			case 20:
				isHot = false;
				is_personality = false;
				String result_service=(String)msg.obj;
				showMsg(result_service);
				break;
			default:
				break;
			}
		}
	};
}
