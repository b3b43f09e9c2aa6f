package prilevio.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabMainTest {
	@Test
	public void arrancaConCincoPestanas() {
		TabMain main = Robolectric.buildActivity(TabMain.class).setup().get();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		main.findViewById(R.id.boton_wav).performClick();
		Intent grabar = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Grabar.class.getName(), grabar.getComponent().getClassName());
		assertEquals(2, grabar.getIntExtra("calidad", 0));
		main.getTabHost().setCurrentTab(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentActivity() instanceof Ayuda);
		TextView ayuda = main.getCurrentActivity().findViewById(R.id.textAyuda);
		assertTrue(ayuda.getText().toString().startsWith("Grabar"));
	}
}
