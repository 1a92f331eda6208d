/*
 * Shows a horizontally paged set of hourly sea and wind forecasts, one page per day. onCreate
 * takes a Meteo from the launching intent or from saved state and reads the temperature and wind
 * unit preferences. setupViewMare then builds each page as a date header over a scrollable table
 * with one row per hour. The LockingHorizontalScrollView position is the day on screen: it is set
 * to the selected day once the pages exist, saved across recreation, and read when a row is
 * tapped, so DetailActivity opens for that day and hour.
 */
package com.calterel.android.windsea;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.ui.LockingHorizontalScrollView;
import com.calterel.android.windsea.ui.MeteoAdView;
import com.calterel.android.windsea.ui.WideLinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HoursDetailActivity extends SherlockActivity  {
	/**
	 * Indexed by day, then by hour; each hour is a map of string fields such as "ora", "giorno",
	 * "sea_ico" and "wind_rotation".
	 */
	private ArrayList<List<Map<String, String>>> meteoarrayday = null; 
	/**
	 * Font size for table cells; raised to 22 on extra-large screens in onCreate.
	 */
	private int textSize = 12;
    private boolean isTablet = false;
	LockingHorizontalScrollView mScrollView;
	WideLinearLayout wll;
	int av_days;
	int selectedday;
	int type;
	ListView lv;
	TextView tv;
	private int currentDay;
	private int placeid;
	String unit;
	String wind_unit;
	String date;
	/**
	 * Kept whole so it can be saved in the bundle and passed on to DetailActivity.
	 */
	private Meteo meteo = null;
	private String tiscali_url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dettaglioore);
		
		/*Se il dispositivo è un tablet setto una dimensione di testo più grande*/
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
        	// Only screens whose layout size is XLARGE count as tablets; this also gives day
        	// headers 24 instead of 18.
        	isTablet = true;
        	textSize = 22;
        }
		
		// On a fresh launch everything comes from the intent; after recreation, meteo and type
		// come from the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) { 
			meteo = (Meteo) getIntent().getSerializableExtra("meteo");
			placeid =  getIntent().getIntExtra("placeid", 0);
			type =  getIntent().getIntExtra("type", 0);
		} else { 
			meteo = (Meteo) savedInstanceState.getSerializable("meteo");
			type = savedInstanceState.getInt("type");
		}
	
		meteoarrayday = meteo.getForecast();
		// After a restore the day is the page that was shown; type is always read again from the
		// launching intent, and falls back to 1 here rather than 0.
		selectedday = savedInstanceState == null ? getIntent().getIntExtra("day", 0) : savedInstanceState.getInt("actualDay");
		type = getIntent().getIntExtra("type", 1);
		tiscali_url = getIntent().getStringExtra("tiscaliurl");
		
		wll = (WideLinearLayout) findViewById(R.id.wll); 
		mScrollView = (LockingHorizontalScrollView) findViewById(R.id.lhsv);
		av_days = meteoarrayday.size();
		
		/*Leggo le preferenze delle unità di misura*/
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults "c" and "km" apply when the preference was never set.
        unit = prefs.getString("temp_unit_options", "c");
        wind_unit = prefs.getString("wind_unit_options", "km");

		// The pages must be built before setPosition, so that the scroll view has a child for the
		// selected day to move to.
		setupViewMare(); 
		mScrollView.setPosition(selectedday);
		
		/*Run Ads*/
		runMeteoAds();
		
		currentDay = selectedday;

	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    savedInstanceState.putInt("type", type);
	    // Saves the page that is visible now, not the day the activity was opened with, so
	    // recreation returns to where the user had scrolled.
	    savedInstanceState.putInt("actualDay", mScrollView.getPosition());
	    savedInstanceState.putSerializable("meteo", meteo);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Reads back the same three keys that onSaveInstanceState writes.
	    type  = savedInstanceState.getInt("type");
	    selectedday = savedInstanceState.getInt("actualDay");
	    meteo = (Meteo) savedInstanceState.getSerializable("meteo");
	}

	public void setupViewMare() {
		// Clearing first means a second call rebuilds the pages rather than adding a duplicate
		// set.
		wll.removeAllViews();
		for(int num = 0; num < meteoarrayday.size(); num++ ){
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			RelativeLayout rl = new RelativeLayout(this);
			TextView tvheader = new TextView(this);
			tvheader.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			tvheader.setGravity(Gravity.LEFT | Gravity.CENTER);
			if(isTablet) {
			tvheader.setTextSize(24);
			} else {
			tvheader.setTextSize(18);
			}
			tvheader.setTextColor(Color.WHITE);
			tvheader.setPadding(20, 10, 0, 10);
			tvheader.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			// The header date comes from the first hour of each day, so each day's list needs at
			// least one entry; it is null if parsing fails.
			date = dateformat(meteoarrayday.get(num).get(0).get("giorno"));
			tvheader.setText(date);
			rl.addView(tvheader);
			ll.addView(rl);

			ScrollView sl = new ScrollView(this);
			TableLayout tableLayout = new TableLayout(this);
			tableLayout.setStretchAllColumns(true);
			TableRow tableHeaderRow = new TableRow(this);
			tableHeaderRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			// Each header cell is 40 px high with weight 1, so the six columns share the width
			// equally.
			TableRow.LayoutParams cellHeader = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,40,1.0f);
			tableHeaderRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header));
			TextView h_hour = new TextView(this);
			h_hour.setTextColor(Color.WHITE);
			h_hour.setTextSize(textSize);
			h_hour.setGravity(Gravity.CENTER);
			h_hour.setText(getResources().getText(R.string.detail_hour));
			tableHeaderRow.addView(h_hour,cellHeader);
			TextView h_sea = new TextView(this);
			h_sea.setTextColor(Color.WHITE);
			h_sea.setTextSize(textSize);
			h_sea.setGravity(Gravity.CENTER);
			h_sea.setText(getResources().getText(R.string.detail_sea));
			tableHeaderRow.addView(h_sea,cellHeader);
			TextView h_wave = new TextView(this);
			h_wave.setTextColor(Color.WHITE);
			h_wave.setTextSize(textSize);
			h_wave.setGravity(Gravity.CENTER);
			h_wave.setText(getResources().getText(R.string.detail_wave));
			tableHeaderRow.addView(h_wave,cellHeader);
			TextView h_temp = new TextView(this);
			h_temp.setTextColor(Color.WHITE);
			h_temp.setTextSize(textSize);
			h_temp.setGravity(Gravity.CENTER);
			// Matches the fourth data column below: wave period for type 3, temperature otherwise.
			if(type == 3){
				h_temp.setText(getResources().getText(R.string.detail_period));
			} else {
				h_temp.setText(getResources().getText(R.string.detail_temp));
			}
			tableHeaderRow.addView(h_temp,cellHeader);
			TextView h_wind = new TextView(this);
			h_wind.setTextColor(Color.WHITE);
			h_wind.setTextSize(textSize);
			h_wind.setGravity(Gravity.CENTER);
			// Only "kn" switches the header to the knots label; every other setting keeps the
			// default wind label.
			if(wind_unit.equals("kn")){
				h_wind.setText(getResources().getText(R.string.detail_wind_k));
			} else {
				h_wind.setText(getResources().getText(R.string.detail_wind));
			}
			tableHeaderRow.addView(h_wind,cellHeader);
			TextView h_forec = new TextView(this);
			h_forec.setTextColor(Color.WHITE);
			h_forec.setTextSize(textSize);
			h_forec.setGravity(Gravity.CENTER);
			h_forec.setText(getResources().getText(R.string.detail_symbol));
			tableHeaderRow.addView(h_forec,cellHeader);
			tableLayout.addView(tableHeaderRow);
			
			if(meteoarrayday != null){
			for(int i = 0; i < meteoarrayday.get(num).size(); i++){

				TableRow tableRow = new TableRow(this);
				tableRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				// Converts 40 dp to pixels for the row height, e.g. density 1.5 gives 60 px; the
				// same value caps the sea icon size.
				float s_scale = getResources().getDisplayMetrics().density;
				float s_size = 40 * s_scale;
				TableRow.LayoutParams cellLp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, (int) s_size,1);
				TableRow.LayoutParams cellBigLp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);


				/*Setto l'orario*/				
				TextView tv0 = new TextView(this);
				tv0.setTextColor(Color.WHITE);
				tv0.setTextSize(textSize);
				tv0.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tv0.setGravity(Gravity.CENTER);
                tv0.setText(meteoarrayday.get(num).get(i).get("ora"));
				tableRow.addView(tv0,cellLp);
				
				//setto il mare
				String strength_mare = meteoarrayday.get(num).get(i).get("sea_ico").replaceAll("mareDet","").replaceAll("mare", "");
				ImageView iv = new ImageView(this);
				// The drawable is resolved by name at runtime, so a suffix with no matching
				// resource gives no image.
				int bitmapSea = getResources().getIdentifier("com.calterel.android.windsea"+":drawable/"+"wave"+strength_mare, null, null);
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setMaxWidth((int)s_size);
				iv.setMaxHeight((int)s_size);
				iv.setAdjustViewBounds(true);
				iv.setImageResource(bitmapSea);
				tableRow.addView(iv,cellLp);
				
				//Setto l'altezza delle onde
				TextView tv1 = new TextView(this);
				tv1.setTextColor(Color.WHITE);
				tv1.setTextSize(textSize);
				tv1.setGravity(Gravity.CENTER);
				tv1.setText(meteoarrayday.get(num).get(i).get("altezza_onda"));
				tableRow.addView(tv1,cellLp);
				
				
				//setto temperatura o periodo dell'onda
				TextView tv2 = new TextView(this);
				tv2.setTextColor(Color.WHITE);
				tv2.setTextSize(textSize);
				tv2.setGravity(Gravity.CENTER);
				if(type == 3){
					tv2.setText(meteoarrayday.get(num).get(i).get("periodo_onda"));
				}else {
					// Any unit other than "c" shows the Fahrenheit field.
					if(unit.equals("c")){
						tv2.setText(meteoarrayday.get(num).get(i).get("temperatura"));
					} else {
						tv2.setText(meteoarrayday.get(num).get(i).get("temperaturaF"));
					}
				}
				tableRow.addView(tv2,cellLp);

				String wind; 
				// "km" reads "windKM", any other unit reads "wind"; in both, the "n/d" marker is
				// replaced by the localized calm text.
				if(wind_unit.equals("km")){
					wind = meteoarrayday.get(num).get(i).get("windKM").replaceAll("n/d", (String) getResources().getText(R.string.wind_calm));
				} else{	
					wind = meteoarrayday.get(num).get(i).get("wind").replaceAll("n/d", (String) getResources().getText(R.string.wind_calm));
				} 
				
				/*Costruisco il layout per il vento*/ 	
				LinearLayout ll_symbol = new LinearLayout(this);
				ll_symbol.setOrientation(LinearLayout.HORIZONTAL);
				ll_symbol.setGravity(Gravity.CENTER);
				ll_symbol.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
				/*Setto il testo con la velocita del vento*/
				TextView tv3 = new TextView(this);
				tv3.setTextColor(Color.WHITE);
				tv3.setTextSize(textSize);
				tv3.setGravity(Gravity.CENTER);
				tv3.setText(wind);
				ll_symbol.addView(tv3, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				ImageView winddir = new ImageView(this);
			
				// Both the rotation and the icon name must be non-empty; otherwise winddir stays
				// an empty ImageView.
				boolean wind_rotation_present = !meteoarrayday.get(num).get(i).get("wind_rotation").equals("");
				boolean wind_ico_present = !meteoarrayday.get(num).get(i).get("wind_ico").equals("");
			
				boolean wind_field_present = wind_rotation_present & wind_ico_present;
			
				if(wind_field_present) {
					// Drops "ventoDet" so that, for example, "ventoDet2" maps to drawable
					// "wind2_n".
					String strength = meteoarrayday.get(num).get(i).get("wind_ico").replaceAll("ventoDet","");
					int bitmapWind = getResources().getIdentifier("com.calterel.android.windsea"+":drawable/"+"wind"+strength+"_n", null, null);
					// wind_rotation must be an integer string, or parseInt throws.
					int rotation = Integer.parseInt(meteoarrayday.get(num).get(i).get("wind_rotation"));
				
					winddir.setImageResource(bitmapWind);
					winddir.setScaleType(ImageView.ScaleType.CENTER);
					winddir.setMaxWidth(35);
					winddir.setMaxHeight(35);
					winddir.setAdjustViewBounds(true);
					winddir.setLayoutParams(new LayoutParams(35, 35));
				
					// Create an animation instance
					Animation rotate = new RotateAnimation(0, rotation,
											 Animation.RELATIVE_TO_SELF, 0.5f, 
											 Animation.RELATIVE_TO_SELF, 0.5f);
					rotate.setDuration(0);
					rotate.setRepeatCount(0);
					rotate.setFillAfter(true);		
									
					// Start the animation
					winddir.startAnimation(rotate);
				}
			
				// Added even when there is no wind data, so every row has the same cell structure.
				ll_symbol.addView(winddir, cellLp);
			
				tableRow.addView(ll_symbol,cellLp);
            	    
			
				//Setto il simbolo del tempo
				ImageView simbolo = new ImageView(this);
				simbolo.setScaleType(ImageView.ScaleType.CENTER);
				simbolo.setMaxWidth(35);
				simbolo.setMaxHeight(35);
				simbolo.setAdjustViewBounds(true);
				// The "simbolo" field holds a numeric drawable resource id as text and is passed
				// to setImageResource directly.
				simbolo.setImageResource(Integer.parseInt(meteoarrayday.get(num).get(i).get("simbolo")));
				simbolo.setLayoutParams(new LayoutParams(35, 35));
				tableRow.addView(simbolo,cellLp);

				/*Aggiungo il numero della riga in modo che possa passarlo alla view di dettaglio*/
				tableRow.setId(i);
				tableRow.setClickable(true);

				//Aggiungo il listener
				tableRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				  // The day is read from the scroll position at click time rather than from num,
				  // so it is always the page currently shown.
				  Intent i = new Intent(HoursDetailActivity.this, DetailActivity.class);
				  Bundle b = new Bundle();
				  b.putSerializable("meteo", meteo);
				  b.putInt("day",mScrollView.getPosition());
				  b.putInt("orario", v.getId());
				  // The title is the same formatted date as that page's header.
				  b.putString("title", dateformat(meteoarrayday.get(mScrollView.getPosition()).get(0).get("giorno")));		
				  i.putExtras(b);
				  startActivity(i);
				  }
				});

				//Aggiungo la riga alla tabella degli orari
				tableLayout.addView(tableRow);

				/*Aggiungo una linea di 1 pixel sotto la riga*/
				View line = new View(this);
				// A 1 px separator between rows.
				line.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 1));
				line.setBackgroundColor(Color.rgb(87, 140, 218));	
				tableLayout.addView(line);
				}
				sl.addView(tableLayout);
				ll.addView(sl);
				// Pages are added in day order, so child index equals the day index used by
				// setPosition and getPosition.
				wll.addView(ll);		
			}else
			
			{
				Log.d("IcsTest", "OGGETTO METEO NULLO" );
			}
			
		}
	  }
	
	// Utility for date format
	private String dateformat(String data) {
		// Stays null when parsing fails; the caller then sets a null header text.
		String formDate = null;
		try {
			// Input must be in day/month/two-digit-year form; the output is the weekday name, the
			// day number and the month name, with the two names passed through Utils.UpCase.
			SimpleDateFormat sdfsource = new SimpleDateFormat("dd/MM/yy");
			//parse the string into Date object
			Date date = sdfsource.parse(data);
			//Date object to String(Formatted date String)
			String day = DateFormat.format("EEEE", date.getTime()).toString();	
			String dayw  = DateFormat.format("d",  date.getTime()).toString();	
			String month = DateFormat.format("MMMMM",  date.getTime()).toString();							
			formDate = Utils.UpCase(day) + " " + dayw + " "+ Utils.UpCase(month);		
		}catch (ParseException e){
		  Toast.makeText(this, "Date formatting error - Please inform the developer", Toast.LENGTH_LONG).show();
		}
		return formDate;
	}
	
	/**
	 * Ad parameters are set only when both the view and HomeActivity.tiscali_url exist; the
	 * refresh value is HomeActivity.adRefresh.
	 */
	private void runMeteoAds(){
		MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
		if (adview != null  && HomeActivity.tiscali_url != null) {	
			adview.setTiscaliParams(HomeActivity.tiscali_url);
		}
		// The refresh interval is applied whenever the view exists, even when no URL was set.
		if (adview != null)
			adview.setAdRefresh(HomeActivity.adRefresh);
	}

}
