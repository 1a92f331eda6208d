/*
 * Starts updates on every enabled provider, with both the listener and the timeout running on the
 * main looper. The first fix, or the newest last known location after 15 seconds, goes to the
 * LocationResult; with no providers, the timeout delivers null. deliver clears the result, removes
 * the timeout and stops the updates, so only one answer is ever given per getLocation.
 */
package com.calterel.android.windsea.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks every enabled location provider for one fix and hands the first that comes to the
 * LocationResult. When none comes within the timeout, the newest last known location is handed
 * on instead, or null.
 */
public class MeteoGPSHelper {
	private static final int GPS_TIMEOUT_SEC = 15;
	private LocationManager lm;
	private LocationResult locationResult;
	/**
	 * Uses the main looper, like the listener, so deliver always runs on one thread and
	 * locationResult needs no locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			// Zero minimum time and distance ask for a fix as soon as possible; the first one ends
			// everything.
			lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
		// 15 × 1000 gives 15000 ms.
		handler.postDelayed(timeout, GPS_TIMEOUT_SEC * 1000);
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Location last = null;
			for (String provider : lm.getProviders(true)) {
				Location known = lm.getLastKnownLocation(provider);
				// Keeps the fix with the largest getTime, which is the most recent.
				if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
			}
			deliver(last);
		}
	};

	/**
	 * Only the first fix is handed on, even when several providers had one queued: the updates and
	 * the timeout end here.
	 */
	private void deliver(Location location) {
		// Cleared after the first delivery, so later fixes and the timeout return here and do
		// nothing.
		if (locationResult == null) return;
		LocationResult result = locationResult;
		locationResult = null;
		handler.removeCallbacks(timeout);
		lm.removeUpdates(listener);
		result.gotLocation(location);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
