/*
 * Screen that shows only what BaseActivity sets up.
 */
package com.lorvalio.poin;

import android.os.Bundle;

public class UserProtocalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

}
