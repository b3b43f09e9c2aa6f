/*
 * Records microphone audio to a file on external storage. Quality 1 writes one AMR file in an MP4
 * container and cannot pause. Quality 2 writes WAV, where each pause closes a segment and every
 * later segment is appended to the first file on a background thread. onCreate starts recording at
 * once; the pause button, a ringing call and the stop and back keys then drive the shared state:
 * countAudios, grabacionPause, the two recorder fields and the chronometer. Stopping waits for any
 * pending join, stores a Grabacion row in the database, advances the stored recording counter and
 * opens TabMain.
 */
package prilevio.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import prilevio.recorder.clases.AppLog;
import prilevio.recorder.clases.BaseDatosAdapter;
import prilevio.recorder.clases.Grabacion;
import prilevio.recorder.clases.WAVRecorder;
import prilevio.recorder.clases.wav.WavEncoder;
import prilevio.recorder.clases.wav.WavParent;

/**
 * <b>Clase con la respnsabilidad de capturar el audio desde el microfono y almacenarlo en memoria
 * </b>
 */
public class Grabar extends Activity implements PhoneDispatcher.IPhoneListener2Callback {
	private Context ctx;
	private Chronometer chronometer = null;
	public static final String formato_mp4 = ".mp4";
	public static final String formato_wav = ".wav";
	/**
	 * While paused this holds base minus now, a negative millisecond offset that resuming uses to
	 * restore the shown time; stopRecording overwrites it with the elapsed time in whole seconds.
	 */
	private long baseChronometer = 0;
	private String filename = null;
	private MediaRecorder recorder = null;
	/**
	 * Non-null only while a WAV segment is being captured; pauseRecording clears it, which is how
	 * stopRecording and pausaGrabacion tell an active WAV recording from a paused one.
	 */
	private WAVRecorder extAudioRecorder = null;
	public static final String AUDIO_RECORDER_FOLDER = "PrileVio Recorder";
	public static final String OLD_AUDIO_RECORDER_FOLDER = "SpeechMatic Recorder";
	/**
	 * Path of the first file of the recording, set only while countAudios is 0; later WAV segments
	 * are joined into it, and this path and its size are what get saved to the database.
	 */
	private String rutaFileNameOriginal;
	private boolean luzEncendida = true;
	private ImageView imagenRoja;
	private Button buttonPause;
	private Button buttonStop;
	private StatFs stats = null; // Espacio libre en el disco
	private String nombreGrabacion;
	private BaseDatosAdapter bda;
	/**
	 * When true, the next pause-button press takes the pause branch; it is set before the first
	 * pause and again by each resume.
	 */
	protected boolean grabacionPause = false;
	/**
	 * Number of WAV segments closed so far: 0 means output goes to the main file, and any other
	 * value N means the current segment is tempN.wav in the temp folder.
	 */
	protected int countAudios = 0;
	public static final String AUDIO_RECORDER_TEMP = "PrileVio Recorder/Temp";
	protected ArrayList<File> audiosTemporales;
	/**
	 * 1 selects the MP4/AMR recorder and 2 the WAV recorder; read from the launching intent.
	 */
	private int calidad = 1;
	private int currentHz = 16000;

	private BroadcastReceiver phoneStateReceiver;

	private PhoneDispatcher pd;
	private PhoneListener phoneStateListener;
	/**
	 * Readers for the main file and the newest segment, assigned in unirGrabaciones and read by
	 * the join thread; they are reassigned only after the previous thread has finished.
	 */
	private WavEncoder mSoundFile;
	private WavEncoder mSoundFile2;
	/** The last join started by unirGrabaciones; the next join and the save wait for it. */
	private Thread hiloUnir;
	private TelephonyManager tm;

	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
		}
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
		}
	};
	
	static long hh, mm, ss, ms, dd, memTiempo;

	/*************************** Recuperar las preferencias *****************/
	/**
	 * Metodo para obtener la frecuencia a la que se realiza la grabacion
	 */
	private int recupHercios() {
		// The saved rate (default 16000) is stored in currentHz as well as returned.
		SharedPreferences pref = getSharedPreferences("prilevio",
				Context.MODE_PRIVATE);
		currentHz = pref.getInt("hercios", 16000);
		return currentHz;
	}

	private void recupNumeroGrabacion() {
		// Builds nombreGrabacion from the stored counter, zero-padded to at least three digits:
		// counter 7 gives the memo prefix plus "007", and 1234 gives "1234".
		SharedPreferences pref = getSharedPreferences("grabacion",
				Context.MODE_PRIVATE);
		int numero = pref.getInt("numero", 1);
		DecimalFormat formatoDelTexto = new DecimalFormat("000");
		String resultado = formatoDelTexto.format(numero);
		nombreGrabacion = getResources().getString(R.string.memo_prefix)
				+ resultado;
	}

	private void incrementarGrabacion() {
		SharedPreferences pref = getSharedPreferences("grabacion",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		int numero = pref.getInt("numero", 1);
		edit.putInt("numero", numero + 1);
		// commit writes synchronously, so the getFilename loop, which calls this and then
		// recupNumeroGrabacion, reads the new value straight away.
		edit.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grabar);

		// A missing extra means quality 1, the MP4 recorder.
		calidad = getIntent().getIntExtra("calidad",1);
		recupNumeroGrabacion();
		FrameLayout layout = findViewById(R.id.frame_grabar);
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Bottom padding of 9% of the screen height, e.g. 172 px on a display 1920 px high.
		layout.setPadding(0, 0, 0, (int) (w.getDefaultDisplay().getHeight() * 0.09));

		ctx = this;
		chronometer = findViewById(R.id.chronometer);
		// Recording begins as soon as the screen is created, before the buttons are wired.
		startRecording();

		buttonPause = findViewById(R.id.boton_pause_record);
		// Quality 1 has no pause path, so its button is hidden.
		if (calidad == 1)
			buttonPause.setVisibility(View.GONE);
		buttonStop = findViewById(R.id.boton_stop);
		imagenRoja = findViewById(R.id.imageLuzGrabacion);

		buttonStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopRecording();
			}
		});
		buttonPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// First press only: marks the state as recording so that cambiarPauseRecord takes
				// its pause branch; after that, grabacionPause alternates on its own.
				if (countAudios == 0) {
					grabacionPause = true;
					audiosTemporales = new ArrayList<File>();
				}
				cambiarPauseRecord();
			}
		});
		chronometer
				.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
					@Override
					public void onChronometerTick(Chronometer chronometer) {
						// Ticks come about once a second, so the light changes state every second.
						cambiarImagenLuzRoja();
					}
				});

		/*********************** Coger las llamadas telefonicas **************/
		phoneStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TelephonyManager telephony = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int callState = telephony.getCallState();
				switch (callState) {
				// A ringing call pauses a WAV recording, or stops and saves an MP4 one; answering
				// or ending the call does nothing, so a WAV recording stays paused until the
				// button is pressed.
				case TelephonyManager.CALL_STATE_RINGING:
					pausaGrabacion();
					AppLog.logString("CALL_STATE_RINGING");
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				}// end switch
			}// end onReceive
		};
		IntentFilter intentFilter = new IntentFilter(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Unregistered in onDestroy.
		registerReceiver(phoneStateReceiver, intentFilter);
	}

	private void cambiarPauseRecord() {
		if (grabacionPause) {// PAUSARLA
			try {
				buttonPause.setText(R.string.action_record);
				grabacionPause = false;
				// Stores the negative of the shown time: after 30 s this is -30000 ms.
				baseChronometer = (chronometer.getBase() - SystemClock
						.elapsedRealtime());
				chronometer.stop();
				imagenRoja.setImageResource(R.drawable.luz_apagada);
				pauseRecording();
			} catch (Resources.NotFoundException e) {
				mostrarDialog("ERROR cambiarPauseRecord",
						"Error en el grabacionPause");
				e.printStackTrace();
			}
		} else {// VOLVER A GRABARLA
			try {
				imagenRoja.setImageResource(R.drawable.luz_encendida);
				buttonPause.setText(R.string.action_pause);
				grabacionPause = true;
				// Since countAudios is now at least 1, startRecording writes to a new tempN.wav
				// segment rather than to the main file.
				startRecording();
				chronometer.start();
				// With an offset of -30000 ms the new base lies 30 s before now, so the display
				// continues from 0:30 instead of restarting.
				chronometer.setBase(SystemClock.elapsedRealtime()
						+ baseChronometer);
			} catch (Resources.NotFoundException e) {
				mostrarDialog("ERROR cambiarPauseRecord",
						"Error en el grabacionPause-else");
				e.printStackTrace();
			}
		}
	}

	/** Called when you resume from sleeping */
	@Override
	protected void onResume() {
		super.onResume();
		recupNumeroGrabacion();
	}

	/** Called when you stop the app */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(phoneStateReceiver);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key stops and saves the recording before the default handling runs.
			stopRecording();
		}
		return super.onKeyUp(keyCode, event);

	}

	private void cambiarImagenLuzRoja() {
		if (luzEncendida) {
			imagenRoja.setImageResource(R.drawable.luz_apagada);
			luzEncendida = false;
		} else {
			imagenRoja.setImageResource(R.drawable.luz_encendida);
			luzEncendida = true;
		}
	}

	/** Start recording audio */
	private void startRecording() {
		try {
			// For the first segment getFilename also sets rutaFileNameOriginal.
			filename = getFilename(); // Almacena el nombre del fichero con el
			// formato correspondiente a la calidad
			// elegida
		} catch (Exception e) {
			mostrarDialog("ERROR startRecording",
					"Error al coger el nombre del fichero");
			e.printStackTrace();
		}

		if (calidad == 1) {// CALIDAD MENOR
			try {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(filename);
				recorder.setOnErrorListener(errorListener);
				recorder.setOnInfoListener(infoListener);
				try {
					recorder.prepare();
					recorder.start();
				} catch (IllegalStateException e) {
					mostrarDialog("ERROR startRecording",
							"Error al grabar en manima calidad");
					e.printStackTrace();
				} catch (IOException e) {
					mostrarDialog("ERROR startRecording",
							"Error al grabar en manima calidad");
					e.printStackTrace();
				}
			} catch (IllegalStateException e) {
				mostrarDialog("ERROR startRecording",
						"Error al grabar en manima calidad");
				e.printStackTrace();
			}

		} else if (calidad == 2) {// CALIDAD MAYOR
			try {
				// The rate from settings goes first, followed by the fixed rates 16000, 11025,
				// 22050, 44100 and 8000, so the saved rate may appear twice.
				int[] frecuencias = new int[] { recupHercios(),16000, 11025,22050, 44100, 8000 };
				extAudioRecorder = new WAVRecorder(frecuencias);
				if (extAudioRecorder == null) {
					mostrarDialog("ERROR startRecording",
							"No se puede grabar en formato WAV");
				}
				extAudioRecorder.setOutputFile(filename);
				extAudioRecorder.startRecording();
			} catch (Exception e) {
				mostrarDialog("ERROR startRecording",
						"Error al grabar en m\ufffdxima calidad");
				e.printStackTrace();
			}

		}

		// Runs for both qualities; on a resume, cambiarPauseRecord resets the base afterwards.
		chronometer.start();
		setTitle(nombreGrabacion);
	}

	private void pauseRecording() {
		// Acts only on WAV recording. It stops the current segment, and from the second segment on
		// it starts a background append of that segment to the main file before counting it. For
		// example, the first pause leaves countAudios at 1 with no join, and the next pause joins
		// temp1.wav and leaves it at 2.
		try {
			if (extAudioRecorder != null) { // Grabacion MAX_CALIDAD
				extAudioRecorder.stopRecording();
				extAudioRecorder = null;

				if (countAudios != 0) {
					try {
						unirGrabaciones();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				countAudios++;
			}
		} catch (Exception e) {
			mostrarDialog("ERROR pauseRecording",
					"Error al pausar la grabaci\ufffdn");
			e.printStackTrace();
		}
	}

	private void stopRecording() {
		// Saved once: a second stop, back press or call after the first finds the activity finishing.
		if (isFinishing())
			return;
		// Elapsed time in whole seconds: a base 95000 ms before now gives 95.
		baseChronometer = (Math.abs((chronometer.getBase() - SystemClock
				.elapsedRealtime())) / 1000);
		// Both are null when a WAV recording is already paused, so there is nothing left to stop.
		if (recorder != null || extAudioRecorder != null) {
			chronometer.stop();
			imagenRoja.setImageResource(R.drawable.luz_apagada);
			if (calidad == 1) {// MENOR QUALITY
				try {
					recorder.stop();
					recorder.reset();
					recorder.release();
					recorder = null;
				} catch (RuntimeException e) {
					// stop throws when no audio was captured yet; the recorder is still released.
					recorder.release();
					recorder = null;
					mostrarDialog("ERROR stopRecording",
							"Error al pausar grabacion minima calidad");
					e.printStackTrace();
				}
			} else if (calidad == 2) {// MAXIMA QUALITY
				if (extAudioRecorder != null) {
					// With no pauses the single file is already the main file; otherwise
					// pauseRecording closes the last segment and starts its join.
					if (countAudios == 0) {
						try {
							extAudioRecorder.stopRecording();
							extAudioRecorder = null;
						} catch (Exception e) {
							mostrarDialog("ERROR stopRecording",
									"Error al pausar grabacion maxima calidad -  sin pauses");
							e.printStackTrace();
						}
					} else {
						try {
							pauseRecording();
						} catch (Exception e) {
							mostrarDialog("ERROR stopRecording",
									"Error al pausar grabacion maxima calidad -  con pauses");
							e.printStackTrace();
						}
					}
				}
			}
		}
		try {
			// The size is read once the last segment is joined.
			if (hiloUnir != null)
				hiloUnir.join();
			Grabacion grabacion = new Grabacion();
			grabacion.setNombre(nombreGrabacion);
			grabacion.setRuta(rutaFileNameOriginal);
			grabacion.setCalidad(calidad);
			File f = new File(rutaFileNameOriginal);
			// The file length is cast to int for storage.
			grabacion.setTamano((int) f.length());

			Date date = new Date();
			String horaString, fechaString;
			// Day/month/year and 24-hour time at the moment of saving.
			fechaString = new SimpleDateFormat("dd/MM/yyyy").format(date);
			horaString = new SimpleDateFormat("HH:mm:ss").format(date);
			grabacion.setFecha(fechaString);
			grabacion.setHora(horaString);

			try {
				bda = new BaseDatosAdapter(ctx);
				bda.open();
				bda.insertGrabacion(grabacion);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				// close runs even when the insert fails; the recording is still counted and the
				// screen still moves on.
				bda.close();
			}
			// Advances the counter so the next recording gets the next name.
			incrementarGrabacion();
			Intent intentGrabacion = new Intent(this, TabMain.class);
			intentGrabacion.putExtra("grabacion", true);
			startActivity(intentGrabacion);
			finish();
		} catch (Exception e) {
			mostrarDialog("ERROR stopRecording",
					"Error al almacenar la grabacion");
			e.printStackTrace();
		}
	}

	/**
	 * Appends the segment just closed (filename) to the main file. The result is written to
	 * temp1.wav in the main folder, then renamed over the main file. The work runs on a new
	 * thread, so this method returns before the append ends; it first waits for the previous
	 * join, which writes the same files.
	 */
	private void unirGrabaciones() throws IOException {
		try {
			if (hiloUnir != null)
				hiloUnir.join();
			WavParent.ProgressListener progressListener = new WavParent.ProgressListener() {
				public boolean reportProgress(double fractionComplete) {
					return true;
				}
			};
			final File mFile = new File(rutaFileNameOriginal);
			final File mFile2 = new File(filename);
			final String outPath = mFile.getParentFile().getAbsolutePath()
					+ "/temp1.wav";
			mSoundFile = (WavEncoder) WavParent.create(mFile.getAbsolutePath(),
					progressListener);
			mSoundFile2 = (WavEncoder) WavParent.create(
					mFile2.getAbsolutePath(), progressListener);
			// Always 0: zero times anything, plus 0.5, truncates to 0, so the copy starts at the
			// first frame of the main file.
			int startFrame = (int) (0.0 * mSoundFile.getSampleRate()
					/ mSoundFile.getSamplesPerFrame() + 0.5);
			// All frames of the main file are passed on, together with the segment reader.
			int endFrame = mSoundFile.getNumFrames();

			try{
			// Une el fragmento temporal al fichero original en segundo plano
			hiloUnir = new Thread() {
				public void run() {
					// This temp1.wav sits in the main folder, apart from the Temp folder that
					// holds the segments.
					final File outFile = new File(outPath);
					try {
						mSoundFile.WriteFile(outFile, mSoundFile2, startFrame,
								endFrame - startFrame);

						// Leftovers are deleted only if the rename succeeds; by then the temp path
						// is gone and the segment file is removed.
						if (outFile.renameTo(mFile)) {
							outFile.delete();
							mFile2.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppLog.logString(e.toString());

					}

				}
			};
			// Returns without waiting; stopRecording and the next join wait on hiloUnir.
			hiloUnir.start();
			} catch (Exception e) {
				mostrarDialog("ERROR unirGrabaciones","Error al unir grabaciones en el hilo");
				e.printStackTrace();
			}
		} catch (Exception e) {
			mostrarDialog("ERROR unirGrabaciones","Error al unir grabaciones a m\ufffdxima calidad");
			e.printStackTrace();
		}
		
		

	}

	private String getFilename() {
		// For the first segment this returns the main path in the recorder folder, stepping the
		// counter past any name already used by a .3gp, .mp4 or .wav file. For example, if memo
		// 005.wav exists, the counter moves to 6 and the name ends in 006. Later segments go to
		// tempN.wav in the temp folder, where N is countAudios.
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file;
		if (countAudios == 0) {
			file = new File(filepath, AUDIO_RECORDER_FOLDER);

			if (!file.exists()) {
				file.mkdirs();
			}
			// A second check catches a folder that mkdirs could not create; a dialog is shown and
			// the path is still returned.
			if (!file.exists()) {
				mostrarDialog("ERROR SDCARD",
						"No se puede escribir en la tarjeta de memoria");
			}
			while (new File(file.getAbsolutePath() + "/" + nombreGrabacion
					+ ".3gp").exists()
					|| new File(file.getAbsolutePath() + "/" + nombreGrabacion
							+ formato_mp4).exists()
					|| new File(file.getAbsolutePath() + "/" + nombreGrabacion
							+ formato_wav).exists()) {
				incrementarGrabacion();
				recupNumeroGrabacion();
			}

			if (calidad == 1) {
				rutaFileNameOriginal = (file.getAbsolutePath() + "/"
						+ nombreGrabacion + formato_mp4);
				return rutaFileNameOriginal;
			} else { // CALIDAD_MAXIMA
				rutaFileNameOriginal = (file.getAbsolutePath() + "/"
						+ nombreGrabacion + formato_wav);
				return rutaFileNameOriginal;
			}
		} else {// hay momentos de pause
			file = new File(filepath, AUDIO_RECORDER_TEMP);
			if (!file.exists()) {
				file.mkdirs();
			}
			return file.getAbsolutePath() + "/temp" + countAudios + formato_wav;
		}
	}

	// Method to show popup information
	public void mostrarDialog(String title, String text) {
		// Shows a dialog whose only button closes it, and writes the title and text,
		// tab-separated, to the app log.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(text);
		dialog.setButton(this.getResources().getString(R.string.aceptar),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.show();
		AppLog.logString("\t" + title + "\t" + text);
	}

	@Override
	public void pausaGrabacion() {
		Log.w("ENTRA", "antes");
		// MP4 recording cannot be paused here, so a call stops and saves it.
		if (recorder != null) {// MENOR QUALITY
			stopRecording();
		} else if (extAudioRecorder != null) {// MAYOR QUALITY
			buttonPause.setText(R.string.action_record);
			// As the pause button does, so that its next press resumes.
			grabacionPause = false;
			baseChronometer = (chronometer.getBase() - SystemClock
					.elapsedRealtime());
			chronometer.stop();
			imagenRoja.setImageResource(R.drawable.luz_apagada);
			// Matches the first press of the pause button, which creates this list before any
			// segment is closed.
			if (countAudios == 0) {
				audiosTemporales = new ArrayList<File>();
			}
			pauseRecording();
			Log.w("ENTRA", "despues");
		}
	}
}
