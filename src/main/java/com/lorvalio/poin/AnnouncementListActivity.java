/*
 * Shows the announcement list screen: it sets its layout, then runs BaseActivity's shared setup
 * afterwards so that the header views are found.
 */
package com.lorvalio.poin;

import android.os.Bundle;

/**
 * 公告列表
 */
public class AnnouncementListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.announcementlist_layout);
		super.onCreate(savedInstanceState);
		initUI();
	}

	private void initUI() {
	}

}
