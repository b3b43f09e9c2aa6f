/*
 * Loads a whole WAV file into memory and writes cut-and-joined copies of it. leer walks the RIFF
 * chunks, taking the format from "fmt " and the samples from "data". The getters and WriteFile
 * depend on leer having run. cabecera builds the 44-byte PCM header, which is used here and by
 * WAVRecorder. A frame is SAMPLES_PER_FRAME sample frames, each covering all channels.
 */
package prilevio.recorder.clases.wav;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Fichero WAV PCM: sus muestras se cuentan en frames de SAMPLES_PER_FRAME muestras; el
 * ultimo frame puede estar incompleto.
 */
public class WavEncoder extends WavParent {
	private static final int SAMPLES_PER_FRAME = 1024;
	private int sampleRate;
	private int canales;
	private int bits;
	private byte[] datos;

	void leer(File fichero) throws IOException {
		byte[] bytes = new byte[(int) fichero.length()];
		DataInputStream is = new DataInputStream(new FileInputStream(fichero));
		try {
			is.readFully(bytes);
		} finally {
			is.close();
		}
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Rejects a file shorter than 12 bytes or without the RIFF and WAVE tags before any chunk
		// is read.
		if (bytes.length < 12 || !"RIFF".equals(id(bytes, 0)) || !"WAVE".equals(id(bytes, 8)))
			throw new IOException("No es un fichero WAV: " + fichero);
		int pos = 12;
		// Each chunk has a 4-byte id and a 4-byte little-endian size. The loop stops when fewer
		// than 8 bytes remain for a chunk header.
		while (pos + 8 <= bytes.length) {
			String id = id(bytes, pos);
			int tamano = b.getInt(pos + 4);
			if (id.equals("fmt ")) {
				// Offsets count from the chunk start, including its 8-byte header: channels at
				// +10, sample rate at +12, bits per sample at +22.
				canales = b.getShort(pos + 10);
				sampleRate = b.getInt(pos + 12);
				bits = b.getShort(pos + 22);
			} else if (id.equals("data")) {
				// The slice is clamped to the end of the file, so a short file keeps the bytes it
				// has.
				datos = Arrays.copyOfRange(bytes, pos + 8, Math.min(pos + 8 + tamano, bytes.length));
			}
			// Chunks are padded to an even size, so an odd size skips one extra byte: a 9-byte
			// chunk advances 8 + 9 + 1 = 18.
			pos += 8 + tamano + (tamano & 1);
		}
		// A sampleRate of 0 means no "fmt " chunk was found.
		if (datos == null || sampleRate == 0)
			throw new IOException("WAV sin formato o sin datos: " + fichero);
	}

	private static String id(byte[] bytes, int pos) {
		return new String(bytes, pos, 4, StandardCharsets.US_ASCII);
	}

	/**
	 * Cabecera de 44 bytes de un WAV PCM con bytesDatos bytes de muestras.
	 */
	public static byte[] cabecera(int sampleRate, int canales, int bits, int bytesDatos) {
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 plus the data bytes, that is the 44-byte header minus the 8 bytes of
		// "RIFF" and its size field. Byte rate and block align follow from rate, channels and
		// bits: 44100 Hz, mono, 16 bits gives 88200 bytes per second and 2 bytes per frame.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytesDatos)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) canales).putInt(sampleRate)
				.putInt(sampleRate * canales * bits / 8).putShort((short) (canales * bits / 8))
				.putShort((short) bits).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytesDatos);
		return b.array();
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerFrame() {
		return SAMPLES_PER_FRAME;
	}

	public int getNumFrames() {
		int muestras = datos.length / (canales * bits / 8);
		// Rounds up, so a partial last frame counts: 2500 samples give 3 frames of 1024.
		return (muestras + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
	}

	/**
	 * Escribe en out los frames [startFrame, startFrame + numFrames) de este fichero seguidos de
	 * todas las muestras de appended.
	 */
	public void WriteFile(File out, WavEncoder appended, int startFrame, int numFrames) throws IOException {
		int bytesFrame = SAMPLES_PER_FRAME * canales * bits / 8;
		// Both offsets are clamped to the data length, so frames past the end give an empty slice
		// instead of an exception.
		int desde = Math.min(startFrame * bytesFrame, datos.length);
		int hasta = Math.min((startFrame + numFrames) * bytesFrame, datos.length);
		FileOutputStream os = new FileOutputStream(out);
		try {
			// The header length is the kept slice plus all of appended's data, matching the two
			// writes below.
			os.write(cabecera(sampleRate, canales, bits, hasta - desde + appended.datos.length));
			os.write(datos, desde, hasta - desde);
			os.write(appended.datos);
		} finally {
			os.close();
		}
	}
}
