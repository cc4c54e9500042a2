package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * A photo of an album. like and read tell whether the current user liked or has seen it.
 */
public class PhotoData implements Serializable {
	private String _id;
	private ZYFile file;
	private String text;
	private long date;
	private long created;
	private boolean like;
	private boolean read;
	private UserInfo user;
	private AlbumData album;
	private CountData count;

	public PhotoData(String _id) {
		this._id = _id;
	}

	public String get_id() {
		return _id;
	}

	public ZYFile getFile() {
		return file;
	}

	public String getText() {
		return text;
	}

	public long getDate() {
		return date;
	}

	public long getCreated() {
		return created;
	}

	public boolean isLike() {
		return like;
	}

	public boolean isRead() {
		return read;
	}

	public UserInfo getUser() {
		return user;
	}

	public AlbumData getAlbum() {
		return album;
	}

	public CountData getCount() {
		return count;
	}
}
