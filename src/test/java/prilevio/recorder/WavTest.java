package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ShortBuffer;

import prilevio.recorder.clases.Grabacion;
import prilevio.recorder.clases.wav.WavEncoder;
import prilevio.recorder.clases.wav.WavParent;

public class WavTest extends Prueba {
	static SharedPreferences prefs(String nombre) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, Context.MODE_PRIVATE);
	}

	static short[] unir(short[]... partes) {
		ShortBuffer b = ShortBuffer.allocate(10000);
		for (short[] p : partes)
			b.put(p);
		short[] s = new short[b.position()];
		b.flip();
		b.get(s);
		return s;
	}

	static void llamada() {
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
	}

	@Test
	public void configuracionGuardaConAceptarYNoConCancelar() {
		TabMain main = abrir(null);
		Activity info = pestana(main, 3);
		pulsar(info, R.id.info_settings);
		Intent ajustes = siguiente(main);
		assertEquals(Configuracion.class.getName(), ajustes.getComponent().getClassName());
		Configuracion c = Robolectric.buildActivity(Configuracion.class, ajustes).setup().get();
		Button hz = c.findViewById(R.id.buttonHercios);
		assertEquals("Frecuencia: 16000 Hz", hz.getText().toString());
		pulsar(c, R.id.buttonHercios);
		AlertDialog menu = dialogo();
		assertEquals(4, menu.getListView().getAdapter().getCount());
		assertTrue(((MenuItem) menu.getListView().getAdapter().getItem(1)).isChecked());
		shadowOf(menu).clickOnItem(2);
		assertEquals("Frecuencia: 22050 Hz", hz.getText().toString());
		((CheckBox) c.findViewById(R.id.chkBeepRecognizer)).setChecked(false);
		pulsar(c, R.id.buttonMenuAceptar);
		assertTrue(c.isFinishing());
		assertEquals(22050, prefs("prilevio").getInt("hercios", 0));
		assertEquals("22050 Hz (2.6 MB/min.)", prefs("prilevio").getString("hercios_string", ""));
		assertFalse(prefs("pcmikeSettings").getBoolean("beep", true));

		c = Robolectric.buildActivity(Configuracion.class).setup().get();
		hz = c.findViewById(R.id.buttonHercios);
		assertEquals("Frecuencia: 22050 Hz", hz.getText().toString());
		pulsar(c, R.id.buttonHercios);
		shadowOf(dialogo()).clickOnItem(3);
		((CheckBox) c.findViewById(R.id.chkBeepRecognizer)).setChecked(true);
		pulsar(c, R.id.buttonMenuCancelar);
		assertTrue(c.isFinishing());
		assertEquals(22050, prefs("prilevio").getInt("hercios", 0));
		assertFalse(prefs("pcmikeSettings").getBoolean("beep", true));
	}

	@Test
	public void grabaWavALaFrecuenciaElegida() throws Exception {
		Microfono mic = new Microfono();
		prefs("prilevio").edit().putInt("hercios", 22050).commit();
		Grabar g = grabar(2);
		short[] a = muestras(5000, 3);
		mic.grabar(a);
		pulsar(g, R.id.boton_stop);
		File f = new File(carpeta(), "memo001.wav");
		assertArrayEquals(a, leerWav(f, 22050));
		Grabacion row = grabaciones().get(0);
		assertEquals(2, row.getCalidad());
		assertEquals(f.length(), row.getTamano());
	}

	@Test
	public void unaFrecuenciaRechazadaPasaALaSiguiente() throws Exception {
		Microfono mic = new Microfono();
		prefs("prilevio").edit().putInt("hercios", 1).commit();
		Grabar g = grabar(2);
		mic.grabar(muestras(100, 0));
		pulsar(g, R.id.boton_stop);
		assertEquals(100, leerWav(new File(carpeta(), "memo001.wav"), 16000).length);
	}

	@Test
	public void pausarYReanudarUneLosTrozosEnOrden() throws Exception {
		Microfono mic = new Microfono();
		Grabar g = grabar(2);
		Chronometer crono = g.findViewById(R.id.chronometer);
		Button pausa = g.findViewById(R.id.boton_pause_record);
		ImageView luz = g.findViewById(R.id.imageLuzGrabacion);
		short[] a = muestras(3000, 1), b = muestras(2500, 9), c = muestras(1500, 20);
		mic.grabar(a);
		esperar(3000);
		pulsar(g, R.id.boton_pause_record);
		assertEquals("Grabar", pausa.getText().toString());
		assertEquals(R.drawable.luz_apagada, shadowOf(luz.getDrawable()).getCreatedFromResId());
		long grabado = SystemClock.elapsedRealtime() - crono.getBase();
		esperar(5000);
		pulsar(g, R.id.boton_pause_record);
		assertEquals("Pausa", pausa.getText().toString());
		assertEquals(grabado, SystemClock.elapsedRealtime() - crono.getBase());
		mic.grabar(b);
		pulsar(g, R.id.boton_pause_record);
		pulsar(g, R.id.boton_pause_record);
		mic.grabar(c);
		pulsar(g, R.id.boton_stop);
		File f = new File(carpeta(), "memo001.wav");
		assertArrayEquals(unir(a, b, c), leerWav(f, 16000));
		assertEquals(f.length(), grabaciones().get(0).getTamano());
		assertFalse(new File(carpeta(), "temp1.wav").exists());
		assertEquals(0, new File(carpeta(), "Temp").list().length);
	}

	@Test
	public void unaLlamadaPausaElWavYGuardaElMp4() throws Exception {
		Microfono mic = new Microfono();
		Grabar g = grabar(2);
		short[] a = muestras(2000, 1), b = muestras(1000, 5), c = muestras(700, 3);
		mic.grabar(a);
		pulsar(g, R.id.boton_pause_record);
		pulsar(g, R.id.boton_pause_record);
		mic.grabar(b);
		llamada();
		assertEquals("Grabar", ((Button) g.findViewById(R.id.boton_pause_record)).getText().toString());
		pulsar(g, R.id.boton_pause_record);
		mic.grabar(c);
		pulsar(g, R.id.boton_stop);
		assertArrayEquals(unir(a, b, c), leerWav(new File(carpeta(), "memo001.wav"), 16000));

		Grabar mp4 = grabar(1);
		llamada();
		assertTrue(mp4.isFinishing());
		assertEquals(new File(carpeta(), "memo002.mp4").getPath(), grabaciones().get(1).getRuta());
	}

	@Test
	public void unirConservaTodasLasMuestrasConUnFrameIncompleto() throws Exception {
		File fa = new File(carpeta(), "a.wav"), fb = new File(carpeta(), "b.wav"), out = new File(carpeta(), "c.wav");
		short[] a = muestras(2500, 2), b = muestras(700, 8);
		carpeta().mkdirs();
		escribirWav(fa, a);
		escribirWav(fb, b);
		WavParent.ProgressListener nada = f -> true;
		WavEncoder wa = (WavEncoder) WavParent.create(fa.getPath(), nada);
		WavEncoder wb = (WavEncoder) WavParent.create(fb.getPath(), nada);
		assertEquals(3, wa.getNumFrames());
		wa.WriteFile(out, wb, 0, wa.getNumFrames());
		assertArrayEquals(unir(a, b), leerWav(out, 8000));
		wb.WriteFile(out, wa, 0, wb.getNumFrames());
		assertArrayEquals(unir(b, a), leerWav(out, 8000));
		wa.WriteFile(out, wb, 1, 1);
		assertArrayEquals(unir(java.util.Arrays.copyOfRange(a, 1024, 2048), b), leerWav(out, 8000));
	}

	static void escribirWav(File f, short[] s) throws Exception {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(s.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.asShortBuffer().put(s);
		java.io.FileOutputStream os = new java.io.FileOutputStream(f);
		os.write(WavEncoder.cabecera(8000, 1, 16, s.length * 2));
		os.write(b.array());
		os.close();
	}
}
