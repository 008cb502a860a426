/*
 * Collects a keyword and opens the goods list in search mode. Both the search button (through
 * onClick) and the keyboard's search action call search(), which trims the input and rejects an
 * empty result with a prompt. Otherwise it passes "isSearch" true and the keyword in a Bundle to
 * GoodsListActivity.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivo.gift.R;
import com.evrivo.gift.ui.activity.BaseActivity;

/**
 * 商品搜索：输入关键字，到列表显示搜索结果
 */
public class GoodsSearchActivity extends BaseActivity {

	/**
	 * Bound in setViewOrDate, and search() reads it, so a search cannot run before the views are
	 * set up.
	 */
	private EditText et_searchTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_goods_search);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("搜索");
		et_searchTxt = (EditText) findViewById(R.id.et_searchTxt);
		findViewById(R.id.btn_search).setOnClickListener(this);
		et_searchTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME search action is consumed; returning false for any other action
				// leaves it to its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// super runs first so the base class still handles clicks on its own views.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_search:
			search();
			break;
		default:
			break;
		}
	}

	private void search() {
		// Trimming makes input of only spaces count as empty, so it gets the prompt instead of a
		// search.
		String keyWords = et_searchTxt.getText().toString().trim();
		if (TextUtils.isEmpty(keyWords)) {
			showMsg("请输入搜索内容");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSearch", true);
		bundle.putString("keyWords", keyWords);
		NextPage(GoodsListActivity.class, bundle, true);
	}
}
