/*
 * Wraps the single "grabaciones" table of the app's SQLite database and maps its rows to and from
 * Grabacion objects. open must be called before any other method, since each one uses the database
 * it sets. close releases the database through the helper. Helper.onCreate creates the schema
 * once, at version 1.
 */
package prilevio.recorder.clases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Acceso a la tabla de grabaciones de la base de datos SQLite de la aplicacion.
 */
public class BaseDatosAdapter {
	private static final String TABLA = "grabaciones";
	/**
	 * AUTOINCREMENT keeps ids growing and never reuses them after deletes, so ordering by _id
	 * gives insertion order.
	 */
	private static final String CREAR_TABLA = "CREATE TABLE " + TABLA
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL, ruta TEXT NOT NULL,"
			+ " calidad INTEGER NOT NULL, tamano INTEGER NOT NULL, fecha TEXT, hora TEXT)";

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "prilevio.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREAR_TABLA);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final Helper helper;
	private SQLiteDatabase db;

	public BaseDatosAdapter(Context context) {
		helper = new Helper(context);
	}

	public BaseDatosAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	public long insertGrabacion(Grabacion grabacion) {
		ContentValues valores = new ContentValues();
		valores.put("nombre", grabacion.getNombre());
		valores.put("ruta", grabacion.getRuta());
		valores.put("calidad", grabacion.getCalidad());
		valores.put("tamano", grabacion.getTamano());
		valores.put("fecha", grabacion.getFecha());
		valores.put("hora", grabacion.getHora());
		// Returns the new row id, or -1 if the insert fails, for example when nombre or ruta is
		// null and breaks NOT NULL.
		return db.insert(TABLA, null, valores);
	}

	public ArrayList<Grabacion> getGrabaciones() {
		ArrayList<Grabacion> grabaciones = new ArrayList<Grabacion>();
		// Ordered by _id, oldest first. The column indexes read below follow this projection
		// array.
		Cursor c = db.query(TABLA, new String[] { "_id", "nombre", "ruta", "calidad", "tamano", "fecha", "hora" },
				null, null, null, null, "_id");
		while (c.moveToNext()) {
			Grabacion g = new Grabacion();
			g.setId(c.getLong(0));
			g.setNombre(c.getString(1));
			g.setRuta(c.getString(2));
			g.setCalidad(c.getInt(3));
			g.setTamano(c.getInt(4));
			g.setFecha(c.getString(5));
			g.setHora(c.getString(6));
			grabaciones.add(g);
		}
		c.close();
		return grabaciones;
	}

	public boolean removeOneGrabacion(long id) {
		// True only if a row with that id was deleted; an unknown id gives false.
		return db.delete(TABLA, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	public boolean removeAllFromGrabaciones() {
		// Reports true whether or not any rows existed.
		db.delete(TABLA, null, null);
		return true;
	}

	public boolean existeGrabacionXnombre(String nombre) {
		// Exact, case-sensitive text match; true if at least one row has that name.
		Cursor c = db.query(TABLA, new String[] { "_id" }, "nombre = ?", new String[] { nombre }, null, null, null);
		boolean existe = c.moveToFirst();
		c.close();
		return existe;
	}

	public boolean updateNombre(long id, String nombre, String ruta) {
		ContentValues valores = new ContentValues();
		valores.put("nombre", nombre);
		valores.put("ruta", ruta);
		// Name and path change together, so the caller passes the path of the file after renaming.
		// Returns false if no row has that id.
		return db.update(TABLA, valores, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}
}
