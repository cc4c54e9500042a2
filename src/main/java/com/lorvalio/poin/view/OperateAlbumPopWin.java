/*
 * Bottom popup offering edit and delete for one album owned by GalleryDetailActivity. showAtBottom
 * stores the album that the buttons later act on. Edit opens EditGelleryActivity for a result,
 * with the album as the "album" extra and GalleryDetailActivity.EDITREQUESTCODE as the request
 * code, so the result returns to that activity. Delete shows a confirmation dialog and hands the
 * album to context.delAlbum. Cancel, and taps on the content background, close the popup.
 */
package com.lorvalio.poin.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lorvalio.poin.EditGelleryActivity;
import com.lorvalio.poin.GalleryDetailActivity;
import com.lorvalio.poin.R;
import com.lorvalio.poin.model.AlbumData;
import com.loopj.android.http.AsyncHttpClient;
import com.lorvalio.poin.utils.CheckNetwork;

public class OperateAlbumPopWin implements View.OnClickListener{


	private View parentView; // 附加的父View
	private PopupWindow  popupWindow;
	private View contentView;

	private boolean isShow = false;
	public CheckNetwork online = null;
	public AsyncHttpClient httpClient = null;
	/**
	 * Set only by showAtBottom. After showAtRight it keeps the last album, or null if none was
	 * ever set, and the buttons use that value.
	 */
	AlbumData  album;

	private GalleryDetailActivity context;
	public OperateAlbumPopWin(View parentView, GalleryDetailActivity context) {
		this.parentView = parentView;
		this.context = context;
		online = new CheckNetwork(context);
		httpClient = new AsyncHttpClient();
		contentView = LayoutInflater.from(context).inflate(R.layout.operate_album_popwin, null);

		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		// WRAP_CONTENT height makes the panel only as tall as its rows, along the bottom edge.
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popwin_updown_anim);


		contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
		contentView.findViewById(R.id.delAlbumLin).setOnClickListener(this);
		contentView.findViewById(R.id.editAlbumLin).setOnClickListener(this);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		popupWindow.setOutsideTouchable(false);
	}

	//显示窗口，弹出窗口在底部
	public void showAtBottom(AlbumData a){
		this.album = a;
		popupWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
		isShow = true;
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
		case R.id.editAlbumLin:
			context.startActivityForResult(new Intent(context,EditGelleryActivity.class).putExtra("album", album),GalleryDetailActivity.EDITREQUESTCODE);
			popupWindow.dismiss();
			break;
		case R.id.delAlbumLin:

			// The dialog belongs to the activity, so it stays open after the popup closes on the
			// next line. The confirm listener reads the album field when pressed, not when the
			// dialog was built.
			new AlertDialog.Builder(context).setTitle("删除提醒")
			.setMessage("确定要删除")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The actual deletion, and any refresh, is left to the activity.
					context.delAlbum(album);
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
			popupWindow.dismiss();
			break;
		default:
			break;
		}
	}
}
