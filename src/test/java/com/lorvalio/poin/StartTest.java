/*
 * Robolectric tests of app start-up: a logged-out launch lands on the introduction screen, whose
 * two buttons open login and registration, and a launch after logging in lands on the main screen
 * listing the user's albums.
 */
package com.lorvalio.poin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorvalio.poin.backend.Backend;
import com.lorvalio.poin.host.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// Runs before each test, so neither test sees login state left by the other.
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
		AppStart.logIn("13800000000", "abc123");
		Activity main = AppStart.launch();
		assertTrue(main instanceof MainActivity);
		// Polls rather than asserting once, since the album names may appear after launch returns;
		// 15000 is the limit handed to waitUntil.
		assertTrue(AppStart.waitUntil(() -> AppStart.describe(main).contains("宝宝的成长")
				&& AppStart.describe(main).contains("小一班"), 15000));
	}
}
