/*
 * Gives the Robolectric tests one place to fake the battery, reach the default settings and read
 * or write the app's private files. set and current feed the battery state the app reads. set also
 * runs the main looper, so registered receivers have handled each broadcast before the test checks
 * anything.
 */
package com.calvetec.chargingstatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/** Test helper: the battery as a sticky ACTION_BATTERY_CHANGED, the settings and the app's files. */
final class Batt {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Scale is fixed at 100, so level is a percentage; plugged 1 and 2 are BatteryManager's AC and
	 * USB.
	 */
	static void set(int level, int plugged) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		idle();
	}

	static void current(int microamps) {
		shadowOf((BatteryManager) app().getSystemService(BatteryManager.class))
				.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microamps);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The time seconds from now, as the app formats it. */
	static String at(int seconds, String format) {
		Time t = new Time();
		t.setToNow();
		// The long multiply keeps large offsets from overflowing int milliseconds.
		t.set(t.toMillis(false) + seconds * 1000L);
		return t.format(format);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void file(String name, String text) throws Exception {
		// Mode 0 is private and replaces any earlier content, so each call writes the whole file.
		try (FileOutputStream out = app().openFileOutput(name, 0)) {
			out.write(text.getBytes());
		}
	}

	static String read(String name) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(app().getFileStreamPath(name).toPath()));
	}
}
