/*
 * Shows the user's name, avatar and profile background, and lets the user upload a new background.
 * setData runs on every onResume, so data changed in ChangeBabyProfileActivity shows on return.
 * Tapping the info row opens that activity with the loaded user; tapping the background row opens
 * PhotoPopWin. The superclass hands the picked image to doGetThumb, which stores it, uploads it
 * and shows it at once. During the upload the handler shows a progress dialog and removes it on
 * success or failure; a code of 0 sets MyApplication.isBgOrAvatarChanged.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.CircleImageView;
import com.lorvalio.poin.view.PhotoPopWin;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.impl.cookie.BasicClientCookie;

public class ChangeUserProfileActivity extends OpeartCropperPhotoActivity {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater inflater;
	private RelativeLayout rl_userinfo, rl_update_bg;
	private TextView uNameTv;
	private CircleImageView header_iv;
	private ImageView profileBgImg;
	/**
	 * Null until setData loads data; while null the info row is hidden, so the click handler that
	 * passes it as the "Baby" extra cannot be reached from the UI.
	 */
	private UserInfo userInfo = null;

	// 修改背景相关
	private final int ADD_BABY = 10000;
	/**
	 * Written by doGetThumb just before changeUserBackground reads it.
	 */
	private ThumbBean thumBean; // 修改背景图片时使用
	private PhotoPopWin popWin;

	@Override
	protected void onCreate(Bundle arg0) {
		super.setContentView(R.layout.change_profile_layout);
		super.onCreate(arg0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initUI();
		setListener();
		// Built after initUI because it needs rl_update_bg, which it is constructed with.
		popWin = new PhotoPopWin(rl_update_bg, this);
	}

	@Override
	protected void onResume() {
		setData();
		super.onResume();
	}

	private void setListener() {
		rl_userinfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,
						ChangeBabyProfileActivity.class);
				intent.putExtra("Baby", userInfo);
				startActivity(intent);
			}
		});

		rl_update_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// The isShowing check keeps repeated taps from opening the popup twice.
					if (!popWin.isShowing()) {
						popWin.showAtBottom();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void initUI() {
		headerTv = (TextView) findViewById(R.id.header_name);
		headerTv.setText("修改资料");

		uNameTv = (TextView) findViewById(R.id.uNameTv);
		header_iv = (CircleImageView) findViewById(R.id.header_iv);
		profileBgImg = (ImageView) findViewById(R.id.profileBgImg);
		rl_userinfo = (RelativeLayout) findViewById(R.id.rl_userinfo);
		rl_update_bg = (RelativeLayout) findViewById(R.id.rl_update_bg);
	}

	private void setData() {
		try {
			// Exceptions are swallowed, leaving userInfo at its previous value (null on first
			// load).
			userInfo = dataUtils.getDeviceData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (userInfo != null) {
			if(null != userInfo.getBackground()){
				// The image URL is built from the file id and the avatar width and height
				// settings; the avatar below uses the same size.
				String url = Utils.convertFileUrlById(userInfo.getBackground()
						.get_id(), Setting.avatarWidth, Setting.avatarHeight);
				imageLoader.displayImage(url, profileBgImg, MyApplication.options);
			}

			rl_userinfo.setVisibility(View.VISIBLE);
			uNameTv.setText(userInfo.getName());
			if (userInfo.getAvatar() != null) {
				String url = Utils.convertFileUrlById(userInfo.getAvatar()
						.get_id(), Setting.avatarWidth, Setting.avatarHeight);
				imageLoader.displayImage(url, header_iv, MyApplication.options);

			}
		} else {
			rl_userinfo.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void doGetThumb(ThumbBean thumBean) {
		this.thumBean = thumBean;
		final Bitmap bitmap = thumBean.getBitmap();
		changeUserBackground();
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					profileBgImg.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void changeUserBackground() {
		String url = WebAPI.DOMAIN + "/user/background";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);

		RequestParams params = new RequestParams();
		// Nothing is sent, and no dialog appears, unless there is a thumb with a non-empty image
		// path.
		if (thumBean != null && !thumBean.getImage_path().equals("")) {
			File picFile = new File(thumBean.getImage_path());
			try {
				// If the file is missing, put throws, the exception is only printed, and the post
				// below still goes out without a "background" part.
				params.put("background", picFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The dialog is shown before posting; both onSuccess and onFailure send
			// REMOVEPRODIALOG, so it closes on either outcome.
			handler.sendEmptyMessage(SHOWPRODIALOG);
			httpClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String success) {
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					ResponseInfo<PhotoData> responseInfo = JsonTools.gson
							.fromJson(success,
									new TypeToken<ResponseInfo<PhotoData>>() {
									}.getType());
					if (responseInfo.getCode() == 0) {
						// On success the app-wide flag is set; the bitmap is already on screen
						// from doGetThumb.
						MyApplication.isBgOrAvatarChanged = true;
					} else {
						Toast.makeText(context, responseInfo.getText(),
								Toast.LENGTH_LONG).show();
					}
					super.onSuccess(success);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					super.onFailure(error, content);
				}
			});
		}

	}

	/**
	 * The handler belongs to the thread that creates the activity, so dialog show and dismiss run
	 * there whichever callback sends the message. Dismiss is wrapped in try because progressDialog
	 * is null if a remove arrives before any show.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWPRODIALOG:
				// Arguments make the dialog indeterminate (false) and cancelable (true), so Back
				// can close it while the upload goes on.
				progressDialog = ProgressDialog.show(context, null, "上传中，请稍候...",
						false, true);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ProgressDialog progressDialog = null;
}
