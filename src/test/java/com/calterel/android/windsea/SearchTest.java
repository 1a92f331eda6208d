/*
 * Robolectric tests for place search, covering the home's menu and title bar, browsing by nation,
 * region and province, the seas and surf spots of other nations, search by name and the continent
 * list. Each step taps a list row and launches whatever activity the app starts next through
 * Phone.next, then reads the new list's rows or the home's place. Choosing a place opens the home,
 * and the browse test checks that the place is saved as the default favourite.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.search.SearchActivity;
import com.calterel.android.windsea.search.SearchWWContinentsActivity;
import com.calterel.android.windsea.search.SearchWWNationsActivity;
import com.calterel.android.windsea.stubs.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SearchTest extends AppTestBase {

	/**
	 * The rows' texts as the list shows them.
	 */
	private static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.SearchPage);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.Sections, R.id.Region, R.id.City }) {
				if (row.findViewById(id) != null) rows.add(((TextView) row.findViewById(id)).getText().toString());
			}
		}
		return rows;
	}

	/**
	 * Phone.next waits up to twenty seconds for the started activity and then launches it.
	 */
	private static Activity tap(Activity screen, int position) {
		shadowOf((ListView) screen.findViewById(R.id.SearchPage)).performItemClick(position);
		return Phone.next();
	}

	@Test
	public void searchMenuAndTitleBarOpenTheSearchScreen() {
		HomeActivity home = homeFor(1001, 1);
		shadowOf(home).clickMenuItem(5);
		assertEquals(List.of("Seas", "Search by name"), rows(Phone.next()));
		// Only the intent that is started gets checked; the search screen is not built here.
		home.titleBarSearchAction(null);
		assertEquals(SearchActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void browseItalyByRegionAndProvinceToAPlace() {
		// Position 0 of the search screen leads to the list of nations; Italy is at position 1 and
		// Puglia, Lecce and Otranto are each at position 1 of the lists that follow.
		Activity nations = tap(Robolectric.buildActivity(SearchActivity.class).setup().get(), 0);
		assertEquals(List.of("Dominican Republic", "Italy", "Mexico"), rows(nations));
		Activity regions = tap(nations, 1);
		assertEquals(List.of("Adriatic Sea", "Puglia", "Sardegna", "Tyrrhenian Sea"), rows(regions));
		Activity provinces = tap(regions, 1);
		assertEquals(List.of("Bari", "Lecce"), rows(provinces));
		Activity places = tap(provinces, 1);
		assertEquals(List.of("Gallipoli", "Otranto", "Torre dell'Orso"), rows(places));
		Activity home = tap(places, 1);
		assertEquals("Otranto", text(home, R.id.Location));
		assertEquals("1003", Utils.getFavourites(ctx, true).get(0).get("id"));
	}

	@Test
	public void aSeaOfItalyOpensHome() {
		Activity regions = tap(tap(Robolectric.buildActivity(SearchActivity.class).setup().get(), 0), 1);
		// Position 0 is a sea, which opens the home directly instead of a list of provinces.
		Activity home = tap(regions, 0);
		assertEquals("Adriatic Sea", text(home, R.id.Location));
	}

	@Test
	public void anotherNationListsItsPlacesSeasAndSurfSpots() {
		SearchWWNationsActivity nations = Robolectric.buildActivity(SearchWWNationsActivity.class).setup().get();
		// The first nation's resflag must not be "0".
		assertNotEquals("0", Utils.getNations(ctx, 1).get(0).get("resflag"));
		// Mexico, at position 2, lists its places, seas and surf spots together in a single list.
		Activity places = tap(nations, 2);
		assertEquals(List.of("Cancun", "Gulf of Mexico", "Puerto Escondido", "Zicatela"), rows(places));
		assertEquals("Zicatela", text(tap(places, 3), R.id.Location));
	}

	@Test
	public void searchByNameListsPlacesStartingWithTheQuery() {
		// The query has a trailing space, yet every expected result starts with "Ca" and none with
		// "Ca ", so the trailing space must not take part in the match.
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Ca ");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
		// The search screen finishes itself and passes the query to a result screen.
		assertTrue(search.isFinishing());
		Activity found = Phone.next();
		assertEquals(List.of("Cabarete", "Cagliari", "Cancun", "Caribbean Sea"), rows(found));
		assertEquals("Caribbean Sea", text(tap(found, 3), R.id.Location));
	}

	@Test
	public void searchByNameWithoutMatchWarnsAndCloses() {
		Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Zz");
		Robolectric.buildActivity(SearchActivity.class, query).setup();
		Activity found = Phone.next();
		// With no match the result screen closes itself and toasts search_noloc.
		assertTrue(found.isFinishing());
		assertEquals(ctx.getString(R.string.search_noloc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continentsLeadToNations() {
		SearchWWContinentsActivity continents = Robolectric.buildActivity(SearchWWContinentsActivity.class).setup().get();
		assertEquals(List.of("Europe", "America"), rows(continents));
		// Position 1 is America; Italy does not appear among its nations.
		assertEquals(List.of("Dominican Republic", "Mexico"), rows(tap(continents, 1)));
	}
}
