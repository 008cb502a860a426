/*
 * Filter screen with two tabs. The personal-tuning tab shows one grid of labels per group, and
 * each grid starts with a "不限" entry. The like tab shows a grid of categories. Each tab loads its
 * data once through startDataThread. That method wraps the shared myHandler in a per-request
 * handler, which records which tab the request belonged to and clears that tab's loading flag
 * before the reply is parsed. Confirm reads each group's selected index from its adapter and opens
 * GoodsListActivity with the chosen label names and ids. Tapping a category opens the same list
 * with that category and the entered price range.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.version_2_0.adapter.JingTiaoGridViewAdapter;
import com.evrivo.gift.ui.version_2_0.adapter.XiXuanGridViewAdapter;
import com.evrivo.gift.ui.widget.PullableGridView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精调--筛选页面
 */
public class FindScreenActivity extends BaseActivity {

	private EditText et_price_start;
	private EditText et_price_end;
	private LinearLayout ll_table_jingTiao;
	private TextView ib_top_right;
	private RelativeLayout rl_jingTiao;
	private RelativeLayout rl_xiXuan;
	/**
	 * Which tab is showing. startDataThread also reads it to tag the request it sends.
	 */
	private boolean isJingTiao;
	private boolean isXiXuan;
	private TextView tv_jingTiao;
	private TextView tv_xiXuan;
	private TextView tv_jingTiao_line;
	private TextView tv_xiXuan_line;
	private LinearLayout ll_xiXuan;
	private RelativeLayout rl_bottom;
	private Button btn_confirm;
	private PullableGridView gv_pullable;
	private LinearLayout ll_searchTxt;
	private FrameLayout fl_xiXuan;

	private int cWidth;
	
	/**
	 * Backing list shared with xiXuanAdapter. Replies are appended to it, and it being empty means
	 * "not loaded yet".
	 */
	private ArrayList<HashMap<String, Object>> listData;
	
	private XiXuanGridViewAdapter xiXuanAdapter;
	
	/**
	 * Price bounds as typed. They stay empty strings when the fields are blank.
	 */
	private String downprice = "";
	private String upprice = "";
	
	/**
	 * One adapter per label group, in the same order as the response's LIST. Confirm depends on
	 * that index match.
	 */
	private ArrayList<JingTiaoGridViewAdapter> adapters;
	/**
	 * Holds the tuning response. Its emptiness decides whether switching to the tuning tab
	 * triggers a reload.
	 */
	private HashMap<String, Object> jingTiaoHashMap;
	/**
	 * Set by the wrapper handler right before dispatch, so myHandler parses the reply for the tab
	 * that made the request.
	 */
	private boolean isJingTiaoResponse;
	/**
	 * The two loading flags stop a second request for the same tab while one is pending.
	 */
	private boolean jingTiaoLoading;
	private boolean xiXuanLoading;
	/**
	 * Unlike the per-request wrapper, this handler does not update the loading flags. It only
	 * parses and shows results.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 17: {
					String data = msg.obj.toString();
					if (TextUtils.isEmpty(data)) {
						return;
					}
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if(contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							// Routes by the requesting tab, not by the tab currently visible, so
							// switching tabs mid-request still files the data in the right place.
							if(!isJingTiaoResponse) {
								if(contentMap != null) {
									ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
									// The new entries are appended, not replaced, and the grid is
									// then refreshed.
									listData.addAll(list);
									xiXuanAdapter.notifyDataSetChanged();
									
								}
							}else {
								if(contentMap != null) {
									// Merges the reply into the stored map, then builds one grid
									// per group from it.
									jingTiaoHashMap.putAll(contentMap);
									setJingTiaoData(jingTiaoHashMap);
								}
							}
						} else {
							if ((String) contentMap.get("returnDesc") != null) {
								showMsg((String) contentMap.get("returnDesc"));
							}
						}
					}else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
				case 18:
				{
					String failure = (String) msg.obj;
					showMsg(failure);
				}
					break;
				case 19:
					showMsg(R.string.request_error_server);
					break;
				case 20:
				{
					String net = (String) msg.obj;
					showMsg(net);
				}
					break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_find_screen);
	}

	@Override
	protected void setViewOrDate() {
		et_price_start = (EditText) findViewById(R.id.et_price_start);
		et_price_end = (EditText) findViewById(R.id.et_price_end);
		ll_table_jingTiao = (LinearLayout) findViewById(R.id.ll_table_jingTiao);
		ib_top_right = (TextView) findViewById(R.id.ib_top_right);
		rl_jingTiao = (RelativeLayout) findViewById(R.id.rl_jingTiao);
		rl_xiXuan = (RelativeLayout) findViewById(R.id.rl_xiXuan);
		tv_jingTiao = (TextView) findViewById(R.id.tv_jingTiao);
		tv_xiXuan = (TextView) findViewById(R.id.tv_xiXuan);
		tv_jingTiao_line = (TextView) findViewById(R.id.tv_jingTiao_line);
		tv_xiXuan_line = (TextView) findViewById(R.id.tv_xiXuan_line);
		ll_xiXuan = (LinearLayout) findViewById(R.id.ll_xiXuan);
		rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		gv_pullable = (PullableGridView) findViewById(R.id.gv_pullable);
		ll_searchTxt = (LinearLayout) findViewById(R.id.ll_searchTxt);
		
		listData = new ArrayList<HashMap<String,Object>>();
		
		ll_table_jingTiao.setOnClickListener(this);
		ib_top_right.setOnClickListener(this);
		rl_jingTiao.setOnClickListener(this);
		rl_xiXuan.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);
		ll_searchTxt.setOnClickListener(this);
		

		xiXuanAdapter = new XiXuanGridViewAdapter(mContext, listData);
		gv_pullable.setAdapter(xiXuanAdapter);
		gv_pullable.setOnItemClickListener(new AdapterView.OnItemClickListener() {//标签

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				bundle = new Bundle();
				// The price fields are read at tap time, so edits made after loading are included.
				downprice = et_price_start.getText().toString().trim();//最低价
				upprice = et_price_end.getText().toString().trim();//最高价
				String categoryId = (String) listData.get(position).get("id");
				bundle.putString("categoryId", categoryId);
				bundle.putBoolean("isLabelData", true);
				bundle.putString("downprice", downprice);
				bundle.putString("upprice", upprice);
				
				// Entering from a label means no search keyword, so an empty string is passed.
				bundle.putString("keyWords", "");//从特定标签进入产品列表，搜索关键字为空
				NextPage(GoodsListActivity.class, bundle, true);
			}

		});
		
		jingTiaoHashMap = new HashMap<String, Object>();
		// Loads the tuning tab first. isJingTiao is set before the call so startDataThread tags
		// the request as a tuning request.
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			isJingTiao = true;
			startDataThread("http://api.example/api/goods/type_commendList");//个性精调
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:
			// Confirm does nothing on the like tab, where the bottom bar holding it is hidden.
			if(isJingTiao) {//提交个性精调
				ArrayList<String> labels = new ArrayList<String>();
				ArrayList<String> labelIds = new ArrayList<String>();
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) jingTiaoHashMap.get("LIST");
				// Before the tuning data has arrived there is nothing to read, so the tap is
				// ignored.
				if (list == null || adapters == null) {
					break;
				}
				for(int i = 0; i < list.size(); i++) {
					// Rebuilds each group's list exactly as setJingTiaoData did, so selectIndex
					// points to the same entry. Example: children [A, B] become [不限, A, B]. Index
					// 2 picks B and its childId, index 0 ("不限") adds nothing, and -1 means no
					// choice was made.
					ArrayList<HashMap<String, Object>> childList = new ArrayList<HashMap<String,Object>>();
					String noLimit = "不限";
					HashMap<String, Object> noLimitMap = new HashMap<String, Object>();
					noLimitMap.put("childName", noLimit);
					childList.add(noLimitMap);
					childList.addAll((ArrayList<HashMap<String, Object>>) list.get(i).get("child"));
					JingTiaoGridViewAdapter adapter = adapters.get(i);
					int index = adapter.selectIndex;
					if(index != -1) {
						if(!"不限".equals(childList.get(index).get("childName").toString())) {
							labels.add(childList.get(index).get("childName").toString());
							labelIds.add(childList.get(index).get("childId").toString());
						}
					}
				}
				if(labels.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("nameList", labels);
					bundle.putStringArrayList("labelIds", labelIds);
					NextPage(GoodsListActivity.class, bundle, true);
				}else {
					// With no label chosen, the goods list opens without extras.
					NextPage(GoodsListActivity.class, true);
				}
			}
			break;
		case R.id.ib_top_right:
			finish();
			break;
		case R.id.rl_jingTiao://个性精调
			isJingTiao = true;
			isXiXuan = false;
			tv_jingTiao.setTextColor(getResources().getColor(R.color.word_green));
			tv_xiXuan.setTextColor(getResources().getColor(R.color.word_content));
			tv_jingTiao_line.setVisibility(View.VISIBLE);
			tv_xiXuan_line.setVisibility(View.INVISIBLE);
			ll_xiXuan.setVisibility(View.GONE);
			rl_bottom.setVisibility(View.VISIBLE);
			// Requests again only when no tuning request is pending and nothing has been stored
			// yet.
			if (!jingTiaoLoading && ((jingTiaoHashMap == null) || jingTiaoHashMap.size() == 0)) {
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					startDataThread("http://api.example/api/goods/type_commendList");//个性精调
				}
			}
			break;
		case R.id.rl_xiXuan://喜欢
			isXiXuan = true;
			isJingTiao = false;
			tv_jingTiao.setTextColor(getResources().getColor(R.color.word_content));
			tv_xiXuan.setTextColor(getResources().getColor(R.color.word_green));
			tv_jingTiao_line.setVisibility(View.INVISIBLE);
			tv_xiXuan_line.setVisibility(View.VISIBLE);
			ll_xiXuan.setVisibility(View.VISIBLE);
			rl_bottom.setVisibility(View.GONE);
			// The same rule for the like tab, checked against listData.
			if (!xiXuanLoading && ((listData == null) || listData.size() == 0)) {
				connectNet = DeviceInfo.CheckNetworkState(mContext);
				if (connectNet) {
					startDataThread("http://api.example/api/goods/goods_category_list");//喜欢
				}
			}
			break;
		case R.id.ll_searchTxt:
			NextPage(GoodsSearchActivity.class, false);
			break;
		default:
			break;
		}
	}
	
	//个性精调
	private void setJingTiaoData(HashMap<String, Object> data) {
		// A new adapter list is made each call. It is filled in the same order as LIST so that
		// confirm can match groups by index.
		adapters = new ArrayList<JingTiaoGridViewAdapter>();
		MyLog.i("--", data.toString());
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) data.get("LIST");
		cWidth = DensityUtil.dip2px(mContext, 115.0);
		for(int i = 0; i < list.size(); i++) {
			LinearLayout ll_gridView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_label_personality, null);
			GridView gv = (GridView) ll_gridView.findViewById(R.id.gv_pullable);
			TextView tv_labelName = (TextView) ll_gridView.findViewById(R.id.tv_labelName);
			tv_labelName.setText(list.get(i).get("name").toString());
			ArrayList<HashMap<String, Object>> childList = new ArrayList<HashMap<String,Object>>();
			// The "不限" entry always sits at index 0 of each group, ahead of the server's children.
			String noLimit = "不限";
			HashMap<String, Object> noLimitMap = new HashMap<String, Object>();
			noLimitMap.put("childName", noLimit);
			childList.add(noLimitMap);
			childList.addAll((ArrayList<HashMap<String, Object>>) list.get(i).get("child"));
			JingTiaoGridViewAdapter jingTiaoAdapter = new JingTiaoGridViewAdapter(mContext, childList);
			gv.setAdapter(jingTiaoAdapter);
			adapters.add(jingTiaoAdapter);
			
			ll_table_jingTiao.addView(ll_gridView);
		}
	}

	
	/**
	 * The payload has only memberId and deviceNo. The url alone decides which tab's data comes
	 * back.
	 */
	public void startDataThread(final String url) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			MyLog.d(jo.toString());
			// 使用3DES加密
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()),
					"utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// Captures the tab at send time, so a reply that arrives after the user switches tabs
			// still reaches the right branch.
			final boolean jingTiaoRequest = isJingTiao;
			// Created on the calling UI thread, so RequestRunnable's messages are handled there.
			Handler requestHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (jingTiaoRequest) {
						jingTiaoLoading = false;
					} else {
						xiXuanLoading = false;
					}
					isJingTiaoResponse = jingTiaoRequest;
					// Called directly rather than posted, so the parsing runs at once, after the
					// flags above are updated.
					myHandler.handleMessage(msg);
				}
			};
			// The flag is raised before the thread starts, so a quick second tap on the same tab
			// will not start a duplicate request.
			if (jingTiaoRequest) {
				jingTiaoLoading = true;
			} else {
				xiXuanLoading = true;
			}
			new Thread(new RequestRunnable(requestHandler,
					url, mContext, params)).start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
