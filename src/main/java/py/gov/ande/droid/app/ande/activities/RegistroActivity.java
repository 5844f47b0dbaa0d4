/*
 * Runs a two-step sign-up screen. The register button validates the form and passes the entered
 * data to MiCuentaServicesClient.subscribir with operation "S" and no code. On a successful reply,
 * the code-entry area is revealed. The confirm button then resends the same data with operation
 * "N" and the typed code, and a successful reply shows a dialog with the server's message that
 * closes the screen. Both buttons go through registrar, which checks the fields and network, shows
 * a blocking spinner and starts RegistrarTask. The task records the operation in operacionBan so
 * that onPostExecute, on the UI thread, knows which step just finished.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class RegistroActivity extends AppCompatActivity {

    /**
     * Tag for Log.e: the text of the stack frame at index 2 of the thread that initializes this
     * class, captured once when the class loads.
     */
    private static final String TAG = Thread.currentThread().getStackTrace()[2].toString();
    private Toolbar toolbar;


    private TextInputLayout tilNumeroIdentificacion;
    private TextInputLayout tilContrasenha;
    private TextInputLayout tilConfirmarContrasenha;
    private TextInputLayout tilEmail;
    private TextInputLayout tilTelefonoCelular;
    private TextInputLayout tilCodigoOTP;
    private LinearLayout linear_ayudaEnvioCodigo;
    private Button registrar;
    private Button confirmar;

    private EditText txtNumeroIdentificacion;
    private EditText txtContrasenha;
    private EditText txtConfirmarContrasenha;
    private EditText txtEmail;
    private EditText txtTelefonoCelular;
    private EditText txtCodigoOTP;

    private ProgressDialog progressDialog;

    /**
     * Operation code of the request in flight. RegistrarTask.doInBackground writes it, and
     * onPostExecute reads it to decide between revealing the confirmation area ("S") and
     * completing the sign-up (any other value).
     */
    private String operacionBan = "";
    private String codigoOTP = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registro);

        initToolBar();

        tilNumeroIdentificacion = (TextInputLayout) findViewById(R.id.til_numeroIdentificacion);
        tilContrasenha = (TextInputLayout) findViewById(R.id.til_contrasenha);
        tilConfirmarContrasenha = (TextInputLayout) findViewById(R.id.til_confirmarContrasenha);
        tilEmail = (TextInputLayout) findViewById(R.id.til_email);
        tilTelefonoCelular = (TextInputLayout) findViewById(R.id.til_telefonoCelular);
        tilCodigoOTP = (TextInputLayout) findViewById(R.id.til_codigoOTP);
        linear_ayudaEnvioCodigo = (LinearLayout) findViewById(R.id.linear_ayudaEnvioCodigo);

        registrar = (Button) findViewById(R.id.btn_registrarse);
        confirmar = (Button) findViewById(R.id.btn_confirmar);

        txtNumeroIdentificacion = (EditText) findViewById(R.id.txt_numeroIdentificacion);
        txtContrasenha = (EditText) findViewById(R.id.txt_contrasenha);
        txtConfirmarContrasenha = (EditText) findViewById(R.id.txt_confirmarContrasenha);
        txtEmail = (EditText) findViewById(R.id.txt_email);
        txtTelefonoCelular = (EditText) findViewById(R.id.txt_telefonoCelular);
        txtCodigoOTP = (EditText) findViewById(R.id.txt_codigoOTP);

        // Step one: the request uses operation "S" and an empty code.
        registrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar("S", "");
            }
        });

        // Step two: the same form data plus the code typed into the confirmation field, with
        // operation "N".
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrar("N", txtCodigoOTP.getText().toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public  void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Regístrate");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The toolbar arrow routes through onBackPressed, so it behaves like the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Checks only that the five form fields are non-blank after trimming; it does not check
     * format, length or whether both passwords match. Returns true only when every field has text.
     */
    private boolean validarFormulario(){
        boolean respuesta = true;
        View focusView = null;

        // Clears earlier errors first so that a field fixed since the last attempt loses its
        // highlight. The OTP field is not touched because it is not checked here.
        tilNumeroIdentificacion.setErrorEnabled(false);
        tilContrasenha.setErrorEnabled(false);
        tilConfirmarContrasenha.setErrorEnabled(false);
        tilEmail.setErrorEnabled(false);
        tilTelefonoCelular.setErrorEnabled(false);

        if(txtNumeroIdentificacion.getText().toString().trim().isEmpty()) {
            // A single space sets the error state, highlighting the field without showing any
            // message text.
            tilNumeroIdentificacion.setError(" ");
            focusView = txtNumeroIdentificacion;
            respuesta = false;
        }

        if(txtContrasenha.getText().toString().trim().isEmpty()) {
            tilContrasenha.setError(" ");
            // Focus goes to the first empty field in form order. With identification filled but
            // password and email blank, both are flagged and focus lands on the password.
            if(focusView == null) focusView = txtContrasenha;
            respuesta = false;
        }

        if(txtConfirmarContrasenha.getText().toString().trim().isEmpty()) {
            tilConfirmarContrasenha.setError(" ");
            if(focusView == null) focusView = txtConfirmarContrasenha;
            respuesta = false;
        }

        if(txtEmail.getText().toString().trim().isEmpty()) {
            tilEmail.setError(" ");
            if(focusView == null) focusView = txtEmail;
            respuesta = false;
        }

        if(txtTelefonoCelular.getText().toString().trim().isEmpty()) {
            tilTelefonoCelular.setError(" ");
            if(focusView == null) focusView = txtTelefonoCelular;
            respuesta = false;
        }

        if(!respuesta) {
            Toast.makeText(this, "Completar correctamente los datos", Toast.LENGTH_LONG).show();
            requestFocus(focusView);
            return false;
        }

        return true;
    }

    /**
     * Marks the mobile phone field with an error string resource when it is blank, and clears its
     * error otherwise.
     */
    private boolean validateTelefono() {
        if (txtTelefonoCelular.getText().toString().trim().isEmpty()) {
            tilTelefonoCelular.setError(getString(R.string.err_msg_name));
            requestFocus(txtTelefonoCelular);
            return false;
        } else {
            tilTelefonoCelular.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Returns false for null or empty input before applying the platform email pattern.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible and the view is scrolled on screen using its own bounds,
        // but only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    private void registrar(String operacion, String codigoOTP)
    {
        // An invalid form stops here with no spinner or task started, for both steps.
        if(!validarFormulario()) return;

        try {
            //validar conexion a Internet
            if(!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                return;
            }

            // Non-cancelable spinner that blocks further taps until RegistrarTask dismisses it in
            // onPostExecute. A new one is created per request and replaces the field.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Registrando...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The two strings arrive in doInBackground as parameters[0] and parameters[1].
            this.new RegistrarTask().execute(operacion, codigoOTP);
        } catch (Exception Ex) {
            AlertDialog alertDialog =
                    new AlertDialog.Builder(getApplication())
                            .setTitle("Error")
                            .setMessage("Exception: " + (Ex != null ? Ex.getMessage() : ""))
                            .setCancelable(false)
                            .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Aceptar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).create();
            alertDialog.show();
            // The nanoTime value gives each logged error a distinguishing number in its message.
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + Ex.getMessage(), Ex);
        }
    }

    /**
     * Runs the subscribe call off the UI thread and returns its raw string reply, or null if the
     * call threw.
     */
    private class RegistrarTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String...parameters) {
            String resultado = null;
            try {
                // Stored before the call, so onPostExecute sees the operation even when the call
                // throws.
                operacionBan = parameters[0];
                // Both steps send the full form; only the last two arguments differ between
                // registering and confirming.
                resultado = MiCuentaServicesClient.subscribir(
                        txtNumeroIdentificacion.getText().toString(),
                        txtTelefonoCelular.getText().toString(),
                        txtEmail.getText().toString(),
                        txtContrasenha.getText().toString(),
                        txtConfirmarContrasenha.getText().toString(),
                        parameters[0],
                        parameters[1]);
            } catch (final Exception Ex) {
                // doInBackground does not run on the UI thread, so the dialog is posted there.
                // resultado stays null and onPostExecute still runs afterwards.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog =
                                new AlertDialog.Builder(RegistroActivity.this)
                                        .setTitle("Error")
                                        .setMessage("Exception: " + (Ex != null ? Ex.getMessage() : ""))
                                        .setCancelable(false)
                                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton("Aceptar",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                }).create();
                        alertDialog.show();
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + Ex.getMessage(), Ex);
            }
            return resultado;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            // Dismissed before any parsing, so the spinner goes away on every outcome, including
            // the exceptions caught below.
            progressDialog.dismiss();
            try {
                // Parsing continues only when JeDroid's check of the reply returns null; any other
                // return value skips all handling here.
                if (JeDroid.verificarProcesarResultadoPost(RegistroActivity.this, resultado) == null) {
                    JSONObject jsonObject = new JSONObject(resultado);
                    // Success requires the "error" key to equal "false", ignoring case. A missing
                    // key makes getString throw JSONException, which falls to the catch block. Any
                    // other value leaves the screen unchanged.
                    if (jsonObject.getString("error").compareToIgnoreCase("false") == 0) {

                        // After step one, the code area appears empty and gets focus so the user
                        // can type the received code.
                        if(operacionBan.compareToIgnoreCase("S") == 0) {
                            ocultarMostrarAreaConfirmacion(View.VISIBLE);
                            requestFocus(txtCodigoOTP);
                        } else {

                            // After confirmation, the code area is hidden again and cleared.
                            ocultarMostrarAreaConfirmacion(View.INVISIBLE);

                            // Get the layout inflater
                            LayoutInflater inflater = getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.dialog_custom_correcto, null);

                            TextView mensaje1 = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
                            mensaje1.setText("Se ha confirmado correctamente el código.");
                            mensaje1.setTextSize(20f);
                            TextView mensaje2 = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
                            // The second line shows the server's "mensaje" value in larger text; a
                            // missing key throws and ends in the error dialog.
                            mensaje2.setText(jsonObject.getString("mensaje"));
                            mensaje2.setTextSize(30f);

                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(RegistroActivity.this)
                                    .setCustomTitle(dialogView)
                                    .setCancelable(false)
                                    .setPositiveButton("Aceptar",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    // The activity finishes only after the user
                                                    // acknowledges the success dialog.
                                                    finish();
                                                }
                                            }).create();
                            alertDialog.show();
                        }
                    }
                }
            } catch (Exception Ex) {
                // Reached on JSON parse failures, missing keys in the reply, or exceptions from
                // JeDroid's check.
                AlertDialog alertDialog =
                        new AlertDialog.Builder(RegistroActivity.this)
                                .setTitle("Error")
                                .setMessage("Exception: " + (Ex != null ? Ex.getMessage() : ""))
                                .setCancelable(false)
                                .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Aceptar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        }).create();
                alertDialog.show();
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + Ex.getMessage(), Ex);
            }
        }
    }

    /**
     * Shows or hides the help area, the code field and the confirm button together. It also
     * empties the code field, so each reveal starts with no code. INVISIBLE keeps the views' space
     * in the layout.
     */
    private void ocultarMostrarAreaConfirmacion(int visibility)
    {
        txtCodigoOTP.setText("");
        linear_ayudaEnvioCodigo.setVisibility(visibility);
        tilCodigoOTP.setVisibility(visibility);
        confirmar.setVisibility(visibility);
    }
}
