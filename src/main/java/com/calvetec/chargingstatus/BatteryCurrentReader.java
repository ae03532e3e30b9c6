/*
 * Finds a kernel file that reports the battery current and reads it in milliamperes. The
 * constructor runs detection once: a fixed list of power-supply paths is probed in order, and the
 * first file that exists and reads a nonzero value becomes source. If none qualifies, the
 * power_supply tree is searched recursively for files named current_now. Every read scales values
 * beyond ±10000 down by 1000 and returns the absolute value. source stays null if nothing is
 * found, and readCurrent then returns 0.
 */
package com.calvetec.chargingstatus;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class BatteryCurrentReader {
	int plugType;
	/**
	 * Describes one candidate file; type 1 holds a bare number and type 2 holds text with an
	 * "I_MBAT:" line.
	 */
	class CurrentSource {
		String path;
		int type;
		public CurrentSource(String path, boolean scaleByFactor, int type) {
			this.path = path;
			this.type = type;
		}
	};
	/**
	 * Null until probeSource accepts a candidate; searchForCurrentFile checks it to stop early.
	 */
	CurrentSource source;
	public BatteryCurrentReader(int plugType) {
		this.plugType = plugType;
		detectCurrentSource();
	}
	
	/**
	 * The first accepted path wins, so list order sets priority; the model check removes only the
	 * first path, and later paths are still tried on those models.
	 */
	private void detectCurrentSource() {
		String model = Build.MODEL.toLowerCase(Locale.ENGLISH);
		
		// battery/current_now is skipped on specific devices
		if (!(model.contains("gt-n7100") || model.contains("t03g"))
				&& probeSource(new CurrentSource("/sys/class/power_supply/battery/current_now", false, 1))) 
			{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/battery/current_max", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/sec-fuelgauge/current_now", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/sec-charger/current_now", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/battery/batt_current", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/battery/batt_attr_text", true, 2)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/battery/batt_current_adc", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/battery/charger_current", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/battery/current_avg", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/da9052-bat/current_avg", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/devices/platform/ds2784-battery/getcurrent", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/sec-charger/current_max", false, 1)))
		{}
		else if (probeSource(new CurrentSource("/sys/class/power_supply/bms/current_now", false, 1)))
		{}		
		else
			// Search for the correct source
			searchForCurrentFile("/sys/class/power_supply");
	}

	/**
	 * A file that exists but reads 0 is rejected, because read and parse failures also produce 0.
	 */
	private boolean probeSource(CurrentSource src) {
		if (new File(src.path).exists())
		{
			if (readCurrent(src) != 0)
			{
				source = src;
				return true;
			}
		}
		return false;
	}

    /**
     * A failed open or non-numeric text leaves intValue at 0. For example "-1250000" becomes -1250
     * and then 1250, while "850" stays 850; the division truncates, so 12345 gives 12.
     */
    private int readCurrentFile(CurrentSource src) {
        String val = null;
        try {
            FileInputStream fstream = new FileInputStream(src.path);
            InputStreamReader streamReader = new InputStreamReader(fstream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            val = bufferedReader.readLine();
            bufferedReader.close();
            streamReader.close();
            fstream.close();
        } catch (Exception e) {
        }

        int intValue = 0;
        try {
            intValue = Integer.parseInt(val);
        } catch (Exception e) {
        }
        // Large values are scaled down by 1000
        if (intValue > 10000 || intValue < -10000)
            return Math.abs(intValue / 1000);
        else
            return Math.abs(intValue);
    }

    /**
     * If no line holds the marker, the loop ends with val null, parse fails and 0 is returned;
     * "I_MBAT: -350" yields 350.
     */
    private int readMbatCurrent(CurrentSource src) {
        String val = null;
        try {
            FileInputStream fstream = new FileInputStream(src.path);
            InputStreamReader streamReader = new InputStreamReader(fstream);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            // Take the value after "I_MBAT:"
            for (val = bufferedReader.readLine(); val != null; val = bufferedReader.readLine()) {
                if (val.contains("I_MBAT:"))
                {
                    // Keeps only the text after the first colon, trimmed, so the number can be
                    // parsed.
                    val = val.substring(val.indexOf(':')+1).trim();
                    break;
                }
            }
            bufferedReader.close();
            streamReader.close();
            fstream.close();
        } catch (Exception e) {
        }

        int intValue = 0;
        try {
            intValue = Integer.parseInt(val);
        } catch (Exception e) {
        }

        if (intValue > 10000 || intValue < -10000)
            return Math.abs(intValue / 1000);
        else
            return Math.abs(intValue);
    }


    /**
     * A type other than 1 or 2, or a null source, gives 0.
     */
    public int readCurrent(CurrentSource src) {
        int result = 0;
        if (src != null)
        {
            if (src.type == 1)
                result = readCurrentFile(src);
            else if (src.type == 2)
                result = readMbatCurrent(src);
        }

        return result;
    }

    void searchForCurrentFile(String path) {
        File dir = new File(path);
        if (dir == null)
            return;

        // listFiles returns null when the path is not a readable directory.
        File[] files = dir.listFiles();
        if (files == null)
            return;

        // Search across all files
        for (File file : files) {
            if (file.isFile() && file.getName().compareTo("current_now") == 0) {
                if (probeSource(new CurrentSource(file.getAbsolutePath(), false, 1)))
                    return;
            } else if (file.isDirectory()) {
                // Search through sub directories
                try {
                    // Descends only when the child's canonical path is longer than the
                    // directory's, which skips links that resolve back up the tree and would
                    // otherwise recurse without end.
                    if (dir.getCanonicalPath().length() < file.getCanonicalPath().length())
                        searchForCurrentFile(file.getAbsolutePath());
                    // A nested call may have set source, so the scan stops there.
                    if (source != null)
                        return;
                }
                catch (IOException ex) {
                    // Ignored
                }
            }
        }
    }
}
