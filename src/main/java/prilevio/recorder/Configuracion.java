package prilevio.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import prilevio.recorder.clases.AppLog;

/**
 * Settings screen for sample rate and beep. Choices stay in fields until Aceptar writes them to
 * preferences; Cancelar closes without saving.
 */
public class Configuracion extends Activity {
	
	private static final int CLEAR_LOG = Menu.NONE + 10;
	private static final int SEND_LOG = Menu.NONE + 11;
	
	private static final int SETTINGS = Menu.NONE + 12;
	
	private static final String[] EMAIL_ADDRESS = {"contact@mail.example"};
	private static final String[] EMAIL_ADDRESS_CC = {"cc1@mail.example", "cc2@mail.example"};
	
	// Opciones de hercios.
	private Button buttonHercios;
	/**
	 * This default must match the fallbacks in recupHercios and the 16000 menu item's title, or
	 * the button text and the checked item disagree.
	 */
	private int currentHz = 16000; // default one: 16 kHz
	private String currentHzString = "16000 Hz (1.9 MB/min.)";
	
	/**
	 * The label is stored next to the rate so the button text can be rebuilt on the next visit
	 * without rebuilding the menu.
	 */
	private void recupHercios() {
		SharedPreferences configuracion = getSharedPreferences("prilevio", Context.MODE_PRIVATE);
		currentHz = configuracion.getInt("hercios", H16000);
		currentHzString = configuracion.getString("hercios_string", "16000 Hz (1.9 MB/min.)");
	}
	
	private void cambiarHercios() {
		SharedPreferences configuracion = getSharedPreferences("prilevio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = configuracion.edit(); 
        editor.putInt("hercios", currentHz);
        editor.putString("hercios_string", currentHzString);
        // commit() writes synchronously, so the values are saved before salir() finishes the
        // activity.
        editor.commit();
	}
	
	private boolean beep = true;
	private CheckBox beepCheckBox;
    
    private void recupConfiguracionPcmike() {
    	SharedPreferences configuracion = getSharedPreferences("pcmikeSettings", Context.MODE_PRIVATE);
    	beep = configuracion.getBoolean("beep", true);
    }
    
    private void memorizarConfiguracionPcmike() {
    	SharedPreferences configuracion = getSharedPreferences("pcmikeSettings", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = configuracion.edit(); 
        // Saves the checkbox state, not the beep field, so the user's last toggle is what is kept.
        editor.putBoolean("beep", beepCheckBox.isChecked());
        editor.commit();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configuracion);
		setTitle(R.string.configuracion);
		
		// Ajuste para que la posicion de los botones no quede fuera de la
		// pantalla.
		FrameLayout layout = findViewById(R.id.frameLayoutConfiguracion);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int height = display.getHeight();
		// Bottom padding of 9% of screen height, for example 800 px gives 72 px.
		int offset = (int) (height * 0.09);
		layout.setPadding(0, 0, 0, offset);
		
		// Recuperacion de la configuracion para Herzios.
		recupHercios();
		// A rate chosen but not yet accepted survives a rotation.
		if (savedInstanceState != null) {
			currentHz = savedInstanceState.getInt("hercios", currentHz);
			currentHzString = savedInstanceState.getString("hercios_string", currentHzString);
		}
		
		// Recuperacion de la configuracion de PCMike.
		recupConfiguracionPcmike();
		
		buttonAceptar = findViewById(R.id.buttonMenuAceptar);
		buttonAceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cambiarHercios();
				memorizarConfiguracionPcmike();
				salir();
			}
		});
		
		buttonCancelar = findViewById(R.id.buttonMenuCancelar);
		buttonCancelar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				salir();
			}
		});
		
		buttonHercios = findViewById(R.id.buttonHercios);
		buttonHercios.setText( getHerziosButtonText() );
		buttonHercios.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu is registered only while this click opens it, so a long press on the
				// button does not open it.
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
			}
		});
		
		
		beepCheckBox = findViewById(R.id.chkBeepRecognizer);
		beepCheckBox.setChecked(beep);
	}
	
	private Button buttonAceptar, buttonCancelar;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("hercios", currentHz);
		outState.putString("hercios_string", currentHzString);
	}
	
	private void salir() {
		finish();
	}
	
	/**
	 * The sample rates also serve as menu item ids, so a selected id maps straight to currentHz.
	 */
	private final int H11025 = 11025;
	private final int H16000 = 16000;
	private final int H22050 = 22050;
	private final int H44100 = 44100;
	private final int H8000 = 8000;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle("Bitrate:");
		menu.add(1, H11025, Menu.NONE, String.format("%d Hz (1.3 MB/min.)", H11025) );
		menu.add(1, H16000, Menu.NONE, String.format("%d Hz (1.9 MB/min.)", H16000) );
		menu.add(1, H22050, Menu.NONE, String.format("%d Hz (2.6 MB/min.)", H22050) );
		menu.add(1, H44100, Menu.NONE, String.format("%d Hz (5.1 MB/min.)", H44100) );
		
		// getItem indexes follow the add order above. A currentHz not in the list leaves no item
		// checked.
		switch(currentHz) {
		case H11025:
			menu.getItem(0).setChecked(true);
			break;
		case H16000:
			menu.getItem(1).setChecked(true);
			break;
		case H22050:
			menu.getItem(2).setChecked(true);
			break;
		case H44100:
			menu.getItem(3).setChecked(true);
			break;
		}
		
		// Exclusive group: checking one rate unchecks the others.
		menu.setGroupCheckable(1, true, true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case H11025:
			item.setChecked(!item.isChecked());
			currentHz = H11025;
			// The title is kept so getHerziosButtonText can strip the size note in parentheses.
			currentHzString = item.getTitle().toString();
			break;
		case H16000:
			item.setChecked(!item.isChecked());
			currentHz = H16000;
			currentHzString = item.getTitle().toString();
			break;
		case H22050:
			item.setChecked(!item.isChecked());
			currentHz = H22050;
			currentHzString = item.getTitle().toString();
			break;
		case H44100:
			item.setChecked(!item.isChecked());
			currentHz = H44100;
			currentHzString = item.getTitle().toString();
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		
		buttonHercios.setText( getHerziosButtonText() );
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu file = menu.addSubMenu( getResources().getString(R.string.registro) );
		
		file.add(Menu.NONE, CLEAR_LOG, Menu.NONE, getResources().getString(R.string.limpiar_log));
		file.add(Menu.NONE, SEND_LOG, Menu.NONE, getResources().getString(R.string.enviar_log));
		
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case CLEAR_LOG:
			final File mFileLog = new File(Inicio.FILE_LOG);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getText(R.string.esta_seguro2) + " " + mFileLog.getName())
			.setCancelable(false)
			.setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// Deletes and recreates the log as an empty file, then writes a start
						// marker so it is never left blank.
						File log = new File(Inicio.FILE_LOG);
						if (log.exists())
							log.delete();
						
						if (! log.exists())
							log.createNewFile();
						
						AppLog.logString("\tINICIO DEL LOG\t");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			})
			.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();
		break;
		
		case SEND_LOG:
			// On either lookup failure the version is an empty string, so the subject and body
			// still build.
			String versionName;
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (NotFoundException e1) {
				e1.printStackTrace();
				versionName = "";
			} catch (NameNotFoundException e1) {
				e1.printStackTrace();
				versionName = "";
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			Uri uriFile = Uri.fromFile(new File(Inicio.FILE_LOG));
			
			Date date = new Date();
			
			shareIntent.putExtra(Intent.EXTRA_EMAIL, EMAIL_ADDRESS);
			shareIntent.putExtra(Intent.EXTRA_CC, EMAIL_ADDRESS_CC);
			// The subject joins app name, version and GMT time, giving "<app> <version> - <date>
			// GMT".
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " "+versionName + " - " + date.toGMTString());
			
			String line1 = "Application: " + getResources().getString(R.string.app_name);
			line1 += "\nVersion Code: " + versionName;
			line1 += "\nDate: " + date.toGMTString();
			line1 += "\nDevice: " + android.os.Build.DEVICE;
			line1 += "\nDevice model: " + android.os.Build.MODEL;
			line1 += "\nDisplay code: " + android.os.Build.DISPLAY;
			line1 += "\nDevice display: " + ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() + "x" + ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
			line1 += "\nDevice hardware: " + android.os.Build.HARDWARE;
			line1 += "\nDevice manufacturer: " + android.os.Build.MANUFACTURER;
			shareIntent.putExtra(Intent.EXTRA_TEXT, line1);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
			
			startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.compartir)));
			
		break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		
		return true;
	}

	private String getHerziosButtonText() {
		// For "16000 Hz (1.9 MB/min.)" '(' is at 9, so substring(0, 8) gives "16000 Hz" and drops
		// the space before it. With no '(' (-1) or one at index 0, the whole string is used.
		int parentesis = currentHzString.indexOf("(");
		if (parentesis > 0)
			return getString(R.string.change_bitrate)+" "+currentHzString.substring(0, parentesis-1);
		
		return getString(R.string.change_bitrate)+" "+currentHzString;
	}
}
