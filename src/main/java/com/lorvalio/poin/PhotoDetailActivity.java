/*
 * Shows one or more photos in a vertical pager with a share button. onCreate reads the tapped
 * photo from the intent and, if one was passed, the whole list and a start index. It then builds
 * the pager on that list and keeps index in step with the selected page, so sharing uses the photo
 * on screen. The network checker, HTTP client, preferences helper, header view and photo are
 * static fields, so they hold the values set by the latest instance's onCreate.
 */
package com.lorvalio.poin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvalio.poin.adapter.PhotoFragmentAdapter;
import com.lorvalio.poin.model.PhotoData;
import com.loopj.android.http.AsyncHttpClient;
import com.lorvalio.poin.sharesdk.SharePopWin;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.SharedObjectUtils;

import java.util.ArrayList;

public class PhotoDetailActivity extends FragmentActivity{
	public  Context context = PhotoDetailActivity.this;
	public static TextView headerTv;
	private Button shareBtn;
	public static PhotoData photoData;
	public static CheckNetwork online = null;
	public static AsyncHttpClient httpClient = null;
	public static SharedObjectUtils dataUtils = null;
	private SharePopWin sharePopWin;
	private int item = 0;
	private ArrayList<PhotoData> photos;
	private DirectionalViewPager mDirectionalViewPager;
	private int index;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_detail_layout);
		online = new CheckNetwork(context);
		httpClient = new AsyncHttpClient();
		dataUtils = new SharedObjectUtils(context);
		// The single photo extra becomes the whole list when no photos extra is passed.
		photoData = (PhotoData) getIntent().getExtras().get("photo");
		photos = new ArrayList<PhotoData>();
		try {
			if (getIntent().hasExtra("photos")) {
				photos = (ArrayList<PhotoData>) getIntent().getExtras().get("photos");
			} else {
				photos.add(photoData);
			}
			// getInt returns 0 when index is absent, so a lone photo opens at position 0. Any
			// exception in this block is only printed, leaving the list and index as far as they
			// were read.
			index = getIntent().getExtras().getInt("index");
			photoData = photos.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDirectionalViewPager = (DirectionalViewPager) findViewById(R.id.pager);
		mDirectionalViewPager.setAdapter(new PhotoFragmentAdapter(getSupportFragmentManager(),photos));
		// Pages move vertically, and the start page is the index from the intent.
		mDirectionalViewPager.setOrientation(DirectionalViewPager.VERTICAL);
		mDirectionalViewPager.setCurrentItem(index);
		mDirectionalViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Kept current so the share button always acts on the visible page.
				index = position;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		shareBtn = (Button) findViewById(R.id.right_button);
		headerTv = (TextView) findViewById(R.id.header_name);
		shareBtn.setVisibility(View.VISIBLE);
		shareBtn.setText("分享");
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is shown only if it is not already open, and it carries the photo at
				// the current index.
				if (!sharePopWin.isShowing()) {
					sharePopWin.showAtBottom(null,photos.get(index));
				}
				
			}
		});
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoDetailActivity.this.finish();
				
			}
		});
		// The click listener above reads sharePopWin only when tapped, and the popup exists by
		// then because onCreate finishes first.
		sharePopWin = new SharePopWin(context,shareBtn);
		
		
		
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code falls through to the default case and is passed on to the superclass.
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		ImageLoadUtils.getInstance(context).fluchCache();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		ImageLoadUtils.getInstance(context).cancelAllTasks();
		super.onDestroy();
	}

	
	
	
	
}
