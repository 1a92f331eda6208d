/*
 * Pages are as wide as the view, so page n starts at scrollX n × width. A page asked for before
 * layout is kept in pending and applied on the first layout that has a width. When the finger
 * lifts, the view snaps to the nearest page.
 */
package com.calterel.android.windsea.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller over day pages as wide as itself; a swipe always settles on a whole page.
 */
public class LockingHorizontalScrollView extends HorizontalScrollView {
	// Page asked for before the first layout, -1 when none.
	private int pending = -1;

	public LockingHorizontalScrollView(Context context) {
		super(context);
	}

	public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPosition(int page) {
		// Before the first layout the width is 0, so the page can only be stored.
		if (getWidth() == 0) pending = page;
		else scrollTo(page * getWidth(), 0);
	}

	public int getPosition() {
		// Reports the page that is waiting, or 0 when none is set.
		if (getWidth() == 0) return Math.max(pending, 0);
		// With a width of 480, scrollX 700 gives 1.46, which rounds to page 1; scrollX 760 gives
		// 1.58, which rounds to page 2.
		return Math.round(getScrollX() / (float) getWidth());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs once: pending goes back to -1, so later layouts don't jump back to that page.
		if (pending >= 0 && getWidth() > 0) {
			scrollTo(pending * getWidth(), 0);
			pending = -1;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// super runs first, so the snap below replaces any fling it started.
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		// Snap to the nearest page when the finger lifts.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			smoothScrollTo(getPosition() * getWidth(), 0);
		return handled;
	}
}
