/*
 * Shows a finished message with the stored alarm level. It wakes the display and keeps it on over
 * the lock screen, clears the alarma_on flag, and plays the chosen ringtone. A receiver closes the
 * screen when the charger is unplugged and unregisters itself. The sound stops as soon as the
 * screen is no longer visible.
 */
package com.calvetec.chargingstatus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

public class PopupAlarmActivity extends Activity {		
	private BroadcastReceiver disconnectReceiver;
	
	private void registerDisconnectReceiver() {
		if (disconnectReceiver == null) {
			// Register a broadcast receiver
			disconnectReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Unregisters itself and nulls the field before finishing, so onDestroy does
					// not unregister it a second time.
					if (disconnectReceiver != null) {
						try {
							unregisterReceiver(disconnectReceiver);
						} catch ( Exception ex ) { }
						disconnectReceiver = null;
					}
					finish();
				}
			};
			IntentFilter filter = new IntentFilter();
		    filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

			registerReceiver(this.disconnectReceiver, filter);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_alarma);
		TextView textViewAlarma = findViewById(R.id.textViewAlarma);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// alarma_level defaults to "100" when unset.
		textViewAlarma.setText(getString(R.string.finalizado) + " " + prefs.getString("alarma_level", "100") + "%"); // update UI with the alarm level
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// desactivo la alarma - se desactiva en este punto
		SharedPreferences.Editor editor = prefs.edit();
		// The alarm flag is cleared as soon as the popup is created.
		editor.putBoolean("alarma_on", false);
		editor.commit();
		
	    registerDisconnectReceiver();
		// sonido de alarma
		String SoundtoneURI = prefs.getString("alarma_ringtone", null);
		// With no stored ringtone nothing plays and alarmRingtone stays null, which onStop checks.
		Uri alarmSound = SoundtoneURI != null ? Uri.parse(SoundtoneURI) : null;
		if (alarmSound != null) {
		    alarmRingtone = RingtoneManager.getRingtone(getApplicationContext(), alarmSound);
		    alarmRingtone.play();
		}
	}

	Ringtone alarmRingtone;

	@Override
	public void onStop() {
		super.onStop();
		// The sound stops once the screen is hidden, not only when it is destroyed.
		if (alarmRingtone != null) {
			alarmRingtone.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped when the receiver already unregistered itself on unplug.
		if (disconnectReceiver != null) {
			try {
				unregisterReceiver(disconnectReceiver);
			} catch ( Exception ex ) { }
			disconnectReceiver = null;
		}
	}
}
