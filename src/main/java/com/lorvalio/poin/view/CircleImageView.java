/*
 * Draws the normal ImageView content into an offscreen layer, then erases everything outside a
 * circle that is recomputed on each size change.
 */
package com.lorvalio.poin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to the largest circle that fits in the view.
 */
public class CircleImageView extends ImageView {

	private final Path clipPath = new Path();
	private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath.reset();
		// Centred circle whose radius is half the shorter side; a 200 by 100 view gets centre
		// (100, 50) and radius 50.
		clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		// filling the inverse of the circle erases everything outside it
		clipPath.setFillType(Path.FillType.INVERSE_WINDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer is needed so DST_OUT erases only the picture just drawn; drawing straight on
		// the canvas would also punch through whatever the parent drew beneath.
		int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		canvas.drawPath(clipPath, clearPaint);
		canvas.restoreToCount(count);
	}
}
