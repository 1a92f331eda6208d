package com.calterel.android.windsea.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.calterel.android.windsea.MainActivity;
import com.calterel.android.windsea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: runs the app from its launcher activity on the phone's stand-in, with the weather
 * server's replacement answering, and prints what each screen shows. The network fix is at
 * -Dlat and -Dlon (default: near Bari).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		try {
			Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			System.out.println(Phone.screen(splash));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			Activity home = Phone.next();
			phone.fix(Double.parseDouble(System.getProperty("lat", "41.13")), Double.parseDouble(System.getProperty("lon", "16.86")));
			Phone.waitFor(() -> ((TextView) home.findViewById(R.id.Location)) != null
					&& ((TextView) home.findViewById(R.id.Location)).getText().length() > 0 || ShadowToast.getLatestToast() != null);
			System.out.println(Phone.screen(home));
		} finally {
			phone.stop();
		}
	}
}
