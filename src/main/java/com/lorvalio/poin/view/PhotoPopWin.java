/*
 * Bottom popup for choosing where a photo comes from. The camera and album buttons call
 * takePhotoFromCamera or takePhotoFromAlbum on the host OpeartCropperPhotoActivity and then close
 * the popup. Cancel, and taps on the content background, only close it. The constructor builds and
 * wires the view once, and the show methods then reuse it.
 */
package com.lorvalio.poin.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lorvalio.poin.OpeartCropperPhotoActivity;
import com.lorvalio.poin.R;

public class PhotoPopWin implements View.OnClickListener {

	private View parentView; // 附加的父View
	private PopupWindow  popupWindow;
	private View contentView;

	private boolean isShow = false;
	private OpeartCropperPhotoActivity context;
/**
 * Typed to OpeartCropperPhotoActivity because the buttons call that activity's photo methods
 * directly.
 */
public PhotoPopWin(View parentView, OpeartCropperPhotoActivity context) {
		this.parentView = parentView;
		this.context = context;
		contentView = LayoutInflater.from(context).inflate(R.layout.take_photo_popwin, null);

		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popwin_updown_anim);


		contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
		contentView.findViewById(R.id.take_photo_from_camera).setOnClickListener(this);
		contentView.findViewById(R.id.take_photo_from_album).setOnClickListener(this);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		popupWindow.setOutsideTouchable(false);
	}

	//显示窗口，弹出窗口在底部
	public void showAtBottom(){
		// isShow is set before showing here, unlike showAtRight; isShowing reads the PopupWindow,
		// so the order has no effect on it.
		isShow = true;
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}
	
	//显示窗口，弹出窗口在右侧
	public void showAtRight(){
		popupWindow.showAtLocation(parentView, Gravity.RIGHT, 0, 0);
		isShow = true;
	}

	public void dismiss(){
		popupWindow.dismiss();

		isShow = false;
	}

	public boolean isShowing(){
		return popupWindow.isShowing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			popupWindow.dismiss();
			break;
		case R.id.take_photo_from_album:
			
			// The host action starts first and the popup closes right after.
			context.takePhotoFromAlbum();
			popupWindow.dismiss();

			break;
		case R.id.take_photo_from_camera:
			context.takePhotoFromCamera();
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}
}
