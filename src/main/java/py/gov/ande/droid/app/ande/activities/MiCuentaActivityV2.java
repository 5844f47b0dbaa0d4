/*
 * Shows the signed-in user's account for one supply number (NIS) at a time. A spinner lists the
 * NIS values from LoginActivityV2.suministrosList, and choosing one stores it in idNis and calls
 * canalizadorMain. That method shows a blocking progress dialog and starts three AsyncTasks for
 * current status, history and latest invoices, whose results go to public static fields that are
 * emptied when a request fails. Each task's onPostExecute calls cerrarProgressDialog, which closes
 * the dialog on the third call. The invoice task also calls cargarFragment, which builds the
 * five-entry menu and reopens the fragment recorded in MainActivity.currentFragment.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.fragments.CuentaFragment;
import py.gov.ande.droid.app.ande.fragments.FacturaFragment;
import py.gov.ande.droid.app.ande.fragments.HistoricoFragment;
import py.gov.ande.droid.app.ande.fragments.LecturaAportadaFragment;
import py.gov.ande.droid.app.ande.fragments.ServicioFragmentV2;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class MiCuentaActivityV2 extends AppCompatActivity implements MenuRecyclerViewAdapter.ItemClickListener {
    private static final String TAG = "MiCuentaActivityV2";
    private ProgressDialog progressDialog;
    private TextView nombreApellido;
    /**
     * Static, so it outlives this instance, and onCreate resets it to false. Until a load has run,
     * it forces the first spinner selection to load even though cargarSpinnerNis has already
     * stored that same NIS in idNis.
     */
    private static boolean NIS_CARGADO;


    Toolbar toolbar;
    private MenuRecyclerViewAdapter adapter;
    private Spinner spi_nis;

    /**
     * Selected NIS, static and shared; canalizadorMain reads it when starting the requests. It
     * stays an empty string when the user has no supply numbers.
     */
    public static String idNis;
    public static FragmentTransaction fragmentTransaction;

    /**
     * Latest results of the invoice, history and status requests. Each load replaces them, and a
     * failed or skipped request leaves an empty JSONArray or JSONObject rather than the previous
     * NIS's data.
     */
    public static JSONArray comprobantesJsonArrayFacturaFragment;
    public static JSONArray listaJsonHistoricoFragment;

    public static JSONObject resultadoJsonArraySituacionActualFragment; //Situacion Actual

    private ConsultarCompobantesTask consultarCompobantesTask;
    private ConsultarHistoricoTask consultarHistoricoTask;

    private SituacionActualTask situacionActualTask;

    private Map<String, String> labelXMap;

    public static boolean mostrarAdvertenciaLecturaAportado = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_cuenta_v2);

        this.initToolBar();
        // Cleared before the spinner is filled so the selection callback that follows is treated
        // as a first load.
        NIS_CARGADO = false;

        this.nombreApellido = (TextView) findViewById(R.id.tvi_nombreapellido);
        this.nombreApellido.setText(LoginActivityV2.nombre + " " + LoginActivityV2.apellido);

        this.spi_nis = (Spinner) findViewById(R.id.spi_nis);
        // Reset first; cargarSpinnerNis overwrites it with the first NIS when the list is not
        // empty.
        this.idNis = "";

        this.cargarSpinnerNis();

        // The spinner reports its initial selection through this listener too, which is what
        // starts the first load for the preselected NIS.
        this.spi_nis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                if (spi_nis.getCount() > 0) {
                    Cursor selectedItem = (Cursor)spi_nis.getSelectedItem();
                    // idDpto holds the raw nisRad value, while the descripcion column carries the
                    // displayed "NIS: " label.
                    String nuevoNIS = selectedItem.getString(selectedItem.getColumnIndex("idDpto"));

                    // Example: after "123" was loaded, picking "123" again is skipped, while
                    // picking "456" sets idNis and reloads.
                    if(!nuevoNIS.equals(MiCuentaActivityV2.idNis) || !NIS_CARGADO){
                        MiCuentaActivityV2.idNis = nuevoNIS;
                        Log.d(TAG, "onItemSelected: Estoy haciendo click" + MiCuentaActivityV2.idNis);
                        canalizadorMain();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

    }

    @Override
    public void onBackPressed() {
        // the tasks only exist once data was requested
        if (this.consultarCompobantesTask != null)
            this.consultarCompobantesTask.cancel(true);
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so after leaving, none
        // of them writes results, rebuilds the menu or touches the dialog.
        if (this.consultarHistoricoTask != null)
            this.consultarHistoricoTask.cancel(true);
        if (this.situacionActualTask != null)
            this.situacionActualTask.cancel(true);

        super.onBackPressed();

        // Reset after leaving so the next account screen starts on the first menu entry and shows
        // invoices.
        MainActivity.currentFragment = 0;
        MainActivity.row_index = 0;
    }

    /**
     * The back arrow goes through onBackPressed, so pending requests are cancelled and the menu
     * state is reset on either way out.
     */
    public void initToolBar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle("Mi Cuenta");
        setSupportActionBar(toolbar);
        this.toolbar.setTitleTextColor(Color.WHITE);
        this.toolbar.setNavigationIcon(R.mipmap.ic_back);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Positions follow the names list in cargarFragment: 0 invoices, 1 history, 2 Mensajes
     * (ServicioFragmentV2), 3 Lectura Aportada, 4 account. All but 2 record the choice in
     * currentFragment, which cargarFragment uses after the next NIS load; after choosing 2, the
     * choice recorded before it is reopened instead.
     */
    @Override
    public void onItemClick(View view, int position) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        if (position == 0 ){
            MainActivity.currentFragment = position;
            fragmentTransaction.replace(R.id.fragmento_servicio, new FacturaFragment());
            fragmentTransaction.commit();
        }else if (position == 1){
            MainActivity.currentFragment = position;
            fragmentTransaction.replace(R.id.fragmento_servicio,new HistoricoFragment());
            fragmentTransaction.commit();
        }else if (position == 2){
            fragmentTransaction.replace(R.id.fragmento_servicio, new ServicioFragmentV2());
            fragmentTransaction.commit();
        }else if (position == 3){
            MainActivity.currentFragment = position;
            fragmentTransaction.replace(R.id.fragmento_servicio, new LecturaAportadaFragment());
            fragmentTransaction.commit();
        }else if (position == 4){
            MainActivity.currentFragment = position;
            fragmentTransaction.replace(R.id.fragmento_servicio, new CuentaFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * Fills the spinner with one row per entry of LoginActivityV2.suministrosList and preselects
     * the first. Any exception, such as a missing list or a missing nisRad key, is only logged.
     * The cursor adapter is then never attached, so rows added before the failure are not shown
     * and idNis keeps its earlier value.
     */
    private void cargarSpinnerNis() {
        try {
            // Attached first so the spinner has an adapter even if building the cursor fails
            // below.
            spi_nis.setAdapter(JeDroid.getDefaultAdaptar(this));
            String[] from = new String[]{"_id", "idDpto", "descripcion"};
            // SimpleCursorAdapter needs a column named _id, hence the first column; every row
            // gives it 1.
            MatrixCursor cursor = new MatrixCursor(from);
            startManagingCursor(cursor);

            JSONArray res = LoginActivityV2.suministrosList;

            Integer size = res.length();
            for (Integer i = 0; i < size; i++) {
                JSONObject o = res.getJSONObject(i);
                // Example: nisRad "12345" becomes row {1, "12345", "NIS: 12345"}, and the spinner
                // displays its third column.
                cursor.addRow(new Object[]{1, o.getString("nisRad"), "NIS: " + o.getString("nisRad")});
            }

            String[] fromCols = {"descripcion"};
            int[] toViews = {R.id.text1_nis};

            SimpleCursorAdapter ada = new SimpleCursorAdapter(this, R.layout.spinner_nis,
                    cursor, fromCols, toViews);
            spi_nis.setAdapter(ada);
            if(spi_nis.getCount() > 0){
                spi_nis.setSelection(0);
                Cursor selectedItem = (Cursor)spi_nis.getItemAtPosition(spi_nis.getSelectedItemPosition());
                // Storing the first NIS here is why the listener also checks NIS_CARGADO: its
                // first callback sees no change in idNis.
                this.idNis = selectedItem.getString(selectedItem.getColumnIndex("idDpto"));

            }

        } catch (Exception e) {
            Log.d(TAG, "cargarSpinnerNis: " + e);
        }
    }

    /**
     * Rebuilds the menu with a new adapter each time, then shows the fragment recorded in
     * MainActivity.currentFragment, where -1 and 0 both give invoices. A value outside -1..4
     * replaces nothing and commits an empty transaction, leaving the container unchanged.
     * row_index is not reset here, so the highlight stays on the last tapped entry.
     */
    private void cargarFragment(){

        // Parallel lists: entry i takes element i of each, and positions must match those in
        // onItemClick and the chain below.
        ArrayList<Integer> icons = new ArrayList<>();

        icons.add(R.mipmap.ic_factura2);
        icons.add(R.mipmap.ic_historico);
        icons.add(R.mipmap.ic_servicio);
        icons.add(R.mipmap.ic_lectura);
        icons.add(R.mipmap.ic_user_black);

        ArrayList<String> names = new ArrayList<>();
        names.add("Facturas");
        names.add("Histórico");
        names.add("Mensajes");
        names.add("Lectura Aportada");
        names.add("Cuenta");


        // set up the RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvAnimals);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new MenuRecyclerViewAdapter(this, icons, names);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);


        FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
        if(MainActivity.currentFragment == -1)
            fragmentTransaction.replace(R.id.fragmento_servicio,new FacturaFragment());
        else if (MainActivity.currentFragment == 0 )
            fragmentTransaction.replace(R.id.fragmento_servicio,new FacturaFragment());
        else if (MainActivity.currentFragment == 1 )
            fragmentTransaction.replace(R.id.fragmento_servicio,new HistoricoFragment());
        else if (MainActivity.currentFragment == 2 )
            fragmentTransaction.replace(R.id.fragmento_servicio,new ServicioFragmentV2());
        else if (MainActivity.currentFragment == 3 )
            fragmentTransaction.replace(R.id.fragmento_servicio,new LecturaAportadaFragment());
        else if (MainActivity.currentFragment == 4 )
            fragmentTransaction.replace(R.id.fragmento_servicio,new CuentaFragment());

        fragmentTransaction.commit();


    }


    /**
     * Counts finished requests for the current load, and the dialog is dismissed exactly when the
     * count reaches 3. Example: status, history and invoices finish in any order, giving counts 1,
     * 2, 3, and only the third call closes it.
     */
    void cerrarProgressDialog(){
        cantidadServiciosEjecutados++;

        if(cantidadServiciosEjecutados == CANTIDAD_SERVICIOS_ASYNC)
            this.progressDialog.dismiss();
    }

    /**
     * Must equal the number of tasks canalizadorMain starts that call cerrarProgressDialog;
     * otherwise the non-cancelable dialog closes early or stays open.
     */
    private static final int CANTIDAD_SERVICIOS_ASYNC = 3;
    private int cantidadServiciosEjecutados  = 0;
    /**
     * Loads all data for idNis. Setting NIS_CARGADO here lets later selections of the same NIS
     * skip reloading, and the counter is reset before any task starts.
     */
    void canalizadorMain(){
        this.NIS_CARGADO = true;
        this.mostrarAdvertenciaLecturaAportado = true;
        cantidadServiciosEjecutados = 0;
        // Without a network nothing is requested and no dialog is shown. The stored results are
        // emptied, as after a failed load, so the previous NIS's data is not shown for this one.
        if(!JeDroid.isNetworkEnabled(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            MiCuentaActivityV2.comprobantesJsonArrayFacturaFragment = new JSONArray();
            MiCuentaActivityV2.listaJsonHistoricoFragment = new JSONArray();
            MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment = new JSONObject();
            cargarFragment();
        } else {
            // A fresh, non-cancelable dialog per load keeps the user from acting until all three
            // requests report back.
            this.progressDialog = new ProgressDialog(this);

            this.progressDialog.setMessage("Obteniendo Datos...");
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();

            this.situacionActualTask = new SituacionActualTask();
            // Argument orders differ per task and follow how each doInBackground passes them to
            // MiCuentaServicesClient. Here it is token, NIS, client key; history takes token,
            // client key, NIS; invoices take only the NIS.
            this.situacionActualTask.execute(LoginActivityV2.token, MiCuentaActivityV2.idNis, LoginActivityV2.clientKey);

            this.consultarHistoricoTask = new ConsultarHistoricoTask();
            this.consultarHistoricoTask.execute(LoginActivityV2.token, LoginActivityV2.clientKey, MiCuentaActivityV2.idNis);

            this.consultarCompobantesTask = new ConsultarCompobantesTask();
            this.consultarCompobantesTask.execute(MiCuentaActivityV2.idNis);




        }
    }

    /**
     * Fetches the latest invoices for the NIS given as its single argument. It is the only task
     * that calls cargarFragment, so the menu and fragment appear when the invoice response
     * arrives, whether or not the other two have finished.
     */
    private class ConsultarCompobantesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String s = null;
            try {
                // Any exception leaves s null, which onPostExecute treats as a failed response.
                s = MiCuentaServicesClient.ultimasFacturas(strings[0], "15");
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return s;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            try {
                // A null or malformed response throws here. The invoice list is then emptied, so
                // the previous NIS's invoices are not shown, and the menu is still built.
                JSONObject jsonResponse = new JSONObject(resultado);
                MiCuentaActivityV2.comprobantesJsonArrayFacturaFragment = jsonResponse.getJSONObject("resultado").getJSONArray("lista");

            } catch (Exception e) {
                Log.d(TAG, "onPostExecute: " + e);
                MiCuentaActivityV2.comprobantesJsonArrayFacturaFragment = new JSONArray();
            }
            // Runs on success and failure alike, so the menu is always built once this task ends.
            cargarFragment();

            cerrarProgressDialog();

        }
    }

    /**
     * Parses the history response on the UI thread, where the Toast below may be shown. On
     * success, "error" equals "false" and the list sits under resultado.lista. Example:
     * {"error":"true","mensaje":"Sin datos"} empties the list and shows "Sin datos".
     */
    private void consultarHistoricoResultado(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String error = jsonObject.getString("error");
            // Any "error" value other than "false", in any case, shows the server's "mensaje" and
            // empties the historical list. A missing key or null response ends in the catch, which
            // empties it too.
            if (error.compareToIgnoreCase("false") == 0) {
                JSONObject resultadoObject = jsonObject.getJSONObject("resultado");
                listaJsonHistoricoFragment = resultadoObject.getJSONArray("lista");
            } else {
                listaJsonHistoricoFragment = new JSONArray();
                String errorMensaje = jsonObject.getString("mensaje");
                Toast.makeText(this, errorMensaje, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            listaJsonHistoricoFragment = new JSONArray();
            try {
                Log.d(TAG, "onPostExecute: " + e);
            } catch (Exception ee) {
                Log.d(TAG, "ERROR en proceso de resultado. CodSeg[" + System.nanoTime() + "] Mensaje: " + ee.getMessage(), ee);
            }
        }
    }

    /**
     * Fetches the history. Parameters arrive as token, client key, NIS and are passed on in that
     * order, and a failed request returns null, which consultarHistoricoResultado turns into an
     * empty list.
     */
    private class ConsultarHistoricoTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... parametros) {
            String res = null;

            try {
                res = MiCuentaServicesClient.recuperarHistorico(parametros[0], parametros[1], parametros[2]);
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return res;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            consultarHistoricoResultado(resultado);

            cerrarProgressDialog();

        }


    }

    /**
     * Fetches the current status, taking token, NIS and client key in that order, and keeps only
     * the resultado object of the response.
     */
    private class SituacionActualTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String s = null;
            try {
                s = MiCuentaServicesClient.situacionActual(strings[0], strings[1], strings[2]);
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return s;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            try {
                JSONObject jsonObject = new JSONObject(resultado);
                // On failure the field is emptied, so the previous NIS's status is not shown.
                MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment = jsonObject.getJSONObject("resultado");
            } catch (Exception e) {
                Log.d(TAG, "onPostExecute: " + e);
                MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment = new JSONObject();
            }

            // Does not call cargarFragment, so a fragment built before this result arrives is not
            // rebuilt here.
            cerrarProgressDialog();

        }


    }

    /**
     * Handles the two permission requests whose codes are defined in LecturaAportadaFragment. When
     * the first requested permission is granted, both open CamaraActivity; other request codes get
     * only the superclass call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case LecturaAportadaFragment.CAMERA_PIC_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission granted to read your External storage", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(this, CamaraActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();

                }
                return;
            }
            case LecturaAportadaFragment.WRITE_STORAGE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(this, CamaraActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Para adjuntar la foto debe otorgar permisos de escritura en disco", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    private void refrescarLecturaAportadaFragment() {
        if (MainActivity.currentFragment == 3)
            cargarFragment();

    }
}
