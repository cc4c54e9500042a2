/*
 * Signs a user in with a mobile number and a password, and links to registration and password
 * reset. The three buttons route through onClick. Enter in the account field moves focus to the
 * password field, and Enter in the password field starts login like the login button. Both login
 * paths first check online.online(). login posts the credentials; on server code 0 it saves the
 * returned user data on a background thread, stores the account in shared preferences and opens
 * MainActivity. The handler shows or removes the progress dialog when messages are sent before and
 * after the request.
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
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.SharedPreUtils;
import com.lorvalio.poin.utils.WebAPI;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 登录
 * 
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText account_et, pwd_et;
	private Button forgetpwd_btn, login_btn, register_btn;
	// 显示以及删除进度条
	public static final int SHOWPRODIALOG = 11111;
	public static final int REMOVEPRODIALOG = 11110;
	/**
	 * Request code for RegisterActivity, matched in onActivityResult.
	 */
	private static final int REGISTER_CODE = 1000;
	// 进度栏
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login_layout);
		super.onCreate(savedInstanceState);
		initUI();
		setListeners();
	}

	private void initUI() {
		setTitle("登录");
		account_et = (EditText) findViewById(R.id.account_et);
		pwd_et = (EditText) findViewById(R.id.pwd_et);
		forgetpwd_btn = (Button) findViewById(R.id.forgetpwd_btn);
		login_btn = (Button) findViewById(R.id.login_btn);
		register_btn = (Button) findViewById(R.id.register_btn);
	}

	private void setListeners() {
		forgetpwd_btn.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		register_btn.setOnClickListener(this);
		// 光标焦点事件监听
		account_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The event can be null for editor actions, so it is checked first; only an Enter
				// key-down is handled, and returning true consumes it.
				if (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
					pwd_et.requestFocus();
					return true;
				}
				return false;
			}
		});
		pwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null && (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (online.online()) {
						login();
					} else {
						Toast.makeText(context,
								getResources()
										.getString(R.string.network_hint_str),
								Toast.LENGTH_LONG).show();
					}
					return true;
				}
				return false;
			}
		});
	}

	private void login() {
		// Both fields are trimmed, so input that is only whitespace fails the emptiness checks
		// below before any network work.
		String account = account_et.getText().toString().trim();
		String pwd = pwd_et.getText().toString().trim();
		// 校验手机号码
		if (account == null || account.length() == 0) {
			Toast.makeText(context, "账户不能为空", Toast.LENGTH_LONG).show();
			account_et.requestFocus();
			return;
		}
		if (pwd == null || pwd.length() == 0) {
			Toast.makeText(context, "密码不能为空", Toast.LENGTH_LONG).show();
			pwd_et.requestFocus();
			return;
		}
		String url = WebAPI.LOGIN_URL;
		// 创建一个cookie保存
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		// 创建一个cookie
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");

		myCookieStore.addCookie(newCookie);

		RequestParams params = new RequestParams();
		// The account text is sent as "mobile" along with the password.
		params.put("mobile", account);
		params.put("password", pwd);
		// The dialog is shown just before the post, and every callback path sends REMOVEPRODIALOG.
		handler.sendEmptyMessage(SHOWPRODIALOG);
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				final ResponseInfo<UserInfo> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<UserInfo>>() {
						}.getType());
				if (response.getCode() == 0) { // 响应成功
					// saveDeviceData runs off the main thread; its exceptions are only printed, so
					// login carries on either way.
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
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					Toast.makeText(context, "登录成功", Toast.LENGTH_LONG).show();
					// Re-reads the trimmed account from the field and stores it under key
					// "account" in the "pointFile" preferences.
					SharedPreUtils.setSharePre(context, "pointFile", "account",
							account_et.getText().toString().trim());

					// The call is wrapped in try so that an exception from it cannot stop
					// MainActivity from starting next.
					try {
						ExitUtil.getInstance().exit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					startActivity(new Intent(context, MainActivity.class));
				} else { // 响应错误
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					Toast.makeText(context, response.getText(),
							Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			};

			@Override
			public void onFailure(Throwable error, String content) {
				// On failure the raw response body is shown as the toast text.
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onFailure(error, content);
			}
		});
	}

	// 忘记密码：向账户发送验证码，再进入重置密码
	private void forgetPwd() {
		// The account field text is sent as "email" without validation or a progress dialog; on
		// code 0 the same text is passed to ChangePwdActivity as the "email" extra.
		final String account = account_et.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("email", account);
		httpClient.post(WebAPI.FORGET_URL, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				ResponseInfo<UserInfo> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<UserInfo>>() {
						}.getType());
				if (response.getCode() == 0) {
					startActivity(new Intent(context, ChangePwdActivity.class).putExtra("email", account));
				} else {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
				super.onFailure(error, content);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When registration returns RESULT_OK, the login screen also closes.
		if (requestCode == REGISTER_CODE && resultCode == RESULT_OK) {// 注册界面进入
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login_btn:
			// Login runs only after the online check passes; otherwise the network hint string is
			// shown.
			if (online.online()) {
				login();
			} else {
				Toast.makeText(context,
						getResources().getString(R.string.network_hint_str),
						1000).show();
			}
			break;
		case R.id.register_btn:
			startActivityForResult(new Intent(this, RegisterActivity.class),
					REGISTER_CODE);
			break;
		case R.id.forgetpwd_btn:
			forgetPwd();
			break;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWPRODIALOG:
				progressDialog = ProgressDialog.show(context, null, "登录中，请稍候...",
						false, true);
				break;
			case REMOVEPRODIALOG:
				// The catch covers a null progressDialog or a dialog whose window is already gone.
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
}
