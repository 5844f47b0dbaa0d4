/*
 * Shows the logged-in user's profile in an editable form, checks it, and sends it to the server.
 * onCreateView builds the department spinner from a fixed in-memory cursor and fills the text
 * fields from the shared LoginActivity.datos JSON. It also wires the send button to validarDatos
 * and then guardar. guardar checks connectivity, shows a blocking progress dialog and starts
 * GuardarTask, which calls OpenServicesClient.modificarUsuario with the trimmed field values.
 * onPostExecute dismisses the dialog, and on a success reply it replaces LoginActivity.datos with
 * the data the server returned.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.LoginActivity;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class MisDatosFragment extends Fragment {

    private static final String TAG = "MisDatosFragment";

    private Button
            enviar;


    private JSONObject
            datos;

    private Spinner
            spi_departamento,
            spi_ciudad,
            spi_barrio;

    private EditText
            txt_nombre,
            txt_apellido,
            txt_telefonoParticular,
            txt_email,
            txt_ci,
            txt_direccion,
            txt_ciudad,
            txt_barrio,
            txt_telefonoCelular,
            txt_numeroCasa;

    private TextInputLayout
            til_nombre,
            til_apellido,
            til_telefonoParticular,
            til_email,
            til_ci,
            til_direccion,
            til_ciudad,
            til_barrio,
            til_telefonoCelular,
            til_numeroCasa;


    private TextView tev_departamento;

    private ProgressDialog
            progressDialog;

    /**
     * idDepartamento holds the idDpto code of the selected spinner row and is written by
     * cargarSpinnerDepartamento and the selection listener. departamentoDescripcion holds the
     * display name that is actually sent, and is written both by validarNumeroDepartamento and by
     * GuardarTask.
     */
    private String
            idDepartamento,
            idCar,
            idMunicipio,
            idMunicipioASeleccionar,
            idBarrio,
            idBarrioASeleccionar,
            departamentoDescripcion;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_mis_datos, container, false);


        enviar = (Button)view.findViewById(R.id.enviar);

        tev_departamento = (TextView)view.findViewById(R.id.tev_departamento);

        spi_departamento = (Spinner)view.findViewById(R.id.spi_departamento);
        // Cleared before the spinner is built; cargarSpinnerDepartamento then sets it to the
        // placeholder row's code.
        idDepartamento = "";

        // Must run before the saved department is selected further down, because that lookup
        // searches this adapter's rows.
        cargarSpinnerDepartamento();

        txt_nombre = (EditText)view.findViewById(R.id.txt_nombre);
        txt_apellido = (EditText)view.findViewById(R.id.txt_apellido);
        txt_telefonoParticular = (EditText)view.findViewById(R.id.txt_telefonoParticular);
        txt_email = (EditText)view.findViewById(R.id.txt_email);
        txt_ci = (EditText)view.findViewById(R.id.txt_ci);
        txt_direccion = (EditText)view.findViewById(R.id.txt_direccion);
        txt_ciudad = (EditText)view.findViewById(R.id.txt_ciudad);
        txt_barrio = (EditText)view.findViewById(R.id.txt_barrio);
        txt_telefonoCelular = (EditText)view.findViewById(R.id.txt_telefonoCelular);
        txt_numeroCasa = (EditText)view.findViewById(R.id.txt_numeroCasa);

        til_nombre = (TextInputLayout) view.findViewById(R.id.til_nombre);
        til_apellido = (TextInputLayout) view.findViewById(R.id.til_apellido);
        til_telefonoParticular = (TextInputLayout) view.findViewById(R.id.til_telefonoParticular);
        til_email = (TextInputLayout) view.findViewById(R.id.til_email);
        til_ci = (TextInputLayout) view.findViewById(R.id.til_ci);
        til_direccion = (TextInputLayout) view.findViewById(R.id.til_direccion);
        til_ciudad = (TextInputLayout) view.findViewById(R.id.til_ciudad);
        til_barrio = (TextInputLayout) view.findViewById(R.id.til_barrio);
        til_telefonoCelular = (TextInputLayout) view.findViewById(R.id.til_telefonoCelular);
        til_numeroCasa = (TextInputLayout) view.findViewById(R.id.til_numeroCasa);

        // A missing key makes getString throw, which skips every later field in this block,
        // including the department selection, and the error is only logged.
        try{
            txt_nombre.setText(LoginActivity.datos.getString("nombre"));
            // org.json returns the text "null" for a JSON null value, so that text is cleared. For
            // example, a stored null nombre ends as an empty field instead of showing the word.
            // The check trims and ignores case.
            if(txt_nombre.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_nombre.setText("");

            txt_apellido.setText(LoginActivity.datos.getString("apellido1"));
            if(txt_apellido.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_apellido.setText("");

            txt_telefonoParticular.setText(LoginActivity.datos.getString("telParticular"));
            if(txt_telefonoParticular.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_telefonoParticular.setText("");

            txt_email.setText(LoginActivity.datos.getString("email"));
            if(txt_email.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_email.setText("");

            txt_ci.setText(LoginActivity.datos.getString("cedula"));
            if(txt_ci.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_ci.setText("");

            txt_direccion.setText(LoginActivity.datos.getString("calle1"));
            if(txt_direccion.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_direccion.setText("");

            txt_ciudad.setText(LoginActivity.datos.getString("localidad"));
            if(txt_ciudad.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_ciudad.setText("");

            txt_barrio.setText(LoginActivity.datos.getString("barrio"));
            if(txt_barrio.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_barrio.setText("");

            txt_telefonoCelular.setText(LoginActivity.datos.getString("telCelular"));
            if(txt_telefonoCelular.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_telefonoCelular.setText("");

            txt_numeroCasa.setText(LoginActivity.datos.getString("numPuerta"));
            if(txt_numeroCasa.getText().toString().trim().compareToIgnoreCase("null") == 0)
                txt_numeroCasa.setText("");


            // Matches the saved department by its display name in the descripcion column, not by
            // idDpto code, and selects the position JeDroid.getSpinnerCursorIndex returns.
            spi_departamento.setSelection(JeDroid.getSpinnerCursorIndex(spi_departamento, LoginActivity.datos.getString("departamento"), "descripcion"));

        }catch (Exception e){
            Log.d(TAG, "onCreateView: "+e);
        }


        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation stops at the first failing field, so guardar runs only when every
                // check passes.
                if( validarDatos() ){
                    guardar();
                }
            }
        });


        spi_departamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected item is the adapter's cursor moved to the chosen row, so idDpto is
                // read from that row. For example, choosing "CENTRAL" sets idDepartamento to
                // "DP011".
                if(spi_departamento.getCount() > 0) {
                    Cursor cursor = (Cursor) spi_departamento.getSelectedItem();
                    idDepartamento = cursor.getString(cursor.getColumnIndex("idDpto"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return view;
    }


    private void guardar(){
        try{
            // Without a network the user only sees a toast, and no request or progress dialog is
            // created.
            if(!JeDroid.isNetworkEnabled(getActivity())){
                Toast.makeText(getActivity(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            }else{
                progressDialog = new ProgressDialog( getActivity() );

                progressDialog.setMessage("Guardando...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Neither back nor an outside touch closes it, so the form stays blocked and the
                // button can't be pressed again until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                new GuardarTask().execute();
            }
        }catch (Exception e){
            // Building the dialog needs an attached activity; when detached, the error is only
            // logged.
            if(getActivity() != null){

                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                // Both buttons only close the dialog; "Informar" does nothing beyond cancel.
                builder.setTitle("Error")
                        .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                    }
                                });

                builder.setNegativeButton("Aceptar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            // System.nanoTime puts a per-event number in the log line, so one occurrence can be
            // told apart from another.
            Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
        }
    }


    private void cargarSpinnerDepartamento(){
        spi_departamento.setAdapter( JeDroid.getDefaultAdaptar(getActivity()) );

        // SimpleCursorAdapter requires a column named _id. idDpto is the department code, and
        // descripcion is the name that is shown and submitted.
        String[] columns = new String[] { "_id", "idDpto", "descripcion" };

        MatrixCursor _cursor = new MatrixCursor(columns);

        // Hands the cursor's lifecycle to the activity, not to this fragment.
        getActivity().startManagingCursor(_cursor);

        // Row 0 is the placeholder that validarNumeroDepartamento rejects by its descripcion. The
        // 18 rows after it pair the codes DP000 to DP017 with names in that order.
        _cursor.addRow(new Object[] {0, "SELECCIONAR", "SELECCIONAR"});
        _cursor.addRow(new Object[] {1, "DP000", "ASUNCIÓN"});
        _cursor.addRow(new Object[] {2, "DP001", "CONCEPCION"});
        _cursor.addRow(new Object[] {3, "DP002", "SAN PEDRO"});
        _cursor.addRow(new Object[] {4, "DP003", "CORDILLERA"});
        _cursor.addRow(new Object[] {5, "DP004", "GUAIRA"});
        _cursor.addRow(new Object[] {6, "DP005", "CAAGUAZU"});
        _cursor.addRow(new Object[] {7, "DP006", "CAAZAPA"});
        _cursor.addRow(new Object[] {8, "DP007", "ITAPUA"});
        _cursor.addRow(new Object[] {9, "DP008", "MISIONES"});
        _cursor.addRow(new Object[] {10, "DP009", "PARAGUARI"});
        _cursor.addRow(new Object[] {11, "DP010", "ALTO PARANA"});
        _cursor.addRow(new Object[] {12, "DP011", "CENTRAL"});
        _cursor.addRow(new Object[] {13, "DP012", "ÑEEMBUCU"});
        _cursor.addRow(new Object[] {14, "DP013", "AMAMBAY"});
        _cursor.addRow(new Object[] {15, "DP014", "CANINDEYU"});
        _cursor.addRow(new Object[] {16, "DP015", "PRESIDENTE HAYES"});
        _cursor.addRow(new Object[] {17, "DP016", "BOQUERON"});
        _cursor.addRow(new Object[] {18, "DP017", "ALTO PARAGUAY"});


        String[] from = {"descripcion"};
        int[] to = {android.R.id.text1};

        // Each row shows only descripcion in the platform's one-line item layout; this adapter
        // replaces the default one set at the top of the method.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, _cursor, from, to);
        spi_departamento.setAdapter(adapter);

        // Starts on the placeholder, so idDepartamento is "SELECCIONAR" until a real department is
        // chosen.
        if(spi_departamento.getCount() > 0) {
            spi_departamento.setSelection(0);
            int selectedItemPosition = spi_departamento.getSelectedItemPosition();
            Cursor cursor = (Cursor) spi_departamento.getItemAtPosition(selectedItemPosition);
            idDepartamento = cursor.getString(cursor.getColumnIndex("idDpto"));
        }
    }

    /**
     * Runs the profile update off the main thread. It takes no parameters and yields the server's
     * raw reply string, or null when building or sending the request threw.
     */
    private class GuardarTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String respuesta = null;
            try{
                // Reads the description again at send time instead of relying on the value left by
                // validation.
                int selectedItemPosition = spi_departamento.getSelectedItemPosition();
                Cursor cursor = (Cursor) spi_departamento.getItemAtPosition(selectedItemPosition);
                departamentoDescripcion = cursor.getString(cursor.getColumnIndex("descripcion"));

                // Arguments are positional: trimmed form values, the session token, the client
                // key, vctoFact and emisionFact copied unchanged from the stored profile, and
                // fixed literals. All are strings, so a swapped order still compiles but sends
                // fields to the wrong parameters.
                respuesta = OpenServicesClient.modificarUsuario(LoginActivity.token,
                        "1",
                        txt_nombre.getText().toString().trim(),
                        txt_apellido.getText().toString().trim(),
                        "-",
                        txt_telefonoParticular.getText().toString().trim(),
                        "-",
                        txt_telefonoCelular.getText().toString().trim(),
                        txt_ci.getText().toString().trim(),
                        txt_direccion.getText().toString().trim(),
                        "-",
                        departamentoDescripcion,
                        txt_ciudad.getText().toString().trim(),
                        txt_barrio.getText().toString().trim(),
                        txt_email.getText().toString().trim(),
                        txt_numeroCasa.getText().toString().trim(),
                        LoginActivity.datos.getString("vctoFact"),
                        LoginActivity.datos.getString("emisionFact"),
                        "2",
                        "2",
                        "2",
                        LoginActivity.clientKey);
            }catch (final Exception e) {
                // This code runs on a background thread, so the dialog is posted to the main
                // looper, where UI may be shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(getActivity() != null){

                            AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                            builder.setTitle("Error")
                                    .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                                    .setCancelable(false)
                                    .setPositiveButton("Informar",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.cancel();
                                                }
                                            });

                            builder.setNegativeButton("Aceptar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
            }
            // Still null after an exception, and onPostExecute receives that null.
            return respuesta;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before parsing, so it goes away even when the response is
            // unusable.
            progressDialog.dismiss();

            try{

                // JeDroid.verificarProcesarResultadoPost decides whether the raw reply is usable;
                // the reply is parsed here only when it returns null.
                String error = JeDroid.verificarProcesarResultadoPost(getActivity(), result);
                if(error == null){
                    JSONObject respuesta = new JSONObject(result);
                    // The error field must be exactly the text "false". Any other value keeps the
                    // old profile, but the server's mensaje is still shown below.
                    if(respuesta.getString("error").compareTo("false") == 0){

                        // Replaces the shared profile, so the next form load and the next
                        // request's vctoFact and emisionFact use the server's updated values.
                        LoginActivity.datos = respuesta.getJSONObject("resultado").getJSONObject("datos");
                    }
                    Toast.makeText(getActivity(), respuesta.getString("mensaje"), Toast.LENGTH_LONG).show();
                }
            }catch (Exception e){
                // Reached when the reply is not JSON or lacks error, mensaje or resultado.datos;
                // the profile is then left unchanged.
                if(getActivity() != null){

                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setTitle("Error")
                            .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                            .setCancelable(false)
                            .setPositiveButton("Informar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.cancel();
                                        }
                                    });

                    builder.setNegativeButton("Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so at most one field is flagged
     * and focused per press. Fields that pass earlier have their error cleared, while fields after
     * the failure keep any error from a previous press.
     */
    private boolean validarDatos(){
        if (!validarNombre()) {
            return false;
        }

        if (!validarApellido()) {
            return false;
        }

        if (!validarCelular()) {
            return false;
        }

        if (!validarCedula()) {
            return false;
        }

        if (!validarDireccion()) {
            return false;
        }

        if (!validarNumeroCasa()) {
            return false;
        }

        if (!validarNumeroDepartamento()) {
            return false;
        }

        if (!validarCiudad()) {
            return false;
        }

        if (!validarBarrio()) {
            return false;
        }

        if (!validarEmail()) {
            return false;
        }

        return true;
    }


    /**
     * Rejects text that is empty after trimming, such as "   ". On success it turns the error off,
     * which also removes the layout's error space.
     */
    private boolean validarNombre() {
        if (txt_nombre.getText().toString().trim().isEmpty()) {
            til_nombre.setError(getString(R.string.err_msg_name));
            requestFocus(txt_nombre);
            return false;
        } else {
            til_nombre.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same empty-after-trim rule as validarNombre, and it reuses the err_msg_name text.
     */
    private boolean validarApellido() {
        if (txt_apellido.getText().toString().trim().isEmpty()) {
            til_apellido.setError(getString(R.string.err_msg_name));
            requestFocus(txt_apellido);
            return false;
        } else {
            til_apellido.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same empty-after-trim rule, with the err_msg_name text; the content of the number is not
     * checked.
     */
    private boolean validarCelular() {
        if (txt_telefonoCelular.getText().toString().trim().isEmpty()) {
            til_telefonoCelular.setError(getString(R.string.err_msg_name));
            requestFocus(txt_telefonoCelular);
            return false;
        } else {
            til_telefonoCelular.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same empty-after-trim rule; any non-blank text is accepted as the cedula.
     */
    private boolean validarCedula() {
        if (txt_ci.getText().toString().trim().isEmpty()) {
            til_ci.setError(getString(R.string.err_msg_name));
            requestFocus(txt_ci);
            return false;
        } else {
            til_ci.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same empty-after-trim rule applied to the street field.
     */
    private boolean validarDireccion() {
        if (txt_direccion.getText().toString().trim().isEmpty()) {
            til_direccion.setError(getString(R.string.err_msg_name));
            requestFocus(txt_direccion);
            return false;
        } else {
            til_direccion.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same empty-after-trim rule; letters are accepted as a house number.
     */
    private boolean validarNumeroCasa() {
        if (txt_numeroCasa.getText().toString().trim().isEmpty()) {
            til_numeroCasa.setError(getString(R.string.err_msg_name));
            requestFocus(txt_numeroCasa);
            return false;
        } else {
            til_numeroCasa.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * The placeholder row is the only rejected choice, compared case-sensitively on descripcion.
     * On success departamentoDescripcion is left holding the chosen name.
     */
    private boolean validarNumeroDepartamento() {
        int selectedItemPosition = spi_departamento.getSelectedItemPosition();

        Cursor cursor = (Cursor) spi_departamento.getItemAtPosition(selectedItemPosition);
        departamentoDescripcion = cursor.getString( cursor.getColumnIndex("descripcion") );

        if(departamentoDescripcion.compareTo("SELECCIONAR") == 0){
            Toast.makeText(getActivity(), "Debe seleccionar un Departamento", Toast.LENGTH_LONG).show();
            requestFocus(spi_departamento);
            return false;
        }

        return true;
    }

    /**
     * Same empty-after-trim rule for the free-text city field.
     */
    private boolean validarCiudad() {
        if (txt_ciudad.getText().toString().trim().isEmpty()) {
            til_ciudad.setError(getString(R.string.err_msg_name));
            requestFocus(txt_ciudad);
            return false;
        } else {
            til_ciudad.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same empty-after-trim rule for the free-text neighbourhood field.
     */
    private boolean validarBarrio() {
        if (txt_barrio.getText().toString().trim().isEmpty()) {
            til_barrio.setError(getString(R.string.err_msg_name));
            requestFocus(txt_barrio);
            return false;
        } else {
            til_barrio.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Works in two stages: an empty value gets the shared err_msg_name text, and a non-empty one
     * must then pass isValidEmailAddress. For example, "ana@correo" fails because its domain has
     * no dot.
     */
    private boolean validarEmail() {
        if (txt_email.getText().toString().trim().isEmpty()) {
            til_email.setError(getString(R.string.err_msg_name));
            requestFocus(txt_email);
            return false;
        } else if (!isValidEmailAddress(txt_email.getText().toString().trim())) {
            til_email.setError("Formato de correo no válido");
            requestFocus(txt_email);
            return false;
        } else {
            til_email.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Only when the view actually takes focus does it force the keyboard visible and scroll the
     * view's whole rectangle into sight. The soft-input mode then stays set on the activity's
     * window.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    public boolean isValidEmailAddress(String email) {
        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }

}
