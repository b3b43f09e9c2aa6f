/*
 * Plain data holder for one recording row. BaseDatosAdapter fills it from the table columns and
 * writes it back in insertGrabacion. The id is meaningful only after a row is read from the
 * database; until then it stays 0.
 */
package prilevio.recorder.clases;

/**
 * Una grabacion guardada: fecha "dd/MM/yyyy", hora "HH:mm:ss" y tamano en bytes.
 */
public class Grabacion {
	private long id;
	private String nombre;
	private String ruta;
	/**
	 * TabMain passes 1 from its mp4 button and 2 from its wav button.
	 */
	private int calidad;
	private int tamano;
	private String fecha;
	private String hora;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getRuta() {
		return ruta;
	}

	public void setRuta(String ruta) {
		this.ruta = ruta;
	}

	public int getCalidad() {
		return calidad;
	}

	public void setCalidad(int calidad) {
		this.calidad = calidad;
	}

	public int getTamano() {
		return tamano;
	}

	public void setTamano(int tamano) {
		this.tamano = tamano;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}
}
