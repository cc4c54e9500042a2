// Stand-in for the Xiaomi push SDK: registration with the push service. There is no push service
// here; registerPush makes up a new registration id and reports it to the app's own receivers.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

	public static final String COMMAND_REGISTER = "register";
	public static final String COMMAND_SET_ALIAS = "set-alias";
	public static final String COMMAND_UNSET_ALIAS = "unset-alias";
	public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
	public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";
	public static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

	public static void registerPush(Context context, String appId, String appKey) {
		String regId = UUID.randomUUID().toString().replace("-", "");
		Logger.log("registerPush appId=" + appId + " regId=" + regId);
		MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER,
				Collections.singletonList(regId), 0L);
		sendCommandResult(context, result);
	}

	// Sends the result explicitly to every receiver of this package declared for ACTION_COMMAND_RESULT.
	private static void sendCommandResult(Context context, MiPushCommandMessage result) {
		Intent intent = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT);
		intent.setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			Intent target = new Intent(intent);
			target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			target.putExtra(PushMessageReceiver.EXTRA_COMMAND_RESULT, result);
			context.sendBroadcast(target);
		}
	}
}
