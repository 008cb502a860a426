/*
 * Shows the member's wallet: the raise amount, the gold coin count and how many vouchers can be
 * used. After the views are bound, startDataThread puts memberId and deviceNo into a JSON body,
 * encodes it, and hands it with origin and version to a RequestRunnable on a background thread.
 * The reply comes back as a Message to myHandler, which closes the progress dialog and then either
 * fills the three TextViews or shows an error. Tapping the coins row or the voucher row opens that
 * record screen.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TypeConversionTools;
import com.evrivo.gift.ui.version_2_0.activity.MyCoinsRecordActivity;
import com.evrivo.gift.ui.version_2_0.activity.MyDiscountCouponActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的账户
 * 
 */
public class MyAccountActivity extends BaseActivity
{
	private TextView tv_raise_amount,tv_gold_coins,tv_discount_coupon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init(R.layout.activity_my_account);
	}
	
	@Override
	protected void setViewOrDate()
	{
		setupBaseView();
		setTitleText("钱包");
		
		tv_raise_amount = (TextView) findViewById(R.id.tv_raise_amount);
		tv_gold_coins = (TextView) findViewById(R.id.tv_gold_coins);
		tv_discount_coupon = (TextView) findViewById(R.id.tv_discount_coupon);
		
		findViewById(R.id.rl_gold_coins).setOnClickListener(this);
		findViewById(R.id.rl_discount_coupon).setOnClickListener(this);
		
		// The request starts only when a network is available; otherwise only a message is shown,
		// and the three fields keep whatever the layout gives them.
		if (DeviceInfo.CheckNetworkState(mContext))
		{
			startDataThread();
		}
		else
		{
			showMsg(R.string.request_error_net);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.rl_gold_coins:
			NextPage(MyCoinsRecordActivity.class, false);
			
			break;
		case R.id.rl_discount_coupon:
			NextPage(MyDiscountCouponActivity.class, false);
			
			break;
		}
	}
	
	/**
	 * 获取钱包信息
	 */
	public void startDataThread()
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			
			MyLog.d(jo.toString());
			// The JSON text goes through Des3.encode and then UTF-8 URL encoding, so it can travel
			// as the single "param" value. Any exception here is caught below before showDialog
			// runs, so no dialog is left open.
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			
			showDialog();
			new Thread(new RequestRunnable(this.myHandler, "http://service.example/api/member/wallet", this.mContext, params)).start();
			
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
			// The dialog is closed before the switch, so every message closes it, including codes
			// that no case handles.
			dismisDialog();
			switch (msg.what)
			{
			case 17:
			{
				// 请求成功
				String data = msg.obj.toString();
				// An empty body falls through silently: the dialog is already closed and no
				// message is shown.
				if (!TextUtils.isEmpty(data))
				{
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null)
					{
						if ("0".equals(contentMap.get("returnCode").toString()))
						{
							String gold = contentMap.get("gold").toString();
							// multAmount is parsed as a double and shown through
							// TypeConversionTools.DoubleToString with a "￥ " prefix.
							double multAccount = Double.parseDouble(contentMap.get("multAmount").toString());
							
							tv_gold_coins.setText(gold);
							// The voucher count gets a fixed suffix, so a count of 3 shows as
							// "3张可用".
							tv_discount_coupon.setText(contentMap.get("memberCanUseVoucherCnt").toString() + "张可用");
							
							tv_raise_amount.setText("￥ " + TypeConversionTools.DoubleToString(multAccount));
						}
						else
						{
							// When returnCode is not "0", the user sees returnDesc only if the
							// server sent one; otherwise nothing is shown.
							String desc = (String) contentMap.get("returnDesc");
							if (desc != null)
							{
								showMsg(desc);
							}
						}
					}
					else
					{
						// A null parse result is reported to the user as a network error.
						showMsg(R.string.request_error_net);
					}
				}
			}
				break;
			case 18:
			{
				// 请求失败
				String failure = (String) msg.obj;
				showMsg(failure);
			}
				break;
			case 19:
			{
				// 服务器错误
				showMsg(R.string.request_error_server);
			}
				break;
			case 20:
			{
				// 网络异常
				String net = (String) msg.obj;
				showMsg(net);
			}
				break;
			}
		}
	};
}
