package com.telvevel.commandcenter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The Settings tab: edits hostAddress and hostKey in the default SharedPreferences, which
 * CommandCenter reads for every request.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
