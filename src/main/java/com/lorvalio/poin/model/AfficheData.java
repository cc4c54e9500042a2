/*
 * Holds one class notice; the constructor sets only the id, and title, content and created have no
 * setters, so they keep their defaults unless deserialization such as Gson fills them.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * A notice (affiche) of a class.
 */
public class AfficheData implements Serializable {
	private String _id;
	private String title;
	private String content;
	private long created;

	public AfficheData(String _id) {
		this._id = _id;
	}

	public String get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public long getCreated() {
		return created;
	}
}
