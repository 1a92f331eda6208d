/*
 * Lists the regions from Utils.getRegions for the "querytype" extra, defaulting to 1, and handles
 * a tap in one of two ways. A row whose "type" is "2" is a place: it is saved with
 * Utils.putFavourites, a progress dialog is shown, and a worker thread fetches its weather with
 * MeteoData.getSituazione and opens HomeActivity with it. Any other row opens
 * SearchProvinceActivity for its "rid". Because handler is created in onCreate, it is bound to the
 * main looper, and the worker uses it to report failures.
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

import com.calterel.android.windsea.HomeActivity;
import com.calterel.android.windsea.R;
import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.MeteoData;
import com.calterel.android.windsea.data.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SearchRegionsActivity extends Activity {	
	private ListView regionlist;
	ProgressDialog PDLoading = null;
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.search_regions));
		setContentView(R.layout.activity_search);
		handler = new Handler();

		PDLoading = new ProgressDialog(this);
		// Effectively final, so the click listener can forward it to the provinces screen.
		int type = getIntent().getIntExtra("querytype",1);
		final List<Map<String, String>> list = Utils.getRegions(this,type);


		String[] from = { "nome", "restype"};
		regionlist = (ListView) findViewById(R.id.SearchPage);
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.regions_row, from, new int[] { R.id.Region,R.id.Type});
		regionlist.setAdapter(adapter);

		regionlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Bundle b = new Bundle();
				// Rows are matched on the string "2"; a row with no "type" key throws
				// NullPointerException here.
				if(list.get(position).get("type").equals("2")) {
					Utils.putFavourites(Integer.parseInt(list.get(position).get("lid")),getApplicationContext(),false,
							Integer.parseInt(list.get(position).get("type")));

					PDLoading.setCancelable(true);
					PDLoading.setIndeterminate(true);
					PDLoading.setMessage(getResources().getText(R.string.gps_info));
					PDLoading.show();

					new Thread() {
						public void run() {
							// Gives the worker thread its own message queue; calling it twice on
							// the same thread would throw.
							Looper.prepare();
							try {	

								int placeid = Integer.parseInt(list.get(position).get("lid"));
								int type = Integer.parseInt(list.get(position).get("type"));
								MeteoData meteodata = new MeteoData();			
								Meteo meteo = meteodata.getSituazione(placeid, true, getApplicationContext(),type);					            	

								Intent i = new Intent(SearchRegionsActivity.this, HomeActivity.class);
								Bundle b = new Bundle();
								b.putSerializable("meteo", meteo);
								b.putInt("placeid",placeid);
								b.putInt("type",type);
								i.putExtras(b);
								// FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity in the
								// task to the front and removes the search screens above it.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								PDLoading.dismiss();
								startActivity(i);
							} catch (final IOException ioe) {
								// The alert has to be shown from the main thread, so the error
								// text is posted to handler.
								handler.post(new Runnable() {
									public void run() {
										showMessageOnWebsiteError(ioe.getMessage());
									}
								});
							}

							// Reached after both success and IOException, so the dialog is
							// dismissed on either path.
							PDLoading.dismiss();

						}
					}.start();

				} else {
					Intent i = new Intent(SearchRegionsActivity.this, SearchProvinceActivity.class);
					b.putString("region",list.get(position).get("rid"));
					b.putInt("querytype",type);
					i.putExtras(b);
					startActivity(i);
				}
			}	
		});	

	}

	private void showMessageOnWebsiteError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.warning_site)+" ["+message+"]")
		.setCancelable(false)
		.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// A null or empty message drops the bracketed part; message "timeout" instead gives the
		// warning text followed by " [timeout]".
		if (message == null || message.equalsIgnoreCase(""))
			builder.setMessage(getResources().getText(R.string.warning_site));

		AlertDialog alert = builder.create();
		alert.show();
	}

}
