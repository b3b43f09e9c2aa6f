package prilevio.recorder.clases.wav;

import java.io.File;
import java.io.IOException;

/**
 * Fichero de sonido leido entero en memoria; create() lee un .wav en un WavEncoder.
 */
public abstract class WavParent {
	public interface ProgressListener {
		boolean reportProgress(double fractionComplete);
	}

	public static WavParent create(String path, ProgressListener progressListener) throws IOException {
		WavEncoder wav = new WavEncoder();
		wav.leer(new File(path));
		progressListener.reportProgress(1.0);
		return wav;
	}
}
