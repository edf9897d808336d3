package com.meldavia.thefasttrack;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen on the default SharedPreferences. The main activity re-reads every setting when
 * it returns (request code 0), so no result is set.
 */
public class TheFastTrackPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences store their own changes, so this screen only loads the layout.
		addPreferencesFromResource(R.xml.preferences);
	}
}
