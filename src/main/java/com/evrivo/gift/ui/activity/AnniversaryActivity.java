/*
 * Shows the anniversary screen: onCreate passes its layout to init, and setViewOrDate only sets up
 * the base views and the title.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;

import com.evrivo.gift.R;

/**
 * 
 * @Description: 纪念日
 * 
 */
public class AnniversaryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_anniversary);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("纪念日");
    }
}
