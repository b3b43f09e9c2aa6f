package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import prilevio.recorder.clases.BaseDatosAdapter;
import prilevio.recorder.clases.Grabacion;

/** What the tests share: the main looper, the start, the recordings folder, the microphone. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void esperar(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until another thread makes the condition true (20 s at most). */
	static void hasta(BooleanSupplier condicion) throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			if (condicion.getAsBoolean())
				return;
			idle();
			Thread.sleep(10);
		}
		fail("no llega a cumplirse");
	}

	/** The phone's Wi-Fi, on or off; its address is loopback, so that no scan leaves this machine. */
	static void wifi(boolean conectada) throws IOException {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("\"casa\"");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
						conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	static TabMain abrir(Intent intent) {
		return Robolectric.buildActivity(TabMain.class, intent).setup().get();
	}

	static Activity pestana(TabMain main, int n) {
		main.getTabHost().setCurrentTab(n);
		idle();
		return main.getCurrentActivity();
	}

	static Intent siguiente(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void pulsar(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** From the start: the record tab's button for this quality. */
	static Grabar grabar(int calidad) {
		TabMain main = abrir(null);
		pulsar(main, calidad == 1 ? R.id.boton_mp4 : R.id.boton_wav);
		Grabar g = Robolectric.buildActivity(Grabar.class, siguiente(main)).setup().get();
		// As a device does once the window shows; the host here leaves it hidden, and the chronometer stopped.
		g.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		return g;
	}

	static AlertDialog dialogo() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void pulsar(AlertDialog d, int boton) {
		d.getButton(boton).performClick();
		idle();
	}

	static File carpeta() {
		return new File(Environment.getExternalStorageDirectory(), Grabar.AUDIO_RECORDER_FOLDER);
	}

	static ArrayList<Grabacion> grabaciones() {
		BaseDatosAdapter bda = new BaseDatosAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			return bda.getGrabaciones();
		} finally {
			bda.close();
		}
	}

	/** A saved recording as Grabar saves one; bytes < 0 leaves no file. */
	static Grabacion guardar(String nombre, int calidad, int bytes) throws IOException {
		carpeta().mkdirs();
		File f = new File(carpeta(), nombre + (calidad == 1 ? ".mp4" : ".wav"));
		if (bytes >= 0)
			Files.write(f.toPath(), new byte[bytes]);
		Grabacion g = new Grabacion();
		g.setNombre(nombre);
		g.setRuta(f.getPath());
		g.setCalidad(calidad);
		g.setTamano(bytes);
		g.setFecha("01/02/2026");
		g.setHora("10:00:00");
		BaseDatosAdapter bda = new BaseDatosAdapter(RuntimeEnvironment.getApplication()).open();
		g.setId(bda.insertGrabacion(g));
		bda.close();
		return g;
	}

	static short[] muestras(int n, int desde) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (desde + i * 7);
		return s;
	}

	/** The samples of a WAV file after checking its header: RIFF sizes, rate, mono, 16 bits. */
	static short[] leerWav(File f, int frecuencia) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int datos = b.limit() - 44;
		assertEquals(0x46464952, b.getInt(0));
		assertEquals(datos + 36, b.getInt(4));
		assertEquals(1, b.getShort(22));
		assertEquals(frecuencia, b.getInt(24));
		assertEquals(16, b.getShort(34));
		assertEquals(datos, b.getInt(40));
		short[] s = new short[datos / 2];
		b.position(44);
		b.asShortBuffer().get(s);
		return s;
	}

	/** The microphone: gives the samples handed to it, in order, then silence with no samples. */
	static class Microfono implements ShadowAudioRecord.AudioRecordSource {
		private short[] pendientes = new short[0];
		private int pos;

		Microfono() {
			ShadowAudioRecord.setSourceProvider(r -> this);
		}

		synchronized boolean vacio() {
			return pos == pendientes.length;
		}

		/** Gives these samples and waits until the recorder has read them all. */
		void grabar(short[] s) throws InterruptedException {
			synchronized (this) {
				pendientes = s;
				pos = 0;
			}
			hasta(this::vacio);
		}

		@Override
		public int readInShortArray(short[] a, int off, int len, boolean blocking) {
			synchronized (this) {
				int n = Math.min(len, pendientes.length - pos);
				System.arraycopy(pendientes, pos, a, off, n);
				pos += n;
				if (n > 0)
					return n;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
			}
			return 0;
		}
	}
}
