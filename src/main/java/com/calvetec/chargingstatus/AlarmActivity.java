/*
 * Shows the alarm settings screen, built from the alarm XML preference resource through the
 * deprecated PreferenceActivity API.
 */
package com.calvetec.chargingstatus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class AlarmActivity extends PreferenceActivity
{
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.alarm);
	}
}
