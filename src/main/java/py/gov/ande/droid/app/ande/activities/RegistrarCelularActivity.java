/*
 * Registers a 7-character NIS together with a mobile number in two steps through
 * OpenServicesClient.nisNumeroMovilAgregar. The register button (step 1) asks the server to send a
 * confirmation code, and on success the confirmation area is shown. The confirm button (step 2)
 * sends the code the user typed, and on success a message is shown and the form is cleared. Both
 * buttons go through registrarNisTelefonoCelular, which validates the input, checks the network,
 * shows a spinner and runs NisNumeroMovilAgregarTask. The validators store the trimmed values in
 * the fields nis, numeroTelefono and codigoOtp. The task sets solicitarOtp in the background, and
 * its onPostExecute reads it to decide which step just finished, so the step is known without
 * passing it again.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;
import py.gov.ande.droid.app.ande.utils.ReciveSMS;
import py.gov.ande.droid.app.ande.utils.ServiceCommunicator;

public class RegistrarCelularActivity extends AppCompatActivity {
    private static final String TAG = RegistrarCelularActivity.class.getSimpleName();
    private static final int REQUEST_RECEIVE_SMS = 1;
    private Button btn_registrar;
    private Button btn_confirmarRegistro;
    private TextInputLayout til_nis;
    private TextInputLayout til_numeroTelefono;
    private TextInputLayout til_codigoConfirmacion;
    /**
     * These four values are filled by the validate methods and by the task, then read when the
     * request is built; limpiar blanks all of them.
     */
    private String numeroTelefono;
    private String nis;
    private String codigoOtp;
    private String solicitarOtp;
    private ProgressDialog progressDialog;
    /**
     * Public static, so they point at the views of the most recently created instance; each
     * onCreate replaces them.
     */
    public static EditText txt_nis;
    public static EditText txt_numeroTelefono;
    public static EditText txt_codigoConfirmacion;
    private LinearLayout linear_ayudaEnvioCodigo;
    private LinearLayout linear_btnConfirmarRegistro;
    Toolbar toolbar;
    public static Integer CODIGO_CONFIRMACION = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrar_celular);
        btn_registrar = (Button) findViewById(R.id.btn_registrar);
        btn_confirmarRegistro = (Button) findViewById(R.id.btn_confirmarRegistro);
        txt_nis = (EditText) findViewById(R.id.txt_nis);
        txt_numeroTelefono = (EditText) findViewById(R.id.txt_numeroTelefono);
        txt_codigoConfirmacion = (EditText) findViewById(R.id.txt_codigoConfirmacion);
        til_nis = (TextInputLayout) findViewById(R.id.til_nis);
        til_numeroTelefono = (TextInputLayout) findViewById(R.id.til_numero);
        til_codigoConfirmacion = (TextInputLayout) findViewById(R.id.til_codigoConfirmacion);
        linear_ayudaEnvioCodigo = (LinearLayout) findViewById(R.id.linear_ayudaEnvioCodigo);
        linear_btnConfirmarRegistro = (LinearLayout) findViewById(R.id.linear_btnConfirmarRegistro);

        //Iniciar el servicio ServiceCommunicator
        Intent serviceIntent = new Intent(getBaseContext(), ServiceCommunicator.class);
        getBaseContext().startService(serviceIntent);

        initToolBar();


        txt_codigoConfirmacion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        btn_registrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Step 1: validation skips the confirmation code and the server is asked to send
                // one.
                registrarNisTelefonoCelular(1);

            }
        });

        btn_confirmarRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Step 2: validation also requires a confirmation code, which is sent for
                // checking.
                registrarNisTelefonoCelular(2);
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Registre su NIS y Número de Celular");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        //Para mostrar el icono de Back en el Toolbar
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private class NisNumeroMovilAgregarTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... args) {
            String resultado = null;
            try {

                Integer solicitarCodigo = args[0];

                // Argument 1 sets "S" and an empty code. Argument 2 sets "N" and keeps the
                // codigoOtp stored by validateCodigoConfirmacion. Any other value leaves
                // solicitarOtp as it was.
                if (solicitarCodigo == 1) {
                    solicitarOtp = "S";
                    codigoOtp = "";
                } else if (solicitarCodigo == 2) {
                    solicitarOtp = "N";
                }

                resultado = OpenServicesClient.nisNumeroMovilAgregar(nis, numeroTelefono, solicitarOtp, codigoOtp);
            } catch (final Exception e) {

                // This runs on the worker thread, so the dialog must be posted to the UI thread;
                // resultado stays null and onPostExecute still runs afterwards.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(RegistrarCelularActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                                .setCancelable(false)
                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                });

                Log.e(TAG, "ERROR-GRAVE. CodSeg["
                        + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return resultado;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Set to null after dismissal, so a second completion does not try to dismiss an old
            // dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // A non-null return from JeDroid.verificarProcesarResultadoPost is treated as a
                // communication error, and the branch below is skipped.
                boolean hayErrorComunicacion = (JeDroid.verificarProcesarResultadoPost(RegistrarCelularActivity.this, result) != null);
                if (!hayErrorComunicacion) {

                    JSONObject reader = new JSONObject(result);
                    // The value is not used; the call throws when "resultado" is missing or is not
                    // an object, which sends such replies to the error dialog below.
                    reader.getJSONObject("resultado");

                    // Reads solicitarOtp as this task's doInBackground set it: "S" means step 1
                    // just succeeded, and "N" means step 2 did.
                    if (solicitarOtp.equals("S")) {
                        ocultarMostrarAreaConfirmacion(View.VISIBLE);
                        requestFocus(txt_codigoConfirmacion);
                    } else {
                        // After confirmation the code area is hidden again, and the form returns
                        // to its step-1 layout.
                        ocultarMostrarAreaConfirmacion(View.INVISIBLE);

                        String mensaje = reader.getString("mensaje");
                        JeDroid.mostrarDialogCorrecto(RegistrarCelularActivity.this, mensaje, null);

                        // Clears the stored values and the three input fields, so a new
                        // registration starts from empty.
                        limpiar();
                    }
                }

            } catch (Exception e) {

                new AlertDialog.Builder(RegistrarCelularActivity.this)
                        .setTitle("Error")
                        .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();

                Log.e(TAG, "ERROR-GRAVE. CodSeg["
                        + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
        }


    }

    private void limpiar() {
        nis = "";
        numeroTelefono = "";
        codigoOtp = "";
        solicitarOtp = "";

        txt_nis.setText("");
        txt_numeroTelefono.setText("");
        txt_codigoConfirmacion.setText("");
    }

    /**
     * The code field is emptied on every show or hide, so each newly requested code starts from a
     * blank entry.
     */
    private void ocultarMostrarAreaConfirmacion(int tipoVisibilidad) {
        txt_codigoConfirmacion.setText("");
        til_codigoConfirmacion.setVisibility(tipoVisibilidad);
        linear_ayudaEnvioCodigo.setVisibility(tipoVisibilidad);
        linear_btnConfirmarRegistro.setVisibility(tipoVisibilidad);
    }

    /**
     * Checks in order: phone, then NIS, then the code in step 2 only. It returns at the first
     * failure, so only that field shows an error and gets focus.
     */
    private boolean validarDatos(int solicitarCodigo) {

        if (!validateTelefono()) {
            return false;
        }

        if (!validateNis()) {
            return false;
        }

        //Solo al confirmar el registro se valida el codigo de confirmacion
        if (solicitarCodigo == 2 && !validateCodigoConfirmacion()) {
            return false;
        }

        return true;
    }


    private boolean validateTelefono() {
        if (txt_numeroTelefono.getText().toString().trim().isEmpty()) {
            til_numeroTelefono.setError(getString(R.string.err_msg_name));
            requestFocus(txt_numeroTelefono);
            return false;
        } else {
            til_numeroTelefono.setErrorEnabled(false);
        }
        // Stored only after the check passes; for example, "  0981 " is kept as "0981".
        numeroTelefono = txt_numeroTelefono.getText().toString().trim();

        return true;
    }

    private boolean validateNis() {
        if (txt_nis.getText().toString().trim().isEmpty()) {
            til_nis.setError(getString(R.string.err_msg_name));
            requestFocus(txt_nis);
            return false;
        } else if (txt_nis.getText().toString().trim().length() != 7) {
            til_nis.setError("El NIS debe ser de 7 digitos.");
            requestFocus(txt_nis);
            return false;
        } else {
            til_nis.setErrorEnabled(false);
        }

        nis = txt_nis.getText().toString().trim();
        return true;
    }

    private boolean validateCodigoConfirmacion() {
        if (txt_codigoConfirmacion.getText().toString().trim().isEmpty()) {
            til_codigoConfirmacion.setError(getString(R.string.err_msg_name));
            requestFocus(txt_codigoConfirmacion);
            return false;
        } else {
            til_codigoConfirmacion.setErrorEnabled(false);
        }

        // This is the value the step-2 request sends as the confirmation code.
        codigoOtp = txt_codigoConfirmacion.getText().toString().trim();

        return true;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Logs ReciveSMS.codigo. If the code field has text, it stores that text and starts a step-2
     * request directly, without running validarDatos, the network check or the spinner. It relies
     * on nis and numeroTelefono from an earlier validation.
     */
    private class VerificarSMS extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "onPostExecute: " + ReciveSMS.codigo);

            if (txt_codigoConfirmacion.length() != 0) {
                codigoOtp = txt_codigoConfirmacion.getText().toString().trim();
                //Comunicamos con el servicio
                new NisNumeroMovilAgregarTask().execute(2);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        protected void onPreExecute(Void aVoid) {
        }
    }

    private void registrarNisTelefonoCelular(int solicitarCodigo) {

        // When validation fails, the field errors are already shown and no request is made.
        if (validarDatos(solicitarCodigo)) {

            try {

                //Si hay conexion a red, sino alertar
                if (!JeDroid.isNetworkEnabled(this)) {

                    Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                } else {

                    // A non-cancellable spinner, kept in a field for the task's onPostExecute to
                    // dismiss.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Registrando Número de Teléfono");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    new NisNumeroMovilAgregarTask().execute(solicitarCodigo);
                }
            } catch (Exception e) {
                // Catches failures while starting the request, such as building the dialog or
                // launching the task. The error is shown in a dialog where both buttons just close
                // it, and then logged.
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Exception: " + ((e != null) ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();

                Log.e(TAG, "ERROR-GRAVE. CodSeg["
                        + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
        }
    }
}
