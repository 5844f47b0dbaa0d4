/*
 * Deletes the signed-in user's account from a form that takes a password and an identity document.
 * The button handler runs validarDatos, then eliminarCuenta checks the network, shows a
 * non-cancelable progress dialog and starts eliminarCuentaTask. That task reads both fields and
 * the session token from LoginActivityV2 and sends them through
 * MiCuentaServicesClient.eliminarUsuario. onPostExecute dismisses the dialog created in
 * eliminarCuenta, so the two share that field. A response whose "error" is not "true" nulls the
 * static session fields of LoginActivity and opens MainActivity, and each failure stage shows an
 * alert with the exception message and logs a tracking code.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.LoginActivity;
import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class EliminarCuentaFragment extends Fragment{

    // LOG_TAG
    private static final String TAG = EliminarCuentaFragment.class.getSimpleName();

    private TextInputLayout til_contrasenha;
    private TextInputLayout til_documento_identificacion;
    private JSONObject datos;
    private Button btn_EliminarCuenta;
    private EditText txt_contrasenha;
    private EditText txt_documento_identificacion;
    private ProgressDialog progressDialog;
    private String idDepartamento;
    private String idMunicipio;
    private String idCar;
    private String idBarrio;
    private String departamentoDescripcion;
    private String idBarrioASeleccionar;
    private String idMunicipioASeleccionar;
    private Spinner spi_departamento;
    private Spinner spi_ciudad;
    private Spinner spi_barrio;

    public EliminarCuentaFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_eliminar_cuenta, container, false);

        btn_EliminarCuenta = (Button) rootView.findViewById(R.id.btn_eliminarCuenta);
        txt_contrasenha = (EditText) rootView.findViewById(R.id.txt_contrasenha);
        txt_documento_identificacion = (EditText) rootView.findViewById(R.id.txt_documento_identificacion);
        til_contrasenha = (TextInputLayout) rootView.findViewById(R.id.til_contrasenha);
        til_documento_identificacion = (TextInputLayout) rootView.findViewById(R.id.til_documento_identificacion);

        btn_EliminarCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuits, so eliminarCuenta runs only when both fields are non-empty after
                // trimming, and a blank form never reaches the network.
                if (validarDatos()){
                    eliminarCuenta();
                }

            }
        });

        // getCurrentFocus can return null when no view has focus; the resulting
        // NullPointerException is swallowed so view creation still completes.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }

        return rootView;
    }

    /**
     * Returns early with a toast when offline, before any dialog exists, so no task runs and
     * nothing needs dismissing. Otherwise back presses and outside touches cannot cancel the
     * dialog, which blocks a second submission until onPostExecute dismisses it.
     */
    private void eliminarCuenta() {

        try {
            if(!JeDroid.isNetworkEnabled(this.getActivity())){
                Toast.makeText(getActivity(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                return;
            }

            progressDialog = new ProgressDialog(this.getActivity());
            progressDialog.setMessage("Eliminando Cuenta");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();

            // No arguments are passed; the task reads the text fields itself.
            new eliminarCuentaTask().execute();

        }catch(Exception ex){
            // The nanoTime tracking code appears only in the log entry; the dialog shows just the
            // exception message, and both of its buttons only close it.
            String codigoSeguimiento = "" + System.nanoTime();
            if(this.getActivity()!=null){
                new AlertDialog.Builder(this.getActivity())
                        .setTitle("Error")
                        .setMessage("Exception: " + (ex!=null?ex.getMessage():"") )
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
                        }).create().show();
            }
            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + ex.getMessage(), ex);
        }
    }

    public void limpiar(){
        txt_contrasenha.setText("");
        txt_documento_identificacion.setText("");
    }

    /**
     * Password is validated before the document, so with both empty only the password field shows
     * an error and receives focus.
     */
    private boolean validarDatos(){
        if(!validarContrasenha()){
            return false;
        }

        if(!validarNis()){
            return false;
        }
        return true;
    }

    /**
     * Checks the identity document field and shows the same err_msg_name text as the password
     * check.
     */
    private boolean validarNis(){
        if (txt_documento_identificacion.getText().toString().trim().isEmpty()) {
            til_documento_identificacion.setError(getString(R.string.err_msg_name));
            requestFocus(txt_documento_identificacion);
            return false;
        } else {
            // setErrorEnabled(false) removes an error left from an earlier failed attempt, so the
            // message clears once the field is filled.
            til_documento_identificacion.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validarContrasenha(){
        if (txt_contrasenha.getText().toString().trim().isEmpty()) {
            til_contrasenha.setError(getString(R.string.err_msg_name));
            requestFocus(txt_contrasenha);
            return false;
        } else {
            til_contrasenha.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The keyboard is forced visible and the view scrolled on screen only when the view actually
     * accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    /**
     * Returns the raw response text, or null when the service call throws, so onPostExecute always
     * runs and receives that null.
     */
    private class eliminarCuentaTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String resultado = null;

            try{
                // The client key is sent with each call alongside the session token.
                String clientKey = "CLIENT_KEY_PLACEHOLDER";
                String clavePrivada = LoginActivityV2.token;
                String contrasenha = txt_contrasenha.getText().toString();
                String documentoIdentidad = txt_documento_identificacion.getText().toString();
                resultado = MiCuentaServicesClient.eliminarUsuario(clavePrivada, contrasenha, documentoIdentidad, clientKey);
            }catch(final Exception ex){
                String codigoSeguimiento = "" + System.nanoTime();
                // doInBackground runs on a worker thread, so the alert is posted to the main
                // looper rather than built here; the getActivity check inside covers a fragment
                // detached by the time the post runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(getActivity()!=null){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Error")
                                    .setMessage("Exception: " + (ex!=null?ex.getMessage():"") )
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
                                    }).create().show();
                        }
                    }
                });
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + ex.getMessage(), ex);
            }
            // After an exception this is still null, and onPostExecute passes that null on to
            // JeDroid.verificarProcesarResultadoPost.
            return resultado;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            super.onProgressUpdate(voids);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // Dismissed first so the dialog closes on every path below, including the early return
            // and exceptions.
            progressDialog.dismiss();
            try{

                // A non-null return from the JeDroid check ends processing here and leaves the
                // typed fields untouched; only a null return lets the JSON be parsed.
                if(JeDroid.verificarProcesarResultadoPost(getActivity(), resultado) != null){
                    return;
                }

                // Clearing happens before the error flag is read, so the password and document are
                // wiped even when the server rejects the deletion.
                limpiar();

                JSONObject jsonObject = new JSONObject(resultado);
                // "error" is read as a string and compared ignoring case, so "true" or "TRUE"
                // shows the server's "mensaje" and keeps the user here, while any other value
                // counts as success. A missing "error" or "mensaje" key throws JSONException into
                // the catch below.
                if(jsonObject.getString("error") .compareToIgnoreCase("true")==0){
                    Toast.makeText(getActivity(), jsonObject.getString("mensaje"), Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getActivity(), jsonObject.getString("mensaje"), Toast.LENGTH_LONG).show();
                    // Success path: every static session field on LoginActivity is nulled before
                    // MainActivity is started; this fragment's activity is not finished here.
                    LoginActivity.datos = null;
                    LoginActivity.token = null;
                    LoginActivity.login = null;
                    LoginActivity.nombre = null;
                    LoginActivity.apellido = null;
                    LoginActivity.snis = null;
                    LoginActivity.spass = null;
                    Toast.makeText(getActivity(), "Sesión Cerrada Correctamente.", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    startActivity(i);
                }

            }catch(Exception ex){
                // Reached when the response is not valid JSON or lacks an expected key, and also
                // when starting MainActivity fails.
                String codigoSeguimiento = "" + System.nanoTime();
                if(getActivity()!=null){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("Exception: " + (ex!=null?ex.getMessage():"") )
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
                            }).create().show();
                }
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + ex.getMessage(), ex);
            }
        }
    }

}
