/*
 * Shows the change-profile screen: it sets its layout, then runs BaseActivity's shared setup so
 * the header views resolve.
 */
package com.lorvalio.poin;

import android.os.Bundle;

public class ChangeProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.changeprofile_layout);
		super.onCreate(savedInstanceState);
		initUI();
	}

	private void initUI() {

	}

}
