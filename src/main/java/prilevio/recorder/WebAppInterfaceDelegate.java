package prilevio.recorder;

/**
 * Lo que el reconocedor de voz pide a la pantalla de PcMike.
 */
public interface WebAppInterfaceDelegate {
	void setEncendido(boolean encendido);

	void resetOnEnd();

	void messageFromWebview(String data);

	void micOn();

	void micOff();
}
