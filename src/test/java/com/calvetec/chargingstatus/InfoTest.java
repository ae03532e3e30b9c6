/*
 * Checks the battery details screen and the low-level current reader. One test publishes a full
 * battery intent and reads each detail view back. Another shows that the power-usage button starts
 * an activity only once the system can resolve one. The reader test writes current files into a
 * temporary folder and checks the parsing, the zero result for unusable sources and the search of
 * a directory tree.
 */
package com.calvetec.chargingstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsBatteryDetails() {
		// The current is in microamps, so -1500000 is shown as -1500 mA.
		Batt.current(-1500000);
		Batt.prefs().edit().putString("battery_capacity", "2999.7").commit();
		Batt.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_PLUGGED, 2)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_COLD)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 305).putExtra(BatteryManager.EXTRA_VOLTAGE, 4215));
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		String[] shown = new String[7];
		int[] ids = { R.id.textViewStatus, R.id.textViewCapacidad, R.id.textViewTecnologia, R.id.textViewSalud,
				R.id.textViewTemperatura, R.id.textViewTension, R.id.textViewCargador };
		for (int i = 0; i < ids.length; i++)
			shown[i] = MainActivityTest.text(a, ids[i]);
		// The capacity loses its fraction, a temperature of 305 tenths of a degree becomes 30.5 C,
		// 4215 mV is rounded to 4.22 V, and plugged 2 is USB.
		assertArrayEquals(new String[] { "Charger connected (-1500 mA)", "2999 mA", "Li-ion", "Cold", "30.5 C", "4.22 V", "USB" }, shown);

		Batt.set(100, 1);
		a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		// At 100 % the status shows no current, and plugged 1 is AC.
		assertEquals("Charger connected", MainActivityTest.text(a, R.id.textViewStatus));
		assertEquals("AC", MainActivityTest.text(a, R.id.textViewCargador));
	}

	@Test
	public void usageButtonOnlyWhenResolved() {
		Batt.set(42, 0);
		InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("Charger disconnected", MainActivityTest.text(a, R.id.textViewStatus));
		a.findViewById(R.id.botonUsoBateria).performClick();
		// Without an activity that resolves ACTION_POWER_USAGE_SUMMARY, the click starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "PowerUsageSummary";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), info);
		a.findViewById(R.id.botonUsoBateria).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(a).getNextStartedActivity().getAction());
	}

	String file(String name, String text) throws Exception {
		File f = new File(folder.getRoot(), name);
		// Creates any parent folders, so nested paths such as ps/b/c can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	@Test
	public void readerReadsCurrentFiles() throws Exception {
		Batt.set(42, 1);
		BatteryCurrentReader r = new BatteryCurrentReader(1);
		// -1250000 comes out as 1250 and -850 as 850; the sign is dropped either way.
		assertEquals(1250, r.readCurrent(r.new CurrentSource(file("t1", "-1250000\n"), false, 1)));
		assertEquals(850, r.readCurrent(r.new CurrentSource(file("t1b", "-850"), false, 1)));
		// With the second argument true, the 420 is taken from the I_MBAT line among the file's
		// other lines.
		assertEquals(420, r.readCurrent(r.new CurrentSource(file("t2", "vbat: 4100\nI_MBAT: -420\nT: 30\n"), true, 2)));
		// A zero value, a directory, a missing file and a null source all give 0.
		assertEquals(0, r.readCurrent(r.new CurrentSource(file("zero", "0"), false, 1)));
		assertEquals(0, r.readCurrent(r.new CurrentSource(folder.getRoot().getPath(), false, 1)));
		assertEquals(0, r.readCurrent(r.new CurrentSource(folder.getRoot() + "/none", false, 2)));
		assertEquals(0, r.readCurrent(null));

		file("ps/a/current_now", "0");
		String found = file("ps/b/c/current_now", "-1250000");
		file("ps/b/voltage_now", "4000000");
		// Clearing the source first makes the assertion depend on the search alone, which skips
		// the current_now holding 0 and ignores voltage_now.
		r.source = null;
		r.searchForCurrentFile(folder.getRoot() + "/ps");
		assertEquals(found, r.source.path);
		assertEquals(1250, r.readCurrent(r.source));
	}
}
