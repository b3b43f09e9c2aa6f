/*
 * Records the microphone into a WAV file in three steps. The constructor picks a sample rate.
 * startRecording writes a header with zero data length and starts a thread that appends samples.
 * stopRecording stops the thread and rewrites the header with the real length. setOutputFile must
 * be called before startRecording. The grabando flag is shared with the thread and is volatile, so
 * the thread sees the stop.
 */
package prilevio.recorder.clases;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import prilevio.recorder.clases.wav.WavEncoder;

/**
 * Graba del microfono PCM de 16 bits mono en un fichero WAV, a la primera frecuencia de la
 * lista que AudioRecord admite. Las longitudes de la cabecera se escriben al parar.
 */
public class WAVRecorder {
	private AudioRecord audioRecord;
	private int sampleRate;
	private int tamBuffer;
	private String rutaFichero;
	private RandomAccessFile fichero;
	private Thread hilo;
	private volatile boolean grabando;

	public WAVRecorder(int[] frecuencias) {
		for (int frecuencia : frecuencias) {
			try {
				int minimo = AudioRecord.getMinBufferSize(frecuencia, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// A non-positive minimum is an error code for an unsupported rate or format, so
				// that rate is skipped.
				if (minimo <= 0)
					continue;
				AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, frecuencia,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minimo);
				// A recorder can be built and still fail to initialize. Such recorders are
				// released before the next rate is tried. If no rate works, audioRecord stays null
				// and startRecording throws.
				if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord = ar;
					sampleRate = frecuencia;
					tamBuffer = minimo;
					return;
				}
				ar.release();
			} catch (IllegalArgumentException e) {
				AppLog.logString("WAVRecorder " + frecuencia + " Hz: " + e.getMessage());
			}
		}
	}

	public void setOutputFile(String ruta) {
		rutaFichero = ruta;
	}

	public void startRecording() throws IOException {
		if (audioRecord == null)
			throw new IllegalStateException("Ninguna frecuencia de grabacion admitida");
		fichero = new RandomAccessFile(rutaFichero, "rw");
		// Truncates an existing file so bytes from an older, longer recording do not remain after
		// the new data.
		fichero.setLength(0);
		fichero.write(WavEncoder.cabecera(sampleRate, 1, 16, 0));
		grabando = true;
		audioRecord.startRecording();
		hilo = new Thread() {
			public void run() {
				// tamBuffer is in bytes and each 16-bit sample takes two, so 4096 bytes read up to
				// 2048 samples.
				short[] muestras = new short[tamBuffer / 2];
				ByteBuffer bytes = ByteBuffer.allocate(tamBuffer).order(ByteOrder.LITTLE_ENDIAN);
				try {
					while (grabando) {
						int leidas = audioRecord.read(muestras, 0, muestras.length);
						if (leidas > 0) {
							bytes.clear();
							// Converts through a little-endian buffer because WAV stores samples
							// in that order. Only leidas * 2 bytes are written.
							bytes.asShortBuffer().put(muestras, 0, leidas);
							fichero.write(bytes.array(), 0, leidas * 2);
						}
					}
				} catch (IOException e) {
					AppLog.logString("WAVRecorder: " + e.getMessage());
				}
			}
		};
		hilo.start();
	}

	public void stopRecording() throws IOException, InterruptedException {
		grabando = false;
		audioRecord.stop();
		// Waits for the thread's last write before the header is rewritten and the file closed.
		hilo.join();
		audioRecord.release();
		fichero.seek(0);
		// Data length is the file length minus the 44-byte header. For example, 88244 bytes give
		// 88200 data bytes, which is one second at 44100 Hz mono 16-bit.
		fichero.write(WavEncoder.cabecera(sampleRate, 1, 16, (int) fichero.length() - 44));
		fichero.close();
	}
}
