/*
 * Robolectric base class for the app tests. Before each test it starts a new Phone and takes the
 * application context, and after each test it stops the Phone. It also offers helpers to read view
 * text, open HomeActivity for a saved favourite, fetch conditions directly and take the next
 * started activity.
 */
package com.calterel.android.windsea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.MeteoData;
import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts on a new phone: empty data folder and database, the weather server's
 * replacement answering.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Phone phone;
	protected Context ctx;

	@Before
	public void startPhone() throws Exception {
		phone = new Phone();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopPhone() {
		phone.stop();
	}

	/**
	 * The text of a view, "" while the view isn't there.
	 */
	protected static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Returning "" lets waitFor poll before the view exists.
		return view == null ? "" : view.getText().toString();
	}

	/**
	 * Home for a saved favourite, once its conditions have loaded.
	 */
	protected HomeActivity homeFor(int placeid, int type) {
		// Saved without the default mark; HomeActivity is then built and waited on.
		Utils.putFavourites(placeid, ctx, false, type);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The Location text fills in only once the conditions have loaded.
		Phone.waitFor(() -> text(home, R.id.Location).length() > 0);
		return home;
	}

	protected Meteo situation(int placeid, int type) throws Exception {
		return new MeteoData().getSituazione(placeid, true, ctx, type);
	}

	protected static Intent nextStarted() {
		// Returns the started intents one at a time, in order, and then null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
