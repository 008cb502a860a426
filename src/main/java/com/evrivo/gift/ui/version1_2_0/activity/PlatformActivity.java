/*
 * Lets the user pick one of four sharing platforms, WeChat, QQ, SMS or email, and returns the
 * choice as the integer "platformTag". The tag received in the extras marks the current choice on
 * entry. A tap on any row moves the check mark to that row and returns at once through BackPage
 * with code 153.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

/**
 * 选择平台
 */

public class PlatformActivity extends BaseActivity {
    private ImageView iv_select_wx;
    private ImageView iv_select_sms;
    private ImageView iv_select_email;
    private ImageView iv_select_qq;

    /**
     * Holds 1 for WeChat, 2 for SMS, 3 for email and 4 for QQ; it is 0 when the incoming extra is
     * missing, because getInt defaults to 0.
     */
    private int selectTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_platform);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("选择平台");
        findViewById(R.id.rl_select_wx).setOnClickListener(this);
        findViewById(R.id.rl_select_qq).setOnClickListener(this);
        findViewById(R.id.rl_select_sms).setOnClickListener(this);
        findViewById(R.id.rl_select_email).setOnClickListener(this);
        iv_select_wx = (ImageView) findViewById(R.id.iv_select_wx);
        iv_select_sms = (ImageView) findViewById(R.id.iv_select_sms);
        iv_select_email = (ImageView) findViewById(R.id.iv_select_email);
        iv_select_qq = (ImageView) findViewById(R.id.iv_select_qq);

        intent = getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            selectTag = bundle.getInt("platformTag");
            // Marks the platform passed in by the caller before the user taps anything.
            setVisible();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A fresh bundle is made for each click, so the result carries only "platformTag".
        bundle = new Bundle();
        switch (v.getId()) {
            case R.id.rl_select_wx:// 微信
                // Each case sets the tag, refreshes the check marks and then returns; QQ is 4 even
                // though its row is handled second.
                selectTag = 1;
                setVisible();
                bundle.putInt("platformTag", selectTag);
                BackPage(bundle, 153);
                break;
            case R.id.rl_select_qq:// qq
                selectTag = 4;
                setVisible();
                bundle.putInt("platformTag", selectTag);
                BackPage(bundle, 153);
                break;
            case R.id.rl_select_sms:// 短信
                selectTag = 2;
                setVisible();
                bundle.putInt("platformTag", selectTag);
                BackPage(bundle, 153);
                break;
            case R.id.rl_select_email:// 邮件
                selectTag = 3;
                setVisible();
                bundle.putInt("platformTag", selectTag);
                BackPage(bundle, 153);
                break;
            default:
                break;
        }
    }

    /**
     * Shows only the check mark whose tag matches selectTag and hides the other three; any other
     * value, such as 0, leaves all four as the layout set them.
     */
    private void setVisible() {
        switch (selectTag) {
            case 1:// 设置微信显示,其余三个不显示
                iv_select_wx.setVisibility(View.VISIBLE);
                iv_select_sms.setVisibility(View.GONE);
                iv_select_email.setVisibility(View.GONE);
                iv_select_qq.setVisibility(View.GONE);
                break;
            case 2:// 设置短信显示,其余三个不显示
                iv_select_wx.setVisibility(View.GONE);
                iv_select_sms.setVisibility(View.VISIBLE);
                iv_select_email.setVisibility(View.GONE);
                iv_select_qq.setVisibility(View.GONE);
                break;
            case 3:// 设置邮件显示,其余三个不显示
                iv_select_wx.setVisibility(View.GONE);
                iv_select_sms.setVisibility(View.GONE);
                iv_select_qq.setVisibility(View.GONE);
                iv_select_email.setVisibility(View.VISIBLE);
                break;
            case 4:// 设置qq显示,其余三个不显示
                iv_select_wx.setVisibility(View.GONE);
                iv_select_sms.setVisibility(View.GONE);
                iv_select_email.setVisibility(View.GONE);
                iv_select_qq.setVisibility(View.VISIBLE);
                break;
        }
    }

}
