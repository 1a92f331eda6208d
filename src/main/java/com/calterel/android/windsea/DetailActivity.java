/*
 * Shows one forecast hour taken from the Meteo sent in the intent. "day" and "orario" pick the
 * hour's row, and both default to 0 when missing. The temperature and wind units come from the
 * preferences, and the symbol's text is matched against the descriptions that came with the
 * forecast. The wave height gets the wave period appended when there is one.
 */
package com.calterel.android.windsea;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.windsea.data.Descrizioni;
import com.calterel.android.windsea.data.Meteo;

import java.util.Map;

/**
 * One forecast hour, opened from a row of HoursDetailActivity: symbol and its text,
 * temperature, wind and sea.
 */
public class DetailActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		// The whole Meteo is passed in, not just the row, so that the symbol descriptions are
		// there as well.
		Meteo meteo = (Meteo) getIntent().getSerializableExtra("meteo");
		int day = getIntent().getIntExtra("day", 0);
		int orario = getIntent().getIntExtra("orario", 0);
		// getForecast is indexed first by day and then by hour row within that day.
		Map<String, String> row = meteo.getForecast().get(day).get(orario);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any value other than "c" shows "temperaturaF", and any wind unit other than "km" shows
		// knots.
		String unit = prefs.getString("temp_unit_options", "c");
		String wind_unit = prefs.getString("wind_unit_options", "km");

		((TextView) findViewById(R.id.DetailTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.DetailHour)).setText(row.get("ora"));
		// "simbolo" holds a drawable resource id written as a decimal string.
		((ImageView) findViewById(R.id.DetailSymbol)).setImageResource(Integer.parseInt(row.get("simbolo")));

		// The symbol's text comes from the descriptions sent with the forecast, matched on "simboloint".
		if (meteo.getDescrizioniSimboli() != null) {
			// The loop never breaks, so the last matching description wins; with no match
			// DetailText keeps its layout text.
			for (Descrizioni d : meteo.getDescrizioniSimboli()) {
				if (d.getId().equals(row.get("simboloint")))
					((TextView) findViewById(R.id.DetailText)).setText(d.getDescrizione());
			}
		}

		TextView temp = (TextView) findViewById(R.id.DetailTemp);
		if (unit.equals("c")) temp.setText(row.get("temperatura"));
		else temp.setText(row.get("temperaturaF"));

		TextView wind = (TextView) findViewById(R.id.DetailWind);
		if (wind_unit.equals("km")) wind.setText(row.get("windKM") + " km/h");
		else wind.setText(row.get("wind") + " kn");

		// The wave period is only sent for some places.
		String sea = row.get("altezza_onda");
		// With a height of "0.5 m" and a period of "4 s", the field shows "0.5 m 4 s"; a null or
		// empty period leaves the height alone.
		if (row.get("periodo_onda") != null && !row.get("periodo_onda").equals("")) sea += " " + row.get("periodo_onda");
		((TextView) findViewById(R.id.DetailSea)).setText(sea);
	}
}
