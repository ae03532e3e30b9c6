/*
 * Drives the main screen through Robolectric, with the battery state set by Batt. The tests check
 * the status texts, icon and cards for the charging, unplugged and full states. They also cover
 * the screens and intents behind the buttons and menu, the ad banner and the purchase unlock, and
 * what happens when the charger opens the activity. The static helpers are shared with the other
 * test classes.
 */
package com.calvetec.chargingstatus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetec.chargingstatus.billing.BillingHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setup runs the whole start-up through to a visible activity, so the views hold their first
	 * values.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static Intent started(MainActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static int icon(MainActivity a) {
		// Compares by the resource the battery image was created from, such as
		// R.drawable.battery40.
		return shadowOf(((ImageView) a.findViewById(R.id.imagenBateria)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startsAsLauncher() {
		Batt.set(42, 1);
		MainActivity a = start();
		assertEquals("42%", text(a, R.id.textViewCarga));
		assertEquals(View.VISIBLE, a.findViewById(R.id.segundaTarjeta).getVisibility());
	}

	@Test
	public void chargingShowsCurrentEndTimeAndTimeLeft() throws Exception {
		Batt.current(1500000);
		Batt.set(42, 1);
		MainActivity a = start();
		// PowerProfile gives 1000 mAh here: 0.58 x 1000/1000 x 3600 x 1.2 = 2505 s
		assertEquals("Charger connected (1500 mA)", text(a, R.id.textViewStatus));
		assertEquals("Full charge at", text(a, R.id.textViewLinea1));
		assertEquals(Batt.at(2505, "%k:%M"), text(a, R.id.textViewFin));
		assertEquals("(42 minutes)", text(a, R.id.textViewLinea2));
		assertEquals(View.GONE, a.findViewById(R.id.tarjetaDesconectado).getVisibility());
		assertEquals(R.drawable.battery40, icon(a));
		Intent service = null;
		// The service start may be recorded only after setup returns, so the test polls up to 50
		// times, 20 ms apart.
		for (int i = 0; i < 50 && service == null; i++, Thread.sleep(20))
			service = shadowOf(Batt.app()).getNextStartedService();
		assertEquals(EstimadorService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void unpluggedAndFull() {
		Batt.set(80, 0);
		Batt.prefs().edit().putBoolean("alarma_on", true).commit();
		MainActivity a = start();
		assertEquals("Charger disconnected", text(a, R.id.textViewStatus));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tarjetaDesconectado).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.segundaTarjeta).getVisibility());
		assertEquals(R.drawable.battery80, icon(a));
		// Unplugging turns the charge alarm off.
		Batt.app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Batt.idle();
		assertFalse(Batt.prefs().getBoolean("alarma_on", true));

		// The same activity updates on the new broadcast without being restarted.
		Batt.set(100, 1);
		assertEquals("Charge completed", text(a, R.id.textViewLinea1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.segundaTarjeta).getVisibility());
		assertEquals(R.drawable.battery100, icon(a));
	}

	@Test
	public void buttonsOpenScreens() {
		Batt.set(42, 0);
		MainActivity a = start();
		a.findViewById(R.id.botonAlarma).performClick();
		assertEquals(AlarmActivity.class.getName(), started(a).getComponent().getClassName());
		a.findViewById(R.id.botonIngoSuperior).performClick();
		assertEquals(InfoActivity.class.getName(), started(a).getComponent().getClassName());
		a.findViewById(R.id.botonIngoInferior).performClick();
		assertEquals(InfoActivity.class.getName(), started(a).getComponent().getClassName());
		a.findViewById(R.id.botonOcultar).performClick();
		// The hide button finishes the activity instead of starting another.
		assertTrue(a.isFinishing());
	}

	static RoboMenu menu(MainActivity a) {
		// Filling the menu through onCreateOptionsMenu lets items be looked up and passed to
		// onOptionsItemSelected as the system would.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuEntries() {
		Batt.set(42, 0);
		MainActivity a = start();
		RoboMenu menu = menu(a);
		a.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		assertEquals(PreferencesActivity.class.getName(), started(a).getComponent().getClassName());
		a.onOptionsItemSelected(menu.findItem(R.id.calificar));
		// The store link is started from the application, not the activity, so it is read from the
		// application's shadow.
		Intent rate = shadowOf(Batt.app()).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.calvetec.chargingstatus"), rate.getData());
		a.onOptionsItemSelected(menu.findItem(R.id.action_mail));
		// The mail intent arrives wrapped in the EXTRA_INTENT of the started intent.
		Intent mail = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device: "));
	}

	@Test
	public void buyUnlocksOnlyAPurchase() throws Exception {
		Batt.file("avg1.txt", "0;6;100\n");
		Batt.set(42, 0);
		MainActivity a = start();
		ViewGroup main = a.findViewById(R.id.mainLayout);
		AdView banner = (AdView) main.getChildAt(main.getChildCount() - 1);
		// With 6 samples in avg1.txt, the banner is the last child of the main layout and holds
		// one view.
		assertEquals(1, banner.getChildCount());
		RoboMenu menu = menu(a);
		a.onOptionsItemSelected(menu.findItem(R.id.comprar_version_pro));
		// The purchase flow fails without a recorded purchase, so the buy entry stays.
		assertNotNull(menu.findItem(R.id.comprar_version_pro));

		BillingHelper.recordPurchase("version_pro");
		a.onOptionsItemSelected(menu.findItem(R.id.comprar_version_pro));
		assertNull(menu.findItem(R.id.comprar_version_pro));
		// After a successful purchase, the entry is removed and the banner is emptied in place.
		assertEquals(0, banner.getChildCount());

		// A new activity keeps the unlock: no banner, no buy entry, and notify mode is accepted,
		// setting serviceI.
		MainActivity next = start();
		main = next.findViewById(R.id.mainLayout);
		assertFalse(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
		assertNull(menu(next).findItem(R.id.comprar_version_pro));
		assertTrue(openedByCharger("abrir_notify", true).isFinishing());
		assertTrue(Batt.prefs().getBoolean("serviceI", false));
	}

	@Test
	public void bannerOnlyAfterFiveSamples() throws Exception {
		Batt.file("avg2.txt", "0;5;100\n");
		Batt.set(42, 0);
		ViewGroup main = start().findViewById(R.id.mainLayout);
		// 5 samples in avg2.txt are not enough for the banner, while 6 in avg1.txt were enough
		// earlier.
		assertFalse(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
	}

	static MainActivity openedByCharger(String mode, boolean open) {
		Batt.prefs().edit().putString("abrir_modo", mode).putBoolean("abrir_automaticamente", open).commit();
		Intent i = new Intent(Batt.app(), MainActivity.class).putExtra("com.calvetec.chargingstatus.OnConnect", true);
		// Only create runs, so the activity makes its decision on a charger start in onCreate.
		return Robolectric.buildActivity(MainActivity.class, i).create().get();
	}

	@Test
	public void openedByChargerFollowsSettings() {
		Batt.set(42, 1);
		// With automatic opening off, the activity closes at once.
		assertTrue(openedByCharger("abrir_bloqueo", false).isFinishing());
		MainActivity locked = openedByCharger("abrir_bloqueo", true);
		assertFalse(locked.isFinishing());
		assertTrue((locked.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		// Clearing earlier starts makes the next check see only the notify mode's service.
		shadowOf(Batt.app()).clearStartedServices();
		MainActivity notify = openedByCharger("abrir_notify", true);
		assertTrue(notify.isFinishing());
		assertTrue(Batt.prefs().getBoolean("serviceN", false));
		assertNotNull(shadowOf(Batt.app()).getNextStartedService());
		// free version: the notify mode is put back
		assertEquals("abrir_bloqueo", Batt.prefs().getString("abrir_modo", ""));
	}
}
