/*
 * Robolectric tests of recording, the recordings list and the log, driven through the real
 * activities. Each test sets up its state with helpers inherited from Prueba. It then taps
 * buttons, list rows and dialog items, and checks the database rows, the files in the recordings
 * folder, the dialogs and the intents that were started. The menu positions used here are 1 to
 * send, 2 to rename, 3 to delete and 4 to delete all.
 */
package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import prilevio.recorder.clases.AppLog;
import prilevio.recorder.clases.Grabacion;

public class GrabacionesTest extends Prueba {
	static Grabaciones lista() {
		// The recordings list is tab 1 of TabMain, matching the order in which TabMain adds its
		// tabs.
		return (Grabaciones) pestana(abrir(null), 1);
	}

	/** A tap on a row: its menu. */
	static AlertDialog menu(Grabaciones gr, int fila) {
		// Clicks the row through the shadow list view, then idles so the menu dialog exists before
		// dialogo() reads it.
		shadowOf(gr.getListView()).performItemClick(fila);
		idle();
		return dialogo();
	}

	static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	static void renombrar(Grabaciones gr, String nombre) {
		// In the rename dialog, the content view is a LinearLayout whose first child is the name
		// field.
		shadowOf(menu(gr, 0)).clickOnItem(2);
		AlertDialog d = dialogo();
		((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText(nombre);
		pulsar(d, DialogInterface.BUTTON_POSITIVE);
	}

	static Intent enviado(Activity a) {
		// Sending goes through a chooser, whose EXTRA_INTENT holds the actual ACTION_SEND intent.
		Intent chooser = siguiente(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		return envio;
	}

	@Test
	public void grabarMp4GuardaLaFilaYAbreSuMenu() throws Exception {
		Grabar g = grabar(1);
		// With an empty folder, the first recording is named memo001.
		assertEquals("memo001", g.getTitle());
		// No pause button is shown for quality 1.
		assertEquals(View.GONE, g.findViewById(R.id.boton_pause_record).getVisibility());
		android.widget.ImageView luz = g.findViewById(R.id.imageLuzGrabacion);
		java.util.HashSet<Integer> luces = new java.util.HashSet<>();
		// Sampling the light four times, 500 ms apart, shows it blinking between exactly two
		// drawables.
		for (int i = 0; i < 4; i++) {
			esperar(500);
			luces.add(shadowOf(luz.getDrawable()).getCreatedFromResId());
		}
		assertEquals(2, luces.size());
		File f = new File(carpeta(), "memo001.mp4");
		Files.write(f.toPath(), new byte[3000]); // what the microphone gave; MediaRecorder writes nothing here
		// Stopping stores a row with the name, path, quality, file size, date and time.
		pulsar(g, R.id.boton_stop);
		Grabacion row = grabaciones().get(0);
		assertEquals("memo001", row.getNombre());
		assertEquals(f.getPath(), row.getRuta());
		assertEquals(1, row.getCalidad());
		assertEquals(3000, row.getTamano());
		assertTrue(row.getFecha().matches("\\d\\d/\\d\\d/\\d{4}") && row.getHora().matches("\\d\\d:\\d\\d:\\d\\d"));
		// Stop opens TabMain with the grabacion flag, so the list tab is shown.
		TabMain main = abrir(siguiente(g));
		assertTrue(main.getCurrentActivity() instanceof Grabaciones);
		esperar(1000);
		// After a wait, the list shows the menu of the new recording, titled with its name.
		assertEquals("memo001", shadowOf(dialogo()).getTitle());
		// The new file is also passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getPath()));
		assertEquals("memo002", grabar(1).getTitle());
	}

	@Test
	public void atrasGuardaYElNumeroSaltaLosFicherosQueYaExisten() throws Exception {
		carpeta().mkdirs();
		Files.write(new File(carpeta(), "memo001.wav").toPath(), new byte[0]);
		Grabar g = grabar(1);
		// The back key saves the recording the same way as stop, then finishes the screen.
		g.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("memo002", grabaciones().get(0).getNombre());
		assertTrue(g.isFinishing());
	}

	/** A device's recorder: stop throws while no audio has been captured yet. */
	@Implements(MediaRecorder.class)
	public static class GrabadorSinAudio extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	/** A recorder that cannot be prepared, as when its output file does not open. */
	@Implements(MediaRecorder.class)
	public static class GrabadorQueNoSePrepara extends GrabadorSinAudio {
		@Implementation
		protected void prepare() {
			throw new IllegalStateException();
		}
	}

	@Test
	@Config(shadows = GrabadorSinAudio.class)
	public void pararAntesDelAudioAvisaYLiberaElGrabador() throws Exception {
		Grabar g = grabar(1);
		// Reads the private recorder field so its state can still be checked after the screen
		// released it.
		MediaRecorder r = ReflectionHelpers.getField(g, "recorder");
		pulsar(g, R.id.boton_stop);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
		// A failed stop is reported in a dialog and the recorder is still released.
		assertEquals("ERROR stopRecording", shadowOf(dialogo()).getTitle());
	}

	@Test
	@Config(shadows = GrabadorQueNoSePrepara.class)
	public void siElGrabadorNoSePreparaAvisa() {
		grabar(1);
		// A prepare failure is reported right at the start of recording.
		assertEquals("ERROR startRecording", shadowOf(dialogo()).getTitle());
	}

	@Test
	public void laListaMuestraCadaGrabacionYSinFicheroSoloEliminar() throws Exception {
		// The sizes cover KB, MB, under 1 KB and -1. The last row is the one without a file, with
		// a shorter menu.
		guardar("uno", 1, 500 * 1024);
		guardar("dos", 2, 2621440);
		guardar("tres", 1, 100);
		guardar("cuatro", 1, -1);
		Grabaciones gr = lista();
		ListView lv = gr.getListView();
		assertEquals(4, lv.getCount());
		String[] tamanos = { "500KB", "2.5MB", "", "" };
		for (int i = 0; i < 3; i++) {
			View fila = lv.getAdapter().getView(i, null, lv);
			assertEquals(tamanos[i], texto(fila, R.id.txtTamano));
			// The envelope icon is hidden only for the quality-2 row.
			assertEquals(i == 1 ? View.INVISIBLE : View.VISIBLE, fila.findViewById(R.id.imageSobre).getVisibility());
		}
		assertEquals("uno", texto(lv.getAdapter().getView(0, null, lv), R.id.txtNombre));
		assertEquals("01/02/2026", texto(lv.getAdapter().getView(0, null, lv), R.id.txtFecha));
		// A row with a file offers five menu items; the row without one offers two.
		assertEquals(5, menu(gr, 0).getListView().getCount());
		assertEquals(2, menu(gr, 3).getListView().getCount());
	}

	@Test
	public void renombrarCambiaFicheroFilaYListaYRechazaNombresNoValidos() throws Exception {
		Grabacion uno = guardar("uno", 1, 10);
		guardar("dos", 2, 10);
		Grabaciones gr = lista();
		// An empty name, a leading dot, a space, an accent and an existing name each bring an
		// error dialog. Only the duplicate name has its own message.
		for (String malo : new String[] { "", ".x", "a b", "canción", "dos" }) {
			renombrar(gr, malo);
			assertEquals("Error:", shadowOf(dialogo()).getTitle());
			assertEquals(malo.equals("dos") ? "Ya existe una grabación con ese nombre." : "Nombre no válido: use solo letras y números, sin espacios ni acentos.", shadowOf(dialogo()).getMessage());
		}
		// After the rejected names, the row and its file are unchanged.
		assertEquals("uno", grabaciones().get(0).getNombre());
		assertTrue(new File(uno.getRuta()).exists());
		renombrar(gr, "Nuevo1");
		// Renaming keeps the .mp4 extension of quality 1 and moves the file within the folder.
		File nuevo = new File(carpeta(), "Nuevo1.mp4");
		assertTrue(nuevo.exists() && !new File(uno.getRuta()).exists());
		assertEquals(nuevo.getPath(), grabaciones().get(0).getRuta());
		// The list's own object is renamed too, without reopening the screen.
		assertEquals("Nuevo1", ((Grabacion) gr.getListView().getItemAtPosition(0)).getNombre());
	}

	@Test
	public void eliminarUnaTrasSiYNadaTrasNo() throws Exception {
		Grabacion uno = guardar("uno", 1, 10);
		guardar("dos", 1, 10);
		Grabaciones gr = lista();
		// Delete asks first; the negative button leaves both rows.
		shadowOf(menu(gr, 0)).clickOnItem(3);
		pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, grabaciones().size());
		shadowOf(menu(gr, 0)).clickOnItem(3);
		pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("dos", grabaciones().get(0).getNombre());
		assertEquals(1, grabaciones().size());
		// Confirming removes the file as well as the row, and the list shrinks at once.
		assertFalse(new File(uno.getRuta()).exists());
		assertEquals(1, gr.getListView().getCount());
	}

	@Test
	public void eliminarTodasBorraFilasYFicherosYReiniciaElNumero() throws Exception {
		Grabacion uno = guardar("uno", 1, 10);
		guardar("dos", 2, 10);
		// Saving memo001 first, so the test can show that the counter resets after delete all.
		grabar(1).onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Grabaciones gr = lista();
		shadowOf(menu(gr, 0)).clickOnItem(4);
		pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(grabaciones().isEmpty());
		assertFalse(new File(uno.getRuta()).exists());
		assertEquals(0, gr.getListView().getCount());
		// With the folder empty, numbering starts again at memo001.
		assertEquals("memo001", grabar(1).getTitle());
	}

	@Test
	public void enviarUsaElFileProviderYElAvisoWavHastaNoMostrarDeNuevo() throws Exception {
		guardar("uno", 1, 10);
		guardar("dos", 2, 10);
		Grabaciones gr = lista();
		// An mp4 row goes straight to the chooser.
		shadowOf(menu(gr, 0)).clickOnItem(1);
		Intent envio = enviado(gr);
		// The stream is a content URI from the app's FileProvider, not a file path.
		assertEquals(Uri.parse("content://prilevio.recorder.fileprovider/grabaciones/uno.mp4"), envio.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Grabación - uno", envio.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(envio.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Quicktime"));
		// A wav row first shows the maximum-quality notice and starts no intent.
		shadowOf(menu(gr, 1)).clickOnItem(1);
		assertNull(siguiente(gr));
		assertTrue(shadowOf(dialogo()).getMessage().toString().startsWith("Ahora puede"));
		// The positive button sends and stores the preference, so later wav sends skip the notice.
		pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(enviado(gr).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/dos.wav"));
		// Set back to true by hand, so the check proves that TabMain.onCreate reloads the flag
		// from preferences.
		TabMain.showMaximumQualityMessage = true;
		abrir(null);
		assertFalse(TabMain.showMaximumQualityMessage);
		shadowOf(menu(gr, 1)).clickOnItem(1);
		enviado(gr);
	}

	@Test
	public void elRegistroSeLimpiaYSeEnviaDesdeInfoYConfiguracion() throws Exception {
		// A null message is still logged, written as "null".
		AppLog.logString(null);
		AppLog.logString("hola");
		List<String> lineas = Files.readAllLines(new File(Inicio.FILE_LOG).toPath());
		// Each line is the date, a space, the time, a tab and the message.
		assertTrue(lineas.get(lineas.size() - 1).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\thola"));
		Activity info = pestana(abrir(null), 3);
		assertEquals("Versión 1.0", ((TextView) info.findViewById(R.id.textVersion)).getText().toString());
		// Configuracion is built on its own because TabMain has no tab for it.
		Activity configuracion = org.robolectric.Robolectric.buildActivity(Configuracion.class).setup().get();
		for (Activity a : new Activity[] { info, configuracion }) {
			AppLog.logString("hola");
			// Menu item 10 clears the log after confirmation, leaving a single start line that
			// ends in a tab.
			shadowOf(a).clickMenuItem(10);
			pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
			lineas = Files.readAllLines(new File(Inicio.FILE_LOG).toPath());
			assertEquals(1, lineas.size());
			assertTrue(lineas.get(0).endsWith("\tINICIO DEL LOG\t"));
			// Menu item 11 sends the log as a file URI, with the app name and version at the start
			// of the text.
			shadowOf(a).clickMenuItem(11);
			Intent envio = enviado(a);
			assertEquals(Uri.fromFile(new File(Inicio.FILE_LOG)), envio.getParcelableExtra(Intent.EXTRA_STREAM));
			assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).startsWith("Application: PrileVio Recorder\nVersion Code: 1.0\n"));
		}
	}
}
