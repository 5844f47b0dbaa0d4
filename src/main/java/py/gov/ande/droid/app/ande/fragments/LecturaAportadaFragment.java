package py.gov.ande.droid.app.ande.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.CamaraActivity;
import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.activities.SimuladorActivity;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;

/**
 * A framework (android.app) Fragment with no arguments of its own: everything it shows is rebuilt
 * in onCreateView from static state held by other activities, so a recreated instance reproduces
 * the screen from that shared state rather than from a saved Bundle.
 */
public class LecturaAportadaFragment extends Fragment {

    /**
     * Static, so shared by every instance; it stays empty until situacionActual extracts the id
     * from the account's "url" value, and it is then embedded in frameVideo and passed to
     * watchYoutubeVideo by both the abrir button and the video dialog.
     */
    private static String videoId = "";
    /**
     * The log tag is the simple name of SimuladorActivity, so this fragment's log lines appear
     * under that tag and not under its own class name.
     */
    private static final String TAG = SimuladorActivity.class.getSimpleName();

    private TextView txt_mt_dato1, txt_mt_dato2, txt_mt_dato4, txt_mt_dato5, txt_mt_dato7, txt_mt_dato8 , txt_mt_dato9
            , txt_mt_dato10 , txt_mt_dato11 , txt_mt_dato12 , txt_mt_dato13 ,  txt_mt_dato14,
            txt_mt_dato15, txt_mt_dato16, txt_mt_dato17, txt_mt_dato18 , txt_mt_dato19, txt_mt_dato20, txt_mt_dato21, txt_mt_dato22, txt_mt_dato23, txt_mt_dato24, txt_mt_dato25, txt_mt_dato26;
    private TextView txt_mt_titulo_activa2, txt_mt_titulo_reactiva2;
    private TextView dato1, dato2, dato3, dato4, dato5, dato6, dato7, dato8, dato9, dato10, dato11, dato12, dato13, dato14, dato15, dato16;
    private TextView titulo1, titulo2, titulo3, txt_bloqueo, lbl_iva, lbl_asterisco, lbl_atencion;
    private TextView mensajeTitulo, lblLecturaAnteriorDato, lbl_FechaUltimaLecturaDato , lbl_DiasConsumoUltimaLecturaDato,
    lblNumeroAparato, lblUltimaLecturaActivaDato, lblMarcaMedidor, lblConsumoMinimoDato, lblUltimaLecturaReactivaDato, lbl_anomalo,
    lblUltimaLecturaPotenciaDato;
    private TextView verVideo;
    private ImageView img_ayudaConsumoEstimado, img_ayudaConsumoEstimadoMT;
    private GridLayout grlHabilitado, grlNoHabilitado, grlVideo;
    private Button calcular, aportarLectura, btn_capturar;
    private TextInputLayout til_lectura, til_lecturaEnergiaActiva, til_lecturaEnergiaReactiva, til_lecturaEnergiaPotencia;
    private EditText lectura, txt_lecturaEnergiaActiva, txt_lecturaEnergiaReactiva, txt_lecturaEnergiaPotencia;
    private LinearLayout linear_anomalia;
    private LinearLayout lil4, lil5, lil_marcaNumero, lil_entradaLecturas, lil_lecturaBT, lil_lecturaMT,
            lilDatosMT, lilResultadoConsumoBT, lilResultadoConsumoMT;
    private Toolbar toolbar;

    /**
     * Snapshots of the readings taken when a calculation result arrived; tieneCamposModificados
     * compares the current field text against them, so a reading can only be submitted while it
     * still matches what was calculated. Being static, they outlive this fragment instance and
     * survive recreation.
     */
    public static String lecuraLock= "";
    public static String lecuraActivaLock= "";
    public static String lecuraReactivaLock= "";
    public static String lecuraPotenciaLock= "";
    /**
     * Set to null when the snapshot's facturaDatos prints as "{}"; otherwise situacionActual reads
     * otrosImportes.deudaTotal from it into montoDeuda, but only when tieneDeuda is true.
     */
    public static JSONObject facturaDatos = null;
    /**
     * Previous-reading data from the snapshot, or null when its key is null or absent; the MT
     * setup in situacionActual dereferences it without a null check.
     */
    public static JSONObject calculoConsumo = null;
    /**
     * A null value makes situacionActual show the blocked panel with a fixed message instead of
     * the entry form.
     */
    public static JSONObject habilitarAporteLectura = null;
    private WebView webView;
    /**
     * One dialog shared by CalculoTask and LecturaAportadaTask: each caller creates and shows it
     * right before execute, and the task's onPostExecute dismisses it. It is non-cancelable, so it
     * blocks further taps while a request runs.
     */
    static public ProgressDialog progressDialogLectura;
    public static boolean subioArchivo = false;
    /**
     * Request code passed to ActivityCompat.requestPermissions in pedirPermiso; the grant result
     * is delivered to the host activity's callback.
     */
    public static final int WRITE_STORAGE_REQUEST = 1;
    public static final int CAMERA_PIC_REQUEST = 1111;
    static public ImageView img_captura;

    String montoDeuda;
    private Button abrir;
    /**
     * Starts empty and is assigned only in validarLectura; every BT/MT branch in mostrarCampos,
     * ocultarCampos, limpiarEntradas, tieneCamposModificados and both tasks reads it, so until a
     * calculation has been attempted those methods match neither type.
     */
    String tipoTension = "";
    boolean tieneDeuda;
    boolean tieneNis;
    String nombre;
    String apellido;
    /**
     * Server flag copied in calculoResultado: the literal text "null" (compared ignoring case)
     * marks a normal reading, and any other value, including this initial empty string, sends the
     * aportar button to the camera when no image file name is recorded.
     */
    public static String lecturaAnomala = "";
    /**
     * frameVideo is the HTML page holding the embed iframe; it is rebuilt from the current videoId
     * in onCreateView and again in mostrarVideo.
     */
    String tieneVideo, frameVideo;
    String video;
    String iva;
    String asterisco;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public LecturaAportadaFragment() {
    }

    /**
     * Binds views and listeners, applies the account snapshot through situacionActual, loads the
     * embedded video, and shows the one-time warning when the shared flag asks for it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_lectura_aportada, container, false);

        // Shown in lbl_iva right away and again after each successful calculation.
        iva = "El importe calculado no contiene IVA, " +
                "alumbrado público ni otros cargos. Se facturará obligatoriamente un mínimo" +
                " de kWh mensuales según carga contratada.";

        // Contains a <br>, so it is always passed through Html.fromHtml before being set on
        // lbl_asterisco.
        asterisco = "* Resultado de diferencia de lectura multiplicado por la constante y el coeficiente de pérdida<br>** 4% del costo de la energía activa por cada centésimo por debajo del factor de potencia 0,92";

        til_lectura = rootView.findViewById(R.id.til_lectura);

        til_lecturaEnergiaActiva = rootView.findViewById(R.id.til_lecturaEnergiaActiva);
        til_lecturaEnergiaReactiva = rootView.findViewById(R.id.til_lecturaEnergiaReactiva);
        til_lecturaEnergiaPotencia = rootView.findViewById(R.id.til_lecturaEnergiaPotencia);

        lectura = rootView.findViewById(R.id.txt_lectura_actual);
        txt_lecturaEnergiaActiva = rootView.findViewById(R.id.txt_lecturaEnergiaActiva);
        txt_lecturaEnergiaReactiva = rootView.findViewById(R.id.txt_lecturaEnergiaReactiva);
        txt_lecturaEnergiaPotencia = rootView.findViewById(R.id.txt_lecturaEnergiaPotencia);

        calcular = rootView.findViewById(R.id.btn_calcular);
        abrir = rootView.findViewById(R.id.btn_abrir);
        dato1 = rootView.findViewById(R.id.dato1);
        dato2 = rootView.findViewById(R.id.dato2);
        dato3 = rootView.findViewById(R.id.dato3);
        dato4 = rootView.findViewById(R.id.dato4);
        dato5 = rootView.findViewById(R.id.dato5);
        dato6 = rootView.findViewById(R.id.dato6);
        dato7 = rootView.findViewById(R.id.dato7);
        dato8 = rootView.findViewById(R.id.dato8);

        img_ayudaConsumoEstimado = rootView.findViewById(R.id.img_ayudaConsumoEstimado);
        img_ayudaConsumoEstimadoMT = rootView.findViewById(R.id.img_ayudaConsumoEstimadoMT);

        dato9 = rootView.findViewById(R.id.dato9);
        dato10 = rootView.findViewById(R.id.dato10);
        dato11 = rootView.findViewById(R.id.dato11);
        dato12 = rootView.findViewById(R.id.dato12);
        dato13 = rootView.findViewById(R.id.dato13);
        dato14 = rootView.findViewById(R.id.dato14);

        dato15 = rootView.findViewById(R.id.dato15);
        dato16 = rootView.findViewById(R.id.dato16);
        txt_mt_dato1 = rootView.findViewById(R.id.txt_mt_dato1);
        txt_mt_dato2 = rootView.findViewById(R.id.txt_mt_dato2);


        txt_mt_dato4 = rootView.findViewById(R.id.txt_mt_dato4);
        txt_mt_dato5 = rootView.findViewById(R.id.txt_mt_dato5);
        txt_mt_dato7 = rootView.findViewById(R.id.txt_mt_dato7);
        txt_mt_dato8 = rootView.findViewById(R.id.txt_mt_dato8);
        txt_mt_dato9 = rootView.findViewById(R.id.txt_mt_dato9);

        txt_mt_dato10 = rootView.findViewById(R.id.txt_mt_dato10);
        txt_mt_dato11 = rootView.findViewById(R.id.txt_mt_dato11);

        txt_mt_dato12 = rootView.findViewById(R.id.txt_mt_dato12);

        // The same estimated-consumption explanation is wired to three views (this MT image,
        // txt_mt_dato12 and img_ayudaConsumoEstimado); editing the text means changing all three
        // copies.
        img_ayudaConsumoEstimadoMT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JeDroid.mostrarDialogInfo(getActivity(),"Consumo Estimado", "Es cuando el consumo (kWh) del" +
                        " mes es calculado considerando el promedio de consumo " +
                        "de meses anteriores. Principalmente se da " +
                        "ante la ausencia de lectura real del medidor o por " +
                        "error en la toma de lectura. La facturación " +
                        "estimada se realiza de manera a evitar que se " +
                        "acumulen consumos que ocasionen que el cliente tenga " +
                        "que pagar el consumo de 2 meses. <br>El consumo estimado " +
                        "es siempre descontado en las facturaciones siguientes una vez " +
                        "regularizada la lectura real.");

            }
        });



        txt_mt_dato13 = rootView.findViewById(R.id.txt_mt_dato13);
        txt_mt_dato14 = rootView.findViewById(R.id.txt_mt_dato14);
        txt_mt_dato15 = rootView.findViewById(R.id.txt_mt_dato15);
        txt_mt_dato16 = rootView.findViewById(R.id.txt_mt_dato16);
        txt_mt_dato17 = rootView.findViewById(R.id.txt_mt_dato17);
        txt_mt_dato18 = rootView.findViewById(R.id.txt_mt_dato18);
        txt_mt_dato19 = rootView.findViewById(R.id.txt_mt_dato19);
        txt_mt_dato20 = rootView.findViewById(R.id.txt_mt_dato20);
        txt_mt_dato21 = rootView.findViewById(R.id.txt_mt_dato21);
        txt_mt_dato22 = rootView.findViewById(R.id.txt_mt_dato22);
        txt_mt_dato23 = rootView.findViewById(R.id.txt_mt_dato23);
        txt_mt_dato24 = rootView.findViewById(R.id.txt_mt_dato24);
        txt_mt_dato25 = rootView.findViewById(R.id.txt_mt_dato25);
        txt_mt_dato26 = rootView.findViewById(R.id.txt_mt_dato26);


        // txt_mt_dato12 is both a result cell and a help link: calculoResultado writes "Consumo
        // Estimado" into it only when the MT result has an estimate, and hides it otherwise.
        txt_mt_dato12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JeDroid.mostrarDialogInfo(getActivity(),"Consumo Estimado", "Es cuando el consumo (kWh) del" +
                        " mes es calculado considerando el promedio de consumo " +
                        "de meses anteriores. Principalmente se da " +
                        "ante la ausencia de lectura real del medidor o por " +
                        "error en la toma de lectura. La facturación " +
                        "estimada se realiza de manera a evitar que se " +
                        "acumulen consumos que ocasionen que el cliente tenga " +
                        "que pagar el consumo de 2 meses. <br>El consumo estimado " +
                        "es siempre descontado en las facturaciones siguientes una vez " +
                        "regularizada la lectura real.");

            }
        });

        txt_mt_titulo_activa2 = rootView.findViewById(R.id.txt_mt_titulo_activa2);
        txt_mt_titulo_reactiva2 = rootView.findViewById(R.id.txt_mt_titulo_reactiva2);
        // Html.fromHtml turns the <br> into a line break so each column header sits on two lines
        // above its unit.
        txt_mt_titulo_activa2.setText(Html.fromHtml("Activa <br> (kWh)"));
        txt_mt_titulo_reactiva2.setText(Html.fromHtml("Reactiva  <br> (kVARh)"));

        lbl_iva = rootView.findViewById(R.id.lbl_iva);
        lbl_iva.setText(iva);
        lbl_atencion = rootView.findViewById(R.id.lbl_atencion);
        lbl_asterisco = rootView.findViewById(R.id.lbl_asterisco);

        titulo1 = rootView.findViewById(R.id.titulo1);
        titulo2 = rootView.findViewById(R.id.titulo2);
        titulo3 = rootView.findViewById(R.id.titulo3);

        aportarLectura = rootView.findViewById(R.id.btn_aportar_Lectura);
        // Hidden until a calculation with tieneLectura true, or mostrarCampos, makes it visible
        // again.
        aportarLectura.setVisibility(View.GONE);
        lblLecturaAnteriorDato = rootView.findViewById(R.id.lblLecturaAnteriorDato);
        lbl_FechaUltimaLecturaDato = rootView.findViewById(R.id.lbl_FechaUltimaLecturaDato);
        lbl_DiasConsumoUltimaLecturaDato = rootView.findViewById(R.id.lbl_DiasConsumoUltimaLecturaDato);

        lil4 = rootView.findViewById(R.id.lil_4);
        lil5 = rootView.findViewById(R.id.lil_5);
        linear_anomalia = rootView.findViewById(R.id.linear_anomalia);
        lil_lecturaBT = rootView.findViewById(R.id.lil_lecturaBT);
        lil_lecturaMT = rootView.findViewById(R.id.lil_lecturaMT);

        lilDatosMT = rootView.findViewById(R.id.lilDatosMT);
        lilResultadoConsumoBT = rootView.findViewById(R.id.lilResultadoConsumoBT);
        lilResultadoConsumoMT = rootView.findViewById(R.id.lilResultadoConsumoMT);
        lil_marcaNumero = rootView.findViewById(R.id.lil_marcaNumero);
        lil_entradaLecturas = rootView.findViewById(R.id.lil_entradaLecturas);

        grlHabilitado = rootView.findViewById(R.id.grl_habilitado);
        grlNoHabilitado = rootView.findViewById(R.id.grl_no_habilitado);

        grlVideo = rootView.findViewById(R.id.grl_video);
        grlVideo.setVisibility(View.GONE);

        txt_bloqueo = rootView.findViewById(R.id.txt_bloqueo);
        mensajeTitulo = rootView.findViewById(R.id.mensajeTiulo);
        lbl_anomalo = rootView.findViewById(R.id.lbl_anomalo);

        btn_capturar = rootView.findViewById(R.id.btn_capturar);
        img_captura = rootView.findViewById(R.id.img_captura);

        img_captura = CamaraActivity.mImage;

        lblMarcaMedidor = rootView.findViewById(R.id.lblMarcaMedidor);
        lblNumeroAparato = rootView.findViewById(R.id.lblNumeroAparato);
        lblUltimaLecturaActivaDato = rootView.findViewById(R.id.lblUltimaLecturaActivaDato);
        lblUltimaLecturaReactivaDato = rootView.findViewById(R.id.lblUltimaLecturaReactivaDato);
        lblUltimaLecturaPotenciaDato = rootView.findViewById(R.id.lblUltimaLecturaPotenciaDato);
        lblConsumoMinimoDato = rootView.findViewById(R.id.lblConsumoMinimoDato);
        verVideo = rootView.findViewById(R.id.verVideo);


        // Opens the photo flow on demand, independent of whether the last calculation flagged the
        // reading as anomalous.
        btn_capturar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // From API 23 storage permission is granted at run time, so it goes through
                    // pedirPermiso; on older versions the manifest grant applies and the camera
                    // activity starts directly.
                    if(Build.VERSION.SDK_INT >= 23) {
                        pedirPermiso();
                    } else {
                        Intent i = new Intent(getActivity(), CamaraActivity.class);
                        startActivity(i);
                    }

            }
        });

        img_ayudaConsumoEstimado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JeDroid.mostrarDialogInfo(getActivity(),"Consumo Estimado", "Es cuando el consumo (kWh) del" +
                        " mes es calculado considerando el promedio de consumo " +
                        "de meses anteriores. Principalmente se da " +
                        "ante la ausencia de lectura real del medidor o por " +
                        "error en la toma de lectura. La facturación " +
                        "estimada se realiza de manera a evitar que se " +
                        "acumulen consumos que ocasionen que el cliente tenga " +
                        "que pagar el consumo de 2 meses. <br>El consumo estimado " +
                        "es siempre descontado en las facturaciones siguientes una vez " +
                        "regularizada la lectura real.");

            }
        });


        // Enter only closes the soft keyboard and returns true to consume the key; it does not
        // trigger a calculation. getCurrentFocus can return null, and the resulting exception is
        // swallowed.
        lectura.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception ignore) {}

                    return true;
                }
                return false;
            }
        });


        // Submission is guarded in two steps: readings changed since the last calculation block
        // it, then an anomalous reading without a recorded photo goes to the camera instead of the
        // upload.
        aportarLectura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // tieneCamposModificados shows the field error and moves focus itself; this branch
                // only stops the submission.
                if(!tieneCamposModificados()) {

                    // A photo is required exactly when no image file name is recorded and the
                    // server flag is not "null". Example: nombreArchivoImagen "" with
                    // lecturaAnomala "null" submits without a photo, while the same empty name
                    // with any other flag text opens CamaraActivity.
                    if(CamaraActivity.nombreArchivoImagen.compareToIgnoreCase("") == 0 && lecturaAnomala.compareToIgnoreCase("null") !=
                            0) {

                        if(Build.VERSION.SDK_INT >= 23) {
                            pedirPermiso();
                        } else {
                            Intent i = new Intent(getActivity(), CamaraActivity.class);
                            startActivity(i);
                        }

                    } else {

                        // The upload task reads the current field text and
                        // CamaraActivity.nombreArchivoImagen itself; nothing is passed to it.
                        lecturaAportada();
                    }
                }
            }
        });

        calcular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                calcular(view);

            }
        });

        // Opens the video outside the app, using the YouTube app when present and the browser
        // otherwise.
        abrir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchYoutubeVideo(videoId);
            }
        });


        webView = (WebView) rootView.findViewById(R.id.webView);

        // Must run before frameVideo is built below, because it is where videoId gets its value;
        // it also decides which panels are visible.
        situacionActual();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load navigations itself instead of handing them
                // to another app.
                return false;
            }
        });

        // JavaScript is switched on so the embedded iframe player can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);


        // The id is concatenated into the iframe src; an empty videoId yields an embed address
        // with no id.
        frameVideo =
                "<html><body>" +
                        "<iframe width=\"100%\" height=\"315\" " +
                        "src=\"https://www.youtube.com/embed/" + videoId + "\" " +
                        "frameborder=\"0\" allowfullscreen></iframe>" +
                        "</body></html>";

        webView.loadData(frameVideo, "text/html", "utf-8");
        // 0x00000000 is fully transparent ARGB, so the layout background shows around the player.
        webView.setBackgroundColor(0x00000000);

        ocultarCampos();

        // Closes any keyboard left open from a previous screen; a null current focus throws and is
        // ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ignore) {}


        // The flag lives in MiCuentaActivityV2 and is cleared by the dialog's only button, so once
        // accepted the warning is not shown again while that flag stays false.
        if(MiCuentaActivityV2.mostrarAdvertenciaLecturaAportado) {
            mostarAdvertencia();
        }

        verVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarVideo();
            }
        });

        return rootView;
    }

    /**
     * Non-cancelable dialog with a custom title layout: the only way out is the single positive
     * button, which records that the instructions were accepted.
     */
    private void mostarAdvertencia() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitle  = inflater.inflate(R.layout.dialog_custom_advertencia, null);
        new AlertDialog.Builder(getActivity())
                .setCustomTitle(customTitle)
                .setCancelable(false)
                .setPositiveButton("Comprendo las instrucciones y deseo realizar la lectura.", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Clearing the shared flag is what keeps onCreateView from showing this
                        // warning again when the fragment is recreated.
                        MiCuentaActivityV2.mostrarAdvertenciaLecturaAportado = false;
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Entry point for the calcular button: validate, check connectivity, show the shared progress
     * dialog, then start CalculoTask with the readings for the current tipoTension.
     */
    public void calcular(View view) {

        try {

            // validarLectura also loads tipoTension from the snapshot, so it has to run before the
            // BT/MT choice just below.
            if(validarLectura()) {

                if (!JeDroid.isNetworkEnabled(view.getContext())) {
                    Toast.makeText(view.getContext(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                } else {
                    // Created here rather than in onCreateView because CalculoTask.onPostExecute
                    // dismisses this static reference when the request returns.
                    progressDialogLectura = new ProgressDialog(view.getContext());
                    progressDialogLectura.setMessage("Calculando Consumo...");
                    progressDialogLectura.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialogLectura.setCancelable(false);
                    progressDialogLectura.setCanceledOnTouchOutside(false);
                    progressDialogLectura.show();
                    // Parameter order matters to CalculoTask: idNis first, then the single BT
                    // reading, or for MT the active, reactive and power readings in that order.
                    if(tipoTension.compareToIgnoreCase("BT") == 0) {
                        //CALCULO PARA BAJA TENSION
                        CalculoTask calculoTask = new CalculoTask();
                        calculoTask.execute(MiCuentaActivityV2.idNis, lectura.getText().toString());
                    } else {
                        CalculoTask calculoTask = new CalculoTask();
                        calculoTask.execute(MiCuentaActivityV2.idNis, txt_lecturaEnergiaActiva.getText().toString(), txt_lecturaEnergiaReactiva.getText().toString(), txt_lecturaEnergiaPotencia.getText().toString());
                    }
                }
            }
        } catch (Exception ex) {
            // System.nanoTime serves as a correlation code that ties this log line to one failure.
            String codSeg = String.valueOf(System.nanoTime());
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg[" + codSeg + "] Mensaje: " + ex.getMessage(), ex);
        }
    }

    /**
     * Consumes the raw JSON from CalculoTask: on a server error it resets the result area and
     * keeps the input open; otherwise it fills the BT or the MT grid and stores the entered
     * readings as the new lock snapshot that tieneCamposModificados checks.
     */
    private void calculoResultado(String resultado) {
        String codSeg = null;

        try {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception ignore) {}

            // These stay empty unless the BT result has tieneLectura true; the Integer.parseInt of
            // consumoEstimado further down depends on them being filled.
            String leturaAnterior = "";
            String consumoBT = "";
            String montoBT = "";
            String tarifaBt = "";
            String consumoEstimado = "";
            String consumoFinal = "";

            System.out.println("resultado onPostExecute" + resultado);
            try {
                JSONObject jsonResultado = new JSONObject(resultado);

                // The "error" value is compared as text, so a JSON boolean true and the string
                // "TRUE" both take this branch.
                if(jsonResultado.getString("error").toString().trim().compareToIgnoreCase("true") == 0) {
                    // Brackets and quotes become spaces so a JSON array prints as plain text; e.g.
                    // ["A","B"] becomes "  A , B  ".
                    Toast.makeText(getActivity(), jsonResultado.getString("errorValList").replace('[', ' ').replace(']', ' ').replace('"', ' '), Toast.LENGTH_LONG).show();
                    ocultarCampos();

                    lilResultadoConsumoBT.setVisibility(View.GONE);
                    lilResultadoConsumoMT.setVisibility(View.GONE);
                    lbl_iva.setVisibility(View.GONE);
                    lbl_atencion.setVisibility(View.GONE);

                    // After a failed calculation the entry form stays visible so the user can
                    // correct the reading and retry.
                    grlHabilitado.setVisibility(View.VISIBLE);
                    lil_entradaLecturas.setVisibility(View.VISIBLE);

                } else {
                    // Shows the BT or MT result views before they are filled below.
                    mostrarCampos();

                    JSONObject jsonObjectResultado = jsonResultado.getJSONObject("resultado");

                    if(tipoTension.compareToIgnoreCase("BT") == 0) {
                        lilResultadoConsumoBT.setVisibility(View.VISIBLE);
                        lilResultadoConsumoMT.setVisibility(View.GONE);
                        lbl_asterisco.setVisibility(View.VISIBLE);
                        lbl_asterisco.setText(Html.fromHtml(asterisco));

                        // The amounts, labels and the aportar button appear only when the server
                        // reports a reading; otherwise the grid below is filled from the empty
                        // locals.
                        if(jsonObjectResultado.getBoolean("tieneLectura")){

                            String cantidadDias = jsonObjectResultado.getString("cantidadDias");
                            leturaAnterior  = jsonObjectResultado.getString("leturaAnterior");

                            consumoBT=jsonObjectResultado.getString("consumo");
                            montoBT=jsonObjectResultado.getString("monto");
                            tarifaBt = jsonObjectResultado.getString("tarifa");

                            String fechaUltimaLectura = jsonObjectResultado.getString("ultimaFechaLectura");
                            consumoEstimado = jsonObjectResultado.getString("consumoEstimado");
                            consumoFinal = jsonObjectResultado.getString("consumoFinal");

                            String img_grafico = MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment.getString("url");

                            // Overwrites the static flag that the aportar button checks, so each
                            // calculation decides afresh whether a photo is required.
                            lecturaAnomala = jsonObjectResultado.getString("lecturaAnomala");

                            lbl_iva.setText(iva);
                            lbl_iva.setVisibility(View.VISIBLE);
                            lbl_atencion.setText(Html.fromHtml("<strong> ATENCIÓN: </strong> La lectura ingresada es de exclusiva responsabilidad del cliente. " +
                                    "Una vez confirmada la lectura, ésta ya no puede ser modificada por este medio."));
                            lbl_atencion.setVisibility(View.VISIBLE);
                            aportarLectura.setVisibility(View.VISIBLE);

                        }



                        // The server text is shown verbatim with a request for a photo; "null"
                        // means a normal reading.
                        if(lecturaAnomala.compareToIgnoreCase("null") != 0){
                            lbl_anomalo.setText(lecturaAnomala + " Favor adjuntar Fotografía para confirmar su lectura.");
                            linear_anomalia.setVisibility(View.VISIBLE);


                        }
                        else{


                            linear_anomalia.setVisibility(View.GONE);
                            // Drops the reference to any previously captured photo file once the
                            // reading is no longer anomalous.
                            CamaraActivity.file = null;
                        }


                        dato1.setText(puntos(lectura.getText().toString()));
                        dato2.setText("Lectura Actual");
                        dato3.setText(Html.fromHtml(""+ puntos(leturaAnterior)));
                        dato4.setText("Lectura Anterior");

                        // An estimate above zero adds the partial and estimated rows. Example:
                        // consumo 350 and consumoEstimado 50 show 350 as partial, 50 as estimated
                        // and consumoFinal on the final row; with 0 the two rows and the help icon
                        // are hidden and only the difference is shown.
                        if(Integer.parseInt(consumoEstimado) > 0) {
                            dato5.setText(puntos(consumoBT));
                            dato6.setText(Html.fromHtml(" <b> Consumo Parcial kWh</b>  (Lectura Actual menos Lectura Anterior)"));
                            lil4.setVisibility(View.VISIBLE);
                            lil5.setVisibility(View.VISIBLE);
                            dato7.setText(Html.fromHtml(""+puntos(consumoEstimado)));
                            dato8.setText("Consumo Estimado kWh");
                            img_ayudaConsumoEstimado.setVisibility(View.VISIBLE);
                            dato9.setText(puntos(consumoFinal));
                            dato10.setText(Html.fromHtml("<strong>Consumo kWh</strong> (Consumo Parcial menos Consumo Estimado)"));
                        } else {
                            dato5.setText(puntos(consumoBT));
                            dato6.setText(Html.fromHtml(" <strong>Lectura Actual menos Lectura Anterior</strong>"));
                            lil4.setVisibility(View.GONE);
                            lil5.setVisibility(View.GONE);
                            img_ayudaConsumoEstimado.setVisibility(View.GONE);
                        }


                        // consumoFinal is repeated here as the consumption that the tariff
                        // multiplies into the amount on dato15.
                        dato11.setText(puntos(consumoFinal));
                        dato12.setText("Consumo kWh");
                        dato13.setText(Html.fromHtml("" + decimal(tarifaBt) ));
                        dato14.setText("Tarifa Gs.");

                        dato15.setText(puntos(montoBT));
                        dato16.setText(Html.fromHtml(" <b> Importe Gs. </b> (Consumo multiplicado por Tarifa)"));

                        // Scrolls the submit button into view and brings up the keyboard setting
                        // through requestFocus.
                        requestFocus(aportarLectura);

                        // Snapshot of the calculated reading; editing the field afterwards makes
                        // tieneCamposModificados block submission until the user recalculates.
                        lecuraLock = lectura.getText().toString();
                        Log.d(TAG, "calculoResultado: " + lecuraLock);
                    } else {

                        // The MT snapshots are stored before the tieneLectura check, so they are
                        // updated even when the server returns no reading.
                        lecuraActivaLock = txt_lecturaEnergiaActiva.getText().toString();
                        lecuraReactivaLock = txt_lecturaEnergiaReactiva.getText().toString();
                        lecuraPotenciaLock = txt_lecturaEnergiaPotencia.getText().toString();


                        if(jsonObjectResultado.getBoolean("tieneLectura")) {

                            // NumberFormat uses the device's default locale to parse these, and
                            // only their integer parts are compared against zero below.
                            Number tempConsumoEstimadoActiva = NumberFormat.getInstance().parse(jsonObjectResultado.getString("consumoEstimadoActiva"));
                            Number tempConsumoEstimadoReactiva = NumberFormat.getInstance().parse(jsonObjectResultado.getString("consumoEstimadoReactiva"));


                            String cantidadDias = jsonObjectResultado.getString("cantidadDias");

                            String fechaUltimaLectura = jsonObjectResultado.getString("ultimaFechaLectura");

                            String img_grafico = MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment.getString("url");

                            lecturaAnomala = jsonObjectResultado.getString("lecturaAnomala");


                            lbl_iva.setText(iva);
                            lbl_iva.setVisibility(View.VISIBLE);
                            lbl_atencion.setText(Html.fromHtml("<strong> ATENCIÓN: </strong> La lectura ingresada es de exclusiva responsabilidad del cliente. " +
                                    "Una vez confirmada la lectura, ésta ya no puede ser modificada por este medio."));
                            lbl_atencion.setVisibility(View.VISIBLE);



                            // An estimate on either energy adds the estimated and final rows.
                            // Example: estimates "0" and "120" still take this branch, because the
                            // reactive value is above zero.
                            if (tempConsumoEstimadoActiva.intValue() > 0 || tempConsumoEstimadoReactiva.intValue() > 0) {

                                img_ayudaConsumoEstimadoMT.setVisibility(View.VISIBLE);

                                txt_mt_dato10.setText(puntos(jsonObjectResultado.getString("consumoEstimadoActiva")));
                                txt_mt_dato11.setText(puntos(jsonObjectResultado.getString("consumoEstimadoReactiva")));

                                txt_mt_dato12.setText(Html.fromHtml("Consumo Estimado"));

                                txt_mt_dato13.setText(puntos(jsonObjectResultado.getString("consumoFinalActiva")) + "*");
                                txt_mt_dato14.setText(puntos(jsonObjectResultado.getString("consumoFinalReactiva")));

                                txt_mt_dato16.setText(puntos(jsonObjectResultado.getString("consumoXcteXperdidaActiva")));
                                txt_mt_dato17.setText(puntos(jsonObjectResultado.getString("consumoXcteXperdidaReactiva")));
                                txt_mt_dato18.setText("Consumo Resultante");

                                txt_mt_dato19.setText(puntos(jsonObjectResultado.getString("tarifaActiva")));
                                txt_mt_dato20.setText("**");
                                txt_mt_dato21.setText("Tarifa Gs.");

                                txt_mt_dato22.setText(puntos(jsonObjectResultado.getString("montoActiva")));
                                txt_mt_dato23.setText(puntos(jsonObjectResultado.getString("montoReactiva")));
                                txt_mt_dato24.setText(Html.fromHtml("<strong>Importe Gs.</strong> (Consumo multiplicado por Tarifa)"));

                                txt_mt_dato25.setText(puntos(jsonObjectResultado.getString("montoTotal")));
                                txt_mt_dato26.setText(Html.fromHtml("<strong>Importe Parcial Gs.</strong> (Monto Activa más Monto Reactiva)"));



                            } else {
                                img_ayudaConsumoEstimadoMT.setVisibility(View.GONE);
                                txt_mt_dato10.setVisibility(View.GONE);
                                txt_mt_dato11.setVisibility(View.GONE);
                                txt_mt_dato12.setVisibility(View.GONE);

                                // Without an estimate, the same
                                // consumption-times-constant-times-loss values fill both the 13–15
                                // and the 16–18 rows, and the asterisk marks the active value
                                // described by lbl_asterisco.
                                txt_mt_dato13.setText(puntos(jsonObjectResultado.getString("consumoXcteXperdidaActiva")) + "*");
                                txt_mt_dato14.setText(puntos(jsonObjectResultado.getString("consumoXcteXperdidaReactiva")));
                                txt_mt_dato15.setText("Consumo Resultante");

                                txt_mt_dato16.setText(puntos(jsonObjectResultado.getString("consumoXcteXperdidaActiva")));
                                txt_mt_dato17.setText(puntos(jsonObjectResultado.getString("consumoXcteXperdidaReactiva")));
                                txt_mt_dato18.setText("Consumo Resultante");

                                txt_mt_dato19.setText(puntos(jsonObjectResultado.getString("tarifaActiva")));
                                txt_mt_dato20.setText("**");
                                txt_mt_dato21.setText("Tarifa Gs.");

                                txt_mt_dato22.setText(puntos(jsonObjectResultado.getString("montoActiva")));
                                txt_mt_dato23.setText(puntos(jsonObjectResultado.getString("montoReactiva")));
                                txt_mt_dato24.setText(Html.fromHtml("<strong>Importe Gs.</strong> (Consumo multiplicado por Tarifa)"));

                                txt_mt_dato25.setText(puntos(jsonObjectResultado.getString("montoTotal")));
                                txt_mt_dato26.setText(Html.fromHtml("<strong>Importe Parcial Gs.</strong> (Monto Activa más Monto Reactiva)"));

                            }

                            lbl_asterisco.setText(Html.fromHtml(asterisco));
                            lbl_asterisco.setVisibility(View.VISIBLE);
                        }



                        // Same anomaly handling as in the BT branch, driven by the lecturaAnomala
                        // value set above.
                        if(lecturaAnomala.compareToIgnoreCase("null") != 0){
                            lbl_anomalo.setText(lecturaAnomala + " Favor adjuntar Fotografía para confirmar su lectura.");
                            linear_anomalia.setVisibility(View.VISIBLE);

                        }
                        else{
                            linear_anomalia.setVisibility(View.GONE);
                            CamaraActivity.file = null;
                        }

                        lilResultadoConsumoBT.setVisibility(View.GONE);
                        lilResultadoConsumoMT.setVisibility(View.VISIBLE);

                        // Current readings are echoed back grouped with puntos; the previous
                        // readings come from the labels situacionActual filled.
                        txt_mt_dato1.setText(puntos(txt_lecturaEnergiaActiva.getText().toString()));
                        txt_mt_dato2.setText(puntos(txt_lecturaEnergiaReactiva.getText().toString()));


                        // Copied from the already formatted labels, so they are not passed through
                        // puntos again.
                        txt_mt_dato4.setText(lblUltimaLecturaActivaDato.getText());
                        txt_mt_dato5.setText(lblUltimaLecturaReactivaDato.getText());

                        txt_mt_dato7.setText(puntos(jsonObjectResultado.getString("consumoActiva")));
                        txt_mt_dato8.setText(puntos(jsonObjectResultado.getString("consumoReactiva")));
                        txt_mt_dato9.setText(Html.fromHtml("Lectura Actual menos Lectura Anterior"));



                        // Replaces the tariff text written above with the summed amounts, e.g.
                        // montoActiva 150000 plus montoReactiva 30000 shows "180.000"; both values
                        // must be plain integer strings or parseInt throws into the catch.
                        txt_mt_dato19.setText(puntos(String.valueOf(Integer.parseInt(jsonObjectResultado.getString("montoActiva")) + Integer.parseInt(jsonObjectResultado.getString("montoReactiva")))));
                        txt_mt_dato20.setText(Html.fromHtml("<b> Importe Total Gs. </b> (Monto Activa más Monto Reactiva)"));

                        lecuraActivaLock = txt_lecturaEnergiaActiva.getText().toString();
                        lecuraReactivaLock = txt_lecturaEnergiaReactiva.getText().toString();
                        lecuraPotenciaLock= txt_lecturaEnergiaPotencia.getText().toString();
                    }
                }

            } catch (Exception ex) {
                // Parse failures and missing keys land here and are shown to the user in JeDroid's
                // error dialog.
                Log.d(TAG, "onPostExecute: " + ex);
                JeDroid.mostrarDialogErrorGrave(getActivity(), "Exception: " + ex.getMessage());
            }
        } catch (Exception ex) {
            // Reached only if something outside the inner try fails; it is logged with a nanoTime
            // correlation code.
            codSeg = String.valueOf(System.nanoTime());
            Log.d(TAG, "ERROR en proceso de resultado. CodSeg[" + codSeg + "] Mensaje: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns false at the first empty field after marking it with an error and focusing it;
     * fields that pass have their error cleared. An empty or unrecognised tipoTension skips every
     * check and returns true.
     */
    private boolean validarLectura() {

        // A failure to read the key is only logged, leaving tipoTension at its previous value.
        try {
            tipoTension = MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment.getString("tipoTension");
        } catch (Exception ex) {
            Log.d(TAG, "validarLectura: "  + ex);
        }

        if(tipoTension.length() > 0) {
            if(tipoTension.compareToIgnoreCase("BT") == 0) {

                if (lectura.getText().toString().trim().isEmpty()) {
                    til_lectura.setError(getString(R.string.err_msg_name));
                    requestFocus(lectura);
                    return false;
                } else {
                    til_lectura.setErrorEnabled(false);
                }

            } else if(tipoTension.compareToIgnoreCase("MT") == 0) {
                // MT fields are checked in order active, reactive, power; e.g. with active filled
                // and reactive empty, the error appears on reactive and power is not examined.
                if(txt_lecturaEnergiaActiva.getText().toString().trim().isEmpty()) {
                    til_lecturaEnergiaActiva.setError(getString(R.string.err_msg_name));
                    requestFocus(txt_lecturaEnergiaActiva);
                    return false;
                } else {
                    til_lecturaEnergiaActiva.setErrorEnabled(false);
                }

                if(txt_lecturaEnergiaReactiva.getText().toString().trim().isEmpty()) {
                    til_lecturaEnergiaReactiva.setError(getString(R.string.err_msg_name));
                    requestFocus(txt_lecturaEnergiaReactiva);
                    return false;
                } else {
                    til_lecturaEnergiaReactiva.setErrorEnabled(false);
                }

                if(txt_lecturaEnergiaPotencia.getText().toString().trim().isEmpty()) {
                    til_lecturaEnergiaPotencia.setError(getString(R.string.err_msg_name));
                    requestFocus(txt_lecturaEnergiaPotencia);
                    return false;
                } else {
                    til_lecturaEnergiaPotencia.setErrorEnabled(false);
                }
            }
        }

        return true;
    }

    /**
     * Reveals the result views for the current tipoTension; any other value changes nothing.
     */
    private void mostrarCampos() {
        if(tipoTension.compareToIgnoreCase("BT") == 0) {
            dato1.setVisibility(View.VISIBLE);
            dato2.setVisibility(View.VISIBLE);
            dato3.setVisibility(View.VISIBLE);
            dato4.setVisibility(View.VISIBLE);
            dato5.setVisibility(View.VISIBLE);
            dato6.setVisibility(View.VISIBLE);
            dato7.setVisibility(View.VISIBLE);
            dato8.setVisibility(View.VISIBLE);
            dato9.setVisibility(View.VISIBLE);
            dato10.setVisibility(View.VISIBLE);
            dato11.setVisibility(View.VISIBLE);
            dato12.setVisibility(View.VISIBLE);
            dato13.setVisibility(View.VISIBLE);
            dato14.setVisibility(View.VISIBLE);
            dato15.setVisibility(View.VISIBLE);
            dato16.setVisibility(View.VISIBLE);

            titulo1.setVisibility(View.VISIBLE);
            titulo2.setVisibility(View.VISIBLE);

            aportarLectura.setVisibility(View.VISIBLE);

            verVideo.setVisibility(View.VISIBLE);

        } else if(tipoTension.compareToIgnoreCase("MT") == 0) {
            lilDatosMT.setVisibility(View.VISIBLE);
            lil_lecturaMT.setVisibility(View.VISIBLE);
            aportarLectura.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the BT result views, the submit button, the anomaly notice and the video; for MT or an
     * empty tipoTension it does nothing.
     */
    private void ocultarCampos(){
        if(tipoTension.compareToIgnoreCase("BT") == 0) {
            dato1.setVisibility(View.GONE);
            dato2.setVisibility(View.GONE);
            dato3.setVisibility(View.GONE);
            dato4.setVisibility(View.GONE);
            dato5.setVisibility(View.GONE);
            dato6.setVisibility(View.GONE);
            dato7.setVisibility(View.GONE);
            dato8.setVisibility(View.GONE);
            img_ayudaConsumoEstimado.setVisibility(View.GONE);
            dato9.setVisibility(View.GONE);
            dato10.setVisibility(View.GONE);
            dato11.setVisibility(View.GONE);
            dato12.setVisibility(View.GONE);
            dato13.setVisibility(View.GONE);
            dato14.setVisibility(View.GONE);
            dato15.setVisibility(View.GONE);
            dato16.setVisibility(View.GONE);
            titulo1.setVisibility(View.GONE);
            titulo2.setVisibility(View.GONE);
            titulo3.setVisibility(View.GONE);
            aportarLectura.setVisibility(View.GONE);
            mensajeTitulo.setVisibility(View.GONE);
            linear_anomalia.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
        }

    }

    /**
     * Clears the BT input, its results and messages, or for MT the three readings and their entry
     * block, after a successful submission.
     */
    private void limpiarEntradas() {
        if(tipoTension.compareToIgnoreCase("BT") == 0) {
            lectura.setText("");
            lectura.setText("");
            dato1.setText("");
            dato2.setText("");
            dato3.setText("");
            dato4.setText("");
            dato5.setText("");
            dato6.setText("");
            dato7.setText("");
            dato8.setText("");
            dato9.setText("");
            dato10.setText("");
            dato11.setText("");
            dato12.setText("");
            dato13.setText("");
            dato14.setText("");
            dato15.setText("");
            dato16.setText("");
            txt_bloqueo.setText("");
            mensajeTitulo.setText("");
            lbl_anomalo.setText("");
        } else if(tipoTension.compareToIgnoreCase("MT") == 0) {
            txt_lecturaEnergiaActiva.setText("");
            txt_lecturaEnergiaReactiva.setText("");
            txt_lecturaEnergiaPotencia.setText("");
            lil_lecturaMT.setVisibility(View.GONE);
        }
    }

    /**
     * Groups digits for display with the es-PY pattern: text longer than three characters after
     * trimming is parsed as a whole number and reformatted, so "1234567" becomes "1.234.567";
     * shorter text such as "950" is returned unchanged, and input that does not parse as a long
     * throws to the caller.
     */
    private String puntos(String text) {

        String str = text;

        if(str.trim().length() > 3) {
            // The pattern fixes grouping in threes with no fraction digits; the es-PY locale
            // supplies the grouping symbol.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("es", "PY"));
            formatter.applyPattern("#,###,###,###");

            str = formatter.format(Long.parseLong(str.replace('.', ',')));
        }
        return str;
    }

    /**
     * Formats a decimal string such as "1234.5" with es-PY separators as "1.234,5", keeping at
     * most two fraction digits.
     */
    private String decimal(String text) {

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("es","PY"));
        formatter.applyPattern("#,###.##");

        // Double.parseDouble always reads '.' as the decimal mark whatever the locale; only the
        // output uses the es-PY symbols, and non-numeric text throws to the caller.
        return formatter.format(Double.parseDouble(text));
    }


    /**
     * Uploads the confirmed reading and optional photo in the background, then on success clears
     * the form and the camera state so the next submission starts fresh.
     */
    private class LecturaAportadaTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            // Stays null when the upload throws; onPostExecute then hands null to JeDroid's check.
            String resultadoInBack = null;
            try {

                // The task is started without parameters, so the reading text and image file name
                // are read from the fields at the moment it runs.
                if(tipoTension.compareToIgnoreCase("BT") == 0) {
                    // The photo is the file named by CamaraActivity.nombreArchivoImagen, which is
                    // empty when no photo was requested or taken.
                    resultadoInBack =  MiCuentaServicesClient.lecturaAportada(LoginActivityV2.token, MiCuentaActivityV2.idNis, LoginActivityV2.clientKey, lectura.getText().toString(), new File(CamaraActivity.nombreArchivoImagen));
                } else {
                    resultadoInBack =  MiCuentaServicesClient.lecturaAportadaMT(LoginActivityV2.token, MiCuentaActivityV2.idNis, LoginActivityV2.clientKey, txt_lecturaEnergiaActiva.getText().toString(), txt_lecturaEnergiaReactiva.getText().toString(), txt_lecturaEnergiaPotencia.getText().toString(), new File(CamaraActivity.nombreArchivoImagen));
                }

            } catch (final Exception ex) {
                // doInBackground runs off the UI thread, so the error dialog is posted to the main
                // looper; it is skipped if the fragment is no longer attached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if(getActivity() != null) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle("Error")
                                    .setMessage("Exception: " + ((ex == null) ? "" : ex.getMessage()))
                                    .setCancelable(false)
                                    .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                        // Both buttons only close the dialog; "Informar" sends
                                        // nothing.
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create();

                            alertDialog.show();
                        }
                    }
                });

                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " +  ex.getMessage(), ex);
            }
            return resultadoInBack;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // Dismissed before parsing so the spinner closes even if the response cannot be read.
            progressDialogLectura.dismiss();

            try {

                // The body is parsed only when JeDroid.verificarProcesarResultadoPost returns
                // null; any other return leaves the screen as it is.
                String jsonCabecera = JeDroid.verificarProcesarResultadoPost(getActivity(), resultado);

                if(jsonCabecera == null) {
                    JSONObject jsonResultado = new JSONObject(resultado);

                    // Only the text "false" (any case) counts as success; for example "true" or a
                    // missing value's replacement text both take the error branch.
                    boolean errorLectura = (jsonResultado.getString("error").compareToIgnoreCase("false") == 0) ? false : true;

                    if(errorLectura) {
                        // On error the only action is to read the "resultado" object; if it is
                        // missing, the throw goes to the catch below, which shows the exception
                        // dialog.
                        jsonResultado.getJSONObject("resultado");
                    } else {

                        // On success the server message is shown, the form is hidden and cleared,
                        // and the camera state is reset.
                        JeDroid.mostrarDialogCorrecto(getActivity(), jsonResultado.getString("mensaje"), "");
                        ocultarCampos();
                        limpiarEntradas();
                        // Resetting both the file and its name means an anomalous reading on the
                        // next calculation asks for a new photo.
                        CamaraActivity.file = null;
                        CamaraActivity.nombreArchivoImagen = "";
                    }
                }
            } catch (Exception ex) {
                if(getActivity() != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("Exception: " + ((ex == null) ? "" : ex.getMessage()))
                            .setCancelable(false)
                            .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create();

                    alertDialog.show();
                }

                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " +  ex.getMessage(), ex);
            }
        }
    }

    /**
     * Sends the reading to the open calculation service in the background and hands the raw
     * response to calculoResultado on the UI thread.
     */
    private class CalculoTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... parametros) {
            String resultadoInBack = null;

            try {
                if(tipoTension.compareToIgnoreCase("BT") == 0) {
                    // BT uses two parameters (idNis and reading); the MT call below needs the four
                    // calcular passes, or indexing them throws into the catch.
                    resultadoInBack = OpenServicesClient.suministroCalcularConsumo(parametros[0], parametros[1]);
                } else {
                    resultadoInBack = OpenServicesClient.suministroCalcularConsumoMT(parametros[0], parametros[1], parametros[2], parametros[3]);
                }

                System.out.println("resultadoInBack: " + resultadoInBack);
            } catch (Exception ex) {
                String codSeg = String.valueOf(System.nanoTime());
                Log.d(TAG, "ERROR en petición de task. CodSeg[" + codSeg + "] Mensaje: " + ex.getMessage(), ex);
            }

            // Null when the request threw, and passed to calculoResultado unchanged.
            return resultadoInBack;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
            // Dismisses the shared dialog before calculoResultado runs, so it closes on both
            // success and failure.
            progressDialogLectura.dismiss();
            calculoResultado(resultado);
        }
    }

    /**
     * Tries the YouTube app through the vnd.youtube scheme first and falls back to the web watch
     * page when no activity handles that intent.
     */
    public void watchYoutubeVideo(String id){
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));

        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            // This fallback is not guarded; if no browser handles it either, startActivity throws
            // to the caller.
            startActivity(webIntent);
        }
    }

    /**
     * Only when the view accepts focus does it force the soft keyboard visible and ask the parent
     * scroll containers to bring the view's whole rectangle on screen.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
        }
    }

    /**
     * Applies the account snapshot to the screen: the open or blocked entry panel, the BT or MT
     * input layout, meter details, previous-reading labels, debt and the demo video. Any missing
     * key throws into the final catch, which only logs, so the steps after the failing key are
     * skipped.
     */
    private void situacionActual(){

        try {

            JSONObject resultadoJsonArraySituacionActualFragment = MiCuentaActivityV2.resultadoJsonArraySituacionActualFragment;

            // org.json's isNull is true both for an explicit null and for an absent key, so either
            // case stores null here.
            if(!(resultadoJsonArraySituacionActualFragment.isNull("calculoConsumo"))){
                calculoConsumo = resultadoJsonArraySituacionActualFragment.getJSONObject("calculoConsumo");

            } else {
                calculoConsumo = null;
            }

            if(!(resultadoJsonArraySituacionActualFragment.isNull("habilitarAporteLectura"))){
                habilitarAporteLectura = resultadoJsonArraySituacionActualFragment.getJSONObject("habilitarAporteLectura");
            } else {
                habilitarAporteLectura = null;
            }

            if (habilitarAporteLectura != null) {
                lil_entradaLecturas.setVisibility(View.VISIBLE);


                // tieneVideo is set only inside this branch, and the video check near the end of
                // this method reads it.
                tieneVideo = resultadoJsonArraySituacionActualFragment.getString("tieneVideo").toString();


                String mensaje = habilitarAporteLectura.getString("mensaje");
                String mensajeHora = habilitarAporteLectura.getString("mensajeHora");

                String fechaDesde = null;
                if (!(habilitarAporteLectura.isNull("fechaDesde"))) {
                    fechaDesde = habilitarAporteLectura.getString("fechaDesde");
                }

                String fechaHasta = null;
                if (!(habilitarAporteLectura.isNull("fechaHasta"))) {
                    fechaHasta = habilitarAporteLectura.getString("fechaHasta");
                }

                String habilitado = null;
                if (!(habilitarAporteLectura.isNull("habilitado"))) {
                    habilitado = habilitarAporteLectura.getString("habilitado");
                }

                String habilitadoHora = null;
                if (!(habilitarAporteLectura.isNull("habilitadoHora"))) {
                    habilitadoHora = habilitarAporteLectura.getString("habilitadoHora");
                }

                // A missing or null flag counts as "N", so an incomplete response keeps reading
                // entry blocked.
                if (habilitado == null) {
                    habilitado = "N";
                }

                if (habilitadoHora == null) {
                    habilitadoHora = "N";
                }

                // Entry is blocked when either flag is "N"; the general message wins over the hour
                // message when habilitado itself is "N".
                if ((habilitado.compareToIgnoreCase("N") == 0) || (habilitadoHora.compareToIgnoreCase("N") == 0)) {

                    String mensajeBloqueo = "";
                    // If habilitado is not "N" here, habilitadoHora must be, so the hour message
                    // is the one shown.
                    if (habilitado.compareToIgnoreCase("N") == 0) {
                        mensajeBloqueo = mensaje;
                    } else {
                        mensajeBloqueo = "Aporte de lectura no habilitado.";
                        if (habilitadoHora.compareToIgnoreCase("N") == 0) {
                            mensajeBloqueo = mensajeHora;
                        }
                    }

                    txt_bloqueo.setText(mensajeBloqueo);
                    grlHabilitado.setVisibility(View.GONE);
                    grlNoHabilitado.setVisibility(View.VISIBLE);
                    grlVideo.setVisibility(View.GONE);
                } else if (habilitado.compareToIgnoreCase("S") == 0) {
                    if (habilitadoHora.compareToIgnoreCase("N") == 0) {
                        grlHabilitado.setVisibility(View.VISIBLE);
                        grlNoHabilitado.setVisibility(View.GONE);
                        String mensajeBloqueo = mensajeHora;
                        txt_bloqueo.setText(mensajeBloqueo);
                    } else {
                        grlHabilitado.setVisibility(View.VISIBLE);
                        grlNoHabilitado.setVisibility(View.GONE);
                        grlVideo.setVisibility(View.GONE);

                        // MT shows the three reading inputs and the previous readings from
                        // calculoConsumo, which must be non-null here or the dereference ends the
                        // method in the catch.
                        if (resultadoJsonArraySituacionActualFragment.getString("tipoTension").compareToIgnoreCase("MT") == 0) {
                            lilDatosMT.setVisibility(View.VISIBLE);
                            verVideo.setVisibility(View.GONE);


                            // The snapshot's keys are read exactly as spelled, including
                            // "leturaAnterior" in the BT branch below.
                            String lecturaAnteriorActiva = calculoConsumo.getString("lecturaAnteriorActiva");
                            String lecturaAnteriorReactiva = calculoConsumo.getString("lecturaAnteriorReactiva");
                            String lacturaAnteriorPotencia = calculoConsumo.getString("lecturaAnteriorPotencia");
                            String cantidadDias = calculoConsumo.getString("cantidadDias");
                            String ultimaFechaLectura = calculoConsumo.getString("ultimaFechaLectura");
                            String consumoMinimo = calculoConsumo.getString("consumoMinimo");


                            lblUltimaLecturaActivaDato.setText(puntos(lecturaAnteriorActiva));
                            lblUltimaLecturaReactivaDato.setText(puntos(lecturaAnteriorReactiva));
                            lblUltimaLecturaPotenciaDato.setText(puntos(lacturaAnteriorPotencia));
                            lblConsumoMinimoDato.setText(puntos(consumoMinimo));

                            lbl_FechaUltimaLecturaDato.setText("Última Fecha Lectura: " + ultimaFechaLectura);
                            lbl_DiasConsumoUltimaLecturaDato.setText("Día de Consumo desde la última Lectura: " + cantidadDias);

                            lbl_FechaUltimaLecturaDato.setVisibility(View.VISIBLE);
                            lbl_DiasConsumoUltimaLecturaDato.setVisibility(View.VISIBLE);

                            lil_lecturaBT.setVisibility(View.GONE);
                            lil_entradaLecturas.setVisibility(View.VISIBLE);

                            til_lecturaEnergiaActiva.setVisibility(View.VISIBLE);
                            til_lecturaEnergiaReactiva.setVisibility(View.VISIBLE);
                            til_lecturaEnergiaPotencia.setVisibility(View.VISIBLE);
                            til_lectura.setVisibility(View.GONE);
                        } else if (resultadoJsonArraySituacionActualFragment.getString("tipoTension").compareToIgnoreCase("BT") == 0) {
                            lilDatosMT.setVisibility(View.GONE);

                            lil_lecturaBT.setVisibility(View.VISIBLE);
                            lil_lecturaMT.setVisibility(View.GONE);
                            lil_lecturaMT.setVisibility(View.VISIBLE);

                            til_lecturaEnergiaActiva.setVisibility(View.GONE);
                            til_lecturaEnergiaReactiva.setVisibility(View.GONE);
                            til_lecturaEnergiaPotencia.setVisibility(View.GONE);
                            til_lectura.setVisibility(View.VISIBLE);

                            verVideo.setVisibility(View.VISIBLE);
                        }

                        // Meter brand and number labels are hidden when their key is null or
                        // absent rather than showing an empty value.
                        if (resultadoJsonArraySituacionActualFragment.isNull("marcaAparato")) {
                            lblMarcaMedidor.setVisibility(View.GONE);
                        } else {
                            lblMarcaMedidor.setText("Marca del Medidor: " + resultadoJsonArraySituacionActualFragment.getString("marcaAparato"));
                        }

                        if (resultadoJsonArraySituacionActualFragment.isNull("numeroAparato")) {
                            lblNumeroAparato.setVisibility(View.GONE);
                        } else {
                            lblNumeroAparato.setText("Numero de Medidor: " + resultadoJsonArraySituacionActualFragment.getString("numeroAparato"));
                        }

                        // getBoolean throws when either key is missing, which would end the method
                        // before the debt and video steps.
                        tieneNis = resultadoJsonArraySituacionActualFragment.getBoolean("tieneNis");
                        tieneDeuda = resultadoJsonArraySituacionActualFragment.getBoolean("tieneDeuda");
                        nombre = resultadoJsonArraySituacionActualFragment.getString("nombre").toString();
                        apellido = resultadoJsonArraySituacionActualFragment.getString("apellido").toString();

                        // The value is compared as printed text, so an empty JSON object becomes a
                        // null facturaDatos.
                        if (resultadoJsonArraySituacionActualFragment.get("facturaDatos").toString().compareToIgnoreCase("{}") != 0) {
                            facturaDatos = resultadoJsonArraySituacionActualFragment.getJSONObject("facturaDatos");
                        } else {
                            facturaDatos = null;
                        }
                    }
                }
            } else {
                // Without habilitarAporteLectura the blocked panel shows a fixed message and no
                // server text.
                grlHabilitado.setVisibility(View.GONE);
                grlNoHabilitado.setVisibility(View.VISIBLE);
                grlVideo.setVisibility(View.GONE);
                txt_bloqueo.setText("Aporte de lectura no habilitado.");
            }

            // montoDeuda is read only when invoice data exists and the account reports a debt.
            if(facturaDatos != null && tieneDeuda){
                montoDeuda = facturaDatos.getJSONObject("otrosImportes").getString("deudaTotal");

            }

            // Previous-reading labels are filled only when calculoConsumo exists and reports a
            // reading; for MT the single previous-reading label is hidden because the three values
            // appear elsewhere.
            if (calculoConsumo != null) {

            if (calculoConsumo.getBoolean("tieneLectura")) {
                if (resultadoJsonArraySituacionActualFragment.getString("tipoTension").compareToIgnoreCase("MT") == 0) {

                    String cantidadDias = calculoConsumo.getString("cantidadDias");
                    String fechaUltimaLectura = calculoConsumo.getString("ultimaFechaLectura");

                    lblLecturaAnteriorDato.setVisibility(View.GONE);
                    lbl_FechaUltimaLecturaDato.setText("Última Fecha Lectura: " + fechaUltimaLectura);
                    lbl_DiasConsumoUltimaLecturaDato.setText("Día de Consumo desde la última Lectura: " + cantidadDias);

                } else if (resultadoJsonArraySituacionActualFragment.getString("tipoTension").compareToIgnoreCase("BT") == 0) {

                    String cantidadDias = calculoConsumo.getString("cantidadDias");
                    String leturaAnterior = calculoConsumo.getString("leturaAnterior");
                    String fechaUltimaLectura = calculoConsumo.getString("ultimaFechaLectura");


                    lblLecturaAnteriorDato.setVisibility(View.VISIBLE);
                    lblLecturaAnteriorDato.setText("Lectura Anterior: " + puntos(leturaAnterior));
                    lbl_FechaUltimaLecturaDato.setText("Última Fecha Lectura: " + fechaUltimaLectura);
                    lbl_DiasConsumoUltimaLecturaDato.setText("Día de Consumo desde la última Lectura: " + cantidadDias);

                }

            }

            }

            // Only the text "true" (any case) enables the embedded video; otherwise the title
            // announces it as upcoming and the player and open button are hidden.
            if(tieneVideo.compareToIgnoreCase("true") == 0) {

                video = resultadoJsonArraySituacionActualFragment.getString("url").toString();
                webView.setVisibility(View.VISIBLE);
                // The id is everything after the first "v="; e.g. a url ending in "v=abc123" gives
                // "abc123", and a url without "v=" throws into the catch.
                videoId = video.split("v=")[1];
                webView.loadData(frameVideo, "text/html", "utf-8");

                mensajeTitulo.setText("Video demostrativo de cómo leer su medidor. ");
            } else {
                mensajeTitulo.setText("Próximamente... Video demostrativo de cómo leer su medidor");
                webView.setVisibility(View.GONE);
                abrir.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Failures only reach the log; the screen stays in whatever state was reached before
            // the exception.
            try {
                Log.d(TAG, "onPostExecute: " + ex);
            } catch (Exception ex2) {
                String codSeg = String.valueOf(System.nanoTime());
                Log.d(TAG, "ERROR en proceso de resultado. CodSeg[" + codSeg + "] Mensaje: " + ex2.getMessage(), ex2);
            }
        }
    }

    /**
     * Starts the upload after a connectivity check, showing the shared progress dialog that
     * LecturaAportadaTask.onPostExecute dismisses.
     */
    private void lecturaAportada() {

        try {
            if (!JeDroid.isNetworkEnabled(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            } else {
                progressDialogLectura = new ProgressDialog(getActivity());
                progressDialogLectura.setMessage("Aportando Lectura...");
                progressDialogLectura.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialogLectura.setCancelable(false);
                progressDialogLectura.setCanceledOnTouchOutside(false);
                progressDialogLectura.show();

                LecturaAportadaTask lecturaAportadaTask = new LecturaAportadaTask();
                // No arguments are passed; the task reads tipoTension, the reading fields and the
                // image file name itself when it runs.
                lecturaAportadaTask.execute();
            }
        } catch (Exception ex) {

            if(getActivity() != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Exception: " + ((ex == null) ? "" : ex.getMessage()))
                        .setCancelable(false)
                        .setPositiveButton("Informar", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create();

                alertDialog.show();
            }

            Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " +  ex.getMessage(), ex);
        }
    }

    /**
     * Storage permission is requested with request code WRITE_STORAGE_REQUEST. The
     * camera opens here only when the permission is already granted. Otherwise the result goes to
     * the host activity's permission callback, not to this fragment.
     */
    private void pedirPermiso() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST);
        } else {
            Intent i = new Intent(getActivity(), CamaraActivity.class);
            startActivity(i);
        }
    }

    /**
     * Shows the demo video in a dialog with its own WebView and a button that opens it outside the
     * app; closing it also clears the warning flag.
     */
    private void mostrarVideo() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customTitle = inflater.inflate(R.layout.dialog_custom_video, null);

        WebView webView2 = (WebView) customTitle.findViewById(R.id.webView_video);

        webView2.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        webView2.getSettings().setJavaScriptEnabled(true);

        // Rebuilt here so the dialog embeds the current videoId, which situacionActual may have
        // set after onCreateView first built this string.
        frameVideo =
                "<html><body>" +
                        "<iframe width=\"100%\" height=\"315\" " +
                        "src=\"https://www.youtube.com/embed/" + videoId + "\" " +
                        "frameborder=\"0\" allowfullscreen></iframe>" +
                        "</body></html>";

        webView2.loadData(frameVideo, "text/html", "utf-8");
        webView2.setBackgroundColor(0x00000000);

        Button btn_abrir_video;
        btn_abrir_video = customTitle.findViewById(R.id.btn_abrir_video);

        btn_abrir_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchYoutubeVideo(videoId);
            }
        });


        new AlertDialog.Builder(getActivity())
            .setCustomTitle(customTitle)
                .setCancelable(false)
            .setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Closing the video counts as accepting the instructions, so the warning
                    // dialog is not shown again while the flag stays false.
                    MiCuentaActivityV2.mostrarAdvertenciaLecturaAportado = false;
                    dialog.cancel();
                }
            })
            .show();
    }

    /**
     * Returns true, with an error on the field, when the current text differs from the snapshot
     * taken at the last calculation; e.g. calculating with 12345 and then typing 12346 blocks
     * submission until the user recalculates. Any tipoTension other than BT or MT returns false.
     */
    private boolean tieneCamposModificados() {

        boolean modificacion = false;

        if(tipoTension.compareToIgnoreCase("BT") == 0) {
            // Compared ignoring case against lecuraLock, which starts empty, so any non-empty
            // reading counts as modified until a calculation result has been received.
            if(lectura.getText().toString().compareToIgnoreCase(lecuraLock) != 0) {
                if(tipoTension.compareToIgnoreCase("BT") == 0) {
                    til_lectura.setError("Se modificó la lectura, vuelva a calcular el consumo para aportar lectura");
                    requestFocus(lectura);
                    modificacion = true;
                }
            }
        } else {
            if(tipoTension.compareToIgnoreCase("MT") == 0) {
                // A change in any one of the three MT readings blocks submission, but the error is
                // always placed on the active-energy field.
                if (txt_lecturaEnergiaActiva.getText().toString().compareToIgnoreCase(lecuraActivaLock) != 0 ||
                        txt_lecturaEnergiaReactiva.getText().toString().compareToIgnoreCase(lecuraReactivaLock) != 0 ||
                        txt_lecturaEnergiaPotencia.getText().toString().compareToIgnoreCase(lecuraPotenciaLock) != 0 ) {
                    til_lecturaEnergiaActiva.setError("Se modificó la lectura, vuelva a calcular el consumo para aportar lectura");
                    requestFocus(txt_lecturaEnergiaActiva);
                    modificacion = true;
                }
            }
        }

        return modificacion;
    }
}
