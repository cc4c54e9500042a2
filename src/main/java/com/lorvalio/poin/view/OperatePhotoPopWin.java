/*
 * Bottom popup offering edit and delete for one photo. showAtBottom stores the photo, and the
 * buttons act on it. Edit starts EditPhotoActivity for a result with request code 125. Delete asks
 * for confirmation and then sends an HTTP DELETE itself through AsyncHttpClient. On a reply with
 * code 0, it sets MyApplication.isPhotoChanged, finishes the host activity and shows the server's
 * text. The context is cast to Activity for both paths, so it must be an Activity.
 */
package com.lorvalio.poin.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorvalio.poin.EditPhotoActivity;
import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.R;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.WebAPI;

import org.apache.http.impl.cookie.BasicClientCookie;

public class OperatePhotoPopWin implements View.OnClickListener{


	private View parentView; // 附加的父View
	private PopupWindow  popupWindow;
	private View contentView;

	private boolean isShow = false;
	public CheckNetwork online = null;
	public AsyncHttpClient httpClient = null;
	/**
	 * Set only by showAtBottom; showAtRight leaves the previous value in place.
	 */
	PhotoData  photo; 

	private Context  context;
	public OperatePhotoPopWin(View parentView, Context  context) {
		this.parentView = parentView;
		this.context = context;
		online = new CheckNetwork(context);
		httpClient = new AsyncHttpClient();
		contentView = LayoutInflater.from(context).inflate(R.layout.operate_photo_popwin, null);

		popupWindow = new PopupWindow(context);
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(R.style.popwin_updown_anim);


		contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
		contentView.findViewById(R.id.delPhoto).setOnClickListener(this);
		contentView.findViewById(R.id.editPhoto).setOnClickListener(this);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		popupWindow.setOutsideTouchable(false);
	}

	//显示窗口，弹出窗口在底部
	public void showAtBottom(PhotoData p ){
		this.photo = p; 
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
		case R.id.editPhoto:
			((Activity) context).startActivityForResult(new Intent(context,EditPhotoActivity.class).putExtra("photo", photo),125);
			popupWindow.dismiss();
			break;
		case R.id.delPhoto:

			// The confirm button calls delPhoto with the photo field as it stands when pressed.
			// The cancel button only closes the dialog.
			new AlertDialog.Builder(context).setTitle("删除提醒")
			.setMessage("确定要删除")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					delPhoto(photo);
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


	public  void  delPhoto(final PhotoData phtot){
		// Builds the DELETE target as DOMAIN + "/photo/" + the photo's id. A null photo fails
		// here.
		String url  = WebAPI.DOMAIN+"/photo/"+phtot.get_id();
		// A persistent cookie store tied to this context is set on the client on every call, and a
		// fixed cookie is added to it before the request.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		// Asynchronous request with only onSuccess overridden, so a failed request shows nothing
		// to the user.
		httpClient.delete(url,new AsyncHttpResponseHandler(){
			//当成功获取响应时执行
			@Override
			public void onSuccess(String content) {
				ResponseInfo res = JsonTools.fromJson(content, ResponseInfo.class);
				// Code 0 counts as success. The flag is set and the host finishes before the
				// toast, which uses the same context. Any other code only shows the server text.
				if(res.getCode() == 0){
					MyApplication.isPhotoChanged = true;
					((Activity) context).finish();
					Toast.makeText(context, res.getText(),1000).show();
				}else{
					Toast.makeText(context, res.getText(),1000).show();
				}
				super.onSuccess(content);
			}
		});
	}
}
