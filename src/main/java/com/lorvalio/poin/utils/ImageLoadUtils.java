package com.lorvalio.poin.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads bitmaps from urls through the app's ImageLoader, kept in its memory cache. A view shows the
 * bitmap of the url it was last asked to load, whether or not its tag holds that url, and keeps
 * whatever it showed until then.
 */
public class ImageLoadUtils {

	private static ImageLoadUtils instance;

	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
	// the views it was asked to fill
	private Set<ImageView> views = Collections.newSetFromMap(new WeakHashMap<ImageView, Boolean>());

	public static synchronized ImageLoadUtils getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoadUtils();
		}
		return instance;
	}

	public void loadBitmaps(ImageView imageView, String url) {
		views.add(imageView);
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/** 清除内存图片 */
	public void fluchCache() {
		ImageLoader.getInstance().clearMemoryCache();
	}

	/** 清除所有图片任务 */
	public void cancelAllTasks() {
		for (ImageView view : views) {
			ImageLoader.getInstance().cancelDisplayTask(view);
		}
		views.clear();
	}
}
