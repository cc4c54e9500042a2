/*
 * Robolectric tests that drive the account screens by clicking views, starting from the app's
 * launch, against a Backend that is started and reset before each test. Each result is checked
 * through the latest toast, the backend's log, sessions and users, the "pointFile" preferences and
 * the UserInfo stored on the device. The helpers take each next screen with AppStart.open and wait
 * for background work with a 10 second bound. The tests rely on the backend holding user u1, 李明,
 * with mobile 13800000000 and password abc123.
 */
package com.lorvalio.poin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalio.poin.backend.Backend;
import com.lorvalio.poin.host.AppStart;
import com.lorvalio.poin.model.UserInfo;
import com.lorvalio.poin.receiver.XiaomiPushMsgReceiver;
import com.lorvalio.poin.utils.SharedObjectUtils;
import com.lorvalio.poin.utils.WebAPI;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Register, log in, forgot password, change password, log out, settings and push, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private Backend backend;

	@Before
	public void setUp() {
		backend = Backend.start();
		// Clears users, sessions and log lines left by an earlier test, so counts and lookups see
		// only this test's requests.
		backend.reset();
	}

	// ---------------------------------------------------------------- 1. register

	@Test
	public void registerNewMobileLogsInStoresUserAndOpensMain() {
		Activity reg = fromIntro(R.id.register_btn);
		type(reg, R.id.phone_et, "13700000000");
		type(reg, R.id.pwd_et, "pass99");
		reg.findViewById(R.id.register_btn).performClick();
		// Registration finishes in the background, so the test polls until a user is stored
		// instead of checking at once.
		assertTrue(waitFor(() -> storedUser() != null));
		assertEquals("13700000000", storedUser().getName());
		assertTrue(backend.log.contains("registered 13700000000 as " + storedUser().get_id()));
		// Only the account is kept in preferences, never the password.
		assertFalse(prefs().contains("password"));
		assertTrue(AppStart.open(reg) instanceof MainActivity);
	}

	@Test
	public void registerRefusesEmptyFieldsBadPasswordAndKnownMobile() {
		Activity reg = fromIntro(R.id.register_btn);
		assertToastAfterClick(reg, R.id.register_btn, "手机号不能为空");
		type(reg, R.id.phone_et, "13700000000");
		assertToastAfterClick(reg, R.id.register_btn, "密码不能为空");
		type(reg, R.id.pwd_et, "ab-12");
		// "ab-12" has five characters and a '-', so it fails the 6 to 16 letters-or-digits rule.
		assertToastAfterClick(reg, R.id.register_btn, "密码必须为6-16位的数字或字母");
		// Each refusal above is checked locally: the backend log shows no register request at all.
		assertFalse(sent("/user/register"));

		type(reg, R.id.phone_et, "13800000000");
		type(reg, R.id.pwd_et, "pass99");
		// 13800000000 belongs to the backend's existing user, so the server itself refuses this
		// request. The count of exactly 1 shows Enter sent it only once.
		pressEnter(reg, R.id.pwd_et);
		assertTrue(waitFor(() -> "该手机号已注册".equals(toast())));
		assertEquals(1, count("refused POST /user/register"));
		assertNull(storedUser());
	}

	// ---------------------------------------------------------------- 2. log in

	@Test
	public void loginWithRightCredentialsStoresUserAndOpensMain() {
		assertTrue(logIn("13800000000", "abc123") instanceof MainActivity);
		assertEquals("u1", storedUser().get_id());
		assertEquals("李明", storedUser().getName());
		assertEquals("13800000000", prefs().getString("account", ""));
		assertFalse(prefs().contains("password"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		Activity login = fromIntro(R.id.login_btn);
		assertToastAfterClick(login, R.id.login_btn, "账户不能为空");
		type(login, R.id.account_et, "13800000000");
		assertToastAfterClick(login, R.id.login_btn, "密码不能为空");
		assertFalse(sent("/user/login"));

		type(login, R.id.pwd_et, "wrong1");
		pressEnter(login, R.id.pwd_et);
		assertTrue(waitFor(() -> "密码错误".equals(toast())));
		assertEquals(1, count("refused POST /user/login"));
		assertNull(storedUser());
		// A refused login must not start any screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- 3. forgot password

	@Test
	public void forgotPasswordSendsCodeAndResetLetsTheNewPasswordLogIn() {
		Activity login = fromIntro(R.id.login_btn);
		type(login, R.id.account_et, "13800000000");
		login.findViewById(R.id.forgetpwd_btn).performClick();
		// The reset request is sent in the background, and the code is read only after the next
		// screen has been started.
		assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		String code = resetCode("13800000000");
		Activity reset = AppStart.open(login);
		assertTrue(reset instanceof ChangePwdActivity);
		assertEquals(reset.getString(R.string.resetPwdStr), text(reset, R.id.header_name));

		// Picks a code sure to differ from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(reset, R.id.oldpwd_et, code.equals("000000") ? "111111" : "000000");
		type(reset, R.id.newpwd_et, "newpw7");
		type(reset, R.id.newpwd2_et, "newpw7");
		reset.findViewById(R.id.confirm_btn).performClick();
		assertTrue(waitFor(() -> "验证码错误".equals(toast())));
		// A wrong code keeps the reset screen open.
		assertFalse(reset.isFinishing());

		type(reset, R.id.oldpwd_et, code);
		reset.findViewById(R.id.confirm_btn).performClick();
		assertTrue(waitFor(() -> reset.isFinishing()));
		assertEquals("密码重置成功", toast());

		// The login screen stays open under the reset screen, so it is reused for the new
		// password.
		type(login, R.id.pwd_et, "newpw7");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(waitFor(() -> storedUser() != null));
		assertTrue(AppStart.open(login) instanceof MainActivity);
	}

	// ---------------------------------------------------------------- 4. change password

	@Test
	public void changePasswordRefusesWrongCurrentAndMismatchThenNextLoginUsesNewOne() {
		Activity settings = openSettings(logIn("13800000000", "abc123"));
		settings.findViewById(R.id.rl_update_pwd).performClick();
		Activity change = AppStart.open(settings);
		assertEquals(change.getString(R.string.changePwdStr), text(change, R.id.header_name));

		type(change, R.id.oldpwd_et, "wrong1");
		type(change, R.id.newpwd_et, "newpw7");
		type(change, R.id.newpwd2_et, "newpw7");
		change.findViewById(R.id.confirm_btn).performClick();
		assertTrue(waitFor(() -> "原密码错误".equals(toast())));

		type(change, R.id.oldpwd_et, "abc123");
		type(change, R.id.newpwd2_et, "newpw8");
		// Taking the count before the click proves the mismatch is caught on the device, with no
		// new password request.
		int before = count("POST /user/password");
		assertToastAfterClick(change, R.id.confirm_btn, "两次输入新密码不一致");
		assertEquals(before, count("POST /user/password"));

		type(change, R.id.newpwd2_et, "newpw7");
		change.findViewById(R.id.confirm_btn).performClick();
		assertTrue(waitFor(() -> change.isFinishing()));
		assertEquals("修改成功", toast());

		logOut(settings);
		assertTrue(logIn("13800000000", "newpw7") instanceof MainActivity);
	}

	// ---------------------------------------------------------------- 5. log out

	@Test
	public void logoutEndsSessionClearsUserAndLaterStartLandsOnIntroduction() {
		Activity settings = openSettings(logIn("13800000000", "abc123"));
		// Logging in opens exactly one backend session, which logging out must end.
		assertEquals(1, backend.sessions.size());
		Activity intro = logOut(settings);
		assertTrue(intro instanceof IntroducetionActivity);
		assertTrue(backend.log.contains("logout u1"));
		assertTrue(backend.sessions.isEmpty());
		assertNull(storedUser());
		// With no stored user, a fresh launch lands on the introduction screen again.
		assertTrue(AppStart.launch() instanceof IntroducetionActivity);
	}

	// ---------------------------------------------------------------- 6. settings

	@Test
	public void settingsShowsUserAndPushSwitchStoresIsPushAndPostsToken() {
		ImageLoader.getInstance().clearMemoryCache(); // the loader outlives a test: no image cached by an earlier one
		ImageLoader.getInstance().clearDiskCache();
		Activity settings = openSettings(logIn("13800000000", "abc123"));
		assertEquals("李明", text(settings, R.id.uNameTv));
		// Both avatar and background are fetched from storage and replace the placeholder
		// drawable.
		assertTrue(waitFor(() -> sent("GET /storage/f1/") && sent("GET /storage/f2/")
				&& loaded(settings, R.id.header_iv) && loaded(settings, R.id.profileBgImg)));

		// The push token saved at start; the switch swaps the backend's token between this and
		// "123".
		String tokeKey = prefs().getString("tokeKey", "");
		assertFalse(tokeKey.isEmpty());
		settings.findViewById(R.id.swichSlipBtn).performClick();
		assertTrue(waitFor(() -> "123".equals(backend.users.get("u1").token)));
		assertFalse(prefs().getBoolean("isPush", true));
		settings.findViewById(R.id.swichSlipBtn).performClick();
		assertTrue(waitFor(() -> tokeKey.equals(backend.users.get("u1").token)));
		assertTrue(prefs().getBoolean("isPush", false));
	}

	@Test
	public void settingsAboutShowsVersionAndAgreementLoadsTheBackendPage() throws Exception {
		Activity settings = openSettings(logIn("13800000000", "abc123"));
		settings.findViewById(R.id.rl_aboutus).performClick();
		Activity about = AppStart.open(settings);
		assertEquals("V1.0", text(about, R.id.version_tv));

		settings.findViewById(R.id.rl_userdeal).performClick();
		Activity protocal = AppStart.open(settings);
		String url = shadowOf((WebView) protocal.findViewById(R.id.mapview)).getLastLoadedUrl();
		assertEquals(WebAPI.DOMAIN + "/agreement", url);
		// Fetches the page for real, so WebAPI.DOMAIN must point at the running backend.
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(backend.agreement, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- 7. push

	@Test
	public void pushRegistersAtStartPostsTokenForLoggedInUserAndShowsMessages() {
		AppStart.launch();
		String first = prefs().getString("tokeKey", "");
		assertFalse(first.isEmpty());
		// Before login the token post is refused, yet the token is still kept in preferences.
		assertTrue(backend.log.contains("refused POST /token: 请先登录"));

		logIn("13800000000", "abc123");
		// Each push registration gives a new id, so the saved token changes and is now posted for
		// the logged-in u1.
		RuntimeEnvironment.getApplication().onCreate(); // the next start of the process
		assertTrue(waitFor(() -> !first.equals(prefs().getString("tokeKey", first))));
		String second = prefs().getString("tokeKey", "");
		assertTrue(waitFor(() -> second.equals(backend.users.get("u1").token)));

		Context app = RuntimeEnvironment.getApplication();
		// An explicit broadcast to the app's receiver, carrying a message the way a push would
		// arrive.
		app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setClass(app, XiaomiPushMsgReceiver.class)
				.putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("新照片", "张老师上传了3张照片", 0, null, null)));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新照片", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("张老师上传了3张照片", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Tapping the notification must open StartActivity.
		assertEquals(StartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	private static Activity fromIntro(int button) {
		Activity intro = AppStart.launch();
		// Holds only while no user is stored.
		assertTrue(intro instanceof IntroducetionActivity);
		intro.findViewById(button).performClick();
		return AppStart.open(intro);
	}

	/** Logs in through Introduction and Login; returns the screen the app opens. */
	private Activity logIn(String mobile, String pwd) {
		return AppStart.open(AppStart.logIn(mobile, pwd));
	}

	/** MainActivity → right_button → the more menu's settingBtn. */
	private static Activity openSettings(Activity main) {
		main.findViewById(R.id.right_button).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.settingBtn).performClick();
		Activity settings = AppStart.open(main);
		assertTrue(settings instanceof SettingActivity);
		return settings;
	}

	/** Settings → logout_ll; returns the screen the app opens. */
	private Activity logOut(Activity settings) {
		settings.findViewById(R.id.logout_ll).performClick();
		assertTrue(waitFor(() -> "退出成功！".equals(toast())));
		return AppStart.open(settings);
	}

	private String resetCode(String mobile) {
		String prefix = "reset code for " + mobile + ": ";
		// Holds the log's lock while iterating, so lines appended meanwhile can't break the loop.
		// The first matching line wins.
		synchronized (backend.log) {
			for (String line : backend.log)
				if (line.startsWith(prefix))
					return line.substring(prefix.length());
		}
		// Thrown when no reset request reached the backend.
		throw new AssertionError("no reset code in the backend log");
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** A hardware keyboard's Enter in the field: key down, then key up. */
	private static void pressEnter(Activity a, int id) {
		a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertToastAfterClick(Activity a, int id, String expected) {
		// Clearing first makes the toast read below come from this click only. settle runs the
		// pending work, so the check needs no polling.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		AppStart.settle();
		assertEquals(expected, toast());
	}

	private static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Whether the view shows a bitmap other than the placeholder. */
	private static boolean loaded(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		return d != null && shadowOf(d).getCreatedFromResId() != R.drawable.avatar_default_img;
	}

	private boolean sent(String what) {
		return count(what) > 0;
	}

	/**
	 * Matches substrings, so "POST /user/password" also counts lines such as "refused POST
	 * /user/password".
	 */
	private int count(String what) {
		int n = 0;
		synchronized (backend.log) {
			for (String line : backend.log)
				if (line.contains(what))
					n++;
		}
		return n;
	}

	private static UserInfo storedUser() {
		// Returns null when no user is stored, as after a refusal or a logout.
		return new SharedObjectUtils(RuntimeEnvironment.getApplication()).getDeviceData();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pointFile", Context.MODE_PRIVATE);
	}

	private static boolean waitFor(BooleanSupplier condition) {
		// Returns false after 10000 ms, so the assertion fails instead of the test hanging.
		return AppStart.waitUntil(condition, 10000);
	}
}
