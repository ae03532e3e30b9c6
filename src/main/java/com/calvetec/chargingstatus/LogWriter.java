package com.calvetec.chargingstatus;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The constructor opens name in the app's private files for appending; writeLine does nothing
 * while writer is null (the file could not be opened). appendLog only adds timestamped lines to
 * the in-memory buffer.
 */
public class LogWriter {
	OutputStreamWriter writer;
	String fileName;
	String buffer="";
	public LogWriter(Context c, String name) {
		fileName = name;
		try {
			writer = new OutputStreamWriter(c.openFileOutput(name, Context.MODE_APPEND));
		} catch (IOException e) {
			Log.e("ERROR", "No ha sido posible abrir el archivo "+fileName+e.toString());
		}
	}
	
	public void writeLine(String s) {
		if (writer != null)
		try {
			Time now=new Time(Time.getCurrentTimezone());
			now.setToNow();
			writer.write(now.format2445()+":  - "+s+"\n");
			writer.flush();
		} catch (IOException e) {
			Log.e("ERROR", "No ha sido posible escribir en el archivo "+fileName+e.toString());
		}
	}
	public void appendLog(String s) {
		Time now=new Time(Time.getCurrentTimezone());
		now.setToNow();
		buffer+= now.format2445()+":"+s+"\n";
	}
}
