package prilevio.recorder;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

/**
 * Pantalla inicial: una pestana por pantalla (grabar, grabaciones, PcMike, info y ayuda).
 */
public class TabMain extends TabActivity {
	/**
	 * Aviso de envio en maxima calidad; Grabaciones lo apaga con "no mostrar de nuevo".
	 */
	public static boolean showMaximumQualityMessage = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main);
		showMaximumQualityMessage = getSharedPreferences("prilevio", MODE_PRIVATE).getBoolean("mensaje", true);

		boolean grabacion = getIntent().getBooleanExtra("grabacion", false);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("grabar").setIndicator(getString(R.string.tab_grabar))
				.setContent(R.id.tab_grabar));
		tabHost.addTab(tabHost.newTabSpec("grabaciones").setIndicator(getString(R.string.tab_grabaciones))
				.setContent(new Intent(this, Grabaciones.class).putExtra("grabacion", grabacion)));
		tabHost.addTab(tabHost.newTabSpec("pcmike").setIndicator(getString(R.string.main_tab_pcmike))
				.setContent(new Intent(this, PcmikeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("info").setIndicator(getString(R.string.tab_info))
				.setContent(new Intent(this, Info.class)));
		tabHost.addTab(tabHost.newTabSpec("ayuda").setIndicator(getString(R.string.tab_ayuda))
				.setContent(new Intent(this, Ayuda.class)));

		findViewById(R.id.boton_mp4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				grabar(1);
			}
		});
		findViewById(R.id.boton_wav).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				grabar(2);
			}
		});

		// Tras una grabacion se abre la lista, que muestra el menu de la nueva grabacion.
		if (grabacion)
			tabHost.setCurrentTab(1);
	}

	private void grabar(int calidad) {
		Intent intent = new Intent(this, Grabar.class);
		intent.putExtra("calidad", calidad);
		startActivity(intent);
	}
}
