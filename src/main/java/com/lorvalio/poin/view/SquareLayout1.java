/*
 * Measures once to learn the width the parent allows, then measures again with both sides fixed at
 * that width, so children lay out in a square; a 300 px wide result becomes 300 by 300.
 */
package com.lorvalio.poin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose height equals its width.
 */
public class SquareLayout1 extends RelativeLayout {

	public SquareLayout1(Context context) {
		super(context);
	}

	public SquareLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int spec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		super.onMeasure(spec, spec);
	}
}
