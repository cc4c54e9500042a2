/*
 * Receives MiPush SDK callbacks, turning each pushed message into a system notification and
 * reacting to the results of push commands. For a message, onReceiveMessage stores the
 * notification manager in a field before showNotify uses it, then sets a new-message flag in
 * shared preferences. For a command result, onCommandResult stores the context that updateToken
 * later needs and records any successful registration id, alias, topic or accept time. It then
 * posts the current alias to the application handler, which DemoHandler shows as a toast.
 */
package com.lorvalio.poin.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.R;
import com.lorvalio.poin.StartActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.SharedPreUtils;
import com.lorvalio.poin.utils.WebAPI;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;

public class XiaomiPushMsgReceiver extends PushMessageReceiver {

	private String mRegId;
	private long mResultCode = -1;
	private String mReason;
	private String mCommand;
	private String mMessage;
	private String mTopic;
	private String mAlias;
	private String mStartTime;
	private String mEndTime;
	private String mTitle;
	private NotificationManager notificationManager;
	private Context context;
	private int notifyType=0;
	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		// Topic is preferred over alias; when both are empty neither field changes and earlier
		// values are kept.
		mMessage = message.getDescription();
		mTitle = message.getTitle();
		notifyType=message.getNotifyType();
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			// The flag is written only after showNotify returns without a JSONException.
			showNotify(context,mTitle,mMessage);
			SharedPreUtils.setBooleanSharePre(context,"pointFile","new_msg",true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		// Must be stored first, because updateToken builds its cookie store from this field rather
		// than from a parameter.
		this.context = context;
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// Missing or short argument lists yield null rather than throwing; e.g. a one-element list
		// gives cmdArg1 set and cmdArg2 null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		if (MiPushClient.COMMAND_REGISTER.equals(command)) {
			// A result code of 0 marks success; on any other code nothing is stored or sent to the
			// server.
			if (message.getResultCode() == 0L) {
				mRegId = cmdArg1;
				SharedPreUtils.setSharePre(context,"pointFile","tokeKey",mRegId);
				updateToken(mRegId);
			}
		} else if (MiPushClient.COMMAND_SET_ALIAS.equals(command)) {
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
			}
		} else if (MiPushClient.COMMAND_UNSET_ALIAS.equals(command)) {
			if (message.getResultCode() == 0L) {
				mAlias = cmdArg1;
			}
		} else if (MiPushClient.COMMAND_SUBSCRIBE_TOPIC.equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
			}
		} else if (MiPushClient.COMMAND_UNSUBSCRIBE_TOPIC.equals(command)) {
			if (message.getResultCode() == 0L) {
				mTopic = cmdArg1;
			}
		} else if (MiPushClient.COMMAND_SET_ACCEPT_TIME.equals(command)) {
			if (message.getResultCode() == 0L) {
				mStartTime = cmdArg1;
				mEndTime = cmdArg2;
			}
		}
		// Runs for every command, not just alias ones, so the handler may receive a null or an
		// older alias; DemoHandler ignores empty values.
		Message msg = Message.obtain();
		msg.obj = mAlias;
		MyApplication.getHandler().sendMessage(msg);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		// Gives month, day and 12-hour clock time, e.g. 15:04:05 on March 7 becomes 03-07
		// 03:04:05, with no AM/PM marker.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
		return format.format(new Date());
	}

	private void updateToken(String token){
		String url=WebAPI.DOMAIN + "/token";
		AsyncHttpClient httpClient=new AsyncHttpClient();
		// Cookies persist across runs through PersistentCookieStore, and the extra cookie goes
		// into that same store before the POST is sent.
		PersistentCookieStore myCookieStore = new PersistentCookieStore( context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params=new RequestParams();
		params.put("token",token);
		// The request is asynchronous; both outcomes only print the response body and change no
		// stored state.
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {

				System.out.println(content);
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error,
								  String content) {
				System.out.println(content);
				super.onFailure(error, content);
			}

		});
	}

	private void showNotify(Context context,String titleStr,String contentStr) throws JSONException {
		Notification notification = new Notification();
		// 设置通知在状态栏显示的图标
		notification.icon = R.drawable.ic_launcher;

		notification.defaults = Notification.DEFAULT_LIGHTS;// 设置通知出现时的闪光（如果 android 设备支持的话）
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击后自动消失
		notification.when = System.currentTimeMillis();

		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
		// context, not from an activity.
		Intent intent = new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("pushMsgData", "");
		notification.tickerText = contentStr;// 第一次提示消息的时候显示在通知栏上
		// The green LED blinks 300 ms on and 1000 ms off. With the fixed request code 0 and
		// notification id 0 used below, each new push replaces the previous notification and
		// refreshes its intent extras.
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 300; // 闪光时间，毫秒
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// 获得PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 设置通知的事件信息
		notification.setLatestEventInfo(context, titleStr, contentStr,
				contentIntent);
		// 发出通知
		notificationManager.notify(0, notification);
	}

	public static class DemoHandler extends Handler {

		private Context context;

		public DemoHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// The cast assumes obj is a String or null, as onCommandResult posts.
			String s = (String) msg.obj;
			if (!TextUtils.isEmpty(s)) {
				Toast.makeText(context, s, Toast.LENGTH_LONG).show();
			}
		}
	}
}
