/*
 * Keeps one boolean state drawn as a pill track with a white knob; a completed tap inside the
 * view, or any performClick call, flips it, redraws and tells the listener, while setCheck changes
 * it without telling the listener.
 */
package com.lorvalio.poin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch drawn in code; a tap toggles it.
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}

	private static final int ON_COLOR = 0xff4cd964;
	private static final int OFF_COLOR = 0xffcccccc;

	private boolean isChecked = false;
	private OnChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private float density;

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	public void setCheck(boolean isChecked) {
		this.isChecked = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Default size is 52 by 30 dp, which resolveSize keeps unless the parent's spec limits or
		// fixes it; at density 2 this asks for 104 by 60 px.
		int w = resolveSize((int) (52 * density + 0.5f), widthMeasureSpec);
		int h = resolveSize((int) (30 * density + 0.5f), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float radius = h / 2;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked ? ON_COLOR : OFF_COLOR);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, radius, radius, paint);
		float inset = 2 * density;
		// The radius is half the height so the track ends are round; the knob sits at the left or
		// right end, 2 dp smaller, so a radius of 30 gives a 28 px knob at density 1.
		float cx = isChecked ? w - radius : radius;
		paint.setColor(0xffffffff);
		canvas.drawCircle(cx, radius, radius - inset, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Claiming the down event lets this view receive the up.
			return true;
		case MotionEvent.ACTION_UP:
			float x = event.getX();
			float y = event.getY();
			// Lifting outside the bounds leaves the state unchanged.
			if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
				performClick();
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		isChecked = !isChecked;
		invalidate();
		if (listener != null) {
			listener.OnChanged(isChecked);
		}
		return super.performClick();
	}
}
