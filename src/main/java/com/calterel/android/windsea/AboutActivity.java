/*
 * Fills the about screen with the app name, the installed version name and the about text; when
 * the package lookup fails, only an error is logged and the version view keeps its layout text.
 */
package com.calterel.android.windsea;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * About screen opened from the preferences: app name, version and a short description.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		((TextView) findViewById(R.id.AboutName)).setText(getResources().getText(R.string.app_name));
		// Version shown as on the splash screen.
		try {
			// Flags 0 ask for no extra package details, since only versionName is needed.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.AboutVersion)).setText(getResources().getText(R.string.version_label) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("WindSeaAbout", (String) getResources().getText(R.string.version_err));
		}
		((TextView) findViewById(R.id.AboutText)).setText(getResources().getText(R.string.about_text));
	}
}
