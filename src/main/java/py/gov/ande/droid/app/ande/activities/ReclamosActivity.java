/*
 * Android screen for filing a breakdown report: it collects phone, NIS, name, breakdown type and a
 * department, city and neighbourhood address, validates them and posts them through
 * SaraServicesClient on a background AsyncTask. Leaving the phone field with a new number fetches
 * that number's last report and prefills the form. Selecting a department loads its cities, and
 * selecting a city loads its neighbourhoods, each through its own task. Spinner listeners copy the
 * chosen row's ids into string fields that the validators and the send task read, while
 * idMunicipioASeleccionar and idBarrioASeleccionar carry a recovered address down that cascade. A
 * single progressDialog field holds the wait dialog shown before each task starts, and that task's
 * onPostExecute dismisses it.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.SaraServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class ReclamosActivity extends AppCompatActivity {

    Toolbar toolbar;
    private static final String TAG = ReclamosActivity.class.getSimpleName();
    private EditText txt_nis, txt_nombreApellido;
    private EditText txt_telefono, txt_direccion;
    private TextInputLayout til_telefono, til_nis, til_nombreApellido, til_direccion;
    private EditText txtNumeroCasa, txtReferencia;
    private Spinner spi_averia, spi_departamento, spi_ciudad, spi_barrio;
    private Button btn_enviar;

    /**
     * Holds the most recently shown wait dialog. Each task's onPostExecute, onStop and
     * onBackPressed dismiss whatever it holds and then set it to null, so null here means there is
     * nothing to dismiss.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Authentication hash returned by a report lookup. limpiar resets it to empty, so a report
     * sent without a prior lookup carries an empty value.
     */
    private String hashAuth;

    /**
     * Phone text as of the last focus loss that triggered a lookup. It is compared with the field
     * so that a lookup runs only when the number changed, and ReclamoRecuperarTask reads it as the
     * number to query.
     */
    private String ultimoTelefonoIngresado;
    /**
     * Ids from a recovered report that wait for the city and neighbourhood lists to arrive.
     * cargarSpinnerCiudad and cargarSpinnerBarrio apply each one once and reset it to empty, so
     * later reloads do not reapply it.
     */
    private String idBarrioASeleccionar, idMunicipioASeleccionar;
    private String nis, nombreApellido;
    /**
     * Values of the current selection, copied from the selected cursor rows by the spinner
     * listeners. Validation checks these, and ReclamoEnviarTask sends them, rather than reading
     * the spinners.
     */
    private String codAveria, idOrigen, telefono, idDepartamento, idBarrio, idCar;
    private String idMunicipio;
    private String referencia;

    /**
     * Number returned by a successful send, kept in a field so the copy button's listener can
     * still read it after onPostExecute returns.
     */
    private String nroReclamo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reclamos);


        initToolBar();

        til_telefono = (TextInputLayout) findViewById(R.id.til_telefono);
        til_nis = (TextInputLayout) findViewById(R.id.til_nis);
        til_nombreApellido = (TextInputLayout) findViewById(R.id.til_nombreApellido);
        til_direccion = (TextInputLayout) findViewById(R.id.til_direccion);

        btn_enviar = (Button) findViewById(R.id.btn_enviar);

        txt_telefono = (EditText) findViewById(R.id.txt_telefono);
        txt_nis = (EditText) findViewById(R.id.txt_nis);
        txt_nombreApellido = (EditText) findViewById(R.id.txt_nombreApellido);

        txt_direccion = (EditText) findViewById(R.id.txt_direccion);
        // Lets the address field wrap onto more lines instead of scrolling sideways.
        txt_direccion.setHorizontallyScrolling(false);
        txtNumeroCasa = (EditText) findViewById(R.id.txt_numeroCasa);
        txtReferencia = (EditText) findViewById(R.id.txt_referencia);

        spi_averia = (Spinner) findViewById(R.id.spi_averia);
        // Selection fields start as empty strings rather than null, because listarCiudaddes and
        // listarBarrios call equals on idDepartamento and idMunicipio, possibly before any row has
        // been selected.
        codAveria = "";
        idOrigen = "";
        spi_averia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The count check keeps the listener from reading a row when the adapter is empty.
                // The selected item of a spinner backed by a SimpleCursorAdapter is its cursor
                // moved to that row, so columns are read by name.
                if (spi_averia.getCount() > 0) {
                    Cursor c = (Cursor) spi_averia.getSelectedItem();
                    codAveria = c.getString(c.getColumnIndex("codAveria"));
                    idOrigen = c.getString(c.getColumnIndex("idOrigen"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spi_departamento = (Spinner) findViewById(R.id.spi_departamento);
        idDepartamento = "";
        spi_departamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every department choice, including the SELECCIONAR row, calls listarCiudaddes.
                // That call either resets the city list or fetches the cities for idDepartamento,
                // and it is the first step of the department, city and neighbourhood cascade.
                if (spi_departamento.getCount() > 0) {
                    Cursor c = (Cursor) spi_departamento.getSelectedItem();
                    idDepartamento = c.getString(c.getColumnIndex("idDpto"));
                    listarCiudaddes();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spi_ciudad = (Spinner) findViewById(R.id.spi_ciudad);
        idMunicipio = "";
        spi_ciudad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spi_ciudad.getCount() > 0) {
                    // Reading the new idMunicipio here replaces any value that cargarSpinnerCiudad
                    // set directly. listarBarrios then fetches the neighbourhoods for it.
                    Cursor c = (Cursor) spi_ciudad.getItemAtPosition(spi_ciudad.getSelectedItemPosition());
                    idMunicipio = c.getString(c.getColumnIndex("idMunicipio"));
                    listarBarrios();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spi_barrio = (Spinner) findViewById(R.id.spi_barrio);
        idBarrio = "";
        idCar = "";
        spi_barrio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spi_barrio.getCount() > 0) {
                    Cursor c = (Cursor) spi_barrio.getItemAtPosition(spi_barrio.getSelectedItemPosition());
                    // codBar becomes idBarrio, and idCar takes the row's value, overwriting any
                    // idCar that a report lookup stored.
                    idBarrio = c.getString(c.getColumnIndex("codBar"));
                    idCar = c.getString(c.getColumnIndex("idCar"));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Sending validates first, and only then checks the network and starts ReclamoEnviarTask.
        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reclamoEnviar();
            }
        });

        ultimoTelefonoIngresado = "";
        txt_telefono.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A lookup runs when the phone field loses focus and its text differs from the
                // last looked-up value. The value is stored before reclamoRecuperar runs because
                // both that method and ReclamoRecuperarTask read the field. For example, leaving
                // the field with 0981 triggers one lookup, and focusing and leaving again without
                // editing triggers none.
                if (!hasFocus && txt_telefono.getText().toString().compareTo(ultimoTelefonoIngresado) != 0) {
                    ultimoTelefonoIngresado = txt_telefono.getText().toString();
                    reclamoRecuperar();
                }
            }
        });

        // limpiar resets the stored values and gives the city and neighbourhood spinners their
        // default adapters before the breakdown and department lists are loaded.
        limpiar();
        ultimoTelefonoIngresado = "";

        cargarSpinnerAveria();
        cargarSpinnerDepartamento();


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing on stop keeps the dialog from outliving the window. Clearing the field makes
        // a task that finishes later skip its own dismissal.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by the back key, or by the toolbar arrow that calls this method, also dismisses
        // any wait dialog still shown.
        super.onBackPressed();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Makes the toolbar the action bar with a white title and a back icon. The icon's click goes
     * through onBackPressed, so it behaves exactly like the back key.
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("Reclamos");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.ic_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Resets the form to its starting state. It clears stored values and every text field except
     * the phone, selects the breakdown row with codAveria 01 and the SELECCIONAR department, and
     * swaps the city and neighbourhood spinners back to the default adapter. It runs at start-up,
     * before a recovered report is applied and after a successful send.
     */
    public void limpiar() {
        hashAuth = "";

        nis = "";
        nombreApellido = "";
        telefono = "";
        referencia = "";

        txt_nis.setText("");
        txt_nombreApellido.setText("");
        txt_direccion.setText("");
        txtNumeroCasa.setText("");
        txtReferencia.setText("");

        // codAveria and idOrigen are set directly to the 01 row's values (CASA SIN LUZ with origin
        // 02 in the inline list) rather than waiting for the spinner listener to copy them.
        spi_averia.setSelection(JeDroid.getSpinnerCursorIndex(spi_averia, "01", "codAveria"));
        codAveria = "01";
        idOrigen = "02";

        spi_departamento.setSelection(JeDroid.getSpinnerCursorIndex(spi_departamento, "SELECCIONAR", "descripcion"));
        idDepartamento = "";
        spi_ciudad.setAdapter(JeDroid.getDefaultAdaptar(this));
        idMunicipio = "";
        // Pending ids are cleared so that a later city or neighbourhood load does not reselect a
        // previous report's address.
        idMunicipioASeleccionar = "";

        spi_barrio.setAdapter(JeDroid.getDefaultAdaptar(this));
        idBarrio = "";
        idCar = "";
        idBarrioASeleccionar = "";
    }

    /**
     * Runs the checks in form order and stops at the first failure, so only one message or field
     * error shows at a time. The passing checks also copy trimmed text into telefono, nis,
     * nombreApellido and referencia for the send task.
     */
    private boolean validarDatos() {
        if (!validateTelefono()) {
            return false;
        }
        if (!validateNis()) {
            return false;
        }
        if (!validateNombre()) {
            return false;
        }
        if (!validateAveria()) {
            return false;
        }
        if (!validateDepartamento()) {
            return false;
        }
        if (!validateCiudad()) {
            return false;
        }
        if (!validateBarrio()) {
            return false;
        }
        if (!validateDireccion()) {
            return false;
        }


        return true;
    }

    /**
     * A blank phone shows the error on its layout and moves focus there. Otherwise the error is
     * removed and the trimmed number is stored in telefono.
     */
    private boolean validateTelefono() {
        if (txt_telefono.getText().toString().trim().isEmpty()) {
            til_telefono.setError(getString(R.string.err_msg_name));
            requestFocus(txt_telefono);
            return false;
        } else {
            til_telefono.setErrorEnabled(false);
        }
        telefono = txt_telefono.getText().toString().trim();
        return true;
    }

    /**
     * NIS is optional: the trimmed text is stored and the check always passes. A blank field, or
     * the single space set when a recovered NIS is null, is therefore sent as an empty string.
     */
    private boolean validateNis() {
        nis = txt_nis.getText().toString().trim();
        return true;
    }

    private boolean validateNombre() {
        if (txt_nombreApellido.getText().toString().trim().isEmpty()) {
            til_nombreApellido.setError(getString(R.string.err_msg_name));
            requestFocus(txt_nombreApellido);
            return false;
        } else {
            til_nombreApellido.setErrorEnabled(false);
        }
        nombreApellido = txt_nombreApellido.getText().toString().trim();
        return true;
    }

    /**
     * The spinner-driven checks test the stored ids, not the spinners. An empty value, or the
     * SELECCIONAR marker of a placeholder row, fails with a long toast instead of a field error.
     */
    private boolean validateAveria() {
        if (TextUtils.isEmpty(codAveria) || codAveria.equals("SELECCIONAR")) {
            Toast.makeText(this, "Seleccione una avería", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * idDepartamento is SELECCIONAR after cargarSpinnerDepartamento and after limpiar, so this
     * check fails until a real department row is chosen or recovered.
     */
    private boolean validateDepartamento() {
        if (TextUtils.isEmpty(idDepartamento) || idDepartamento.equals("SELECCIONAR")) {
            Toast.makeText(this, "Seleccione un departamento", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Fails while no city has been picked, which is the case after limpiar and when a SELECCIONAR
     * row is selected.
     */
    private boolean validateCiudad() {
        if (TextUtils.isEmpty(idMunicipio) || idMunicipio.equals("SELECCIONAR")) {
            Toast.makeText(this, "Seleccione una ciudad", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean validateBarrio() {
        if (TextUtils.isEmpty(idBarrio) || idBarrio.equals("SELECCIONAR")) {
            Toast.makeText(this, "Seleccione un barrio", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Besides checking the address text, a passing check stores the trimmed reference field in
     * referencia. The address and house number themselves are read straight from their EditTexts
     * when sending.
     */
    private boolean validateDireccion() {
        if (txt_direccion.getText().toString().trim().isEmpty()) {
            til_direccion.setError(getString(R.string.err_msg_name));
            requestFocus(txt_direccion);
            return false;
        } else {
            til_direccion.setErrorEnabled(false);
        }
        referencia = txtReferencia.getText().toString().trim();
        return true;
    }

    /**
     * Only when the view accepts focus does this force the soft keyboard visible and ask its
     * parents to scroll the whole view onto the screen.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    /**
     * Fills the breakdown spinner from an inline JSON list of code, description and origin
     * entries. The default adapter is set first so the spinner still has an adapter if parsing
     * fails, in which case an error dialog is shown and the failure is logged.
     */
    private void cargarSpinnerAveria() {
        spi_averia.setAdapter(JeDroid.getDefaultAdaptar(this));
        try {
            JSONArray jsonArray = new JSONArray(""+
                    "[{\n" +
                    "	\"codAveria\": \"02\",\n" +
                    "	\"desc\": \"ZONA SIN LUZ\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"08\",\n" +
                    "	\"desc\": \"TENSION DEFICIENTE\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"01\",\n" +
                    "	\"desc\": \"CASA SIN LUZ\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"20\",\n" +
                    "	\"desc\": \"ALUMBRADO PÚBLICO\",\n" +
                    "	\"idOrigen\": \"01\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"03\",\n" +
                    "	\"desc\": \"CABLE SUELTO\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"04\",\n" +
                    "	\"desc\": \"CABLE CHISPEANDO\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"14\",\n" +
                    "	\"desc\": \"EXPLOSION\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"25\",\n" +
                    "	\"desc\": \"PRINCIPIO DE INCENDIO\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"24\",\n" +
                    "	\"desc\": \"POSTE CAIDO\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"09\",\n" +
                    "	\"desc\": \"MEDIDOR AVERIADO\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"16\",\n" +
                    "	\"desc\": \"CHOQUE POR COLUMNA\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}, {\n" +
                    "	\"codAveria\": \"26\",\n" +
                    "	\"desc\": \"TRANSFORMADOR AVERIADO\",\n" +
                    "	\"idOrigen\": \"02\"\n" +
                    "}]");

            // Turns the array into a cursor with the three listed columns and passes SELECCIONAR,
            // the marker the validators reject. Only desc is shown, in the platform's one-line
            // list item.
            MatrixCursor newMatrixCursor = JeDroid.matrixCursorFromJsonArray(jsonArray, "codAveria,desc,idOrigen", "SELECCIONAR");


            String campos_mostrar[] = {"desc"};
            int resource_ids[] = {android.R.id.text1};
            SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,
                    android.R.layout.simple_list_item_1,
                    newMatrixCursor,
                    campos_mostrar,
                    resource_ids);

            spi_averia.setAdapter(scAdapter);

        } catch (JSONException e) {
            // Shared error pattern used across the activity: a non-cancelable dialog showing the
            // exception message, whose two buttons both just close it, plus an error log entry
            // tagged with the current System.nanoTime() value.
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                    .setCancelable(false)
                    .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the department list in memory as a MatrixCursor, so no request is needed for it.
     */
    private void cargarSpinnerDepartamento() {
        spi_departamento.setAdapter(JeDroid.getDefaultAdaptar(this));

        // SimpleCursorAdapter needs an _id column. idDpto is the value stored on selection, and
        // descripcion is the text shown.
        String[] columns = new String[]{"_id", "idDpto", "descripcion"};
        MatrixCursor newMatrixCursor = new MatrixCursor(columns);
        // startManagingCursor ties the cursor's lifecycle to the activity's.
        startManagingCursor(newMatrixCursor);

        // The first row uses SELECCIONAR as both id and label. While it is selected,
        // validateDepartamento fails and listarCiudaddes resets the city list without a request.
        newMatrixCursor.addRow(new Object[]{1, "SELECCIONAR", "SELECCIONAR"});

        newMatrixCursor.addRow(new Object[]{1, "DP000", "ASUNCIÓN"});
        newMatrixCursor.addRow(new Object[]{2, "DP001", "CONCEPCIÓN"});
        newMatrixCursor.addRow(new Object[]{3, "DP002", "SAN PEDRO"});
        newMatrixCursor.addRow(new Object[]{4, "DP003", "CORDILLERA"});
        newMatrixCursor.addRow(new Object[]{5, "DP004", "GUAIRA"});
        newMatrixCursor.addRow(new Object[]{6, "DP005", "CAAGUAZU"});
        newMatrixCursor.addRow(new Object[]{7, "DP006", "CAAZAPA"});
        newMatrixCursor.addRow(new Object[]{8, "DP007", "ITAPUA"});
        newMatrixCursor.addRow(new Object[]{9, "DP008", "MISIONES"});
        newMatrixCursor.addRow(new Object[]{10, "DP009", "PARAGUARI"});
        newMatrixCursor.addRow(new Object[]{11, "DP010", "ALTO PARANA"});
        newMatrixCursor.addRow(new Object[]{12, "DP011", "CENTRAL"});
        newMatrixCursor.addRow(new Object[]{13, "DP012", "ÑEEMBUCU"});
        newMatrixCursor.addRow(new Object[]{14, "DP013", "AMAMBAY"});
        newMatrixCursor.addRow(new Object[]{15, "DP014", "CANINDEYU"});
        newMatrixCursor.addRow(new Object[]{16, "DP015", "PRESIDENTE HAYES"});
        newMatrixCursor.addRow(new Object[]{17, "DP016", "BOQUERON"});
        newMatrixCursor.addRow(new Object[]{18, "DP017", "ALTO PARAGUAY"});

        String campos_mostrar[] = {"descripcion"};
        int resource_ids[] = {android.R.id.text1};
        SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                newMatrixCursor,
                campos_mostrar,
                resource_ids);

        spi_departamento.setAdapter(scAdapter);
        // Position 0 is selected and its idDpto read at once, so idDepartamento already holds
        // SELECCIONAR before the listener first fires.
        if (spi_departamento.getCount() > 0) {
            spi_departamento.setSelection(0);
            Cursor c = (Cursor) spi_departamento.getItemAtPosition(spi_departamento.getSelectedItemPosition());
            idDepartamento = c.getString(c.getColumnIndex("idDpto"));
        }
    }

    /**
     * Starts a lookup of the last report for ultimoTelefonoIngresado. An empty number does nothing
     * and a missing network shows a toast. Otherwise a non-cancelable wait dialog appears and
     * ReclamoRecuperarTask starts, and that task's onPostExecute closes the dialog.
     */
    private void reclamoRecuperar() {
        try {
            //SI NO HAY DATOS EN EL CAMPO EDITTEXT
            if (TextUtils.isEmpty(ultimoTelefonoIngresado)) {
                return;
            }
            //VERIFICAR SI HAY CONEXION A INTERNET
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                return;
            } else {
                //MOSTRAR EL MENSAJE DE ESPERA
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Recuperando Último reclamo");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                //LLAMAR TAREA ASINCRONA PARA RECUPERAR ULTIMOS DATOS DEL CLIENTE
                new ReclamoRecuperarTask().execute();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                    .setCancelable(false)
                    .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }

    }

    /**
     * Refreshes the city list for idDepartamento. The SELECCIONAR department only resets the city
     * spinner to the default adapter, with no request and no dialog. Otherwise, if the network is
     * available, it shows the wait dialog and starts ReclamoListarCiudadesTask, whose result
     * reaches cargarSpinnerCiudad.
     */
    public void listarCiudaddes() {
        try {
            if (idDepartamento.equals("SELECCIONAR")) {
                spi_ciudad.setAdapter(JeDroid.getDefaultAdaptar(this));
                return;
            }

            //VERIFICAR SI HAY CONEXION A INTERNET
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                return;
            } else {
                //MOSTRAR EL MENSAJE DE ESPERA
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Listando Ciudades");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                //LLAMAR TAREA ASINCRONA PARA LISTAR LAS CIUDADES
                new ReclamoListarCiudadesTask().execute();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                    .setCancelable(false)
                    .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the city spinner's adapter with a cursor built from the server's list, showing
     * nombre. When a recovered report left a pending municipality, it selects the row whose
     * idMunicipio matches, copies that id into idMunicipio and clears the pending value, so only
     * the first load after a lookup applies it.
     */
    private void cargarSpinnerCiudad(JSONArray jsonArray) throws JSONException {
        // The default adapter goes in first so the spinner does not keep the previous department's
        // cities if building the cursor throws. The JSONException then reaches the catch in the
        // calling task.
        spi_ciudad.setAdapter(JeDroid.getDefaultAdaptar(this));
        MatrixCursor newMatrixCursor = JeDroid.matrixCursorFromJsonArray(jsonArray, "idMunicipio,nombre,idDpto", "SELECCIONAR");

        String campos_mostrar[] = {"nombre"};
        int resource_ids[] = {android.R.id.text1};
        SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                newMatrixCursor,
                campos_mostrar,
                resource_ids);

        spi_ciudad.setAdapter(scAdapter);
        if (spi_ciudad.getCount() > 0 && !idMunicipioASeleccionar.equals("")) {
            // Matching is by text against the idMunicipio column, so the pending id must be in the
            // same form as the list's ids. The recovery task stores it as an integer string, for
            // example 0012 becomes 12.
            spi_ciudad.setSelection(JeDroid.getSpinnerCursorIndex(spi_ciudad, idMunicipioASeleccionar, "idMunicipio"));

            idMunicipio = idMunicipioASeleccionar;
            idMunicipioASeleccionar = "";
        }
    }

    /**
     * Refreshes the neighbourhood list for idMunicipio, the same way listarCiudaddes does for
     * cities. A SELECCIONAR city only resets the spinner, and otherwise ReclamoListarBarriosTask
     * fetches the list.
     */
    public void listarBarrios() {
        try {
            if (idMunicipio.equals("SELECCIONAR")) {
                spi_barrio.setAdapter(JeDroid.getDefaultAdaptar(this));
                return;
            }

            //VERIFICAR SI HAY CONEXION A INTERNET
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                return;
            } else {
                //MOSTRAR EL MENSAJE DE ESPERA
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Listando Barrios");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                //LLAMAR TAREA ASINCRONA PARA LISTAR LOS BARRIOS
                new ReclamoListarBarriosTask().execute();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                    .setCancelable(false)
                    .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * Works like cargarSpinnerCiudad for neighbourhoods. Rows carry codBar, desc, idCar and
     * codMun, desc is shown, and a pending idBarrioASeleccionar is selected by codBar, copied into
     * idBarrio and cleared.
     */
    private void cargarSpinnerBarrio(JSONArray jsonArray) throws JSONException {
        spi_barrio.setAdapter(JeDroid.getDefaultAdaptar(this));
        MatrixCursor newMatrixCursor = JeDroid.matrixCursorFromJsonArray(jsonArray, "codBar,desc,idCar,codMun", "SELECCIONAR");

        String campos_mostrar[] = {"desc"};
        int resource_ids[] = {android.R.id.text1};
        SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                newMatrixCursor,
                campos_mostrar,
                resource_ids);

        spi_barrio.setAdapter(scAdapter);
        if (spi_barrio.getCount() > 0 && !idBarrioASeleccionar.equals("")) {
            spi_barrio.setSelection(JeDroid.getSpinnerCursorIndex(spi_barrio, idBarrioASeleccionar, "codBar"));

            idBarrio = idBarrioASeleccionar;
            idBarrioASeleccionar = "";
        }
    }

    /**
     * Validation runs before the network check, so invalid input never shows the wait dialog.
     * After a pass, the dialog is shown and ReclamoEnviarTask posts the stored values.
     */
    private void reclamoEnviar() {
        //VALIDAR LOS DATOS EN LOS FORMULARIOS
        if (!validarDatos()) {
            return;
        }

        try {
            //VERIFICAR SI HAY CONEXION A INTERNET
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                return;
            } else {
                //MOSTRAR EL MENSAJE DE ESPERA
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Enviando reclamo");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                //LLAMAR TAREA ASINCRONA PARA ENVIAR EL RECLAMO
                new ReclamoEnviarTask().execute();
            }

        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                    .setCancelable(false)
                    .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create()
                    .show();
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * Posts the report off the UI thread. On success it shows the returned report number in a
     * dialog with a copy button and resets the form.
     */
    private class ReclamoEnviarTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                // Sends thirteen values: the fields filled by validation and the spinner
                // listeners, plus the address and house number read untrimmed from their
                // EditTexts. All of them are read when the background thread runs.
                result = SaraServicesClient.reclamo_enviar(hashAuth,
                        nis,
                        nombreApellido,
                        telefono,
                        codAveria,
                        idOrigen,
                        idDepartamento,
                        idBarrio,
                        idCar,
                        referencia,
                        idMunicipio,
                        txt_direccion.getText().toString(),
                        txtNumeroCasa.getText().toString()
                );
            } catch (final Exception e) {
                // doInBackground runs off the UI thread, so the error dialog is posted through
                // runOnUiThread. result stays null, and onPostExecute still runs with that null.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(ReclamosActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                                .setCancelable(false)
                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The wait dialog is closed before the result is checked, so it disappears on both
            // success and failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // The response is parsed only when verificarProcesarResultadoPost returns null;
                // any other return skips the success path.
                if (JeDroid.verificarProcesarResultadoPost(ReclamosActivity.this, result) == null) {
                    limpiar();
                    // Clearing the phone and ultimoTelefonoIngresado means that entering the same
                    // number again triggers a new lookup. setText does not fire the focus
                    // listener.
                    txt_telefono.setText("");
                    ultimoTelefonoIngresado = "";

                    // A response without resultado or nroReclamo throws here and falls into the
                    // error dialog, after the form has already been cleared.
                    JSONObject jso = new JSONObject(result).getJSONObject("resultado");
                    nroReclamo = jso.getString("nroReclamo");


                    // The number is shown in a custom title view inflated with no parent. Its
                    // floating button copies nroReclamo to the clipboard as plain text and
                    // confirms with a short toast.
                    View view = getLayoutInflater().inflate(R.layout.dialog_custom_nro_reclamo, null);
                    TextView lbl_contenido1 = (TextView) view.findViewById(R.id.lbl_contenido1);
                    lbl_contenido1.setText("Usted realizó un reclamo.");
                    lbl_contenido1.setTextSize(20);
                    TextView lbl_contenido2 = (TextView) view.findViewById(R.id.lbl_contenido2);
                    lbl_contenido2.setText("Su número de reclamo es: " + nroReclamo);
                    lbl_contenido2.setTextSize(30);
                    FloatingActionButton copiar = (FloatingActionButton) view.findViewById(R.id.copiar);
                    copiar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("", nroReclamo);
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(ReclamosActivity.this, "Copiado.", Toast.LENGTH_SHORT).show();
                        }
                    });

                    new AlertDialog.Builder(ReclamosActivity.this)
                            .setCustomTitle(view)
                            .setCancelable(false)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();


                    limpiar();
                }

            } catch (Exception e) {
                new AlertDialog.Builder(ReclamosActivity.this)
                        .setTitle("Error")
                        .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }

        }
    }


    /**
     * Fetches the neighbourhoods for idMunicipio and hands resultado.lista to cargarSpinnerBarrio.
     * A failed request yields null, and any parse error ends in the error dialog.
     */
    private class ReclamoListarBarriosTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                result = SaraServicesClient.reclamo_listarBarrios(idMunicipio);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(ReclamosActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                                .setCancelable(false)
                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // On success the array at resultado.lista becomes the new neighbourhood list. A
                // missing key throws JSONException into the catch below.
                if (JeDroid.verificarProcesarResultadoPost(ReclamosActivity.this, result) == null) {
                    JSONObject jso = new JSONObject(result);
                    JSONArray jsonArray = jso.getJSONObject("resultado").getJSONArray("lista");
                    cargarSpinnerBarrio(jsonArray);
                }

            } catch (Exception e) {
                new AlertDialog.Builder(ReclamosActivity.this)
                        .setTitle("Error")
                        .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }

        }
    }

    /**
     * Fetches the cities for idDepartamento and hands resultado.lista to cargarSpinnerCiudad, with
     * the same error handling as the neighbourhood task.
     */
    private class ReclamoListarCiudadesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                result = SaraServicesClient.reclamo_listarCiudadess(idDepartamento);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(ReclamosActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                                .setCancelable(false)
                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Like the other tasks, it dismisses whichever dialog the shared field holds at this
            // moment.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // On success the array at resultado.lista becomes the new city list. If a lookup
                // left a pending municipality, cargarSpinnerCiudad selects it.
                if (JeDroid.verificarProcesarResultadoPost(ReclamosActivity.this, result) == null) {
                    JSONObject jso = new JSONObject(result);
                    JSONArray jsonArray = jso.getJSONObject("resultado").getJSONArray("lista");
                    cargarSpinnerCiudad(jsonArray);
                }

            } catch (Exception e) {
                new AlertDialog.Builder(ReclamosActivity.this)
                        .setTitle("Error")
                        .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }

        }
    }

    /**
     * Looks up the last report for ultimoTelefonoIngresado. When exactly one report is found, it
     * fills the form and starts the address cascade.
     */
    private class ReclamoRecuperarTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                result = SaraServicesClient.reclamo_recuperar(ultimoTelefonoIngresado);
                Log.d("hola", (result == null) ? "error" : result);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(ReclamosActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                                .setCancelable(false)
                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // A null result from a failed request is skipped here, because the error dialog
                // was already posted from doInBackground.
                if (result != null) {
                    if (JeDroid.verificarProcesarResultadoPost(ReclamosActivity.this, result) == null) {

                        // The form is cleared before filling so fields from an earlier lookup do
                        // not mix with this one. This also empties hashAuth until the response
                        // provides one.
                        limpiar();

                        JSONObject jso = new JSONObject(result).getJSONObject("resultado");

                        //GURAR LOS DATOS RECUPERADOS GENERAL
                        if (!jso.isNull("hashAuth")) {
                            hashAuth = jso.getString("hashAuth");
                        }

                        //GURAR LOS DATOS RECUPERADOS ESPECIFICOS DEL FORULARIO
                        JSONArray jsonArray = jso.getJSONArray("lista");
                        // Only a list of exactly one entry fills the form. An empty list or
                        // several entries leave it cleared.
                        if (jsonArray.length() == 1) {
                            jso = jsonArray.getJSONObject(0);
                            // A NIS received as the text null, in any case and with surrounding
                            // blanks ignored, is shown as a single space, which validateNis trims
                            // to an empty string.
                            if (jso.getString("nir").trim().compareToIgnoreCase("null") == 0) {
                                txt_nis.setText(" ");
                            } else {
                                txt_nis.setText(jso.getString("nir"));
                            }

                            txt_nombreApellido.setText(jso.getString("nombre"));
                            txt_direccion.setText(jso.getString("direccion"));

                            // Ids are normalised through Integer.parseInt, so 007 becomes 7. A
                            // non-numeric value throws NumberFormatException and ends in the error
                            // dialog, with the name and address fields above already filled.
                            idMunicipioASeleccionar = String.valueOf(Integer.parseInt(jso.getString("idMunicipio")));
                            idBarrioASeleccionar = String.valueOf(Integer.parseInt(jso.getString("codigoBarrio")));
                            // idCar is set directly here, and the neighbourhood listener replaces
                            // it with the selected row's idCar once that list loads.
                            idCar = jso.getString("idCar");

                            // Selecting the department makes its listener call listarCiudaddes.
                            // That result selects the pending municipality, whose listener calls
                            // listarBarrios, whose result in turn selects the pending
                            // neighbourhood.
                            spi_departamento.setSelection(JeDroid.getSpinnerCursorIndex(spi_departamento, jso.getString("idDpto"), "idDpto"));

                            // idDepartamento is also set directly so it holds the recovered value
                            // without waiting for the spinner listener.
                            idDepartamento = jso.getString("idDpto");
                            txtNumeroCasa.setText(jso.getString("numeroCasa"));
                            txtReferencia.setText(jso.getString("referencia"));
                        }
                    }
                }
            } catch (Exception e) {
                new AlertDialog.Builder(ReclamosActivity.this)
                        .setTitle("Error")
                        .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
        }
    }
}
