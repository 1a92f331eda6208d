/*
 * Loads the ad address given by setTiscaliParams. setAdRefresh then starts a self-rescheduling
 * reload chain, which ends when the view is detached.
 */
package com.calterel.android.windsea.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view showing the ad banner, reloaded at a fixed interval while attached.
 */
public class MeteoAdView extends WebView {
	private String url;
	private int refresh;

	// Reloads the kept address and schedules the next reload.
	private final Runnable reload = new Runnable() {
		public void run() {
			if (url != null) loadUrl(url);
			// Reposts itself after each run, so the chain goes on until removeCallbacks.
			postDelayed(this, refresh);
		}
	};

	public MeteoAdView(Context context) {
		super(context);
	}

	public MeteoAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The app builds the ad address without a scheme, so "http://" is added here.
	 */
	public void setTiscaliParams(String params) {
		url = "http://" + params;
		loadUrl(url);
	}

	/**
	 * Reloads the ad every ms milliseconds, replacing any earlier schedule.
	 */
	public void setAdRefresh(int ms) {
		refresh = ms;
		// Removing the callback first keeps a single chain, even when this is called more than
		// once.
		removeCallbacks(reload);
		postDelayed(reload, ms);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the reload chain so that no reloads run after detach.
		removeCallbacks(reload);
		super.onDetachedFromWindow();
	}
}
