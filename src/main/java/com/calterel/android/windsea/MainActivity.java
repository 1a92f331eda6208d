package com.calterel.android.windsea;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calterel.android.windsea.data.DataBaseHelper;
import com.calterel.android.windsea.data.Meteo;

/**
 * Splash screen: opens the database on a background thread, then after _splashTime ms replaces
 * itself with HomeActivity.
 */
public class MainActivity extends Activity  {
	protected boolean _active = true;
	protected int _splashTime = 2500; // time to display the splash screen in ms
	String place = "";
	private LocationManager lm;
	private boolean connect;
	private boolean location;
	private boolean menu_skip_favourite;

	protected int widgetId;
	
	// classe che contiene i dati dell'app
	private Meteo meteo; 	

	int placeid;
	private static final String DATABASE_NAME = "calterel.jpg";
	private int GPS_TIMEOUT_SEC = 15;  
	private int position_counts = 0;
	private Location bestLocation = null;
	private Location culocationNetwork = null;
	private boolean flagNetworkDone=false;
	private ProgressDialog PDLoading;
	private Handler handler;
	private Runnable toHome;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before the content view is set, so this runs before
		// setContentView.
		setFullscreen();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Created on the UI thread, so the dialog work posted from initDB runs on the UI thread.
		handler = new Handler();

		// Find the TextView
		try {
		PackageInfo pInfo = getPackageManager().getPackageInfo("com.calterel.android.windsea", PackageManager.GET_META_DATA);
		String app_version = String.valueOf(pInfo.versionName);
		TextView ver_tv = (TextView) findViewById(R.id.versionNumber);
		ver_tv.setText(getResources().getText(R.string.version_label) + " " + app_version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("WindSeaMain", (String) getResources().getText(R.string.version_err));
		}

		// The database is opened off the UI thread. Looper.prepare lets this thread create its own
		// handlers; the looper is quit first, so Looper.loop returns and the thread ends.
		new Thread() 
		{
			public void run() 
			{
				Looper.prepare();
				initDB();
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

	}

	public void setFullscreen() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Each resume schedules a new delayed switch to HomeActivity, which also finishes the
		// splash; onPause cancels it.
		handler.postDelayed(toHome = new Runnable(){
			public void run(){
				finish();
				Intent mainIntent = new Intent(MainActivity.this, HomeActivity.class);
				MainActivity.this.startActivity(mainIntent);
				overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
			}   
		}, _splashTime);
	}

	@Override
	protected void onPause(){
		super.onPause();
		handler.removeCallbacks(toHome);
	}

	/**
	 * The database dialog goes with the splash when the splash ends before the database is open.
	 */
	@Override
	protected void onDestroy(){
		if (PDLoading != null && PDLoading.isShowing())
			PDLoading.dismiss();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			_active = false;
		}
		return true;
	}

	/**
	 * Non-cancelable alert whose only button closes the splash activity.
	 */
	private void showMessageOnWebsiteError(String message)
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.warning_site))
			.setCancelable(false)
			.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.finish();
				}
			});

			if (message.equalsIgnoreCase(""))
				builder.setMessage(getResources().getText(R.string.warning_site));

			AlertDialog alert = builder.create();
			alert.show();
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Both posts go to the same UI-thread queue in order, so the dismiss always runs after the
	 * show has assigned PDLoading.
	 */
	public void initDB() {
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(this, DATABASE_NAME);
		handler.post(new Runnable() {
			public void run() {
				PDLoading = ProgressDialog.show(MainActivity.this, "", getResources().getText(R.string.db_check), true);
			}
		});	
		myDbHelper.getDatabase();
		handler.post(new Runnable() {
			public void run() {
				PDLoading.dismiss();
			}
		});
	}

}
