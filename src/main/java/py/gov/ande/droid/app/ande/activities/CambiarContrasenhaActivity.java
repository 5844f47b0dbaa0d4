/*
 * Screen for a forced password change. It collects the old password, the new one and its
 * confirmation, checks them in order, and sends them to the server on a background task. A click
 * runs validarDatos. If every check passes, cambiarContrasenha checks the network, shows a
 * blocking progress dialog and starts cambiarContrasenhaTask. The task calls
 * MiCuentaServicesClient.cambiarPassword using the static token in LoginActivityV2 and the client
 * key in LoginActivity. onPostExecute reads the JSON reply. On success it stores the new password
 * in the default SharedPreferences, updates the static login fields and moves on to
 * MiCuentaActivityV2. Leaving with back clears the static token and the change flag.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class CambiarContrasenhaActivity extends AppCompatActivity {

    Toolbar toolbar;
    private static final String TAG = CambiarContrasenhaActivity.class.getSimpleName();

    private EditText txt_contrasenha_anterior;
    private EditText txt_contrasenha_nueva;
    private EditText txt_confirmar_contrasenha_nueva;

    private TextInputLayout til_contrasenha_anterior;
    private TextInputLayout til_contrasenha_nueva;
    private TextInputLayout til_confirmar_contrasenha_nueva;

    private Button btn_cambiarContrasenha;
    private TextView descripcion;

    /**
     * Created anew for each submission in cambiarContrasenha; onPostExecute dismisses it, so it
     * must exist before the task starts.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_contrasenha);

        initToolBar();

        btn_cambiarContrasenha = (Button) findViewById(R.id.btn_cambiarContrasenha);

        txt_contrasenha_anterior = (EditText) findViewById(R.id.txt_contrasenha_anterior);
        txt_contrasenha_nueva = (EditText) findViewById(R.id.txt_contrasenha_nueva);
        txt_confirmar_contrasenha_nueva = (EditText) findViewById(R.id.txt_confirmar_contrasenha_nueva);

        til_contrasenha_anterior = (TextInputLayout) findViewById(R.id.til_contrasenha_anterior);
        til_contrasenha_nueva = (TextInputLayout) findViewById(R.id.til_contrasenha_nueva);
        til_confirmar_contrasenha_nueva = (TextInputLayout) findViewById(R.id.til_confirmar_contrasenha_nueva);

        descripcion = (TextView) findViewById(R.id.descripcion);
        // fromHtml is used so the <br> tags show as line breaks.
        descripcion.setText(Html.fromHtml("Las contraseñas de acceso a “MI ANDE” deben ser de conocimiento exclusivo del Cliente " +
                "Titular del Contrato, ya que toda alteración de datos es responsabilidad de la persona asignada.<br> <br> " +
                "Para mayor seguridad, una vez recibida la notificación de habilitación de la contraseña, " +
                "se debe proceder a modificarla."));


        btn_cambiarContrasenha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validarDatos()){
                    cambiarContrasenha();
                }
            }
        });

        // getCurrentFocus() can still be null this early in onCreate; the resulting exception is
        // swallowed and the keyboard is simply left as it is.
        try {
            ((InputMethodManager) CambiarContrasenhaActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e2) {}


    }

    /**
     * Runs the checks in order and stops at the first failure, so only one field shows an error
     * and takes focus at a time. For example, with both the old and new passwords blank, only the
     * old one is flagged.
     */
    private boolean validarDatos() {
        if (!validarContrasenhaAnterior()) {
            return false;
        }

        if (!validarContrasenhaNueva()) {
            return false;
        }

        if (!validarContrasenhaNuevaConfirmar()) {
            return false;
        }

        if (!validarContrasenhaNuevaIgual()) {
            return false;
        }

        return true;
    }

    private boolean validarContrasenhaAnterior() {
        // Text is trimmed, so input made only of spaces counts as empty. The else branch clears
        // any error left over from an earlier attempt.
        if (txt_contrasenha_anterior.getText().toString().trim().isEmpty()) {
            til_contrasenha_anterior.setError(getString(R.string.err_msg_name));
            requestFocus(txt_contrasenha_anterior);
            return false;
        } else {
            til_contrasenha_anterior.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validarContrasenhaNueva() {
        if (txt_contrasenha_nueva.getText().toString().trim().isEmpty()) {
            til_contrasenha_nueva.setError(getString(R.string.err_msg_name));
            requestFocus(txt_contrasenha_nueva);
            return false;
        } else {
            til_contrasenha_nueva.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validarContrasenhaNuevaConfirmar() {
        if (txt_confirmar_contrasenha_nueva.getText().toString().trim().isEmpty()) {
            til_confirmar_contrasenha_nueva.setError(getString(R.string.err_msg_name));
            requestFocus(txt_confirmar_contrasenha_nueva);
            return false;
        } else {
            til_confirmar_contrasenha_nueva.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * validarDatos calls this last, after both fields were shown to be non-empty, so there the
     * comparison branch is the one that runs. The blank branch only clears the error and passes.
     */
    private boolean validarContrasenhaNuevaIgual() {
        if (txt_confirmar_contrasenha_nueva.getText().toString().trim().isEmpty() ||
                txt_contrasenha_nueva.getText().toString().trim().isEmpty()){
                    til_confirmar_contrasenha_nueva.setErrorEnabled(false);
        }else {
            // compareTo == 0 on the trimmed strings means exact, case-sensitive equality after
            // trimming: "abc " matches "abc", but "Abc" does not.
            if (!(txt_confirmar_contrasenha_nueva.getText().toString().trim().compareTo(txt_contrasenha_nueva.getText().toString().trim()) == 0)) {
                til_confirmar_contrasenha_nueva.setError("Debe coincidir con el campo contraseña nueva");
                requestFocus(txt_confirmar_contrasenha_nueva);
                return false;
            }
        }
        return true;
    }

    /**
     * Only when the field actually accepts focus does this force the soft keyboard visible and
     * scroll the whole field into view.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    /**
     * With no network, only a toast is shown: no dialog is opened and no request is sent.
     */
    private void cambiarContrasenha() {
        try {
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(CambiarContrasenhaActivity.this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            } else {
                progressDialog = new ProgressDialog(CambiarContrasenhaActivity.this);
                progressDialog.setMessage("Cambiando Contraseña");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog is not cancelable, so the screen stays blocked until onPostExecute
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                new cambiarContrasenhaTask().execute();
            }
        }catch (Exception e){
            (new AlertDialog.Builder(this)).setTitle("Error")
                    .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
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
     * doInBackground runs off the UI thread and returns the raw server reply, or null if the call
     * threw, for onPostExecute to handle on the UI thread.
     */
    private class cambiarContrasenhaTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            String res = null;

            try{
                // The arguments go in the order token, old password, new password, client key,
                // confirmation, and the field text is sent as typed, without trimming.
                res = MiCuentaServicesClient.cambiarPassword(LoginActivityV2.token,
                        txt_contrasenha_anterior.getText().toString(),
                        txt_contrasenha_nueva.getText().toString(),
                        LoginActivity.clientKey,
                        txt_confirmar_contrasenha_nueva.getText().toString());
            }
            catch (final Exception e){
                // Dialogs must be built on the UI thread, so the error alert is posted through
                // runOnUiThread. res stays null and still reaches onPostExecute.
                runOnUiThread(new Runnable() {
                    public void run() {
                        (new AlertDialog.Builder(CambiarContrasenhaActivity.this)).setTitle("Error")
                                .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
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

            return res;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed first, whatever the outcome, so the screen is unblocked even if handling
            // the reply fails.
            progressDialog.dismiss();

            try {

                String respuesta = JeDroid.verificarProcesarResultadoPost(CambiarContrasenhaActivity.this,s);


                // The reply is parsed as JSON only when verificarProcesarResultadoPost returns
                // null; for any other return value nothing more is done here.
                if (respuesta == null) {

                    JSONObject json = new JSONObject(s);

                    // "error" is compared with "true" ignoring case. Both branches show "mensaje",
                    // but only the non-error branch saves the new password and navigates away.
                    if (json.getString("error").compareToIgnoreCase("true") == 0) {
                        Toast.makeText(getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(getApplicationContext(), json.getString("mensaje"), Toast.LENGTH_LONG).show();

                        // spass takes the confirmation text, which matched the new password after
                        // trimming.
                        LoginActivityV2.modificarPassword = "1";
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CambiarContrasenhaActivity.this);
                        LoginActivityV2.spass = txt_confirmar_contrasenha_nueva.getText().toString();
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("passwordGuardado", LoginActivityV2.spass);
                        editor.putString("usuarioGuardado", LoginActivityV2.sdocumento);
                        // commit writes synchronously, so the stored credentials are on disk
                        // before MiCuentaActivityV2 starts.
                        editor.commit();

                        Intent miCuentaActivity = new Intent(CambiarContrasenhaActivity.this, MiCuentaActivityV2.class);
                        CambiarContrasenhaActivity.this.startActivity(miCuentaActivity);
                        // Finishing removes this screen, so back from MiCuentaActivityV2 does not
                        // return here.
                        CambiarContrasenhaActivity.this.finish();
                    }

                    // Runs after both outcomes, including after finish() on success, so the fields
                    // are emptied either way.
                    limpiar();
                }
            } catch (Exception e) {
                (new AlertDialog.Builder(CambiarContrasenhaActivity.this)).setTitle("Error")
                        .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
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

    public void limpiar(){
        txt_contrasenha_anterior.setText("");
        txt_contrasenha_nueva.setText("");
        txt_confirmar_contrasenha_nueva.setText("");
    }


    public void initToolBar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Debe Cambiar su Contraseña.");
        setSupportActionBar(toolbar);
        // 0xFFFFFFFF is opaque white in ARGB.
        toolbar.setTitleTextColor(0xFFFFFFFF);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; then the static change flag and token are reset to
        // null in LoginActivityV2.
        super.onBackPressed();
        LoginActivityV2.modificarPassword = null;
        LoginActivityV2.token = null;
    }
}
