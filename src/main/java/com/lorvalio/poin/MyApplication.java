/*
 * Process-wide setup that runs when the app process starts. It stores the screen size in Setting
 * and creates the picture folder. It copies a bundled share icon to external storage and
 * configures the shared image loader and three display presets. It registers for push messages
 * only from the main process, sends the push SDK's log output to Logcat, and creates the shared
 * push message handler. Other code reads the static fields here as global state: the user, the
 * change flags, the display options and the handler.
 */
package com.lorvalio.poin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorvalio.poin.model.UserInfo;
import com.lorvalio.poin.receiver.XiaomiPushMsgReceiver;
import com.lorvalio.poin.utils.FileOperator;
import com.lorvalio.poin.utils.Setting;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MyApplication extends Application {

	private static File sdCardDir = Environment.getExternalStorageDirectory();
	public static boolean isBgOrAvatarChanged = false; // 背景或头像是否改变
	/**
	 * Current user shared across screens; it is null until some code assigns it.
	 */
	public static UserInfo user;
	public static boolean isAlbumChanged = false;// 相册是否改变
	public static boolean isPhotoChanged = false;// 照片流是否改变
	public static DisplayImageOptions options;
	/**
	 * Starts as an empty string, not null, so callers can concatenate or compare it without a null
	 * check.
	 */
	public static String header="";
	public static XiaomiPushMsgReceiver.DemoHandler handler=null;
	public static DisplayImageOptions picOptions;
	public static DisplayImageOptions roundedOptions;
	public static final String TAG = "com.lorvalio.poin";
	// 小米的key
			public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
			public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
			public static final String APP_SECRET = "YOUR_MIPUSH_APP_SECRET";
	@Override
	public void onCreate() {
		// The new DisplayMetrics is replaced at once by the resources' own metrics, whose
		// widthPixels and heightPixels are pixel counts.
		DisplayMetrics dm = new DisplayMetrics();
		dm = this.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// Kept in static Setting fields so that code without a Context can read the screen size.
		Setting.disW = screenWidth;
		Setting.disH = screenHeight;

		// Same relative folder as the targetDir that OpeartCropperPhotoActivity writes temp.jpg
		// into; that folder must exist before those writes.
		FileOperator.createFolderDir("/Point/PIC_FILE/");

		/** create share's icon */
		try {
			// Copies share_icon.png from the APK assets to /Point/icon.png. An IOException, such
			// as a missing asset, is only logged, so startup continues without the icon.
			InputStream is = getResources().getAssets().open("share_icon.png");

			FileOperator.write2SDFromInput("/Point/", "icon.png", is);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Must run before any ImageLoader display call. The option sets below only describe
		// per-request display and don't need the loader initialised.
		initImageLoader(getApplicationContext());
		// Preset for ordinary photos: the photo placeholder is shown while loading, for an empty
		// URI and on failure. Disk caching is on, EXACTLY_STRETCHED scales to the target view's
		// size, and EXIF orientation is applied. RGB_565 uses 2 bytes per pixel instead of 4,
		// halving memory but dropping alpha.
		picOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_photo_default)
				.showImageForEmptyUri(R.drawable.ic_photo_default)
				.showImageOnFail(R.drawable.ic_photo_default)
				.cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Same settings as picOptions, but with the avatar placeholder and corners rounded with a
		// radius of 10 pixels.
		roundedOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default_img)
                .showImageForEmptyUri(R.drawable.avatar_default_img)
                .showImageOnFail(R.drawable.avatar_default_img)
				.cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(10)).build();
		// Avatar placeholder with square corners, otherwise the same as roundedOptions.
		options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default_img)
                .showImageForEmptyUri(R.drawable.avatar_default_img)
                .showImageOnFail(R.drawable.avatar_default_img)
				.cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
		 // 注册push服务，只在主进程中注册
        if (shouldInit()) {
            // Application.onCreate runs in every process of the app, so registration only happens
            // in the process named after the package.
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }

        // 打开log开关
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        // Sends push SDK logs to Logcat at debug level under TAG; setTag ignores the SDK's tag, so
        // TAG is always used.
        Logger.setLogger(this, newLogger);


        // Built with the application context so the handler holds no Activity; getHandler returns
        // null until this line has run.
        if(handler==null)
            handler=new XiaomiPushMsgReceiver.DemoHandler(getApplicationContext());

		super.onCreate();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 3)
				.discCacheFileCount(100)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs() // Remove for release app
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

    /**
     * 当前进程是否为主进程
     */
    private boolean shouldInit() {
        // Looks through the running processes for the entry with this process's pid. It returns
        // true only when that entry's name equals the package name, the default name of the main
        // process. A process named like "com.lorvalio.poin:remote" gets false.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        // Also reached when no entry matches this pid.
        return false;
    }

	/**
	 * Returns null if called before onCreate has created the handler.
	 */
	public static XiaomiPushMsgReceiver.DemoHandler getHandler() {
		return handler;
	}
}
