/*
 * Shows the account's billing history as a chart drawn by JavaScript in the bundled asset
 * www/grafico.html. Once the page finishes loading, the WebViewClient serialises
 * MiCuentaActivityV2.listaJsonHistoricoFragment to text and passes it to the page's
 * procesarHistorico function. Before that, consultarHistoricoInit checks the network, shows a
 * progress dialog and calls consultarHistoricoResultado. That method reads the same array into two
 * GraphView bar series and an index-to-label map, then dismisses the dialog.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class HistoricoFragment extends Fragment {

    // LOG_TAG
    private static final String TAG = HistoricoFragment.class.getSimpleName();
    private WebView webGraficos;
    private ProgressDialog progressDialog;
    private Map<String, String> labelXMap;

    public HistoricoFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Locale.setDefault changes the default for the whole process, so later default-locale
        // formatting anywhere in the app uses es-ES, not only in this fragment.
        Locale.setDefault(new Locale("es","ES"));

        View view = inflater.inflate(R.layout.fragment_historico, container, false);

        // Runs before the WebView is set up; when offline it returns after the toast, yet the page
        // below still loads and receives the stored history.
        consultarHistoricoInit(view);

        webGraficos = (WebView) view.findViewById(R.id.web_graficos);
        webGraficos.getSettings().setJavaScriptEnabled(true);
        webGraficos.setBackgroundColor(Color.TRANSPARENT);
        webGraficos.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // The whole array becomes one JSON text inside a single-quoted JavaScript string,
                // so the page receives text it must parse itself.
                final JSONArray listaJson = MiCuentaActivityV2.listaJsonHistoricoFragment;
                // En KitKat o superior
                if (Build.VERSION.SDK_INT >= 19) {

                    view.evaluateJavascript("procesarHistorico('"+listaJson.toString()+"')", null);

                } else {

                    // En menor que KitKat
                    view.loadUrl("javascript:procesarHistorico('"+listaJson.toString()+"')");

                }
            }
        });

        // Loading the asset triggers onPageFinished above, which injects the data.
        webGraficos.loadUrl("file:///android_asset/www/grafico.html");

        /* Ocultar el teclado */
        try{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch(Exception ex){

        }

        return view;
    }

    public void consultarHistoricoInit(View v){
        try {

            if(!JeDroid.isNetworkEnabled(this.getActivity())){
                Toast.makeText(getActivity(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
                // Returning here leaves progressDialog null and skips consultarHistoricoResultado,
                // so nothing tries to dismiss it.
                return;
            }
            progressDialog = new ProgressDialog(this.getActivity());
            progressDialog.setMessage("Consultando Historico");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();

            consultarHistoricoResultado();

        }catch(Exception ex){
            String codigoSeguimiento = "" + System.nanoTime();
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg[" + codigoSeguimiento + "] Mensaje: " + ex.getMessage(), ex);
        }

    }

    /**
     * For item i the bar's x-value is i; consumoFacturado feeds maxSeries and importeFacturado
     * feeds promedioSeries, each parsed with Double.valueOf. appendData runs with scrolling off
     * and a limit of 13, so GraphView keeps at most the 13 newest points per series.
     */
    private void consultarHistoricoResultado() {

        try {
            final JSONArray comprobantes = MiCuentaActivityV2.listaJsonHistoricoFragment;
            BarGraphSeries<DataPoint> maxSeries = new BarGraphSeries<DataPoint>();
            BarGraphSeries<DataPoint> promedioSeries = new BarGraphSeries<DataPoint>();
            final Integer longitud = comprobantes.length();
            this.labelXMap = new HashMap<>();
            for (Integer i = 0; i < longitud; i++) {
                final JSONObject comprobante = comprobantes.getJSONObject(i);

                maxSeries.appendData(new DataPoint(i, Double.valueOf(comprobante.getString("consumoFacturado"))), false, 13);
                // The title is overwritten on every pass and ends as the last item's consumption
                // value.
                maxSeries.setTitle(comprobante.getString("consumoFacturado"));
                // Keys are the index as text, so "0" maps to the first item's
                // fechaFacturacionMask.
                labelXMap.put(i.toString(), comprobante.getString("fechaFacturacionMask"));
                promedioSeries.appendData(new DataPoint(i, Double.valueOf(comprobante.getString("importeFacturado"))), false, 13);

            }

            // Every bar gets the same colour whatever its value.
            maxSeries.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                @Override
                public int get(DataPoint data) {
                    return Color.parseColor("#5db2f3");
                }
            });

            maxSeries.setSpacing(30);
            maxSeries.setDrawValuesOnTop(true);
            maxSeries.setValuesOnTopColor(Color.BLACK);

            promedioSeries.setValueDependentColor(new ValueDependentColor<DataPoint>() {
                @Override
                public int get(DataPoint data) {
                    return Color.parseColor("#5db2f3");
                }
            });

            promedioSeries.setSpacing(50);
            promedioSeries.setDrawValuesOnTop(true);
            promedioSeries.setValuesOnTopColor(Color.BLACK);

        }catch(Exception ex){
            try {
                Log.d(TAG, "onPostExecute: "+ex);
            }catch(Exception ex2){
                String codigoSeguimiento2 = "" + System.nanoTime();
                Log.d(TAG, "ERROR en proceso de resultado. CodSeg[" + codigoSeguimiento2 + "] Mensaje: " + ex2.getMessage(), ex2);
            }

        }
        // Outside the try, so the dialog closes whether parsing succeeded or a non-numeric amount
        // made Double.valueOf throw.
        progressDialog.dismiss();

    }

    /**
     * Strings of three trimmed characters or fewer come back unchanged. Longer ones have dots
     * turned into commas and are parsed as a long, so "1500000" returns grouped in threes with the
     * es-PY separator, while "1500.5" becomes "1500,5" and parseLong throws NumberFormatException
     * to the caller.
     */
    private String puntos(String cadena){

        if(cadena.trim().length()>3){
            /** Parte para reemplazar el punto por la coma */
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("es","PY"));//separador español y paraguay
            formatter.applyPattern("#,###,###,###");
            cadena  = cadena.replace('.', ',');
            long langImporte = Long.parseLong(cadena);
            cadena = formatter.format(langImporte);
        }

        return cadena;

    }

}
