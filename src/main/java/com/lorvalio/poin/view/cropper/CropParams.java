package com.lorvalio.poin.view.cropper;

import android.net.Uri;
import android.os.Environment;

import com.lorvalio.poin.utils.Setting;

import java.io.File;

/**
 * What the crop asks for: the file the camera and the crop write to, the aspect ratio and
 * the size of the cropped picture.
 */
public class CropParams {

	public static final String CROP_FILE_NAME = "crop_cache.jpg";

	public Uri uri;
	public int aspectX = 1;
	public int aspectY = 1;
	public int outputX = 640;
	public int outputY = 640;

	public CropParams() {
		uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()
				+ Setting.PIC_DIR_NAME, CROP_FILE_NAME));
	}
}
