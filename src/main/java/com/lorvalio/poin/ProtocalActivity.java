/*
 * Shows the user agreement screen: sets the header title and loads the agreement page from
 * WebAPI.DOMAIN + "/agreement" into the layout's WebView.
 */
package com.lorvalio.poin;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvalio.poin.utils.WebAPI;

public class ProtocalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.protocal_layout);
		super.onCreate(savedInstanceState);
		TextView headerTv=(TextView) findViewById(R.id.header_name);
		headerTv.setText("用户协议");
		WebView map=(WebView) findViewById(R.id.mapview);
		map.loadUrl(WebAPI.DOMAIN + "/agreement");
	}

}
