/*
 * Read-only user profile of id, name, avatar, background and counts, all private with getters
 * only, so values come from deserialization through the no-argument constructor.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private String _id;
	private String name;
	private ZYFile avatar;
	private ZYFile background;
	private CountData count;

	public UserInfo() {
	}

	public String get_id() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public ZYFile getAvatar() {
		return avatar;
	}

	public ZYFile getBackground() {
		return background;
	}

	public CountData getCount() {
		return count;
	}
}
