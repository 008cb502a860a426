/*
 * Drives the delivery-address screens under Robolectric against the stub server, checking both the
 * rows the screens render and the store's "addresses" table. Before each test a new member is
 * inserted and made the app's member, so no earlier test's addresses show up. Screens started for
 * a result are opened by hand from the recorded intent. Their result is then handed back with
 * receiveResult, so the caller's result handling runs without a real activity stack. Replies to
 * requests arrive through the main looper, which is why waitFor follows each action that reaches
 * the server.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.gift.db.DBUtils;
import com.evrivo.gift.db.LabelValueBean;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.AddAddressActivity;
import com.evrivo.gift.ui.activity.AddressActivity;
import com.evrivo.gift.ui.activity.AreaPickActivity;
import com.evrivo.gift.ui.activity.DistributionActivity;
import com.evrivo.gift.ui.activity.PersonalCenterActivity;
import com.evrivo.gift.ui.version_2_0.activity.AddressSelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Delivery addresses: the list from the profile screen, adding (area picker), deleting, and choosing one at gift shipping. */
public class AddressTest extends AppTestBase {

	/**
	 * Id of the member inserted for the current test; store queries filter on it, and address
	 * writes it as memberId.
	 */
	private String me;

	@Before
	public void freshMemberAndAreaDatabase() {
		// a member of this test's own, so no other test's addresses are in the way
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// The number grows with the members table: with 5 members stored it is "137" + 10000005 =
		// "13710000005", so successive tests insert different mobiles.
		m.put("mobile", "137" + (10000000 + StubServer.store().table("members").size()));
		m.put("nickName", "地址");
		me = StubServer.store().insert("members", m).get("id").toString();
		Preferences.putString(Preferences.Key.MEMBERID, me);
		// Clears the area database singleton with storage mounted, so the picker opens a new
		// database rather than one an earlier test closed.
		mountStorageAndResetAreaDatabase();
	}

	@Test
	public void profileOpensAddressesAddTwoThenDeleteOne() {
		PersonalCenterActivity pc = open(PersonalCenterActivity.class, new Intent());
		pc.findViewById(R.id.rl_address).performClick();
		// Built through a controller rather than open, so add can pause this list before each form
		// and resume it afterwards.
		ActivityController<AddressActivity> c = Robolectric.buildActivity(AddressActivity.class, next(pc, AddressActivity.class)).setup();
		AddressActivity list = c.get();
		ListView lv = (ListView) list.findViewById(R.id.lv_address);
		// A new member has no addresses, so the test waits until view rl_deng is shown before
		// adding any.
		waitFor("empty list", () -> list.findViewById(R.id.rl_deng).getVisibility() == View.VISIBLE);

		add(c, "赵六", "13900000001", "科技园1号", false, "广东省", "深圳市", "南山区");
		waitFor("first address", () -> rowTexts(lv).size() == 1);
		add(c, "钱七", "13900000002", "建国路2号", true, "北京市", "北京市", "朝阳区");
		waitFor("second address", () -> rowTexts(lv).size() == 2);
		// the default one comes first, marked
		assertEquals("钱七 13900000002 [默认]北京市 北京市 朝阳区 建国路2号", rowTexts(lv).get(0));
		assertEquals("赵六 13900000001 广东省 深圳市 南山区 科技园1号", rowTexts(lv).get(1));

		// Calls the long-click listener directly for position 1, the non-default 赵六 row, with no
		// row view and an id equal to the position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> rowTexts(lv).size() == 1);
		assertTrue(rowTexts(lv).get(0).startsWith("钱七"));
		// Checks the server side too: one address row is left for this member.
		assertEquals(1, StubServer.store().where("addresses", "memberId", me).size());
	}

	@Test
	public void emptyConsigneeOrMobileIsRefused() {
		AddAddressActivity add = open(AddAddressActivity.class, new Intent());
		// Saving with every field empty shows the name toast, so the name is checked before the
		// mobile.
		add.findViewById(R.id.tv_right).performClick();
		assertEquals("请填写收货人姓名！", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_consigneeName)).setText("赵六");
		add.findViewById(R.id.tv_right).performClick();
		assertEquals("请填写收货人手机号码！", ShadowToast.getTextOfLatestToast());

		// the inline form of the shipping address chooser (no address yet) refuses the same way
		AddressSelectActivity select = open(AddressSelectActivity.class, new Intent());
		// The chooser only shows its inline form once it has learned the member has no address, so
		// the test waits for ll_no_address.
		waitFor("inline form", () -> select.findViewById(R.id.ll_no_address).getVisibility() == View.VISIBLE);
		((EditText) select.findViewById(R.id.et_consigneeName)).setText("赵六");
		assertEquals("完成", ((TextView) select.findViewById(R.id.tv_right)).getText().toString());
		select.findViewById(R.id.tv_right).performClick();
		assertEquals("请填写收货人手机号码！", ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing() && !select.isFinishing());
		assertEquals(0, StubServer.store().where("addresses", "memberId", me).size());
	}

	@Test
	public void areaPickerStepsBackAndStopsAtCityWithoutDistricts() {
		AddAddressActivity add = open(AddAddressActivity.class, new Intent());
		// Tapping the area field starts the picker for a result; the recorded intent is used both
		// to open it and to return its result.
		add.findViewById(R.id.tv_area).performClick();
		IntentForResult start = shadowOf(add).getNextStartedActivityForResult();
		AreaPickActivity pick = open(AreaPickActivity.class, start.intent);
		ListView lv = (ListView) pick.findViewById(R.id.lv_area);
		// After 北京市 the picker lists one label, also 北京市; the back arrow goes up to the three
		// top-level labels instead of closing.
		choose(lv, "北京市");
		assertEquals(Arrays.asList("北京市"), labels(lv));
		pick.findViewById(R.id.iv_back).performClick();
		assertEquals(Arrays.asList("北京市", "上海市", "广东省"), labels(lv));
		choose(lv, "广东省");
		// 东莞市 has no lower level, so choosing it ends the pick at the city and finishes the
		// picker.
		choose(lv, "东莞市");
		assertTrue(pick.isFinishing());
		@SuppressWarnings("unchecked")
		List<LabelValueBean> picked = (List<LabelValueBean>) shadowOf(pick).getResultIntent().getSerializableExtra("data");
		assertEquals(3, picked.size());
		// The third value is a single space, which gives the two trailing spaces after the city
		// value in the joined string.
		assertEquals("440000 441900  ", picked.get(0).value + " " + picked.get(1).value + " " + picked.get(2).value);
		// Hands the picker's result to the form, which writes the chosen labels into tv_area
		// joined by "-", leaving the blank district out.
		shadowOf(add).receiveResult(start.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("广东省-东莞市", ((TextView) add.findViewById(R.id.tv_area)).getText().toString());
	}

	@Test
	public void areaPickerOpensWithoutExternalStorage() {
		// Runs after the per-test setup mounted storage: with no external storage and no database
		// path, the picker must still list the three provinces.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ReflectionHelpers.setStaticField(DBUtils.class, "DATABASE_PATH", null);
		AddAddressActivity add = open(AddAddressActivity.class, new Intent());
		add.findViewById(R.id.tv_area).performClick();
		AreaPickActivity pick = open(AreaPickActivity.class, shadowOf(add).getNextStartedActivityForResult().intent);
		assertEquals(Arrays.asList("北京市", "上海市", "广东省"), labels((ListView) pick.findViewById(R.id.lv_area)));
	}

	@Test
	public void shippingChoosesAnotherAddressIntoTheForm() {
		// Rows go straight into the store for this member; "1" makes 孙八 the default and "0" leaves
		// 周九 not default.
		address("孙八", "13900000008", "110000", "110100", "110101", "长安街8号", "1");
		address("周九", "13900000009", "310000", "310100", "310115", "世纪大道9号", "0");
		DistributionActivity ship = shipLamp();
		waitFor("default address", () -> text(ship, R.id.tv_name).equals("孙八"));

		ship.findViewById(R.id.ll_addressLayout).performClick();
		IntentForResult pick = shadowOf(ship).getNextStartedActivityForResult();
		assertEquals(AddressSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		AddressSelectActivity select = open(AddressSelectActivity.class, pick.intent);
		ListView lv = (ListView) select.findViewById(R.id.lv_address);
		waitFor("addresses", () -> rowTexts(lv).size() == 2);
		// Row 1 holds 周九 here; the click finishes the chooser at once with the choice as its
		// result.
		lv.performItemClick(null, 1, 1);
		assertTrue(select.isFinishing());
		shadowOf(ship).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("周九", text(ship, R.id.tv_name));
		assertEquals("13900000009", text(ship, R.id.tv_phoneNum));
		assertEquals("上海市 上海市 浦东新区 世纪大道9号", text(ship, R.id.tv_address));
	}

	@Test
	public void shippingConfirmedBeforeTheAddressesArriveSendsNoOrder() {
		address("孙八", "13900000008", "110000", "110100", "110101", "长安街8号", "1");
		DistributionActivity ship = shipLamp();
		// Clicked right after opening, before the looper has run the address reply, so the form
		// has no address yet.
		ship.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请添加收货人地址！", ShadowToast.getTextOfLatestToast());
		waitFor("default address", () -> text(ship, R.id.tv_name).equals("孙八"));
		assertTrue(!ship.isFinishing());
		assertNull(shadowOf(ship).getNextStartedActivity());
	}

	// ---- helpers ----

	/** the shipping screen for one 创意台灯 gift, as the gift details open it */
	private static DistributionActivity shipLamp() {
		// HashMap and ArrayList are used so the whole giftDetails value is Serializable and fits
		// in the Bundle.
		HashMap<String, Object> gift = new HashMap<String, Object>();
		gift.put("count", "1");
		gift.put("giftName", "创意台灯");
		gift.put("giftPrice", "129.00");
		HashMap<String, Object> details = new HashMap<String, Object>();
		details.put("giftSpecificity", "白色");
		details.put("LIST", new ArrayList<Object>(Arrays.asList(gift)));
		Bundle extras = new Bundle();
		extras.putSerializable("giftDetails", details);
		extras.putString("giftReceiverId", "1");
		return open(DistributionActivity.class, new Intent().putExtras(extras));
	}

	/** adds an address through the list's add button, the area picked level by level */
	private static void add(ActivityController<AddressActivity> c, String name, String mobile, String street, boolean isDefault, String... area) {
		AddressActivity list = c.get();
		list.findViewById(R.id.ib_top_right).performClick();
		// Pausing the list while the form is in front makes the closing c.resume() a real
		// pause-to-resume step.
		c.pause();
		AddAddressActivity add = open(AddAddressActivity.class, next(list, AddAddressActivity.class));
		((EditText) add.findViewById(R.id.et_consigneeName)).setText(name);
		((EditText) add.findViewById(R.id.et_mobileNum)).setText(mobile);
		((EditText) add.findViewById(R.id.et_address)).setText(street);
		add.findViewById(R.id.tv_area).performClick();
		IntentForResult start = shadowOf(add).getNextStartedActivityForResult();
		AreaPickActivity pick = open(AreaPickActivity.class, start.intent);
		// Each choice refills the same ListView with the next level, so the labels are read again
		// for every label; 广东省, 深圳市, 南山区 takes three clicks.
		for (String label : area) {
			choose((ListView) pick.findViewById(R.id.lv_area), label);
		}
		assertTrue(pick.isFinishing());
		shadowOf(add).receiveResult(start.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		if (isDefault) {
			add.findViewById(R.id.ib_is_default).performClick();
		}
		add.findViewById(R.id.tv_right).performClick();
		// Saving goes through the server, so the looper is idled until the form finishes.
		waitFor("saved", add::isFinishing);
		// back on the list, which reloads in onResume
		c.resume();
	}

	private static void choose(ListView lv, String label) {
		// Matches the trimmed toString of each adapter item exactly; a missing label fails the
		// assertion with the label as its message.
		int i = labels(lv).indexOf(label);
		assertTrue(label, i >= 0);
		lv.performItemClick(null, i, i);
	}

	private static List<String> labels(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			l.add(lv.getAdapter().getItem(i).toString().trim());
		}
		return l;
	}

	private void address(String name, String mobile, String p, String c, String d, String street, String isDefault) {
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("memberId", me);
		a.put("userName", name);
		a.put("mobile", mobile);
		a.put("provinceId", p);
		a.put("cityId", c);
		a.put("districtId", d);
		a.put("address", street);
		a.put("isDefault", isDefault);
		StubServer.store().insert("addresses", a);
	}

	/** each row's texts joined by spaces */
	private static List<String> rowTexts(ListView lv) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// Each row view is built fresh from the adapter, so rows are read even when the list
			// has not laid them out; trim drops the trailing space appendTexts leaves.
			appendTexts(lv.getAdapter().getView(i, null, lv), sb);
			r.add(sb.toString().trim());
		}
		return r;
	}
}
