/*
 * Drives the platform SpeechRecognizer for the PcMike screen and reports back through
 * WebAppInterfaceDelegate. init must run before start or stop, because both use the recognizer
 * that init creates. The language, alternatives count and continuous flag can change between
 * listens, and the first two take effect on the next start. A listen ends in onResults or onError,
 * which call finEscucha to switch the mic off when needed and then call resetOnEnd.
 */
package prilevio.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Reconocimiento de voz con el SpeechRecognizer de Android. Cada resultado va al PC como
 * "result:" y las alternativas separadas por "|"; al acabar cada escucha avisa al delegado.
 */
public class PrilevioRecognizerService implements RecognitionListener {
	private final Context context;
	private final WebAppInterfaceDelegate delegate;
	private String language;
	private int maxAlternatives;
	private boolean continuous;
	private SpeechRecognizer speechRecognizer;

	public PrilevioRecognizerService(Context context, WebAppInterfaceDelegate delegate, String language,
			int maxAlternatives, boolean continuous) {
		this.context = context;
		this.delegate = delegate;
		this.language = language;
		this.maxAlternatives = maxAlternatives;
		this.continuous = continuous;
	}

	public void init() {
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
		// Routes every recognizer callback to this object; only onResults and onError do anything.
		speechRecognizer.setRecognitionListener(this);
	}

	public void start() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		// Caps how many alternatives onResults can return, and so how many "|"-separated entries
		// reach the PC.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxAlternatives);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		speechRecognizer.startListening(intent);
	}

	public void stop() {
		// Stops the current listen and discards any pending result.
		speechRecognizer.cancel();
	}

	public void setMaxAlternatives(int maxAlternatives) {
		this.maxAlternatives = maxAlternatives;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Read only when a listen ends, in onResults and onError.
	 */
	public void setContinous(boolean continuous) {
		this.continuous = continuous;
	}

	/**
	 * Fin de una escucha: sin modo continuo el microfono se apaga antes de avisar.
	 */
	private void finEscucha(boolean apagar) {
		if (apagar)
			delegate.setEncendido(false);
		// Runs at the end of every listen, whether or not the mic was switched off first.
		delegate.resetOnEnd();
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> alternativas = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// A missing or empty list sends nothing but still ends the listen. Alternatives "hola" and
		// "ola" become "result:hola|ola".
		if (alternativas != null && !alternativas.isEmpty())
			delegate.messageFromWebview("result:" + TextUtils.join("|", alternativas));
		finEscucha(!continuous);
	}

	@Override
	public void onError(int error) {
		// No match and speech timeout are the usual end of a silent listen, so in continuous mode
		// they leave the mic on. Any other error switches it off even in continuous mode. Without
		// continuous mode, every error switches it off.
		boolean fin = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
		finEscucha(!fin || !continuous);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
