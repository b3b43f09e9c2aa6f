package prilevio.recorder.clases;

import java.util.Comparator;

/**
 * Orden de la lista: la mas antigua primero, asi la ultima guardada queda al final.
 */
public class GrabacionComparator implements Comparator<Grabacion> {
	public int compare(Grabacion a, Grabacion b) {
		return Long.compare(a.getId(), b.getId());
	}
}
