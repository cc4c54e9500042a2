// Stand-in for the Xiaomi push SDK: the app's push receiver. A broadcast with ACTION_RECEIVE_MESSAGE
// carries a MiPushMessage in EXTRA_MESSAGE; one with ACTION_COMMAND_RESULT carries a
// MiPushCommandMessage in EXTRA_COMMAND_RESULT.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
	public static final String EXTRA_MESSAGE = "com.xiaomi.mipush.extra.MESSAGE";
	public static final String EXTRA_COMMAND_RESULT = "com.xiaomi.mipush.extra.COMMAND_RESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
			onReceiveMessage(context, (MiPushMessage) intent.getSerializableExtra(EXTRA_MESSAGE));
		} else if (ACTION_COMMAND_RESULT.equals(intent.getAction())) {
			onCommandResult(context, (MiPushCommandMessage) intent.getSerializableExtra(EXTRA_COMMAND_RESULT));
		}
	}

	public abstract void onReceiveMessage(Context context, MiPushMessage message);

	public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
