/*
 * Lists the map titles of one Meteo section, chosen by the "type" extra (0 for wind maps, 1 for
 * sea maps), and opens WindSeaView for the tapped title. The tapped entry's title is used both to
 * fetch its Meteomap list and as the title passed to the viewer.
 */
package com.calterel.android.windsea;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.Meteomap;

import java.util.ArrayList;
import java.util.Map;

public class WindSeaList extends SherlockActivity {
	ArrayList<Map<String, String>> mappe;
	ArrayList<Meteomap> mappa;
	String type_t="";
	String tiscali_url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		final int type = getIntent().getIntExtra("type", 0);
		final Meteo meteo = (Meteo) getIntent().getSerializableExtra("meteo"); 

		// Any other type leaves type_t at its initial value, which is then used as the section
		// name.
		switch (type) {
		case 0:
			type_t = "Mappe Venti";
			break;
		case 1:
			type_t = "Mappe Mari";
			break;
		default:
			break;
		}

		mappe = meteo.getMeteosection(type_t);

		String[] from = {"titolo"};
		int[] to = {R.id.Region};
		ListView optionlist = (ListView) findViewById(R.id.SearchPage);
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), mappe, R.layout.regions_row, from, to);
		optionlist.setAdapter(adapter);
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			// Only sets the font size; returning false lets SimpleAdapter still bind the "titolo"
			// text itself.
			public boolean setViewValue(View row, Object cursor, String colIndex) {

				//Recupero la TextView
				TextView region = ((TextView) row.findViewById(R.id.Region));

				//Setto la dimensione caratteri
				region.setTextSize(16);
				return false;

			}

		});

		optionlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// The URL list is fetched on each tap, and the tapped position indexes the same
				// mappe list the adapter shows.
				mappa = meteo.getMeteoMapUrls(type_t, mappe.get(position).get("titolo"));
				Intent i = new Intent(WindSeaList.this, WindSeaView.class);
				Bundle b = new Bundle();
				b.putSerializable("mappa", mappa);
				b.putString("title", mappe.get(position).get("titolo"));
				b.putString("tiscaliurl", tiscali_url);
				i.putExtras(b);
				startActivity(i);
			}
		});
	}
}
