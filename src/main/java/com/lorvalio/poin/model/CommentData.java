/*
 * Comment on a photo with no constructor or setters, so every field comes from deserialization;
 * its _id has no getter.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * A comment on a photo.
 */
public class CommentData implements Serializable {
	private String _id;
	private UserInfo user;
	private String content;
	private long created;

	public UserInfo getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}

	public long getCreated() {
		return created;
	}
}
