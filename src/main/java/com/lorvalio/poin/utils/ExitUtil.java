package com.lorvalio.poin.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the activities that were opened so exit() can finish them all at once. The process
 * itself stays alive, so a caller may start a new screen right after.
 */
public class ExitUtil {

	private static ExitUtil instance;
	private List<Activity> activities = new LinkedList<Activity>();

	private ExitUtil() {
	}

	public static synchronized ExitUtil getInstance() {
		if (instance == null) {
			instance = new ExitUtil();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
