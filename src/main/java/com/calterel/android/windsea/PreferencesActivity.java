/*
 * Shows the preferences screen from R.xml.preferences and opens AboutActivity when the "infoPref"
 * entry is tapped.
 */
package com.calterel.android.windsea;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		setTitle(getResources().getText(R.string.app_name));

		Preference pref_info = findPreference("infoPref");
		// findPreference returns null if the XML has no "infoPref" key, and this call would then
		// throw.
		pref_info.setOnPreferenceClickListener(this);
		
	}

	public boolean onPreferenceClick(Preference preference){
		if (preference.getKey().equals("infoPref")){
			Intent about = new Intent(this,AboutActivity.class);
			startActivity(about);
		}
		// Returning false reports the click as not handled, so default preference handling still
		// runs after AboutActivity is started.
		return false;
	}

}
