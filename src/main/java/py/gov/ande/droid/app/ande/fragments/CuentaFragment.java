/*
 * Shows the account screen's action buttons and a switch that blocks or unblocks the supply over
 * the web, and carries out each action. Each action is wired to a text button and an image button.
 * Editing data and deleting the account swap another fragment into R.id.fragmento_servicio, and
 * password change starts an activity. Sign-out either clears saved credentials and static session
 * fields locally, or calls the logout service through LogoutTask. The switch's first state comes
 * from the static JSON held by MiCuentaActivityV2, and each later toggle sends a code to the
 * service through BloqueoDesbloqueoSuministroTask. Both tasks make their network call off the main
 * thread, post errors to the main looper as dialogs, and share the progressDialog field, which
 * logout creates and either task's onPostExecute dismisses and clears.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.CambiarContrasenhaActivity;
import py.gov.ande.droid.app.ande.activities.LoginActivity;
import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

/**
 * Reads session data only from static fields of LoginActivity, LoginActivityV2 and
 * MiCuentaActivityV2, so those must already be filled when this fragment's view is created.
 */
public class CuentaFragment extends Fragment {
    private static final String TAG = "CuentaFragment";
    /**
     * Created only by logout; each task's onPostExecute dismisses it and sets it back to null, so
     * a later onPostExecute finds null and skips the dismissal.
     */
    private ProgressDialog progressDialog;
    private ImageView imgbtn_modificarDatos, imgbtn_cambiarContrasenha, imgbtn_eliminarCuenta, imgbtn_cerrarSesion;
    private Button btn_modificarDatos, btn_cambiarContrasenha, btn_eliminarCuenta, btn_cerrarSesion;
    private EditText txt_nombre, txt_apelldio, txt_ci, txt_email, txt_telefonoParticular, txt_telefonoCelular, txt_direccion, txt_numeroCasa, txt_barrio, txt_ciudad;
    private JSONObject datos;
    private Spinner spi_ciudad, spi_barrio, spi_departamento;
    private String idDepartamento;
    private String departamentoDescripcion;
    private String idMunicipio;
    private String idBarrio;
    private String idMunicipioASeleccionar;
    private String idBarrioASeleccionar;
	private String idCar;
    /**
     * Checked mirrors an indicadorBloqueoWeb value of 1; each user toggle after setup starts a new
     * block or unblock request.
     */
    private Switch sw_bloquearSuministtro;

    /**
     * The framework uses this no-argument constructor when it recreates the fragment, so all setup
     * happens in onCreateView.
     */
    public CuentaFragment() {
    }

    /**
     * Calls has() directly on MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment, so
     * that static must be non-null by now.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cuenta, container, false);

        btn_modificarDatos = (Button) rootView.findViewById(R.id.btn_modificarDatos);
        btn_cambiarContrasenha = (Button) rootView.findViewById(R.id.btn_cambiarContrasenha);
        btn_eliminarCuenta = (Button) rootView.findViewById(R.id.btn_eliminarCuenta);
        btn_cerrarSesion = (Button) rootView.findViewById(R.id.btn_cerrarSesion);
        imgbtn_modificarDatos = (ImageView) rootView.findViewById(R.id.imgbtn_modificarDatos);
        imgbtn_cambiarContrasenha = (ImageView) rootView.findViewById(R.id.imgbtn_cambiarContrasenha);
        imgbtn_eliminarCuenta = (ImageView) rootView.findViewById(R.id.imgbtn_eliminarCuenta);
        imgbtn_cerrarSesion = (ImageView) rootView.findViewById(R.id.imgbtn_cerrarSesion);
        sw_bloquearSuministtro = (Switch) rootView.findViewById(R.id.sw_bloquearSuministtro);

		// A missing indicadorBloqueoWeb key only shows a toast and leaves the switch in its layout
		// default.
		if(!MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment.has("indicadorBloqueoWeb")) {
			Toast.makeText(CuentaFragment.this.getActivity(), "No existe indicador de bloqueo Web", Toast.LENGTH_LONG).show();
				
		}
		else{
			try {
				// Only the value 1 checks the switch; any other integer, such as 0 or 2, unchecks
				// it. A value that can't be read as an int throws JSONException, which is logged
				// and leaves the layout default.
				if(Integer.valueOf(MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment.getInt("indicadorBloqueoWeb"))
														.equals(1)) {
					sw_bloquearSuministtro.setChecked(true);
				}
				else {
					sw_bloquearSuministtro.setChecked(false);
				}
			} catch (JSONException e) {
				Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
			}
        }

        // Each action is bound to both its Button and its ImageView, so either view runs the same
        // method.
        btn_modificarDatos.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        irAlFragmentoMisDatos();
                    }
                }
        );

        imgbtn_modificarDatos.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        irAlFragmentoMisDatos();
                    }
                }
        );

        btn_cambiarContrasenha.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        idAlFragmentoCambiarContrasenha();
                    }
                }
        );

        imgbtn_cambiarContrasenha.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        idAlFragmentoCambiarContrasenha();
                    }
                }
        );

        btn_eliminarCuenta.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        idAlFragmentoEliminarcuenta();
                    }
                }
        );

        imgbtn_eliminarCuenta.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        idAlFragmentoEliminarcuenta();
                    }
                }
        );

        // The text button signs out locally through logoutV2, with no network call.
        btn_cerrarSesion.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutV2();
                    }
                }
        );

        // The image button instead runs logout, which needs connectivity and calls the remote
        // logout service before clearing LoginActivity's fields.
        imgbtn_cerrarSesion.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                }
        );

        // Hiding the keyboard is best effort, and any exception here is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Sin vista con foco: no hay teclado que ocultar
        }

        // The listener is attached only after the initial setChecked above, so loading the saved
        // state sends no request. Every change after this starts its own task.
        sw_bloquearSuministtro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked sends code "1" and unchecked sends "2", passed as the task's only
                // parameter.
                if(isChecked) {
                    new BloqueoDesbloqueoSuministroTask().execute("1");
                } else {
                    new BloqueoDesbloqueoSuministroTask().execute("2");
                }
            }
        });

        return rootView;
    }

    /**
     * Replaces whatever is in R.id.fragmento_servicio with a new MisDatosFragment. The transaction
     * isn't added to the back stack, so Back doesn't bring this fragment back through the fragment
     * manager.
     */
    private void irAlFragmentoMisDatos() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        MisDatosFragment misDatosFragment = new MisDatosFragment();
        fragmentTransaction.replace(R.id.fragmento_servicio, misDatosFragment);
        fragmentTransaction.commit();
    }

    /**
     * Password change opens as a separate activity on top, so this fragment stays in place
     * underneath.
     */
    private void idAlFragmentoCambiarContrasenha() {
        startActivity(new Intent(getActivity(), CambiarContrasenhaActivity.class));
    }

    /**
     * Same replace pattern as irAlFragmentoMisDatos, with EliminarCuentaFragment and likewise no
     * back stack entry.
     */
    private void idAlFragmentoEliminarcuenta() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        EliminarCuentaFragment eliminarCuentaFragment = new EliminarCuentaFragment();
        fragmentTransaction.replace(R.id.fragmento_servicio, eliminarCuentaFragment);
        fragmentTransaction.commit();
    }

    /**
     * Remote sign-out. Connectivity is checked first, so with no network only a toast appears and
     * neither the dialog nor the task is created.
     */
    private void logout() {
        try {

            boolean hayConexion = JeDroid.isNetworkEnabled(getActivity());

            if (!hayConexion) {
                Toast.makeText(getActivity(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            } else {
                // Back and outside taps can't cancel the dialog, so it blocks the screen until a
                // task's onPostExecute dismisses it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Cerrando Sesión");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // The task starts after show, so the dialog is already visible when the request
                // begins.
                new LogoutTask().execute();
            }
        } catch (Exception e) {
            // Catches any exception from building the dialog or starting the task; both alert
            // buttons only close the alert.
            if (getActivity() != null)
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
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
            Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * Local sign-out on the main thread. commit is synchronous, so the cleared credentials are
     * written before the activity switch.
     */
    private void logoutV2() {
        // 1. Borrar las credenciales guardadas
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Putting null for a key removes it from SharedPreferences, so later reads of
        // usuarioGuardado and passwordGuardado get their default value.
        editor.putString("passwordGuardado", null);
        editor.putString("usuarioGuardado", null);
        editor.commit();

        // 2. Borrar las variables globales de sesión
        LoginActivityV2.token = null;
        LoginActivityV2.sdocumento = null;
        LoginActivityV2.spass = null;
        LoginActivityV2.modificarPassword = null;

        // 3. Volver al main activity
        startActivity(new Intent(getActivity(), MainActivity.class));
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so Back can't return to the signed-in screens.
        getActivity().finishAffinity();
    }

    /**
     * Sends the block or unblock code for the supply in MiCuentaActivityV2.idNis, using
     * LoginActivityV2.token.
     */
    private class BloqueoDesbloqueoSuministroTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... par) {
            String resultado = null;

            try {
                // par[0] is "1" or "2" from the switch listener. If the call throws, resultado
                // stays null.
                resultado = MiCuentaServicesClient.bloquearDesbloquearSuministro(LoginActivityV2.token, MiCuentaActivityV2.idNis, par[0]);
            } catch (final Exception e) {
                // doInBackground runs off the main thread, so the error dialog is posted to the
                // main looper. getActivity is checked when the runnable runs because the fragment
                // may be detached by then.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (getActivity() != null)
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Error")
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
                Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
            }
            // A null return means the failure was already reported. onPostExecute then shows
            // nothing more, and the switch keeps its new position.
            return resultado;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            // 1. Cerrar progress dialog si hay uno abierto
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // 2. Parsear resultado y mostrar el mensaje
            try {
                // A null return from verificarProcesarResultadoPost is treated as success; a
                // non-null return skips the toast. A success body must carry a "mensaje" string,
                // or getString throws and the error dialog below appears.
                if (resultado != null && JeDroid.verificarProcesarResultadoPost(getActivity(), resultado) == null) {
                    JSONObject resultJsonObject = new JSONObject(resultado);
                    String mensaje = resultJsonObject.getString("mensaje");
                    Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                if (getActivity() != null)
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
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
                Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Calls the logout service with LoginActivity.token rather than LoginActivityV2.token. On
     * success it clears LoginActivity's static session fields.
     */
    private class LogoutTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... parametros) {
            String resultado = null;

            try {
                resultado = OpenServicesClient.logout(LoginActivity.token, "YOUR_APP_KEY");
            } catch (final Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (getActivity() != null)
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Error")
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
                Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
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

            // The lock task may already have dismissed and cleared the shared progressDialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                // Unlike the lock task, resultado is passed on even when null. A null check result
                // is taken as success, and the body is then parsed as JSON.
                String resultadoInterpretado = JeDroid.verificarProcesarResultadoPost(getActivity(), resultado);
                if(resultadoInterpretado == null) {
                    JSONObject jsonObject = new JSONObject(resultado);
                    String logoutRespuesta = jsonObject.getString("logout");
                    // compareToIgnoreCase returning 0 means a case-insensitive match, so "true",
                    // "TRUE" and "True" all count as success. Any other value makes the code read
                    // "mensaje" instead.
                    if (logoutRespuesta.compareToIgnoreCase("true") == 0) {
                        // Only the LoginActivity statics are cleared. LoginActivityV2's fields and
                        // the saved preferences that logoutV2 removes are left as they are.
                        LoginActivity.datos = null;
                        LoginActivity.token = null;
                        LoginActivity.login = null;
                        LoginActivity.nombre = null;
                        LoginActivity.apellido = null;
                        LoginActivity.snis = null;
                        LoginActivity.spass = null;

                        Toast.makeText(getActivity(), "Sesión Cerrada Correctamente.", Toast.LENGTH_LONG).show();
                        // Starts MainActivity on top without finishing the current activity,
                        // unlike logoutV2.
                        Intent actividadLogin = new Intent(getActivity(), MainActivity.class);
                        startActivity(actividadLogin);
                    } else {
                        // The failure message comes from the server's "mensaje" field and is shown
                        // after a fixed prefix.
                        String mensaje = jsonObject.getString("mensaje");
                        Toast.makeText(getActivity(), "Ocurrio un error al cerrar sesión: " + mensaje, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Also catches a missing "logout" or "mensaje" key, or a body that isn't valid
                // JSON, and shows the same error alert.
                if (getActivity() != null)
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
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
                Log.e(TAG, "ERROR-GRAVE. CodSeg["+System.nanoTime()+"] Mensaje: " + e.getMessage(), e);
            }
        }
    }
}
