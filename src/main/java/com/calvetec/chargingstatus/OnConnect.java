/*
 * Handles a broadcast by reading the open preferences fresh each time. It then either opens
 * MainActivity with a marker extra or starts EstimadorService with both service flags on. With
 * auto-open off nothing happens, and an unknown open mode falls back to opening the activity.
 */
package com.calvetec.chargingstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnConnect extends BroadcastReceiver {
	private SharedPreferences prefs;

	private void handleConnect(Context context) {
		// abrir_automaticamente defaults to on and abrir_modo to lock mode.
		if (prefs.getBoolean("abrir_automaticamente", true)) {
			if (prefs.getString("abrir_modo", "abrir_bloqueo").equals("abrir_bloqueo"))
				openMainActivity(context);
			else if (prefs.getString("abrir_modo", "abrir_bloqueo").equals("abrir_notify"))
				startEstimatorService(context);
			else
				openMainActivity(context);
		}
	}
	
	void openMainActivity(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// MainActivity.onCreate checks this extra to apply its open behavior.
		i.putExtra("com.calvetec.chargingstatus.OnConnect", true);
		context.startActivity(i);
	}
	
	public void startEstimatorService(Context context) {
		SharedPreferences.Editor editor = prefs.edit();
		// Both flags are set true here, whatever the pro status.
		editor.putBoolean("serviceN", true);
		editor.putBoolean("serviceI", true);
		editor.commit();
		context.startService(new Intent(context, EstimadorService.class));
	} 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		handleConnect(context);
	}
}
