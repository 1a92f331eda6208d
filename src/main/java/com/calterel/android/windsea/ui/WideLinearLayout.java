/*
 * Gives every child the screen width before measuring, so each day page fills the display.
 */
package com.calterel.android.windsea.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of day pages, each made as wide as the screen.
 */
public class WideLinearLayout extends LinearLayout {

	public WideLinearLayout(Context context) {
		super(context);
	}

	public WideLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the display width rather than the parent's measure spec.
		int width = getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).getLayoutParams().width = width;
		// Measured after the widths are set, so the children are measured at the new width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
