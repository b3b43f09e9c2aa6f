/*
 * Connects the phone's speech recognizer to a server on the local Wi‑Fi over a websocket, and
 * keeps the mic button in step with the server. On creation it restores the saved address and then
 * either runs a background search for a listening host (mode 1) or opens a manual address dialog;
 * a found or typed address leads to connectWebSocket. The socket callbacks enable the button and
 * mute sound on open, and disable it and schedule a retry on close. Incoming name#value messages
 * are parsed on the UI thread into mic on/sleep/off and recognizer settings, while every outgoing
 * message gets a fixed prefix and '#'. The flags encendido and sleep together pick the button
 * image and what a tap does.
 */
package prilevio.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.stealthcopter.networktools.PortScan;
import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import prilevio.recorder.clases.AppLog;

public class PcmikeActivity extends Activity implements WebAppInterfaceDelegate {
    /**
     * Used only to prefill the manual dialog when no address has been saved, found or typed yet.
     */
    private static final String DEFAULT_IP = "192.168.1.100";
    /**
     * Port used when none is stored, and the only port the search task's final address sweep
     * probes.
     */
    private static final int DEFAULT_PORT = 49375;
    /**
     * Prepended by sendWebsocketData, so "mic:on" goes out as this prefix, then '#', then
     * "mic:on".
     */
    private static final String DEFAULT_WS_PREFIX = "ANDROID";
    private Context ctx;
    private FrameLayout settingsFrameLayout;
    private TextView wsstateTextView;
    private TextView touchTextView;
    /**
     * True while the mic is meant to be on; with sleep it selects both the button image and the
     * action a tap performs.
     */
    private boolean encendido = false;
    /**
     * Only matters while encendido is true: then the button shows the sleep animation and a tap
     * wakes the mic instead of turning it off.
     */
    private boolean sleep = false;
    /**
     * Marks that a connection is wanted. onClose only stops the mic and schedules a reconnect
     * while this holds, and onDestroy clears it before closing so the final close does not trigger
     * a retry.
     */
    private boolean websocketAvailable = false;
    /**
     * Mirrors whether the socket is open; it enables the button and, when false, forces the
     * offline image.
     */
    private boolean websocketEnabled = false;
    /**
     * When true, muteSystemSound and unmuteSystemSound return at once, so a ringer that was
     * already silent or vibrating on entry is never changed.
     */
    private boolean wasMuted = false;
    private ImageView buttonStop;
    private AnimationDrawable greenButtonAnimation;
    private WebSocketClient mWebSocketClient;
    private NetworkStateTask networkStateTask;
    /**
     * Null until an address is loaded, found or typed; the search task tries it first when it is
     * set.
     */
    private String ip = null;
    private int port = DEFAULT_PORT;
    private PhoneDispatcher pd;
    private BroadcastReceiver phoneStateReceiver;
    private PhoneListener phoneStateListener;
    private TelephonyManager tm;
    private boolean beep = true;
    private PrilevioRecognizerService recognizerService;
    /**
     * Taken from the launching intent; 1 starts the automatic search and any other value opens the
     * manual dialog instead.
     */
    private int pcmikeMode = 1;

    /**
     * Missing keys give null, the default port and true. This must run before checkSystemSound,
     * which reads beep.
     */
    private void recupConfiguracion() {
        //Recupamos los datos marcados como por defecto.
        SharedPreferences p = getSharedPreferences("pcmikeSettings", Context.MODE_PRIVATE);
        ip = p.getString("ip", null);
        port = p.getInt("port", DEFAULT_PORT);
        beep = p.getBoolean("beep", true);
    }

    /**
     * Writes only ip and port. It is called from onOpen, so only an address that actually opened a
     * socket is stored; commit writes synchronously, here on the websocket thread.
     */
    private void memorizarConfiguracion() {
        //Guardamos el dispositivo.
        SharedPreferences p = getSharedPreferences("pcmikeSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("ip", ip);
        editor.putInt("port", port);
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcmike);
        ctx = this;

        setTitle(R.string.main_tab_pcmike);

        // Defaults to 1, the automatic search, when the extra is absent.
        pcmikeMode = getIntent().getIntExtra("pcmikeMode", 1);
        recupConfiguracion();

        // Records the ringer state before anything is muted; placed after recupConfiguracion
        // because it depends on beep.
        checkSystemSound();

        // The activity is passed as the delegate too; the @Override methods below (setEncendido,
        // resetOnEnd, micOn, micOff, messageFromWebview) form that interface, and server messages
        // later change language, alternatives and continuity through the service's setters.
        recognizerService = new PrilevioRecognizerService(this,this,"es-ES",3,true);
        recognizerService.init();

        settingsFrameLayout = findViewById(R.id.pcmike_fl_bottom);
        wsstateTextView = findViewById(R.id.pcmike_tv_wsstate);
        touchTextView = findViewById(R.id.pcmike_tv_touch);
        buttonStop = findViewById(R.id.boton_stop);

        // Starts with the button disabled and the offline image; onOpen enables it. Needs the
        // views looked up just above.
        setWebsocketEnabled(false);

        buttonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                encenderApagarMic();
            }
        });

        settingsFrameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showIpConfigDialog();
            }
        });

        //Registro de un BroadcastReceiver, así reiniciamos el micrófono al recibir una llamada.
        phoneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the ringing state is handled; resetOnEnd restarts recognition if the mic is
                // on, otherwise tells the server mic:reset and redraws as off. Other call states
                // fall through the switch unhandled.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        resetOnEnd();
                        AppLog.logString("CALL_STATE_RINGING");
                        break;
                }

            }
        };
        // Paired with unregisterReceiver in onDestroy; removing either side breaks the pair.
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        if (pcmikeMode == 1) {
            // The search result reaches onScanAddressesFinished, which connects on success or
            // shows the failure dialog.
            wsstateTextView.setText(getString(R.string.pcmike_state_connecting));
            networkStateTask = new NetworkStateTask(this);
            networkStateTask.execute();
        } else {
            showIpConfigDialog();
        }

        // Goes through setEncendido(false) and micOff, so the button is drawn in its off state
        // from the start.
        reset();
    }

    private void showIpConfigDialog() {

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);
        // Prefills the fields with the current address, or the default one when none is known yet.
        String pcmikeIp = ip == null ? DEFAULT_IP : ip;

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams") View av = inflater.inflate(R.layout.dialog_ip_entry, null);

        final EditText pcmikeIpManual = av.findViewById(R.id.dialog_et_ip);
        final EditText pcmikePortManual = av.findViewById(R.id.dialog_et_port);

        pcmikeIpManual.setText(pcmikeIp, TextView.BufferType.EDITABLE);
        pcmikePortManual.setText(String.format("%s", port), TextView.BufferType.EDITABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Every double quote is stripped from the network name before it is appended to the title
        // after " - "; an empty name leaves the title alone.
        String wifiName = NetworkUtils.getWiFiName(this);

        builder.setTitle(getResources().getText(R.string.main_pcmike_warning_manual_title) +
                (TextUtils.isEmpty(wifiName) ? "" :
                        " - " + wifiName.replaceAll("\"", "")));

        builder.setView(av);

        // The positive button carries the cancel label and the negative button the accept label;
        // each handler matches its label, not its position.
        builder.setPositiveButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getResources().getText(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // ip and port are assigned before they are validated, so after a rejected
                    // entry the fields keep the rejected values until the next entry or search.
                    ip = pcmikeIpManual.getText().toString().trim();
                    port = Integer.parseInt(pcmikePortManual.getText().toString().trim());
                    // Any bad value goes to the same catch: port text "abc" fails parseInt,
                    // "70000" or "0" fails the range test, and an empty address fails the last
                    // test; each shows the wrong-data dialog and nothing connects.
                    if (port <= 0 ||
                            port > 65535 ||
                            ip != null && ip.equals("")) throw new NumberFormatException();
                    connectWebSocket();
                } catch (Exception e) {
                    AppLog.logString(e.getMessage());
                    mostrarDialog(getResources().getString(R.string.error), getString(R.string.pcmike_wrong_data_connection));
                }
            }
        });
        builder.show();
    }

    /***
     * Get a dialog to show the error message and to show the manual configuration dialog.
     */
    private void showCannotConnectWebsocket() {
        String title = getString(R.string.pcmike_dialog_connecting_title);
        String message =  getString(R.string.pcmike_automatic_error_message);
        AlertDialog alertbox = new AlertDialog.Builder(this).create();
        alertbox.setTitle(title);
        alertbox.setMessage(message);
        alertbox.setButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showIpConfigDialog();
            }
        });
        alertbox.show();
        AppLog.logString("\t" + title + "\t" + message);
    }

    /**
     * Stores the flag, then redraws through micSleep, micOn or micOff, all of which post
     * showRecordButtonImage. It does not start or stop the recognizer itself.
     */
    @Override
    public void setEncendido(boolean encendido) {
        this.encendido = encendido;
        if (encendido) {
            if (sleep) {
                micSleep();
            } else {
                micOn();
            }
        } else {
            micOff();
        }
    }

    private void reset() {
        setEncendido(false);
    }

    /**
     * With the mic on, the recognizer is started again so listening continues; otherwise the
     * server gets mic:reset and the button is redrawn as off.
     */
    @Override
    public void resetOnEnd() {
        if (encendido) {
            recognizerService.start();
        } else {
            messageFromWebview("mic:reset");
            setEncendido(false);
        }
    }

    private void changeMaxAlternatives(int maxAlternatives) {
        recognizerService.setMaxAlternatives(maxAlternatives);
    }

    private void changeLanguage(String language) {
        recognizerService.setLanguage(language);
    }

    private void changeContinuous(boolean continuous) {
        recognizerService.setContinous(continuous);
    }

    /**
     * Reports only encendido, so a sleeping mic is reported as mic:on.
     */
    private void request() {
        if (encendido) {
            messageFromWebview("mic:on");
        } else {
            messageFromWebview("mic:off");
        }
    }

    /**
     * The flag is set before start so the on image is drawn, then the server is told mic:on.
     */
    private void encender() {

        setEncendido(true);

        recognizerService.start();

        messageFromWebview("mic:on");
    }

    /**
     * When the mic is already off, only mic:off is re-sent, so the server can resync without the
     * recognizer being stopped twice.
     */
    private void apagar() {
        if (encendido) {
            setEncendido(false);
            recognizerService.stop();
        } else {
            messageFromWebview("mic:off");
        }
    }

    /**
     * Redraws only when entering sleep; leaving sleep relies on the caller's following
     * setEncendido to redraw.
     */
    private void setSleep(boolean sleep) {
        this.sleep = sleep;
        if (sleep) {
            micSleep();
        }
    }

    /**
     * Toggle the microphone: turn it off, wake it up from sleep, or turn it on.
     */
    private void encenderApagarMic() {
        if (encendido) {
            if (!sleep) {
                apagar();
            } else {
                // Sleep is cleared first so that setEncendido(true) draws the on image rather than
                // the sleep one.
                setSleep(false);
                setEncendido(true);
                messageFromWebview("mic:on");
            }
        } else {
            encender();
        }
    }

    /**
     * Splits on '#' and lowercases both parts; "MIC#Sleep" becomes name "mic" and value "sleep". A
     * message without '#' throws on the second index and ends in the catch, which logs it; any
     * parts after the second are ignored.
     */
    private void messageFromServer(String data) {

        Log.i("Data from server", data);

        try {
            String[] splitted = data.split("#");
            String name = splitted[0];
            String msg = splitted[1];
            msg = msg.toLowerCase();
            name = name.toLowerCase();
            Log.i("Name from server", name);
            Log.i("Message from server", msg);
            if (name.equals("mic")) {
                if (msg.equals("on")) {
                    setSleep(false);
                    encender();
                } else if (msg.equals("sleep")) {
                    // setSleep(true) already redraws, so micSleep here draws again. encendido is
                    // not touched, so if the mic was off the off image stays.
                    setSleep(true);
                    micSleep();
                } else {
                    // Any other value, "off" for instance, forces encendido true first so apagar
                    // takes its stopping branch and stops the recognizer even when it was already
                    // off.
                    setSleep(false);
                    setEncendido(true);
                    apagar();
                }
            } else if (name.equals("maxalternatives")) {
                // A non-number throws NumberFormatException, which the catch below logs.
                changeMaxAlternatives(Integer.parseInt(msg));
            } else if (name.equals("language")) {
                changeLanguage(msg);
            } else if (name.equals("continuous")) {
                // Boolean.parseBoolean yields true only for "true" ignoring case, so any other
                // text turns continuous mode off.
                changeContinuous(Boolean.parseBoolean(msg));
            } else if (name.equals("request")) {
                request();
            } else {
                AppLog.logString("Cannot handle data: " + data);
            }
        } catch (Exception e) {
            AppLog.logString("Data from server: " + data);
            AppLog.logString(e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Order matters: the search is cancelled, mic:appoff goes out while the socket may still
        // be open, websocketAvailable is cleared so onClose does not reconnect, the socket is
        // closed, and only then is sound restored.
        super.onDestroy();

        unregisterReceiver(phoneStateReceiver);

        try {
            if (networkStateTask != null) {
                networkStateTask.cancel(true);
            }
            networkStateTask = null;
            sendMicOffline();
            websocketAvailable = false;
            if (mWebSocketClient != null) {
                mWebSocketClient.close();
            }
            mWebSocketClient = null;
            unmuteSystemSound();
        } catch (Exception ex) {
            AppLog.logString(ex.getMessage());
        }

    }

    /**
     * Respond to Android "Back" Phone Key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // stopRecording only logs; the key is still passed to the superclass, which handles Back
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopRecording();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With beep on, wasMuted is forced true so mute and unmute leave the sound alone. Otherwise
     * silent or vibrate count as already muted and normal does not; if the lookup throws, wasMuted
     * keeps its previous value, false at start.
     */
    private void checkSystemSound() {
        if (beep) {
            wasMuted = true;
            return;
        }
        try {
            //Comprobamos si el teléfono ya está en silencio
            AudioManager mobileMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            switch( mobileMode.getRingerMode() ) {

                case AudioManager.RINGER_MODE_SILENT:
                    wasMuted = true;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    wasMuted = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    wasMuted = false;
                    break;
            }
        }
        catch (Exception ex)
        {
            AppLog.logString(ex.getMessage());
        }
    }

    private void muteSystemSound() {
        if (wasMuted) {
            return;
        }
        try {
            //Silenciamos el sonido de la lectura
            AudioManager mobileMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // API 23 and later use adjustStreamVolume with ADJUST_MUTE; older releases use
            // setStreamMute. Both mute the notification and music streams.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mobileMode.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                mobileMode.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                mobileMode.setStreamMute(AudioManager.STREAM_NOTIFICATION ,true);
                mobileMode.setStreamMute(AudioManager.STREAM_MUSIC ,true);
            }
        }
        catch (Exception ex)
        {
            AppLog.logString(ex.getMessage());
        }
    }

    /**
     * Mirrors muteSystemSound with the same version split and the same wasMuted guard; called from
     * onClose on the socket thread and from onDestroy.
     */
    private void unmuteSystemSound() {
        if (wasMuted) {
            return;
        }
        try {
            //Restauramos el sonido
            AudioManager mobileMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mobileMode.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                mobileMode.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                mobileMode.setStreamMute(AudioManager.STREAM_NOTIFICATION ,false);
                mobileMode.setStreamMute(AudioManager.STREAM_MUSIC ,false);
            }
        }
        catch (Exception ex)
        {
            AppLog.logString(ex.getMessage());
        }
    }

    private void stopRecording() {
        Log.i(PcmikeActivity.class.getSimpleName(), "stopRecording()");
    }

    /**
     * The single button has an empty handler, so it only dismisses the dialog; every message shown
     * is also logged.
     */
    public void mostrarDialog(String titulo, String msg) {
        //Mostrar popup de mensaje
        AlertDialog alertbox = new AlertDialog.Builder(this).create();

        alertbox.setTitle(titulo);
        alertbox.setMessage(msg);
        alertbox.setButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        alertbox.show();

        AppLog.logString("\t" + titulo + "\t" + msg);
    }
    
    /// ================================================
    /// button behaviour

    private void showRecordButtonImage() {
        // Posted to the UI thread so socket callbacks may call it. There are three states: offline
        // when the socket is closed, an animated on or sleep image, or the static off image. The
        // hint text names what a tap would do: OFF while on, ON while off or asleep.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!websocketEnabled) {
                    greenButtonAnimation = null;
                    buttonStop.setImageDrawable(getDrawable(R.drawable.mic_offline));
                    touchTextView.setVisibility(View.INVISIBLE);
                } else {
                    touchTextView.setVisibility(View.VISIBLE);
                    if (encendido) {
                        if (sleep) {
                            buttonStop.setImageDrawable(getResources().getDrawable(R.drawable.animation_mic_sleep));
                            touchTextView.setText(String.format(getString(R.string.pcmike_touch), "ON"));
                        } else {
                            buttonStop.setImageDrawable(getResources().getDrawable(R.drawable.animation_mic_on));
                            touchTextView.setText(String.format(getString(R.string.pcmike_touch), "OFF"));
                        }
                        // This cast requires the on and sleep drawables to be frame animations;
                        // the static off and offline images are never cast.
                        greenButtonAnimation = (AnimationDrawable) buttonStop.getDrawable();
                        greenButtonAnimation.start();
                    } else {
                        greenButtonAnimation = null;
                        buttonStop.setImageDrawable(getResources().getDrawable(R.drawable.mic_off));
                        touchTextView.setText(String.format(getString(R.string.pcmike_touch), "ON"));
                    }
                }
            }
        });
    }


    /// ================================================
    /// connectWebSocket

    private void connectWebsocketToggle() {
        // websocketAvailable becomes the opposite of the current socket state, so closing through
        // here sets it false first and onClose then skips the reconnect.
        websocketAvailable = !websocketEnabled;
        if (!websocketEnabled) {
            connectWebSocket();
        } else {
            apagar();
            mWebSocketClient.close();
        }
    }

    /**
     * Touches views directly, so it must run on the UI thread; the socket callbacks post it
     * through runOnUiThread.
     */
    private void setWebsocketEnabled(boolean enabled) {
        websocketEnabled = enabled;
        buttonStop.setEnabled(enabled);

        wsstateTextView.setText(getString(enabled ? R.string.pcmike_state_connected : R.string.pcmike_state_disconnected));

        showRecordButtonImage();
    }

    /**
     * Waits 2000 ms on a Handler bound to the calling thread's looper (the UI thread here), then
     * reconnects only if a client exists and is still closed. If that attempt ends in onClose
     * again, the cycle repeats while websocketAvailable holds.
     */
    private void delayReconnectWebSocket() {
        if (!websocketAvailable) return;

        Log.i("Websocket", "delayReconnectWebSocket");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebSocketClient != null && !mWebSocketClient.isOpen()) {
                    Log.i("Websocket", "Try reconnect");
                    mWebSocketClient.reconnect();
                }
            }
        }, 2000);
    }

    private void connectWebSocket() {
        // Without Wi‑Fi an error dialog is shown and no connection is tried.
        if (!NetworkUtils.isWifiConnected(PcmikeActivity.this)) {
            mostrarDialog(
                    getString(R.string.main_pcmike_title),
                    getString(R.string.main_pcmike_error_wifi));
            return;
        }

        URI uri;
        try {
            uri = new URI(String.format("ws://%s:%d/SpeechTypist", ip, port));
            Log.i("Websocket URI", uri.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        websocketAvailable = true;
        wsstateTextView.setText(getString(R.string.pcmike_state_connecting));
        // Any earlier client is closed before it is replaced, so only one connection is kept.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                memorizarConfiguracion();
                // The half-second wait runs on the websocket's thread, not the UI's.
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    // ignore
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWebsocketEnabled(true);
                        muteSystemSound();
                    }
                });
                if (encendido) {
                    sendWebsocketData("status:loadedOn");
                } else {
                    sendWebsocketData("status:loaded");
                }
            }

            @Override
            public void onMessage(final String s) {
                Log.i("Websocket", "Message: " + s);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageFromServer(s);
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "onClose " + i + " " + s + " " + b);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (websocketAvailable) {
                            apagar();
                            setWebsocketEnabled(false);
                            delayReconnectWebSocket();
                        }
                    }
                });
                unmuteSystemSound();
            }

            @Override
            public void onError(Exception e) {
                Log.e("Websocket", "onError " + e.getMessage());
            }
        };
        mWebSocketClient.connect();
    }

    /**
     * Send failures never reach the caller, so messages may be sent before a connection exists: a
     * missing client throws NullPointerException, which the generic catch logs as OtherException.
     */
    public void sendWebsocketData(String msg) {
        try {
            mWebSocketClient.send(String.format("%s#%s", DEFAULT_WS_PREFIX, msg));
        } catch (WebsocketNotConnectedException ex) {
            Log.e("Websocket", "WebsocketNotConnectedException");
        } catch (Exception ex) {
            Log.e("Websocket", "OtherException");
        }
    }

    /**
     * Sent from onDestroy so the server learns the app is closing.
     */
    private void sendMicOffline() {
        sendWebsocketData("mic:appoff");
    }

    @Override
    public void messageFromWebview(String data) {
        Log.i("Websocket", data);
        sendWebsocketData(data);
    }

    /**
     * Looks for a host in three stages: the saved address, then subnet device discovery with a TCP
     * port scan over the range given in setPorts, then a sweep of the local subnet on
     * DEFAULT_PORT. It returns "ip:port" or null, and on success it has already written the
     * activity's ip and port fields from the background thread.
     */
    private class NetworkStateTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Also written by the onFinished callback on the discovery library's thread; the latch
         * makes that write visible before doInBackground reads it.
         */
        private String tryIp = null;
        private ProgressDialog dialog;
        private SubnetDevices subnetDevicesTask = null;

        public NetworkStateTask(Activity activity) {
            dialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            tryIp = null;
            dialog.setTitle(R.string.pcmike_dialog_connecting_title);
            dialog.setMessage(String.format(getString(R.string.pcmike_dialog_connecting), ""));
            dialog.setCancelable(false);
            // Cancel stops this task and any running discovery, then calls
            // onScanAddressesFinished(null) directly. A task cancelled this way gets onCancelled
            // instead of onPostExecute, so the failure dialog opens only once.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                NetworkStateTask.this.cancel(true);
                if (subnetDevicesTask != null) {
                    subnetDevicesTask.cancel();
                }
                onScanAddressesFinished(null);
            }});
            dialog.show();

        }

        @Override
        protected String doInBackground(Integer... args) {

            // A reachable saved address returns at once and skips both scans.
            if (ip != null) {
                tryIp = tryOpenTcpSocket(ip, port, 500);
                if (tryIp != null) {
                    return tryIp;
                }
            }

            PcmikeActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(String.format(getString(R.string.pcmike_dialog_connecting), getString(R.string.pcmike_dialog_connecting_searching)));
                }
            });

            try {

                // findDevices reports back asynchronously, so the worker blocks on the latch until
                // onFinished counts down, or until cancel(true) interrupts it and await throws
                // InterruptedException.
                final CountDownLatch doneSignal = new CountDownLatch(1);
                subnetDevicesTask = SubnetDevices.fromLocalAddress();
                subnetDevicesTask.findDevices(new SubnetDevices.OnSubnetDeviceFound() {

                    @Override
                    public void onFinished(ArrayList<Device> devicesFound) {

                        for (Device d : devicesFound) {
                            if (isCancelled()) {
                                return;
                            }
                            try {
                                PcmikeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setMessage(String.format(getString(R.string.pcmike_dialog_connecting), getString(R.string.pcmike_dialog_connecting_ports)));
                                    }
                                });
                                // The first device with any open port in the range wins, and its
                                // lowest reported port is used.
                                ArrayList<Integer> port_list = PortScan.onAddress(d.ip).setMethodTCP().setPorts("49375-49380").doScan();
                                if (port_list.size() > 0) {
                                    ip = d.ip;
                                    port = port_list.get(0);
                                    tryIp = String.format("%s:%d", ip, port);
                                    break;
                                }
                            } catch (UnknownHostException e) {
                                Log.e("SubnetDevices", e.getMessage());
                            }
                        }
                        doneSignal.countDown();
                    }

                    @Override
                    public void onDeviceFound(Device device) { }

                });
                doneSignal.await();
            } catch (InterruptedException e) {
                Log.e("SubnetDevices", e.getMessage());
            }
            if (tryIp != null) {
                return tryIp;
            }

            NetworkUtils.LocalIpAddress localAddress = NetworkUtils.getLocalIpAddress(getApplicationContext());
            Log.i("IP Local Address", localAddress.getIpAddress());

            // The outer loop runs once, for the device's own third octet. For a local address
            // a.b.c.7 it tries a.b.c.2 up to a.b.c.254 and skips .7: 252 hosts at 500 ms each,
            // roughly two minutes in the worst case.
            li: for (int i = localAddress.getIpAddress3rd(); i < localAddress.getIpAddress3rd() + 1; i++) {
                for (int j = 2; j < 255; j++) {
                    if (i == localAddress.getIpAddress3rd() && j == localAddress.getIpAddress4th()) continue;

                    if (isCancelled()) {
                        break li;
                    }

                    // Declared per iteration so the Runnable below can capture it.
                    String tryIpTmp = String.format("%d.%d.%d.%d", localAddress.getIpAddress1st(), localAddress.getIpAddress2nd(), i, j);
                    PcmikeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage(String.format(getString(R.string.pcmike_dialog_connecting),
                                    String.format(getString(R.string.pcmike_dialog_connecting_trying), tryIpTmp + ":" + DEFAULT_PORT)));
                        }
                    });

                    tryIp = tryOpenTcpSocket(tryIpTmp, DEFAULT_PORT, 500);
                    if (tryIp != null) {
                        return tryIp;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String ip) {
            super.onPostExecute(ip);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            onScanAddressesFinished(ip);
        }

        /**
         * A connect that succeeds within timeout milliseconds stores ip and port in the activity
         * as a side effect and returns "ip:port"; refusals and timeouts return null. The socket is
         * always closed, since only reachability is tested.
         */
        private String tryOpenTcpSocket(String ip, int port, int timeout) {
            Socket server = new Socket();
            try {
                server.connect(new InetSocketAddress(ip, port), timeout);
                System.out.println("Network state of " + ip + " == " + server.isConnected());
                if (!server.isConnected()) {
                    return null;
                }
                PcmikeActivity.this.ip = ip;
                PcmikeActivity.this.port = port;
                return String.format("%s:%d", ip, port);
            } catch (Exception ex) {
                System.out.println("Network state of " + ip + " == " + ex);
            } finally {
                try {
                    server.close();
                } catch (Exception exx) {
                    System.out.println("Error closing " + ip + " == " + exx);
                }
            }
            return null;
        }
    }

    /**
     * The argument is only null-checked; connectWebSocket reads the ip and port fields that the
     * search or dialog already set.
     */
    private void onScanAddressesFinished(String ip) {
        if (ip == null) {
            wsstateTextView.setText(getString(R.string.pcmike_state_disconnected));
            showCannotConnectWebsocket();
        } else {
            connectWebSocket();
        }
    }

    @Override // Mark PCMIKE ON
    public void micOn() {
        runOnUiThread(new Runnable() {
            public void run() {
                showRecordButtonImage();
            }
        });
    }

    @Override // Notification of PCMIKE OFF
    public void micOff() {
        runOnUiThread(new Runnable() {
            public void run() {
                showRecordButtonImage();
            }
        });

    }

    public void micSleep() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRecordButtonImage();
            }
        });
    }
}
