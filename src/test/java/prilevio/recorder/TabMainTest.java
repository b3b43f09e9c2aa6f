package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TabMainTest extends Prueba {
	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void arrancaConUnaPestanaPorPantalla() throws Exception {
		wifi(true);
		ActivityController<TabMain> control = Robolectric.buildActivity(TabMain.class).setup();
		TabMain main = control.get();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		for (int calidad = 1; calidad <= 2; calidad++) {
			pulsar(main, calidad == 1 ? R.id.boton_mp4 : R.id.boton_wav);
			Intent grabar = siguiente(main);
			assertEquals(Grabar.class.getName(), grabar.getComponent().getClassName());
			assertEquals(calidad, grabar.getIntExtra("calidad", 0));
		}
		assertTrue(pestana(main, 1).findViewById(android.R.id.list) instanceof ListView);
		Activity pcmike = pestana(main, 2);
		hasta(() -> texto(pcmike, R.id.pcmike_tv_wsstate).equals("Desconectado"));
		assertEquals(pcmike.getString(R.string.pcmike_automatic_error_message), shadowOf(dialogo()).getMessage());
		assertEquals("Versión 1.0", texto(pestana(main, 3), R.id.textVersion));
		assertTrue(pestana(main, 4) instanceof Ayuda);
		control.destroy();
	}

	@Test
	public void trasGrabarAbreLaListaYElMenuDeLaUltima() throws Exception {
		guardar("antigua", 1, 10);
		guardar("nueva", 1, 10);
		TabMain main = abrir(new Intent().putExtra("grabacion", true));
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertTrue(main.getCurrentActivity().getIntent().getBooleanExtra("grabacion", false));
		assertNull(dialogo());
		esperar(1000);
		assertEquals("nueva", shadowOf(dialogo()).getTitle());
	}

	@Test
	public void laAyudaMuestraSuTexto() {
		Activity ayuda = pestana(abrir(null), 4);
		assertTrue(texto(ayuda, R.id.textAyuda).startsWith("Grabar: pulse Grabar MP4"));
	}
}
