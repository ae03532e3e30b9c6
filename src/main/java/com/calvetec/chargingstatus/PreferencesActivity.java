/*
 * Shows the settings screen, whose entries are inflated from the preferences XML resource when the
 * activity is created.
 */
package com.calvetec.chargingstatus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen, built from R.xml.preferences.
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity
{
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
