package com.lorvalio.poin.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A picked and edited image: its media id, its file uri, the thumbnail and image paths, and the
 * decoded bitmap.
 */
public class ThumbBean implements Serializable {
	private Integer imageId;
	private String uri;
	private String thumbnail_path;
	private String image_path;
	private transient Bitmap bitmap;

	public ThumbBean(Integer imageId, String uri, String thumbnail_path, String image_path, Bitmap bitmap) {
		this.imageId = imageId;
		this.uri = uri;
		this.thumbnail_path = thumbnail_path;
		this.image_path = image_path;
		this.bitmap = bitmap;
	}

	public String getImage_path() {
		return image_path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
