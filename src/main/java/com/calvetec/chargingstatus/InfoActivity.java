/*
 * Shows a one-time snapshot of battery details when the screen is created. It reads the charging
 * state and current, capacity, technology, health, temperature, voltage and charger type through
 * BatteryMonitor. It also has a View-taking handler that opens the system battery usage screen
 * when the device has one.
 */
package com.calvetec.chargingstatus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class InfoActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		BatteryMonitor monitor = new BatteryMonitor(this, new LogWriter(this, "estimacion.log"));
		monitor.readBatteryIntent();
		BatteryCurrentReader currentReader = new BatteryCurrentReader(monitor.getPlugType());
		
		TextView TVstatus = findViewById(R.id.textViewStatus);
		if (monitor.isCharging() == true){
			int currentNow = currentReader.readCurrent(currentReader.source);
			if (currentNow == 0)
			{
				// Sin lectura: se usa la corriente que da el monitor
				currentNow = monitor.getCurrentNow();
			}
			String amperios = "";
			// The current is left out when it is 0 or the battery is at 100%, so the status then
			// shows only the connected text.
			if ((currentNow != 0) && (monitor.getBatteryLevel()!=100)){
				amperios = " (" + currentNow + " mA)";
			 }
			TVstatus.setText(getString(R.string.conectado) + amperios);
		} else { TVstatus.setText(getString(R.string.desconectado));}
		
		TextView TVcapacidad = findViewById(R.id.textViewCapacidad);
		// The value is cast to int because the %d format accepts only integral values.
		TVcapacidad.setText(String.format("%d mA", (int) monitor.getCapacity()));
		
		TextView TVtecnologia = findViewById(R.id.textViewTecnologia);
		TVtecnologia.setText(monitor.getTechnology());
		
		TextView TVsalud = findViewById(R.id.textViewSalud);
		TVsalud.setText(monitor.getHealthText());
		
		TextView TVtemperatura = findViewById(R.id.textViewTemperatura);
		TVtemperatura.setText(String.format("%.1f C", monitor.getTemperature()));
		
		TextView TVtension = findViewById(R.id.textViewTension);
		TVtension.setText(String.format("%.2f V", monitor.getVoltage()));
		
		TextView TVcargador = findViewById(R.id.textViewCargador);
		TVcargador.setText(monitor.getPlugTypeName());
		
		
	}
	public void usoBateria(View view){
		Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		// resolveActivity returns null when no app handles the battery usage action, so
		// startActivity is skipped instead of failing.
		if(getPackageManager().resolveActivity(intent, 0) != null){
			startActivity(intent);
		}
	}

}
