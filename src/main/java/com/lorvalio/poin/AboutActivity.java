/*
 * Shows the About screen: it sets the header text and fills the version label with "V" followed by
 * the installed package's versionName, read from PackageManager.
 */
package com.lorvalio.poin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about_layout);
		((TextView) findViewById(R.id.header_name)).setText("关于我们");
		TextView version_tv = (TextView) findViewById(R.id.version_tv);
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String version = packInfo.versionName;
			version_tv.setText("V" + version);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// super.onCreate runs last, after setContentView, so that BaseActivity's header lookups
		// find this layout's views.
		super.onCreate(savedInstanceState);
	}

}
