/*
 * Lists places and opens the weather for the one tapped. When a "city" extra is present, the rows
 * come from a free-text search through Utils.getAllCities. Otherwise they come from Utils.getSeas,
 * narrowed by the "nation", "region" and "province" extras. A tap saves the place with
 * Utils.putFavourites, shows a progress dialog and runs MeteoData.getSituazione on a worker thread
 * before opening HomeActivity. An IOException is posted through handler so the alert is shown on
 * the main thread.
 */
package com.calterel.android.windsea.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calterel.android.windsea.HomeActivity;
import com.calterel.android.windsea.R;
import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.MeteoData;
import com.calterel.android.windsea.data.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SearchSeasActivity extends Activity {	
	/**
	 * Kept as a field so the click listener and its worker thread can read the tapped row.
	 */
	List<Map<String, String>> list;
	private ListView seaslist;
	ProgressDialog PDLoading = null;
	Handler handler;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.search_seas));	
		setContentView(R.layout.activity_search);

		String nid = getIntent().getStringExtra("nation");
		String rid = getIntent().getStringExtra("region");
		String pid = getIntent().getStringExtra("province");
		handler = new Handler();
		PDLoading = new ProgressDialog(this);
		
		if(getIntent().getStringExtra("city")!=null) {
			// Only trailing whitespace is stripped, so "Rome  " is searched as "Rome" while
			// leading spaces stay.
			list = Utils.getAllCities(this, getIntent().getStringExtra("city").replaceAll("\\s+$", ""));
			// With no match the activity is finished and a toast reports that nothing was found.
			if (list.size() == 0) {
				finish();
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.search_noloc), Toast.LENGTH_LONG).show();
			}
		} else {
			list = Utils.getSeas(this, nid, rid, pid);
		}
		
		String[] from = { "restype", "citta"};
		seaslist = (ListView) findViewById(R.id.SearchPage);
		// Adds a draggable scroll thumb for long lists, such as a broad city search.
		seaslist.setFastScrollEnabled(true);
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.city_row, from, new int[] { R.id.Type, R.id.City});
		seaslist.setAdapter(adapter);
		seaslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {			

				// Each row needs numeric "id" and "type" strings; otherwise Integer.parseInt
				// throws NumberFormatException on the main thread.
				Utils.putFavourites(Integer.parseInt(list.get(position).get("id")),getApplicationContext(),false,
						Integer.parseInt(list.get(position).get("type")));
				
				PDLoading.setCancelable(true);
				PDLoading.setIndeterminate(true);
				PDLoading.setMessage(getResources().getText(R.string.gps_info));
				PDLoading.show();

				new Thread() {
					public void run() {
						Looper.prepare();
						try {	

							// The thread reads the row through the captured position and the list
							// field, parsing the same values again.
							int placeid = Integer.parseInt(list.get(position).get("id"));
							int type = Integer.parseInt(list.get(position).get("type"));
							MeteoData meteodata = new MeteoData();			
							Meteo meteo = meteodata.getSituazione(placeid, true, getApplicationContext(),type);					            	

							Intent i = new Intent(SearchSeasActivity.this, HomeActivity.class);
							Bundle b = new Bundle();
							b.putSerializable("meteo", meteo);
							b.putInt("placeid",placeid);
							b.putInt("type",type);
							i.putExtras(b);
							// Brings an existing HomeActivity to the front and clears the search
							// screens above it.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PDLoading.dismiss();
							startActivity(i);
						} catch (final IOException ioe) {
							handler.post(new Runnable() {
								public void run() {
									showMessageOnWebsiteError(ioe.getMessage());
								}
							});
						}

						// Runs after both the success and the IOException path, so the dialog
						// always closes when the thread ends.
						PDLoading.dismiss();

					}
				}.start();
			}	
		});	
	}
	
	/**
	 * Shows a non-cancelable alert whose single "Ok!" button only closes it; both branches set the
	 * same warning_site text.
	 */
	private void showMessageOnWebsiteError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.warning_site))
		.setCancelable(false)
		.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		if (message == null || message.equalsIgnoreCase(""))
			builder.setMessage(getResources().getText(R.string.warning_site));

		AlertDialog alert = builder.create();
		alert.show();
	}
}
