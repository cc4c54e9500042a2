/*
 * Registers a new account from a phone number and password, then logs in with the same credentials
 * on success. The phone and password editors and the register button all lead to register(), which
 * checks the input, shows a progress dialog and posts the registration request. A successful
 * registration hands off to login(), which posts to the login endpoint, stores the account and
 * opens the main screen. Both requests show and dismiss the shared dialog only through messages to
 * the handler.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.ExitUtil;
import com.lorvalio.poin.utils.InputCheckUtil;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.SharedPreUtils;
import com.lorvalio.poin.utils.WebAPI;

import org.apache.http.impl.cookie.BasicClientCookie;

public class RegisterActivity extends BaseActivity {

	private EditText phone_et;
	private EditText pwd_et;
	private Button register_btn;
	public ProgressDialog progressDialog = null;
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	/**
	 * Created on the UI thread with the activity, so dialog show and dismiss requests from any
	 * callback run in queue order; a SHOWPRODIALOG sent before a REMOVEPRODIALOG is always handled
	 * first.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				// Dismiss is wrapped because the dialog may be null or its window already gone,
				// for example after the user cancels it.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWPRODIALOG:
				// The final true makes the dialog cancelable, so the user can close it while the
				// request is still running.
				progressDialog = ProgressDialog.show(context, null, "注册登录中，请稍候...", false, true);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.register_layout);
		super.onCreate(savedInstanceState);
		initViews();
		addListeners();
	}

	private void initViews() {
		setTitle("注册");
		phone_et = (EditText) findViewById(R.id.phone_et);
		pwd_et = (EditText) findViewById(R.id.pwd_et);
		register_btn = (Button) findViewById(R.id.register_btn);
	}

	private void addListeners() {
		phone_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				// Only the key-down Enter event moves focus; soft-keyboard actions that pass a
				// null event fall through and return false.
				if ((event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN))) {
					pwd_et.requestFocus();
					return true;
				}
				return false;
			}
		});

		pwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent event) {
				if ((event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN))) {
					// register() shows toasts and dialogs, so it must run on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							register();
						}
					});
					return true;
				}
				return false;
			}
		});
		register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Network availability is checked only on this button path; the Enter path in the
				// password field calls register() directly.
				if (RegisterActivity.this.online.online()) {
					register();
				} else
					Toast.makeText(context, getResources().getString(R.string.network_hint_str), 1000).show();
			}
		});
	}

	private void register() {
		final String account = phone_et.getText().toString().trim();
		final String pwd = pwd_et.getText().toString().trim();
		// Checks run in order: empty phone, empty password, then password format, and each failure
		// focuses the offending field and stops before any request.
		if (account == null || account.length() == 0) {
			Toast.makeText(context, "手机号不能为空", Toast.LENGTH_LONG).show();
			phone_et.requestFocus();
			return;
		}
		if (pwd == null || pwd.length() == 0) {
			Toast.makeText(context, "密码不能为空", Toast.LENGTH_LONG).show();
			pwd_et.requestFocus();
			return;
		}
		if (!InputCheckUtil.isPwd(pwd)) {
			Toast.makeText(context, "密码必须为6-16位的数字或字母", Toast.LENGTH_LONG).show();
			pwd_et.requestFocus();
			return;
		}
		// The dialog stays up on success because login() is chained next and dismisses it there.
		handler.sendEmptyMessage(SHOWPRODIALOG);
		String url = WebAPI.REGISTER_URL;
		// A new persistent cookie store replaces the client's store each time, and a fixed
		// version-1 cookie for the API domain and root path is added before posting.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params = new RequestParams();
		params.put("mobile", account);
		params.put("password", pwd);
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				ResponseInfo<UserInfo> response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<UserInfo>>() {
				}.getType());
				// A code of 0 means success; any other code shows the server's text and ends the
				// flow.
				if (response.getCode() == 0) {
					Toast.makeText(context, "注册成功", Toast.LENGTH_LONG).show();
					login(account, pwd);
				} else {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
					handler.sendEmptyMessage(REMOVEPRODIALOG);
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

	/**
	 * Expects the progress dialog to be showing, since it is called from register()'s success
	 * callback and dismisses the dialog in every outcome.
	 */
	private void login(final String account, final String pwd) {
		String url = WebAPI.LOGIN_URL;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params = new RequestParams();
		params.put("mobile", account);
		params.put("password", pwd);
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				final ResponseInfo<UserInfo> response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<UserInfo>>() {
				}.getType());
				if (response.getCode() == 0) {
					Toast.makeText(context, "登录成功", Toast.LENGTH_LONG).show();
					// Device data from the response is saved on a separate thread so the callback
					// can go on to store the account and switch screens without waiting.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								dataUtils.saveDeviceData(response.getData());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					// The account is kept under key "account" in the "pointFile" preferences.
					SharedPreUtils.setSharePre(context, "pointFile", "account", account);
					try {
						// ExitUtil's exit runs before MainActivity is started, so whatever it
						// closes does not include the new screen.
						ExitUtil.getInstance().exit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(new Intent(context, MainActivity.class));

				} else
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The raw failure content is shown to the user as-is.
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onFailure(error, content);
			}
		});
	}
}
