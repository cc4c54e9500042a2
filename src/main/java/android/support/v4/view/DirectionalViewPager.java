package android.support.v4.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * ViewPager that can also page vertically. The pager still scrolls horizontally inside;
 * in VERTICAL orientation each page is shifted so that it shows stacked below the previous
 * one, and touch events reach the pager with x and y swapped, so an up/down swipe turns pages.
 */
public class DirectionalViewPager extends ViewPager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private int orientation = HORIZONTAL;
	// last touch point in this view's own coordinates, before the swap
	private float touchX;
	private float touchY;
	private float downX;
	private float downY;
	private int touchSlop;

	public DirectionalViewPager(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		// ViewPager's edge glows are drawn at the left and right only
		setOverScrollMode(orientation == VERTICAL ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
		placePages();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (orientation == HORIZONTAL) {
			return super.onInterceptTouchEvent(ev);
		}
		touchX = ev.getX();
		touchY = ev.getY();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = touchX;
			downY = touchY;
		}
		MotionEvent swapped = swapXY(ev);
		boolean intercept = super.onInterceptTouchEvent(swapped);
		swapped.recycle();
		if (!intercept && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// ViewPager's paging slop is larger than a ScrollView's: take an up/down drag
			// before a page that cannot scroll that way claims it
			float dy = touchY - downY;
			intercept = Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(touchX - downX)
					&& !canScrollVertically(this, false, (int) dy, touchX, touchY);
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (orientation == HORIZONTAL) {
			return super.onTouchEvent(ev);
		}
		MotionEvent swapped = swapXY(ev);
		boolean handled = super.onTouchEvent(swapped);
		swapped.recycle();
		return handled;
	}

	/** A copy of ev whose y, scaled to the page width, is its x (and the other way round). */
	private MotionEvent swapXY(MotionEvent ev) {
		float scale = (float) getWidth() / getHeight();
		Matrix swap = new Matrix();
		swap.setValues(new float[] { 0, scale, 0, scale, 0, 0, 0, 0, 1 });
		MotionEvent swapped = MotionEvent.obtain(ev);
		swapped.transform(swap);
		return swapped;
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (orientation == HORIZONTAL) {
			return super.canScroll(v, checkV, dx, x, y);
		}
		// dx is the vertical move; look for a vertically scrollable view under the real point
		return canScrollVertically(v, checkV, dx, touchX, touchY);
	}

	private boolean canScrollVertically(View v, boolean checkV, int dy, float x, float y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				float childX = x + v.getScrollX() - child.getLeft() - child.getTranslationX();
				float childY = y + v.getScrollY() - child.getTop() - child.getTranslationY();
				if (childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
						&& canScrollVertically(child, true, dy, childX, childY)) {
					return true;
				}
			}
		}
		return checkV && v.canScrollVertically(-dy);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		placePages();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		placePages();
	}

	/** Moves each page from its horizontal place to the matching vertical one. */
	private void placePages() {
		int width = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (((LayoutParams) child.getLayoutParams()).isDecor) {
				continue;
			}
			if (orientation == HORIZONTAL || width == 0) {
				child.setTranslationX(0);
				child.setTranslationY(0);
			} else {
				float shift = child.getLeft() - getPaddingLeft() - getScrollX();
				child.setTranslationX(-shift);
				child.setTranslationY(shift * getHeight() / width);
			}
		}
	}
}
