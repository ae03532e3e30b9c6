/*
 * Tracks battery state and predicts when charging will finish. readBatteryIntent copies the sticky
 * battery broadcast into fields, and the constructor calls it before creating the estimator so
 * that plugType is known. update refreshes those fields and, while charging, either sets a new
 * full-charge time from the estimator's learned per-level seconds (falling back to capacity over
 * nominal current) or counts down the existing one. trackLevelChanges times each 1% step and
 * passes it to the estimator, which saves it; saveEstimates folds the saved steps into stored
 * averages. update and trackLevelChanges both write lastLevel.
 */
package com.calvetec.chargingstatus;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BatteryMonitor {
	// Context for reading and writing files
	private Context context;

	// Write logs to this file
	private LogWriter logger;

	// Plug type
	private int plugType = 0;

	// Nominal charger currents in milliamperes
	private int[] nominalCurrents = { 500, 1000, 466, 500, 500 };
	
	// Estimates charge time to full battery
	private ChargeTimeEstimator estimator;

	// restored from preferences
	private double capacity = 0;

	// tiempos de carga
	private Time startTime = null;  // second precision
	/**
	 * Set on the first level change after startTime; only written here.
	 */
	private Time markTime = null;   // second precision
	private Time estimatedFullTime = null;

	// Current level (changes every 1%)
	private int batteryLevel;
	// estado cargador = true | descargando = false
	private boolean charging;

	/**
	 * Written by both update and trackLevelChanges, so either one may find a change already
	 * consumed.
	 */
	private int lastLevel;
	private Time lastChangeTime; // second precision; time of last level change
	private int elapsedSeconds;   
	private int levelAtStart; // nivel de bateria al inicio de registros del programa
	private int levelAtMark; // nivel de bateria marca

	private int hoursLeft;
	private int minutesLeft;
	private int secondsLeft;

	// Last battery intent and values read from it
	private Intent batteryIntent;
	private String technology;
	private int health;
	private int temperature;
	private int voltage;
	private int currentNow;

	private boolean firstUpdate = true;
	
	public BatteryMonitor(Context c, LogWriter logger) {
		this.logger = logger;
		context = c;
		readBatteryIntent();

		estimator = new ChargeTimeEstimator(c, plugType, logger);
	}

	// Basic estimate from battery capacity and nominal charger current
	private int estimarHora() {
		double currentCapacity = getCapacity();
		double usedCapacity = currentCapacity == 0.0 ? 2000.0 : currentCapacity;
		return new BigDecimal(100 - batteryLevel).divide(new BigDecimal(100))
				.multiply(new BigDecimal(usedCapacity).divide(new BigDecimal(nominalCurrents[plugType]), 2, RoundingMode.HALF_UP))
				.multiply(new BigDecimal(3600)).multiply(new BigDecimal(1.2)).intValue();
	}	
	
	/**
	 * estimatedFullTime is null until update has run while charging, so it must have done so
	 * before this is called.
	 */
	public String formatTime(Boolean force24)
	{
		if (force24)
			return estimatedFullTime.format("%k:%M");
		else
			return estimatedFullTime.format("%l:%M %p");
	}
	
	
	// Updates the current remaining time
	public void update() {
		readBatteryIntent();
		if (batteryLevel != 100) {
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			// Update estimated charge values

				// Set new estimated time when level changed or current time is after estimated
				if (charging && (
					lastLevel != batteryLevel ||
					estimatedFullTime == null || now.after(estimatedFullTime))
					)
				{
					int seconds = 0;
					// Use estimator if supported
					try {
						seconds = estimator.estimateRemainingSeconds(batteryLevel);
					} catch (Exception e) {
					}
					// The estimator returns 0 when it has no per-level data.
					if (seconds==0) // fall back to the basic estimate
					{
						seconds=estimarHora();
					}
					estimatedFullTime = new Time(Time.getCurrentTimezone());
					estimatedFullTime.setToNow();
					estimatedFullTime.set(estimatedFullTime.toMillis(false) + seconds * 1000);

					HoursMinutes hm = new HoursMinutes(seconds);
					hoursLeft = hm.hours;
					minutesLeft = hm.minutes;
					secondsLeft = hm.seconds;
					lastLevel = batteryLevel;
				}
				else if (charging) { 
					// Remaining milliseconds rounded to whole seconds, e.g. 90500 ms gives 91.
					int seconds = new BigDecimal(estimatedFullTime.toMillis(false) - now.toMillis(false)).divide(new BigDecimal(1000), 0, RoundingMode.HALF_UP).intValue();

					HoursMinutes hm = new HoursMinutes(seconds);
					hoursLeft = hm.hours;
					minutesLeft = hm.minutes;
					secondsLeft = hm.seconds;
				}
		}
	}

	public void readBatteryIntent()
	{
		final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver just returns the current sticky battery intent without registering
		// anything.
		batteryIntent = context.registerReceiver(null, ifilter);
		// Converts to percent, e.g. level 150 on scale 200 gives 75.
		batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)*100/batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		plugType=batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// A wireless plug counts as charging only through the status extra.
		charging = (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING) || 
				   (plugType == BatteryManager.BATTERY_PLUGGED_AC)|| 
				   (plugType == BatteryManager.BATTERY_PLUGGED_USB) 
				   ;	
		technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
		temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			BatteryManager mBatteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
			currentNow = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
			// large values are scaled down by 1000
			if (currentNow > 10*1000 || currentNow < -10*1000)
				currentNow /= 1000;
		}
	}
	// Keep track of charging starttime and times between each level
	public void trackLevelChanges() {
		// The first call only records the start, because the partial first level has no known
		// duration.
		if (startTime == null) {
			// Initial charge start capture
			startTime = new Time(Time.getCurrentTimezone());
			startTime.setToNow();
			levelAtStart = lastLevel = batteryLevel;
		} else
				if (batteryLevel != lastLevel && lastLevel == levelAtStart) {
					lastLevel = levelAtMark = batteryLevel;
					markTime = new Time(Time.getCurrentTimezone());// momento actual
					markTime.setToNow();
					Time now = new Time(Time.getCurrentTimezone());
					now.setToNow();
					lastChangeTime = now;
				} else
					if (batteryLevel != lastLevel) {
							Time now = new Time(Time.getCurrentTimezone());
							now.setToNow();
							
							BigDecimal bigDecimal =(new BigDecimal(now.toMillis(false) - lastChangeTime.toMillis(false)))
									.divide(new BigDecimal(1000), 0, RoundingMode.HALF_UP);
							elapsedSeconds = bigDecimal.intValue();
								// Records only a single-step rise, e.g. 41 to 42 after 90 s stores
								// 90 for level 41.
								if (lastLevel == batteryLevel - 1 && elapsedSeconds > 0) {
									estimator.recordCurrent(batteryLevel - 1, elapsedSeconds); // lleno la posicion anterior
									estimator.saveCurrentTimes();
								}
							lastLevel = batteryLevel;
							lastChangeTime = now; // nuevo tiempo
					}
	}
	public int getBatteryLevel() {
		return batteryLevel;
	}
	public int getHoursLeft() {
		return hoursLeft;
	}
	public int getMinutesLeft() {
		return minutesLeft;
	}

	public double getCapacity()
	{
		// 0 means not loaded yet, and a stored "0" keeps it 0 so estimarHora uses 2000.
		if (capacity == 0) {
			// Get capacity from preferences by default
			String readCapacity = PreferenceManager.getDefaultSharedPreferences(context).getString("battery_capacity", "0");
			capacity = (readCapacity.compareTo("0")!=0)? Double.parseDouble(readCapacity) : 0;
		}
		return capacity;
	}

	public Time getEstimatedFullTime() {
		return estimatedFullTime;
	}

	public void saveEstimates() {
		estimator.saveAverages();
	}

	public int getPlugType() {
		return plugType;
	}

	public boolean isCharging() {
		return charging;
	}

	public String getTechnology() {
		return technology;
	}
	
	public String getHealthText() {
		// Unmatched health codes keep the unknown text.
		int health_string = R.string.desconocida;
		switch(health) {
			case BatteryManager.BATTERY_HEALTH_COLD: health_string = R.string.fria; break;
			case BatteryManager.BATTERY_HEALTH_DEAD: health_string = R.string.muerta; break;
			case BatteryManager.BATTERY_HEALTH_GOOD: health_string = R.string.buena; break;
			case BatteryManager.BATTERY_HEALTH_OVERHEAT: health_string = R.string.calentamiento; break;
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: health_string = R.string.sobretension; break;
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: health_string = R.string.falla; break;
			case BatteryManager.BATTERY_HEALTH_UNKNOWN: break;
		}
		return context.getString(health_string);
	}
	
	public float getTemperature() {
		// The extra is in tenths of a degree: 315 gives 31.5.
		return 
				(new BigDecimal(temperature)).divide(new BigDecimal(10), 1, RoundingMode.HALF_UP).floatValue();
	}
	public float getVoltage() {
		// Millivolts to volts, e.g. 4185 gives 4.19.
		return
				(new BigDecimal(voltage)).divide(new BigDecimal(1000),2, RoundingMode.HALF_UP).floatValue();
	}	
	
	public String getPlugTypeName() {
		String s = "-";
		switch (plugType) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			s = "AC";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			s = "USB";
			break;
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			s = "Wireless";
			break;
		case 0:
		default:
			s = "-";
			break;
		}
		return s;
	}
	public int getCurrentNow() {
		return currentNow;
	}

	private class HoursMinutes {
		int hours;
		int minutes;
		int seconds;

		/**
		 * Example: 5184 gives 1 hour, 1584/60 = 26.4 rounds to 26 minutes, and 24 seconds. Because
		 * minutes are rounded, seconds can be negative: 90 gives 0, 2 and -30.
		 */
		public HoursMinutes(int totalSeconds) {
			hours = new BigDecimal(totalSeconds).divide(new BigDecimal(3600), 2, RoundingMode.HALF_DOWN).intValue();
			minutes = new BigDecimal(totalSeconds - (hours*3600)).divide(new BigDecimal(60), 0, RoundingMode.HALF_UP).intValue();
			seconds = totalSeconds - (hours*3600) - (minutes*60);
		}
	};
}
