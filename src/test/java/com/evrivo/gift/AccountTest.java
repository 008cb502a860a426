/*
 * Drives the account screens under Robolectric against a stub server, checking both what the UI
 * shows and what the server stored. Helpers create fresh mobiles and members, fill fields, read
 * SMS codes from the server log, and perform logins judged by the toast they raise. The tests
 * click through one flow at a time and follow each started activity with waitForNext. Preferences
 * carries the logged-in member between screens, so several tests set or check MEMBERID there.
 */
package com.evrivo.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.MD5;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BindMobileActivity;
import com.evrivo.gift.ui.activity.ConfirmPwActivity;
import com.evrivo.gift.ui.activity.ForgetPwActivity;
import com.evrivo.gift.ui.activity.GoodsDetailsActivity;
import com.evrivo.gift.ui.activity.InitMemberInfoActivity;
import com.evrivo.gift.ui.activity.LoginActivity;
import com.evrivo.gift.ui.activity.RegisterActivity;
import com.evrivo.gift.ui.activity.SettingActivity;
import com.evrivo.gift.ui.version1_2_0.activity.ChangePwActivity;
import com.evrivo.gift.ui.version1_2_0.activity.SafetyActivity;
import com.evrivo.gift.ui.version_2_0.activity.AppWebActivity;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import stubserver.StubServer;

/** Register, log in, forgotten and changed password, log out, settings pages, WeChat login and mobile binding. */
public class AccountTest extends AppTestBase {

	/** a mobile no other test uses */
	private static String newMobile() {
		// "137" followed by eight zero-padded random digits: nextInt returning 4521 gives
		// 13700004521.
		return "137" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** a member of the server with this mobile and password, as a finished registration leaves it */
	private static Map<String, Object> member(String mobile, String pw) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("mobile", mobile);
		// The password is stored as the MD5 of the plain text. The returned map carries the id
		// that tests put into Preferences.
		m.put("password", MD5.getMD5(pw));
		m.put("nickName", "测试");
		return StubServer.store().insert("members", m);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** the started activity of the given class (waits for the request that starts it) */
	private static Intent waitForNext(Activity a, Class<?> cls) {
		Intent next = waitForNextStart(a);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** clicks getCode and reads the fresh code from the server's log, once the screen has the reply (its countdown runs) */
	private static String smsCode(Activity a, String mobile) {
		// Only log lines written after this click are searched, so a code sent earlier for the
		// same mobile is ignored. If several lines match, the last one wins.
		int before = StubServer.logLines().size();
		TextView getCode = (TextView) a.findViewById(R.id.btn_getCode);
		getCode.performClick();
		final String[] code = new String[1];
		waitFor("sms code", () -> {
			List<String> lines = StubServer.logLines();
			for (int i = before; i < lines.size(); i++) {
				if (lines.get(i).startsWith("SMS code for " + mobile + ": ")) {
					// The code is the last space-separated word of the matching line.
					code[0] = lines.get(i).substring(lines.get(i).lastIndexOf(' ') + 1);
				}
			}
			return code[0] != null && getCode.getText().toString().matches("\\d+");
		});
		return code[0];
	}

	private static void toast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** logs in on the login screen; true when it was accepted */
	private static boolean login(LoginActivity login, String mobile, String pw) {
		// Resetting first ensures the toast count and latest toast below come from this click
		// only.
		ShadowToast.reset();
		type(login, R.id.et_user_mobileNum, mobile);
		type(login, R.id.et_user_pw, pw);
		login.findViewById(R.id.btn_loginIn).performClick();
		waitFor("login reply", () -> ShadowToast.shownToastCount() > 0);
		// Any other toast text, such as a wrong-password message, counts as a refusal.
		return "登录成功".equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithSmsCodeThenProfileGoesHomeLoggedIn() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.tv_right).performClick();
		RegisterActivity reg = open(RegisterActivity.class, waitForNext(login, RegisterActivity.class));
		String mobile = newMobile();
		type(reg, R.id.et_phoneNum, mobile);
		String code = smsCode(reg, mobile);
		// A code with an extra leading character must be refused with a toast and must start
		// nothing.
		type(reg, R.id.et_code, "x" + code);
		reg.findViewById(R.id.btn_next).performClick();
		toast("验证码错误");
		assertNull(shadowOf(reg).getNextStartedActivity());

		type(reg, R.id.et_code, code);
		reg.findViewById(R.id.btn_next).performClick();
		// The mobile number travels to ConfirmPw as the phoneNum extra.
		Intent toConfirm = waitForNext(reg, ConfirmPwActivity.class);
		assertEquals(mobile, toConfirm.getStringExtra("phoneNum"));
		ConfirmPwActivity confirm = open(ConfirmPwActivity.class, toConfirm);
		type(confirm, R.id.et_pw, "secret1");
		type(confirm, R.id.et_pw_confirm, "secret1");
		confirm.findViewById(R.id.btn_register).performClick();
		InitMemberInfoActivity info = open(InitMemberInfoActivity.class, waitForNext(confirm, InitMemberInfoActivity.class));
		// Registration saves the new member's id in Preferences, and the stub store row with that
		// id must hold the entered mobile.
		String memberId = Preferences.getString(Preferences.Key.MEMBERID);
		assertEquals(mobile, StubServer.store().find("members", "id", memberId).get("mobile"));
		assertEquals(mobile, Preferences.getString("mobileNum"));

		// the avatar first, no field focused: the photo choice opens
		assertNull(info.getCurrentFocus());
		// Clicking the avatar shows a popup window, checked as the latest one the application
		// shadow recorded.
		info.findViewById(R.id.iv_head).performClick();
		assertTrue(shadowOf(info.getApplication()).getLatestPopupWindow().isShowing());
		// worded sex and birthday, the sex rows labelled
		TextView sex = (TextView) info.findViewById(R.id.tv_sex), birth = (TextView) info.findViewById(R.id.tv_birth);
		assertEquals("性别 生日", sex.getHint() + " " + birth.getHint());
		sex.performClick();
		Dialog rows = ShadowDialog.getLatestDialog();
		StringBuilder words = new StringBuilder();
		// The dialog's texts, joined with spaces, must read exactly 男 女 保密.
		appendTexts(rows.findViewById(R.id.rl_men).getRootView(), words);
		assertEquals("男 女 保密", words.toString().trim());
		rows.findViewById(R.id.rl_men).performClick();
		// Runs the main looper's pending work so the choice reaches the sex field before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("男", sex.getText().toString());
		birth.performClick();
		// Confirming the date dialog without changes still writes a yyyy-MM-dd date.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_datetime_sure).performClick();
		assertTrue(birth.getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
		type(info, R.id.et_nickName, "新朋友");
		info.findViewById(R.id.btn_confirm).performClick();
		waitForNext(info, HomeActivity_2_0.class);
		Map<String, Object> m = StubServer.store().find("members", "id", memberId);
		// Choosing the first row (男) is stored as gender 1, and the birth date is stored exactly
		// as the screen shows it.
		assertEquals("新朋友 1 " + birth.getText(), m.get("nickName") + " " + m.get("gender") + " " + m.get("birth"));
		// the password set on ConfirmPw logs in
		assertTrue(login(open(LoginActivity.class, new Intent()), mobile, "secret1"));
		for (String path : new String[] { "member/register", "member/update", "member/login" }) {
			assertSentOverHttps(path);
		}
	}

	@Test
	public void loginFromGoodsWantGateRefusesWrongPasswordAndReturns() {
		// Opened from a goods page, the login screen is marked with isGoodsDetailsBy.
		Intent goods = new Intent().putExtra("goodsId", "1");
		GoodsDetailsActivity details = open(GoodsDetailsActivity.class, goods);
		details.findViewById(R.id.btn_confirm).performClick();
		Intent toLogin = waitForNext(details, LoginActivity.class);
		assertTrue(toLogin.getBooleanExtra("isGoodsDetailsBy", false));
		LoginActivity login = open(LoginActivity.class, toLogin);

		// The stub server is expected to hold member 13800000003 with password 123456. A wrong
		// password must leave MEMBERID empty.
		assertTrue(!login(login, "13800000003", "654321"));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", Preferences.getString(Preferences.Key.MEMBERID));

		assertTrue(login(login, "13800000003", "123456"));
		// When reached from goods, a successful login finishes back to the caller without starting
		// another screen, and stores the member's id, name and mobile.
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("3", Preferences.getString(Preferences.Key.MEMBERID));
		assertEquals("王五", Preferences.getString("userName"));
		assertEquals("13800000003", Preferences.getString("mobileNum"));
	}

	@Test
	public void forgottenPasswordResetWithCodeThenNewOneLogsIn() {
		String mobile = newMobile();
		// An existing member with a known old password, so the reset can be shown to replace it.
		member(mobile, "oldpass1");
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.tv_forgetPw).performClick();
		ForgetPwActivity forget = open(ForgetPwActivity.class, waitForNext(login, ForgetPwActivity.class));
		type(forget, R.id.et_phoneNum, mobile);
		type(forget, R.id.et_code, smsCode(forget, mobile));
		type(forget, R.id.et_new_pw, "newpass1");
		type(forget, R.id.et_confirm_pw, "newpass1");
		forget.findViewById(R.id.btn_confirm).performClick();
		// ForgetPw finishes once the server has accepted the reset.
		waitFor("reset", forget::isFinishing);

		// The same login screen is reused: the old password fails, then the new one succeeds.
		assertTrue(!login(login, mobile, "oldpass1"));
		assertTrue(login(login, mobile, "newpass1"));
		// reached without a caller: home
		waitForNext(login, HomeActivity_2_0.class);
	}

	@Test
	public void changePasswordFromSettingsSafetyOldOneNoLongerLogsIn() {
		String mobile = newMobile();
		Map<String, Object> m = member(mobile, "first11");
		// Logs in by writing the member id and mobile straight into Preferences instead of going
		// through the login screen.
		Preferences.putString(Preferences.Key.MEMBERID, m.get("id").toString());
		Preferences.putString("mobileNum", mobile);
		SettingActivity setting = open(SettingActivity.class, new Intent());
		GiftApp.getApp().homeActivity = Robolectric.buildActivity(Activity.class).setup().get();
		setting.findViewById(R.id.rl_app_safety).performClick();
		SafetyActivity safety = open(SafetyActivity.class, waitForNext(setting, SafetyActivity.class));
		assertEquals(mobile, ((TextView) safety.findViewById(R.id.tv_login_phoneNum)).getText().toString());
		safety.findViewById(R.id.rl_change_pw).performClick();
		ChangePwActivity change = open(ChangePwActivity.class, waitForNext(safety, ChangePwActivity.class));
		type(change, R.id.et_old_pw, "first11");
		type(change, R.id.et_new_pw, "second2");
		type(change, R.id.et_confirm_pw, "second2");
		change.findViewById(R.id.btn_confirm).performClick();
		// A changed password logs the member out: ChangePw starts the login screen and MEMBERID is
		// cleared.
		LoginActivity login = open(LoginActivity.class, waitForNext(change, LoginActivity.class));
		assertEquals("", Preferences.getString(Preferences.Key.MEMBERID));

		assertTrue(!login(login, mobile, "first11"));
		assertTrue(login(login, mobile, "second2"));
	}

	@Test
	public void logoutClearsPreferencesShowsLoginAndLoginThereGoesHome() {
		Preferences.putString(Preferences.Key.MEMBERID, "3");
		Preferences.putString("userName", "王五");
		// Logout must clear the member fields but leave VERSIONCODE equal to the app's own version
		// code.
		Preferences.putInt(Preferences.Key.VERSIONCODE, 7);
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		GiftApp.getApp().homeActivity = home;
		SettingActivity setting = open(SettingActivity.class, new Intent());
		setting.findViewById(R.id.btn_login_out).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// The confirm choice in the logout popup reuses the btn_pick_photo id.
		pop.getContentView().findViewById(R.id.btn_pick_photo).performClick();

		assertEquals("", Preferences.getString(Preferences.Key.MEMBERID));
		assertEquals("", Preferences.getString("userName"));
		assertEquals(GiftApp.getApp().getVersionCode(), Preferences.getInt(Preferences.Key.VERSIONCODE));
		// Both the registered home activity and the settings screen finish, and login is started
		// with isExitLogin.
		assertTrue(home.isFinishing() && setting.isFinishing());
		Intent toLogin = waitForNext(setting, LoginActivity.class);
		assertTrue(toLogin.getBooleanExtra("isExitLogin", false));

		LoginActivity login = open(LoginActivity.class, toLogin);
		assertTrue(login(login, "13800000003", "123456"));
		// After an exit login, a successful login goes to the home screen.
		waitForNext(login, HomeActivity_2_0.class);
	}

	@Test
	public void settingsPagesComeFromServerAndUpdateCheckSaysNoUpdate() throws Exception {
		SettingActivity setting = open(SettingActivity.class, new Intent());
		int[] rows = { R.id.rl_app_help, R.id.rl_service_agreement, R.id.rl_app_about };
		for (int row : rows) {
			setting.findViewById(row).performClick();
			Intent page = waitForNext(setting, AppWebActivity.class);
			AppWebActivity web = open(AppWebActivity.class, page);
			String url = page.getStringExtra("data");
			// Each row opens AppWebActivity with the page URL as the data extra, and the web view
			// must have loaded exactly that URL.
			assertEquals(url, shadowOf((WebView) web.findViewById(R.id.wv_goods_html)).getLastLoadedUrl());
			// The URL is then fetched directly to check that the server returns an HTML page for
			// it.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
			}
		}
		setting.findViewById(R.id.rl_app_updte).performClick();
		// The update check must report that the current version is the latest.
		toast("当前已是最新版本");
	}

	@Test
	public void wechatLoginReportsWechatAbsentAndBindMobileBindsThroughUnion() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.ll_login_wechat).performClick();
		// Under Robolectric WeChat is not installed, so the WeChat login button only raises a
		// toast and starts nothing.
		toast("你尚未安装微信");
		assertNull(shadowOf(login).getNextStartedActivity());

		String mobile = newMobile();
		Map<String, Object> m = member(mobile, "wxpass1");
		HashMap<String, Object> wxInfo = new HashMap<String, Object>();
		wxInfo.put("openid", "open-" + mobile);
		wxInfo.put("unionid", "union-" + mobile);
		// BindMobile receives type 1 and the WeChat openid and unionid as wxInfo.
		Intent bindIntent = new Intent().putExtra("type", "1").putExtra("wxInfo", wxInfo);
		BindMobileActivity bind = open(BindMobileActivity.class, bindIntent);
		type(bind, R.id.et_phoneNum, mobile);
		type(bind, R.id.et_code, smsCode(bind, mobile));
		bind.findViewById(R.id.btn_next).performClick();
		waitFor("bind", bind::isFinishing);
		// Binding finishes with result code 88, logs in as the existing member, and stores the
		// unionid and isBindWX 1 on that member's row.
		assertEquals(88, shadowOf(bind).getResultCode());
		assertEquals(m.get("id").toString(), Preferences.getString(Preferences.Key.MEMBERID));
		assertEquals("union-" + mobile, m.get("unionId"));
		assertEquals("1", m.get("isBindWX"));
	}

	@Test
	public void wechatLoginWithAWrongCodeThenAskingForACodeStartsTheCountdown() {
		String mobile = newMobile();
		HashMap<String, Object> wxInfo = new HashMap<String, Object>();
		// Each WeChat field is filled as key-mobile, for example nickname-13712345678.
		for (String key : new String[] { "openid", "unionid", "headimgurl", "nickname", "sex" }) {
			wxInfo.put(key, key + "-" + mobile);
		}
		BindMobileActivity bind = open(BindMobileActivity.class, new Intent().putExtra("type", "0").putExtra("wxInfo", wxInfo));
		type(bind, R.id.et_phoneNum, mobile);
		// A code typed before any code was requested must be refused.
		type(bind, R.id.et_code, "000000");
		bind.findViewById(R.id.btn_next).performClick();
		toast("验证码错误");
		smsCode(bind, mobile);
		TextView getCode = (TextView) bind.findViewById(R.id.btn_getCode);
		// After a code is requested the countdown shows 60, and the screen stays open.
		waitFor("countdown", () -> "60".equals(getCode.getText().toString()));
		assertTrue(!bind.isFinishing());
	}
}
