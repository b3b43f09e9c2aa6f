/*
 * Shows the saved recordings as a list, read from the database and sorted with
 * GrabacionComparator; each row shows the name, date, time and size, plus an image shown only when
 * the quality is not 2. Tapping a row stores its position in posList and opens a context menu
 * built for that row. Each menu action (delete, delete all, rename, play, share) reads its
 * recording back through posList, so posList must be set before the menu opens. The list is
 * rebuilt from the database on every onResume. When started with the "grabacion" extra set, the
 * activity opens the menu on the last row one second after resuming and registers that file with
 * the media scanner.
 */
package prilevio.recorder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import prilevio.recorder.clases.AppLog;
import prilevio.recorder.clases.BaseDatosAdapter;
import prilevio.recorder.clases.Grabacion;
import prilevio.recorder.clases.GrabacionComparator;

public class Grabaciones extends ListActivity{
    /**
     * The activity itself, kept for dialog listeners, inside which this refers to the listener
     * rather than the activity.
     */
    private Context ctx;
    /**
     * Shared by every database step: each one creates a new adapter, opens it and closes it in its
     * own finally block.
     */
    private BaseDatosAdapter bda;
    /**
     * Recreated on every onResume over m_locals, so rows from an earlier resume are never added
     * twice.
     */
    private ListViewAdapter m_adapter;
    /**
     * Set by the rename dialog before nuevoNombre(Grabacion) runs, because that method reads the
     * new name from this field.
     */
    private String nuevoNombre = "";
    private ArrayList<Grabacion> m_locals = null;
    /**
     * Holds the row view most recently returned by getView; the post-recording handler uses it as
     * the anchor for the menu.
     */
    private View viewUltima = null;
    /**
     * Read once from the intent in onCreate and cleared after the menu has been opened, so later
     * resumes do not open it again.
     */
    private boolean grabacion = false;
    /**
     * Recordings from the last database read, in sorted order; it fills the adapter and is the
     * list that delete all walks.
     */
    private ArrayList<Grabacion> grabaciones = new ArrayList<Grabacion>();
    private ListView listView = null;
    /**
     * Position of the row whose menu is open; both onCreateContextMenu and every menu action read
     * their recording from it.
     */
    private int posList = 0;
    private boolean mostrarMensaje = true;



    /**
     * Reads the "mensaje" flag from the "prilevio" preferences, defaulting to true when it has
     * never been saved.
     */
    private void recupMostrarMensaje(){
        SharedPreferences pref = getSharedPreferences("prilevio", Context.MODE_PRIVATE);
        mostrarMensaje = pref.getBoolean("mensaje", true);
    }
    /**
     * Stores the choice made in the maximum-quality notice; commit writes it synchronously before
     * the share continues.
     */
    private void noMostrarMensaje(){
        SharedPreferences.Editor saved_values = getSharedPreferences("prilevio", Context.MODE_PRIVATE).edit();
        saved_values.putBoolean("mensaje", false);
        saved_values.commit();
    }

    /**
     * Called after delete all; removes the "numero" key from the "grabacion" preferences.
     */
    private void resetearGrabacion(){
        SharedPreferences.Editor saved_values = getSharedPreferences("grabacion", Context.MODE_PRIVATE).edit();
        saved_values.remove("numero");
        saved_values.commit();
    }

    /**
     * Only reads the start-up state here; the list itself is built in onResume so that it reflects
     * changes made in other screens.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        grabacion = getIntent().getBooleanExtra("grabacion", false);

        recupMostrarMensaje();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before inicializarLocales, which copies the freshly sorted grabaciones into the
        // new adapter.
        leerBD();
        m_locals = new ArrayList<Grabacion>();
        m_adapter = new ListViewAdapter(this, R.layout.grabaciones, m_locals);
        setListAdapter(m_adapter);
        listView = getListView();

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Bottom padding of 9% of the display height, truncated to an int; for example, a
        // 1920-pixel-high display gives 172 pixels.
        listView.setPadding(0, 0, 0, (int) (display.getHeight() * 0.09));
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.blanco)));
        listView.setDividerHeight(1);

        // Returning false leaves the long press unconsumed; with no menu registered at that point,
        // nothing opens.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> padre, View vista, int posicion, long id) {
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> padre, View vista, int posicion, long id) {
                // The menu is registered only for this call and unregistered right after, so it
                // opens on a short tap and not through the usual long-press path.
                posList = posicion;
                registerForContextMenu(listView);
                openContextMenu(vista);
                unregisterForContextMenu(listView);

            }
        });
        inicializarLocales();

        // The one-second delay lets the list lay out its rows first, since viewUltima is only set
        // once getView has run.
        if(grabacion){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Takes the last item of the sorted list as the recording that was just made.
                    posList = grabaciones.size()-1;
                    registerForContextMenu(listView);
                    openContextMenu(viewUltima);
                    unregisterForContextMenu(listView);
                    grabacion = false;
                    AppLog.logString("Finalizada Grabacion: " + grabaciones.get(posList).getRuta());
                    // Registers the new file with the media scanner so other apps can see it, as
                    // audio/wav for quality 2 and audio/mp4 otherwise.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{grabaciones.get(posList).getRuta()}, new String[]{grabaciones.get(posList).getCalidad() == 2 ? "audio/wav" : "audio/mp4"}, new MediaScannerConnection.OnScanCompletedListener(){
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AppLog.logString("Escaneada Grabacion: " + path);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * Starts from an empty list, so a failed read leaves the screen empty rather than showing the
     * previous contents; the list is sorted only after the adapter is closed.
     */
    private void leerBD(){
        grabaciones = new ArrayList<Grabacion>();
        try{
            bda = new BaseDatosAdapter(ctx);
            bda.open();
            grabaciones = bda.getGrabaciones();
        }catch(SQLiteException e){
            e.printStackTrace();
            AppLog.logString(e.toString());
        }finally{
            bda.close();
        }
        Collections.sort(grabaciones, new GrabacionComparator());
    }

    /**
     * Keeps its own reference to the list it was built with, which is also the list that
     * ArrayAdapter add and remove change, so lookups by position stay in step with those changes.
     */
    public class ListViewAdapter extends ArrayAdapter<Grabacion>{
        private ArrayList<Grabacion> items;
        /**
         * Reused across getView calls; it only holds the row currently being bound.
         */
        private Grabacion item;
        public ListViewAdapter(Context context, int textViewResourceId, ArrayList<Grabacion> items){
            super(context, textViewResourceId, items);
            this.items = items;
        }
        @Override
        public View getView(int posicion, View convertView, ViewGroup parent){
            View v = convertView;
            // Reuses a recycled row when the list supplies one, and otherwise inflates the row
            // layout without a parent.
            if (v == null){
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.grabaciones, null);
            }
            item = items.get(posicion);
            if (item != null){
                TextView nombre = v.findViewById(R.id.txtNombre);
                TextView fecha = v.findViewById(R.id.txtFecha);
                TextView hora = v.findViewById(R.id.txtHora);
                TextView tamano = v.findViewById(R.id.txtTamano);
                ImageView sobre = v.findViewById(R.id.imageSobre);

                // Leaves the row unfilled if any text view is missing from the layout.
                if (nombre != null && fecha != null && hora != null && tamano != null){
                    nombre.setText(item.getNombre());
                    fecha.setText(item.getFecha());
                    hora.setText(item.getHora());
                    // Converts bytes to kB. For example, 2,621,440 bytes gives 2560 kB, shown as
                    // "2.5MB", and exactly 1024 kB is shown as "1024KB". Under 1 kB the size text
                    // is empty.
                    int kB = Math.round(item.getTamano()/1024);
                    if(kB >= 1){
                        if(kB > 1024){
                            tamano.setText(String.format("%.1f", kB/1024.0f)+"MB");
                        }else{
                            tamano.setText(String.valueOf(kB)+"KB");
                        }
                    }else{
                        tamano.setText("");
                    }
                    // Quality 2 rows hide the image but keep its space, because INVISIBLE, unlike
                    // GONE, still takes part in layout.
                    if(item.getCalidad() != 2){
                        sobre.setVisibility(View.VISIBLE);
                    }else{
                        sobre.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Overwritten on every call, so this is the last row bound, which is not always the
            // row at the last position.
            viewUltima = v;
            return v;
        }
    }
    /**
     * Adds each loaded recording to the adapter; with none loaded, the list stays empty, and
     * notifyDataSetChanged redraws it in either case.
     */
    private void inicializarLocales(){
        if(grabaciones != null && grabaciones.size() > 0){
            for(Grabacion item : grabaciones){
                m_adapter.add(item);
            }
        }
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Builds the menu for the row at posList. Item ids 0 to 4 match the cases in
     * onContextItemSelected, and play, share and rename are offered only while the file exists on
     * disk, whereas delete and delete all are always offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Grabacion item = (Grabacion)listView.getItemAtPosition(posList);
        menu.setHeaderTitle(item.getNombre());
        File f = new File(item.getRuta());
        if(f.exists()){
            menu.add(0, 3, 0, getString(R.string.reproducir));
            menu.add(0, 4, 0, getString(R.string.enviar_mail));
            menu.add(0, 2, 0, getString(R.string.renombrar));
        }
        menu.add(0, 0, 0, getString(R.string.eliminar));
        menu.add(0, 1, 0, getString(R.string.eliminar_todas));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Final so that the dialog listeners below can use it after this method has returned.
        final Grabacion grabacionFinal = (Grabacion) listView.getItemAtPosition(posList);

        switch(item.getItemId()){
            case 0:
                //Eliminar
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The confirmation cannot be dismissed with the back key; confirming removes the
                // database row, then the file, then the list row.
                builder.setMessage(getResources().getText(R.string.esta_seguro2)+" "+grabacionFinal.getNombre()+"?")
                        .setCancelable(false)
                        .setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    bda = new BaseDatosAdapter(ctx);
                                    bda.open();
                                    bda.removeOneGrabacion(grabacionFinal.getId());
                                    File f = new File(grabacionFinal.getRuta());
                                    if(f.exists()){
                                        f.delete();
                                    }
                                    m_adapter.remove(grabacionFinal);
                                    m_adapter.notifyDataSetChanged();
                                }catch(SQLiteException e){
                                    e.printStackTrace();
                                    AppLog.logString(e.toString());
                                }finally{
                                    bda.close();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case 1:
                //Eliminar todas
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getText(R.string.desea_eliminar)).setCancelable(false)
                        .setPositiveButton(getResources().getText(R.string.si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try{
                                    bda = new BaseDatosAdapter(ctx);
                                    bda.open();
                                    // Files and list rows are removed only when the database
                                    // reports success, but resetearGrabacion runs whenever no
                                    // SQLiteException is thrown.
                                    boolean resultado = bda.removeAllFromGrabaciones();
                                    if(resultado){
                                        // Walks grabaciones from the last onResume, not the
                                        // adapter's current contents.
                                        for(Grabacion item : grabaciones){
                                            m_adapter.remove(item);
                                            File f = new File(item.getRuta());
                                            if(f.exists()){
                                                f.delete();
                                            }
                                        }
                                        m_adapter.notifyDataSetChanged();
                                    }
                                    resetearGrabacion();
                                }catch(SQLiteException e){
                                    e.printStackTrace();
                                    AppLog.logString(e.toString());
                                }finally{
                                    bda.close();
                                }
                            }
                        })
                        .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                alert.show();
                return true;
            case 2:
                //Renombrar
                renombrarDialog(grabacionFinal);
                return true;
            case 3:
                //Reproducir
                irReproduccion(grabacionFinal.getRuta(), grabacionFinal.getNombre());
                return true;
            case 4:
                //Envias por mail
            	if(grabacionFinal.getCalidad() == 2 && TabMain.showMaximumQualityMessage){
                    AlertDialog alerta = new AlertDialog.Builder(this).create();
                    alerta.setMessage(getResources().getText(R.string.ahora_puede));
                    alerta.setCancelable(false);
                    alerta.setButton(getResources().getString(R.string.no_mostrar_de_nuevo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TabMain.showMaximumQualityMessage = false;
                            noMostrarMensaje();
                            enviarEmail();
                        }
                    });
                    alerta.show();
                }else{
                    enviarEmail();
                }
                return true;
        }
        return false;
    }

    private void enviarEmail(){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        Grabacion grab = (Grabacion)listView.getItemAtPosition(posList);
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()+".fileprovider", new File(grab.getRuta()));

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_concepto)+" - "+grab.getNombre());
        // The body text depends on the quality: quality 2 gets one message, and every other
        // quality gets a message with links to two media players.
        if(grab.getCalidad() == 2){
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<i>"+getResources().getString(R.string.texto_mail)+"</i>"));
        }else{
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<i>"+getResources().getString(R.string.texto_mail_extra)+" <a href=\"http://www.apple.com/quicktime/download/\">Quicktime</a> o <a href=\"http://www.videolan.org/vlc/\">VLC</a>...</i>"));
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.compartir)+" "+grab.getNombre()));
    }

    /**
     * Opens Reproducir with the file path in "rutaFichero" and the display name in "nombre".
     */
    private void irReproduccion(String ruta, String nombre){
        Intent intent = new Intent(this, Reproducir.class);
        intent.putExtra("rutaFichero", ruta);
        intent.putExtra("nombre", nombre);
        startActivity(intent);
    }

    /**
     * Shows an edit box prefilled with the current name; on accept, the name is checked and then
     * applied through nuevoNombre(Grabacion). Always returns true.
     */
    public boolean renombrarDialog(final Grabacion grabacion){
        nuevoNombre = grabacion.getNombre();

        final LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Padding is in raw pixels, so the margin around the edit box looks narrower on denser
        // screens.
        ll.setPadding(30, 0, 30, 0);

        final EditText saveas = new EditText(this);
        saveas.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        saveas.setImeOptions(EditorInfo.IME_ACTION_DONE);
        saveas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        saveas.setText(grabacion.getNombre());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.renombrar));
        ll.addView(saveas);
        builder.setView(ll);
        builder.setPositiveButton(getResources().getText(R.string.aceptar), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                nuevoNombre = saveas.getText().toString();
                try{
                    bda = new BaseDatosAdapter(ctx);
                    bda.open();
                    // The empty check comes first so that charAt(0) is never called on an empty
                    // string. Names must be ASCII letters and digits only: "Nota1" passes, while
                    // "Nota 1" fails because of the space.
                    if(nuevoNombre.equals("") || nuevoNombre.charAt(0) == '.' || !validateSiEsAlfaNumerico(nuevoNombre)){
                        AlertDialog alerta = new AlertDialog.Builder(ctx).create();
                        alerta.setTitle(getResources().getString(R.string.error) + ":");
                        alerta.setMessage(getResources().getString(R.string.error_nombre_no_valido));
                        alerta.setButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface arg0, int arg1){}
                        });alerta.show();
                    }else{
                        // A name already held by any recording shows an error, and the recording
                        // is left unchanged.
                        if(bda.existeGrabacionXnombre(nuevoNombre)){
                            //Ya existe una grabación con ese nombre
                            AlertDialog alerta = new AlertDialog.Builder(ctx).create();
                            alerta.setTitle(getResources().getString(R.string.error) + ":");
                            alerta.setMessage(getResources().getString(R.string.error_nombre_rep));
                            alerta.setButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface arg0, int arg1){}
                            });
                            alerta.show();
                        }else{
                            // Reads the name from the field set above, not from a parameter.
                            nuevoNombre(grabacion);
                        }
                    }
                }catch(SQLiteException e){
                    e.printStackTrace();
                    AppLog.logString(e.toString());
                }finally{
                    bda.close();
                }

            }
        });
        builder.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });
        builder.show();
        return true;
    }

    private boolean validateSiEsAlfaNumerico(String nombre){
        // matches must cover the whole string; "*" also accepts the empty string, which the caller
        // rejects beforehand.
        if(nombre.matches("[A-Za-z0-9]*")){
            return true;
        }
        return false;
    }

    protected void nuevoNombre(Grabacion grabacion){
        // Does nothing if the name did not change. The path follows the name and the quality:
        // "Nota1" with quality 1 becomes "<external storage>/PrileVio Recorder/Nota1.mp4", and
        // any other quality gives ".wav".
        if(!nuevoNombre.equals(grabacion.getNombre())){
            // Its own adapter: the dialog's, in the field, is still open and closed by its caller.
            BaseDatosAdapter bda = new BaseDatosAdapter(ctx);
            try{
                String ruta;
                if(grabacion.getCalidad() == 1){
                    ruta = Environment.getExternalStorageDirectory().getPath()+"/PrileVio Recorder/"+nuevoNombre+".mp4";
                }else{
                    ruta = Environment.getExternalStorageDirectory().getPath()+"/PrileVio Recorder/"+nuevoNombre+".wav";
                }
                bda.open();
                // The database gets the new name and path first; the file on disk is renamed only
                // if it exists at its old path.
                bda.updateNombre(grabacion.getId(), nuevoNombre, ruta);
                File f = new File(grabacion.getRuta());
                if(f.exists()){
                    f.renameTo(new File(ruta));
                }
                // Edits the recording at posList in place, the same one the dialog was opened for,
                // so the list updates without reloading from the database.
                m_adapter.getItem(posList).setNombre(nuevoNombre);
                m_adapter.getItem(posList).setRuta(ruta);
                m_adapter.notifyDataSetChanged();
            }catch(SQLiteException e){
                e.printStackTrace();
                AppLog.logString(e.toString());
            }finally{
                bda.close();
            }
        }
    }



}
