/*
 * Builds a two-tab label screen: one tab shows hot label rows with sideways-scrolling goods grids,
 * and the other shows personality label groups where one tag per group can be picked. Opening the
 * fragment, or opening an empty tab, posts a request through startDataThread. RequestRunnable then
 * runs on a worker thread and replies through myHandler. The isHot and is_personality flags tell
 * the handler which tab the reply belongs to. Successful replies are merged into hotHashMap or
 * personalityHashMap and rendered by setHotData or setPersonalityData. A non-empty cache stops a
 * later tab click from requesting again.
 */
package com.evrivo.gift.ui.version1_2_0.fragment;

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
import com.evrivo.gift.ui.version1_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version1_2_0.adapter.GridViewAdapter;
import com.evrivo.gift.ui.version1_2_0.adapter.PersonalityGridViewAdapter;
import com.evrivo.gift.ui.version1_2_0.adapter.SpecialGridViewAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelFragment extends BaseFragment {
	private ImageButton ib_top_right;
	private TextView tv_top_right, tv_personality, tv_hot;
	private LinearLayout ll_hot, ll_personality;
	/**
	 * Parsed replies for each tab. An empty map means that tab has no usable data yet, so
	 * selecting the tab fetches it again.
	 */
	private HashMap<String, Object> hotHashMap, personalityHashMap;
	/**
	 * One adapter per group in personalityHashMap's LIST, in the same order, so onClick can match
	 * adapters.get(i) to list.get(i).
	 */
	private ArrayList<PersonalityGridViewAdapter> adapters;
	/**
	 * At most one flag is set when a request starts. The handler clears it on every reply so the
	 * response goes to a single tab.
	 */
	private boolean isHot, is_personality;
	/**
	 * cWidth is shared by both builders and reassigned before each grid is laid out.
	 */
	private int cWidth, hSpacing;//标签
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds the fragment. That lets the handler touch views directly.
	 */
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Runs before the switch, so every reply code closes the loading dialog.
			dismissLoadingDialog();
			switch (msg.what) {
				case 17:
					String data = msg.obj.toString();
					if (!TextUtils.isEmpty(data)) {
						MyLog.d(data);
						HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
						if (contentMap != null) {
							// A returnCode of "0" means success. Any other value shows returnDesc
							// when the server sent one.
							if ("0".equals(contentMap.get("returnCode").toString())) {
								try {
									// The hot branch also needs a typeList key. A reply without it
									// falls through to the personality check.
									if (isHot && contentMap.containsKey("typeList")) {
										isHot = false;
										if (contentMap.get("typeList") != null) {
											// The cache is filled only when typeList is non-null.
											// Otherwise hotHashMap stays empty, and the next
											// hot-tab click requests again.
											hotHashMap.putAll(contentMap);
											setHotData(hotHashMap);
										}
										// The hot tab counts as empty only when both typeList and
										// projectList are empty.
										if (isEmptyList(hotHashMap.get("typeList")) && isEmptyList(hotHashMap.get("projectList"))) {
											setNetVisable(ll_hot, R.string.no_data, true, connectNet, false);
										} else {
											setNetVisable(ll_hot, R.string.no_data, false, connectNet, false);
										}

									} else if (is_personality) {
										is_personality = false;
										// Same pattern as the hot branch: the personality reply is
										// cached only when it carries a LIST.
										if (contentMap.get("LIST") != null) {
											personalityHashMap.putAll(contentMap);
											setPersonalityData(personalityHashMap);
										}
										if (isEmptyList(personalityHashMap.get("LIST"))) {
											setNetVisable(ll_personality, R.string.no_data, true, connectNet, false);
										} else {
											setNetVisable(ll_personality, R.string.no_data, false, connectNet, false);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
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
					// Codes 18, 19 and 20 clear both flags, so a later request can set its own
					// flag fresh. Codes 18 and 20 show the text from msg.obj, and code 19 shows a
					// fixed string.
					isHot = false;
					is_personality = false;
					String failure = (String) msg.obj;
					showMsg(failure);
					break;
				case 20:
					isHot = false;
					is_personality = false;
					String net = (String) msg.obj;
					showMsg(net);
					break;
				case 19:
					isHot = false;
					is_personality = false;
					showMsg(R.string.request_error_server);
					break;
			}
		}
	};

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
		// Runs here, not in onCreateView, because findViewById needs fragmentView to be already
		// inflated.
		initViewOrData();
	}

	private void initViewOrData() {
		ib_top_right = (ImageButton) findViewById(R.id.ib_top_right);
		tv_top_right = (TextView) findViewById(R.id.tv_top_right);
		ll_hot = (LinearLayout) findViewById(R.id.ll_hot);
		ll_personality = (LinearLayout) findViewById(R.id.ll_personality);
		tv_personality = (TextView) findViewById(R.id.tv_titleName_personality);
		tv_hot = (TextView) findViewById(R.id.tv_titleName_hot);
		hotHashMap = new HashMap<>();
		personalityHashMap = new HashMap<>();
		findViewById(R.id.rl_titleName_hot).setOnClickListener(this);
		findViewById(R.id.rl_titleName_personality).setOnClickListener(this);
		ib_top_right.setOnClickListener(this);
		tv_top_right.setOnClickListener(this);
		// The hot tab starts selected, so only the personality title starts greyed.
		tv_personality.setTextColor(getResources().getColor(R.color.font_title_gary));//热门找手礼初始化
		//热门标签数据
		connectNet = DeviceInfo.CheckNetworkState(mContext);
		if (connectNet) {
			isHot = true;
			startDataThread("http://shop.example/api/goods/type_list");
		} else {
			setNetVisable(ll_hot, R.string.please_click_screen, false, connectNet, true);
		}
	}

	//加载标签数据适配
	@SuppressWarnings("unchecked")
	private void setHotData(HashMap<String, Object> hashMap) {
		/**
		 *  热门找手礼标签
		 */
		ArrayList<HashMap<String, Object>> projectList = (ArrayList<HashMap<String, Object>>) hashMap.get("projectList");
		// The project strip uses only the children of the first project. Each child becomes one
		// column of a single-row grid.
		if (projectList != null && projectList.size() > 0) {
			cWidth = DensityUtil.dip2px(mContext, 230);
			LinearLayout ll_gridView_project = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.adapter_lable_project, null);
			GridView gv_project = (GridView) ll_gridView_project.findViewById(R.id.gv_project);
			ArrayList<HashMap<String, Object>> childList = (ArrayList<HashMap<String, Object>>) projectList.get(0)
					.get(
							"child");
			SpecialGridViewAdapter childAdapter = new SpecialGridViewAdapter(mContext, childList);
			// The grid width is the child count times the column width less 10. For 3 children
			// with cWidth 400, the width is 3 × 390 = 1170. With columns equal to the child count,
			// this keeps the row from wrapping.
			LinearLayout.LayoutParams params_project = new LinearLayout.LayoutParams(
					childList.size() * (cWidth - 10), LinearLayout.LayoutParams.WRAP_CONTENT);
			gv_project.setLayoutParams(params_project); // 设置GirdView布局参数,横向布局的关键
			gv_project.setColumnWidth(cWidth); // 设置列表项宽
			// A negative spacing pulls neighbouring columns together so they overlap slightly.
			gv_project.setHorizontalSpacing(DensityUtil.dip2px(mContext, -10)); // 设置列表项水平间距
			gv_project.setStretchMode(GridView.NO_STRETCH);
			gv_project.setNumColumns(childList.size()); // 设置列数量=列表集合数
			gv_project.setAdapter(childAdapter);
			ll_hot.addView(ll_gridView_project);
		}
		/**
		 *  热门标签
		 */
		ArrayList<HashMap<String, Object>> typeList = (ArrayList<HashMap<String, Object>>) hashMap.get("typeList");
		// Every label in typeList gets its own title, a "more" link and a one-row goods grid.
		cWidth = DensityUtil.dip2px(mContext, 120);
		for (int i = 0; i < typeList.size(); i++) {
			LinearLayout ll_gridView = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.adapter_item_label, null);
			GridView gv = (GridView) ll_gridView.findViewById(R.id.gv_goods);
			TextView tv_labelName = (TextView) ll_gridView.findViewById(R.id.tv_labelName);
			// Copied into final locals so the click listener below can capture this row's name and
			// id.
			final String labelName = typeList.get(i).get("name").toString();
			final String labelId = typeList.get(i).get("id").toString();
			tv_labelName.setText(labelName);
			ll_gridView.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, GoodsListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", labelName);
					bundle.putString("labelId", labelId);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
			// Declared final so the item listener can resolve the tapped position against this
			// label's own goods list.
			final ArrayList<HashMap<String, Object>> goodsList = (ArrayList<HashMap<String, Object>>) typeList.get(i).get("goodsList");
			GridViewAdapter goodsAdapter = new GridViewAdapter(mContext, goodsList);
			// Same width rule as the project strip, with 5 taken off instead of 10. For example, 4
			// goods at cWidth 240 gives 4 × 235 = 940.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					goodsList.size() * (cWidth - 5), LinearLayout.LayoutParams.WRAP_CONTENT);
			gv.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
			gv.setColumnWidth(cWidth); // 设置列表项宽
			gv.setHorizontalSpacing(DensityUtil.dip2px(mContext, -5)); // 设置列表项水平间距
			gv.setStretchMode(GridView.NO_STRETCH);
			gv.setNumColumns(goodsList.size()); // 设置列数量=列表集合数
			gv.setAdapter(goodsAdapter);
			ll_hot.addView(ll_gridView);
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Intent intent = new Intent(mContext, GoodsDetailsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("goodsId", goodsList.get(position).get("id").toString());
					// isPromotions is read as text and parsed. Any value other than "true",
					// ignoring case, gives false.
					bundle.putBoolean("isPromotions", Boolean.valueOf(goodsList.get(position).get("isPromotions").toString()));
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
		}
	}

	/**
	 * 个性标签适配
	 */
	@SuppressWarnings("unchecked")
	private void setPersonalityData(HashMap<String, Object> dataMap) {
		// A new list for each call, so its indices line up with the LIST being rendered now.
		adapters = new ArrayList<>();
		ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) dataMap.get("LIST");
		cWidth = DensityUtil.dip2px(mContext, 115);
		for (int i = 0; i < list.size(); i++) {
			LinearLayout ll_gridView = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.layout_label_personality, null);
			GridView gv = (GridView) ll_gridView.findViewById(R.id.gv_label);
			TextView tv_labelName = (TextView) ll_gridView.findViewById(R.id.tv_labelName);
			tv_labelName.setText(list.get(i).get("name").toString());
			ArrayList<HashMap<String, Object>> childList = (ArrayList<HashMap<String, Object>>) list.get(i).get(
					"child");
			PersonalityGridViewAdapter goodsAdapter = new PersonalityGridViewAdapter(mContext, childList);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childList.size() * (cWidth - 25),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			gv.setLayoutParams(params);
			gv.setColumnWidth(cWidth);
			// Here the spacing is given straight in pixels, while the other grids pass it through
			// dip2px.
			gv.setHorizontalSpacing(-25);
			gv.setStretchMode(GridView.NO_STRETCH);
			gv.setNumColumns(childList.size());
			gv.setAdapter(goodsAdapter);
			adapters.add(goodsAdapter);
			ll_personality.addView(ll_gridView);
		}
	}

	/**
	 * The two title bars switch tabs. The image button opens the filter screen. The text button
	 * collects one selected tag from each personality group.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ib_top_right://筛选按钮
				intent = new Intent(mContext, FinderScreeningActivity.class);
				Bundle label_bundle = new Bundle();
				label_bundle.putBoolean("isLabelData", true);
				intent.putExtras(label_bundle);
				startActivity(intent);
				break;
			case R.id.tv_top_right://查找按钮
				ArrayList<String> labels = new ArrayList<>();
				ArrayList<String> labelIds = new ArrayList<>();
				// Group i uses adapters.get(i), and its selectIndex picks a child. A value of -1
				// means no pick. For indices 2, -1 and 0, two names and two ids are sent.
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) personalityHashMap.get("LIST");
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						ArrayList<HashMap<String, Object>> childList = (ArrayList<HashMap<String, Object>>) list.get(i).get("child");
						PersonalityGridViewAdapter adapter = adapters.get(i);
						int index = adapter.selectIndex;
						if (index != -1) {
							labels.add(childList.get(index).get("childName").toString());
							labelIds.add(childList.get(index).get("childId").toString());
						}
					}
				}
				// The goods list opens only when at least one tag was chosen. Otherwise a prompt
				// is shown.
				if (labels.size() > 0) {
					Intent intent = new Intent(mContext, GoodsListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("nameList", labels);
					bundle.putStringArrayList("labelIds", labelIds);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				} else {
					showMsg("请选择个性标签!");
				}
				break;
			case R.id.rl_titleName_hot://热门找手礼标签
				// Shows the hot panel and its filter button, and hides the personality panel and
				// its search text.
				tv_hot.setTextColor(getResources().getColor(R.color.white));
				tv_personality.setTextColor(getResources().getColor(R.color.font_title_gary));
				ib_top_right.setVisibility(View.VISIBLE);
				tv_top_right.setVisibility(View.GONE);
				ll_hot.setVisibility(View.VISIBLE);
				ll_personality.setVisibility(View.GONE);
				// Requests only while the cache is empty, so the first successful load is kept.
				if (hotHashMap == null || hotHashMap.size() == 0) {//第一次请求数据
					//热门标签数据
					connectNet = DeviceInfo.CheckNetworkState(mContext);
					if (connectNet) {
						isHot = true;
						startDataThread("http://shop.example/api/goods/type_list");
					} else {
						setNetVisable(ll_hot, R.string.please_click_screen, false, connectNet, true);
					}
				}
				break;
			case R.id.rl_titleName_personality://个性标签
				tv_hot.setTextColor(getResources().getColor(R.color.font_title_gary));
				tv_personality.setTextColor(getResources().getColor(R.color.white));
				ib_top_right.setVisibility(View.GONE);
				tv_top_right.setVisibility(View.VISIBLE);
				ll_hot.setVisibility(View.GONE);
				ll_personality.setVisibility(View.VISIBLE);
				// Mirrors the hot-tab case but uses is_personality and the commend list endpoint.
				if (personalityHashMap == null || personalityHashMap.size() == 0) {//第一次请求数据
					//个性标签数据
					connectNet = DeviceInfo.CheckNetworkState(mContext);
					if (connectNet) {
						is_personality = true;
						startDataThread("http://shop.example/api/goods/type_commendList");
					} else {
						setNetVisable(ll_personality, R.string.please_click_screen, false, connectNet, true);
					}
				}
				break;
		}
	}

	/**
	 * 连接网络获取数据信息
	 */
	public void startDataThread(String url) {
		try {
			JSONObject jo = new JSONObject();
			// The member id and device number travel as JSON. That JSON is Des3-encoded, then
			// URL-encoded as UTF-8 into the param field.
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(getActivity()));
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// The network call runs off the calling thread. If JSON building or encoding throws,
			// no thread starts and no message is sent.
			Thread thread = new Thread(
					new RequestRunnable(myHandler, url, mContext, params));
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
