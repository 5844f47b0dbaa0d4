/*
 * Collects a requester's personal data for a fixed-bill request tied to the "nis" value passed in
 * the launching intent, and submits it to a remote service in two rounds. The first button
 * validates the form and sends it with solicitarOtp set to "S"; on success a confirmation-code
 * area appears. The second button also requires that code and sends it with "N"; on success the
 * server's message is shown and the form is cleared. Both rounds go through
 * registrarNisTelefonoCelular, which checks connectivity, shows a blocking progress dialog and
 * runs NisNumeroMovilAgregarTask, whose onPostExecute dismisses that shared dialog and reads
 * solicitarOtp to tell which round answered.
 */
package py.gov.ande.droid.app.ande.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;
import py.gov.ande.droid.app.ande.utils.ReciveSMS;
import py.gov.ande.droid.app.ande.utils.ServiceCommunicator;

public class SolicitudFacturaFijaActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Created for each submission and dismissed and set back to null in onPostExecute, so it is
     * null whenever no request is running.
     */
    private ProgressDialog progressDialog;
    private static final String TAG = SolicitudFacturaFijaActivity.class.getSimpleName();
    /**
     * Marks the first round, which asks the server to send a code; the literal 2 used in this
     * class marks the confirmation round.
     */
    private static final int REQUEST_RECEIVE_SMS = 1;

    private TextInputLayout til_nombres, til_apellidos, til_numeroDocumento, til_numeroCelular, til_codigoConfirmacion,til_correo,tilNis;
    public EditText txt_nombres, txt_apellidos, txt_numeroDocumento, txt_numeroCelular, txt_codigoConfirmacion,txt_correo, txtNis;
    private Button btn_registrar, btn_confirmarRegistro;

    private LinearLayout linear_ayudaEnvioCodigo, linear_btnConfirmarRegistro;

    /**
     * The validate methods fill the name, document, phone and email copies, but the server call
     * reads the EditText contents directly; from this group only solicitarOtp and codigoOtp reach
     * the request.
     */
    private String nombres, apellidos, numeroDocumento, numeroTelefono, codigoOtp, solicitarOtp,correo;
    public static Integer CODIGO_CONFIRMACION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud_factura_fija);
        initToolBar();

        // The launching intent must carry extras with a "nis" entry; getExtras returns null when
        // there are none, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        String vNis = extras.getString("nis");

        btn_registrar = (Button) findViewById(R.id.btn_registrar);
        btn_confirmarRegistro = (Button) findViewById(R.id.btn_confirmarRegistro);

        txt_nombres = (EditText) findViewById(R.id.txt_nombres);
        txt_apellidos = (EditText) findViewById(R.id.txt_apellidos);
        txt_numeroDocumento = (EditText) findViewById(R.id.txt_numeroDocumento);
        txt_numeroCelular = (EditText) findViewById(R.id.txt_numeroCelular);
        txt_codigoConfirmacion = (EditText) findViewById(R.id.txt_codigoConfirmacion);
        txtNis = (EditText) findViewById(R.id.txt_nis);
        // The number is shown but locked, so every request goes out for the value the caller
        // passed in.
        txtNis.setText(vNis);
        txtNis.setEnabled(false);
        txt_correo = (EditText) findViewById(R.id.txt_correo);

        til_nombres = (TextInputLayout) findViewById(R.id.til_nombres);
        til_apellidos = (TextInputLayout) findViewById(R.id.til_apellidos);
        til_numeroDocumento = (TextInputLayout) findViewById(R.id.til_numeroDocumento);
        til_numeroCelular = (TextInputLayout) findViewById(R.id.til_numeroCelular);
        til_codigoConfirmacion = (TextInputLayout) findViewById(R.id.til_codigoConfirmacion);
        til_correo=(TextInputLayout) findViewById(R.id.til_correo);

        linear_ayudaEnvioCodigo = (LinearLayout) findViewById(R.id.linear_ayudaEnvioCodigo);
        linear_btnConfirmarRegistro = (LinearLayout) findViewById(R.id.linear_btnConfirmarRegistro);

        /*INICIAR SERVICIOS*/
        Intent svcIntent = new Intent(getBaseContext(), ServiceCommunicator.class);
        // Runs on every onCreate, before the buttons are wired.
        getBaseContext().startService(svcIntent);

        btn_registrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First round: validates the four personal fields and asks the server for a code.
                registrarNisTelefonoCelular(REQUEST_RECEIVE_SMS);
            }
        });

        btn_confirmarRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation round: the same validation plus a non-empty confirmation code.
                registrarNisTelefonoCelular(2);
            }
        });
    }
    /**
     * Does nothing visible beyond the field errors when validarDatos fails, and shows a toast when
     * there is no network. Otherwise it opens the progress dialog and hands the request code to
     * the background task. The catch only covers exceptions raised here on the UI thread; failures
     * inside the task are handled by the task itself.
     */
    private void registrarNisTelefonoCelular(int requestCodeSMS) {
        if (validarDatos(requestCodeSMS)) {
            try {
                if (!JeDroid.isNetworkEnabled(this)) {
                    Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                } else {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Registrando...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Neither back nor outside taps can close the dialog, so the form stays
                    // blocked until onPostExecute dismisses it and a second request cannot be
                    // started meanwhile.
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    NisNumeroMovilAgregarTask verificarTask = new NisNumeroMovilAgregarTask();
                    verificarTask.execute(requestCodeSMS);
                }
            } catch (Exception e) {
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                        .setCancelable(false)

                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both buttons of this dialog only close it.
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })

                        .create().show();
                // The nanoTime value stamps the entry so it can be told apart from other entries
                // in the log.
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Installs the toolbar as the action bar; its navigation icon calls onBackPressed, so it
     * behaves like the device back button.
     */
    public void initToolBar(){
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle("Solicitud Factura Fija");
        setSupportActionBar(this.toolbar);

        this.toolbar.setTitleTextColor(Color.WHITE);
        this.toolbar.setNavigationIcon(R.mipmap.ic_back);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /*******************************************************/
    /* A través de los métodos QUE SIGUEN, crea un nuevo objeto de la clase AsyncTask y le pasa el, o los parámetros necesarios con el método execute.
       Dentro de la clase AsyncTask, deberán impementarse los métodos necesarios para la tarea en segundo plano.*/
    /*******************************************************/

    @SuppressLint("StaticFieldLeak")
    private class VerificarSMS extends AsyncTask<Void, Void, Void> {  //Void significa que este AsyncTask, NO RECIBE PARÁMETRO

        protected void onPreExecute(Void v) {
        }

        @Override
        protected Void doInBackground(Void...v) {
            // Logs the static code held by ReciveSMS.
            Log.d(TAG, "onPostExecute: " + ReciveSMS.codigo);

            // Starts a confirmation-round task only when a code has been typed. codigoOtp is set
            // before execute, so that task sends this code.
            if (txt_codigoConfirmacion.length() != 0) {
                codigoOtp = txt_codigoConfirmacion.getText().toString().trim();
                NisNumeroMovilAgregarTask verificarTask = new NisNumeroMovilAgregarTask();
                verificarTask.execute(2);
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void v) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class NisNumeroMovilAgregarTask extends AsyncTask<Integer, Void, String> { //Integer indica el tipo de parámetro de entrada...
        @Override
        protected String doInBackground(Integer... params) {
            String respuestaServidor = null;
            try{
                Integer requestCode = params[0];
                // The first round clears codigoOtp so that no earlier code is sent along with the
                // request. The second round keeps the value stored by validateCodigoConfirmacion.
                // Any other code leaves solicitarOtp as it was.
                if (requestCode == REQUEST_RECEIVE_SMS){	//SOLICITA EL CODIGO OTP
                    solicitarOtp = "S";
                    codigoOtp = "";     //OTP
                }else if (requestCode == 2){
                    //SE ENVIA EL CODIGO DE VERIFICACION INGRESADO.
                    solicitarOtp = "N";
                }
                // Reads the current text of every field at the moment the background call starts,
                // including the email, which no validator checks on this path.
                respuestaServidor = OpenServicesClient.solicitudFacturaFijaNuevo(txtNis.getText().toString(), txt_nombres.getText().toString(), txt_apellidos.getText().toString(), txt_numeroDocumento.getText().toString(), txt_numeroCelular.getText().toString(), txt_correo.getText().toString(), solicitarOtp, codigoOtp);
            }catch (final Exception e) {
                // doInBackground runs off the main thread, so the error dialog is posted to the UI
                // thread; the method then returns null to onPostExecute.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(SolicitudFacturaFijaActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                                .setCancelable(false)

                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })

                                .create().show();
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
            return respuestaServidor;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // The null check and reset let a later submission create a fresh dialog without
            // touching one that is already dismissed.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {
                // Only a null result from this check counts as success; any other value skips all
                // of the parsing below.
                String mensajeError = JeDroid.verificarProcesarResultadoPost(SolicitudFacturaFijaActivity.this, resultado);
                if (mensajeError == null) {
                    // The response must be a JSON object holding a "resultado" object, otherwise a
                    // JSONException lands in the catch below; registro is not read further.
                    JSONObject jsonRes = new JSONObject(resultado);
                    JSONObject registro = jsonRes.getJSONObject("resultado");
                    // solicitarOtp still holds the round set in doInBackground. For example, the
                    // first button gives "S", which reveals the code area and focuses its field.
                    if (solicitarOtp.equals("S")) {
                        ocultarMostrarAreaConfirmacion(View.VISIBLE);
                        requestFocus(txt_codigoConfirmacion);
                    }else{
                        // INVISIBLE hides the code area but keeps its space in the layout, unlike
                        // GONE.
                        ocultarMostrarAreaConfirmacion(View.INVISIBLE);
                        // getString throws when "mensaje" is missing, which ends in the error
                        // dialog instead of the success dialog.
                        String mensaje = jsonRes.getString("mensaje");

                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.dialog_custom_correcto, null);

                        TextView txt1 = (TextView)layout.findViewById(R.id.lbl_contenido1);
                        txt1.setText(mensaje); //El mensaje que nos devuelve el servidor...
                        txt1.setTextSize(25);       // 25sp
                        // Both labels are hidden when the message is null or blank; the second
                        // label always has empty text.
                        if(mensaje == null || mensaje.trim().length() == 0) txt1.setVisibility(View.GONE);

                        TextView txt2 = (TextView)layout.findViewById(R.id.lbl_contenido2);
                        txt2.setText("");
                        txt2.setTextSize(17);       // 17sp
                        if(mensaje == null || mensaje.trim().length() == 0) txt2.setVisibility(View.GONE);

                        new AlertDialog.Builder(SolicitudFacturaFijaActivity.this)
                                .setCustomTitle(layout)
                                .setCancelable(false)

                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.cancel();
                                        // The activity is finished as soon as the user accepts;
                                        // the NIS field is cleared after that call.
                                        finish();
                                        txtNis.setText("");
                                    }
                                })

                                .show();
                        // Runs right after the dialog is shown, not when the user accepts it, so
                        // the form is already empty behind the dialog.
                        limpiar();
                    }
                }
            } catch (Exception e) {
                new AlertDialog.Builder(SolicitudFacturaFijaActivity.this)
                        .setTitle("Error")
                        .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                        .setCancelable(false)

                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })

                        .create().show();
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one field is marked and
     * focused at a time. The code is required only for request code 2, and the email is not
     * checked here.
     */
    private boolean validarDatos(int vRequestCode) {
        //Si se incumple cualquiera de estas condiciones, NO SE DEBE CONTINUAR EL PROCESO DE AFILIACIÓN:
        if (!validateNombres()) return false;
        if (!validateApellidos()) return false;
        if (!validateNumeroDocumento()) return false;
        if (!validateTelefono()) return false;
        if (vRequestCode == 2){
            if (!validateCodigoConfirmacion()) return false;
        }
        return true;	//Todo parece correcto...
    }

    /**
     * A blank or whitespace-only entry sets the error and focus and returns false. Otherwise the
     * error is cleared and the trimmed text is stored, e.g. "  Ana " becomes "Ana". Every
     * validator in this class uses the same err_msg_name text.
     */
    private boolean validateNombres() {
        if (txt_nombres.getText().toString().trim().isEmpty()) {
            til_nombres.setError(getString(R.string.err_msg_name));
            requestFocus(txt_nombres);
            return false;
        } else {
            til_nombres.setErrorEnabled(false);
        }
        nombres = txt_nombres.getText().toString().trim();
        return true;
    }

    private boolean validateApellidos() {
        if (txt_apellidos.getText().toString().trim().isEmpty()) {
            til_apellidos.setError(getString(R.string.err_msg_name));
            requestFocus(txt_apellidos);
            return false;
        } else {
            til_apellidos.setErrorEnabled(false);
        }
        apellidos = txt_apellidos.getText().toString().trim();
        return true;
    }

    private boolean validateNumeroDocumento() {
        if (txt_numeroDocumento.getText().toString().trim().isEmpty()) {
            til_numeroDocumento.setError(getString(R.string.err_msg_name));
            requestFocus(txt_numeroDocumento);
            return false;
        } else {
            til_numeroDocumento.setErrorEnabled(false);
        }
        numeroDocumento = txt_numeroDocumento.getText().toString().trim();
        return true;
    }

    private boolean validateTelefono() {
        if (txt_numeroCelular.getText().toString().trim().isEmpty()) {
            til_numeroCelular.setError(getString(R.string.err_msg_name));
            requestFocus(txt_numeroCelular);
            return false;
        } else {
            til_numeroCelular.setErrorEnabled(false);
        }
        numeroTelefono = txt_numeroCelular.getText().toString().trim();
        return true;
    }

    /**
     * Same pattern as the other validators, applied to the email field and storing the result in
     * correo.
     */
    private boolean validateCorreo() {
        if (txt_correo.getText().toString().trim().isEmpty()) {
            til_correo.setError(getString(R.string.err_msg_name));
            requestFocus(txt_correo);
            return false;
        } else {
            til_correo.setErrorEnabled(false);
        }
        correo = txt_correo.getText().toString().trim();
        return true;
    }

    /**
     * Stores the trimmed code in codigoOtp, which the confirmation round then sends.
     */
    private boolean validateCodigoConfirmacion() {
        if (txt_codigoConfirmacion.getText().toString().trim().isEmpty()) {
            til_codigoConfirmacion.setError(getString(R.string.err_msg_name));
            requestFocus(txt_codigoConfirmacion);
            return false;
        } else {
            til_codigoConfirmacion.setErrorEnabled(false);
        }
        codigoOtp = txt_codigoConfirmacion.getText().toString().trim();
        return true;
    }

    /**
     * The keyboard is forced open only when the view accepts focus, and the soft-input mode stays
     * set on the window afterward.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Clears the code field on every show or hide, so a code from an earlier attempt is never
     * reused.
     */
    private void ocultarMostrarAreaConfirmacion(int vVisibility) {
        txt_codigoConfirmacion.setText("");
        til_codigoConfirmacion.setVisibility(vVisibility);
        linear_ayudaEnvioCodigo.setVisibility(vVisibility);
        linear_btnConfirmarRegistro.setVisibility(vVisibility);
    }


    /**
     * Resets the stored copies and every input, including the locked NIS field; solicitarOtp
     * becomes "", and the code area's visibility is left as ocultarMostrarAreaConfirmacion last
     * set it.
     */
    private void limpiar() {
        nombres = "";
        apellidos = "";
        numeroDocumento = "";
        numeroTelefono = "";
        codigoOtp = "";
        solicitarOtp = "";
        correo = "";

        txtNis.setText("");
        txt_nombres.setText("");
        txt_apellidos.setText("");
        txt_numeroDocumento.setText("");
        txt_numeroCelular.setText("");
        txt_numeroCelular.setText("");
        txt_codigoConfirmacion.setText("");
        txt_correo.setText("");
    }

}
