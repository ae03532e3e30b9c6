/*
 * Checks the app's log file and the rate-this-app prompt. Lines from every LogWriter on
 * estimacion.log are appended, each after a timestamp. The prompt tests move the saved threshold
 * proximaPregunta and click the prompt's buttons by their position in its layout.
 */
package com.calvetec.chargingstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogAndRatingTest {
	@Test
	public void logLinesAreAppendedWithTheirTime() throws Exception {
		Batt.set(42, 0);
		MainActivityTest.start();
		new LogWriter(Batt.app(), "estimacion.log").writeLine("second writer");
		String log = Batt.read("estimacion.log");
		// The pattern asks for both lines in order, so the second writer appends instead of
		// replacing.
		assertTrue(log, log.matches("(?s)\\d{8}T\\d{6}Z?:  - onCreate\n.*\\d{8}T\\d{6}Z?:  - second writer\n"));
	}

	/** Starts the main screen once the threshold is reached; clicks button index of the prompt. */
	static Dialog answer(int index) {
		Batt.prefs().edit().putInt("proximaPregunta", 20).commit();
		MainActivity a = MainActivityTest.start();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index).performClick();
		assertFalse(d.isShowing());
		return d;
	}

	@Test
	public void ratingPromptAnswers() throws Exception {
		Batt.file("avg1.txt", "0;20;100\n");
		Batt.set(42, 0);
		MainActivityTest.start();
		assertNull(ShadowDialog.getLatestDialog());
		int next = Batt.prefs().getInt("proximaPregunta", 0);
		// Without a prompt, the threshold moves ahead to between 22 and 33.
		assertTrue(next >= 22 && next <= 33);

		// Button 2 only postpones the prompt; button 3 sets noCalificar.
		answer(2);
		assertFalse(Batt.prefs().getBoolean("noCalificar", false));
		assertTrue(Batt.prefs().getInt("proximaPregunta", 0) >= 22);
		answer(3);
		assertTrue(Batt.prefs().getBoolean("noCalificar", false));
		Batt.prefs().edit().putBoolean("noCalificar", false).commit();
		Dialog rated = answer(1);
		assertTrue(Batt.prefs().getBoolean("noCalificar", false));
		assertEquals(Uri.parse("market://details?id=com.calvetec.chargingstatus"), shadowOf(Batt.app()).getNextStartedActivity().getData());

		Batt.prefs().edit().putInt("proximaPregunta", 20).commit();
		MainActivityTest.start();
		// After rating, a threshold that is met again shows no new prompt: the latest dialog is
		// still the answered one.
		assertSame(rated, ShadowDialog.getLatestDialog());
	}
}
