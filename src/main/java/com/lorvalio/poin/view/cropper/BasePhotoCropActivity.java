/*
 * Subclasses supply the crop settings and the result callbacks; onActivityResult ignores other
 * request codes, reports a cancel or any non-OK result, and otherwise continues the flow for that
 * step.
 */
package com.lorvalio.poin.view.cropper;

import android.content.Intent;
import android.net.Uri;

import com.lorvalio.poin.BaseActivity;

/**
 * Routes the answers of the camera (128), the crop (127) and the editor (129) to the callbacks.
 * A camera photo is cropped next; the crop writes to getCropParams().uri.
 */
public abstract class BasePhotoCropActivity extends BaseActivity {

	public abstract CropParams getCropParams();

	public abstract void onPhotoCropped(Uri uri);

	public abstract void onCropCancel();

	public abstract void onCropFailed(String message);

	public void onPhotoEditer(Uri uri) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CropHelper.REQUEST_CAMERA && requestCode != CropHelper.REQUEST_CROP
				&& requestCode != CropHelper.REQUEST_EDITER) {
			return;
		}
		if (resultCode == RESULT_CANCELED) {
			onCropCancel();
			return;
		}
		if (resultCode != RESULT_OK) {
			onCropFailed("Unexpected result " + resultCode);
			return;
		}
		switch (requestCode) {
		case CropHelper.REQUEST_CAMERA:
			// The crop reads and writes the same uri the camera was given, so getCropParams must
			// return that same uri across both steps.
			startActivityForResult(CropHelper.buildCropFromUriIntent(getCropParams()), CropHelper.REQUEST_CROP);
			break;
		case CropHelper.REQUEST_CROP:
			// The crop is asked not to return data, so the picture is read from the params uri
			// rather than from data.
			onPhotoCropped(getCropParams().uri);
			break;
		case CropHelper.REQUEST_EDITER:
			if (data == null || data.getData() == null) {
				onCropFailed("The editor returned no picture");
			} else {
				onPhotoEditer(data.getData());
			}
			break;
		}
	}
}
