/*
 * Lets the user pick a province, then a city, then a district from ProvinceCityBusiness data shown
 * as a plain list. currentLevel tracks the step: each tap adds the chosen bean to selectList and
 * loads the next level. Back moves up a level and drops the last pick. When a district is chosen,
 * or a city has none, selectList is put in the bundle under data and passed to BackPage.
 */
package com.evrivo.gift.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrivo.gift.R;
import com.evrivo.gift.db.LabelValueBean;
import com.evrivo.gift.db.ProvinceCityBusiness;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Package com.evrivo.gift.ui.activity
 * @Description: 选择地区
 * 
 */
public class AreaPickActivity extends BaseActivity {
    private ListView lv_area;
    /**
     * 0 while showing provinces, 1 for cities, 2 for districts; raised after every tap and lowered
     * by goBack.
     */
    private int currentLevel;
    private ArrayList<LabelValueBean> data;
    /**
     * Picks in order: province, then city, then district.
     */
    private ArrayList<LabelValueBean> selectList;
    private String proviceId;
    private String cityId;
    private List<String> labelNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_area_pick);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        setTitleText("选择地区");
        lv_area = (ListView) findViewById(R.id.lv_area);
        currentLevel = 0;
        selectList = new ArrayList<LabelValueBean>();

        intent = getIntent();
        bundle = intent.getExtras();

        // Replaces the extras just read with an empty bundle, which later carries only the result.
        bundle = new Bundle();

        lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                String searchId = data.get(position).value;

                // The tapped bean is added before the switch, so at level 2 the district is
                // already in the list that is returned.
                selectList.add(data.get(position)) ;

                switch (currentLevel) {
                    case 0:
                        proviceId = searchId;
                        data = ProvinceCityBusiness.getAddressCity(mContext,
                                searchId);
                        setListAdapter(data);
                        break;
                    case 1:
                        cityId = searchId;
                        data = ProvinceCityBusiness.getAddressArea(mContext,
                                searchId);
                        // A city without districts returns at once with a blank third entry, so
                        // the result still holds three beans.
                        if (data == null || data.size() == 0) {
                            // No districts for this city: fill the third level with a blank entry
                            if (selectList.size() == 3) {
                                selectList.get(2).value = " ";
                                selectList.get(2).label = " ";
                            } else {
                                LabelValueBean bean = new LabelValueBean(" ",
                                        " ");
                                selectList.add(bean);
                            }
                            bundle.putSerializable("data", selectList);
                            BackPage(bundle, 0);
                        } else {
                           
                            setListAdapter(data);
                        }

                        break;
                    case 2:
                        
                        bundle.putSerializable("data", selectList);
                        BackPage(bundle, 0);

                        break;

                }
                // Also runs after BackPage, so the level moves past 2 once a result has been sent.
                currentLevel++;
            }
        });
        data = ProvinceCityBusiness.getAddressProvice(mContext);
        setListAdapter(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        // Back presses go through goBack; every key returns false.
        return false;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.iv_back) {
            goBack();
        }

    }

    /**
     * Reloads the list one level up and removes the pick made there; at level 0 it finishes the
     * activity. Cities are reloaded from proviceId, so that field must still hold the province
     * picked earlier.
     */
    private void goBack() {
        if (currentLevel == 0) {
            finish();
        } else if (currentLevel == 1) {
            data = ProvinceCityBusiness.getAddressProvice(mContext);
            setListAdapter(data);
            selectList.remove(selectList.size()-1);
            
        } else if (currentLevel == 2) {
            data = ProvinceCityBusiness.getAddressCity(mContext, proviceId);
            setListAdapter(data);
            selectList.remove(selectList.size()-1);
        }
        currentLevel--;
    }

    private void setListAdapter(List<LabelValueBean> data) {
        // Null data leaves the current list as it is. Otherwise labels are indented by four
        // spaces, and a new ArrayAdapter is built over the reused labelNames list.
        if (data != null) {
            if (labelNames == null) {
                labelNames = new ArrayList<String>();
            } else {
                labelNames.clear();
            }
            for (int i = 0; i < data.size(); i++) {
                LabelValueBean labelValue = data.get(i);
                labelNames.add("    " + labelValue.label);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_1, labelNames);

            lv_area.setAdapter(adapter);
        }
    }
}
