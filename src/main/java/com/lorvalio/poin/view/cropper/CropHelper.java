package com.lorvalio.poin.view.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Intents for the device's camera, gallery crop and photo editor apps.
 */
public class CropHelper {

	public static final int REQUEST_CROP = 127;
	public static final int REQUEST_CAMERA = 128;
	public static final int REQUEST_EDITER = 129;

	private static final String IMAGE_TYPE = "image/*";
	private static final String CROP_ACTION = "com.android.camera.action.CROP";

	/** The camera writes its photo to uri. */
	public static Intent buildCaptureIntent(Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	/** Picks a picture in the gallery and crops it into params.uri. */
	public static Intent buildCropFromGalleryIntent(CropParams params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(IMAGE_TYPE);
		return putCropExtras(intent, params);
	}

	/** Crops the picture at params.uri (the camera's photo) in place. */
	public static Intent buildCropFromUriIntent(CropParams params) {
		Intent intent = new Intent(CROP_ACTION);
		intent.setDataAndType(params.uri, IMAGE_TYPE);
		return putCropExtras(intent, params);
	}

	/** Opens the picture in an editor; the editor answers with the uri of the saved picture. */
	public static Intent buildPhotoEditerIntent(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(uri, IMAGE_TYPE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		return intent;
	}

	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static Intent putCropExtras(Intent intent, CropParams params) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", params.aspectX);
		intent.putExtra("aspectY", params.aspectY);
		intent.putExtra("outputX", params.outputX);
		intent.putExtra("outputY", params.outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
		return intent;
	}
}
