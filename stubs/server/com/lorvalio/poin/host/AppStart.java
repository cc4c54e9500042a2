/*
 * Stand-in for the device that starts the app. It runs the app under Robolectric the way the launcher
 * does (MyApplication created from the manifest, StartActivity started with the MAIN/LAUNCHER Intent),
 * against the backend stand-in, lets the 1 s splash pass and prints the screen it lands on and what that
 * screen shows. Start command: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The tests go through the same steps.
 */
package com.lorvalio.poin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvalio.poin.LoginActivity;
import com.lorvalio.poin.R;
import com.lorvalio.poin.StartActivity;
import com.lorvalio.poin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Backend.start();
		Activity screen = launch();
		System.out.println("Landed on: " + screen.getClass().getSimpleName());
		System.out.println(describe(screen));
	}

	/** Starts the app from its launcher entry, on a device with a media store, and returns the screen that the splash leads to. */
	public static Activity launch() {
		ContentProviderClient media = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("media");
		if (media == null || !(media.getLocalContentProvider() instanceof DeviceMedia)) {
			Robolectric.setupContentProvider(DeviceMedia.class, "media"); // the device's media store outlives the app
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		return open(start);
	}

	/** Logs in from the app's start through IntroducetionActivity and LoginActivity; returns LoginActivity once the user is stored. */
	public static LoginActivity logIn(String mobile, String password) {
		Activity intro = launch();
		intro.findViewById(R.id.login_btn).performClick();
		LoginActivity login = open(intro);
		((EditText) login.findViewById(R.id.account_et)).setText(mobile);
		((EditText) login.findViewById(R.id.pwd_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		if (!waitUntil(() -> login.getSharedPreferences("device_data", 0).contains("userData"), 15000)) {
			throw new AssertionError("the login stored no user");
		}
		return login;
	}

	/** Creates the screen that the given one started last, its Intent parcelled as the system does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		Parcel parcel = Parcel.obtain();
		next.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		next = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		next.setExtrasClassLoader(AppStart.class.getClassLoader());
		try {
			Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
			T screen = Robolectric.buildActivity(cls, next).setup().get();
			settle();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the backend's answers reach the main looper for a while. */
	public static void settle() {
		waitUntil(() -> false, 800);
	}

	/** Runs the main looper until the condition holds or the time is up; tells whether it holds. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The text a person sees on the screen, the rows of its lists and grids included. */
	public static String describe(Activity screen) {
		StringBuilder out = new StringBuilder();
		collect(screen.getWindow().getDecorView(), out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) {
				out.append(shown).append('\n');
			}
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				collect(adapter.getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
