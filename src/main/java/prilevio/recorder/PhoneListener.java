package prilevio.recorder;

/**
 * Escucha del estado del telefono; las pantallas usan un BroadcastReceiver en su lugar.
 */
public class PhoneListener {
}
