/*
 * Appends one line per call to the log file: the date and time, a tab, then the message. The
 * folder is created first. IO errors are only printed, not passed to the caller.
 */
package prilevio.recorder.clases;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import prilevio.recorder.Inicio;

/**
 * Anade lineas con fecha y hora al fichero de registro Inicio.FILE_LOG.
 */
public class AppLog {
	public static void logString(String mensaje) {
		File log = new File(Inicio.FILE_LOG);
		log.getParentFile().mkdirs();
		try {
			// true opens the file in append mode, so earlier lines are kept.
			FileWriter writer = new FileWriter(log, true);
			writer.write(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "\t" + mensaje + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
