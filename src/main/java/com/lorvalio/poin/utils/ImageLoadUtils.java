package com.lorvalio.poin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads bitmaps from urls on background threads and keeps them in a memory cache. A view shows the
 * bitmap of the url it was last asked to load, whether or not its tag holds that url. Call it from
 * the main thread.
 */
public class ImageLoadUtils {

	private static ImageLoadUtils instance;

	private LruCache<String, Bitmap> memoryCache;
	private ExecutorService executor = Executors.newFixedThreadPool(4);
	private Handler handler = new Handler(Looper.getMainLooper());
	// the url each view waits for, and the downloads still running
	private Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private Set<LoadTask> tasks = new HashSet<LoadTask>();

	private ImageLoadUtils() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageLoadUtils getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoadUtils();
		}
		return instance;
	}

	public void loadBitmaps(ImageView imageView, String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			wanted.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		wanted.put(imageView, url);
		LoadTask task = new LoadTask(url);
		tasks.add(task);
		task.future = executor.submit(task);
	}

	/** 清除内存图片 */
	public void fluchCache() {
		memoryCache.evictAll();
	}

	/** 清除所有图片任务 */
	public void cancelAllTasks() {
		for (LoadTask task : tasks) {
			task.cancel();
		}
		tasks.clear();
	}

	private void onLoaded(LoadTask task, Bitmap bitmap) {
		if (task.cancelled) {
			return;
		}
		tasks.remove(task);
		if (bitmap == null) {
			return;
		}
		for (ImageView view : new ArrayList<ImageView>(wanted.keySet())) {
			if (task.url.equals(wanted.get(view))) {
				wanted.remove(view);
				view.setImageBitmap(bitmap);
			}
		}
	}

	private static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private class LoadTask implements Runnable {
		final String url;
		Future<?> future;
		volatile boolean cancelled;

		LoadTask(String url) {
			this.url = url;
		}

		void cancel() {
			cancelled = true;
			if (future != null) {
				future.cancel(true);
			}
		}

		@Override
		public void run() {
			final Bitmap bitmap = downloadBitmap(url);
			if (cancelled) {
				return;
			}
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					onLoaded(LoadTask.this, bitmap);
				}
			});
		}
	}
}
