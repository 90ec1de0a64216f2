package com.melmelor.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose the timer length, stored in seconds under "flashlight_timer".
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
