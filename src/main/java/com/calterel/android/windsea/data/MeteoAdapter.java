/*
 * Builds the rows of a list of hourly sea forecasts from string maps, one row per item. Each row
 * is inflated, filled and cached on first request. A row carries an alternating background colour,
 * a weather symbol, temperature, wave height, wind text, an optional rotated wind arrow and a
 * sea-state icon. The cache is sized once from the items list and is never cleared, and
 * notifyDataSetChanged does nothing, so rows keep the data they had when first built.
 */
package com.calterel.android.windsea.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterel.android.windsea.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeteoAdapter extends BaseAdapter {
	private List<Map<String,String>> items;
	private Context context;
	private int[] bgrow_colors = new int[]{0xff193f8f,0xff1c47a0};
	/**
	 * One slot per item, null until getView builds that row; the constructor pre-fills it so
	 * set(position) works.
	 */
	private List<View> views;
	private int type;

	public MeteoAdapter(Context ctx , List<Map<String,String>> items, int type) {

		this.context = ctx;
		this.items = items;
		this.views = new ArrayList<View>(items.size());
		this.type = type;

		for(int i = 0; i < items.size(); i++) {
			views.add(null);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public void notifyDataSetChanged() {
		// nothing here
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return R.layout.activity_hoursddetail;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = null;
		if (views.get(position) == null) {
			// inflate our view
			switch (this.type) {
			case 1:
			case 2:
			case 3:
				ll = (LinearLayout) View.inflate(context, R.layout.hours_row_seas, null);
				// colori di sfondo differenti riga per riga
				int colorPos = position % bgrow_colors.length;
				ll.setBackgroundColor(bgrow_colors[colorPos]);
				// prendo i dati dal layout
				TextView tv = (TextView) ll.findViewById(R.id.Hour);
				tv.setText(items.get(position).get("ora"));
				ImageView iv = (ImageView) ll.findViewById(R.id.Tempo);
				// "simbolo" must hold a drawable resource id as a decimal string.
				iv.setImageResource(Integer.parseInt(items.get(position).get("simbolo")));
				TextView tv1 = (TextView) ll.findViewById(R.id.HoursTemp);
				tv1.setText(items.get(position).get("temperatura"));
				TextView tv2 = (TextView) ll.findViewById(R.id.Wave);
				tv2.setText(items.get(position).get("altezza_onda"));
				// Every "n/d" in the wind text becomes the localized calm-wind string.
				String wind = items.get(position).get("wind").replaceAll("n/d", (String) context.getResources().getText(R.string.wind_calm));
				TextView tv3 = (TextView) ll.findViewById(R.id.Wind);
				tv3.setText(wind);

				//Ho il vento devo caricare il png dalla risorsa adatta
				boolean wind_rotation_present = !items.get(position).get("wind_rotation").equals("");
				boolean wind_ico_present = !items.get(position).get("wind_ico").equals("");
				// The arrow is drawn only when both "wind_rotation" and "wind_ico" are non-empty;
				// otherwise the WindDir image keeps its layout default.
				if(wind_rotation_present & wind_ico_present){
					// Example: a "wind_ico" of "ventoDet3" gives strength "3", which loads
					// drawable wind3_n by name.
					String strength = items.get(position).get("wind_ico").replaceAll("ventoDet", "");
					Bitmap bitmapOrg = BitmapFactory.decodeResource(
							context.getResources(), 
							context.getResources().getIdentifier(
									"com.calterel.android.windsea:drawable/wind"+strength+"_n",
									null, 
									null));

					// Ottengo l'altezza e la larghezza dell'immagine originale
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();

					// Creo l'oggetto Matrix per ruotare il png
					Matrix matrix = new Matrix();

					// Ruoto di un angolo
					int rotation = Integer.parseInt(items.get(position).get("wind_rotation"));
					// The arrow is rotated by the "wind_rotation" value in degrees, which must
					// parse as an integer.
					matrix.postRotate(rotation);

					// Immagine originale e ruotata
					Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

					// Creo il diplay
					BitmapDrawable bmd = new BitmapDrawable(rotatedBitmap);

					// Imposto l'immagine
					ImageView iv1 = (ImageView) ll.findViewById(R.id.WindDir);
					iv1.setImageDrawable(bmd);
				}

				// Gestione del mare
				String strength_mare = items.get(position).get("sea_ico").replaceAll("mareDet", "")
						.replaceAll("mare", "");

				ImageView iv1 = (ImageView) ll.findViewById(R.id.Mare);
				Bitmap bitmapmare = BitmapFactory.decodeResource(
						context.getResources(), 
						context.getResources().getIdentifier(
								"com.calterel.android.windsea:drawable/wave"+strength_mare,
								null, 
								null));
				iv1.setImageBitmap(bitmapmare);
				break;
			}
			// Caching here means each row is built once; later calls return the stored view and
			// ignore convertView.
			views.set(position, ll);
		}
		return views.get(position);
	}

}
