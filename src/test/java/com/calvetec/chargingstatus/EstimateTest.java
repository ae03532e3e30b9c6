/*
 * Checks the charge-time estimate end to end. A BatteryMonitor learns seconds per percent while
 * charging and saves them to avg1.txt, and a later monitor turns them into hours, minutes and an
 * end time. Other tests drive ChargeTimeEstimator directly on a prepared avg1.txt to pin down the
 * fallback for unknown levels and how a session is merged into the stored means.
 */
package com.calvetec.chargingstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EstimateTest {
	LogWriter log = new LogWriter(Batt.app(), "estimacion.log");

	static void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void track(BatteryMonitor m, int level) {
		Batt.set(level, 1);
		m.readBatteryIntent();
		m.trackLevelChanges();
	}

	BatteryMonitor monitor(int level) {
		Batt.set(level, 1);
		BatteryMonitor m = new BatteryMonitor(Batt.app(), log);
		m.update();
		return m;
	}

	/** avg1.txt with the given "level;count;seconds" lines and 0 samples elsewhere. */
	static void averages(int levels, String... lines) throws Exception {
		StringBuilder file = new StringBuilder();
		// A supplied line replaces the default only when it starts with the level and a semicolon,
		// so "1;" never matches "10;"; with duplicates the last one wins.
		for (int i = 0; i < levels; i++) {
			String line = i + ";0;0";
			for (String l : lines)
				if (l.startsWith(i + ";"))
					line = l;
			file.append(line).append('\n');
		}
		Batt.file("avg1.txt", file.toString());
	}

	@Test
	public void learnsSecondsPerLevelAndEstimatesFromThem() throws Exception {
		Batt.set(41, 1);
		BatteryMonitor m = new BatteryMonitor(Batt.app(), log);
		track(m, 41);
		track(m, 42);
		pass(300);
		track(m, 43);
		// Level 42 lasted from the second tracked change to the third, the 300 s just passed;
		// level 41 is not asserted.
		assertTrue(Batt.read("now.txt").contains("\n42;300\n"));
		pass(360);
		track(m, 44);
		m.saveEstimates();
		// The session's 300 s and 360 s are both stored as 330 s with one sample, 44 has no
		// finished time yet, and saving removes now.txt.
		assertTrue(Batt.read("avg1.txt").contains("\n42;1;330\n43;1;330\n44;0;0\n"));
		assertFalse(Batt.app().getFileStreamPath("now.txt").exists());

		// levels 50..99 each take the mean of the learnt levels: 50 x 330 = 16500 s
		BatteryMonitor next = monitor(50);
		// 16500 s is 4 h (14400 s) plus 2100 s, which is 35 min.
		assertEquals(4, next.getHoursLeft());
		assertEquals(35, next.getMinutesLeft());
		assertEquals(Batt.at(16500, "%k:%M"), next.formatTime(true));
	}

	@Test
	public void basicEstimateCountsDownAndStaysAtFull() {
		// no history: 0.5 x 2000/1000 x 3600 x 1.2 (a binary double) = 4319 s
		BatteryMonitor m = monitor(50);
		// 4319 s is 71 min 59 s, yet the test expects 1 h 12 min, so the minutes are not cut down
		// to 71.
		assertEquals(1, m.getHoursLeft());
		assertEquals(12, m.getMinutesLeft());
		String end = m.formatTime(true);
		assertEquals(Batt.at(4319, "%k:%M"), end);
		pass(600);
		m.update();
		assertEquals(1, m.getHoursLeft());
		assertEquals(2, m.getMinutesLeft());
		assertEquals(end, m.formatTime(true));
		// At 100 % the remaining time and the end time keep their last values.
		Batt.set(100, 1);
		m.update();
		assertEquals(2, m.getMinutesLeft());
		assertEquals(end, m.formatTime(true));
	}

	@Test
	public void settingsChangeTimeFormatAndCapacity() {
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertNotNull(p.findPreference("abrir_automaticamente"));
		assertNotNull(p.findPreference("abrir_modo"));
		((CheckBoxPreference) p.findPreference("formato_hora24")).setChecked(false);
		((EditTextPreference) p.findPreference("battery_capacity")).setText("3000");

		// 0.5 x 3000/1000 x 3600 x 1.2 = 6479 s
		BatteryMonitor m = monitor(50);
		assertEquals(1, m.getHoursLeft());
		assertEquals(48, m.getMinutesLeft());
		MainActivity a = MainActivityTest.start();
		assertTrue(MainActivityTest.text(a, R.id.textViewFin).matches(" ?\\d+:\\d\\d [AP]M"));
	}

	@Test
	public void averageForFallsBackToNeighboursThenOverallMean() throws Exception {
		averages(13, "10;1;100", "12;1;200");
		ChargeTimeEstimator e = new ChargeTimeEstimator(Batt.app(), 1, log);
		// Level 10 has its own sample; 15 lies past the 13-line file and 50 far from any sample,
		// and both get 150, the mean of 100 and 200.
		assertEquals(100, e.averageFor(10));
		assertEquals(150, e.averageFor(15));
		assertEquals(150, e.averageFor(50));
		e.recordCurrent(60, 400);
		// With level 60 at 400, 233 is the integer part of (100 + 200 + 400) / 3.
		assertEquals(233, e.averageFor(50));
		e.recordCurrent(90, 700);
		assertEquals(233, e.averageFor(50));
		// After level 90 gets 700, level 85 gets 350, which is (100 + 200 + 400 + 700) / 4, while
		// level 50 keeps 233.
		assertEquals(350, e.averageFor(85));
		assertEquals(700, e.estimateRemainingSeconds(98));
	}

	@Test
	public void saveSmoothsTheSessionIntoARunningMean() throws Exception {
		averages(26, "25;3;90");
		ChargeTimeEstimator e = new ChargeTimeEstimator(Batt.app(), 1, log);
		e.recordCurrent(20, 1000);
		for (int i = 21; i <= 30; i++)
			e.recordCurrent(i, i == 26 ? 160 : 100);
		e.recordCurrent(31, 40);
		e.saveCurrentTimes();
		e.saveAverages();
		String avg = Batt.read("avg1.txt");
		// 20 is over 1.2 x the session mean, 31 under half of it; 25..27 take their neighbours' mean
		assertTrue(avg, avg.contains("\n20;0;0\n21;1;100\n"));
		// Level 25 merges its session mean of 120 into the 3 stored samples at 90: (3 × 90 + 120)
		// / 4 = 97.5, written as 98 with 4 samples.
		assertTrue(avg, avg.contains("\n24;1;100\n25;4;98\n26;1;120\n27;1;120\n28;1;100\n"));
		assertTrue(avg, avg.contains("\n30;1;100\n31;0;0\n"));
		assertFalse(Batt.app().getFileStreamPath("now.txt").exists());
		e.saveAverages();
		assertEquals(avg, Batt.read("avg1.txt"));

		new ChargeTimeEstimator(Batt.app(), 0, log).saveAverages();
		assertFalse(Batt.app().getFileStreamPath("avg0.txt").exists());
	}
}
