/*
 * Shows the entry layout and wires its two buttons to this activity, whose single onClick starts
 * the login or the register screen by the id of the clicked view.
 */
package com.lorvalio.poin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 未登录时的入口：登录或注册
 */
public class IntroducetionActivity extends BaseActivity implements View.OnClickListener {
	private Button login_btn, register_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate runs, so it already exists during
		// BaseActivity's onCreate.
		setContentView(R.layout.introducetion_layout);
		super.onCreate(savedInstanceState);
		initUI();
		setListeners();
	}

	private void initUI() {
		login_btn = (Button) findViewById(R.id.login_btn);
		register_btn = (Button) findViewById(R.id.register_btn);
	}

	private void setListeners() {
		login_btn.setOnClickListener(this);
		register_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login_btn:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.register_btn:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		}
	}
}
