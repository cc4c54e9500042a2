// Stand-in for the Xiaomi push SDK: holds the app's logger; MiPushClient writes its log lines to it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

	private static LoggerInterface logger;

	public static void setLogger(Context context, LoggerInterface newLogger) {
		logger = newLogger;
		logger.setTag(context.getPackageName());
	}

	// Lines written before setLogger is called are dropped.
	static void log(String content) {
		if (logger != null) {
			logger.log(content);
		}
	}
}
