/*
 * Fills the Mensajes tab. refrescarLista starts ListarServiciosTask with the session token, the
 * NIS that MiCuentaActivityV2 holds and the client key. The task turns the answer into a flat list
 * for ServicioRecyclerViewAdapter: each phone number in resultado.lista yields a header map,
 * followed by one map per entry of its servicios. The fragment is passed to the adapter as its
 * ItemListener.
 */
package py.gov.ande.droid.app.ande.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.utils.JeDroid;
import py.gov.ande.droid.app.ande.utils.ServicioRecyclerViewAdapter;

/**
 * Mensajes tab: the phone numbers of the chosen NIS, each a header row ("tipoItem" 0) followed by
 * its notices ("tipoItem" 1), as the flat list ServicioRecyclerViewAdapter shows.
 */
public class ServicioFragmentV2 extends Fragment implements ServicioRecyclerViewAdapter.ItemListener {

    private static final String TAG = ServicioFragmentV2.class.getSimpleName();
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servicio, container, false);
        // The adapter is set only when an answer arrives, so the list stays empty until then.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refrescarLista();
        return view;
    }

    /**
     * Tapping an item does nothing here.
     */
    @Override
    public void onItemClick(Map<String, Object> item) {
    }

    @Override
    public void refrescarLista() {
        // The statics are read at call time, so a refresh after another NIS is chosen lists that
        // NIS.
        new ListarServiciosTask().execute(LoginActivityV2.token, MiCuentaActivityV2.idNis, LoginActivityV2.clientKey);
    }

    private class ListarServiciosTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Blocking request, run on the background thread.
            return MiCuentaServicesClient.serviciosNisTelefono(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String resultado) {
            // The fragment may be detached by the time the answer arrives; with no activity there
            // is no context for the check or the adapter, so the answer is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                if (JeDroid.verificarProcesarResultadoPost(getActivity(), resultado) == null) {
                    // The NIS is read again when the answer arrives and is stamped on every row.
                    String nis = MiCuentaActivityV2.idNis;
                    ArrayList<Map<String, Object>> items = new ArrayList<>();
                    JSONArray numeros = new JSONObject(resultado).getJSONObject("resultado").getJSONArray("lista");
                    for (int i = 0; i < numeros.length(); i++) {
                        JSONObject numero = numeros.getJSONObject(i);
                        Map<String, Object> cabecera = new HashMap<>();
                        cabecera.put("nis", nis);
                        cabecera.put("numeroTelefono", numero.getString("numeroTelefono"));
                        cabecera.put("tipoItem", "0");
                        items.add(cabecera);
                        JSONArray servicios = numero.getJSONArray("servicios");
                        for (int j = 0; j < servicios.length(); j++) {
                            JSONObject servicio = servicios.getJSONObject(j);
                            // Each notice row starts as a copy of its header, so it carries nis
                            // and numeroTelefono, then overrides tipoItem; a lista with one number
                            // holding two servicios yields three items: header, row, row.
                            Map<String, Object> fila = new HashMap<>(cabecera);
                            fila.put("tipoItem", "1");
                            fila.put("codigoServicio", servicio.getString("codigoServicio"));
                            fila.put("descripcionServicio", servicio.getString("descripcionServicio"));
                            fila.put("estado", servicio.getString("estado"));
                            items.add(fila);
                        }
                    }
                    // A new adapter replaces the old one on each refresh.
                    recyclerView.setAdapter(new ServicioRecyclerViewAdapter(getActivity(), items, ServicioFragmentV2.this));
                }
            } catch (Exception e) {
                // A missing key or malformed JSON lands here and is only logged, so the previous
                // list stays on screen.
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
            }
        }
    }
}
