package com.calvetec.chargingstatus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

public class EstimadorService extends Service
{
	private boolean mostrarNotificacion = false;
	private SharedPreferences prefs;
	private boolean iniciarServicio = true;
	private ChargeMonitorHandler manejador;
	private Looper servicioLooper;
	private LogWriter logger;
	private BroadcastReceiver actionBatteryChanged;
	private BatteryMonitor monitor;
	private BatteryMonitor battery;
	private String initialText = "nada";
	private Time finishProcessTime;
	private BatteryCurrentReader currentReader;


	// Managejador que usaremos para ejecutar el servicio
	private final class ChargeMonitorHandler extends Handler
	{
		private boolean primeraVez = true;

		public ChargeMonitorHandler(Looper looper)
		{
			super(looper);
		}
		// Esto genera un broadcasReceiver para saber cuando cambia el estado de
		// la Bateria, conjunto de intents para saber cuando se quita el cable
		// etc. Cuando recibe un cambio actualiza el nivel de la bateria en
		// updateStatus()
		private void registerBatteryReceiver()
		{
			// The null check keeps one receiver registered at most. The field goes back to null
			// whenever it is unregistered, so a later call can register again.
			if (actionBatteryChanged == null)
			{

				logger.writeLine("Inicializo ACTION_BATTERY_CHANGED");
				// Efectivamente crea un nuevo broadcasReceiver
				actionBatteryChanged = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent batteryStatus)
					{
						logger.writeLine("ACTION_BATTERY_CHANGED");
						ChargeMonitorHandler.this.updateStatus();
						logger.writeLine("fin ACTION_BATTERY_CHANGED");
					}
				};

				// Filtro para que el broadcastReceiver sea lanzado solo ante 2
				// eventos
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.BATTERY_CHANGED");
				filter
						.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

				registerReceiver(actionBatteryChanged, filter);
			}
		}

		// Actualiza el estado de la bateria
		public synchronized void updateStatus()
		{
			logger.writeLine("updateCharge=" + monitor.getBatteryLevel() + "%");
			monitor.readBatteryIntent();
			monitor.trackLevelChanges();

			if (mostrarNotificacion)
				showStatusNotification();

			if (prefs.getBoolean("alarma_on", false))
			{
				String alarmLevel = prefs.getString("alarma_level", "100");

				// The alarm fires only when the stored level text equals the current level
				// exactly, e.g. "80" against 80. A level that is skipped over never matches.
				if (alarmLevel.equals(Integer.toString(monitor
						.getBatteryLevel())))
				{
					// alarma_on is cleared before the popup starts, so the alarm fires once per
					// activation.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("alarma_on", false);
					edit.commit();
					Intent intent = new Intent(getApplicationContext(), PopupAlarmActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);


				}
			}

			if (actionBatteryChanged != null)
			{
				// At 100% the receiver is dropped. Any further updates come only from the
				// 60-second loop.
				if (monitor.getBatteryLevel() == 100)
				{
					logger.writeLine("updateChange unregisterReceiver actionBatteryChanged");
					// The exception is ignored because the receiver may already be unregistered.
					try
					{
	                    // Esto quita el actionBatteryChanged
						unregisterReceiver(actionBatteryChanged);
					}
					catch (Exception e)
					{
					}
					//Fin de la variable que sabe si el broadcastReceiver existe
					actionBatteryChanged = null;
				}

			}

		}
		

		@Override
		public void handleMessage(Message msg)
		{

			logger.writeLine("handleMessage\n");
                                                         //Crea un nuevo objeto de la clase.
			monitor = new BatteryMonitor(getApplicationContext(), logger);
			// Regeneración del broadcastReceiver.
			registerBatteryReceiver();

			// Se repite mientras siga cargando (al menos una vez)
			while (monitor.isCharging() || primeraVez)
			{
				primeraVez = false;
				synchronized (this)
				{
					try
					{
						// Blocks this handler thread for up to 60 seconds per pass. An interrupt
						// or other exception just moves on to the next update.
						this.wait(60000);
					} catch (Exception e)
					{
						// nada
					}
				}
				updateStatus();
				logger.writeLine("Loop level=" + monitor.getBatteryLevel());
			}
			logger.writeLine("Fin de handleMessage");
			// Runs on the handler thread once the loop ends, so the closing notification and its
			// 30-second wait also block this thread.
			finalizarServicio();
		}
	}

	private void finalizarServicio()
	{
		logger.writeLine("finalizarServicio()");

		if (actionBatteryChanged != null)
		{
			try
			{
				// Forma de deregistrar un broadcastReceiver
				this.unregisterReceiver(actionBatteryChanged);
			} catch (Exception e)
			{
			}
			actionBatteryChanged = null;
		}
		if (monitor != null)
		{
			monitor.trackLevelChanges();
			monitor.saveEstimates();
			if (mostrarNotificacion)
				showFinishedNotification();
			// The alarm is switched off when charging has ended, so it does not carry over to the
			// next charge.
			if (!monitor.isCharging())
				if (prefs.getBoolean("alarma_on", false))
				{
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("alarma_on", false);
					edit.commit();

				}
		}
		else
		{
			cancelNotification();
		}

		logger.writeLine("stopSelf del finalizarServicio");
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		logger = new LogWriter(this, "service.log");
		logger.writeLine("***** onCreate *****");

		// Inicio de una nueva hebra
		HandlerThread thread = new HandlerThread("ServiceStartArguments");
		thread.start();

		// Obtención del Looper de la hebra.
		servicioLooper = thread.getLooper();
		// Creación de un managejador basado en el Looper de la hebra.
		manejador = new ChargeMonitorHandler(servicioLooper);
	}

	@Override
	public void onDestroy()
	{
		logger.writeLine("***    onDestroy()    ***\n");
		if (actionBatteryChanged != null)
		{
			try
			{
				unregisterReceiver(actionBatteryChanged);
			} catch (Exception e)
			{
			}
			actionBatteryChanged = null;
		}
		servicioLooper.quit();
		super.onDestroy();
	}

	private void waitAndRefresh(BatteryMonitor bmonitor)
	{
		try
		{
			// Blocks the calling thread for 30 seconds before checking the charging state again.
			Thread.sleep(30000); // 30 seconds
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		bmonitor.readBatteryIntent();
		if (!bmonitor.isCharging())
			cancelNotification();
	}
	@SuppressWarnings("deprecation")
	private synchronized void showStatusNotification()
	{
		String text = "nada";

		battery.update();

		if ((battery.getEstimatedFullTime() != null)
				&& (battery.getBatteryLevel() != 100) && battery.isCharging())
		{
			finishProcessTime = new Time();
			finishProcessTime.set(battery.getEstimatedFullTime());
			text = getString(R.string.fin);
			text += "  " + battery.formatTime(prefs.getBoolean("formato_hora24", true));
			// A reader is created on first use, and created again whenever its source is null.
			if (currentReader == null)
				currentReader = new BatteryCurrentReader(battery.getPlugType());
			else if (currentReader.source == null)
				currentReader = new BatteryCurrentReader(battery.getPlugType());

			int currentNow = currentReader.readCurrent(currentReader.source);
			// A reading of 0 is taken as "no reading". A value is shown only when non-zero and
			// below 100%.
			if (currentNow == 0)
			{
				// Sin lectura: se usa la corriente que da el monitor
				currentNow = battery.getCurrentNow();
			}
			if ((currentNow != 0) && (battery.getBatteryLevel() != 100))
			{
				text += " (" + (currentNow) + " mA)";
			}
		}
		else if (!battery.isCharging())
		{
			                       // Tiempo Actual.
			Time now = new Time();
			now.setToNow();
			text = getString(R.string.finalizado) + "  ";
			// Crear la cadena de formato con 24 hrs now:
			String format = "%k:%M";

			if (prefs.getBoolean("formato_hora24", true))
				text += now.format(format);
			else
			{
				// Crear la cadena de formato con 12 hrs is pm:
				text += now.format("%l:%M %p");
			}
		}

		// "nada" means no text was built: the level is 100 with no change in charging state, or no
		// estimate exists.
		if (!text.equals("nada"))
		{
			// Only a changed text is posted again, so a repeated status does not reissue the
			// notification.
			if (!initialText.equals(text))
			{
				initialText = text;
				// Icono según la versión de Android
				int icon = 0;

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					icon = R.drawable.ic_launcher;
				}
				else
				{
					icon = R.drawable.ic_stat_name;
				}

				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						this).setSmallIcon(icon).setContentTitle("Charging Time")
						.setContentText(text).setAutoCancel(false).setOngoing(true);

				// Once charging stops or reaches 100%, the notification can be swiped away and is
				// cancelled when tapped.
				if ((!battery.isCharging()) || (battery.getBatteryLevel() == 100))

				{
					// Al terminar la notificación deja de ser permanente
					builder.setOngoing(false).setAutoCancel(true);
				}

				Intent intent = new Intent(this, MainActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this,
						0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Status, finished and cancel all use notification id 1, so each replaces or
				// removes the same entry.
				mNotificationManager.notify(1, builder.build());
			}
		}
	}

	private void cancelNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(1);
	}
	
	// Muestra la notificacion de cuando se ha terminado de cargar.
	@SuppressWarnings("deprecation")
	private void showFinishedNotification()
	{
		Time now = new Time();
		now.setToNow();
		String text = getString(R.string.finalizado) + "  ";

		if (prefs.getBoolean("formato_hora24", true))
			text += now.format("%k:%M");
		else
			text += now.format("%l:%M %p");
		initialText = text;

		int icon = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			icon = R.drawable.ic_launcher;
		}
		else
		{
			icon = R.drawable.ic_stat_name;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(icon).setContentTitle("Charging Time")
				.setContentText(text).setAutoCancel(true).setOngoing(false);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(1, builder.build());
		// Espera y quita la notificación si ya no está cargando
		waitAndRefresh(monitor);	
	}
	/**
	 * Funcion de entrada al servicio
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		logger.writeLine("onStartCommand\n");
		// Created once per service instance. Later start commands reuse it.
		if (battery == null)
		{
			battery = new BatteryMonitor(this, logger);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// iniciarServicio ensures only the first start command made while charging starts the
		// monitoring loop.
		if (iniciarServicio && battery.isCharging())
		{
			iniciarServicio = false;
			// Obtención de un mensaje del pool global.
			Message msg = manejador.obtainMessage();
			// Colocación del identificador de arranque

			msg.arg1 = startId;
			msg.obj = this;
			// Lanzamiento del mensaje al manejador
			manejador.sendMessage(msg);
		}

		mostrarNotificacion = prefs.getBoolean("serviceN",
				false);
		boolean mostrarIcono = prefs.getBoolean("serviceI",
				false);

		if (mostrarNotificacion && battery.isCharging())
		{
			// Set the initial text to nothing (so showStatusNotification is
			// guaranteed to update)

			initialText = "nada";

			logger.writeLine("Msg  ... mostrarNotificacion "
							+ mostrarNotificacion);

			showStatusNotification();
		}
		else
		{
			cancelNotification();
			// With notifications off or no charger, the service stops right away, unless the
			// monitoring loop runs: it stops the service when the charge ends.
			if (iniciarServicio)
				stopSelf();
		}

		logger.writeLine("Fin de onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;

	}
}
