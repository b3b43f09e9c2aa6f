/*
 * Shows an about screen with the app version, a clickable privacy-policy link and a button that
 * opens settings, plus an options menu to clear the app log, share it or open settings. Clearing
 * asks for confirmation, recreates the log file empty and writes a start marker to it. Sharing
 * builds a send intent with fixed recipients, a subject and a body that describe the app and
 * device, and the log file attached.
 */
package prilevio.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import prilevio.recorder.clases.AppLog;

/**
 * <b>Clase con la responsabilidad de mostrar informacion y posibilitar el envio
 * del LOG</b>
 */
public class Info extends Activity {
	/**
	 * Recipients placed in EXTRA_EMAIL of the send-log intent; the list below goes in EXTRA_CC.
	 */
	private static final String[] EMAIL_ADDRESS = { "soporte@company.example" };
	private static final String[] EMAIL_ADDRESS_CC = {
			"copia1@company.example", "copia2@company.example" };

	/**
	 * Filled in onCreate and reused in the send-log subject and body.
	 */
	private String versionName = "";
	private TextView textVersion;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int CLEAR_LOG = 10;
	private static final int SEND_LOG = 11;
	private static final int SETTINGS = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		FrameLayout layout = findViewById(R.id.frame_info);
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Same 9% bottom padding as the recording screen, e.g. 172 px on a display 1920 px high.
		layout.setPadding(0, 0, 0, (int) (w.getDefaultDisplay().getHeight() * 0.09));
		// *************** VERSION PRIVACYPOLICY & SETTINGS ******************
		versionName = "";
		// If the lookup fails, versionName stays empty and the version text shows nothing after
		// the label.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Mostrar la version
		textVersion = findViewById(R.id.textVersion);
		// The version string is inserted into the info_version format text.
		textVersion.setText(String.format(
				getString(R.string.info_version), versionName));

		// Mostrar el enlace a la Privacy Policy
		TextView textPrivacyPolicy = findViewById(R.id.textPrivacyPolicy);
		// LinkMovementMethod makes the links in the HTML text respond to taps.
		textPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		textPrivacyPolicy.setText(Html
				.fromHtml(this
						.getResources()
						.getString(
								R.string.link_privacy_policy)));

		// Settings
		findViewById(R.id.info_settings).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent settings = new Intent(Info.this,
								Configuracion.class);
						startActivityForResult(settings, 0);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The clear and send entries go under a log submenu; settings is a top-level item.
		SubMenu logmenu = menu.addSubMenu(this.getResources().getString(R.string.registro));
		logmenu.add(Menu.NONE, CLEAR_LOG, Menu.NONE, this.getResources()
				.getString(R.string.limpiar_log));
		logmenu.add(Menu.NONE, SEND_LOG, Menu.NONE, this.getResources()
				.getString(R.string.enviar_log));
		menu.add(Menu.NONE, SETTINGS, Menu.NONE,
				this
						.getResources()
						.getString(
								R.string.configuracion));
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CLEAR_LOG:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The message is the confirmation text followed by the log file's name only, not its
			// path; the dialog cannot be cancelled, so it closes only through yes or no.
			builder.setMessage(
					getResources().getText(R.string.esta_seguro2)
							+ " "
							+ new File(
									Inicio.FILE_LOG).getName())
					.setCancelable(false)
					.setPositiveButton(
							getResources().getText(R.string.si),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									try {
										// Deleting and then creating the file leaves an empty log;
										// the marker line is then written through AppLog.
										File mFileLog = new File(
												Inicio.FILE_LOG);
										if (mFileLog.exists())
											mFileLog.delete();
										if (!mFileLog.exists())
											mFileLog.createNewFile();
										AppLog.logString("\t"
												+ "INICIO DEL LOG"
												+ "\t");

									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							})
					.setNegativeButton(
							getResources().getText(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
			return true;
		case SEND_LOG:

			Intent intent = new Intent(Intent.ACTION_SEND);
			// The log is plain text, so mail and share apps that accept text can handle it.
			intent.setType("text/plain");
			// The share target is cleared from this task if the task is reset from the launcher.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// A file Uri for the log, attached below as EXTRA_STREAM.
			Uri uri = Uri.fromFile(new File(Inicio.FILE_LOG));
			Date date = new Date();

			intent.putExtra(android.content.Intent.EXTRA_EMAIL,EMAIL_ADDRESS);
			intent.putExtra(android.content.Intent.EXTRA_CC, EMAIL_ADDRESS_CC);
			// The subject joins the app name, the version and the current time in GMT.
			intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.app_name) + " " + versionName + " - "+ date.toGMTString());

			String applicationName = "Application: "+ this.getResources().getString(R.string.app_name);
			String version = "\nVersion Code: "+ versionName;
			String dateStr = "\nDate: "+ date.toGMTString();
			String device = "\nDevice: "+ Build.DEVICE;
			String model = "\nDevice model: "+ Build.MODEL;
			String display = "\nDisplay code: "+ Build.DISPLAY;
			// Screen size of the default display, written as width x height in pixels.
			String displayMetrics = "\nDevice display: "+ ((WindowManager) getSystemService(WINDOW_SERVICE))
						.getDefaultDisplay().getWidth() + "x"
						+ ((WindowManager) getSystemService(WINDOW_SERVICE))
						.getDefaultDisplay().getHeight();
			String hardware = "\nDevice hardware: "+ Build.HARDWARE;
			String manufacturer = "\nDevice manufacturer: "+ Build.MANUFACTURER;
						
			intent.putExtra(Intent.EXTRA_TEXT,
					applicationName
					+ version
					+ dateStr
					+ device 
					+ model
					+ display
					+ displayMetrics
					+ hardware
					+ manufacturer);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// The chooser, titled with the compartir text, lets the user pick the receiving app
			// each time.
			startActivity(Intent.createChooser(intent, getResources()
					.getText(R.string.compartir)));
			return true;
		case SETTINGS:
			Intent settings = new Intent(this, Configuracion.class);
			startActivityForResult(settings, 0);
			return true;
		}
		// Ids not handled above are passed to the superclass handler, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

}
