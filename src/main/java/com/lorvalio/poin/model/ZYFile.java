package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * An image file kept by the backend: its _id (see Utils.convertFileUrlById) and its size in px.
 * url is only set by callers that point at an image elsewhere.
 */
public class ZYFile implements Serializable {
	private String _id;
	private int width;
	private int height;
	private String url;

	public ZYFile(String url) {
		this.url = url;
	}

	public String get_id() {
		return _id;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}
}
