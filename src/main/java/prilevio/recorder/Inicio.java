package prilevio.recorder;

import android.os.Environment;

/**
 * Ruta del fichero de registro, dentro de la carpeta de grabaciones.
 */
public class Inicio {
	public static final String FILE_LOG = Environment.getExternalStorageDirectory().getPath()
			+ "/" + Grabar.AUDIO_RECORDER_FOLDER + "/log.txt";
}
