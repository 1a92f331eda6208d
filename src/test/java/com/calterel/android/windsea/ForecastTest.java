/*
 * Opens HoursDetailActivity from the third-day button of a type-3 home, then checks the page
 * position, the day count, the header, the 12:00 row and the ad. Tapping the 12:00 row opens
 * DetailActivity, whose description must match the text the Meteo it received holds for that
 * hour's symbol.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calterel.android.windsea.data.Descrizioni;
import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.stubs.Phone;
import com.calterel.android.windsea.ui.LockingHorizontalScrollView;
import com.calterel.android.windsea.ui.MeteoAdView;

import org.junit.Test;


public class ForecastTest extends AppTestBase {

	private static TableLayout table(HoursDetailActivity hours, int day) {
		LinearLayout page = (LinearLayout) ((LinearLayout) hours.findViewById(R.id.wll)).getChildAt(day);
		// On each day page, child 1 is a ScrollView that wraps that day's table.
		return (TableLayout) ((android.widget.ScrollView) page.getChildAt(1)).getChildAt(0);
	}

	@Test
	public void dayButtonOpensForecastAtThatDayAndARowOpensItsHour() {
		HomeActivity home = homeFor(3101, 3);
		home.findViewById(R.id.thirdday).performClick();
		HoursDetailActivity hours = (HoursDetailActivity) Phone.next();
		// Pages start at 0, so the third day is page 2.
		assertEquals(2, ((LockingHorizontalScrollView) hours.findViewById(R.id.lhsv)).getPosition());
		assertEquals(5, ((LinearLayout) hours.findViewById(R.id.wll)).getChildCount());
		TableLayout table = table(hours, 2);
		TableRow header = (TableRow) table.getChildAt(0);
		// Type-3 places have a Period column at index 3, and its values end in " s".
		assertEquals("Period", ((TextView) header.getChildAt(3)).getText().toString());
		TableRow noon = (TableRow) table.getChildAt(5);
		assertEquals("12:00", ((TextView) noon.getChildAt(0)).getText().toString());
		assertTrue(((TextView) noon.getChildAt(3)).getText().toString().endsWith(" s"));
		assertNotNull(((ImageView) noon.getChildAt(5)).getDrawable());
		// The ad view loaded an address while the hours screen was shown.
		assertNotNull(shadowOf((MeteoAdView) hours.findViewById(R.id.meteoadview)).getLastLoadedUrl());
		noon.performClick();
		DetailActivity detail = (DetailActivity) Phone.next();
		assertEquals("12:00", text(detail, R.id.DetailHour));
		Meteo meteo = (Meteo) detail.getIntent().getSerializableExtra("meteo");
		// The 12:00 row of day 2 is forecast row 2, which DetailActivity reads through its "day"
		// and "orario" extras.
		String symbol = meteo.getForecast().get(2).get(2).get("simboloint");
		String description = null;
		for (Descrizioni d : meteo.getDescrizioniSimboli()) {
			if (d.getId().equals(symbol)) description = d.getDescrizione();
		}
		assertNotNull(description);
		assertEquals(description, text(detail, R.id.DetailText));
	}
}
