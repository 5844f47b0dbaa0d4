/*
 * Lets a user ask for a password recovery by typing an identity document and picking delivery by
 * e-mail or SMS. The send button checks that the trimmed document is not empty, then
 * olvidoContrasenhaInit checks the network, shows a blocking spinner and starts
 * olvidoContrasenhaTask. The task calls MiCuentaServicesClient.recuperarPasword off the UI thread
 * with LoginActivityV2.clientKey, the document text and the channel letter. The reply comes back
 * to olvidoContrasenhaResultado, which parses it as JSON. On success it shows the message and
 * returns to the login screen; otherwise it shows the message and stays here. The field eleccion
 * is shared: the radio listener writes it and the send path reads it.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class OlvidoActivity extends AppCompatActivity {
    private static final String TAG = OlvidoActivity.class.getSimpleName();
    Toolbar toolbar;
    Button enviar;
    EditText documento;
    RadioGroup radioGroup;
    RadioButton mail, sms;
    /**
     * Channel letter sent as the third argument: "S" (SMS) is the default, so a user who never
     * touches the radio group gets SMS; it becomes "E" when the mail button is checked.
     */
    String eleccion = "S";
    private ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_olvido_contrasenha);
        initToolBar();
        enviar=(Button)findViewById(R.id.enviar);
        documento=(EditText)findViewById(R.id.documento);
        radioGroup=(RadioGroup)findViewById(R.id.radio);
        mail = (RadioButton) findViewById(R.id.rdb_mail);
        sms = (RadioButton) findViewById(R.id.rdb_sms);

        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed check, so a document made only of spaces shows the toast and sends
                // nothing; validarNis later counts untrimmed characters, so any text that passes
                // here also passes there.
                if (documento.getText().toString().trim().length()>0) {
                    olvidoContrasenhaInit(view);
                } else {
                    Toast.makeText(OlvidoActivity.this, "Ingrese su Documento Identificación.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any other checked id leaves eleccion at its previous value.
                switch (i) {
                    case R.id.rdb_mail:
                        eleccion = "E";
                        break;
                    case R.id.rdb_sms:
                        eleccion = "S";
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Olvido de Contraseña");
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

    //Funcion para iniciar la recuperacion de contraseña
    public void olvidoContrasenhaInit(View view) {
        try {
            if (validarNis()) {
                //Si hay conexion a red, sino alertar
                if (!JeDroid.isNetworkEnabled(this)) {

                    Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                } else {

                    // A new dialog is built for each request and kept in a field so the task's
                    // onPostExecute can dismiss it; it cannot be cancelled by back or outside
                    // touch, so the screen stays blocked until the reply arrives.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Enviando un correo...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    // The argument order must match doInBackground: client key, document and then
                    // channel; the document is sent untrimmed.
                    new olvidoContrasenhaTask().execute(LoginActivityV2.clientKey,documento.getText().toString(),eleccion);
                }
            } else {
                Toast.makeText(this, "Ingrese NIS", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg["
                    + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the service call on a worker thread; an exception there is logged and the task returns
     * null, which then fails the JSON parse and ends in the error dialog.
     */
    private class olvidoContrasenhaTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            String resultado = null;
            try {
                //clientKey, documento, tipo
                resultado = MiCuentaServicesClient.recuperarPasword(args[0],args[1],args[2]);
                System.out.println("resultadoInBack: "+resultado);
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task. CodSeg["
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

            // The dialog is dismissed before the result is handled, so it closes on success, on a
            // service error and on a null result alike.
            progressDialog.dismiss();
            olvidoContrasenhaResultado(result);
        }
    }

    //Metodo para mostrar el resultado del envío
    private void olvidoContrasenhaResultado(String res) {
        try {
            System.out.println("resultado onPostExecute" + res);
            try {
                // A null or malformed response throws here. It is logged and shown below.
                JSONObject reader = new JSONObject(res);
                String error = reader.getString("error");
                // Success only when the "error" value is exactly the string "false":
                // {"error":"false","mensaje":"..."} toasts the message and leaves, while "true" or
                // any other value toasts the message and keeps the form open for another try.
                if (error.compareTo("false")==0) {
                    Toast.makeText(OlvidoActivity.this, reader.getString("mensaje"), Toast.LENGTH_LONG).show();
                    // Opens the login screen, then finish() drops this one from the back stack so
                    // back does not return to the form.
                    startActivity(new Intent(OlvidoActivity.this, LoginActivityV2.class));
                    finish();
                } else {
                    Toast.makeText(OlvidoActivity.this, reader.getString("mensaje"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // A missing "error" or "mensaje" key also lands here, as does a null result.
                Log.d(TAG, "onPostExecute: " + e);
                JeDroid.mostrarDialogErrorGrave(OlvidoActivity.this, "Exception: " + e.getMessage());
            }
        } catch (Exception e) {
            // Catches anything thrown while showing the error dialog itself; it is only logged.
            Log.d(TAG, "ERROR en proceso de resultado. CodSeg["
                    + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    private boolean validarNis() {
        // EditText.length() counts characters including spaces, so this is true for any non-empty
        // text.
        if (documento.length() >0) {
            return true;
        }
        return false;
    }

}
