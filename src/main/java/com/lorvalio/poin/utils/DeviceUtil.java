package com.lorvalio.poin.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * What the launch ping tells the backend about this device.
 */
public class DeviceUtil {

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/** The Android version, e.g. "14". */
	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
