/*
 * Goes through the favourites screen from HomeActivity: row contents, moving the default mark,
 * deleting a row and opening one. A second test checks the favourite rules in Utils: duplicates
 * are ignored, there is at most one default, and deleting the default leaves none.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.stubs.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

public class FavouritesTest extends AppTestBase {

	private static String row(ListView list, int position, String key) {
		// Each adapter item is the row map given to SimpleAdapter.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	private static void longPress(ListView list, int position, int choice) {
		// Fires the long press, then picks a dialog item: 0 makes the place default and 1 deletes
		// it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void favouritesListOpenMakeDefaultAndDelete() {
		Utils.putFavourites(2101, ctx, false, 2);
		HomeActivity home = homeFor(1201, 1);
		home.titleBarFavouriteAction(null);
		// Cancun, saved first, is row 0, and row 1 holds the default mark.
		FavouritesActivity favourites = (FavouritesActivity) Phone.next();
		ListView list = (ListView) favourites.findViewById(R.id.SearchPage);
		assertEquals("Cancun", row(list, 0, "citta"));
		assertEquals("Mexico", row(list, 0, "provincia"));
		assertEquals(String.valueOf(R.drawable.emptypixel), row(list, 0, "predefined"));
		assertEquals(String.valueOf(R.drawable.preferiti), row(list, 1, "predefined"));
		// Making row 0 the default moves the mark there and clears it from row 1.
		longPress(list, 0, 0);
		assertEquals(String.valueOf(R.drawable.preferiti), row(list, 0, "predefined"));
		assertEquals(String.valueOf(R.drawable.emptypixel), row(list, 1, "predefined"));
		longPress(list, 1, 1);
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the one remaining row opens HomeActivity for Cancun.
		shadowOf(list).performItemClick(0);
		assertEquals("Cancun", text(Phone.next(), R.id.Location));
	}

	@Test
	public void favouriteRules() {
		Utils.putFavourites(1001, ctx, false, 1);
		// Saving the same place and type twice keeps a single row, so there are three in all.
		Utils.putFavourites(1001, ctx, false, 1);
		Utils.putFavourites(3001, ctx, false, 3);
		Utils.putFavourites(1004, ctx, false, 1);
		List<Map<String, String>> all = Utils.getFavourites(ctx, false);
		assertEquals(3, all.size());
		// Asking for the default gives Bari, the first saved, even though no save set the mark.
		assertEquals("Bari", Utils.getFavourites(ctx, true).get(0).get("citta"));
		assertEquals("Lecce", all.get(1).get("provincia"));
		Utils.putFavourites(3001, ctx, true, 3);
		// Marking another place still leaves exactly one default.
		assertEquals(1, Utils.getFavourites(ctx, true).size());
		assertEquals("Torre dell'Orso", Utils.getFavourites(ctx, true).get(0).get("citta"));
		// Deleting the default by its "zid" leaves two favourites and no default.
		Utils.delFavourites(Utils.getFavourites(ctx, true).get(0).get("zid"), ctx);
		assertEquals(2, Utils.getFavourites(ctx, false).size());
		assertEquals(0, Utils.getFavourites(ctx, true).size());
	}
}
