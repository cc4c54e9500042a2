/*
 * Shows the change-background screen: it sets its layout, runs BaseActivity's setup, and then puts
 * its title in the header.
 */
package com.lorvalio.poin;

import android.os.Bundle;

public class ChangeBgActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.changebg_layout);
		super.onCreate(savedInstanceState);
		initUI();
	}

	private void initUI() {
		setTitle("修改背景");
	}

}
