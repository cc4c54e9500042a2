package com.lorvalio.poin.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/** The dialog logo has a text, which click the item, and will callback the listener. */
public class CustomerLogo {
	/** The logo of dialog, which will be displayed in grid. */
	public Bitmap logo;

	/** The label of the logo, which will be displayed as text resource in grid. */
	public String label;

	/** When the logo be clicked, will callback the listener of the CustomerLogo. */
	public View.OnClickListener listener;
}
