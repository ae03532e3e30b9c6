package com.calvetec.chargingstatus;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The constructor leaves writer null, and writeLine does nothing while it is null. appendLog only
 * adds timestamped lines to the in-memory buffer.
 */
public class LogWriter {
	OutputStreamWriter writer;
	String fileName;
	String buffer="";
	public LogWriter(Context c, String name) {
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
