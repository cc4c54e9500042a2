/*
 * Serializable album record read through getters; besides deserialized albums, the two-argument
 * constructor builds one locally from just a cover and a name, leaving the id null until set_id is
 * called.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * An album. user is set for a personal album, banji for a class album.
 */
public class AlbumData implements Serializable {
	private String _id;
	private String name;
	private String text;
	private ZYFile cover;
	private CountData count;
	private UserInfo user;
	private ClassData banji;
	private boolean privy;

	public AlbumData() {
	}

	public AlbumData(ZYFile cover, String name) {
		this.cover = cover;
		this.name = name;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public ZYFile getCover() {
		return cover;
	}

	public CountData getCount() {
		return count;
	}

	public UserInfo getUser() {
		return user;
	}

	public ClassData getBanji() {
		return banji;
	}

	public boolean isPrivy() {
		return privy;
	}

	/**
	 * Only the class side can be set here; user has no setter.
	 */
	public void setBanji(ClassData banji) {
		this.banji = banji;
	}
}
