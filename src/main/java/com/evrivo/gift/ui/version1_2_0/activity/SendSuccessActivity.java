/*
 * Shows a result page after sending, paying, buying or exchanging, chosen from intent extras: tag
 * selects the text and image, then the isHelpWish, isBuy and exchangeCoins flags override them in
 * that order. The only way out is the 完成 button, which opens GiftHouseActivity for gift detail or
 * exchange results and otherwise finishes.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.GiftHouseActivity;

//发送
public class SendSuccessActivity extends BaseActivity {
	private TextView tv_successTxt,tv_send_status;
	private ImageView iv_successImg;
	//礼品活动标志
	private boolean isGiftDetails;
	//支付成功标识
	private boolean isHelpWish;
	//购买成功标识(2.0 WishPayActivity)
	private boolean isBuy;
	//礼物换礼豆成功标识(2.0 ExchangeCoinsActivity)
	private boolean exchangeCoins;
	//成功标志
	private int currentTag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_send_success);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		iv_back.setVisibility(View.GONE);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("完成");
		setTitleText("赠送成功");
		tv_successTxt = (TextView) findViewById(R.id.tv_successTxt);
		tv_send_status = (TextView) findViewById(R.id.tv_send_status);
		iv_successImg = (ImageView) findViewById(R.id.iv_successImg);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				// A missing tag reads as 0, which matches no branch, leaving the text empty and
				// the image as the layout set it.
				currentTag = bundle.getInt("tag");
				isGiftDetails = bundle.getBoolean("isGiftDetails", false);
				isHelpWish = bundle.getBoolean("isHelpWish", false);
				isBuy = bundle.getBoolean("isBuy", false);
				exchangeCoins = bundle.getBoolean("exchangeCoins", false);
				String txt = "";
				int imgId = 0;
				if(currentTag == 1){
					//礼物到达朋友宝箱
					txt = "礼物已经到达好友宝箱";
					imgId = R.drawable.icon_success_friends;
				}else if(currentTag == 2){
					//赠送连接分享成功，请耐心等待好友领取礼物
					txt = "赠送连接分享成功，请耐心等待好友领取礼物";
					imgId = R.drawable.icon_success_pt;
				}else if(currentTag == 3){
					//配送订单已生成，您的包裹整装待发~
					txt = "配送订单已生成，您的包裹整装待发~";
					imgId = R.drawable.icon_success_address;
				}
				tv_successTxt.setText(txt);
				if (imgId != 0) {
					iv_successImg.setImageResource(imgId);
				}
				// Checked after the tag, so it wins over it; isBuy only changes the wording when
				// isHelpWish is also set.
				if(isHelpWish){
					iv_successImg.setImageResource(R.drawable.icon_success_friends);
					tv_send_status.setText("支付成功");
					tv_successTxt.setVisibility(View.GONE);
					setTitleText("支付成功");
					if(isBuy){
						tv_send_status.setText("购买成功");
						setTitleText("购买成功");
					}
				}
				// Applied last, so it overrides both earlier blocks; e.g. tag 1 with exchangeCoins
				// and coinsNum 30 shows 兑换成功 and 获得 30.
				if(exchangeCoins){
					iv_successImg.setImageResource(R.drawable.icon_success_friends);
					tv_send_status.setText("兑换成功");
					tv_successTxt.setText("获得 " + bundle.getString("coinsNum"));
					setTitleText("兑换成功");
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_right:
			if(isGiftDetails || exchangeCoins){
				NextPage(GiftHouseActivity.class, true);
			}else if(isHelpWish){
				finish();
			}else{
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the page can only be left through 完成.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	
}
