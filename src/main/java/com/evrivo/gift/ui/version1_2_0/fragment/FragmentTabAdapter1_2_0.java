package com.evrivo.gift.ui.version1_2_0.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * 底部Tab切换：在容器里显示选中的Fragment，隐藏其它的
 */
public class FragmentTabAdapter1_2_0 {
	private List<Fragment> fragments;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	private int currentTab;

	public FragmentTabAdapter1_2_0(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId) {
		this.fragmentActivity = fragmentActivity;
		this.fragments = fragments;
		this.fragmentContentId = fragmentContentId;
	}

	/**
	 * 显示第一个Fragment
	 */
	public void init() {
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.add(fragmentContentId, fragments.get(0));
		ft.show(fragments.get(0));
		ft.commitAllowingStateLoss();
		currentTab = 0;
	}

	/**
	 * 切换到第index个Fragment
	 */
	public void checkedIndex(int index) {
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (i == index) {
				if (!fragment.isAdded()) {
					ft.add(fragmentContentId, fragment);
				}
				ft.show(fragment);
			} else if (fragment.isAdded()) {
				ft.hide(fragment);
			}
		}
		ft.commitAllowingStateLoss();
		currentTab = index;
	}

	public Fragment getFragment(int index) {
		return fragments.get(index);
	}
}
