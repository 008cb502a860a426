/*
 * Lists the member's anniversaries by title in a pull-to-refresh list, one page at a time. pageNo
 * and isDropDown are shared state: onRefresh resets to page 1 and marks a pull-down, onLoadMore
 * moves to the next page, and both then call startDataThread, which sends memberId, deviceNo and
 * pageNo to a background RequestRunnable. myHandler reads the reply. On success it clears listData
 * for a refresh, appends each title and ends the gesture with 0. Every failure path ends the
 * gesture with 1 and, for a load-more, steps pageNo back so the same page is asked for again.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.widget.PullToRefreshLayout;
import com.evrivo.gift.ui.widget.PullableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的纪念日
 */
public class MyAnniversaryListActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener
{
	private PullableListView lv_pullable;
	private PullToRefreshLayout refreshLayout;
	/**
	 * Created on the first non-empty page. It wraps listData itself, so changes to listData appear
	 * after notifyDataSetChanged.
	 */
	private ArrayAdapter<String> adapter;
	
	private ArrayList<String> listData;
	
	/**
	 * True when the latest request came from a pull-down. It decides whether the handler clears
	 * the list and which finish call it makes. It starts false, so the first load from
	 * setViewOrDate is handled like a load-more.
	 */
	private boolean isDropDown;
	private int pageNo = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init(R.layout.activity_my_anniversarylist);
		
		listData = new ArrayList<String>();
	}
	
	@Override
	protected void setViewOrDate()
	{
		setupBaseView();
		setTitleText("我的纪念日");
		
		lv_pullable = (PullableListView) findViewById(R.id.lv_pullable);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		
		refreshLayout.setOnRefreshListener(this);
		
		lv_pullable.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes listData directly, because the adapter shows listData in the
				// same order.
				showMsg(listData.get(position));
			}
		});
		
		startDataThread();
	}
	
	private void startDataThread()
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			// pageNo is read here when the request is built, so onRefresh and onLoadMore must
			// change it before calling this method.
			jo.put("pageNo", pageNo);
			
			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			
			showDialog();
			new Thread(new RequestRunnable(this.myHandler, "http://service.example/api/commemorate/list", this.mContext, params)).start();
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			dismisDialog();
			switch (msg.what)
			{
			case 17:
			{
				// 请求成功
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data))
				{
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null)
					{
						if ("0".equals(contentMap.get("returnCode").toString()))
						{
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) contentMap.get("LIST");
							// A refresh drops the old rows before page 1 is appended. If page 1
							// comes back empty, the list ends up empty.
							if (isDropDown)
							{
								listData.clear();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							// A missing or empty LIST adds nothing but still counts as success, so
							// pageNo is not rolled back. For example, an empty page 3 leaves
							// pageNo at 3, and the next load-more asks for page 4.
							if (arrayList != null && arrayList.size() != 0)
							{
								
								// 添加数据
								ArrayList<String> list = new ArrayList<String>();
								for (int i = 0; i < arrayList.size(); i++)
								{
									// Only each entry's "title" is kept, cast to String.
									list.add((String) arrayList.get(i).get("title"));
								}
								listData.addAll(list);
								
								if (adapter == null)
								{
									adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, listData);
									lv_pullable.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							}
							
							// 0 表示成功
							if (isDropDown)
							{
								refreshLayout.refreshFinish(0);
							}
							else
							{
								refreshLayout.loadmoreFinish(0);
							}
							
						}
						else
						{
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null)
							{
								showMsg(desc);
							}
							finishFailed();
						}
					}
					else
					{
						showMsg("网络出现异常");
						finishFailed();
					}
				}
				
			}
				break;
			case 18:
			{
				// 请求失败
				String failure = (String) msg.obj;
				showMsg(failure);
				
				// 1 表示失败
				if (isDropDown)
				{
					refreshLayout.refreshFinish(1);
				}
				else
				{
					// This undoes the increment from onLoadMore. For example, if the load of page
					// 2 fails, pageNo goes back to 1, so the next load-more asks for page 2 again.
					pageNo--;
					refreshLayout.loadmoreFinish(1);
				}
			}
				break;
			case 19:
			{
				// 服务器错误
				showMsg(R.string.request_error_server);
				
				if (isDropDown)
				{
					refreshLayout.refreshFinish(1);
				}
				else
				{
					pageNo--;
					refreshLayout.loadmoreFinish(1);
				}
			}
				break;
			case 20:
			{
				// 网络异常
				String net = (String) msg.obj;
				showMsg(net);
				
				if (isDropDown)
				{
					refreshLayout.refreshFinish(1);
				}
				else
				{
					pageNo--;
					refreshLayout.loadmoreFinish(1);
				}
			}
				break;
			}
		}
	};
	
	/**
	 * Does the same as the inline branches of codes 18 to 20. It is used when returnCode is not
	 * "0" or the parse result is null.
	 */
	private void finishFailed()
	{
		if (isDropDown)
		{
			refreshLayout.refreshFinish(1);
		}
		else
		{
			pageNo--;
			refreshLayout.loadmoreFinish(1);
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
	{
		// Resetting to page 1 and setting the flag together makes the handler replace the list
		// rather than append to it.
		pageNo = 1;
		isDropDown = true;
		startDataThread();
	}
	
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
	{
		// The page is advanced before the request, and the handler steps it back if the load
		// fails.
		pageNo++;
		isDropDown = false;
		startDataThread();
	}
	
}
