/*
 * Hosts the four bottom tabs and keeps the RadioButton array rbs in step with the
 * FragmentTabAdapter. A tap maps the button id to an index, chooseTabIndex switches the fragment
 * through the adapter, and selectBtn repaints the buttons. setViewOrDate builds the buttons, a
 * badge on the fourth button, a first-login guide overlay and the fragment list, whose order must
 * match rbs. Activity results go to whichever fragment is current, and the back key needs two
 * presses within two seconds to quit.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.fragment.FragmentTabAdapter;
import com.evrivo.gift.ui.fragment.MyFragment;
import com.evrivo.gift.ui.version_2_0.fragment.ContentFragment;
import com.evrivo.gift.ui.version_2_0.fragment.GoodGoodsFragment;
import com.evrivo.gift.ui.version_2_0.fragment.WantFragment;
import com.evrivo.gift.ui.version_2_0.widget.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: HomeActivity_2_0
 * @Description: 2.0主页面：推荐、发现、想要、我的
 */
public class HomeActivity_2_0 extends BaseActivity {
	/**
	 * Order is content, finding, wishlist, personal; the same index selects the fragment in
	 * tabAdapter, so both lists must stay aligned.
	 */
	private RadioButton[] rbs;
	/**
	 * Static, so the flag is shared by every instance of this activity and outlives any one of
	 * them; the first back press sets it and a timer clears it.
	 */
	private static Boolean isExit = false;
	private FragmentTabAdapter tabAdapter;
	private View v_app_course;
	/**
	 * Public so other classes can set the count on the fourth tab; it is anchored to rbs[3].
	 */
	public BadgeView badge_personal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_home);
	}

	@Override
	protected void setViewOrDate() {
		rbs = new RadioButton[] { (RadioButton) findViewById(R.id.rb_content), (RadioButton) findViewById(R.id.rb_finding),
				(RadioButton) findViewById(R.id.rb_wishlist), (RadioButton) findViewById(R.id.rb_personal) };
		for (RadioButton rb : rbs) {
			rb.setOnClickListener(this);
		}
		badge_personal = new BadgeView(this, rbs[3]);
		badge_personal.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		v_app_course = findViewById(R.id.v_app_course);
		v_app_course.setOnClickListener(this);
		// 首次登录显示使用引导
		if (Preferences.getBoolean(Preferences.Key.FIRSTLOGIN)) {
			// The guide shows while FIRSTLOGIN is true; tapping it in onClick hides it and writes
			// false, so it shows only until first dismissed.
			v_app_course.setVisibility(View.VISIBLE);
		}
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new ContentFragment());
		fragments.add(new GoodGoodsFragment());
		fragments.add(new WantFragment());
		fragments.add(new MyFragment());
		tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content);
		tabAdapter.init();
		// Only marks the first button; which fragment is shown at start is left to
		// tabAdapter.init().
		selectBtn(0);
	}

	/**
	 * super is not called, so the result goes only to the current fragment, and it is dropped when
	 * there is none.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 获得当前的Fragment,并调用intent
		Fragment fragment = tabAdapter.getCurrentFragment();
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, intent);
	}

	public Fragment getFragment(int index) {
		return tabAdapter.getFragment(index);
	}

	/**
	 * Keeps adapter and buttons in step; for an index outside 0..3, selectBtn leaves every button
	 * unchecked.
	 */
	public void chooseTabIndex(int index) {
		tabAdapter.checkedIndex(index);
		selectBtn(index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_app_course:
			v_app_course.setVisibility(View.GONE);
			Preferences.putBoolean(Preferences.Key.FIRSTLOGIN, false);
			break;
		case R.id.rb_content:
			chooseTabIndex(0);
			break;
		case R.id.rb_finding:
			chooseTabIndex(1);
			break;
		case R.id.rb_wishlist:
			chooseTabIndex(2);
			break;
		case R.id.rb_personal:
			chooseTabIndex(3);
			// 通知“我的”刷新角标
			Intent notify = new Intent(MyFragment.BROADCAST_ACTION);
			notify.putExtra("isBottomButton", true);
			// Sent after the tab switch so MyFragment can refresh its badge; the extra marks that
			// the bottom button was the source.
			sendBroadcast(notify);
			break;
		default:
			// Ids not handled here fall through to the base class.
			super.onClick(v);
			break;
		}
	}

	private void selectBtn(int tab) {
		for (int i = 0; i < rbs.length; i++) {
			// Example: tab 2 checks only rbs[2] and paints it word_green, while the other three
			// are unchecked and word_content.
			rbs[i].setChecked(i == tab);
			rbs[i].setTextColor(res.getColor(i == tab ? R.color.word_green : R.color.word_content));
		}
	}

	/**
	 * super.onKeyDown is not called for any key; back goes only to exitBy2Click, and every key
	 * returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}

	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		// Example: back presses at 0 ms and 1500 ms exit; at 0 ms and 2500 ms the timer has
		// cleared the flag, so the second press only shows the toast again.
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, R.string.double_click_to_exit, Toast.LENGTH_SHORT).show();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			finish();
			// Killing its own pid after finish ends the whole app process, not just this activity.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
