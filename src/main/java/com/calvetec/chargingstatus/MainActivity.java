/*
 * Shows the battery's charge level, charging state, current and estimated finish time, and starts
 * EstimadorService while charging. Battery values come from BatteryMonitor. updateUi runs in
 * onStart and then on each broadcast to a receiver that exists only between onResume and onPause,
 * and it switches between the charging and disconnected cards. Pro status is kept as an encoded
 * integer in shared preferences, read in onCreate and confirmed by the billing inventory query. It
 * decides whether a banner ad loads and which info flag startEstimator writes. onStop restarts the
 * service with the notify flag off when the device is unplugged or full.
 */
package com.calvetec.chargingstatus;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetec.chargingstatus.billing.BillingHelper;
import com.calvetec.chargingstatus.billing.BillingResult;
import com.calvetec.chargingstatus.billing.Inventory;
import com.calvetec.chargingstatus.billing.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

	private Intent serviceIntent = null;
	/**
	 * Largest charge value found by getAvg; 0 means nothing was found yet, so the files are read
	 * again on the next call.
	 */
	private int cachedAverage = 0;
	/**
	 * Drawable last set on batteryImage, so updateBatteryIcon only touches the view when the level
	 * bucket changes.
	 */
	private int batteryIconRes = R.drawable.battery0;

	private BatteryMonitor battery;
	private LogWriter logger;
	private AdView adView = null;
	/**
	 * Set by checkProStatus from preferences and by unlockProVersion after a purchase; it gates
	 * ads and is passed to the service as its info flag.
	 */
	private boolean proVersion = false;
	/**
	 * Pieces of the billing public key, used only by setupBilling.
	 */
	private String encodedKeyPart1 = "BAQADIwedzNeXrshCGGc8YvGoK9u4tF6256F2qUvWnnERCAUpi51Vjh9ITDOtl5zQSTItRGoc1s";
	private String encodedKeyPart2 = "OgzE0CD3ZmMLWTgCdS7wC3kVWQrlwWoKwxg7p7v392USJbfs1PwnqcOaDz1AEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
	private String encodedKeyPart3 = "klVNkYp/DWaCIzMFxPLYiNtyO+Fl3fJvzZ1OanKqpGXn7liS3FVSZoue";
	private String encodedKeyPart4 = "T+zFUMcOC9+r73hErq230s3xT3WFlcDf52e8BLezfxyZKkYF22oNZBHrxvhqsARjWMWEt0UCtj9q0qhFoA4PE8I3Dwpf0SoniDhsSxNmo/NDfZQ66PqH7e3UsVr98u+2hVL2C82oQZ2gAXRjp64KX0t4H3UelY";
	/**
	 * Returns the characters of source in reverse order, e.g. "abc" becomes "cba".
	 */
	private String reverse(String source) {
	   int i, len = source.length();
	   StringBuilder dest = new StringBuilder(len);

	   for (i = (len - 1); i >= 0; i--)
	    	dest.append(source.charAt(i));
	   return dest.toString();
	}

	// actualiza la gui con el estado de la bateria
	private void updateUi() {
		// Refreshes the monitor first so the reads below use current values.
		battery.update();
		chargeText.setText(battery.getBatteryLevel() + "%");
		if (battery.isCharging()) {
			// One reader is made per charging session for the plug type and rebuilt if its source
			// is null; it is dropped when unplugged.
			if (currentReader == null || currentReader.source == null) {
				currentReader = new BatteryCurrentReader(battery.getPlugType());
			}
			String chargeCurrent = "";
			int milliamps = currentReader.readCurrent(currentReader.source);
			// A reading of 0 falls back to the monitor's current value; the figure is shown only
			// when it is nonzero and the battery is not full.
			if (milliamps == 0) {
				milliamps = battery.getCurrentNow();
			}
			if(milliamps != 0 && battery.getBatteryLevel() != 100)
				chargeCurrent = " (" + milliamps + " mA)";

			statusText.setText(getString(R.string.conectado) + chargeCurrent);
		}
		else {
			statusText.setText(getString(R.string.desconectado));
			line1Text.setText(" ");
			finText.setText(" ");
			line2Text.setText(" ");
			currentReader = null;
		}
		// Charging below 100 with an estimate shows the finish time and time left; 100 shows the
		// finished text; unplugged shows the disconnected card. Charging without an estimate
		// matches none of these, so the cards stay as they were.
		if (battery.getEstimatedFullTime() != null && battery.getBatteryLevel() != 100 && battery.isCharging()) {
			logger.writeLine("updateActivity " + battery.getBatteryLevel() + " " + battery.formatTime(true));
			// primera linea del card
			line1Text.setText(getString(R.string.fin));
			// formato_hora24 selects 24-hour display and defaults to true.
			finText.setText(battery.formatTime(preferences.getBoolean("formato_hora24", true)));
			// segunda linea del card
			String timeLeftString = "";
			int hLeft = battery.getHoursLeft();
			int mLeft = battery.getMinutesLeft();
			// comienzo a armar el string de tiempo
			if (hLeft > 0 || mLeft > 0) {
				// With 1 h and 5 min left this builds "(1 <hora> <y> 5 <minutos>)"; with 0 h and 0
				// min the line stays empty.
				timeLeftString = "(";

				if (hLeft == 1)
					timeLeftString += hLeft + " " + getString(R.string.hora); //horas restantes
				else if (hLeft > 1)
					timeLeftString += hLeft + " " + getString(R.string.horas);

				if (hLeft > 0 && mLeft > 0)
					timeLeftString += " " + getString(R.string.y) + " "; //y

				if (mLeft == 1)
					timeLeftString += mLeft + " " + getString(R.string.minuto); //minutos restantes
				else if (mLeft > 1)
					timeLeftString += mLeft + " " + getString(R.string.minutos);

				timeLeftString += ")";
			}
	
			line2Text.setText(timeLeftString);

			// The intent is set here on the UI thread before the thread starts, so later refreshes
			// skip this block, and startEstimator reuses the same intent.
			if (serviceIntent == null) {
				logger.writeLine("Inicio el servicio desde el updateActivity");
				serviceIntent = new Intent(getApplicationContext(), EstimadorService.class);

				// Execute in a new thread
				Thread thread = new Thread(new Runnable(){
				    @Override
				    public void run() {
				        // Turns the notification on and passes pro status as the info flag.
				        startEstimator(true, proVersion);
				    }
				});
				thread.start();
			}
			disconnectedCard.setVisibility(View.GONE);
			chargingCard.setVisibility(View.VISIBLE);
		}
		else if (battery.getBatteryLevel() == 100) {
			line1Text.setText(getString(R.string.finalizado)); //Completo
			line2Text.setText(" ");
			if (battery.getEstimatedFullTime() != null) {
				finText.setText(battery.formatTime(preferences.getBoolean("formato_hora24", true)));
			}
			disconnectedCard.setVisibility(View.GONE);
			chargingCard.setVisibility(View.VISIBLE);
		}
		else if (!battery.isCharging()) {
			// Cleared so the service is started again on the next charging session.
			this.serviceIntent = null;
			chargingCard.setVisibility(View.GONE);
			disconnectedCard.setVisibility(View.VISIBLE);
		}
		updateBatteryIcon();
	}
	// leo el archivo y obtengo un promedio de carga y lo retorno
	private int getAvg() {
		// Reads up to 100 lines of avg1.txt and keeps the largest second ;-separated field;
		// avg2.txt is read the same way only if that gives 0. E.g. lines "x;40" and "y;55" give
		// 55. A missing line, field or bad number counts as 0, and a missing file gives 0.
		if (cachedAverage > 0) {
			return cachedAverage;
		}
		
		int avg1 = 0;
		int avg2 = 0;
		try {
			String str; int charge; int maxAvg1 = 0;
			BufferedReader input = new BufferedReader( new InputStreamReader(openFileInput("avg1.txt") ) );
			for (int i=0; i<100; i++) {
				// obtengo el valor de carga del archivo (segundo campo)
				try{
			    	str = input.readLine();
				    StringTokenizer token = new StringTokenizer(str, ";");
				    // Skips the first field.
				    token.nextToken();
				    charge = Integer.parseInt(token.nextToken());					
			    }
			    catch (Exception e){
			    	charge = 0;
			    }
				if (charge > maxAvg1) maxAvg1 = charge;			
			}
			avg1 = maxAvg1;
	        input.close();
		}  catch(IOException ioe ) {
			avg1 = 0;
		}
		
		// si el primer archivo no tiene datos, uso el segundo
   		if (avg1 == 0) {
			try {
				// abro el archivo interno
				String str; int charge; int maxAvg2 = 0;
				BufferedReader input = new BufferedReader( new InputStreamReader(openFileInput("avg2.txt") ) );
				// leo y obtengo el maximo
				for (int i=0; i<100; i++) {
					// obtengo el valor de carga del archivo (segundo campo)
					try{
				    	str = input.readLine();
					    StringTokenizer token = new StringTokenizer(str, ";");
					    token.nextToken();
					    charge = Integer.parseInt(token.nextToken());					
				    }
				    catch (Exception e){
				    	charge = 0;
				    }
					if (charge > maxAvg2) maxAvg2 = charge;			
				}
				avg2 = maxAvg2;
		        input.close();
			}  catch(IOException ioe ) {
				avg2 = 0;
			}
		}
		
		// retorno el valor que sea mayor		
		cachedAverage = (avg1>avg2) ? avg1 : avg2;
		return cachedAverage;
	}

	private LinearLayout chargingCard;
	private LinearLayout disconnectedCard;
	private LinearLayout topButton;
	private LinearLayout bottomButton;
	private TextView chargeText;
	private TextView statusText;
	private TextView finText;
	private TextView line1Text;
	private TextView line2Text;
	private ImageView batteryImage;
	private PlusOneButton plusOneButton;

	private BroadcastReceiver batteryReceiver;
	BillingHelper.InventoryListener purchaseListener;
	
	private SharedPreferences preferences;
	private BillingHelper billingHelper;

	/**
	 * Runs only when the activity was opened by the charger-connect broadcast. With auto-open off
	 * the screen closes; lock mode shows it over the lock screen; notify mode starts the service
	 * and closes.
	 */
	private void applyOpenBehavior() {
		if (!preferences.getBoolean("abrir_automaticamente", true)) {
			finish();
		} else if (preferences.getString("abrir_modo", "abrir_bloqueo").equals(
				"abrir_bloqueo")) {
			// abrir bloqueo: dejar la app frente a la locker screen
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else if (preferences.getString("abrir_modo", "abrir_bloqueo").equals(
				"abrir_notify")) {
			startEstimator(true, proVersion);
			finish();
		}
	}

	/**
	 * The flag is set before storeProId so the stored id encodes pro, and before startEstimator so
	 * a running service gets the info flag on.
	 */
	private void unlockProVersion() {
		proVersion = true;
		storeProId();
		if (optionsMenu != null) {
			optionsMenu.removeItem(R.id.comprar_version_pro);
		}
		if (adView != null) { 
			adView.removeAllViews(); 
		}
		// Billing is not needed once pro, so the helper is released and nulled.
		if (proVersion && billingHelper != null) { 
			billingHelper.dispose();
			billingHelper = null;
		}
		if (serviceIntent != null) {
			startEstimator(true, proVersion);
		}
	}

	// el id guardado codifica si la version pro esta activa
	private void checkProStatus() {
		// Decodes the id written by storeProId. Trace: 154130 gives idPart1 15, idControl 0 + 150
		// = 150, idDifference 413 - 150 = 263, so pro. The default 100000 gives -100, and an id
		// stored for a free user gives 347.
		int storedId = preferences.getInt("id", 100000);
		int idPart1 = storedId / 10000;
		int idControl = storedId - storedId / 10 * 10 + idPart1 * 10;
		int idDifference = (storedId - (idPart1 * 10000)) / 10 - idControl;
	
		if (idDifference == 263) {
			proVersion = true;
		}
		else {
			proVersion = false;
		}
	}

	private void storeProId() {
		Random generator = new Random();
		// Picks random in 101..601 and stores (random + offset) * 10 + (random / 10) * 10000 +
		// random % 10, with offset 263 for pro and 347 otherwise; e.g. random 150 as pro gives
		// 4130 + 150000 + 0 = 154130.
		int random = generator.nextInt(501) + 101;
		int idPart1 = random / 10;
		int idPart2 = random - idPart1 * 10;
		int idNumber;
		if (proVersion) {
			random += 263;
			idNumber = random * 10 + idPart1 * 10000 + idPart2;
		} else {
			random += 347;
			idNumber = random * 10 + idPart1 * 10000 + idPart2;
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("id", idNumber);
		editor.commit();
	}

	private void setupBilling() {
	 	// Each piece is reversed, and the pieces are joined in the order 2, 4, 3, 1.
	 	String base64EncodedPublicKey = reverse(encodedKeyPart2) + reverse(encodedKeyPart4) + reverse(encodedKeyPart3) + reverse(encodedKeyPart1);

	 	billingHelper = new BillingHelper(getApplicationContext(), base64EncodedPublicKey);
	 	// Exceptions from startSetup are ignored, and a failed setup leaves the inventory
	 	// unqueried.
	 	try {
		 	billingHelper.startSetup( 
		 	new BillingHelper.SetupListener() {
		 	      public void onIabSetupFinished(BillingResult result) {

		 	          if (result.isSuccess()) {
		 	              List<String> additionalSkuList = new ArrayList<String>();
		 	              additionalSkuList.add("version_pro");
		 	              BillingHelper.PurchaseListener mGotSkuDetailsListener = new BillingHelper.PurchaseListener() {
		 	            	  // We call queryInventory automatically on start
		 	            	  @Override
		 	            	  public void onQueryInventoryFinished(BillingResult result,
		 	              Inventory inventory) {
		 	            		if (result.isFailure()) {
		 	              			return;
		 	            		}
		 	            		// A recorded purchase unlocks pro even when the stored id said
		 	            		// free.
		 	            		boolean storeProVersion = inventory.hasPurchase("version_pro");
		 	            	  	if ((storeProVersion == true) && (!proVersion)) {
		 	            			unlockProVersion();
		 	            		} else if ((storeProVersion == false) && (proVersion)) {

		 	            		}
		 	            		if (proVersion) {
		 	            			if (optionsMenu != null)
		 	            				optionsMenu.removeItem(R.id.comprar_version_pro);
		 	            		} else {
		 	            			// Free users get the banner here; loadAd returns early if one
		 	            			// exists or the stored charge value is 5 or less.
		 	            			loadAd();
		 	            		}
		 	            		// Changes the open mode only for free users.
		 	            		resetOpenMode(); 
		 	            		if (proVersion && billingHelper != null) { 
		 	            			// Cerramos el servicio de Google Billing ya que no lo vamos a usar
		 	            			billingHelper.dispose();
		 	            			billingHelper = null;
		 	            		}
		 	            	  }
		 	              };
		 	              billingHelper.queryInventoryAsync(mGotSkuDetailsListener);
		 	          }
		 	      }					
		 	});	
	 	} catch (Exception exc) { }
	}

	/**
	 * Free users may not keep the notify open mode; it is rewritten to lock mode.
	 */
	private void resetOpenMode() {
		// forzar modo bloqueo para freemium
		if ((!proVersion) && (preferences.getString("abrir_modo", "").equals("abrir_notify"))) {
			// guardar
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("abrir_modo", "abrir_bloqueo");
			editor.commit();
		}
	}
	
	public void openSettings(MenuItem item) {

		Intent i = new Intent(this, PreferencesActivity.class);
		startActivity(i);
	}
	
 	/**
 	 * Both flags are committed synchronously, so they are stored before startService is called.
 	 * This runs on the UI thread and also on the background thread started in updateUi.
 	 */
 	public void startEstimator(boolean enableNotify,boolean enableInfo) {
		logger.writeLine("invocarServicio");
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("serviceN", enableNotify);
		editor.putBoolean("serviceI", enableInfo);
		editor.commit();

		if (serviceIntent == null) {
			serviceIntent = new Intent(getApplicationContext(), EstimadorService.class);
		}

		startService(serviceIntent);
	}
	
	public void buyProVersion(MenuItem item) {
	 	// A successful version_pro purchase unlocks pro at once; failures leave state as it was.
	 	purchaseListener = new BillingHelper.InventoryListener() {
	 	    public void onIabPurchaseFinished(BillingResult result, Purchase purchase) 
	 	    {
	 	        if (result.isSuccess()) {
	 	            if (purchase.getSku().equals("version_pro")) {
	 	                unlockProVersion();
	 	            }
	 	        }
	 	    }
	 	};
	 	// Uses request code 1, and the result returns through onActivityResult to the helper.
	 	billingHelper.launchPurchaseFlow(this, "version_pro", 1, purchaseListener);
	}

	public void rateApp(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calvetec.chargingstatus"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);		
	}
	
	public void clickAlarm(View v) {
		Intent i = new Intent(this, AlarmActivity.class);
		startActivity(i);
	}

	public void clickOcultar(View v) {
		finish();
	}

	public void sendFeedbackEmail(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:feedback@app.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Charging Status");
		intent.putExtra(Intent.EXTRA_TEXT, "Device: " + Build.BRAND.toUpperCase(Locale.getDefault()) + " " + Build.MODEL + "\nOS Version: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
		startActivity(Intent.createChooser(intent, "Email "));
	}

	void updateBatteryIcon() {
		// Level buckets: 90+ full, 75+ battery80, 50+ battery60, 25+ battery40, 10+ battery20,
		// below 10 empty; e.g. 80 picks battery80.
		int currentPercentage = battery.getBatteryLevel();
		int newIcon = R.drawable.battery0;
		if (currentPercentage >= 90) {
			newIcon = R.drawable.battery100;
		} else if (currentPercentage >= 75) {
			newIcon = R.drawable.battery80;
		} else if (currentPercentage >= 50) {
			newIcon = R.drawable.battery60;	
		} else if (currentPercentage >= 25) {
			newIcon = R.drawable.battery40;
		} else if (currentPercentage >= 10) {
			newIcon = R.drawable.battery20;
		}
		if (newIcon != this.batteryIconRes) {
			batteryImage.setImageResource(newIcon);
			this.batteryIconRes = newIcon;
		}
	}

    /** Load a banner ad. */
    public void loadAd() {
    	// At most one banner is made per activity; unlockProVersion clears its views but keeps the
    	// reference, so no new one is created.
    	if (adView != null) {
    		return; 
    	}
    	int avg = getAvg();
	   	if (avg <= 5) { // only show ads when the battery average is over 5
	   		return;
	   	}

	   	adView = new AdView(this);
	   	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	   	adView.setAdSize(AdSize.BANNER);

	   	// inserto la vista de googleads en el final de la vista
	   	LinearLayout layout = findViewById(R.id.mainLayout);
	   	// Added as the last child of mainLayout.
	   	layout.addView(adView, layout.getChildCount());

	   	// pido publicidad
	   	AdRequest adRequest = new AdRequest.Builder().build();
	   	adView.loadAd(adRequest);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Pass on the activity result to the helper for handling
		if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	private Menu optionsMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before loadAd, which looks up mainLayout.
		setContentView(R.layout.activity_main);
		// The logger is created first because applyOpenBehavior and startEstimator write to it.
		logger = new LogWriter(this, "estimacion.log");
		logger.writeLine("onCreate");
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Pro status must be known before the open behavior and ad decision below.
		checkProStatus();
		// apertura automatica
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean("com.calvetec.chargingstatus.OnConnect", false)) { 
				// applyOpenBehavior may call finish(), yet the rest of onCreate still runs.
				applyOpenBehavior();
			}
		}
		if (!proVersion) {
			loadAd();	
		}
		
		setupBilling();
		
		battery = new BatteryMonitor(this, logger);
			
		chargingCard = findViewById(R.id.segundaTarjeta);
		disconnectedCard = findViewById(R.id.tarjetaDesconectado);
		topButton = findViewById(R.id.botonIngoSuperior);
		bottomButton = findViewById(R.id.botonIngoInferior);
		chargeText = findViewById(R.id.textViewCarga);
		statusText = findViewById(R.id.textViewStatus);
		finText = findViewById(R.id.textViewFin);
		line1Text = findViewById(R.id.textViewLinea1);
		line2Text = findViewById(R.id.textViewLinea2);
		batteryImage = findViewById(R.id.imagenBateria);
		plusOneButton = findViewById(R.id.plus_one_button);

		try {
		    // Reads the battery capacity from the hidden PowerProfile class by reflection. A value
		    // of 0 is not stored, and on any failure the trace is printed and the stored capacity
		    // is left as it was.
		    Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
	
		    Object powerProfileInstance = powerProfile.getConstructor(Context.class).newInstance(this);
	
		    double power = (Double) powerProfile
		        .getMethod("getAveragePower", String.class)
		        .invoke(powerProfileInstance, "battery.capacity");
	
		    if (power != 0) {
				preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("battery_capacity", String.valueOf(power));
		    	editor.commit();
		    }
		    
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// getAvg also fills the cache here when its result is above 0, so later loadAd calls skip
		// the file reads.
		RatingPrompt.maybeShowRatingPrompt(this, proVersion, getAvg());

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so unlockProVersion and the billing callback can remove the buy item once the menu
		// exists.
		optionsMenu = menu;
		
		if (proVersion) {
			menu.removeItem(R.id.comprar_version_pro);
		}

		return true;

	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.writeLine("onDestroy");
		if (adView != null) {
			adView.destroy();
		}						
	}
	
	@Override
	public void onPause() {
		super.onPause();
		logger.writeLine("onPause");	
		if (adView != null) {
			adView.pause();
		}
		// Unregistered and nulled so onResume registers a fresh receiver; errors on unregister are
		// ignored.
		if (batteryReceiver != null) {
			logger.writeLine("unregisterReceiver(actionBatteryChanged)");
			try {
				unregisterReceiver(this.batteryReceiver);
			} catch( Exception ie ) { }
			this.batteryReceiver = null;
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		logger.writeLine("onRestart");
		// reseteo el modo de apertura para freemium
		resetOpenMode();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logger.writeLine("onResume");
		if (adView != null) {
			adView.resume();
		}
		// Registro un receiver para actualizar la UI cuando algo nuevo pase
		if (batteryReceiver == null) {
			// Register a broadcast receiver
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					logger.writeLine("onReceive - " + intent.getAction());
					// Every received action refreshes the UI.
					MainActivity.this.updateUi();		
					logger.writeLine("Fin - " + intent.getAction());
					
					// si se desconectó el cargador y la alarma estaba activa, desactivarla
					if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) {
						// Unplugging switches off a pending charge alarm.
						if (preferences.getBoolean("alarma_on", false)) { 
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("alarma_on", false);
							editor.commit();
						}				
					}
				}
			};
			// BATTERY_CHANGED is sticky, so registering also delivers the current state at once;
			// TIME_TICK refreshes the times every minute.
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.BATTERY_CHANGED");
			filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
			filter.addAction("android.intent.action.TIME_TICK");
			
			registerReceiver(this.batteryReceiver, filter);
		}		

		// Shows this screen over the lock screen and turns the display on each time it resumes.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);	

		// refresheo el boton +1
		plusOneButton.initialize("https://play.google.com/store/apps/details?id=com.calvetec.chargingstatus", 0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		logger.writeLine("onStart");
		// Fills the UI before the receiver is registered in onResume.
		this.updateUi();
	}

	@Override
	public void onStop() {

		super.onStop();

		logger.writeLine("onStop");
		// Refreshes battery state before deciding, since the receiver was removed in onPause.
		battery.readBatteryIntent();
		// When unplugged or full, the service is restarted with notifications off and notification
		// 1 is cancelled.
		if (battery.isCharging() == false || battery.getBatteryLevel() == 100)
		{
			logger.writeLine("onStop llamo al servicio para que se oculte");

			this.startEstimator(false, proVersion);

			// Cierro la notificación
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean handled = true;

	    switch (item.getItemId())
	    {

	    	case R.id.action_settings:
	    		this.openSettings(item);
	    		break;

	    	case R.id.comprar_version_pro:
	    		this.buyProVersion(item);
	    		break;
	    	case R.id.calificar:
	    		this.rateApp(item);
	    		break;

	    	case R.id.action_mail:
		    	this.sendFeedbackEmail(item);
		         break;

	         default:
	             // Unknown items go to the superclass.
	             handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}	
		
	// reads the charging current
	private BatteryCurrentReader currentReader;

	// abro la pantalla de informacion al hacer clic en el boton
	public void showInfo(View t) {
		Intent i = new Intent(this, InfoActivity.class);
		// CLEAR_TASK with NEW_TASK clears any task that InfoActivity would join before starting
		// it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);

	}

}
