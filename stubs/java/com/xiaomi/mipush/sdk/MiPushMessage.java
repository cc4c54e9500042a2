// Stand-in for the Xiaomi push SDK: a push message, handed to PushMessageReceiver.onReceiveMessage.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Five constructor-set fields only; the SDK's message also has content, id and extras.
 */
public class MiPushMessage implements Serializable {

	private final String title;
	private final String description;
	private final int notifyType;
	private final String topic;
	private final String alias;

	public MiPushMessage(String title, String description, int notifyType, String topic, String alias) {
		this.title = title;
		this.description = description;
		this.notifyType = notifyType;
		this.topic = topic;
		this.alias = alias;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getNotifyType() {
		return notifyType;
	}

	public String getTopic() {
		return topic;
	}

	public String getAlias() {
		return alias;
	}
}
