/*
 * Robolectric tests for HomeActivity across its start paths: a stored favourite, a first run that
 * waits for a network fix, a first run with no fix or no network, the locate-now and preferences
 * menu items, the ad view and the site-warning dialog. Each test builds the activity and then runs
 * the main looper, directly or through Phone.waitFor and Phone.next, so that the background
 * requests and any activity the app starts have finished before the shown texts, toasts, dialogs
 * and saved favourites are checked. The phone, ctx, homeFor, text and nextStarted members come
 * from AppTestBase.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.calterel.android.windsea.data.DataBaseHelper;
import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.search.SearchActivity;
import com.calterel.android.windsea.stubs.Phone;
import com.calterel.android.windsea.ui.MeteoAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class HomeTest extends AppTestBase {

	@Test
	public void homeShowsDefaultFavouriteInChosenUnitsAndRedrawsOnChange() {
		HomeActivity home = homeFor(3001, 3);
		assertEquals("Torre dell'Orso", text(home, R.id.Location));
		// Celsius is shown with one decimal here, while the Fahrenheit check below expects a whole
		// number.
		assertTrue(text(home, R.id.Temperature).matches("\\d+\\.\\d°C"));
		assertTrue(text(home, R.id.wind_dir).matches("[NESW]{1,2} \\d+ km/h"));
		assertTrue(text(home, R.id.sea_size).endsWith(" m"));
		assertTrue(text(home, R.id.seas_temp).equals("16°C"));
		assertTrue(text(home, R.id.seas_period).endsWith(" s"));
		assertNotNull(((ImageView) home.findViewById(R.id.SeaSymbol)).getDrawable());
		assertEquals(home.calendarbutton(4), text(home, R.id.fifthday));
		// Layout passes run on the main looper, so the view widths read below could still be zero
		// without this idle.
		shadowOf(Looper.getMainLooper()).idle();
		int screen = home.getResources().getDisplayMetrics().widthPixels;
		int padding = Math.round(16 * home.getResources().getDisplayMetrics().density);
		assertTrue(home.findViewById(R.id.Location).getWidth() > 0);
		// Each day button must get at least a fifth of the screen less 16 dp of padding, in
		// integer pixels: a 480 px screen at density 1.5 has 24 px of padding, so each button
		// needs at least (480 - 24) / 5 = 91 px.
		assertTrue(home.findViewById(R.id.firstday).getWidth() >= (screen - padding) / 5);
		// No looper idle follows the commit, so the home must redraw in new units while the commit
		// runs, not on a later message.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("temp_unit_options", "f")
				.putString("wind_unit_options", "kn").commit();
		assertTrue(text(home, R.id.Temperature).matches("\\d+°F"));
		assertTrue(text(home, R.id.wind_dir).matches("[NESW]{1,2} \\d+ kn"));
	}

	@Test
	public void inlandPlaceHasNoWaterTemperature() {
		HomeActivity home = homeFor(1006, 0);
		assertEquals("Altamura", text(home, R.id.Location));
		// For this place the water temperature reads "n/d" and the period view is missing from the
		// layout altogether, whereas place 3001 above has both.
		assertEquals("n/d", text(home, R.id.seas_temp));
		assertNull(home.findViewById(R.id.seas_period));
	}

	@Test
	public void firstRunLocatesNearestPlaceAndSavesIt() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The fix goes out only after setup, so the activity is already waiting for a location;
		// the place lookup then runs as an HTTP request on another thread, which is why waitFor is
		// used rather than a single idle.
		phone.fix(40.15, 18.48);
		Phone.waitFor(() -> text(home, R.id.Location).length() > 0);
		assertEquals("Otranto", text(home, R.id.Location));
		List<Map<String, String>> favourites = Utils.getFavourites(ctx, true);
		// The located place is saved as the first entry of getFavourites(ctx, true).
		assertEquals("1003", favourites.get(0).get("id"));
	}

	@Test
	public void firstRunWithoutFixOpensSearch() {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Fifteen seconds of looper time pass with no fix, which lets the activity give up, show
		// warning_no_loc and start SearchActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(ctx.getString(R.string.warning_no_loc), ShadowToast.getTextOfLatestToast());
		assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void firstRunWithoutNetworkOpensSearch() {
		// With no active network the toast and the search start must already have happened inside
		// setup, since no looper idle follows.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(ctx.getString(R.string.wireless_or_data_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void locateNowShowsNearestPlaceWithoutSavingIt() {
		HomeActivity home = homeFor(1001, 1);
		shadowOf(home).clickMenuItem(6);
		phone.fix(39.22, 9.12);
		// Locating from the menu starts a fresh HomeActivity; Phone.next launches it so that its
		// shown place can be read.
		HomeActivity located = (HomeActivity) Phone.next();
		assertEquals("Cagliari", text(located, R.id.Location));
		// Unlike a first run, the located place is not added, so the favourites stay at one entry.
		assertEquals(1, Utils.getFavourites(ctx, false).size());
		assertTrue(home.isFinishing());
	}

	@Test
	public void locateNowWarnsWhenProviderOffOrSiteDown() {
		HomeActivity home = homeFor(1001, 1);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off, the menu item only toasts wireless_position_disabled and
		// no fix is needed.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(home).clickMenuItem(6);
		assertEquals(ctx.getString(R.string.wireless_position_disabled), ShadowToast.getTextOfLatestToast());
		// with the site down, the search closes and the site warning shows over the same place
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Stopping the phone's server makes the requests that follow fail.
		phone.stop();
		shadowOf(home).clickMenuItem(6);
		phone.fix(39.22, 9.12);
		// The wait is for a dialog other than home.GEOLoc, so that it does not end on the locating
		// dialog still being the latest one.
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != home.GEOLoc && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(ctx.getString(R.string.warning_site), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(home.GEOLoc.isShowing());
		// After the failure the home keeps its earlier place.
		assertEquals("Bari", text(home, R.id.Location));
	}

	@Test
	public void preferencesOpenAboutWithVersion() {
		HomeActivity home = homeFor(1001, 1);
		shadowOf(home).clickMenuItem(7);
		PreferenceActivity prefs = (PreferenceActivity) Phone.next();
		// The listener is called directly with the same preference, as a tap on it would do.
		prefs.findPreference("infoPref").getOnPreferenceClickListener().onPreferenceClick(prefs.findPreference("infoPref"));
		AboutActivity about = (AboutActivity) Phone.next();
		assertEquals("Version 2.9", text(about, R.id.AboutVersion));
	}

	@Test
	public void adViewLoadsAddressBuiltFromPlaceAndReloads() {
		HomeActivity home = homeFor(1001, 1);
		MeteoAdView ad = (MeteoAdView) home.findViewById(R.id.meteoadview);
		String url = shadowOf(ad).getLastLoadedUrl();
		// The ad address carries the place's region, province and city, here for place 1001.
		assertTrue(url, url.startsWith("http://tiscali.ad.dotandad.com/") && url.contains("&rg=PUG&pr=BA&cm=Bari"));
		ad.loadUrl("about:blank");
		// Blanking the view and letting adRefresh milliseconds pass must bring the same address
		// back, so the home reloads the ad on a timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HomeActivity.adRefresh));
		assertEquals(url, shadowOf(ad).getLastLoadedUrl());
	}

	@Test
	public void unknownPlaceAndRefusedSignatureShowSiteWarning() {
		// Place 9999 is not in the server's data, so it answers 404; the home shows the warning
		// but stays open.
		HomeActivity home = homeForWarning(9999);
		assertFalse(home.isFinishing());
		// The server now checks signatures against day 40, which no real day of the month matches,
		// so even known place 1001 gets 403 and the same warning.
		phone.server.signatureDay = 40;
		homeForWarning(1001);
	}

	/**
	 * Replaces every favourite with a single predefined row of type 1 for the given id, builds the
	 * home and waits until the site warning is up.
	 */
	private HomeActivity homeForWarning(int placeid) {
		SQLiteDatabase db = DataBaseHelper.getInstance(ctx, "calterel.jpg").getDatabase();
		db.execSQL("DELETE FROM preferiti");
		db.execSQL("INSERT INTO preferiti (id, type, predefined) VALUES (?, 1, 1)", new Object[] { placeid });
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.warning_site), shadowOf(alert).getMessage().toString());
		// Dismissing matters when the helper runs twice: otherwise the first dialog would still be
		// the latest one showing and would satisfy the next wait at once.
		alert.dismiss();
		return home;
	}
}
