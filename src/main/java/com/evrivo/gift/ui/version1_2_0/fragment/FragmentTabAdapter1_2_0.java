/*
 * Behaves exactly like FragmentTabAdapter; only the constructor is passed through, so every call
 * reaches the base class unchanged.
 */
package com.evrivo.gift.ui.version1_2_0.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evrivo.gift.ui.fragment.FragmentTabAdapter;

import java.util.List;

/**
 * 底部Tab切换：在容器里显示选中的Fragment，隐藏其它的；与 FragmentTabAdapter 相同
 */
public class FragmentTabAdapter1_2_0 extends FragmentTabAdapter {

	public FragmentTabAdapter1_2_0(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId) {
		super(fragmentActivity, fragments, fragmentContentId);
	}
}
