/*
 * Shows the current wind, sea and temperature for one forecast place, and leads to hourly detail,
 * wind and sea map lists, search, favourites and settings. onCreate picks the place from the
 * launching intent, else from the first favourite, else from a network position that is resolved
 * to a nearby place on a worker thread; when these fail, the search screen opens. Fetches run in
 * MeteoUpdateTask or in plain threads that write the shared fields meteo, placeid and type, and
 * they post their dialog and toast changes back to the UI thread. Update_views draws meteo into a
 * header layout chosen by type. MeteoUpdateTask also builds the static tiscali_url, which
 * runMeteoAds then hands to the ad view. A position asked for from the menu is resolved in
 * onLocationChanged, which restarts this activity with the fetched data in its extras.
 */
package com.calterel.android.windsea;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.MeteoData;
import com.calterel.android.windsea.data.MeteoGPSHelper;
import com.calterel.android.windsea.data.MeteoLocation;
import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.search.SearchActivity;
import com.calterel.android.windsea.ui.MeteoAdView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Home activity showing the current wind and sea conditions. The default location is the user's first favourite; without
 * favourites the location is looked up through the network position.
 */
public class HomeActivity extends SherlockActivity implements LocationListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Log tag used only by MeteoUpdateTask when starting the ads fails; Update_views logs under
     * its own tag.
     */
    private String            TAG                  = "WindSeaHome";
    SharedPreferences         prefs;
    /**
     * Item ids passed to menu.add in onPrepareOptionsMenu and matched in onOptionsItemSelected;
     * the order in which items appear is set separately there.
     */
    private static final int  MENU_PREFERITI       = 1;
    private static final int  MENU_WIND            = 2;
    private static final int  MENU_SEA             = 3;
    private static final int  MENU_CERCA           = 5;
    private static final int  MENU_POSIZIONE       = 6;
    private static final int  MENU_PREFERENZE      = 7;

    /**
     * Shared progress dialog: onCreate, the map items and the position item each assign a new one
     * here, and posted runnables dismiss whichever instance the field holds when they run.
     */
    ProgressDialog            GEOLoc;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it from worker threads run on
     * the UI thread.
     */
    private Handler           handler;
    /**
     * Assigned only by checkGps when the SIM is ready and by prepareTiscaliParms, so it can still
     * be null, which onDestroy checks.
     */
    private LocationManager   lm;

    /**
     * Final self reference that prepareTiscaliParms uses for system services, the geocoder and the
     * Utils lookups.
     */
    final Context             ctx                  = this;

    private int               REQ_CODE_UPDATE      = 100;
    private int               REQ_CODE_SEARCH      = 101;
    private Meteo             meteo;
    /**
     * Static, so the ad address built by the latest MeteoUpdateTask is shared by every instance
     * and also goes to WindSeaList from the map items; it stays null until prepareTiscaliParms
     * reaches its assignment without an exception.
     */
    public static String      tiscali_url;
    /**
     * Passed unchanged to MeteoAdView.setAdRefresh by runMeteoAds.
     */
    public static int         adRefresh            = 15000;

    String                    place                = "";
    /**
     * The place now shown; worker threads overwrite both fields before a fetch, and type 3 selects
     * the alternative header in Update_views.
     */
    int                       placeid, type;
    ArrayList<Map<String, String>> mappe;
    /**
     * Set to true only by the position menu item; while it is true, a place found from a position
     * is not saved as a favourite.
     */
    private boolean           menu_skip_favourite;
    /**
     * Last result of checkGps, taken by the position menu item.
     */
    private boolean           location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These extras are read with a default type of 1, and the branch below reads them again
        // with a default of 0 when placeid is non-zero.
        meteo = (Meteo) getIntent().getSerializableExtra("meteo");
        placeid = getIntent().getIntExtra("placeid", 0);
        type = getIntent().getIntExtra("type", 1);
        setContentView(R.layout.activity_base_home);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registering makes every preference change call onSharedPreferenceChanged, which redraws
        // in the new units.
        prefs.registerOnSharedPreferenceChangeListener(this);
        handler = new Handler();

        // Only the first entry is used, and only when no non-zero placeid came with the intent.
        List<Map<String, String>> favoriti = Utils.getFavourites(HomeActivity.this, true);

        // A non-zero placeid arrives when onLocationChanged restarts this activity with data
        // already fetched, so the view is drawn from the extras without any network call.
        if (getIntent().getIntExtra("placeid", 0) != 0) {
            placeid = getIntent().getIntExtra("placeid", 0);
            type = getIntent().getIntExtra("type", 0);
            meteo = (Meteo) getIntent().getSerializableExtra("meteo");
            Update_views();
        } else {
            if (favoriti.size() > 0) {
                // Favourite ids and types are stored as strings; Integer.valueOf throws
                // NumberFormatException if one is not numeric.
                placeid = Integer.valueOf(favoriti.get(0).get("id"));
                type = Integer.valueOf(favoriti.get(0).get("type"));
                // An id of 0 opens the search screen instead of the update task.
                if (placeid == 0) {
                    final Intent search = new Intent(this, SearchActivity.class);
                    startActivityForResult(search, REQ_CODE_SEARCH);
                }
                else if (checkData()) new MeteoUpdateTask(HomeActivity.this).execute();
                else Toast.makeText(this, getResources().getText(R.string.wireless_or_data_disabled), Toast.LENGTH_LONG)
                        .show();
            } else {
                // Without favourites a position is needed: an active network plus the network
                // location provider, which checkGps reports only with a ready SIM; otherwise the
                // search screen opens.
                if (checkData() && checkGps()) {
                    // This indeterminate dialog stays up until one of the runnables below
                    // dismisses it on the UI thread.
                    GEOLoc = ProgressDialog.show(HomeActivity.this, "", getResources().getText(R.string.gps_position),
                            true);
                    // Callback handed to MeteoGPSHelper; a null loc means no position was obtained
                    // and leads to the search screen.
                    MeteoGPSHelper.LocationResult locationResult = new MeteoGPSHelper.LocationResult() {
                        @Override
                        public void gotLocation(final Location loc) {
                            if (loc != null) {
                                // getCity does network I/O, so it runs on its own thread. What
                                // it shows is posted to the UI thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Prepares a Looper for this worker thread so that called
                                        // code needing one can run; the loop itself is never
                                        // started.
                                        Looper.prepare();
                                        List<Map<String, String>> city = null;
                                        MeteoLocation meteoloc = null;
                                        double PosLat = loc.getLatitude();
                                        double PosLon = loc.getLongitude();
                                        
                                        MeteoData meteolocdata = new MeteoData();
                                        try {
                                            // Resolves the coordinates to nearby forecast places
                                            // over the network.
                                            meteoloc = meteolocdata.getCity(PosLat, PosLon, getApplicationContext());
                                        } catch (Exception e) {
                                           // On failure the site warning dialog is shown and the
                                           // activity is finished right after, both on the UI
                                           // thread.
                                           runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   showMessageOnWebsiteError(e.getMessage());
                                                   finish();
                                               }
                                           });
                                        }
                                        // Any exception here, a null meteoloc included, leaves
                                        // city null, which leads to the no-location branch below.
                                        try{
                                            city = meteoloc.getLocations();
                                        }catch(Exception e){
                                            
                                        }
                                         
                                        // Only the first place in the list is used; its id and
                                        // type replace the fields that MeteoUpdateTask reads.
                                        if (city != null && city.size() > 0) {
                                            placeid = Integer.valueOf(city.get(0).get("id"));
                                            type = Integer.valueOf(city.get(0).get("type"));
                                            // Saves the found place through Utils.putFavourites
                                            // unless menu_skip_favourite is set.
                                            if (!menu_skip_favourite) Utils.putFavourites(placeid,
                                                    getApplicationContext(), false, type);
                                            // A place id of 0 is not fetched: a warning quoting
                                            // that id is shown and the search screen opens
                                            // instead.
                                            if (placeid == 0) {
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (GEOLoc.isShowing())
                                                            GEOLoc.dismiss();
                                                        Toast.makeText(
                                                                HomeActivity.this,
                                                                getResources().getText(R.string.warning_loc_1)
                                                                        + String.valueOf(placeid)
                                                                        + getResources().getText(R.string.warning_loc_2),
                                                                Toast.LENGTH_LONG).show();

                                                        final Intent search = new Intent(HomeActivity.this, SearchActivity.class);
                                                        startActivityForResult(search, REQ_CODE_SEARCH);
                                                    }
                                                });
                                            }
                                            else /* all OK: load the weather data for the found location */ 
                                                {
                                                    // MeteoUpdateTask is started from a posted runnable
                                                    // because AsyncTask.execute has to be called on the
                                                    // UI thread.
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (GEOLoc.isShowing())
                                                                GEOLoc.dismiss();
                                                            new MeteoUpdateTask(HomeActivity.this).execute();
                                                        }
                                                    });
                                            }
                                        }
                                        else 
                                            {
                                                // No place came back for this position, so the
                                                // dialog closes and the user is sent to search.
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (GEOLoc.isShowing())
                                                            GEOLoc.dismiss();
                                                        Toast.makeText(HomeActivity.this,
                                                                getResources().getText(R.string.warning_no_loc),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                        final Intent search = new Intent(HomeActivity.this,
                                                                SearchActivity.class);
                                                        startActivityForResult(search, REQ_CODE_SEARCH);
                                                    }
                                                });

                                        }
                                    }
                                }.start();

                            }
                            else /* Geo Location Result is null */
                                {
                                    // Same fallback as an empty place list: the dialog closes, a
                                    // warning toast appears and the search screen opens.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (GEOLoc.isShowing())
                                                GEOLoc.dismiss();
                                            Toast.makeText(HomeActivity.this,
                                                    getResources().getText(R.string.warning_no_loc), Toast.LENGTH_LONG)
                                                    .show();
                                            final Intent search = new Intent(HomeActivity.this, SearchActivity.class);
                                            startActivityForResult(search, REQ_CODE_SEARCH);
                                        }
                                    });

                                }

                        }

                    };
                    // getLocation gets this activity and reports back through
                    // locationResult.gotLocation.
                    MeteoGPSHelper position = new MeteoGPSHelper();
                    position.getLocation(this, locationResult);

                }
                else {
                    /* Search a location in case of provider location or connection is missing */
                    if (GEOLoc != null && GEOLoc.isShowing())
                        GEOLoc.dismiss();
                    // The same message is shown whether the data connection or the network
                    // location is missing.
                    Toast.makeText(HomeActivity.this, getResources().getText(R.string.wireless_or_data_disabled),
                            Toast.LENGTH_LONG).show();
                    final Intent search = new Intent(HomeActivity.this, SearchActivity.class);
                    startActivityForResult(search, REQ_CODE_SEARCH);
                }
            }
        }
    }

    /**
     * A function to update the view
     */
    private void Update_views() {
        // Units are read on every redraw, so a preference change shows at the next call; the
        // defaults are "c" and "km".
        String unit = prefs.getString("temp_unit_options", "c");
        String wind_unit = prefs.getString("wind_unit_options", "km");
        // Every lookup below sits in one try, so a missing map key, view or drawable stops the
        // redraw at that point with only a debug log; views already set keep their new values.
        try {
            RelativeLayout item_baseview_mari = (RelativeLayout) findViewById(R.id.base_view);
            // Clears the previous header so that repeated calls, such as after a preference
            // change, do not stack layouts.
            item_baseview_mari.removeAllViews();
            View child_header_mari;
            // Type 3 uses its own header, which also holds the wave period view filled further
            // down.
            if (type == 3) child_header_mari = getLayoutInflater().inflate(R.layout.home_header_type3, null);
            else child_header_mari = getLayoutInflater().inflate(R.layout.home_header_type1, null);
            item_baseview_mari.addView(child_header_mari);

            ImageView iv = (ImageView) findViewById(R.id.SituationSymbol);
            // The "simbolo" value is parsed straight into a resource id, while the flag is looked
            // up by drawable name.
            iv.setImageResource(Integer.parseInt(meteo.getSituazione().get("simbolo")));
            ImageView iv1 = (ImageView) findViewById(R.id.Flag);
            iv1.setImageResource(getResources().getIdentifier("drawable/" + meteo.getSituazione().get("flag"), null,
                    getPackageName()));
            TextView tv = (TextView) findViewById(R.id.Location);
            tv.setText(meteo.getLocalita().get("nome"));
            TextView tv1 = (TextView) findViewById(R.id.Temperature);
            // Any temperature unit other than "c" shows the Fahrenheit value.
            if (unit.equals("c")) tv1.setText(meteo.getSituazione().get("temperatura"));
            else tv1.setText(meteo.getSituazione().get("temperaturaF"));
            TextView tv2 = (TextView) findViewById(R.id.Status);
            tv2.setText(meteo.getDescrizione());
            TextView tv3 = (TextView) findViewById(R.id.LastUpdate);
            tv3.setText(getResources().getText(R.string.lastupdate_hours) + " " + meteo.getLastUpdate());

            // Wind
            TextView tv4 = (TextView) findViewById(R.id.wind_str);
            tv4.setText(meteo.getVento().get("descrizione"));
            TextView tv5 = (TextView) findViewById(R.id.wind_dir);

            // "kn" shows the velocita value; any other wind unit shows velocitaKM.
            if (wind_unit.equals("kn")) tv5.setText(meteo.getVento().get("direzione") + " "
                    + meteo.getVento().get("velocita"));
            else tv5.setText(meteo.getVento().get("direzione") + " " + meteo.getVento().get("velocitaKM"));

            // The wind symbol is replaced only when both a rotation and an icon name are given;
            // otherwise whatever the inflated header shows stays.
            boolean wind_rotation_present = !meteo.getVento().get("rotazione").equals("");
            boolean wind_ico_present = !meteo.getVento().get("icona").equals("");

            if (wind_rotation_present & wind_ico_present) {

                // The strength is the icon name without "vento": an icon "vento3" gives "3" and so
                // the drawable wind3_n.
                String strength = meteo.getVento().get("icona").replaceAll("vento", "");
                Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                        "com.calterel.android.windsea:drawable/wind" + strength + "_n", null, null));
                int width = bitmapOrg.getWidth();
                int height = bitmapOrg.getHeight();

                Matrix matrix = new Matrix();
                // The rotation is taken in degrees, as Matrix.postRotate expects, and the whole
                // bitmap is redrawn turned; for example 90 turns the arrow a quarter turn
                // clockwise on screen.
                int rotation = Integer.parseInt(meteo.getVento().get("rotazione"));
                matrix.postRotate(rotation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

                BitmapDrawable bmd = new BitmapDrawable(rotatedBitmap);
                ImageView iv2 = (ImageView) findViewById(R.id.WindSymbol);
                iv2.setImageDrawable(bmd);
            }

            // Sea
            TextView tv6 = (TextView) findViewById(R.id.sea_str);
            tv6.setText(meteo.getMare().get("descrizione"));
            TextView tv7 = (TextView) findViewById(R.id.sea_size);
            tv7.setText(meteo.getMare().get("altezzaOnda"));

            // Same naming scheme as the wind icon: an icon "mare2" maps to the drawable wave2.
            String strength_mare = meteo.getMare().get("icona").replaceAll("mare", "");
            ImageView iv2 = (ImageView) findViewById(R.id.SeaSymbol);
            Bitmap bitmapmare = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(
                    "com.calterel.android.windsea:drawable/wave" + strength_mare, null, null));
            iv2.setImageBitmap(bitmapmare);

            String temp_acqua = meteo.getAcqua().get("temperatura");
            // A value that holds only the unit "°C" carries no number, so "n/d" is shown instead.
            if (temp_acqua.equals("°C")) temp_acqua = "n/d";

            TextView tv8 = (TextView) findViewById(R.id.seas_temp);
            tv8.setText(temp_acqua);
            // The seas_period view exists only in the type 3 header.
            if (type == 3) {
                TextView tv9 = (TextView) findViewById(R.id.seas_period);
                tv9.setText(meteo.getMare().get("periodo_onda"));
            }

            // Buttons build
            Button days0 = (Button) findViewById(R.id.firstday);
            // Five day buttons with offsets 0 to 4 from today; each opens the hourly detail for
            // its day, and type is read when the button is pressed.
            days0.setText(calendarbutton(0));
            days0.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    passToHours(0, type);
                }
            });
            Button days1 = (Button) findViewById(R.id.secondday);
            days1.setText(calendarbutton(1));
            days1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passToHours(1, type);
                }
            });

            Button days2 = (Button) findViewById(R.id.thirdday);
            days2.setText(calendarbutton(2));
            days2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    passToHours(2, type);
                }
            });

            Button days3 = (Button) findViewById(R.id.fourthday);
            days3.setText(calendarbutton(3));
            days3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passToHours(3, type);
                }
            });

            Button days4 = (Button) findViewById(R.id.fifthday);
            days4.setText(calendarbutton(4));
            days4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passToHours(4, type);
                }
            });
        }
        catch (Exception e1) {
            // Only the type is logged, not the exception.
            Log.d("calteRel", "Errore durante il recupero / associazione dati. Tipo: " + type);
        }

    }

    /**
     * Function used for update the calendar date
     * 
     * @param position
     *            (int) date position.
     * @return String. Date calculated using the position param
     */
    public String calendarbutton(int position) {
        // Adds position days to today, so month and year boundaries roll over; the space in the "d
        // MMM" result becomes a line break so the day number sits above the month on the button.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, position);
        return DateFormat.format("d MMM", c.getTime()).toString().replace(" ", "\n");

    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time it is prepared, and
        // supportInvalidateOptionsMenu triggers that after every data load; the third argument
        // sorts the items as favourites, wind, sea, search, position, preferences.
        menu.clear();
        // Favourites and search are always shown in the action bar; the other items keep the
        // default show-as-action setting.
        menu.add(0, MENU_PREFERITI, 1, getResources().getText(R.string.menu_favourites))
                .setIcon(android.R.drawable.ic_menu_myplaces).setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_CERCA, 5, getResources().getText(R.string.menu_search))
                .setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_POSIZIONE, 6, getResources().getText(R.string.menu_position)).setIcon(
                android.R.drawable.ic_menu_mylocation);
        menu.add(0, MENU_WIND, 2, getResources().getText(R.string.menu_wind)).setIcon(R.drawable.menu_wind);
        menu.add(0, MENU_SEA, 3, getResources().getText(R.string.menu_sea)).setIcon(R.drawable.menu_sea);
        menu.add(0, MENU_PREFERENZE, 7, getResources().getText(R.string.menu_pref)).setIcon(
                android.R.drawable.ic_menu_preferences);
        return true;
    }

    /**
     * Opening on-board view by pressing the buttons. Each instance calling HoursDetailActivity view.
     * 
     * @param pos
     *            (int) date position.
     * @param type
     *            (int) meteo data type.
     */
    public void passToHours(int pos, int type) {

        // The hourly screen gets the whole meteo object plus the day offset, the type and placeid.
        Intent i = new Intent(HomeActivity.this, HoursDetailActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("meteo", meteo);
        b.putInt("day", pos);
        b.putInt("type", type);
        b.putInt("placeid", placeid);
        i.putExtras(b);
        startActivity(i);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Ids not listed here return false so the framework can handle them.
        switch (item.getItemId()) {
            case MENU_PREFERITI:
                Intent favourites = new Intent(this, FavouritesActivity.class);
                startActivity(favourites);
                return true;
            case MENU_WIND: 
                
                // The map list is fetched on a worker thread while this dialog is up; the wind and
                // sea items differ only in the type extra, 0 for wind and 1 for sea.
                GEOLoc = ProgressDialog.show(HomeActivity.this, "", "Recupero informazioni sulle mappe disponibili", true);
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        // The maps feed goes to the list only; Home keeps its own meteo.
                        Meteo maps = meteo;
                        // If getWindSea throws, maps still holds the home meteo and the list opens
                        // with that object.
                        try {
                            MeteoData meteodata = new MeteoData();
                            maps = meteodata.getWindSea(HomeActivity.this);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The progress dialog closes once the fetch is over.
                        handler.post(new Runnable(){

                            @Override
                            public void run() {
                                GEOLoc.dismiss();
                            }
                        });
                        // The list is started from this worker thread right after the dismiss is
                        // posted, and it also gets the static tiscali_url.
                        final Intent wind = new Intent(HomeActivity.this, WindSeaList.class);
                        Bundle b_wind = new Bundle();
                        b_wind.putInt("type", 0);
                        b_wind.putSerializable("meteo", maps);
                        b_wind.putString("tiscaliurl", tiscali_url);
                        wind.putExtras(b_wind);
                        startActivity(wind);
                    }
                }.start();
                return true;
            case MENU_SEA: 
                // Same flow as the wind item, with type 1 in the extras.
                GEOLoc = ProgressDialog.show(HomeActivity.this, "", "Recupero informazioni sulle mappe disponibili", true);
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        // The maps feed goes to the list only; Home keeps its own meteo.
                        Meteo maps = meteo;
                        try {
                            MeteoData meteodata = new MeteoData();
                            maps = meteodata.getWindSea(HomeActivity.this);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                GEOLoc.dismiss();
                            }
                        });
                        final Intent wind = new Intent(HomeActivity.this, WindSeaList.class);
                        Bundle b_wind = new Bundle();
                        b_wind.putInt("type", 1);
                        b_wind.putSerializable("meteo", maps);
                        b_wind.putString("tiscaliurl", tiscali_url);
                        wind.putExtras(b_wind);
                        startActivity(wind);
                    }
                }.start();
                return true;
            case MENU_CERCA:
                Intent search = new Intent(this, SearchActivity.class);
                startActivity(search);
                return true;
            case MENU_POSIZIONE:
                
                // checkGps also assigns lm when the SIM is ready, which requestLocationUpdates
                // below needs.
                location = checkGps();
                if (location)
                {
                    // Unlike the dialog in onCreate this one can be cancelled; the update request
                    // stays registered until onLocationChanged or onDestroy removes it.
                    GEOLoc = new ProgressDialog(HomeActivity.this);
                    GEOLoc.setCancelable(true);
                    GEOLoc.setIndeterminate(true);
                    GEOLoc.setMessage(getResources().getText(R.string.gps_position));
                    GEOLoc.show();
                    // Set before the request so the fix handled in onLocationChanged adds no
                    // favourite.
                    menu_skip_favourite = true;
                    // Updates arrive at most every 15000 ms and after 100 m of movement; only the
                    // first is used, because onLocationChanged removes the listener.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 100, this);                
                }
                else
                {
                    Toast.makeText(HomeActivity.this, getResources().getText(R.string.wireless_position_disabled), Toast.LENGTH_LONG)
                    .show();
                }
                
                return true;
            case MENU_PREFERENZE:
                Intent settings = new Intent(this, PreferencesActivity.class);
                startActivity(settings);
                return true;
            default:
                return false;
        }
    }

    /**
     * A function to switch on favourite view using the favourite button on top ActionBar.
     * 
     * @param view
     *            (View) The button's view.
     */
    public void titleBarFavouriteAction(View view) {
        // Opens favourites without expecting a result, like the favourites menu item.
        Intent favourites = new Intent(this, FavouritesActivity.class);
        startActivity(favourites);
    }

    /**
     * A function to switch on search view using the search button on top ActionBar.
     * 
     * @param view
     *            (View) The button's view.
     */
    public void titleBarSearchAction(View view) {
        // Unlike the fallbacks in onCreate, search is started here without a request code.
        final Intent search = new Intent(this, SearchActivity.class);
        startActivity(search);
    }

    /**
     * A function to handle the event of the user location changing. After locating the user, the app finds the closest
     * forecast location and restarts this activity with its weather data.
     * 
     * @param location
     *            (Location) The current user location.
     */
    @Override
    public void onLocationChanged(final Location location) {

        // All network work runs on this thread; the restart passes placeid and meteo as extras so
        // that the new instance's onCreate draws them without fetching again.
        new Thread() {
            @Override
            public void run() {
                // What this worker thread shows is posted to the UI thread.
                Looper.prepare();
                MeteoLocation meteoloc = null;
                double PosLat = location.getLatitude();
                double PosLon = location.getLongitude();
                try {
                    // Removing the listener first makes this the only fix that is handled.
                    lm.removeUpdates(HomeActivity.this);

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            GEOLoc.setMessage(getResources().getText(R.string.gps_info));
                        }
                    });

                    MeteoData meteolocdata = new MeteoData();
                    try {
                        meteoloc = meteolocdata.getCity(PosLat, PosLon, getApplicationContext());
                    } catch (final IOException e) {
                        // The worker returns after posting the error, so the activity is not
                        // restarted.
                        siteErrorAfterFix(e);
                        return;
                    }
                    List<Map<String, String>> city = meteoloc.getLocations();
                    if (city.size() > 0) {

                        // Only the first place is used, and its name, not its id, is turned back
                        // into a place id by Utils.getLocId below.
                        final String cityloc = city.get(0).get("nome");
                        // Saves the place id with type 0 unless menu_skip_favourite is set, which
                        // the position menu item does before requesting updates.
                        if (!menu_skip_favourite) Utils.putFavourites(Integer.parseInt(city.get(0).get("id")),
                                getApplicationContext(), false, 0);
                        placeid = Utils.getLocId(cityloc, HomeActivity.this);
                        // When getLocId returns 0 the user is warned with the place name; the
                        // dialog closes and the current screen stays.
                        if (placeid == 0) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    GEOLoc.dismiss();
                                    Toast.makeText(
                                            HomeActivity.this,
                                            getResources().getText(R.string.warning_loc_1) + cityloc
                                                    + getResources().getText(R.string.warning_loc_2), Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                        else {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    GEOLoc.setMessage(getResources().getText(R.string.gps_info));
                                }
                            });

                            MeteoData meteodata = new MeteoData();
                            try {
                                // Passes true where MeteoUpdateTask passes checkData(), and a
                                // fixed type of 1 whatever the type field holds.
                                meteo = meteodata.getSituazione(placeid, true, getApplicationContext(), 1);
                            } catch (final IOException e) {
                                siteErrorAfterFix(e);
                                return;
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    GEOLoc.dismiss();
                                }
                            });

                            // The new instance gets placeid and meteo but no type, so its onCreate
                            // falls back to type 0 in the placeid branch.
                            Bundle b = new Bundle();
                            b.putInt("placeid", placeid);
                            b.putSerializable("meteo", meteo);
                            Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                            intent.putExtras(b);
                            startActivity(intent);
                            // finish follows startActivity so that only the new instance remains.
                            finish();
                        }

                    }
                    else {
                        // No place for this position: a toast, then search opens and this activity
                        // finishes.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                GEOLoc.dismiss();
                                Toast.makeText(HomeActivity.this, "Non ci sono località", Toast.LENGTH_LONG).show();
                            }
                        });
                        
                        Intent i = new Intent(HomeActivity.this, SearchActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
                catch (Exception e) {
                    // Any other failure, a null meteoloc or a non-numeric id among them, only
                    // closes the dialog and shows a toast.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            GEOLoc.dismiss();
                            Toast.makeText(HomeActivity.this, "Errore durante la localizzazione", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * After a fix, a failed call closes the progress dialog and shows the site warning on the UI
     * thread; the screen stays as it is.
     */
    private void siteErrorAfterFix(final IOException e) {
        // Posts to handler because it is called from the worker thread in onLocationChanged.
        handler.post(new Runnable() {

            @Override
            public void run() {
                GEOLoc.dismiss();
                showMessageOnWebsiteError(e.getMessage());
            }
        });
    }

    /**
     * A fix that has not come by now is no longer waited for.
     */
    @Override
    protected void onDestroy() {
        // lm is null when checkGps never found a ready SIM and prepareTiscaliParms never ran.
        if (lm != null) lm.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Provider and status changes are not acted on; only onLocationChanged takes part in the flow.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * A function that shows a dialog telling the website is not reachable, and closes the activity when confirmed.
     * 
     * @param message
     *            (String) The Exception message.
     */
    private void showMessageOnWebsiteError(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            // The dialog cannot be cancelled, so the only way out is Ok, which finishes the
            // activity.
            builder.setMessage(getResources().getText(R.string.warning_site)).setCancelable(false)
                    .setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HomeActivity.this.finish();
                        }
                    });
            if (message.equalsIgnoreCase("")) builder.setMessage(getResources().getText(R.string.warning_site));
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e1) {
            return;
        }

    }

    /**
     * A function that checks that the SIM is ready and the network location provider is enabled
     * 
     * @return (boolean) true if the network position is available
     */
    private boolean checkGps() {
        // Returns false without touching lm when the SIM is not ready, even if the network
        // provider is on.
        boolean gps = false;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gps = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } 
        return gps;
    }

    /**
     * Builds the ad request address from the shown place, its weather, the network operator and,
     * when a last network location is known, a reverse-geocoded region and shortened coordinates.
     */
    private String prepareTiscaliParms() {
        StringBuilder sb = new StringBuilder();
        try {
            sb
                    .append("tiscali.ad.dotandad.com/tiscali_mobile.jsp?mpo=YOUR_PLACEMENT_ID&mpt=YOUR_PLACEMENT_TAG");

            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Takes the cached last fix without asking for a new one; the result may be null.
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // The region id comes from Utils.getRegionId on the place's "lid"; a missing value
            // throws and ends the build in the outer catch.
            sb.append("&rg=" + Utils.getRegionId(meteo.getLocalita().get("lid"), ctx));
            sb.append("&pr=" + meteo.getLocalita().get("pid"));
            sb.append("&cm=" + URLEncoder.encode(meteo.getLocalita().get("nome"), "UTF-8"));
            // The degree sign and C are removed, so "18°C" gives "18".
            sb.append("&temp="
                    + meteo.getSituazione().get("temperatura").replace("°", "").replace("C", ""));
            // Humidity is taken from the first entry of the first forecast day, and "65%" gives
            // "65".
            if (meteo.getForecast().get(0).get(0).get("umidita") != null) sb.append("&um="
                    + meteo.getForecast().get(0).get(0).get("umidita").replace("°", "").replace("C", "")
                            .replace("%", ""));

            TelephonyManager manager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
            String carrierName = manager.getNetworkOperatorName();
            // Spaces are removed from the operator name, which is appended without URL encoding.
            sb.append("&op=" + carrierName.replace(" ", ""));

            if (location != null) {
                Geocoder gcd = new Geocoder(ctx, Locale.getDefault());
                try {
                    // Asks the geocoder for at most one address at the last known position.
                    List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses.size() > 0) {
                        String region = "";
                        if (addresses.get(0).getAdminArea() != null) {
                            // The region is the first three letters of the admin area in upper
                            // case, with "EMI" replaced by "EMR"; an admin area shorter than three
                            // characters throws into the inner catch, which skips the address
                            // fields but not the coordinates.
                            region = addresses.get(0).getAdminArea().substring(0, 3).toUpperCase();
                            if (region.equals("EMI")) region = "EMR"; // patch x EMR
                        }
                        sb.append("&gpsrg=" + region);
                        // String.valueOf turns a null sub-admin area into "null" before it is
                        // encoded.
                        sb.append("&gpscm=" + URLEncoder.encode(String.valueOf(addresses.get(0).getSubAdminArea()), "UTF-8"));
                        String ad_province = Utils.getProvinceId(addresses.get(0).getSubAdminArea(), ctx);
                        if (ad_province != "") sb.append("&gpspr=" + ad_province);

                    }
                }
                catch (Exception e) {
                }
                // Each coordinate is cut to its first five characters: 45.46421 gives "45.46" and
                // -7.12345 gives "-7.12".
                sb.append("&gpscoo=" + String.valueOf(location.getLatitude()).substring(0, 5) + ";"
                        + String.valueOf(location.getLongitude()).substring(0, 5));
            }

            // Stored before rnd is added, so tiscali_url lacks the time stamp that the returned
            // string carries; an earlier exception leaves tiscali_url at its previous value.
            tiscali_url = sb.toString();
            sb.append("&rnd=" + String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception e) {
        }

        // Returns whatever was appended before any exception.
        return sb.toString();

    }

    private void runMeteoAds() {
        // Does nothing when the layout has no meteoadview or no ad address has been built yet.
        MeteoAdView adview = (MeteoAdView) findViewById(R.id.meteoadview);
        if (adview != null && tiscali_url != null) {
            adview.setTiscaliParams(tiscali_url);
            adview.setAdRefresh(adRefresh);
        }
    }

    /**
     * A function that check connection data availability
     * 
     * @return (boolean) if data connection is available return true
     */
    private boolean checkData() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // True whenever getActiveNetworkInfo returns a network; null means there is no default
        // network.
        return activeNetworkInfo != null;

    }

    /**
     * Fetches the weather for the current placeid and type in the background, then redraws; being
     * an inner class, it writes the activity's meteo field directly.
     */
    public class MeteoUpdateTask extends AsyncTask<String, Void, Boolean> {

        private Context        context;
        private ProgressDialog loadTaskDialog;

        public MeteoUpdateTask(Activity context) {
            this.context = context;
            // The dialog is created with the given activity, so the task has to be built with a
            // live activity.
            loadTaskDialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute() {
            // Shows the same gps_info message that the position flow uses while data loads.
            this.loadTaskDialog.setMessage(getResources().getText(R.string.gps_info));
            this.loadTaskDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Exceptions from dismiss are ignored, and the field is cleared after dismissal.
            if (this.loadTaskDialog != null && this.loadTaskDialog.isShowing()) {
                try {
                    loadTaskDialog.dismiss();
                    loadTaskDialog = null;
                } catch (Exception e) {
                }
            }
            // Rebuilds the options menu through onPrepareOptionsMenu.
            supportInvalidateOptionsMenu();
            // If the fetch failed, meteo still holds its earlier value, which is null on a first
            // launch; Update_views then stops at its first meteo access and only logs.
            Update_views();
            // runMeteoAds reads the tiscali_url that prepareTiscaliParms set in doInBackground.
            try {
                runMeteoAds();
            } catch (Exception e) {
                Log.d(TAG, "Errore avvio Ads");
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {

            try {
                MeteoData meteodata = new MeteoData();
                // Passes the current connectivity as the second argument; on IOException meteo
                // keeps its previous value and the site warning is posted.
                meteo = meteodata.getSituazione(placeid, checkData(), getApplicationContext(), type);
            } catch (final IOException ioe) {
           /* Let the user knows that there is a trouble! */
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessageOnWebsiteError(ioe.getMessage());
                    }
                });
                
            }
            // The ad address is built here, off the UI thread, since it may ask the geocoder.
            prepareTiscaliParms();
            // The result is always true, and onPostExecute does not read it.
            return true;
        }
    }

    /**
     * Update views after preference changes
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
        // Any key change redraws with the current meteo; no new fetch is made.
        Update_views();
        
    }

}
