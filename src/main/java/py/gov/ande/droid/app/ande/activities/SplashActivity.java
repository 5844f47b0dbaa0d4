/*
 * Shows the splash screen, loads the environment configuration and the bundled certificate, then
 * decides where the app goes next. onCreate clears the static login values in LoginActivityV2, and
 * cargarPropiedades then fills EntornoConfig.ENTORNO_PROPERTIES_MAP, the static certificate string
 * and the saved user and password. Only if that load succeeds does it check the network. Offline,
 * MainActivity opens after two seconds; online, VerificarVersionTask either opens MainActivity or
 * shows a blocking update dialog. LogearTask runs when both saved credentials exist, and its
 * result goes to LoginActivityV2.procesarResultadoLogin.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.AndroidServicesClient;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.Certificado;
import py.gov.ande.droid.app.ande.utils.EntornoConfig;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class SplashActivity extends AppCompatActivity {

	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Set from cargarPropiedades; when false, onCreate starts no navigation, so the splash stays
	 * behind the error dialog.
	 */
	private boolean resultadoCarga = false;

	/**
	 * Created on the main thread where it is used, so the posted runnables run on the UI thread.
	 */
	Handler handler;

	/**
	 * Closed right after being read into inputStreamSSLString, so later readers must use the
	 * string, not this stream.
	 */
	public static InputStream inputStreamSSL;
	/**
	 * Read by AndroidServicesClient.handleCertificationOnOlderDevices for every doPost; if it is
	 * still null there, the trust setup fails and the request returns its error string.
	 */
	public static String inputStreamSSLString ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);


		// These static values can survive from an earlier run in the same process, so they are
		// cleared here; cargarPropiedades refills user and password from preferences, while the
		// token stays null.
		resultadoCarga = false;
		LoginActivityV2.token = null;
		LoginActivityV2.usuarioGuardado = null;
		LoginActivityV2.passwordGuardado = null;



		ImageView splashImageView = findViewById(R.id.myImageView);
		Animation zoomAnimation = AnimationUtils.loadAnimation(getBaseContext(),R.anim.zoom);
		splashImageView.startAnimation(zoomAnimation);
		// The callbacks are empty: navigation timing comes from the 2000 ms handler delays, not
		// from the end of the animation.
		zoomAnimation.setAnimationListener(new Animation.AnimationListener()  {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }


		});

		// Must run before any client is used, because AndroidServicesClient and GcServicesClient
		// copy their host from the property map into static finals when their classes first load.
		resultadoCarga = cargarPropiedades();

		if (resultadoCarga) {
			// Offline path: toast, then MainActivity after 2000 ms; finish() drops the splash from
			// the back stack.
			if (!JeDroid.isNetworkEnabled(this)) {
				Toast.makeText(SplashActivity.this,getString(R.string.sin_conexion_internet),Toast.LENGTH_LONG).show();

				handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(SplashActivity.this, MainActivity.class);
						startActivity(i);
						finish();
					}
				};

				handler.postDelayed(runnable, 2000);

			} else {
				// Both tasks start here without waiting on each other; the login does not depend
				// on the version result.
				new VerificarVersionTask().execute();

				if ((LoginActivityV2.usuarioGuardado != null) && (LoginActivityV2.passwordGuardado != null) ) {
					new LogearTask().execute();
				}
			}
		}

	}


	/**
	 * Returns true only when every step succeeds; any exception, such as a missing asset or
	 * unreadable properties, shows a non-cancelable dialog, logs it and returns false. The
	 * environment file name comes from ENTORNO_SISTEMA, so a value of "dev" opens
	 * "entorno/dev.properties".
	 */
	private boolean cargarPropiedades() {
		try {
			String entornoNombre = EntornoConfig.ENTORNO_SISTEMA;
			// Levanta las properties del entorno
			Properties prop = new Properties();
			InputStream entornoStream = getBaseContext().getAssets().open("entorno/" + entornoNombre + ".properties");
			inputStreamSSL = new BufferedInputStream(getAssets().open("crt/STAR_ande_gov_py.crt"));
			// The stream can be read once, so its whole content is kept as a string that each
			// later request reuses.
			inputStreamSSLString = convertInputStreamToString(inputStreamSSL);
			inputStreamSSL.close();

			Log.d(TAG, "cargarPropiedades: " + inputStreamSSLString);

			prop.load(entornoStream);
			entornoStream.close();
			// Copies every key into the shared map; keys already present are overwritten and other
			// keys are left as they were.
			Set<String> propertyNames = prop.stringPropertyNames();
			for (String key : propertyNames) {
				EntornoConfig.ENTORNO_PROPERTIES_MAP.put(key, prop.getProperty(key));
			}
			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
			// A null default marks "nothing saved", which is exactly what onCreate tests before
			// starting LogearTask.
			LoginActivityV2.usuarioGuardado = mPreferences.getString("usuarioGuardado", null);
			LoginActivityV2.passwordGuardado = mPreferences.getString("passwordGuardado", null);

			return true;
		} catch (Exception e) {

			new AlertDialog.Builder(SplashActivity.this)
					.setTitle("Error")
					.setMessage("Exception: " + (e != null ? e.getMessage() : ""))
					.setCancelable(false)
					.setPositiveButton("Informar", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					})
					.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					})
					.create()
					.show();
			// The tracking code is the nanoTime value and appears only in the log entry, not in
			// the dialog.
			String codigoSeguimiento = String.valueOf(System.nanoTime());
			String msg = "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + e.getMessage();
			Log.e(TAG, msg, e);
			return false;
		}
	}

	// Convierte el InputStream a String
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;

		while ((length = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}

		return result.toString("UTF-8");
	}

	private static void trustEveryone() {
		try {
			Certificado certificado = new Certificado();
			HttpsURLConnection.setDefaultSSLSocketFactory(certificado
					.handleCertificationOnOlderDevices().getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * doInBackground returns null after logging if the call throws; onPostExecute then runs on the
	 * UI thread with that value.
	 */
	private class VerificarVersionTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String respuesta = null;
			try {
				respuesta = AndroidServicesClient.verificarUltimaVersion();
			} catch (Exception e) {
				String codigoSeguimiento = String.valueOf(System.nanoTime());
				String msg = "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + e.getMessage();
				Log.e(TAG, msg, e);
			}


			return respuesta;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String resultado) {
			super.onPostExecute(resultado);
			try {

				// The JSON is parsed only when JeDroid.verificarProcesarResultadoPost returns
				// null; any other return skips both navigation and the update dialog.
				if (JeDroid.verificarProcesarResultadoPost(SplashActivity.this, resultado) == null) {
					JSONObject jsonObj = new JSONObject( resultado );
					// Expects {"resultado":{"actualizadoUltimaVersion":...}}; a missing key throws
					// JSONException, which the catch below turns into the error dialog. "S" opens
					// MainActivity after 2 s, and any other value shows the update dialog.
					String actualizadoUltimaVersion = jsonObj.getJSONObject("resultado").getString("actualizadoUltimaVersion");

					if (actualizadoUltimaVersion.equals("S")) {

						handler = new Handler();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent(SplashActivity.this, MainActivity.class);
								startActivity(i);
								finish();
							}
						};

						handler.postDelayed(runnable, 2000);
					} else {

						// The dialog is not cancelable and has only the update button, so this
						// branch never continues to MainActivity.
						LayoutInflater inflater = (LayoutInflater) SplashActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						View dialogView = inflater.inflate(R.layout.dialog_custom_warning, null);
						TextView titulo = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
						titulo.setText("Atención");
						titulo.setTextSize(25);
						TextView descripcion = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
						descripcion.setText("La app tiene una nueva versión, favor actualizar desde el Play Store.");
						descripcion.setTextSize(17);

						new AlertDialog.Builder(SplashActivity.this)
								.setCustomTitle(dialogView)
								.setCancelable(false)
								.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										//Abre Play Store
										final String appName = SplashActivity.this.getPackageName();
										// Tries the market: scheme first; if no installed activity
										// handles it, ActivityNotFoundException falls back to the
										// https store page with the same package id.
										try {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
										}


									}
								})
								.show();

					}
				}

			} catch (Exception e) {
				new AlertDialog.Builder(SplashActivity.this)
						.setTitle("Error")
						.setMessage("Exception: " + (e != null ? e.getMessage() : ""))
						.setCancelable(false)
						.setPositiveButton("Informar", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						})
						.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						})
						.create()
						.show();
				String codigoSeguimiento = String.valueOf(System.nanoTime());
				String msg = "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + e.getMessage();
				Log.e(TAG, msg, e);
			}
		}

	}



	/**
	 * Sends LoginActivityV2.token, which onCreate cleared, with the saved credentials; if the call
	 * throws, respuesta stays null and that null is still passed on.
	 */
	private class LogearTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String respuesta = null;
			try {
				respuesta = MiCuentaServicesClient.login(LoginActivityV2.token, LoginActivityV2.usuarioGuardado, LoginActivityV2.passwordGuardado, "YOUR_CLIENT_KEY");

			} catch (Exception e) {
				String codigoSeguimiento = String.valueOf(System.nanoTime());
				String msg = "ERROR-GRAVE. CodSeg[" + codigoSeguimiento + "] Mensaje: " + e.getMessage();
				Log.e(TAG, msg, e);


			}


			return respuesta;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String resultado) {
			super.onPostExecute(resultado);
			// Runs on the UI thread and passes the raw response along with the same saved user and
			// password.
			LoginActivityV2.procesarResultadoLogin(resultado, LoginActivityV2.usuarioGuardado, LoginActivityV2.passwordGuardado);
		}

	}


}
