package prilevio.recorder;

/**
 * Avisos de llamadas a la pantalla de grabacion.
 */
public class PhoneDispatcher {
	public interface IPhoneListener2Callback {
		void pausaGrabacion();
	}
}
