/*
 * Serves as the common base for the app's screens. onCreate looks up the shared header views,
 * creates the network checker, the HTTP client and the shared-preference helper, makes the back
 * button finish the screen, registers the activity with ExitUtil and builds two press animations.
 * Subclasses must call setContentView before super.onCreate, or the header lookups return null. In
 * that case setTitle and the bar-hiding methods fail, because they use those views without
 * checking. onPause and onResume report the session to Umeng analytics.
 */
package com.lorvalio.poin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.ExitUtil;
import com.lorvalio.poin.utils.SharedObjectUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * BaseActivity公共activity用于初始化和管理通用都地方
 */
public class BaseActivity extends Activity {
	public CheckNetwork online = null;
	public AsyncHttpClient httpClient = null;
	/**
	 * Holds the activity itself, so subclasses and anonymous listeners can pass it wherever a
	 * Context is needed.
	 */
	public Context context = this;
	public Button backBtn;
	public Button rightBtn;
	public TextView headerTv;
	public SharedObjectUtils dataUtils = null;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public AnimationSet setReduce;
	public AnimationSet setLargen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		backBtn = (Button) findViewById(R.id.left_button);
		rightBtn = (Button) findViewById(R.id.right_button);
		headerTv = (TextView) findViewById(R.id.header_name);
		online = new CheckNetwork(this);
		httpClient = new AsyncHttpClient();
		dataUtils = new SharedObjectUtils(context);
		// backBtn is null when the layout has no left_button, or when the content view was not set
		// yet.
		if (backBtn != null) {
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
		ExitUtil.getInstance().addActivity(this);
		setReduce = new AnimationSet(true);
		// Shrinks the view to 90% around its centre over 100 ms; fillAfter keeps it at the
		// shrunken size afterwards.
		ScaleAnimation scaleReduce = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleReduce.setDuration(100);
		setReduce.setStartOffset(0);
		setReduce.setInterpolator(new AccelerateInterpolator());
		setReduce.setFillAfter(true);
		setReduce.addAnimation(scaleReduce);

		setLargen = new AnimationSet(true);
		// Scales from 1.0 to 1.0, so with fillAfter it holds the view at full size, which undoes
		// setReduce.
		ScaleAnimation scaleLargen = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleLargen.setDuration(100);
		setLargen.setStartOffset(0);
		setLargen.setInterpolator(new AccelerateInterpolator());
		setLargen.setFillAfter(true);
		setLargen.addAnimation(scaleLargen);

		super.onCreate(savedInstanceState);
	}

	protected void setTitle(String text) {
		headerTv.setText(text);
	}

	protected void leftBarHidden(boolean isHidden) {
		backBtn.setVisibility(isHidden ? View.GONE : View.VISIBLE);
	}

	protected void rightBarHidden(boolean isHidden) {
		rightBtn.setVisibility(isHidden ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
