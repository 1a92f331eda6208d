/*
 * Robolectric tests for the map screens opened from the home menu. The wind maps go from the
 * WindSeaList group list to a WindSeaView, whose seek bar steps through the maps and whose play
 * button animates them; the sea maps test also opens a day's hourly detail from the home. Image
 * loading runs off the main thread, so the checks wait with Phone.waitFor.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.calterel.android.windsea.stubs.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class MapsTest extends AppTestBase {

	/**
	 * The resource id the drawable was created from tells the play and pause icons apart.
	 */
	private static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void windMapsListGroupsAndTheMapScreenStepsAndPlays() {
		HomeActivity home = homeFor(1001, 1);
		shadowOf(home).clickMenuItem(2);
		WindSeaList list = (WindSeaList) Phone.next();
		ListView groups = (ListView) list.findViewById(R.id.SearchPage);
		assertEquals("Adriatic", ((Map<?, ?>) groups.getAdapter().getItem(0)).get("titolo"));
		assertEquals(2, groups.getAdapter().getCount());
		shadowOf(groups).performItemClick(1);
		// The controller is kept so that the screen can be paused and resumed below.
		ActivityController<WindSeaView> screen = Robolectric.buildActivity(WindSeaView.class, nextStarted()).setup();
		WindSeaView maps = screen.get();
		ImageView map = (ImageView) maps.findViewById(R.id.Mappa);
		Phone.waitFor(() -> map.getDrawable() != null);
		// the images stay through a pause
		screen.pause().resume();
		assertEquals("Tyrrhenian", text(maps, R.id.Title));
		assertEquals("0H", text(maps, R.id.MapHours));
		SeekBar seek = (SeekBar) maps.findViewById(R.id.seekBar);
		// A maximum of 2 means three maps, at 0, 6 and 12 hours, so progress 1 reads 6H.
		assertEquals(2, seek.getMax());
		seek.setProgress(1);
		assertEquals("6H", text(maps, R.id.MapHours));

		ImageView play = (ImageView) maps.findViewById(R.id.PlayButton);
		play.performClick();
		// While playing the button shows the pause icon; it returns to play once the last map,
		// 12H, is reached.
		Phone.waitFor(() -> drawable(play) == R.drawable.pause);
		Phone.waitFor(() -> drawable(play) == R.drawable.play);
		assertEquals("12H", text(maps, R.id.MapHours));
		assertTrue(seek.isEnabled());
		play.performClick();
		Phone.waitFor(() -> drawable(play) == R.drawable.pause);
		// A click during play stops it at once, with the play icon back and the seek bar enabled.
		play.performClick();
		assertEquals(R.drawable.play, drawable(play));
		assertTrue(seek.isEnabled());
	}

	@Test
	public void seaMapsLeaveHomeWithItsOwnForecast() {
		HomeActivity home = homeFor(1002, 1);
		shadowOf(home).clickMenuItem(3);
		WindSeaList list = (WindSeaList) Phone.next();
		assertEquals(2, ((ListView) list.findViewById(R.id.SearchPage)).getAdapter().getCount());
		home.findViewById(R.id.secondday).performClick();
		HoursDetailActivity hours = (HoursDetailActivity) Phone.next();
		// The second day's detail has five children in its hour list.
		assertEquals(5, ((LinearLayout) hours.findViewById(R.id.wll)).getChildCount());
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("temp_unit_options", "f").commit();
		// Changing units while other screens are open must leave the home showing its own place.
		assertEquals("Monopoli", text(home, R.id.Location));
	}
}
