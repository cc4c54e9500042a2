/*
 * Abstract base for screens that take a photo from the camera or the gallery, crop it, open it in
 * an editor and pass the result to the subclass through doGetThumb. onPhotoCropped runs
 * OperateCropImageTask, which decodes mCropParams.uri, writes it as temp.jpg in targetDir and
 * opens the editor on that file. onPhotoEditer runs ParserImageTask, which resolves the edited
 * image's file path and row id through the content resolver, rewrites temp.jpg from that file and
 * builds a ThumbBean. Both tasks write the same temp.jpg, so each run overwrites the previous one.
 */
package com.lorvalio.poin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import com.lorvalio.poin.model.ThumbBean;
import com.lorvalio.poin.view.cropper.BasePhotoCropActivity;
import com.lorvalio.poin.view.cropper.CropHelper;
import com.lorvalio.poin.view.cropper.CropParams;

import java.io.File;
import java.io.FileOutputStream;

public abstract class OpeartCropperPhotoActivity extends BasePhotoCropActivity {

	static File sdCardDir = Environment.getExternalStorageDirectory();
	/**
	 * Output folder; both tasks write mPhotoName (temp.jpg) here.
	 */
	private static String targetDir = sdCardDir.getPath() +"/Point"+"/PIC_FILE/";
	public Context context = this;
	private String mPhotoName = "temp.jpg";
	CropParams mCropParams = new CropParams();
	private String mCameraPhotoFilePath;
	private Uri uri;

	public void takePhotoFromCamera() {
		// The capture intent is given mCropParams.uri as its output location, the same URI that
		// OperateCropImageTask later decodes.
		startActivityForResult(CropHelper.buildCaptureIntent(mCropParams.uri),
				CropHelper.REQUEST_CAMERA);
	}

	public void takePhotoFromAlbum() {
		Intent intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
		startActivityForResult(intent, CropHelper.REQUEST_CROP);
	}

	public void editPhoto(Uri uri) {
		Intent intent = CropHelper.buildPhotoEditerIntent(context, uri);
		startActivityForResult(intent, CropHelper.REQUEST_EDITER);
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onCropFailed(String message) {

	}

	@Override
	public void onPhotoCropped(Uri uri) {
		// OperateCropImageTask reads the image from mCropParams.uri, not from this uri argument.
		this.uri = uri;
		OperateCropImageTask operateTask = new OperateCropImageTask();
		operateTask.execute(uri);
	}

	@Override
	public void onCropCancel() {

	}

	@Override
	public void onPhotoEditer(Uri uri) {
		// The task runs asynchronously, so super.onPhotoEditer runs before parsing finishes.
		new ParserImageTask(uri).execute();
		super.onPhotoEditer(uri);
	}

	/**
	 * Returns the edited image's MediaStore _ID, or null when the query finds no row; meanwhile it
	 * rewrites temp.jpg from that image's file.
	 */
	private class ParserImageTask extends AsyncTask<Void, Void, Integer> {

		private Uri mPhotoUri = null;
		private Bitmap photo = null;
		private ProgressDialog dialog;
		private String thumbnailPath;

		public ParserImageTask(Uri uri ) {
			super();
			this.mPhotoUri = uri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created only while the activity isn't finishing; onPostExecute checks
			// it for null before dismissing.
			if (!isFinishing()) {
				dialog = new ProgressDialog(OpeartCropperPhotoActivity.this);
				dialog.setMessage("正在获取图片，请稍候...");
				dialog.show();
				dialog.setCancelable(false);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int imageId = 0;
			Cursor cursor = null;
			try {
				// look up the file path and id of the edited image
				ContentResolver cr = context.getContentResolver();
				// Column order matters below: index 0 is DATA (the file path) and index 1 is _ID.
				cursor = cr.query(mPhotoUri, new String[] { Media.DATA,
						Media._ID }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					mCameraPhotoFilePath = cursor.getString(0);
					imageId = cursor.getInt(1);
				} else {
					// A null result makes onPostExecute skip the success path; the finally block
					// still closes the cursor.
					return null;
				}

				// thumbnailPath starts null in each new task, so here it always takes the queried
				// file path.
				if (TextUtils.isEmpty(thumbnailPath)) {
					thumbnailPath = mCameraPhotoFilePath;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			try {

				photo = CropHelper.decodeUriAsBitmap(context,
						Uri.parse("file:///" + thumbnailPath));
				// An existing temp.jpg is deleted and an absent one is created empty; either way,
				// FileOutputStream below creates the file afresh.
				File imageFile = new File(targetDir, mPhotoName);
				if (!imageFile.exists()) {
					imageFile.createNewFile();
				} else {
					imageFile.delete();
				}
				if (photo != null) {
					// try-with-resources closes the stream even if compress fails; quality 100 is
					// the highest JPEG quality.
					try (FileOutputStream fos = new FileOutputStream(imageFile)) {

						if (photo.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
							fos.flush();
						}
					}
				}
			} catch (Exception e) {
				// Decode or write errors are only logged, and imageId is still returned.
				e.printStackTrace();
			}
			return imageId;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}
			// Success is judged by the edited image's row (result) and the output file.
			File file = new File(targetDir + mPhotoName);
			// The media-scan broadcast makes the file visible to gallery apps. ThumbBean receives
			// the row id, the file URI, the decoded bitmap, and the source path twice, since
			// thumbnailPath equals mCameraPhotoFilePath here.
			if (result != null && file.exists()) {
				Uri fileUri = Uri.fromFile(file);
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						fileUri));
				ThumbBean bean = new ThumbBean(result, fileUri.toString(),
						thumbnailPath, mCameraPhotoFilePath, photo);

				doGetThumb(bean);
				// RESULT_OK is set only on this path, and the activity is not finished here.
				setResult(Activity.RESULT_OK);
			}
		}

	}

	/**
	 * Receives the finished image; it is called from onPostExecute, so it runs on the UI thread.
	 */
	abstract void doGetThumb(ThumbBean bean);

	/**
	 * Returns 1 when the cropped bitmap was written as JPEG and 0 otherwise, including when
	 * decoding gives null.
	 */
	private class OperateCropImageTask extends AsyncTask<Object, Void, Integer> {
		private Bitmap photo = null;
		private ProgressDialog dialog;
		private String thumbnailPath;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				dialog = new ProgressDialog(OpeartCropperPhotoActivity.this);
				dialog.setMessage("正在处理图片，请稍候...");
				dialog.show();
				dialog.setCancelable(false);
			}
		}

		@Override
		protected Integer doInBackground(Object... params) {
			try {

				photo = CropHelper.decodeUriAsBitmap(context,
						mCropParams.uri);
				File imageFile = new File(targetDir, mPhotoName);
				if (!imageFile.exists()) {
					imageFile.createNewFile();
				} else {
					imageFile.delete();
				}
				if (photo != null) {
					try (FileOutputStream fos = new FileOutputStream(imageFile)) {

						if (photo.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
							fos.flush();
							// 1 is returned only after compress reports success.
							return 1;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.dismiss();
			}

			File file = new File(targetDir + mPhotoName);
			// On success the file is scanned and then opened in the editor under REQUEST_EDITER;
			// with result 0 nothing happens beyond closing the dialog.
			if (result == 1 && file.exists()) {
				Uri fileUri = Uri.fromFile(file);
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						fileUri));

				editPhoto(Uri.parse("file:///" + file.getPath()));
			}
		}

	}

}
