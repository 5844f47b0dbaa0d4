/*
 * Handles the Mi Cuenta login. onCreate wires the buttons, and ingresar checks both fields and the
 * network before it runs LoginTask, whose background call returns the server's JSON text.
 * onPostExecute passes that text through JeDroid's check and then procesarResultadoLogin, which
 * copies the session into this class's static fields and into LoginActivity's. Only after that
 * does it save the credentials and open the next screen: CambiarContrasenhaActivity when
 * modificarPassword is "1", otherwise MiCuentaActivityV2. The static fields outlive this activity,
 * so other screens read the session from them.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.EntornoConfig;
import py.gov.ande.droid.app.ande.utils.JeDroid;

/**
 * Log in to Mi Cuenta with document and password. The session lives in the static fields below,
 * and in LoginActivity's, which the older screens read.
 */
public class LoginActivityV2 extends AppCompatActivity {

    private static final String TAG = LoginActivityV2.class.getSimpleName();

    /**
     * Null until a login succeeds in this process; MainActivity uses null here to open this screen
     * instead of the account screen, and LoginTask sends the current value with each login
     * request.
     */
    public static String token;
    /**
     * Set only after a successful login, to the same pair written to the default SharedPreferences
     * under the keys usuarioGuardado and passwordGuardado.
     */
    public static String usuarioGuardado;
    public static String passwordGuardado;
    /**
     * Starts as EntornoConfig.CLIENT_KEY and is replaced by the clientKey of the login answer;
     * each login request sends whichever value is current.
     */
    public static String clientKey = EntornoConfig.CLIENT_KEY;
    public static String nombre;
    public static String apellido;
    /**
     * Document and password of the last successful login, as sent: the document trimmed, the
     * password exactly as typed.
     */
    public static String sdocumento;
    public static String spass;
    /** "1" when the server asks for a new password. */
    public static String modificarPassword;
    /**
     * The answer's suministros array; the nisRad of its first entry becomes LoginActivity.snis.
     */
    public static JSONArray suministrosList;

    private EditText txtDocumento, txtPassword;
    private TextInputLayout tilDocumento, tilPassword;
    /**
     * Created anew for each attempt in ingresar and dismissed in LoginTask.onPostExecute; it is
     * not cancelable, so the screen stays blocked until the answer arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Mi Cuenta");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txtDocumento = (EditText) findViewById(R.id.txt_documento);
        txtPassword = (EditText) findViewById(R.id.txt_password);
        tilDocumento = (TextInputLayout) findViewById(R.id.til_documento);
        tilPassword = (TextInputLayout) findViewById(R.id.til_password);

        findViewById(R.id.btn_ingresar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ingresar();
            }
        });
        findViewById(R.id.btn_olvido).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivityV2.this, OlvidoActivity.class));
            }
        });
        findViewById(R.id.btn_registro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivityV2.this, RegistroActivity.class));
            }
        });
    }

    /**
     * Rejects a field that is empty after trimming, so a password made only of spaces fails too;
     * it shows the error on the TextInputLayout and focuses the field, and on success it clears
     * the error with setErrorEnabled(false).
     */
    private boolean validarCampo(EditText campo, TextInputLayout til) {
        if (campo.getText().toString().trim().isEmpty()) {
            til.setError(getString(R.string.err_msg_name));
            campo.requestFocus();
            return false;
        }
        til.setErrorEnabled(false);
        return true;
    }

    private void ingresar() {
        // The || short-circuits, so with both fields empty only the document is marked and
        // focused; the password is checked once the document passes.
        if (!validarCampo(txtDocumento, tilDocumento) || !validarCampo(txtPassword, tilPassword)) {
            return;
        }
        if (!JeDroid.isNetworkEnabled(this)) {
            Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Ingresando...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The document is trimmed but the password is not, so leading or trailing spaces in a
        // password are sent.
        new LoginTask().execute(txtDocumento.getText().toString().trim(), txtPassword.getText().toString());
    }

    /**
     * Fills the session from the login answer. Returns false, and changes nothing, when the
     * answer is missing or reports an error.
     */
    public static boolean procesarResultadoLogin(String resultado, String usuario, String pass) {
        try {
            // A non-null result from verificarPost means the text is missing or reports an error;
            // returning here, before any assignment, keeps the previous session.
            if (JeDroid.verificarPost(resultado) != null) {
                return false;
            }
            // Each getString, getJSONObject and getJSONArray throws on a missing key or a wrong
            // type, and the catch below turns that into false.
            JSONObject res = new JSONObject(resultado).getJSONObject("resultado");
            token = res.getString("token");
            nombre = res.getString("nombre");
            apellido = res.getString("apellido");
            clientKey = res.getString("clientKey");
            modificarPassword = res.getString("modificarPassword");
            suministrosList = res.getJSONArray("suministros");
            sdocumento = usuario;
            spass = pass;

            // Mirrors the session into LoginActivity, whose fields the older screens read;
            // LoginActivity.login gets the typed document, not a server value.
            LoginActivity.token = token;
            LoginActivity.clientKey = clientKey;
            LoginActivity.nombre = nombre;
            LoginActivity.apellido = apellido;
            LoginActivity.datos = res.getJSONObject("datos");
            LoginActivity.login = usuario;
            LoginActivity.spass = pass;
            // With suministros [{nisRad: A}, {nisRad: B}] snis becomes A; an empty array leaves it
            // null.
            LoginActivity.snis = suministrosList.length() > 0 ? suministrosList.getJSONObject(0).getString("nisRad") : null;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "procesarResultadoLogin: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Keeps the credentials it was started with, so onPostExecute can store them once the answer
     * arrives.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        private String usuario, pass;

        @Override
        protected String doInBackground(String... params) {
            usuario = params[0];
            pass = params[1];
            // Runs off the main thread; the returned text goes unchanged to onPostExecute.
            return MiCuentaServicesClient.login(token, usuario, pass, clientKey);
        }

        @Override
        protected void onPostExecute(String resultado) {
            // Dismissed before any check, so the dialog closes whether the login succeeds, fails
            // or throws.
            progressDialog.dismiss();
            try {
                // A null result from verificarProcesarResultadoPost means no problem was found;
                // only then does && go on to parse the answer.
                if (JeDroid.verificarProcesarResultadoPost(LoginActivityV2.this, resultado) == null
                        && procesarResultadoLogin(resultado, usuario, pass)) {
                    // commit writes synchronously, and both the saved pair and the static copies
                    // are set only when procesarResultadoLogin succeeded.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivityV2.this).edit();
                    editor.putString("usuarioGuardado", usuario);
                    editor.putString("passwordGuardado", pass);
                    editor.commit();
                    usuarioGuardado = usuario;
                    passwordGuardado = pass;
                    Class<?> destino = "1".equals(modificarPassword) ? CambiarContrasenhaActivity.class : MiCuentaActivityV2.class;
                    startActivity(new Intent(LoginActivityV2.this, destino));
                    // Finishing removes the login screen from the back stack, so Back from the
                    // next screen does not return to it.
                    finish();
                }
            } catch (Exception e) {
                JeDroid.mostrarDialogErrorGrave(LoginActivityV2.this, e.getMessage());
            }
        }
    }
}
