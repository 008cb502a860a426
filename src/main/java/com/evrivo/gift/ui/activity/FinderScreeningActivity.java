/*
 * Lets the user choose goods filters (one category from a server-loaded list, or a favourites
 * toggle, or a promotions toggle), a price range and one of four sort orders, then passes them on
 * in a Bundle. setViewOrDate wires the views and restores earlier choices from the intent extras.
 * It then calls startDataThread, which posts the category request on a background thread. The
 * reply arrives in myHandler, which refills listData, the list GoodsCategoryAdapter also holds.
 * Two tab buttons swap between the filter panel and the sort list, and confirm either opens
 * GoodsListActivity or goes back through BackPage, depending on isLabelData.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.DensityUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;
import com.evrivo.gift.ui.version_2_0.activity.GoodsListActivity;
import com.evrivo.gift.ui.version_2_0.activity.GoodsSearchActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现 筛选页面
 */

public class FinderScreeningActivity extends BaseActivity {

	private EditText et_price_start;// 起始价格
	private EditText et_price_end;// 结束价格
	private Button btn_confirm;
	private Button btn_screening,// 筛选
			btn_sort;// 排序
	private ScrollView sv_screening;// 筛选
	private LinearLayout ll_sort;// 排序
	// 排序
	private ListView lv_sort;
	private SortAdapter sortAdapter;
	/**
	 * A 1-based index into array, or -1 when no sort is chosen; SortAdapter checks position ==
	 * sortTag - 1, so "销量最高" at position 0 is sortTag 1.
	 */
	private int sortTag = -1;
	private String[] array = { "销量最高", "人气最高", "价格由高到低", "价格由低到高" };

	/**
	 * Flags use 1 for selected and -1 for not; only the value 1 is ever tested, so a 0 read from a
	 * missing extra also counts as not selected.
	 */
	private int isPromotions = -1, isHot = -1, isNew = -1, isRecommend = -1,
			isPrivilege = -1;
	private String categoryId = "";// 二级分类id

	private String downprice = "";
	private String upprice = "";
	/**
	 * Same 1 / -1 convention, toggled by the favourites row rl_select_fav.
	 */
	private int isMine = -1;

	private ListView lv_category;// 分类
	private GoodsCategoryAdapter adapter;
	private ArrayList<HashMap<String, Object>> listData;
	
	private ImageView iv_fav, iv_act;
	
	private boolean isLabelData;// 是否标签数据源
	/**
	 * Sent as typeIds in the category request; when null or empty, typeIds is left out of the
	 * JSON.
	 */
	private ArrayList<String> labelIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_finder_screening);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setViewOrDate() {
		et_price_start = (EditText) this.findViewById(R.id.et_price_start);
		et_price_end = (EditText) this.findViewById(R.id.et_price_end);
		btn_confirm = (Button) this.findViewById(R.id.btn_confirm);
		btn_screening = (Button) this.findViewById(R.id.btn_screening);
		btn_sort = (Button) this.findViewById(R.id.btn_sort);
		sv_screening = (ScrollView) this.findViewById(R.id.sv_screening);
		ll_sort = (LinearLayout) this.findViewById(R.id.ll_sort);
		lv_category = (ListView) this.findViewById(R.id.lv_category);
		lv_sort = (ListView) this.findViewById(R.id.lv_sort);

		this.findViewById(R.id.rl_select_fav).setOnClickListener(this);
		this.findViewById(R.id.rl_select_act).setOnClickListener(this);
		iv_act = (ImageView)this.findViewById(R.id.iv_check_act);
		iv_fav = (ImageView)this.findViewById(R.id.iv_check_fav);
		
		// Tapping a row sets sortTag to position + 1, and tapping the checked row again resets it;
		// e.g. tapping position 2 gives sortTag 3, and a second tap finds 3 - 1 == 2 and sets -1.
		lv_sort.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 再次点击已选中的排序方式则取消选择
				if (sortTag - 1 != position) {
					sortTag = position + 1;
					sortAdapter.notifyDataSetChanged();
				} else {
					sortTag = -1;
					sortAdapter.notifyDataSetChanged();
				}

			}
		});

		btn_confirm.setOnClickListener(this);
		
		btn_screening.setOnClickListener(this);
		btn_sort.setOnClickListener(this);

		listData = new ArrayList<HashMap<String, Object>>();
		adapter = new GoodsCategoryAdapter(act, listData);
		lv_category.setAdapter(adapter);

		// A category tap toggles selection by id and clears favourites and promotions, so only one
		// of the three filters is kept at a time.
		lv_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String idString = listData.get(position).get("id").toString();
				if (!idString.equals(adapter.selectId)) {
					adapter.selectId = idString;
					adapter.notifyDataSetChanged();
				} else {
					adapter.selectId = "";
					adapter.notifyDataSetChanged();
				}
				isMine = -1;
				isPromotions = -1;
				iv_act.setVisibility(View.INVISIBLE);
				iv_fav.setVisibility(View.INVISIBLE);
			}
		});

		// Gaining focus opens GoodsSearchActivity rather than letting the user type on this
		// screen.
		this.findViewById(R.id.et_searchTxt).setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							MyLog.e("goods search hasfocus",
									"======hasfocus=====");
							NextPage(GoodsSearchActivity.class, true);
						}
					}
				});

		sortAdapter = new SortAdapter(act);
		lv_sort.setAdapter(sortAdapter);

		// getInt returns 0 for a missing key; for the flags that behaves like -1, and for sortTag
		// it matches no sort row.
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {

				labelIds = bundle.getStringArrayList("labelIds");
				isLabelData = bundle.getBoolean("isLabelData", false);

				upprice = bundle.getString("upprice");
				downprice = bundle.getString("downprice");

				categoryId = bundle.getString("categoryId");//分类
				// TextUtils.isEmpty also covers a null categoryId, in which case the adapter keeps
				// its default selectId.
				if (!TextUtils.isEmpty(categoryId)) {
					adapter.selectId = categoryId;
				}

				isMine = bundle.getInt("isMine");//喜欢的
				isPromotions = bundle.getInt("isPromotions");//活动
				
				sortTag = bundle.getInt("sortTag");
				
				if(isPromotions==1){
					iv_act.setVisibility(View.VISIBLE);
				}
				if (isMine == 1) {
					iv_fav.setVisibility(View.VISIBLE);
				}
			}
		}
		// The stored selection is applied before the list is fetched, so returned rows draw with
		// their checkmark already in place.
		startDataThread();

	}

	/**
	 * Builds JSON with member id and device info and passes its text through Des3.encode. It
	 * URL-encodes the result as UTF-8 and sends it as "param" with origin "2" and the version
	 * name. RequestRunnable runs on a new thread and reports back through myHandler.
	 */
	private void startDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			JSONArray ja = new JSONArray();
			if(labelIds!=null &&labelIds.size()>0){
				for (int i = 0; i < labelIds.size(); i++) {
					ja.put(labelIds.get(i));
				}
				jo.put("typeIds", ja);
			}

			MyLog.d(jo.toString());
			String joDes = Des3.encode(jo.toString());
			String joDesEnUrl = URLEncoder.encode(joDes, "utf-8");

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDesEnUrl);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// showDialog runs only after encoding succeeds; an exception above skips both the
			// dialog and the request, leaving nothing for myHandler to dismiss.
			showDialog();

			new Thread(new RequestRunnable(
					myHandler,
					"https://shop.example/api/goods/goods_category_list", mContext,
					params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismisDialog();
			switch (msg.what) {
			case 20:// 网络错误
				String net = (String) msg.obj;
				showMsg(net);
				break;
			case 18:// 服务器错误
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 17:// 成功
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						String result = contentMap.get("returnCode").toString();
						// Only returnCode "0" is read for a LIST; any other code shows returnDesc
						// when it is present.
						if ("0".equals(result)) {
							ArrayList<HashMap<String, Object>> resultList = (ArrayList<HashMap<String, Object>>) contentMap
									.get("LIST");
							if (listData != null) {
								// listData is the very list the adapter holds, so refilling it in
								// place and calling notifyDataSetChanged redraws the rows.
								listData.clear();
								listData.addAll(resultList);

								// Height is 50 dp times the row count; e.g. 6 categories give 300
								// dp converted to pixels, and an empty list gives 0.
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										DensityUtil.dip2px(mContext, listData
												.size() * 50));
								lv_category.setLayoutParams(lp);

								if (adapter == null) {
									adapter = new GoodsCategoryAdapter(act,
											listData);
									lv_category.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							}

						} else {

							String desc = (String) contentMap.get("returnDesc");
							if (desc != null)
								showMsg(desc);
						}
					} else {
						showMsg(R.string.request_error_server);
					}
				} else {
					showMsg(R.string.request_error_net);
				}
				break;
			case 19:// 服务器数据错误
				showMsg(R.string.error_server);
				break;

			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_confirm:

			// Confirm packs every choice into a fresh Bundle; keyWords is always empty, and
			// categoryId takes the adapter's selectId as it stands, whether or not a row was ever
			// picked.
			bundle = new Bundle();

			// 是否喜欢
			bundle.putInt("isMine", isMine);
			bundle.putInt("isPromotions", isPromotions);

			categoryId = adapter.selectId;
			bundle.putString("categoryId", categoryId);
			bundle.putInt("sortTag", sortTag);

			// Prices are the trimmed text of the two fields with no validation, so either may be
			// empty or non-numeric.
			downprice = et_price_start.getText().toString().trim();
			upprice = et_price_end.getText().toString().trim();

			bundle.putString("downprice", downprice);
			bundle.putString("upprice", upprice);

			bundle.putString("keyWords", "");

			// With label data the results open in GoodsListActivity; otherwise the bundle goes
			// back through BackPage with code 0.
			if(isLabelData){
				bundle.putBoolean("isLabelData", isLabelData);
				NextPage(GoodsListActivity.class, bundle, true);
			}else{
				BackPage(bundle, 0);
			}

			break;
		// The two tabs are exclusive: each highlights itself, clears the other's background and
		// text colour, and shows its own panel while hiding the other.
		case R.id.btn_screening:

			btn_screening.setBackgroundResource(R.drawable.icon_finder_choice_left_select);
			btn_sort.setBackgroundResource(0);

			sv_screening.setVisibility(View.VISIBLE);
			ll_sort.setVisibility(View.GONE);

			btn_sort.setTextColor(res.getColor(R.color.screening_font_zs));
			btn_screening.setTextColor(res.getColor(R.color.white));

			// 显示筛选

			break;
		case R.id.btn_sort:

			btn_screening.setBackgroundResource(0);
			btn_sort.setBackgroundResource(R.drawable.icon_finder_choice_right_select);

			sv_screening.setVisibility(View.GONE);
			ll_sort.setVisibility(View.VISIBLE);

			btn_sort.setTextColor(res.getColor(R.color.white));
			btn_screening.setTextColor(res.getColor(R.color.screening_font_zs));

			// Redraws the sort rows so the checkmark matches sortTag, which may have come from the
			// intent.
			sortAdapter.notifyDataSetChanged();
			// 显示排序

			break;
		// Favourites and promotions each toggle between 1 and -1, and any tap also clears the
		// other one and the category choice, so at most one of the three filters is active.
		case R.id.rl_select_fav:
			if (isMine == 1) {
				iv_fav.setVisibility(View.INVISIBLE);
				isMine = -1;
			} else {
				iv_fav.setVisibility(View.VISIBLE);
				isMine = 1;
			}
			
			isPromotions = -1;
			iv_act.setVisibility(View.INVISIBLE);
			adapter.selectId="";
			adapter.notifyDataSetChanged();
			break;
		case R.id.rl_select_act:
			if (isPromotions == 1) {
				iv_act.setVisibility(View.INVISIBLE);
				isPromotions = -1;
			} else {
				iv_act.setVisibility(View.VISIBLE);
				isPromotions = 1;
			}
			
			isMine = -1;
			iv_fav.setVisibility(View.INVISIBLE);
			adapter.selectId="";
			adapter.notifyDataSetChanged();
			
			break;
		}
	}

	/**
	 * Shares listData with the activity. selectId holds the id of the checked row; it starts as a
	 * single space so no id matches it, and becomes "" after a deselect or a favourites or
	 * promotions tap.
	 */
	private class GoodsCategoryAdapter extends GiftBaseAdapter {

		private ArrayList<HashMap<String, Object>> data;
		public String selectId = " ";

		public GoodsCategoryAdapter(BaseActivity act,
				ArrayList<HashMap<String, Object>> listData) {
			super(act);
			data = listData;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.item_goods_category_1, null);
				holder.iv_checkable = (ImageView) convertView
						.findViewById(R.id.iv_check);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.line = (ImageView) convertView
						.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Each row map needs "name" and "id" entries; a missing one gives null, and toString
			// on it throws.
			holder.tv_name.setText(data.get(position).get("name").toString());

			String id = data.get(position).get("id").toString();
			if (id.equals(selectId)) {
				holder.iv_checkable.setVisibility(View.VISIBLE);
			} else {
				holder.iv_checkable.setVisibility(View.INVISIBLE);
			}
			
			// 最后一项的分割线不留边距
			if(position==data.size()-1){
				holder.line.setPadding(0, 0, 0, 0);
			}else{
				holder.line.setPadding(DensityUtil.dip2px(act, 15), 0,
						DensityUtil.dip2px(act, 15), 0);
			}
			
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_checkable;
			private TextView tv_name;
			private ImageView line;
		}

	}

	/**
	 * Four-row adapter over array. It reads the checked row from the outer sortTag, so
	 * notifyDataSetChanged after changing sortTag is enough to redraw.
	 */
	private class SortAdapter extends GiftBaseAdapter {

		public SortAdapter(BaseActivity act) {
			super(act);
		}

		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.item_goods_category_1, null);
				holder.iv_checkable = (ImageView) convertView
						.findViewById(R.id.iv_check);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.line = (ImageView) convertView
						.findViewById(R.id.line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_name.setText(array[position]);

			if (position == sortTag - 1) {
				holder.iv_checkable.setVisibility(View.VISIBLE);
			} else {
				holder.iv_checkable.setVisibility(View.INVISIBLE);
			}
			
			// As in the category list, the last row's divider spans the full width while the
			// others are inset 15 dp on each side.
			if(position==array.length-1){
				holder.line.setPadding(0, 0, 0, 0);
			}else{
				holder.line.setPadding(DensityUtil.dip2px(act, 15), 0,
						DensityUtil.dip2px(act, 15), 0);
			}
			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_checkable;
			private ImageView line;
			private TextView tv_name;
		}

	}

}
