/*
 * Plays one recording given by the "rutaFichero" extra and uses "nombre" as the title. Playback
 * starts at once. If the source cannot be set, prepared or started, the error is logged, the
 * button is disabled, a dialog shows the path, and no listeners are attached. Otherwise the button
 * toggles between pause and resume, and its label follows the player, returning to "play" when
 * playback completes.
 */
package prilevio.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import prilevio.recorder.clases.AppLog;

/**
 * Reproduce una grabacion ("rutaFichero") con un boton que la pausa y la reanuda.
 */
public class Reproducir extends Activity {
	private MediaPlayer mediaPlayer;
	private Button botonReproducir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reproducir);
		String ruta = getIntent().getStringExtra("rutaFichero");
		setTitle(getIntent().getStringExtra("nombre"));
		botonReproducir = findViewById(R.id.boton_reproducir);

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(ruta);
			// prepare is synchronous, so start can follow directly.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			AppLog.logString("Reproducir " + ruta + ": " + e);
			botonReproducir.setEnabled(false);
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(ruta)
					.setPositiveButton(R.string.aceptar, null).show();
			// Returning here leaves the click listener unset, so the disabled button never calls
			// the unprepared player.
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				botonReproducir.setText(R.string.reproducir);
			}
		});
		botonReproducir.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					botonReproducir.setText(R.string.reproducir);
				} else {
					mediaPlayer.start();
					botonReproducir.setText(R.string.action_pause);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is created before the try in onCreate, so it exists here even after a failed
		// load and is released either way.
		mediaPlayer.release();
	}
}
