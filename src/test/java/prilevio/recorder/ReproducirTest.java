package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import prilevio.recorder.clases.Grabacion;

public class ReproducirTest extends Prueba {
	/** From the list: a tap on the recording, then "reproducir". */
	static ActivityController<Reproducir> reproducir(int milisegundos) throws Exception {
		Grabacion g = guardar("uno", 2, 10);
		if (milisegundos > 0)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(g.getRuta()), new ShadowMediaPlayer.MediaInfo(milisegundos, 0));
		Grabaciones gr = GrabacionesTest.lista();
		shadowOf(GrabacionesTest.menu(gr, 0)).clickOnItem(0);
		Intent intent = siguiente(gr);
		assertEquals(g.getRuta(), intent.getStringExtra("rutaFichero"));
		return Robolectric.buildActivity(Reproducir.class, intent).setup();
	}

	static MediaPlayer reproductor(Reproducir r) {
		return ReflectionHelpers.getField(r, "mediaPlayer");
	}

	@Test
	public void reproducirDesdeLaListaTocaElFichero() throws Exception {
		Reproducir r = reproducir(3000).get();
		assertEquals("uno", r.getTitle());
		assertTrue(reproductor(r).isPlaying());
	}

	@Test
	public void elBotonPausaYReanudaYAlAcabarVuelveAReproducir() throws Exception {
		ActivityController<Reproducir> control = reproducir(3000);
		Reproducir r = control.get();
		Button boton = r.findViewById(R.id.boton_reproducir);
		assertEquals("Pausa", boton.getText().toString());
		pulsar(r, R.id.boton_reproducir);
		assertFalse(reproductor(r).isPlaying());
		assertEquals("Reproducir", boton.getText().toString());
		pulsar(r, R.id.boton_reproducir);
		assertTrue(reproductor(r).isPlaying());
		esperar(3500);
		assertEquals("Reproducir", boton.getText().toString());
		MediaPlayer mp = reproductor(r);
		control.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void unFicheroQueNoSePuedeReproducirMuestraUnError() throws Exception {
		reproducir(0);
		assertEquals("Error", shadowOf(dialogo()).getTitle());
	}
}
