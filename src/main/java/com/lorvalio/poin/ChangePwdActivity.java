/*
 * Runs one of two password flows, chosen by the launching intent: changing the password when the
 * "type" extra is "changepwd", or resetting it with a verification code otherwise. onCreate sets
 * the mode flag before building the views, because initViews reads that flag to pick the first
 * field's hint and the header text. The confirm button and Enter on the last field both go to
 * changePwd or resetPwd, depending on the flag. Each method checks the three fields in order and
 * stops at the first failure with a toast and focus on that field. It then posts the values
 * through the shared httpClient and closes the screen when the reply's code is 0.
 */
package com.lorvalio.poin;

import android.os.Bundle;
import android.text.InputType;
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
import com.lorvalio.poin.utils.InputCheckUtil;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.SharedPreUtils;
import com.lorvalio.poin.utils.WebAPI;

import org.apache.http.impl.cookie.BasicClientCookie;

public class ChangePwdActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText oldpwd_et, newpwd_et, newpwd2_et;
	private TextView findpwd_tip_tv;
	private Button confirm_btn;
	/**
	 * Stays false unless the "type" extra is exactly "changepwd", so a missing or different extra
	 * means reset mode.
	 */
	private boolean isChangePwd = false; // 是否为修改密码
	public String email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.changepwd_layout);
		String type = getIntent().getStringExtra("type");
		if (type != null && type.equals("changepwd"))
			isChangePwd = true;
		try {
			// getStringExtra returns null when the extra is absent, so email can be null here and
			// is then sent as-is by resetPwd.
			email = getIntent().getStringExtra("email");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must run after isChangePwd is set, because initViews branches on it; both initViews and
		// addListener need the layout set above.
		initViews();
		addListener();
		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		oldpwd_et = (EditText) findViewById(R.id.oldpwd_et);
		newpwd_et = (EditText) findViewById(R.id.newpwd_et);
		newpwd2_et = (EditText) findViewById(R.id.newpwd2_et);
		findpwd_tip_tv = (TextView) findViewById(R.id.findpwd_tip_tv);
		confirm_btn = (Button) findViewById(R.id.confirm_btn);
		TextView headerTv = (TextView) findViewById(R.id.header_name);
		if(isChangePwd){
			findpwd_tip_tv.setVisibility(View.GONE);
			oldpwd_et.setHint("原始密码");
			// Masks typed characters only in change mode; in reset mode the code field keeps the
			// layout's own input type.
			oldpwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			headerTv.setText(getString(R.string.changePwdStr));
		}else{
			findpwd_tip_tv.setVisibility(View.VISIBLE);
			oldpwd_et.setHint("验证码");
			headerTv.setText(getString(R.string.resetPwdStr));
		}
	}

	private void addListener() {
		confirm_btn.setOnClickListener(this);
		// The Enter-key handlers move focus oldpwd, then newpwd, then submit; event is null for
		// soft-keyboard actions sent without a key event, so those return false and get default
		// handling.
		oldpwd_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0, int arg1,
							KeyEvent event) {
						boolean bRet = false;
						if (event != null) {
							if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								newpwd_et.requestFocus();
								bRet = true;
							}
						}
						return bRet;
					}
				});
		newpwd_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0, int arg1,
							KeyEvent event) {
						boolean bRet = false;
						if (event != null) {
							if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								newpwd2_et.requestFocus();
								bRet = true;
							}
						}
						return bRet;
					}
				});
		newpwd2_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0, int arg1,
							KeyEvent event) {
						boolean bRet = false;
						if (event != null) {
							if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								// Enter on the confirmation field submits the same way as the
								// confirm button in onClick.
								if(isChangePwd){
									changePwd();
								}else{
									resetPwd();
								}
								bRet = true;
							}
						}
						return bRet;
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == confirm_btn.getId()) {
			if(isChangePwd){
				changePwd();
			}else{
				resetPwd();
			}
		}
	}

	/**
	 * Sends the untrimmed texts as "current" (old password) and "password" (new password) to
	 * WebAPI.PASSWORD_URL.
	 */
	private void changePwd() {
		if (oldpwd_et.getText().toString() == null
				|| oldpwd_et.getText().toString().length() == 0) {
			Toast.makeText(context, isChangePwd ? "密码不能为空" : "验证码不能为空", Toast.LENGTH_LONG).show();
			oldpwd_et.requestFocus();
			return;
		}
		if (newpwd_et.getText().toString() == null
				|| newpwd_et.getText().toString().length() == 0) {
			Toast.makeText(context, "新密码不能为空", Toast.LENGTH_LONG).show();
			newpwd_et.requestFocus();
			return;
		}
		if (newpwd2_et.getText().toString() == null
				|| newpwd2_et.getText().toString().length() == 0) {
			Toast.makeText(context, "新密码不能为空", Toast.LENGTH_LONG).show();
			newpwd2_et.requestFocus();
			return;
		}
		// Only the first new password is checked by isPwd; the equality check below then covers
		// the second, e.g. "abc123" and "abc124" pass here but stop at the mismatch toast.
		if (!InputCheckUtil.isPwd(newpwd_et.getText().toString())) {
			Toast.makeText(context, "密码必须为6-18位数字或字母",
					Toast.LENGTH_LONG).show();
			newpwd_et.requestFocus();
			return;
		}
		if (!newpwd_et.getText().toString()
				.equals(newpwd2_et.getText().toString())) {
			Toast.makeText(context, "两次输入新密码不一致", Toast.LENGTH_LONG)
					.show();
			newpwd2_et.requestFocus();
			return;
		}
		String url = WebAPI.PASSWORD_URL;
		// A new PersistentCookieStore bound to this context is attached to the shared client on
		// every submit, and a fixed cookie scoped to WebAPI.DOMAIN and path "/" is added to it
		// before posting.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);

		RequestParams params = new RequestParams();
		params.put("current", oldpwd_et.getText().toString());
		// newpwd2 is sent, which equals newpwd once the match check above has passed.
		params.put("password", newpwd2_et.getText().toString());
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String success) {
				ResponseInfo<UserInfo> responseInfo = JsonTools.gson
						.fromJson(success,
								new TypeToken<ResponseInfo<UserInfo>>() {
								}.getType());
				// Code 0 means success and closes the screen; any other code shows the server's
				// text and keeps the fields for another try.
				if (responseInfo.getCode() == 0) {
					Toast.makeText(context, "修改成功", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(context, responseInfo.getText(),
							Toast.LENGTH_LONG).show();
				}
				super.onSuccess(success);
			}
		});
	}
	
	/**
	 * Unlike changePwd, inputs are trimmed first, so "  abc123 " is checked and sent as "abc123"
	 * and a whitespace-only entry counts as empty.
	 */
	private void resetPwd() {
		String code = oldpwd_et.getText().toString().trim();
		String password1 = newpwd_et.getText().toString().trim();
		String password2 = newpwd2_et.getText().toString().trim();
		if (code == null || code.length() == 0) {
			Toast.makeText(context, isChangePwd ? "密码不能为空" : "验证码不能为空", Toast.LENGTH_LONG).show();
			oldpwd_et.requestFocus();
			return;
		}
		if (password1 == null
				|| password1.length() == 0) {
			Toast.makeText(context, "新密码不能为空", Toast.LENGTH_LONG).show();
			newpwd_et.requestFocus();
			return;
		}
		if (password2 == null
				|| password2.length() == 0) {
			Toast.makeText(context, "新密码不能为空", Toast.LENGTH_LONG).show();
			newpwd2_et.requestFocus();
			return;
		}
		if (!InputCheckUtil.isPwd(password1)) {
			Toast.makeText(context, "密码必须为6-18位数字或字母",
					Toast.LENGTH_LONG).show();
			newpwd_et.requestFocus();
			return;
		}
		if (!password1.equals(password2)) {
			Toast.makeText(context, "两次输入新密码不一致", Toast.LENGTH_LONG)
					.show();
			newpwd2_et.requestFocus();
			return;
		}
		String url = WebAPI.RESET_URL;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);

		RequestParams params = new RequestParams();
		// In change mode the email comes from the "account" key of the "pointFile" preferences
		// instead of the intent extra.
		if(isChangePwd){
			email = SharedPreUtils.getStrSharePre(context, "pointFile", "account");
		}
		params.put("email", email);
		params.put("code", code);
		// The reset request carries "email", "code" and the new password to WebAPI.RESET_URL.
		params.put("password", password2);
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String success) {
				ResponseInfo<UserInfo> responseInfo = JsonTools.gson
						.fromJson(success,
								new TypeToken<ResponseInfo<UserInfo>>() {
								}.getType());
				if (responseInfo.getCode() == 0) {
					Toast.makeText(context, "密码重置成功", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(context, responseInfo.getText(),
							Toast.LENGTH_LONG).show();
				}
				super.onSuccess(success);
			}
		});
	}
}
