/*
 * Runs EstimadorService, the charger-connect handling and the alarm screens under Robolectric. The
 * service keeps a background looper whose loop sleeps between passes. startService waits for that
 * sleep, and wakeUntilStopped interrupts it, so the tests need not wait in real time. Notification
 * 1 is read back through the shadow notification manager, and battery changes come from Batt.set
 * while the service runs.
 */
package com.calvetec.chargingstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	ShadowNotificationManager notifications = shadowOf((NotificationManager) Batt.app().getSystemService(NotificationManager.class));

	String text() {
		Notification n = notifications.getNotification(1);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	ServiceController<EstimadorService> controller;
	EstimadorService service;
	Thread loop;

	/**
	 * Starts the service while charging and waits until its loop waits between passes. Its thread is
	 * held until the start command returns: here the sticky battery intent reaches the receiver on
	 * that thread at once, on a device later on the main thread.
	 */
	void startService(boolean notify) throws Exception {
		Batt.prefs().edit().putBoolean("serviceN", notify).commit();
		ServiceController<EstimadorService> c = controller = Robolectric.buildService(EstimadorService.class).create();
		// The looper is private, so it is read by reflection to reach the service's thread.
		Field looper = EstimadorService.class.getDeclaredField("servicioLooper");
		looper.setAccessible(true);
		Looper l = (Looper) looper.get(c.get());
		CountDownLatch started = new CountDownLatch(1);
		// This runnable blocks the looper thread on the latch until the start command has
		// returned.
		new Handler(l).post(() -> {
			try {
				started.await();
			} catch (InterruptedException e) {
			}
		});
		service = c.startCommand(0, 1).get();
		started.countDown();
		loop = l.getThread();
		// TIMED_WAITING marks the loop sleeping between passes; the wait is bounded at 1000 × 5
		// ms.
		for (int i = 0; i < 1000 && loop.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(5);
		assertEquals(Thread.State.TIMED_WAITING, loop.getState());
		// Runs the main looper, so work posted there by the service start is done before the test
		// looks.
		Batt.idle();
	}

	/** Wakes the loop instead of waiting 60 s and 30 s, until the service stops. */
	void wakeUntilStopped() throws Exception {
		// Each interrupt cuts one wait short; up to 200 tries, 20 ms apart, are allowed for the
		// service to stop itself.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++, Thread.sleep(20))
			loop.interrupt();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void chargerConnectFollowsSettings() {
		Intent connected = new Intent(Intent.ACTION_POWER_CONNECTED);
		Batt.app().sendBroadcast(connected);
		Batt.idle();
		Intent open = shadowOf(Batt.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// With the settings untouched, a connect opens the main screen, marked as a charger start.
		assertTrue(open.getBooleanExtra("com.calvetec.chargingstatus.OnConnect", false));

		Batt.prefs().edit().putString("abrir_modo", "abrir_notify").commit();
		Batt.app().sendBroadcast(connected);
		Batt.idle();
		// In notify mode, both service flags are set and the service is started.
		assertTrue(Batt.prefs().getBoolean("serviceN", false) && Batt.prefs().getBoolean("serviceI", false));
		assertEquals(EstimadorService.class.getName(), shadowOf(Batt.app()).getNextStartedService().getComponent().getClassName());

		Batt.prefs().edit().putBoolean("abrir_automaticamente", false).commit();
		Batt.app().sendBroadcast(connected);
		Batt.idle();
		// With automatic opening off, a connect starts neither.
		assertNull(shadowOf(Batt.app()).getNextStartedActivity());
		assertNull(shadowOf(Batt.app()).getNextStartedService());
	}

	@Test
	public void notificationFollowsChargeUntilItEnds() throws Exception {
		Batt.current(1500000);
		Batt.set(42, 1);
		Batt.prefs().edit().putBoolean("alarma_on", true).putString("alarma_level", "90").commit();
		startService(true);
		// no history, capacity unset (2000), AC: 0.58 x 2000/1000 x 3600 x 1.2 = 5011 s
		assertEquals("Full charge at  " + Batt.at(5011, "%k:%M") + " (1500 mA)", text());
		assertTrue((notifications.getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Batt.prefs().edit().putBoolean("formato_hora24", false).commit();
		Batt.set(60, 1);
		// The time-format setting takes effect on the next battery change, without restarting the
		// service.
		assertTrue(text(), text().matches("Full charge at  .*\\d:\\d\\d [AP]M \\(1500 mA\\)"));

		Batt.set(61, 0);
		// Unplugging switches the text to completed, with the current time in 12-hour form,
		// although the alarm level of 90 was never reached.
		assertEquals("Charge completed  " + Batt.at(0, "%l:%M %p"), text());
		wakeUntilStopped();
		assertNull(notifications.getNotification(1));
		assertFalse(Batt.prefs().getBoolean("alarma_on", true));
		// Stopping cancels the notification, turns the alarm off and saves the learnt averages.
		assertTrue(Batt.app().getFileStreamPath("avg1.txt").exists());
	}

	@Test
	public void serviceStopsWithoutCharger() {
		Batt.set(42, 0);
		Batt.prefs().edit().putBoolean("serviceN", true).commit();
		Batt.app().getSystemService(NotificationManager.class).notify(1, new Notification());
		EstimadorService s = Robolectric.buildService(EstimadorService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(s).isStoppedBySelf());
		// With no charger, the start command stops the service at once and cancels notification 1,
		// which was posted beforehand.
		assertNull(notifications.getNotification(1));
	}

	@Test
	public void alarmFiresOnceAtItsLevel() throws Exception {
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
		// The alarm screen edits the same settings the service reads: alarma_on, alarma_level and
		// alarma_ringtone.
		assertNotNull(alarm.findPreference("alarma_ringtone"));
		((CheckBoxPreference) alarm.findPreference("alarma_on")).setChecked(true);
		((EditTextPreference) alarm.findPreference("alarma_level")).setText("43");

		Batt.set(42, 1);
		startService(false);
		// notifications off: the loop keeps the service until the charge ends
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf(Batt.app()).getNextStartedActivity());
		Batt.set(43, 1);
		// Reaching the level turns the alarm off and opens the popup; a repeated 43 opens nothing
		// more.
		assertFalse(Batt.prefs().getBoolean("alarma_on", true));
		assertEquals(PopupAlarmActivity.class.getName(), shadowOf(Batt.app()).getNextStartedActivity().getComponent().getClassName());
		Batt.set(43, 1);
		assertNull(shadowOf(Batt.app()).getNextStartedActivity());
		controller.destroy(); // stopped by the system while charging
		// Destroying the service unregisters its disconnect receiver while its loop thread is
		// still running.
		assertFalse(shadowOf(Batt.app()).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
		Batt.set(43, 0);
		wakeUntilStopped();
		loop.join(5000);
		// Once the charge ends, the loop thread finishes within the 5 s join.
		assertFalse(loop.isAlive());
	}

	@Test
	public void popupShowsLevelRingsAndClosesOnUnplug() {
		// Gives every media source a 60 s length, so the ringtone counts as playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Batt.app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Batt.prefs().edit().putBoolean("alarma_on", true).putString("alarma_level", "80")
				.putString("alarma_ringtone", "file:///alarm.ogg").commit();
		ActivityController<PopupAlarmActivity> c = Robolectric.buildActivity(PopupAlarmActivity.class).setup();
		PopupAlarmActivity p = c.get();
		// The level shown comes from alarma_level, not from a battery broadcast.
		assertEquals("Charge completed 80%", ((TextView) p.findViewById(R.id.textViewAlarma)).getText().toString());
		int flags = p.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 && (flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertFalse(Batt.prefs().getBoolean("alarma_on", true));
		assertTrue(p.alarmRingtone.isPlaying());
		Batt.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Batt.idle();
		assertTrue(p.isFinishing());
		// Pausing and stopping the activity stops the ringtone.
		c.pause().stop();
		assertFalse(p.alarmRingtone.isPlaying());
	}
}
