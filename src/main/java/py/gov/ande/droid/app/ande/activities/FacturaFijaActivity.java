/*
 * Lets a user enter a supply number (NIS), asks a remote service for a fixed-monthly-bill
 * calculation, and shows the result. onCreate binds the views, loads fixed HTML text into a
 * TextView and two WebViews, and wires the buttons. Three of those buttons switch which of three
 * panels is visible. The query button validates the input and the network, shows a blocking
 * progress dialog and starts ConsultarConsumoFijoTask. The task fetches the response string off
 * the main thread and hands it back on the UI thread to consultarConsumoFijoResultado, which fills
 * the labels and decides whether the form button appears. The form button opens the request form
 * only while the result panel is visible, so a calculation must succeed first.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;
import py.gov.ande.droid.app.ande.utils.Numeros;

public class FacturaFijaActivity extends AppCompatActivity {

    private static final String TAG = FacturaFijaActivity.class.getSimpleName();
    /**
     * Dialog of the query in progress. It is created when a query starts and set back to null once
     * the task's result arrives.
     */
    private ProgressDialog progressDialog;
    private EditText txtBox_nis;
    private Button btn_consultarNIS,btn_bajar_factura, btn_bajar_factura_anterior, btnCompletarFormulario, btn_condiciones, btn_ventajas,
            btn_simular, btn_solicitud,btn_ultimasFacturas,btn_historico,btn_bajar_factura_sin_deuda_pendiente,btn_ConsumoFijo,btnSimularConsumo;
    private LinearLayout lil_botones,lil_facturas,lil_factura_anterior,lil_simulacion,lil_condiciones, lil_ventajas,lil_ultima_factura,lil_historico,lil_consumoFijo;
    /**
     * nis holds the trimmed text last read from the input box by validarNis or by the query
     * methods.
     */
    private String nis, urlFacturaPdf;
    private WebView condiciones, ventajas;
    private TextView lbl_factura_anterior, lbl_nis, lbl_nombreApellido, lbl_facturasPendientes, lbl_consumoPromedioRedondeado,lbl_consumoPromedioRedondeadoDato,
            lbl_tarifaGs,lbl_tarifaGsDato, lbl_iva,lbl_ivaDato,lbl_importeConsumo,lbl_importeConsumoDato,lbl_importeConsumoFijo,lbl_importeConsumoFijoDato,
            lbl_importeAlumbrado,lbl_importeAlumbradoDato,lbl_importeTotal,lbl_importeTotalDato,lbl_suministroIncorrecto,lbl_resultadoConsulta, txtComoAccederTexto;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumo_fijo);
        initToolBar();

        txtBox_nis = (EditText) findViewById(R.id.txtBox_nis);
        btn_consultarNIS = (Button) findViewById(R.id.btn_consultarNIS);
        // This uses the same view id as lbl_suministroIncorrecto further down, so both fields
        // refer to one TextView.
        lbl_resultadoConsulta = (TextView) findViewById(R.id.lbl_suministroIncorrecto);

        lbl_factura_anterior = (TextView) findViewById(R.id.lbl_factura_anterior);
        lbl_nis = (TextView) findViewById(R.id.lbl_nis);
        lbl_nombreApellido = (TextView) findViewById(R.id.lbl_nombreApellido);
        lbl_facturasPendientes = (TextView) findViewById(R.id.lbl_facturasPendientes);

        lbl_consumoPromedioRedondeado = (TextView) findViewById(R.id.lbl_consumoPromedioRedondeado);
        lbl_consumoPromedioRedondeadoDato =  (TextView) findViewById(R.id.lbl_consumoPromedioRedondeadoDato);
        lbl_tarifaGs = (TextView) findViewById(R.id.lbl_tarifaGs);
        lbl_tarifaGsDato=(TextView) findViewById(R.id.lbl_tarifaGsDato);
        lbl_importeConsumo=(TextView) findViewById(R.id.lbl_importeConsumo);
        lbl_importeConsumoDato=(TextView) findViewById(R.id.lbl_importeConsumoDato);
        lbl_importeConsumoFijo=(TextView) findViewById(R.id.lbl_importeConsumoFijo);
        lbl_importeConsumoFijoDato=(TextView) findViewById(R.id.lbl_importeConsumoFijoDato);
        lbl_iva=(TextView) findViewById(R.id.lbl_iva);
        lbl_ivaDato=(TextView) findViewById(R.id.lbl_ivaDato);
        lbl_importeAlumbrado=(TextView) findViewById(R.id.lbl_importeAlumbrado);
        lbl_importeAlumbradoDato=(TextView) findViewById(R.id.lbl_importeAlumbradoDato);
        lbl_importeTotal=(TextView) findViewById(R.id.lbl_importeTotal);
        lbl_importeTotalDato=(TextView) findViewById(R.id.lbl_importeTotalDato);
        lbl_suministroIncorrecto=(TextView) findViewById(R.id.lbl_suministroIncorrecto);

        txtComoAccederTexto = (TextView) findViewById(R.id.txt_comoAccederTexto);
        // Html.fromHtml turns the markup into styled text and treats the literal newlines as plain
        // whitespace. Visible line breaks therefore come only from the headings and the br tags.
        txtComoAccederTexto.setText(Html.fromHtml(" <h5 style=\"font-size: .9rem;\">QUE ES FACTURA FIJA DE LA ANDE</h5>\n" +
                "         Es un servicio que se pone a disposición de todos los clientes conectados en Baja Tensión, que permite abonar un importe fijo mensual,\n" +
                "          \t\t  durante todo un año (12 meses). Este importe es calculado en base al histórico de consumos que registro en los 12 meses anteriores.\n" +
                "          \t\t   El cliente va a seguir recibiendo normalmente su factura, ya que su medidor seguirá siendo leído y también se le mantendrá informado a \n" +
                "          \t\t   través de mensajes de texto a un numero de celular que el cliente informará a la ANDE.\n" +
                "<h5 style=\"color: #50596c\">¿Cómo Acceder a la Factura Fija de ANDE?</h5>\n" +
                "El cliente Titular del Contrato o la persona autorizada por éste, puede suscribirse al servicio de las siguientes maneras:\n" +
                "<br> \n" +
                "1)\tEn forma presencial en cualquier Oficina de Atención al Cliente de la ANDE.\n" +
                "<br> \n" +
                "2)\tVía remota (WEB) completando el siguiente formulario:"));

        btn_bajar_factura = (Button) findViewById(R.id.btn_bajar_factura);
        btn_bajar_factura_anterior = (Button) findViewById(R.id.btn_bajar_factura_anterior);
        btn_bajar_factura_sin_deuda_pendiente = (Button) findViewById(R.id.btn_bajar_factura_sin_deuda_pendiente);
        btn_historico = (Button) findViewById(R.id.btn_historico);
        btn_ultimasFacturas = (Button) findViewById(R.id.btn_ultimasFacturas);
        btnSimularConsumo = (Button) findViewById(R.id.btnSimularConsumo);
        btn_ConsumoFijo = (Button) findViewById(R.id.btn_ConsumoFijo);
        btn_solicitud = (Button) findViewById(R.id.btn_solicitud);
        btn_ventajas = (Button) findViewById(R.id.btn_ventajas);
        btn_simular = (Button) findViewById(R.id.btn_simular);
        btn_condiciones = (Button) findViewById(R.id.btn_condiciones);
        btnCompletarFormulario = (Button) findViewById(R.id.btn_completar_formulario);

        lil_factura_anterior = (LinearLayout) findViewById(R.id.lil_factura_anterior);
        lil_ultima_factura = (LinearLayout) findViewById(R.id.lil_ultima_factura);
        lil_historico = (LinearLayout) findViewById(R.id.lil_historico);
        lil_botones = (LinearLayout) findViewById(R.id.lil_botones);
        lil_facturas = (LinearLayout) findViewById(R.id.lil_facturas);
        lil_consumoFijo = (LinearLayout) findViewById(R.id.lil_consumoFijo);
        lil_simulacion = (LinearLayout) findViewById(R.id.lil_simulacion);
        lil_condiciones = (LinearLayout) findViewById(R.id.lil_condiciones);
        lil_ventajas = (LinearLayout) findViewById(R.id.lil_ventajas);

        condiciones = (WebView) findViewById(R.id.web_condiciones);
        ventajas = (WebView) findViewById(R.id.web_ventajas);

        // Renders the conditions text as HTML with no base URL, declared as UTF-8, and with no
        // history URL.
        condiciones.loadDataWithBaseURL(null, "\t<h5 style=\"font-size: .9rem;color: #50596c\">CONDICIONES PARA LA SUSCRIPCION AL SERVICIO DE FACTURA FIJA</h5>\n" +
                "\t\t\t\t <ol style=\"margin-bottom: 10px;color: #50596c;font-size: .9rem\">\n" +
                "\t\t\t\t <li>El suministro debe estar con Contrato activo, en Baja Tensión y no pertenecer a la Tarifa Social.</li>\n" +
                "\t\t\t\t <li>No debe poseer facturas pendientes de pago.</li>\n" +
                "\t\t\t\t <li>Debe tener como mínimo de 3 (tres) meses de facturación con lectura de medidor valida.</li>\n" +
                "\t\t\t\t \n" +
                "\t\t\t\t </ol>\n" +
                "\t\t\t\t\n" +
                "\t\t\t\t\n" +
                "\t\t\t\t<h5 style=\"font-size: .9rem;color: #50596c\">LA ANDE PODRA CANCELAR EL SERVICIO EN LOS SIGUIENTES CASOS:</h5>\n" +
                "\t\t\t\t <ol style=\"margin-bottom: 10px;color: #50596c\">\n" +
                "\t\t\t\t <li>Falta de pago de 3 (tres) facturas fijas.</li>\n" +
                "\t\t\t\t <li>Consumos de energía muy superiores al establecido para el cálculo de la Factura Fija.</li>\n" +
                "\t\t\t\t <li>Irregularidad constatada en las instalaciones eléctricas del suministro.</li>\n" +
                "\t\t\t\t <li>Incorrección de datos consignados en la Solicitud de Servicio.</li>\n" +
                "\t\t\t\t <li>El cambio de las condiciones en el contrato de suministro: variación de la potencia o de la tarifa contratada.</li>\n" +
                "\t\t\t\t <li>El cambio de Titularidad del Contrato</li>\n" +
                "\t\t\t\t <li>La baja del Contrato.</li>\n" +
                "\t\t\t\t \n" +
                "\t\t\t\t </ol>\n" +
                "\t\t\t\t \n" +
                "\t\t\t\t <p style=\"margin-bottom: 5px;color: #50596c;font-size: .9rem\">\n" +
                "\t\t\t\t En todos los casos, la diferencia de importes entre lo abonado a través de las facturas fijas y lo realmente consumido hasta ese mes, será ingresado en la siguiente factura\n" +
                "\t\t\t\t </p>\n" +
                "\t\t\t\t \n" +
                "\t\t\t\t <p style=\"margin-bottom: 5px;color: #50596c;font-size: .9rem\">\n" +
                "\t\t\t\t <strong>Observación:</strong> La Factura, además del importe fijo por consumo de energía, podrá incluir cuotas e intereses de acuerdos a plazos, alumbrado público u otros cargos eventuales.\n" +
                "\t\t\t\t </p>","text/html","utf-8",null);

        condiciones.getSettings();
        // A transparent background lets the surrounding layout show through behind the text.
        condiciones.setBackgroundColor(Color.TRANSPARENT);

        // Loads the advantages text the same way as the conditions, with no base URL and UTF-8
        // encoding.
        ventajas.loadDataWithBaseURL(null,
                " <h5 style=\"font-size: .9rem;color: #50596c\">VENTAJAS</h5>\n" +
                "\t\t\t\t \n" +
                "\t\t\t\t  <ol style=\"margin-bottom: 10px;color: #50596c;font-size: .9rem\">\n" +
                "\t\t\t\t  <li>Es un servicio optativo y sin costo con el que el Cliente conocerá el importe que estará pagando cada uno de los meses durante un año.</li>\n" +
                "\t\t\t\t  <li>La adhesión al servicio podrá ser realizada a través de la página web de la ANDE, la aplicación Mi ANDE para teléfonos inteligentes o en cualquier Oficina de Atención al Cliente en todo el país.</li>\n" +
                "\t\t\t\t  <li>La renovación será automática, en cuyo caso se realizará un nuevo cálculo del importe a pagar, en base al nuevo promedio de consumos.</li>\n" +
                "\t\t\t\t  <li>La diferencia de importes resultante entre lo abonado a través de las facturas fijas y lo realmente consumido, será distribuida proporcionalmente mediante créditos o débitos, según corresponda, en los siguientes 12 meses.</li>\n" +
                "\t\t\t\t  <li>La cancelación podrá ser realizada cuando el Cliente lo desee, en cuyo caso la diferencia de importes entre lo abonado a través de las facturas fijas y lo realmente consumido hasta ese mes, será ingresado en la siguiente factura.</li>\n" +
                "\t\t\t\t  </ol>",
                "text/html", "utf-8", null);
        ventajas.getSettings();
        ventajas.setBackgroundColor(Color.TRANSPARENT);

        // This listener must be registered before simular runs below, because simular starts the
        // query through performClick on this button.
        btn_ConsumoFijo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consultarConsumoFijo(v);
            }
        });
        btn_solicitud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cargarPagina();
            }
        });

        btn_ventajas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarArea(lil_ventajas);
            }
        });

        btn_simular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarArea(lil_simulacion);
            }
        });

        btn_condiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarArea(lil_condiciones);
            }
        });
        // Starts with the simulation panel shown and the advantages and conditions panels hidden.
        mostrarArea(lil_simulacion);
        Intent intent = getIntent();

        // The "origen" extra acts only as a trigger. When it is present, the NIS from the second
        // extra is placed in the input box and the query runs at once.
        String origen = intent.getStringExtra("origen");
        String numeroNis = intent.getStringExtra("ninisNumeroMovilAgregars");
        if (origen != null) {
            // If the NIS extra is missing, TextView treats a null text as empty, so validarNis
            // fails and the "Ingrese NIS" toast appears instead of a query.
            simular(origen, numeroNis);
        }

        btnCompletarFormulario.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The result panel is visible only after a response without an error, so its
                // visibility acts as proof that a calculation succeeded. The NIS sent is whatever
                // the box holds now, which may have been edited since the query.
                if(lil_consumoFijo.getVisibility() == View.VISIBLE){
                    Intent intent = new Intent(getApplicationContext(), SolicitudFacturaFijaActivity.class);
                    intent.putExtra("nis",txtBox_nis.getText().toString());
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(), "Antes de completar el formulario debes Simular el Cálculo.",Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Only delegates to the default behaviour, which finishes this activity. The toolbar's back
     * icon ends up here too.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The title is set before setSupportActionBar so that the action bar picks it up. Tapping the
     * navigation icon behaves like the system back button.
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Factura Fija");
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Starts a calculation for the NIS in the input box and is the handler of the query button.
     * Nothing is returned: the outcome appears later through the task and
     * consultarConsumoFijoResultado.
     */
    public void consultarConsumoFijo(View view){
        try {
            // Hides the form button and the incorrect-supply label first, so an earlier result
            // does not stay on screen while the new query runs.
            btnCompletarFormulario.setVisibility(View.GONE);
            lbl_suministroIncorrecto.setVisibility(View.GONE);
            if (validarNis()) {
                nis = txtBox_nis.getText().toString().trim();

                if (!JeDroid.isNetworkEnabled(this)) {
                    Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                } else {
                    // The dialog cannot be cancelled or dismissed by touch, so the screen is
                    // blocked until onPostExecute dismisses it.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Consultando...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    new  ConsultarConsumoFijoTask().execute(nis);

                }
            } else {
                Toast.makeText(this, "Ingrese NIS", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);

        }
    }

    /**
     * Runs the service call on a background thread and hands the raw response text back on the UI
     * thread.
     */
    private class ConsultarConsumoFijoTask extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            // resultado stays null when the call throws. The null is passed on and turned into an
            // error dialog by consultarConsumoFijoResultado.
            String resultado = null;
            try {
                resultado = OpenServicesClient.calcularConsumoFijo(params[0]);
                System.out.println("resultadoInBack: "+resultado);
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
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


            // The dialog is dismissed before the result is handled, so an error dialog raised
            // there is not hidden behind the spinner.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // A null result cannot be parsed into a JSONObject. The catch in
            // consultarConsumoFijoResultado logs it and shows the error.
            consultarConsumoFijoResultado(resultado);

        }
    }
    /**
     * Parses the service response and updates the screen. The response must be a JSON object with
     * an "error" field. When that field is "true", an "errorValList" field holds the message;
     * otherwise a "resultado" object holds nombre, apellido, the amounts and
     * "habilitarFormulario". Any parse or lookup failure is caught by the inner handler and shown
     * in an error dialog. The outer handler only logs.
     */
    private void consultarConsumoFijoResultado(String resultado){
        try {

            Numeros n = new Numeros();
            System.out.println("resultado onPostExecute"+resultado);
            try{
                JSONObject cuerpoRespuesta = new JSONObject(resultado);
                // getString also accepts a JSON boolean and returns its text, so a boolean true or
                // the string "true" both take the error branch. A missing "error" key throws and
                // leads to the error dialog.
                String errorRS = cuerpoRespuesta.getString("error");

                // compareToIgnoreCase returning 0 means the text equals "true" in any letter case.
                // For example, "TRUE" takes this branch and "false" takes the else branch.
                if (errorRS.compareToIgnoreCase(Boolean.toString(true)) == 0) {
                    // The error list arrives as a JSON array; strip brackets and quotes for display
                    Toast.makeText(this,cuerpoRespuesta.getString("errorValList").replace("[","").replace("]","").replace("\"","") ,Toast.LENGTH_LONG).show();
                    // Hiding the panel on an error also locks the form button's check in onCreate.
                    lil_consumoFijo.setVisibility(View.GONE);


                } else {
                    // The panel is shown before any field is read. A failure while reading the
                    // fields below therefore leaves it visible.
                    lil_consumoFijo.setVisibility(View.VISIBLE);
                    // A missing "resultado" object, nombre or apellido throws at this point,
                    // before any label is changed.
                    JSONObject dato= cuerpoRespuesta.getJSONObject("resultado");
                    String nombreApellido = dato.getString("nombre")+" "+dato.getString("apellido");
                    String iva, precioTarifa, consumoRedondeado, importeAlumbrado, importeConsumo;
                    // isNull is true for both a missing key and a JSON null. Either case becomes
                    // "0", so the amounts shown and the integer sum below still get a number. For
                    // example, a response without "iva" shows an IVA of 0 and adds nothing to the
                    // total.
                    iva = dato.isNull("iva") ? "0" : dato.getString("iva");
                    precioTarifa = dato.isNull("precioTarifa") ? "0" : dato.getString("precioTarifa");
                    consumoRedondeado = dato.isNull("consumoRedondeado") ? "0" : dato.getString("consumoRedondeado");
                    importeAlumbrado = dato.isNull("importeAlumbrado") ? "0" : dato.getString("importeAlumbrado");
                    importeConsumo = dato.isNull("importeConsumo") ? "0" : dato.getString("importeConsumo");

                    lbl_nombreApellido.setText(nombreApellido);
                    lbl_consumoPromedioRedondeadoDato.setText(n.puntos(consumoRedondeado));
                    lbl_consumoPromedioRedondeado.setText("Consumo Promedio Redondeado KWh");
                    lbl_tarifaGs.setText("Tarifa Gs.");
                    // The tariff is the only value passed to the decimal formatter; the other
                    // amounts use puntos.
                    lbl_tarifaGsDato.setText(n.decimal(precioTarifa));

                    lbl_importeConsumo.setText(Html.fromHtml("<b> Importe del Consumo Fijo en Gs </b> (Consumo multiplicado por Tarifa)"));
                    lbl_importeConsumoDato.setText(n.puntos(importeConsumo));
                    lbl_importeConsumoFijo.setText("Importe del Consumo Fijo en Gs");
                    // Both consumption rows display the same importeConsumo value.
                    lbl_importeConsumoFijoDato.setText(n.puntos(importeConsumo));
                    lbl_iva.setText("IVA en Gs.");
                    lbl_ivaDato.setText(n.puntos(iva));
                    lbl_importeAlumbrado.setText("Importe Alumbrado en Gs.");
                    lbl_importeAlumbradoDato.setText(n.puntos(importeAlumbrado));
                    lbl_importeTotal.setText(Html.fromHtml(" <b> * Importe Total Gs. </b> (Consumo Fijo + IVA + Alumbrado Público)"));
                    // The total is the sum of consumption, IVA and street-lighting amounts. The
                    // tariff price is not part of it. For example, 150000 + 15000 + 5000 = 170000.
                    // Each value must be plain integer text. Anything else throws, the catch shows
                    // it, and labels already set above keep their new values.
                    Integer importeTotal = Integer.parseInt(importeConsumo)+Integer.parseInt(iva)+ Integer.parseInt(importeAlumbrado);
                    lbl_importeTotalDato.setText(n.puntos(String.valueOf(importeTotal)));

                    // Only the exact, case-sensitive value "S" shows the form button. Any other
                    // value shows the incorrect-supply label instead. A missing key throws here,
                    // after all the amount labels are already filled.
                    if(dato.getString("habilitarFormulario").equals("S"))
                        {
                        btnCompletarFormulario.setVisibility(View.VISIBLE);
                        }
                    else
                    {
                        lbl_suministroIncorrecto.setVisibility(View.VISIBLE);
                    }

                }


            }catch (Exception ex){
                // Covers a null response, malformed JSON, missing keys and non-integer amounts.
                // The message is logged and shown to the user in a dialog.
                Log.d(TAG,"onPostExecute: "+ex);
                JeDroid.mostrarDialogErrorGrave(this, "Exception: " + ex.getMessage());
            }

        } catch (Exception e) {
            Log.d(TAG, "ERROR en proceso de resultado. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
        }
    }

    /**
     * As a side effect, stores the trimmed input in the nis field. Text made only of whitespace
     * counts as empty; for example, "  " gives false.
     */
    private boolean validarNis() {
        nis = txtBox_nis.getText().toString().trim();
        return nis.length() > 0;
    }
    /**
     * Asks the system to open the request-form PDF in another app through a VIEW intent. If no app
     * on the device handles the link, startActivity throws ActivityNotFoundException.
     */
    private void cargarPagina() {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.ande.gov.py/documentos/solicitudes/Solicitud%20de%20Servicio%20Factura%20Fija.pdf"));
        startActivity(intent);
    }
    /**
     * Hides all three information panels, then shows the one passed in. Called with one of those
     * three panels, it leaves exactly that panel visible. For example, mostrarArea(lil_ventajas)
     * hides the simulation and conditions panels.
     */
    private void mostrarArea(View laya) {
        lil_simulacion.setVisibility(View.GONE);
        lil_ventajas.setVisibility(View.GONE);
        lil_condiciones.setVisibility(View.GONE);
        laya.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the result panel and blanks its amount labels and the NIS input. The name label, the
     * form button and the incorrect-supply label keep their current state.
     */
    private void limpiarLilConsumoFijo(){
        lil_consumoFijo.setVisibility(View.GONE);
        lbl_consumoPromedioRedondeadoDato.setText("");
        lbl_consumoPromedioRedondeado.setText("");
        lbl_tarifaGs.setText("");
        lbl_tarifaGsDato.setText("");
        lbl_importeConsumo.setText("");
        lbl_importeConsumoDato.setText("");
        lbl_importeConsumoFijo.setText("");
        lbl_importeConsumoFijoDato.setText("");
        lbl_iva.setText("");
        lbl_ivaDato.setText("");
        lbl_importeAlumbrado.setText("");
        lbl_importeAlumbradoDato.setText("");
        lbl_importeTotal.setText("");
        lbl_importeTotalDato.setText("");

        txtBox_nis.setText("");
    }

    /**
     * Puts the given NIS in the input box and starts the query. performClick calls the query
     * button's listener synchronously. The origen value is not read.
     */
    private void simular(String origen, String numeroNis) {
        txtBox_nis.setText(numeroNis);
        btn_ConsumoFijo.performClick();
    }
    /**
     * Runs the same validation, network check, dialog and task as consultarConsumoFijo. Unlike
     * that method, it does not first hide the form button or the incorrect-supply label, so those
     * keep their earlier state until the new result arrives.
     */
    public void completarSolicitudFacturaFija(){
        try {
            if (validarNis()) {
                nis = txtBox_nis.getText().toString().trim();

                if (!JeDroid.isNetworkEnabled(this)) {
                    Toast.makeText(this, getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                } else {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Consultando...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    new  ConsultarConsumoFijoTask().execute(nis);
                }
            } else {
                Toast.makeText(this, "Ingrese NIS", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);

        }

    }
}
