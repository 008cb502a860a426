/*
 * Adds nothing to the version_2_0 GridViewAdapter; every behaviour comes from the superclass.
 */
package com.evrivo.gift.ui.version1_2_0.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 标签行的商品格子(图片、名称、价格),用在横向GridView上；与2.0版相同
 */
public class GridViewAdapter extends com.evrivo.gift.ui.version_2_0.adapter.GridViewAdapter {

	public GridViewAdapter(Context context, ArrayList<HashMap<String, Object>> goodsList) {
		super(context, goodsList);
	}
}
