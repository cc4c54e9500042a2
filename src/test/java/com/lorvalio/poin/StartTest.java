package com.lorvalio.poin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.lorvalio.poin.backend.Backend;
import com.lorvalio.poin.host.AppStart;
import com.lorvalio.poin.utils.SharedObjectUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Backend.start().reset();
	}

	@Test
	public void loggedOutStartLandsOnIntroductionWhichOpensLoginAndRegister() {
		Activity intro = AppStart.launch();
		assertTrue(intro instanceof IntroducetionActivity);
		intro.findViewById(R.id.login_btn).performClick();
		assertTrue(AppStart.open(intro) instanceof LoginActivity);
		intro.findViewById(R.id.register_btn).performClick();
		assertTrue(AppStart.open(intro) instanceof RegisterActivity);
	}

	@Test
	public void afterLoginStartLandsOnMainShowingTheUsersAlbums() {
		Activity intro = AppStart.launch();
		intro.findViewById(R.id.login_btn).performClick();
		LoginActivity login = AppStart.open(intro);
		((EditText) login.findViewById(R.id.account_et)).setText("13800000000");
		((EditText) login.findViewById(R.id.pwd_et)).setText("abc123");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(AppStart.waitUntil(() -> {
			try {
				return new SharedObjectUtils(login).getDeviceData() != null;
			} catch (Exception e) {
				return false;
			}
		}, 15000));

		Activity main = AppStart.launch();
		assertTrue(main instanceof MainActivity);
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(main).contains("宝宝的成长")
				&& AppStart.describe(main).contains("小一班"), 15000));
	}
}
