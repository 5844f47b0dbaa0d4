/*
 * Runs a two-step simulator for a supply's electricity consumption. The consultar button checks
 * the NIS and runs a background AsyncTask that asks OpenServicesClient for the supply's meter
 * data. A good answer reveals the current-reading input and the calcular button. Calcular checks
 * both fields and sends the NIS and reading to the consumption service; the JSON reply fills the
 * breakdown of readings, consumption, tariff and amount. Both flows share the progressDialog
 * field, which is created just before a task starts and dismissed in that task's onPostExecute on
 * the UI thread.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class SimuladorActivity extends AppCompatActivity {


    private static final String TAG = SimuladorActivity.class.getSimpleName();
    private Toolbar toolbar;
    private TextView nis;
    private TextView lectura;
    private Button calcular;
    private Button consultar;
    private Button abrir;
    private TextView lbl_asterisco;
    private ImageView img_ayudaConsumoEstimado;
    private TextView lblMarcaMedidor;
    private TextView lblNumeroAparato;
    private TextView lblLecturaAnteriorDato;
    private TextView lbl_FechaUltimaLecturaDato;
    private TextView lbl_DiasConsumoUltimaLecturaDato;
    private TextView dato0;
    private TextView dato1;
    private TextView dato2;
    private TextView dato2_1;
    private TextView dato3;
    private TextView dato4;
    private TextView dato5;
    private TextView dato6;
    private TextView dato6_1;
    private TextView dato6_2;
    private TextView dato6_3;
    private TextView dato6_4;
    private TextView dato7;
    private TextView dato8;
    private TextView dato9;
    private TextView dato10;
    private TextView dato11;
    private TextView dato12;
    private TextView titulo1;
    private TextView titulo2;
    private TextView titulo3;
    private TextView lbl_anomalo;
    private LinearLayout linear_anomalia;
    private LinearLayout lil_marcaNumeroDatos;
    private LinearLayout lil_datosCalcular;
    private LinearLayout lil_consumoParcialEstimado;
    private LinearLayout lil_consumoEstimado;
    private String asterisco;
    /**
     * Shared by both tasks. It is assigned right before execute and set back to null in
     * onPostExecute, so the null check there skips a second dismiss.
     */
    private ProgressDialog progressDialog;
    private TextInputLayout tilNis;
    private TextInputLayout tilLectura;
    private WebView webView;

    /**
     * Iframe embed markup for the same video id that the abrir button opens through
     * watchYoutubeVideo.
     */
    String YouTubeVideoEmbedCode ="<iframe width=\"100\" height=\"315\" src=\"https://www.youtube.com/embed/FJ9hE2_lz3I\" frameborder=\"0\" allow=\"autoplay; encrypted-media\" allowfullscreen></iframe>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simulador);

        asterisco="* Resultado de diferencia de lectura multiplicado por la constante y el coeficiente de pérdida<br>"
                +"** 4% del costo de la energía activa por cada centésimo por debajo del factor de potencia 0,92";

        Intent i = getIntent();
        img_ayudaConsumoEstimado =(ImageView)findViewById(R.id.img_ayudaConsumoEstimado);
        img_ayudaConsumoEstimado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JeDroid.mostrarDialogInfo(view.getContext(),
                        "Consumo Estimado",
                        "Es cuando el consumo (kWh) del mes es calculado considerando el promedio de consumo de meses anteriores. " +
                                "Principalmente se da ante la ausencia de lectura real del medidor o por error en la toma de lectura. " +
                                "La facturación estimada se realiza de manera a evitar que se acumulen consumos que ocasionen que el cliente tenga que pagar el consumo de 2 meses. " +
                                "<br>El consumo estimado es siempre descontado en las facturaciones siguientes una vez regularizada la lectura real.");
            }
        });
        // The "origen" extra is read only to pre-fill the NIS field, and only when it equals "2"
        // ignoring case.
        String nombre = i.getStringExtra("origen");
        lbl_asterisco = (TextView)findViewById(R.id.lbl_asterisco);
        lblMarcaMedidor=(TextView)findViewById(R.id.lblMarcaMedidor);
        lblNumeroAparato=(TextView)findViewById(R.id.lblNumeroAparato);
        lblLecturaAnteriorDato=(TextView)findViewById(R.id.lblLecturaAnteriorDato);
        lbl_FechaUltimaLecturaDato=(TextView)findViewById(R.id.lbl_FechaUltimaLecturaDato);
        lbl_DiasConsumoUltimaLecturaDato=(TextView)findViewById(R.id.lbl_DiasConsumoUltimaLecturaDato);
        tilNis = (TextInputLayout) findViewById(R.id.til_nis);
        tilLectura = (TextInputLayout) findViewById(R.id.til_lectura);
        // The reading input and the calcular button stay hidden until mostrarDatos accepts a NIS,
        // so a calculation cannot start before a successful consulta.
        tilLectura.setVisibility(View.GONE);
        nis = (TextView) findViewById(R.id.txt_nis);
        if (nombre != null && nombre.compareToIgnoreCase("2") == 0) {
            nis.setText(nombre);
        }
        lectura = (TextView) findViewById(R.id.txt_lectura_actual);
        calcular = (Button) findViewById(R.id.btn_calcular);
        calcular.setVisibility(View.GONE);
        abrir = (Button) findViewById(R.id.btn_abrir);
        consultar = (Button) findViewById(R.id.btn_consultar);
        dato0 = (TextView) findViewById(R.id.dato0);
        dato1 = (TextView) findViewById(R.id.dato1);
        dato2 = (TextView) findViewById(R.id.dato2);
        dato2_1 = (TextView) findViewById(R.id.dato2_1);
        dato3 = (TextView) findViewById(R.id.dato3);
        dato4 = (TextView) findViewById(R.id.dato4);
        dato5 = (TextView) findViewById(R.id.dato5);
        dato6 = (TextView) findViewById(R.id.dato6);
        dato6_1 = (TextView) findViewById(R.id.dato6_1);
        dato6_2 = (TextView) findViewById(R.id.dato6_2);
        dato6_3 = (TextView) findViewById(R.id.dato6_3);
        dato6_4 = (TextView) findViewById(R.id.dato6_4);
        dato7 = (TextView) findViewById(R.id.dato7);
        dato8 = (TextView) findViewById(R.id.dato8);
        dato9 = (TextView) findViewById(R.id.dato9);
        dato10 = (TextView) findViewById(R.id.dato10);
        dato11 = (TextView) findViewById(R.id.dato11);
        dato12 = (TextView) findViewById(R.id.dato12);
        titulo1 = (TextView) findViewById(R.id.titulo1);
        titulo2 = (TextView) findViewById(R.id.titulo2);
        titulo3 = (TextView) findViewById(R.id.titulo3);
        linear_anomalia = (LinearLayout) findViewById(R.id.linear_anomalia);
        lbl_anomalo = (TextView) findViewById(R.id.lbl_anomalo);
        lil_marcaNumeroDatos = (LinearLayout) findViewById(R.id.lil_marcaNumeroDatos);
        lil_datosCalcular = (LinearLayout) findViewById(R.id.lil_datosCalcular);
        lil_consumoParcialEstimado = (LinearLayout) findViewById(R.id.lil_consumoParcialEstimado);
        lil_consumoEstimado = (LinearLayout) findViewById(R.id.lil_consumoEstimado);
        calcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ejecuta el calculo al tocar boton Calcular
                calcular(v);

            }
        });

        // Runs after the origen check above and replaces whatever text it set with the caller's
        // "nis" extra.
        nis.setText(getIntent().getStringExtra("nis"));

        initToolBar();

        abrir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                watchYoutubeVideo("FJ9hE2_lz3I");
            }
        });
        webView = (WebView)findViewById(R.id.webView);
        // Returning false lets the WebView load clicked links itself instead of passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loads a page bundled in the app's assets, with JavaScript enabled just before.
        webView.loadUrl("file:///android_asset/www/index.html");
        // A fully transparent ARGB value, so the layout behind shows through the page.
        webView.setBackgroundColor(0x00000000);
        // Must come after webView is assigned, because ocultarCampos also hides webView and would
        // fail on a null reference.
        ocultarCampos();
        consultar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consulta la situacion actual del suministro
                situacionActual();

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The navigation icon calls onBackPressed, so the toolbar arrow behaves like the system back
     * key.
     */
    public void initToolBar()
    {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Simulador");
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
     * Runs the NIS check first and then the reading check, so only the first failing field shows
     * its error and takes focus. Any exception while starting is logged with System.nanoTime() as
     * a correlation code, and nothing is shown to the user.
     */
    public void calcular(View view) {
        try {
            if (!validarNis() ) {
                return;
            }
            if (!validarLectura()) {
                return;
            }
            // Without a network the screen shows a toast and leaves through onBackPressed instead
            // of queuing the request.
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                this.onBackPressed();
            }else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Consultando Suministro");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog cannot be dismissed by the user. The only way it closes is
                // CalculoTask.onPostExecute.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.show();
                CalculoTask task = new CalculoTask();
                // params[0] is the NIS and params[1] is the current reading, read from the fields
                // at the time of the click.
                task.execute(nis.getText().toString(),lectura.getText().toString());
            }
        } catch (Exception t) {
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg["+System.nanoTime()+"] Mensaje: "+ t.getMessage(), t);
        }
    }

    /**
     * Muestra en la interfaz los datos del cálculo de consumo.
     * La información se extrae del JSON respuesta del servidor.
     *
     * @param resultado JSON obtenido del servidor
     */
    private void calculoResultado(String resultado) {

        try {
        System.out.println("resultado onPostExecute"+resultado);
            try{
                // A reply that cannot be parsed, including a null one when doInBackground failed,
                // throws here and lands in the inner catch, which shows a fatal error dialog.
                JSONObject jsonObject = new JSONObject(resultado);
                String error = jsonObject.getString("error");
                // The "error" flag is compared after trimming and ignoring case. errorValList is
                // shown as its raw JSON text, so ["a","b"] becomes "  a , b  " after the three
                // replacements.
                if (error.trim().compareToIgnoreCase("true") ==0 ){
                    String errorVal = jsonObject.getString("errorValList");
                    // Se reemplazan chars para que no aparezcan en el TextView
                    errorVal = errorVal.replace('[',' ');
                    errorVal = errorVal.replace(']',' ');
                    errorVal = errorVal.replace('"',' ');
                    Toast.makeText(this, errorVal, Toast.LENGTH_LONG).show();
                    return;
                }else{
                    // The result fields become visible before they are filled. If a later step
                    // throws, they keep their earlier text.
                    mostrarCampos();
                }
                JSONObject resultadoCalculo = jsonObject.getJSONObject("resultado");
                // The value is discarded, but getString throws when "lecturaAnomala" is absent,
                // which sends the whole reply to the catch below.
                resultadoCalculo.getString("lecturaAnomala");
                String consumoEstimadoValidador = resultadoCalculo.getString("consumoEstimado");
                String muestraInformacion = "Última Fecha Lectura: "+ resultadoCalculo.getString("ultimaFechaLectura") + "\n"
                        + "Días de consumo desde la última Lectura: "+ resultadoCalculo.getString("cantidadDias");
                dato1.setText(muestraInformacion);
                // The current reading is taken from the input field, not from the reply, so it
                // shows what the user typed.
                String lecturaActual_val = lectura.getText().toString();
                dato2.setText(puntos(lecturaActual_val));
                dato2_1.setText("Lectura Actual");
                dato3.setText(puntos(resultadoCalculo.getString("leturaAnterior")));
                dato4.setText("Lectura Anterior");
                dato5.setText(puntos(resultadoCalculo.getString("consumo")));
                dato6.setText(Html.fromHtml(" <b> Consumo Parcial kWh</b>  (Lectura Actual menos Lectura Anterior)"));
                dato6_1.setText(puntos(resultadoCalculo.getString("consumoFinal")));
                dato6_2.setText(Html.fromHtml(" <b> Consumo kWh </b> (Consumo Parcial menos Lectura Anterior)"));
                // consumoEstimado must be an integer string, or parseInt throws into the catch.
                // Only a positive value shows the two estimated-consumption rows; zero or a
                // negative value hides them.
                if(Integer.parseInt(consumoEstimadoValidador)>0){
                    lil_consumoParcialEstimado.setVisibility(View.VISIBLE);
                    lil_consumoEstimado.setVisibility(View.VISIBLE);
                    dato6_3.setText(Html.fromHtml(""+puntos(""+resultadoCalculo.getString("consumoEstimado"))));
                    dato6_4.setText("Consumo Estimado kWh");
                }else{
                   lil_consumoParcialEstimado.setVisibility(View.GONE);
                   lil_consumoEstimado.setVisibility(View.GONE);
               }
                dato7.setText(puntos(resultadoCalculo.getString("consumoFinal")));
                dato8.setText("Consumo kWh");
                // The tariff goes through decimal rather than puntos, because it may carry a
                // fractional part.
                dato9.setText(Html.fromHtml(""+ decimal(resultadoCalculo.getString("tarifa"))));
                dato10.setText("Tarifa Gs.");
                dato11.setText(puntos(resultadoCalculo.getString("monto")));
                dato12.setText(Html.fromHtml(" <b> Importe Gs. </b> (Consumo multiplicado por Tarifa)"));

            } catch(Exception e){
                // Catches JSON and number-format failures from any step above and shows them in a
                // fatal error dialog. The outer catch only logs what escapes this one.
                Log.d(TAG, "onPostExecute: "+e);
                JeDroid.mostrarDialogErrorGrave(this, "Exception: " + e.getMessage());
            }

        } catch (Exception t) {
            Log.d(TAG, "ERROR en proceso de resultado. CodSeg["+System.nanoTime()+"] Mensaje: "+ t.getMessage(), t);
        }
    }

    /**
     * The check fails when the trimmed text is empty. Otherwise the untrimmed text must be exactly
     * 7 characters long, or the check fails with a message; only the length is checked. On success
     * the error state is cleared.
     */
    private boolean validarNis() {
        if (nis.getText().toString().trim().isEmpty()) {
            tilNis.setError(getString(R.string.err_msg_name));
            requestFocus(nis);
            return false;
        } else {
            if (nis.length() == 7 ) {
                tilNis.setErrorEnabled(false);
            }
            else {
                tilNis.setError("El NIS debe ser de 7 digitos.");
                requestFocus(nis);
                return false;
            }
        }
        return true;
    }
    private boolean validarLectura() {
        // The reading only has to be non-empty after trimming. Its numeric format is left to the
        // server.
        if (lectura.getText().toString().trim().isEmpty()) {
            tilLectura.setError(getString(R.string.err_msg_name));
            requestFocus(lectura);
            return false;
        } else {
            tilLectura.setErrorEnabled(false);
        }
        return true;
    }
    /**
     * The inverse of ocultarCampos, plus lil_datosCalcular, which limpiarConsulta hides when a new
     * NIS is looked up.
     */
    private void mostrarCampos(){

        dato1.setVisibility(View.VISIBLE);
        dato2.setVisibility(View.VISIBLE);
        dato3.setVisibility(View.VISIBLE);
        dato6_3.setVisibility(View.VISIBLE);
        dato4.setVisibility(View.VISIBLE);
        dato5.setVisibility(View.VISIBLE);
        dato6.setVisibility(View.VISIBLE);
        dato7.setVisibility(View.VISIBLE);
        dato8.setVisibility(View.VISIBLE);
        dato9.setVisibility(View.VISIBLE);
        dato10.setVisibility(View.VISIBLE);
        dato11.setVisibility(View.VISIBLE);
        dato12.setVisibility(View.VISIBLE);
        titulo1.setVisibility(View.VISIBLE);
        titulo2.setVisibility(View.VISIBLE);
        titulo3.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        abrir.setVisibility(View.VISIBLE);
        lil_marcaNumeroDatos.setVisibility(View.VISIBLE);
        img_ayudaConsumoEstimado.setVisibility(View.VISIBLE);
        lil_datosCalcular.setVisibility(View.VISIBLE);
    }

    /**
     * Called once from onCreate so the result area starts hidden until a calculation succeeds.
     */
    private void ocultarCampos(){

        dato1.setVisibility(View.GONE);
        dato2.setVisibility(View.GONE);
        dato3.setVisibility(View.GONE);
        dato6_3.setVisibility(View.GONE);
        dato4.setVisibility(View.GONE);
        dato5.setVisibility(View.GONE);
        dato6.setVisibility(View.GONE);
        dato7.setVisibility(View.GONE);
        dato8.setVisibility(View.GONE);
        dato9.setVisibility(View.GONE);
        dato10.setVisibility(View.GONE);
        dato11.setVisibility(View.GONE);
        dato12.setVisibility(View.GONE);
        titulo1.setVisibility(View.GONE);
        titulo2.setVisibility(View.GONE);
        titulo3.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        abrir.setVisibility(View.GONE);
        lil_marcaNumeroDatos.setVisibility(View.GONE);
        img_ayudaConsumoEstimado.setVisibility(View.GONE);
    }


    /**
     * Formats an integer string with es-PY thousands separators; for example "1234567" becomes
     * "1.234.567". Strings of three characters or fewer after trimming are returned unchanged, so
     * "950" skips the parsing.
     */
    private String puntos(String dato) {
        if (dato.trim().length() > 3) {
            DecimalFormat formatoPuntos = (DecimalFormat) NumberFormat.getInstance(new Locale("es", "PY"));
            // The last group of the pattern sets a grouping size of 3, and the locale's symbols
            // supply the separator.
            formatoPuntos.applyPattern("#,###,###,###");
            dato = dato.replace('.',',');
            // Longer values must parse as a long, or a NumberFormatException goes to the caller's
            // catch.
            String datos = formatoPuntos.format(Long.parseLong(dato));
            return datos;
        } else {
            return dato;
        }

    }

    /**
     * Keeps at most two decimals with es-PY separators, so "1234.5" becomes "1.234,5".
     */
    private String decimal(String dato) {

        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("es", "PY"));
        // Each '#' after the point is an optional digit, so trailing zeros are dropped: 1500.50
        // prints as "1.500,5" and 1500.0 prints as "1.500".
        df.applyPattern("#,###.##");
        double doble = Double.parseDouble(dato);
        dato = df.format(doble);
        return dato;

    }

    public void watchYoutubeVideo(String id){
        // Tries the YouTube app's URI scheme first. If no activity handles it, the catch opens the
        // same video id as a web page.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    /**
     * Runs the consumption calculation off the UI thread and hands the raw JSON string to
     * calculoResultado.
     */
    private class CalculoTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            //Invoca al servicio
            String resultado = null;
            try {
                // Blocking network call. params[0] is the NIS and params[1] is the reading entered
                // by the user.
                resultado = OpenServicesClient.suministroCalcularConsumo(params[0],params[1]);
                System.out.println("resultadoInBack: "+resultado);
            } catch (Exception t ) {
                Log.d(TAG, "ERROR en petición de task. CodSeg["+System.nanoTime()+"] Mensaje: "+ t.getMessage(), t);
            }

            // Returns null when the call throws, and calculoResultado then reports it through its
            // error dialog.
            return resultado;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // The dialog is closed before the result is handled, so an error dialog or toast from
            // calculoResultado is not hidden behind the spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            calculoResultado(resultado);
        }
    }
    /**
     * Only when the view actually takes focus does it force the soft keyboard open and scroll the
     * whole view into sight, so the user sees the field that failed the check.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    /**
     * Handles the reply of the consulta step. On an error flag it toasts the message and resets
     * the search area through limpiar. An empty "nombre" means the NIS does not exist. Otherwise
     * it shows the meter data and unlocks the reading input and the calcular button.
     */
    private void mostrarDatos(String resultado) {
        try {
            JSONObject jsonObject = new JSONObject(resultado);
            String error = jsonObject.getString("error");
            // The same error format as in calculoResultado: brackets and quotes of the
            // errorValList text are replaced with spaces before the toast.
            if (error.trim().compareToIgnoreCase("true") ==0 ){
                String errorVal = jsonObject.getString("errorValList");
                // Se reemplazan chars para que no aparezcan en el TextView
                errorVal = errorVal.replace('[',' ');
                errorVal = errorVal.replace(']',' ');
                errorVal = errorVal.replace('"',' ');

                Toast.makeText(this, errorVal, Toast.LENGTH_LONG).show();
                limpiar();
                return;
            }
            JSONObject resultadoConsumo = jsonObject.getJSONObject("resultado");


            String nombre = resultadoConsumo.getString("nombre");
            // An empty name is taken as an unknown NIS. The steps below reset the same views as
            // limpiar and leave calcular hidden.
            if (nombre.compareToIgnoreCase("") == 0) {
                Toast.makeText(this, "NIS no existe.", Toast.LENGTH_LONG).show();
                calcular.setVisibility(View.GONE);
                tilLectura.setVisibility(View.GONE);
                lblLecturaAnteriorDato.setVisibility(View.GONE);
                lblLecturaAnteriorDato.setText("");
                lbl_FechaUltimaLecturaDato.setVisibility(View.GONE);
                lbl_FechaUltimaLecturaDato.setText("");
                lbl_DiasConsumoUltimaLecturaDato.setVisibility(View.GONE);
                lbl_DiasConsumoUltimaLecturaDato.setText("");
                lblMarcaMedidor.setVisibility(View.GONE);
                lblMarcaMedidor.setText("");
                lblNumeroAparato.setVisibility(View.GONE);
                lblNumeroAparato.setText("");
                return;
            } else {
                // Clears the previous reading and hides the earlier breakdown, so results from
                // another NIS do not stay on screen.
                limpiarConsulta();
                // The last reading, its date and the day count come from the nested calculoConsumo
                // object. A missing key throws into the catch.
                JSONObject resultadoCalculo = resultadoConsumo.getJSONObject("calculoConsumo");
                String resultadoDias = resultadoCalculo.getString("cantidadDias");
                String resultadoLecturaAnterior = resultadoCalculo.getString("leturaAnterior");
                String resultadoFechaLectura = resultadoCalculo.getString("ultimaFechaLectura");
                lil_marcaNumeroDatos.setVisibility(View.VISIBLE);
                // isNull is true both for a missing key and for a JSON null, and either case hides
                // the label.
                if (resultadoConsumo.isNull("marcaAparato")){
                    lblMarcaMedidor.setVisibility(View.GONE);
                }else{
                    String marca = resultadoConsumo.getString("marcaAparato");
                    lblMarcaMedidor.setText("Marca del Medidor: "+ marca);
                }
                if (resultadoConsumo.isNull("numeroAparato")){
                    lblNumeroAparato.setVisibility(View.GONE);
                }else{
                    String numeroAparato = resultadoConsumo.getString("numeroAparato");
                    lblNumeroAparato.setText("Numero de Medidor: "+numeroAparato);
                }
                lblLecturaAnteriorDato.setText("Última Lectura: " + puntos(resultadoLecturaAnterior));
                lbl_FechaUltimaLecturaDato.setText("Última Fecha Lectura: " + resultadoFechaLectura);
                lbl_DiasConsumoUltimaLecturaDato.setText("Días de Consumo desde la última Lectura: " + resultadoDias);
                // From here on, calcular and the reading input are usable for this NIS.
                calcular.setVisibility(View.VISIBLE);
                tilLectura.setVisibility(View.VISIBLE);
                // Visibility is set again from isNull after the block above, so a label hidden by
                // an earlier lookup appears again when the value is now present.
                lblMarcaMedidor.setVisibility(resultadoConsumo.isNull("marcaAparato") ? View.GONE : View.VISIBLE);
                lblNumeroAparato.setVisibility(resultadoConsumo.isNull("numeroAparato") ? View.GONE : View.VISIBLE);
                lblLecturaAnteriorDato.setVisibility(View.VISIBLE);
                lbl_FechaUltimaLecturaDato.setVisibility(View.VISIBLE);
                lbl_DiasConsumoUltimaLecturaDato.setVisibility(View.VISIBLE);

            }
        }
        catch (Exception t) {
            // Parse failures, including a null reply from a failed request, open a fatal error
            // dialog. Nothing is logged here.
            JeDroid.mostrarDialogErrorGrave(this, "Exception: " + t.getMessage());
            return;}

    }
    /**
     * The same start-up sequence as calcular, but only the NIS is checked, because the reading
     * input is still hidden at this stage.
     */
    private void situacionActual() {
        try {
            if (!validarNis()) {
                return;
            }
            if (!JeDroid.isNetworkEnabled(this)) {
                Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                this.onBackPressed();
            }else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Consultando Datos");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.show();
                SituacionActualTask task = new SituacionActualTask();
                // The reading is passed along, but SituacionActualTask uses only params[0].
                task.execute(nis.getText().toString(),lectura.getText().toString());
            }
        } catch (Exception t) {
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg["+System.nanoTime()+"] Mensaje: "+ t.getMessage(), t);
        }
    }
    /**
     * Fetches the supply's data for the NIS off the UI thread and passes the JSON string, or null
     * on failure, to mostrarDatos.
     */
    private class SituacionActualTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            //Invoca al servicio
            String resultado = null;
            try {
                // Only the NIS is sent to this service.
                resultado = OpenServicesClient.suministroTieneDeuda(params[0]);
                System.out.println("resultadoInBack: "+resultado);
            } catch (Exception t ) {
                Log.d(TAG, "ERROR en petición de task. CodSeg["+System.nanoTime()+"] Mensaje: "+ t.getMessage(), t);
            }

            return resultado;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);


        }

        /**
         * Closes the shared spinner before mostrarDatos runs, so its toasts and dialogs stay
         * visible.
         */
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            mostrarDatos(resultado);
        }
    }
    /**
     * Returns the screen to the NIS-only state. It hides and empties the meter labels and hides
     * the reading input and calcular until a later consulta succeeds.
     */
    private void limpiar(){
        calcular.setVisibility(View.GONE);
        tilLectura.setVisibility(View.GONE);
        lblLecturaAnteriorDato.setVisibility(View.GONE);
        lblLecturaAnteriorDato.setText("");
        lbl_FechaUltimaLecturaDato.setVisibility(View.GONE);
        lbl_FechaUltimaLecturaDato.setText("");
        lbl_DiasConsumoUltimaLecturaDato.setVisibility(View.GONE);
        lbl_DiasConsumoUltimaLecturaDato.setText("");
        lblMarcaMedidor.setVisibility(View.GONE);
        lblMarcaMedidor.setText("");
        lblNumeroAparato.setVisibility(View.GONE);
        lblNumeroAparato.setText("");
    }
    /**
     * Used when a NIS is accepted: it empties the reading field and hides the previous
     * calculation, so only the new meter data is shown.
     */
    private void limpiarConsulta(){
        lectura.setText("");
        lil_marcaNumeroDatos.setVisibility(View.GONE);
        lil_datosCalcular.setVisibility(View.GONE);
        titulo3.setVisibility(View.GONE);
    }
}
