/*
 * Lets the user create a new album with a title, a description, a cropped cover picture and a
 * private/public switch, sent as a multipart POST to the album endpoint. The cover arrives through
 * doGetThumb, the base-class hook overridden here, which stores the ThumbBean that createAlbum
 * later requires. The right header button checks the network, and then createAlbum validates the
 * fields, opens a progress dialog through the handler and posts. On a zero response code it
 * returns the new AlbumData to the caller with RESULT_OK. The handler's two message codes open and
 * close the shared progressDialog.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.PhotoPopWin;
import com.lorvalio.poin.view.SlipButton;
import com.lorvalio.poin.view.roundimgview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.impl.cookie.BasicClientCookie;

public class CreateGelleryActivity extends OpeartCropperPhotoActivity implements
		View.OnClickListener {

	private RoundedImageView albumImg;
	private View rlCompileUser;
	private View albumBgLine;
	private EditText titleEt, desEt;
	private SlipButton swichSlipBtn;
	/**
	 * Null until doGetThumb runs; createAlbum refuses to submit while it is still null.
	 */
	private ThumbBean thumBean;

	private PhotoPopWin popWin = null;
	private CheckNetwork online = null;
	private AsyncHttpClient httpClient = null;
	public ProgressDialog progressDialog = null;
	/**
	 * Starts true to match setCheck(true) in setListener; the switch updates it, and it is sent as
	 * the privy parameter.
	 */
	private boolean isPrivate = true;
	/**
	 * Message codes for handler: SHOWPRODIALOG opens progressDialog and REMOVEPRODIALOG dismisses
	 * it.
	 */
	public static final int SHOWPRODIALOG = 11111;
	public static final int REMOVEPRODIALOG = 11110;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWPRODIALOG:
				// A cancelable dialog with no title; the field holds the latest dialog, and that
				// is the one REMOVEPRODIALOG dismisses.
				progressDialog = ProgressDialog.show(context, null, "创建中，请稍候...",
						false, true);
				break;
			case REMOVEPRODIALOG:
				// Any exception from dismiss, including one from a null progressDialog, is printed
				// and otherwise ignored.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initUI looks up its views.
		setContentView(R.layout.create_gellery_layout);
		online = new CheckNetwork(this);
		httpClient = new AsyncHttpClient();
		initUI();
		setListener();
		// Created after initUI because it is anchored to albumImg.
		popWin = new PhotoPopWin(albumImg, this);

		super.onCreate(savedInstanceState);
	}

	private void setListener() {
		// The switch starts checked, which matches the initial isPrivate value.
		swichSlipBtn.setCheck(true);
		swichSlipBtn.SetOnChangedListener(new SlipButton.OnChangedListener() {

			@Override
			public void OnChanged(boolean CheckState) {
				isPrivate = CheckState;
			}
		});
	}

	private void initUI() {
		albumImg = (RoundedImageView) findViewById(R.id.albumImg);
		albumImg.setBackgroundResource(R.drawable.ic_create_gallery);
		swichSlipBtn = (SlipButton) findViewById(R.id.swichSlipBtn);
		titleEt = (EditText) findViewById(R.id.titleEt);
		desEt = (EditText) findViewById(R.id.desEt);
		rlCompileUser = findViewById(R.id.rlCompileUser);
		albumBgLine = findViewById(R.id.albumBgLine);
		albumBgLine.setVisibility(View.GONE);
		// rightBtn and headerTv are inherited fields, assigned here from this layout.
		rightBtn = (Button) findViewById(R.id.right_button);
		headerTv = (TextView) findViewById(R.id.header_name);
		rightBtn.setOnClickListener(this);
		albumImg.setOnClickListener(this);
		rlCompileUser.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("创建");
		headerTv.setText("创建新相册");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.albumImg:
			// This guard stops a second tap from showing the popup while it is already open.
			if (!popWin.isShowing())
				popWin.showAtBottom();
			break;
		case R.id.rlCompileUser:
			startActivity(new Intent(context, CompileUserActivity.class));
			break;
		case R.id.left_button:
			gotoBack();
			break;
		case R.id.right_button:
			// No request is made while offline; the user only sees a hint toast.
			if (!online.online()) {
				Toast.makeText(context,
						getResources().getString(R.string.network_hint_str),
						1000).show();
			} else {
				createAlbum();
			}
			break;
		}
	}

	private void gotoBack() {
		finish();
	}

	@Override
	public void doGetThumb(final ThumbBean thumBean) {
		this.thumBean = thumBean;
		final Bitmap bitmap = thumBean.getBitmap();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					albumImg.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * The checks run in order and stop at the first failure: empty title, empty description, no
	 * cover, title over 16 characters, description over 20. Lengths are counted after trim, so a
	 * 17-character description passes and a 17-character title fails.
	 */
	private void createAlbum() {
		String albumName = titleEt.getText().toString().trim();
		String desStr = desEt.getText().toString().trim();
		if (TextUtils.isEmpty(albumName)) {
			Toast.makeText(context, "相册标题不能为空", Toast.LENGTH_LONG).show();
			titleEt.requestFocus();
			return;
		} else if (TextUtils.isEmpty(desStr)) {
			Toast.makeText(context, "相册描述不能为空", Toast.LENGTH_LONG).show();
			desEt.requestFocus();
			return;
		} else if (thumBean == null) {
			Toast.makeText(context, "请为相册设置背景", Toast.LENGTH_LONG).show();
			return;
		} else if (albumName.length() > 16) {
			Toast.makeText(context, "相册标题不能超过16个字!", Toast.LENGTH_LONG).show();
			return;
		} else if (desStr.length() > 20) {
			Toast.makeText(context, "相册描述不能超过20个字!", Toast.LENGTH_LONG).show();
			return;
		}

		// The dialog opens only after every check has passed, so a validation failure never leaves
		// a dialog showing.
		handler.sendEmptyMessage(SHOWPRODIALOG);
		String url = WebAPI.DOMAIN + "/album";
		// The persistent store keeps cookies between runs and is attached to the client before the
		// post; a fixed cookie for WebAPI.DOMAIN is added to it.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params = new RequestParams();
		// thumBean is non-null here. An empty image path leaves out the cover part, and a missing
		// file prints the error and sends the request without a cover.
		if (thumBean != null && !thumBean.getImage_path().equals("")) {
			File picFile = new File(thumBean.getImage_path());
			try {
				params.put("cover", picFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		params.put("name", albumName);
		params.put("text", desStr);
		// Sent as the text "true" or "false".
		params.put("privy", String.valueOf(isPrivate));
		params.put("members", "");
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// The reply is parsed as a ResponseInfo wrapping AlbumData. Code 0 means success;
				// any other code shows the server's text and keeps the screen open for another
				// try.
				ResponseInfo<AlbumData> response = JsonTools.gson.fromJson(
						content, new TypeToken<ResponseInfo<AlbumData>>() {
						}.getType());
				if (response.getCode() == 0) {
					Toast.makeText(context, "创建成功", Toast.LENGTH_LONG).show();
					Intent data = new Intent();
					// The caller receives the created album under the key "data".
					data.putExtra("data", response.getData());
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(context, response.getText(),
							Toast.LENGTH_LONG).show();
				}
				// The dialog is closed after both branches of a parsed reply, and onFailure closes
				// it as well.
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onFailure(error, content);
			}
		});

	}

}
