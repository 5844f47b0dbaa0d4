/*
 * Fills a RecyclerView with invoices taken from
 * MiCuentaActivityV2.comprobantesJsonArrayFacturaFragment, which is read from memory rather than
 * fetched here. onCreateView installs an adapter over an empty list, then consultarComprobantes
 * shows a progress dialog and calls cargarFacturas. That method turns each JSON invoice into a
 * DataModelFactura with a grouped amount and dates reordered to day/month/year. Afterwards a new
 * adapter over the same list replaces the first and the dialog is dismissed, all synchronously on
 * the UI thread inside onCreateView.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.utils.DataModelFactura;
import py.gov.ande.droid.app.ande.utils.FacturaRecyclerViewAdapter;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class FacturaFragment extends Fragment {

    /**
     * Log entries from this class carry MainActivity's simple name as their tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created in onCreateView and filled by cargarFacturas; both adapters wrap this same list.
     */
    ArrayList<DataModelFactura> arrayList;
    private TextView lbl_importe;
    private ProgressDialog progressDialog;
    /**
     * Copied into every DataModelFactura built from the invoices.
     */
    private String clientKey = "CLIENT_KEY_PLACEHOLDER";
    private Integer cantidad;
    private String nis;
    private String hashAuth;
    private RecyclerView recyclerView;
    private TextView lbl_resultadoConsulta;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factura, container, false);

        arrayList = new ArrayList<>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // progressDialog is still null here because consultarComprobantes creates it afterwards;
        // cargarFacturas later replaces this adapter with one holding the created dialog.
        FacturaRecyclerViewAdapter adapter = new FacturaRecyclerViewAdapter(getActivity(), arrayList, getActivity(),progressDialog);
        recyclerView.setAdapter(adapter);

        consultarComprobantes(view);

        /* Ocultar el teclado */
        try{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch(Exception ex){

        }

        return view;
    }

    public void consultarComprobantes(View v){
        try {

            this.lbl_resultadoConsulta = (TextView) v.findViewById(R.id.title);
            lbl_resultadoConsulta.setText("");// Vaciar el Label

            this.lbl_importe = (TextView) v.findViewById(R.id.lbl_importe);

            this.nis = MiCuentaActivityV2.idNis;

            this.cantidad = 15;

            // When offline, the toast warns that invoices can't be downloaded; the list itself is
            // already in memory.
            if(!JeDroid.isNetworkEnabled(this.getActivity())){
                Toast.makeText(getActivity(), getString(R.string.sin_conexion_internet), Toast.LENGTH_LONG).show();
            }
            // No return follows the offline toast, so the dialog is shown and the list is built
            // either way.
            progressDialog = new ProgressDialog(this.getActivity());
            progressDialog.setMessage("Consultando Facturas...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
            cargarFacturas();

        }catch(Exception ex){
            String codigoSeguimiento = "" + System.nanoTime();
            Log.d(TAG, "ERROR en inicio de proceso. CodSeg[" + codigoSeguimiento + "] Mensaje: " + ex.getMessage(), ex);
        }

    }

    /**
     * Any exception in the loop, such as a missing key or malformed value, stops it: invoices
     * already added stay in the list, the adapter is not replaced, and an error dialog is shown.
     */
    private void cargarFacturas() {

        long importe = 0;
        String s_importe = null;
        DecimalFormat formatter;

        try {

            final JSONArray comprobantes = MiCuentaActivityV2.comprobantesJsonArrayFacturaFragment;

            final Integer longitud = comprobantes.length();
            for (Integer i = 0; i < longitud; i++) {
                final JSONObject comprobante = comprobantes.getJSONObject(i);
                String sec_nis = comprobante.getString("sec_nis");
                String sec_rec = comprobante.getString("sec_rec");

                s_importe = comprobante.getString("importe");

                // A new formatter is made for each invoice. The amount must be a whole number:
                // "1500000" parses to 1500000 and prints grouped in threes with the es-PY
                // separator, while "1500.50" makes parseLong throw and aborts the list.
                formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("es","PY"));//separador español y paraguay
                formatter.applyPattern("#,###,###,###");
                importe = Long.parseLong(s_importe);//convertir a long
                s_importe = formatter.format(importe);

                // Each date needs at least three dash-separated parts, so "YYYY-MM-DD" becomes
                // "DD/MM/YYYY", fewer parts throw ArrayIndexOutOfBoundsException, and extra parts
                // are dropped; the due and billing dates below follow the same rule.
                String emision = comprobante.getString("fechaEmision");
                String[] parts1 = {};
                parts1 = emision.split("-");
                String emision1 = parts1[0]; //año
                String emision2 = parts1[1]; //mes
                String emision3 = parts1[2]; //dia
                emision = emision3 + "/" + emision2 + "/" + emision1; // dia, mes, año

                String vencimiento = comprobante.getString("fechaVencimiento");
                String[] parts2 = {};
                parts2 = vencimiento.split("-");
                String vencimiento1 = parts2[0]; //año
                String vencimiento2 = parts2[1]; //mes
                String vencimiento3 = parts2[2]; //dia
                vencimiento = vencimiento3 + "/" + vencimiento2 + "/" + vencimiento1; // dia, mes, año

                String bajarFactura = "Bajar Factura";
                String fechaFacturacion = comprobante.getString("fechaFacturacion");
                String[] parts3 = {};
                parts3 = fechaFacturacion.split("-");
                String fecha1 = parts3[0]; //año
                String fecha2 = parts3[1]; //mes
                String fecha3 = parts3[2]; //dia
                fechaFacturacion = fecha3 + "/" + fecha2 + "/" + fecha1; // dia, mes, año

                // Each card gets the fixed "Reclamos" title and icon, a white colour string, the
                // amount prefixed "Gs. ", the raw "estado" value, labelled dates, and the
                // identifiers and client key the adapter receives.
                DataModelFactura dataModel = new DataModelFactura("Reclamos", R.mipmap.ic_reclamo, "#ffffff", "Gs. " + s_importe, comprobante.getString("estado"), "Emisión: " + emision, "-  " + "Vencimiento: " + vencimiento, bajarFactura, sec_nis, sec_rec,fechaFacturacion,clientKey);
                arrayList.add(dataModel);

            }

            // Wraps the same arrayList as before but now gets the created progressDialog.
            FacturaRecyclerViewAdapter adapter = new FacturaRecyclerViewAdapter(getActivity(), arrayList,getActivity(),progressDialog);
            recyclerView.setAdapter(adapter);
            progressDialog.dismiss();

        } catch (Exception ex) {
            Log.d(TAG, "onPostExecute: " + ex);
            progressDialog.dismiss();
            JeDroid.mostrarDialogErrorGrave(getActivity(), "Exception: " + ex.getMessage());
        }
    }

    /**
     * Writes a raw result string into the title label cleared in consultarComprobantes and also
     * prints it to standard output.
     */
    private void consultarComprobanteResultado(String resultado){
        try {

            System.out.println("resultado onPostExecute" + resultado);
            lbl_resultadoConsulta.setText(resultado);

        }catch(Exception ex){
            String codigoSeguimiento = "" + System.nanoTime();
            Log.d(TAG, "ERROR en proceso de resultado. CodSeg[" + codigoSeguimiento + "] Mensaje: " + ex.getMessage(), ex);
        }

    }

}
