package com.lorvalio.poin.view.floatbutton;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a scrolling view: hides the target while the content scrolls down
 * (finger moving up) and shows it again when the content scrolls up.
 */
public class ShowHideOnScroll implements View.OnTouchListener {

	private final View mView;
	private final int mTouchSlop;
	private float mLastY;

	public ShowHideOnScroll(View view) {
		mView = view;
		mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mLastY;
			if (dy < -mTouchSlop) {
				mView.setVisibility(View.INVISIBLE);
				mLastY = event.getY();
			} else if (dy > mTouchSlop) {
				mView.setVisibility(View.VISIBLE);
				mLastY = event.getY();
			}
			break;
		}
		return false;
	}
}
