package com.calvetec.chargingstatus;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.StringTokenizer;

/*
 * This class trains and estimates remaining charging time 
 */
public class ChargeTimeEstimator {
	// Context for reading and writing files
	private Context context;

	// Write logs to this file
	private LogWriter logger;

	/**
	 * Selects the file avg<plugType>.txt, so each charger type keeps its own averages.
	 * saveAverages skips plugType 0 and -1.
	 */
	private int plugType = -1;

	// Seconds per battery level (last read) 
	private int[] currentSeconds;
	
	// Average values and sample count
	private int[] averageSeconds;
	/**
	 * All arrays are indexed by battery level 0..99 and hold seconds spent going from that level
	 * to the next. averageSeconds[i] pairs with sampleCounts[i] for a running mean.
	 */
	private int[] sampleCounts;

	/**
	 * Also loads now.txt, so an estimator rebuilt mid-charge keeps the session's samples.
	 */
	public ChargeTimeEstimator(Context context, int plugType, LogWriter logger) {
		this.context = context;
		this.plugType = plugType;
		this.logger = logger;
		sampleCounts = new int[100];
		averageSeconds = new int[100];
		currentSeconds = new int[100];
		loadAverages();
		loadCurrentTimes();
	}

	// alisar los valores actuales: descarta valores iniciales demasiado altos y valores demasiado bajos,
	// y promedia cada valor con sus vecinos
	private void smoothCurrentValues() {
		final int NUMERO_AFECTADO = 70;
		int[] smoothedCurrentSeconds = new int[100];
		int primerValor = -1;
		// buscar el primer valor no nulo
		for (int i = 0; i < 100; i++) {
			if (currentSeconds[i] != 0) {
				primerValor = i;
				break;
			}
		}
		
		logger.writeLine("alisarValores: primerValor = "+primerValor);
		int promedioBase =0;
		// A base is computed only when the first sample sits at level 3..68. The loop then reads
		// up to index 74, which stays inside the array.
		if (primerValor > 2 && primerValor < NUMERO_AFECTADO) {
			int suma = 0;
			int cuenta = 0;
			for (int i = primerValor+2; i<(NUMERO_AFECTADO+5) ;i++) {
				if (currentSeconds[i] > 0) { // si hay valor le sumo
					suma += currentSeconds[i]; 
					cuenta++; // incremento la cuenta
				}					
			}
			logger.writeLine("alisarValores: suma = "+suma+" cuenta="+cuenta);
			if (cuenta > 0) {
				// intValue truncates, so a mean of 83 gives 99, not 100. The 1.2 is a binary
				// double.
				promedioBase = (new BigDecimal(suma)).divide(new BigDecimal(cuenta), 0, RoundingMode.HALF_UP).multiply(new BigDecimal(1.2)).intValue();
				logger.writeLine("alisarValores: promedio * 1.2 ="+promedioBase);

				// Only the first two recorded levels can be dropped here for exceeding the cutoff.
				if (currentSeconds[primerValor] > promedioBase) {// que el valor no supere en 1.2 veces el promedio base
					currentSeconds[primerValor] = 0;					
				}
				if (currentSeconds[primerValor+1] > promedioBase) {// la misma evaluacion para el siguiente valor
					currentSeconds[primerValor+1] = 0;					
				}
			}

		}
		// Undoes the 1.2 and halves the result. For example, a mean of 100 gives a cutoff of 120,
		// which becomes 100 and then 50, so samples below 50 are zeroed. With no base,
		// promedioBase stays 0 and nothing is dropped.
		promedioBase = (new BigDecimal(promedioBase)).divide(new BigDecimal(1.2), 0, RoundingMode.HALF_UP).divide(new BigDecimal(2), 0, RoundingMode.HALF_UP).intValue();
		logger.writeLine("alisarValores: promedioBase="+promedioBase);
		// Remove all values below the base average
		for (int i = 0; i < 100; ++i)
			if (currentSeconds[i] < promedioBase) {
				currentSeconds[i] = 0;
			}
		// Average each value with its non-zero direct neighbours
		for (int i = 0; i < 90; ++i) {
			// Only levels 0..89 are smoothed, so 90..99 keep their raw values. Results go to a
			// separate array, so each mean uses unsmoothed neighbours.
			if (currentSeconds[i]>0) {// que no sea 0 Un valor con alguna validez
				int numAverages = 1;
				int total = currentSeconds[i];
				if (i > 0 && currentSeconds[i - 1] > 0) {
					total += currentSeconds[i - 1];
					numAverages++;
				}
				if (i < 99 && currentSeconds[i + 1] > 0) {
					total += currentSeconds[i + 1];
					numAverages++;
				}
				if (numAverages > 1) // en caso de ser mayor a 1 promedio
					smoothedCurrentSeconds[i] = (new BigDecimal(total)).divide(new BigDecimal(numAverages), 0, RoundingMode.HALF_UP).intValue();
			}
		}
		// Replace the currentSeconds values by their smoothed values
		for (int i = 0; i < 100; ++i) {
			// A level with no non-zero neighbour keeps its own value, because its smoothed entry
			// stays 0.
			if (currentSeconds[i] != 0 && smoothedCurrentSeconds[i] != 0) {
				logger.writeLine("alisarValores: tiemposActuales["+i+"] = "+currentSeconds[i]+" cambia por "+smoothedCurrentSeconds[i]);
				currentSeconds[i] = smoothedCurrentSeconds[i];
			}
		}	
	}
	
	/*
	 * Calculates the estimated time to full charge
	 * Sum all seconds per level starting at level up to 99
	 */
	public int estimateRemainingSeconds(int level) {
		// Reloads now.txt so saved session samples count. If the file is absent, the in-memory
		// values are kept. From level 98 the sum is averageFor(98) + averageFor(99).
		loadCurrentTimes();
		int totalSeconds = 0;
		for (int i = level; i < 100; ++i) {
			totalSeconds += averageFor(i);
		}
		logger.appendLog("estimar "+level+"% "+totalSeconds);
		return totalSeconds;
	}

	/*
	 * Load averages saved by previous charging sessions
	 */
	public void loadAverages() {
		try {
			// Each line reads "level;count;seconds". A short or malformed line zeroes just that
			// level. A missing file leaves the arrays as they were.
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(context.openFileInput("avg" + plugType + ".txt")));
			String line = "";
			String complemento="Inicio Tiempo Promedios:";
			for (int i = 0; i < 100; ++i) {
				try {
					// si no hay mas lineas, el catch pone los valores en cero
					line = bufferReader.readLine();
					// primer token 0-99
					//  segundo token la cantidad de muestras
					//  tercer token la duración en segundos
					StringTokenizer splittedline = new StringTokenizer(line, ";");
					splittedline.nextToken();
					sampleCounts[i] = Integer.parseInt(splittedline.nextToken());
					averageSeconds[i] = Integer.parseInt(splittedline.nextToken());
					complemento += i+"="+averageSeconds[i]+";";
				} catch (Exception e) {
					// Set all other values to ZERO					
					averageSeconds[i] = 0;
					sampleCounts[i] = 0;
				}
			}
			logger.appendLog(complemento);
			bufferReader.close();
		} catch (IOException error) {
			Log.e("ERROR", "Lectura Archivo avg" + plugType + ".txt" + error.toString());
		}
	}

	/*
	 * Record the seconds spent on one battery percentage
	 */
	public void recordCurrent(int level, int seconds) {
		// level must be 0..99 or the array access throws.
		currentSeconds[level] = seconds;
	}

	/*
	 * Returns the estimated seconds to get to the next percent value
	 */
	public int averageFor(int level)
	{
		// Order of fallbacks: the stored average; the mean of stored averages within ±5 levels,
		// clamped to 0..99; the mean over levels below 80 (all levels from 80 up), taking the
		// stored value, else the session sample; 0 if none exist.
		int value = 0;
		final int NEW_INFO_COUNT = 5;
		if (averageSeconds[level] > 0) // si existe esta posicion en base de datos promedios, 
		{
			value = averageSeconds[level]; // se asume esa llena
		} else {
			// calculate estimated value from the neighbouring levels
			int maxrange = level + NEW_INFO_COUNT; 
			if (level > 94) // evitar valores de mas
				maxrange = 99;
			int newAverage = 0;
			int newSampleCount = 0;
			int minrange = level - NEW_INFO_COUNT;
			if (level < NEW_INFO_COUNT) // valores muy abajo
				minrange = 0;
			for (int i = minrange; i <= maxrange; ++i) {
				if (averageSeconds[i] > 0) {
					newAverage += averageSeconds[i];
					++newSampleCount;
				}
			}
			if (newSampleCount > 0) {
				value = (new BigDecimal(newAverage)).divide(new BigDecimal(newSampleCount), 0, RoundingMode.HALF_UP).intValue();
			} else {
				newAverage = 0;
				newSampleCount = 0;
				// average over all saved or current values below maxi
				int maxi = 100;
				if (level < 80)
					maxi = 80;
				for (int i = 0; i < maxi; ++i) { 
					if (averageSeconds[i] > 0) // en caso de haber valor en posicion ya anterior grabada
					{
						newAverage += averageSeconds[i];
						++newSampleCount;
					} else {
						if (currentSeconds[i] > 0) {
							newAverage += currentSeconds[i];
							++newSampleCount;
						}
					}
				}
				if (newSampleCount > 0) {
					value = (new BigDecimal(newAverage)).divide(new BigDecimal(newSampleCount), 0, RoundingMode.HALF_UP).intValue();
				}
			}
		}
		return value;
	}

	/*
	 * Save averages of all current samples then
	 */
	public void saveAverages() {
		// The running mean is rounded half up. For example, an average of 100 over 3 samples plus
		// a new 120 gives (300+120)/4 = 105.
		if (plugType > 0) {
			// Smooth values before updating the averages
			smoothCurrentValues();
			// Calculate weighted averages
			for (int i = 0; i < 100; i++) {
				if (currentSeconds[i] > 0) // que no sea CERO
				{
					// promedio_nuevo= (promedioAnterior xMuestras + nuevoValor) / muestras nuevo 
					// averageSeconds cantidad de segundos promedio
					averageSeconds[i] = ((new BigDecimal(averageSeconds[i] * sampleCounts[i] + currentSeconds[i]))).divide(new BigDecimal(sampleCounts[i] + 1),0, RoundingMode.HALF_UP).intValue();
					sampleCounts[i]++;
					// Clearing the sample keeps a repeated save from counting it twice.
					currentSeconds[i] = 0;
				}
			}
			try {
				// Write file
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
						context.openFileOutput("avg" + plugType + ".txt", Context.MODE_PRIVATE));
				for (int i = 0; i < 100; i++) {
					outputStreamWriter.write(i + ";" + sampleCounts[i] + ";" + averageSeconds[i] + "\n");
				}
				outputStreamWriter.flush();
				outputStreamWriter.close();
			} catch (IOException e) {
				Log.e("guardar", "No ha sido posible escribir en el archivo avg" + plugType + ".txt \n" + e.toString());
			}
			// Removing now.txt keeps loadCurrentTimes from restoring samples that are already
			// merged.
			context.deleteFile("now.txt");
		}
	}

	/*
	 * Writes the actual current times to a file
	 */
	public void saveCurrentTimes() {
		int total = 0;
		for (int i=0;i<100;++i) {
			total += currentSeconds[i];
		}
		// Nothing is written while every sample is 0.
		if (total != 0)
		try {
			// Write file
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					context.openFileOutput("now.txt", Context.MODE_PRIVATE));
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			// Header line "plugType;millis". loadCurrentTimes skips it.
			outputStreamWriter.write(plugType + ";" + now.toMillis(false) + "\n");
			for (int i = 0; i < 100; i++) {
				outputStreamWriter.write(i + ";" + currentSeconds[i] + "\n");
			}
			outputStreamWriter.flush();
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("guardarTiemposActuales", "No ha sido posible escribir en el archivo now.txt \n" + e.toString());
		}
	}

	/*
	 * Reads the actual current times from a file
	 */
	public void loadCurrentTimes() {
		try {
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(context.openFileInput("now.txt")));
			String line = bufferReader.readLine(); // Ignore plugType and time
			for (int i = 0; i < 100; ++i) {
				try {
					line = bufferReader.readLine();
					StringTokenizer splittedline = new StringTokenizer(line, ";");
					splittedline.nextToken();
					currentSeconds[i] = Integer.parseInt(splittedline.nextToken());
				} catch (Exception e) {
					// Set all other values to ZERO
					currentSeconds[i] = 0;
				}
			}

			bufferReader.close();
		} catch (IOException error) {
			Log.e("cargarTiemposActuales", "Lectura Archivo now.txt" + error.toString());
		}
	}
}
