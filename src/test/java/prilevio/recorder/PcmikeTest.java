/*
 * Robolectric tests of the PcMike screen against a local ServidorPc that plays the desktop side on
 * 127.0.0.1. The screen connects from the address saved in "pcmikeSettings", searches the subnet
 * when that fails, or takes an address typed in a dialog. Tests send commands with broadcast and
 * wait with hasta for the "ANDROID#" messages the app sends back. Speech is driven through
 * Robolectric's shadow recognizer. cerrar destroys the screen and stops the server after each
 * test, so the port is free for the next one.
 */
package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import prilevio.recorder.pc.ServidorPc;

public class PcmikeTest extends Prueba {
	static final int PUERTO = 49376;
	ServidorPc pc;
	ActivityController<PcmikeActivity> control;

	@After
	public void cerrar() throws Exception {
		// control and pc stay null in tests that never open the screen or start a server.
		if (control != null)
			control.destroy();
		if (pc != null)
			pc.stop(1000);
	}

	static void direccion(String ip, int puerto) {
		RuntimeEnvironment.getApplication().getSharedPreferences("pcmikeSettings", Context.MODE_PRIVATE).edit()
				.putString("ip", ip).putInt("port", puerto).commit();
	}

	PcmikeActivity pcmike(int modo) {
		// Mode 1 starts the automatic connection and mode 2 opens the manual address dialog, as
		// the tests below use them.
		control = Robolectric.buildActivity(PcmikeActivity.class, new Intent().putExtra("pcmikeMode", modo)).setup();
		return control.get();
	}

	static String estado(PcmikeActivity p) {
		return ((TextView) p.findViewById(R.id.pcmike_tv_wsstate)).getText().toString();
	}

	/** The PC program listening on 127.0.0.1, and the app connected to it from its saved address. */
	PcmikeActivity conectado() throws Exception {
		return conectado(PUERTO, PUERTO);
	}

	/** The same with the PC on one port and another port saved: the app searches for it. */
	PcmikeActivity conectado(int puertoPc, int puertoGuardado) throws Exception {
		wifi(true);
		pc = new ServidorPc("127.0.0.1", puertoPc).arrancar();
		direccion("127.0.0.1", puertoGuardado);
		PcmikeActivity p = pcmike(1);
		// status:loaded is the first message the app sends after connecting.
		recibe("status:loaded");
		hasta(() -> estado(p).equals("Conectado"));
		return p;
	}

	void recibe(String mensaje) throws Exception {
		// Each received message is removed when matched, so expecting the same message twice
		// requires it to be sent twice.
		hasta(() -> pc.recibidos.remove("ANDROID#" + mensaje));
	}

	/** A command from the PC, then a request whose answer shows that the command was done. */
	void orden(String comando) throws Exception {
		pc.broadcast(comando);
		pc.broadcast("request#1");
		// The request is answered after the command, so its mic:on or mic:off reply shows the
		// command was handled; removeIf clears every such reply.
		hasta(() -> pc.recibidos.removeIf(m -> m.startsWith("ANDROID#mic:o")));
	}

	static int boton(PcmikeActivity p) {
		return shadowOf(((ImageView) p.findViewById(R.id.boton_stop)).getDrawable()).getCreatedFromResId();
	}

	static Intent escucha() {
		return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
	}

	static void reconoce(String... alternativas) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternativas)));
		// Delivers the alternatives as a finished listen, then idles so the result reaches the PC.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		idle();
	}

	static boolean silenciado() {
		// Muted means the screen silenced the music stream.
		return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC);
	}

	static AlertDialog manual(String ip, String puerto) {
		AlertDialog d = dialogo();
		((EditText) d.findViewById(R.id.dialog_et_ip)).setText(ip);
		((EditText) d.findViewById(R.id.dialog_et_port)).setText(puerto);
		// The negative button submits the typed address. The dialog returned is whatever the
		// screen shows next, an error in the failing cases.
		pulsar(d, DialogInterface.BUTTON_NEGATIVE);
		return dialogo();
	}

	@Test
	public void conectaConLaDireccionGuardada() throws Exception {
		conectado();
		assertFalse(silenciado());
	}

	@Test
	public void sinLaGuardadaBuscaElPcEnLaSubredYGuardaSuPuerto() throws Exception {
		// Saved port 49375 fails, so the app sweeps, finds the PC on 49377 and stores that port.
		PcmikeActivity p = conectado(49377, 49375);
		assertEquals(49377, p.getSharedPreferences("pcmikeSettings", 0).getInt("port", 0));
	}

	@Test
	public void sinPcTrasElBarridoAvisaYAbreElDialogoManual() throws Exception {
		wifi(true);
		PcmikeActivity p = pcmike(1);
		hasta(() -> estado(p).equals("Desconectado"));
		// With no server anywhere, the sweep ends with the automatic error. Its positive button
		// opens the manual address dialog.
		assertEquals(p.getString(R.string.pcmike_automatic_error_message), shadowOf(dialogo()).getMessage());
		pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Dirección del PC - casa", shadowOf(dialogo()).getTitle());
	}

	@Test
	public void cancelarLaBusquedaAvisa() throws Exception {
		wifi(true);
		// The executor never runs the search, so the search never ends and only the cancel button
		// can stop it.
		ShadowPausedAsyncTask.overrideExecutor(busqueda -> { }); // the search still under way, as on a real network
		PcmikeActivity p = pcmike(1);
		pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(p.getString(R.string.pcmike_automatic_error_message), shadowOf(dialogo()).getMessage());
		assertEquals("Desconectado", estado(p));
	}

	@Test
	public void laDireccionManualConectaYRechazaDatosNoValidos() throws Exception {
		wifi(false);
		PcmikeActivity p = pcmike(2);
		// With nothing saved, the field shows the default address.
		assertEquals("192.168.1.100", ((EditText) dialogo().findViewById(R.id.dialog_et_ip)).getText().toString());
		pc = new ServidorPc("127.0.0.1", PUERTO).arrancar();
		// With Wi-Fi off, a manual connection is refused even though the server is running.
		assertEquals(p.getString(R.string.main_pcmike_error_wifi), shadowOf(manual("127.0.0.1", "" + PUERTO)).getMessage());
		wifi(true);
		// An empty IP, port 0, port 65536 and a non-number are each rejected with the same
		// message, and nothing reaches the server.
		for (String[] malo : new String[][] { { "", "49376" }, { "127.0.0.1", "0" }, { "127.0.0.1", "65536" }, { "127.0.0.1", "x" } }) {
			pulsar(p, R.id.pcmike_fl_bottom);
			assertEquals(p.getString(R.string.pcmike_wrong_data_connection), shadowOf(manual(malo[0], malo[1])).getMessage());
		}
		assertTrue(pc.recibidos.isEmpty());
		pulsar(p, R.id.pcmike_fl_bottom);
		manual("127.0.0.1", "" + PUERTO);
		recibe("status:loaded");
		control.destroy();
		// Reopening in manual mode fills the dialog with the address just used, which shows it was
		// saved.
		pcmike(2);
		assertEquals("127.0.0.1", ((EditText) dialogo().findViewById(R.id.dialog_et_ip)).getText().toString());
		assertEquals("" + PUERTO, ((EditText) dialogo().findViewById(R.id.dialog_et_port)).getText().toString());
	}

	@Test
	public void obedeceLasOrdenesDelPcYLeEnviaLoReconocido() throws Exception {
		PcmikeActivity p = conectado();
		// mic#on starts a listen with the default es-ES and 3 alternatives and is echoed back as
		// mic:on.
		pc.broadcast("mic#on");
		recibe("mic:on");
		Intent primera = escucha();
		assertEquals("es-ES", primera.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(3, primera.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals(R.drawable.animation_mic_on, boton(p));
		reconoce("hola", "ola");
		recibe("result:hola|ola");
		// A new intent shows that continuous mode started another listen after the result.
		assertNotSame(primera, escucha());
		orden("mic#sleep");
		assertEquals(R.drawable.animation_mic_sleep, boton(p));
		orden("mic#off");
		assertEquals(R.drawable.mic_off, boton(p));
		orden("language#en-US");
		orden("maxalternatives#5");
		orden("continuous#false");
		pc.broadcast("mic#on");
		recibe("mic:on");
		// The language reaches the recognizer in lowercase.
		assertEquals("en-us", escucha().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals(5, escucha().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		reconoce("adios");
		recibe("result:adios");
		// With continuous off, a result ends the listen with mic:reset and the button goes back to
		// off.
		recibe("mic:reset");
		assertEquals(R.drawable.mic_off, boton(p));
		orden("nada#1");
		// An unknown command is logged as "Cannot handle data".
		assertTrue(new String(Files.readAllBytes(new File(Inicio.FILE_LOG).toPath())).contains("Cannot handle data: nada#1"));
	}

	@Test
	public void elBotonEnciendeApagaYDespierta() throws Exception {
		PcmikeActivity p = conectado();
		// The button cycles from off to on and from on to off; from sleep it goes straight back to
		// on.
		pulsar(p, R.id.boton_stop);
		recibe("mic:on");
		Intent escuchando = escucha();
		pulsar(p, R.id.boton_stop);
		assertEquals(R.drawable.mic_off, boton(p));
		pulsar(p, R.id.boton_stop);
		recibe("mic:on");
		assertNotSame(escuchando, escucha());
		orden("mic#sleep");
		pulsar(p, R.id.boton_stop);
		recibe("mic:on");
		assertEquals(R.drawable.animation_mic_on, boton(p));
	}

	@Test
	public void siElPcCierraReconectaYElSonidoSeSilenciaSoloSinPitido() throws Exception {
		// With beep off, the screen mutes the music stream while connected.
		RuntimeEnvironment.getApplication().getSharedPreferences("pcmikeSettings", 0).edit().putBoolean("beep", false).commit();
		PcmikeActivity p = conectado();
		assertTrue(silenciado());
		// When the PC closes every connection, the app shows Desconectado and unmutes, then
		// reconnects on its own after a delay.
		pc.getConnections().forEach(c -> c.close());
		hasta(() -> estado(p).equals("Desconectado") && !silenciado());
		esperar(2000);
		recibe("status:loaded");
		hasta(() -> estado(p).equals("Conectado"));
	}

	@Test
	public void unaLlamadaReiniciaLaEscuchaOAvisaAlPc() throws Exception {
		PcmikeActivity p = conectado();
		// A simulated call while the mic is idle sends mic:reset; a call during a listen starts a
		// new listen.
		WavTest.llamada();
		recibe("mic:reset");
		pulsar(p, R.id.boton_stop);
		recibe("mic:on");
		Intent escuchando = escucha();
		WavTest.llamada();
		assertNotSame(escuchando, escucha());
	}
}
