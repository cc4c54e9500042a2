// Stand-in for the Umeng analytics SDK: nothing is sent or stored; each call is only counted.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static int calls;

	public static void onResume(Context context) {
		calls++;
	}

	public static void onPause(Context context) {
		calls++;
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		calls++;
	}
}
