/*
 * Draws the whole view, background and image, into an offscreen layer, then erases everything
 * outside a rounded rectangle of the view's size. onSizeChanged rebuilds the rounded path for each
 * new size, and draw uses that path to cut off the corners.
 */
package com.lorvalio.poin.view.roundimgview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture (and background) is drawn with rounded corners.
 */
public class RoundedImageView extends ImageView {

	/**
	 * Given in dp so the rounding looks the same on every screen density.
	 */
	private static final float CORNER_RADIUS_DP = 6f;

	private final Path clipPath = new Path();
	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float cornerRadius;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Converts dp to pixels: at density 2.0 the radius is 12 px.
		cornerRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
		// DST_OUT removes the destination's alpha wherever this paint draws, so drawing a path
		// with it erases pixels.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath.reset();
		clipPath.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
		// The inverse fill covers everything outside the rounded rectangle, that is, only the four
		// corners.
		clipPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	public void draw(Canvas canvas) {
		// The offscreen layer makes DST_OUT erase only this view's own pixels, not whatever lies
		// under it in the window. restoreToCount then composites the layer back.
		int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.draw(canvas);
		// This must come after super.draw, or there would be no background or image pixels in the
		// corners to erase.
		canvas.drawPath(clipPath, clearPaint);
		canvas.restoreToCount(count);
	}
}
