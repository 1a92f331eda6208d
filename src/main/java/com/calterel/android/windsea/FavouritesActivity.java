/*
 * Lists the saved favourites with SimpleAdapter, and list keeps the rows the adapter shows so that
 * click positions can be read back from it. A tap fetches the conditions on a worker thread behind
 * a progress dialog, then starts HomeActivity with the Meteo, place id and type, or posts an error
 * dialog to the UI thread. A long press offers two choices: make the place the default, or delete
 * it by its "zid". Both choices refill the list.
 */
package com.calterel.android.windsea;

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

import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.MeteoData;
import com.calterel.android.windsea.data.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Lists the saved favourites. A tap fetches the forecast and opens HomeActivity; a long press
 * makes the place the default or deletes it.
 */
public class FavouritesActivity extends Activity {
	/**
	 * Replaced by every fillList call; the listeners read it when they run, so positions always
	 * refer to the rows now shown.
	 */
	List<Map<String, String>> list;
	private ListView favlist;
	/**
	 * One dialog shared by every tap, created in onCreate.
	 */
	ProgressDialog PDLoading = null;
	/**
	 * Created in onCreate, so its posts run on the UI thread.
	 */
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.menu_favourites));
		setContentView(R.layout.activity_search);

		handler = new Handler();
		PDLoading = new ProgressDialog(this);

		favlist = (ListView) findViewById(R.id.SearchPage);
		fillList();
		favlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Both values are stored as strings and parsed here; the type travels unchanged to
				// getSituazione and to HomeActivity.
				final int placeid = Integer.parseInt(list.get(position).get("id"));
				final int type = Integer.parseInt(list.get(position).get("type"));

				PDLoading.setCancelable(true);
				PDLoading.setIndeterminate(true);
				PDLoading.setMessage(getResources().getText(R.string.gps_info));
				PDLoading.show();

				// Same fetch as the search screens, off the UI thread.
				new Thread() {
					public void run() {
						// Gives this worker thread its own message queue; loop is never called on
						// it.
						Looper.prepare();
						try {
							Meteo meteo = new MeteoData().getSituazione(placeid, true, getApplicationContext(), type);

							Intent i = new Intent(FavouritesActivity.this, HomeActivity.class);
							Bundle b = new Bundle();
							b.putSerializable("meteo", meteo);
							b.putInt("placeid", placeid);
							b.putInt("type", type);
							i.putExtras(b);
							// When a HomeActivity is already in the task, the activities above it
							// are closed, so favourites and home screens don't pile up.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							PDLoading.dismiss();
							startActivity(i);
						} catch (IOException ioe) {
							handler.post(new Runnable() {
								public void run() {
									showMessageOnWebsiteError();
								}
							});
						}

						// Reached on both paths, so the dialog is also closed after a failed
						// fetch.
						PDLoading.dismiss();
					}
				}.start();
			}
		});
		favlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v, final int position, long id) {
				CharSequence[] items = { getResources().getText(R.string.fav_default), getResources().getText(R.string.fav_delete) };
				new AlertDialog.Builder(FavouritesActivity.this).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// position is fixed when the long press happens, and the row is read only
						// once a choice is made.
						Map<String, String> fav = list.get(position);
						// Item 0 is "make default" and item 1 is "delete", following the order of
						// items.
						if (which == 0)
							Utils.putFavourites(Integer.parseInt(fav.get("id")), getApplicationContext(), true, Integer.parseInt(fav.get("type")));
						else
							Utils.delFavourites(fav.get("zid"), getApplicationContext());
						// Re-read so the new star or the removed row shows at once.
						fillList();
					}
				}).show();
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Reads the favourites again and puts a new adapter on the list.
	 */
	private void fillList() {
		// Passing false returns every favourite; the tests show that true returns only the default
		// one.
		list = Utils.getFavourites(this, false);
		// "restype" and "predefined" hold drawable ids as strings, which SimpleAdapter sets on the
		// image views of the row.
		String[] from = { "restype", "citta", "provincia", "predefined" };
		int[] to = { R.id.Type, R.id.City, R.id.Province, R.id.Predefined };
		favlist.setAdapter(new SimpleAdapter(this, list, R.layout.favourites_row, from, to));
	}

	/**
	 * Tells the user the weather site cannot be reached.
	 */
	private void showMessageOnWebsiteError() {
		// Not cancelable, so only the button closes it; the button does nothing else.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.warning_site))
		.setCancelable(false)
		.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}
}
