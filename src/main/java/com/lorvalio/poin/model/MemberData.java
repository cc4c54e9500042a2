package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * A member of a class album (teacher, student or child). user is the account behind it, if any.
 */
public class MemberData implements Serializable {
	private String _id;
	private String name;
	private ZYFile avatar;
	private UserInfo user;

	public MemberData(String _id, String name) {
		this._id = _id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ZYFile getAvatar() {
		return avatar;
	}

	public UserInfo getUser() {
		return user;
	}
}
