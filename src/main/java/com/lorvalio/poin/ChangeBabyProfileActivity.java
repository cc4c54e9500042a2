/*
 * Adds or edits a baby profile: a UserInfo in the "Baby" extra means edit mode, and no extra means
 * add mode. The screen fills the name and avatar from that user, a tap on the avatar opens a photo
 * popup, and doGetThumb receives the chosen thumbnail. Tapping the right button runs
 * changeProfile, which validates the name and posts it, along with any new avatar file, to the
 * profile endpoint. On success the returned user is saved locally,
 * MyApplication.isBgOrAvatarChanged is set and the screen closes.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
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

/**
 * 修改和添加宝宝资料页面
 */
public class ChangeBabyProfileActivity extends OpeartCropperPhotoActivity {

	private UserInfo user;
	private EditText name_et;
	private CircleImageView avator_ib;
	private Button rightBtn;
	private PhotoPopWin popWin = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * This is the activity's own client, separate from any inherited field with the same name; it
	 * is created only at the end of onCreate.
	 */
	private AsyncHttpClient httpClient = null;
	/**
	 * doGetThumb sets this field; a non-null value means a new avatar was picked and will be
	 * uploaded.
	 */
	private ThumbBean thumBean;// 头像
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ProgressDialog progressDialog = null;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				// A dismiss message can arrive before any dialog was shown, so an exception from a
				// null dialog is caught here.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWPRODIALOG:
				progressDialog = ProgressDialog.show(context, null, "修改中，请稍候...", false, true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.change_babyprofile_layout);
		// super.onCreate runs after setContentView, so the inherited setup can find this layout's
		// views.
		super.onCreate(savedInstanceState);
		user = (UserInfo) getIntent().getSerializableExtra("Baby");
		initUI();
		setListener();
		initData();
		httpClient = new AsyncHttpClient();
		popWin = new PhotoPopWin(avator_ib, this);
	}

	private void initUI() {
		if (user == null) {
			setTitle("添加");
		} else {
			setTitle("修改");
		}
		rightBtn = (Button) findViewById(R.id.right_button);
		name_et = (EditText) findViewById(R.id.name_et);
		// 限制8个字符
		name_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
		avator_ib = (CircleImageView) findViewById(R.id.avator_ib);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("完成");
	}

	private void initData() {
		if (user != null) {
			name_et.setText(user.getName());
			if (user.getAvatar() != null) {
				// The avatar URL is built from the stored file id and the avatar width and height
				// in Setting.
				String uri = Utils.convertFileUrlById(user.getAvatar().get_id(), Setting.avatarWidth, Setting.avatarHeight);
				imageLoader.displayImage(uri, avator_ib, MyApplication.options);
			}
		}
	}

	private void setListener() {
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeProfile();
			}
		});
		avator_ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!popWin.isShowing()) {
					popWin.showAtBottom();
				}
			}
		});
	}

	private void changeProfile() {
		final String nameStr = name_et.getText().toString().trim();
		String url = WebAPI.DOMAIN + "/user/profile";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params = new RequestParams();
		// The name is checked first: an empty name stops with a toast, and a name longer than 8
		// characters also stops with a toast.
		if (!TextUtils.isEmpty(nameStr)) {
			params.put("name", nameStr);
			if(nameStr.length()>8){
				Toast.makeText(context, "昵称不能超过8个字!", Toast.LENGTH_LONG).show();
				name_et.requestFocus();
				return ;
			}
			// A new avatar is always sent together with the name. Without a new avatar, an
			// existing user whose name is unchanged (for example "Tom" kept as "Tom") returns
			// without sending a request.
			if (null != thumBean) {
				try {
					params.put("avatar", new File(thumBean.getImage_path()));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				if (user != null && nameStr.equals(user.getName())) {
					name_et.requestFocus();
					return;
				}
			}
		} else {
			Toast.makeText(context, "昵称不能为空!", Toast.LENGTH_LONG).show();
			name_et.requestFocus();
			return;
		}
		//提交到服务器修改资料
		handler.sendEmptyMessage(SHOWPRODIALOG);
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				final ResponseInfo<UserInfo> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<UserInfo>>() {
						}.getType());
				if (response.getCode() == 0) {
					// Local user data is cleared and replaced with the server's copy on a
					// background thread, so the screen can finish without waiting for it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								dataUtils.clearSharePre();
								dataUtils.saveDeviceData(response.getData());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					MyApplication.isBgOrAvatarChanged = true;
					Toast.makeText(context, "资料修改成功", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onFailure(error, content);
			}
		});
	}

	@Override
	public void doGetThumb(final ThumbBean thumBean) {
		this.thumBean = thumBean;
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						avator_ib.setImageBitmap(thumBean.getBitmap());
					}
				});
			}
		}).start();
	}
}
