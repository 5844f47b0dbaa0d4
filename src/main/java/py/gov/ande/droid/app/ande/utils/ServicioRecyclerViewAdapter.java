/*
 * Shows one flat list of maps as phone-number header rows (tipoItem "0") followed by service rows
 * that belong to a number, and expands the services of one number at a time. The expanded number
 * is kept in a static field, so it is shared by every adapter instance and survives new adapters.
 * Tapping a header or its arrow toggles that number and redraws the whole list, and setData then
 * hides or shows each row. A service switch sends a state change through a background task. The
 * delete icon asks for confirmation, sends a delete request, and on success asks the listener to
 * reload the list.
 */
package py.gov.ande.droid.app.ande.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;

/**
 * RecyclerView adapter whose holders read their row from mValues on each bind and start network
 * tasks that report back through toasts, dialogs and the ItemListener.
 */
public class ServicioRecyclerViewAdapter extends RecyclerView.Adapter<ServicioRecyclerViewAdapter.ViewHolder> {
    private final static String TAG = ServicioRecyclerViewAdapter.class.getSimpleName();
    /**
     * Each map needs "numeroTelefono" (parsed as an integer) and "tipoItem"; service rows also
     * need "descripcionServicio", "estado", "nis" and "codigoServicio", and the click handlers
     * read these with toString().
     */
    ArrayList<Map<String, Object>> mValues;
    Context mContext;
    // Number whose services are expanded; 99 means none
    private static Integer numeroTelefonoMostrado = 99;
    /**
     * Receives row taps and the reload request after a delete; row taps are only forwarded when it
     * is non-null.
     */
    protected ItemListener mListener;

    public ServicioRecyclerViewAdapter(Context context, ArrayList<Map<String, Object>> values, ItemListener itemListener) {
        mValues = values;
        mContext = context;
        mListener = itemListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_servicio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // All binding work is done in setData, which also replaces holder.item so the click
        // handlers act on the row currently shown.
        holder.setData(holder, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Callbacks for the owner: onItemClick for a tap anywhere on a row, refrescarLista after the
     * server confirms a delete so the owner can rebuild mValues.
     */
    public interface ItemListener {
        void onItemClick(Map<String, Object> item);

        void refrescarLista();
    }

    /**
     * Every row uses the same layout with a header part and a detail part, and setData decides
     * which part, if any, is visible.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout linear_cabecera;
        public LinearLayout linear_detalle;
        public String titulo;
        public String clientKey;
        public String descripcion;
        public TextView lbl_titulo;
        public Switch simpleSwitch;
        private Button btn_cabeceraNumeroTelefono;
        public ImageView imgbtn_flecha;
        public ImageView imgbtn_eliminarNumero;

        Map<String, Object> item;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setTag("teltel555");

            linear_cabecera = (LinearLayout) itemView.findViewById(R.id.linear_cabecera);
            linear_detalle = (LinearLayout) itemView.findViewById(R.id.linear_detalle);

            lbl_titulo = (TextView) itemView.findViewById(R.id.lbl_titulo);
            btn_cabeceraNumeroTelefono = (Button) itemView.findViewById(R.id.btn_cabeceraNumeroTelefono);
            simpleSwitch = (Switch) itemView.findViewById(R.id.simpleSwitch);
            imgbtn_flecha = (ImageView) itemView.findViewById(R.id.imgbtn_flecha);
            imgbtn_eliminarNumero = (ImageView) itemView.findViewById(R.id.imgbtn_eliminarNumero);
            // setStateListAnimator exists from API 21 on, hence the check for SDK_INT above 20.
            if (Build.VERSION.SDK_INT > 20) {
                imgbtn_flecha.setStateListAnimator(null);
                btn_cabeceraNumeroTelefono.setStateListAnimator(null);
            }
            // The header button and the arrow share one handler, so either of them toggles the
            // expanded number.
            btn_cabeceraNumeroTelefono.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seleccionarCabecera();
                }
            });
            imgbtn_flecha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seleccionarCabecera();
                }
            });
            imgbtn_eliminarNumero.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(mContext)
                            .setTitle("Confirmar")
                            .setMessage("Desea eliminar el número seleccionado? Esta operación no se puede deshacer")
                            .setCancelable(false)
                            .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int id) {
                                    // The values are read when SI is pressed, from whatever row
                                    // this holder is bound to at that moment.
                                    String nis = item.get("nis").toString();
                                    String numeroTelefono = item.get("numeroTelefono").toString();
                                    new ServiciosNisTelefonoEliminarTask().execute(nis, numeroTelefono);
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    dialog.show();
                }
            });
            simpleSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nis = item.get("nis").toString();
                    String codigoServicio = item.get("codigoServicio").toString();
                    String numeroTelefono = item.get("numeroTelefono").toString();
                    // "EM001" stands for the switch on and "EM002" for off; setData maps "EM001"
                    // back to checked and any other value to unchecked.
                    String estado = null;
                    if (simpleSwitch.isChecked())
                        estado = "EM001";
                    else
                        estado = "EM002";

                    // The map is updated before the request so a later rebind, for example after
                    // scrolling, keeps the new switch position; the map keeps this value whatever
                    // the server answers.
                    item.put("estado", estado);

                    // Arguments are passed in the order nis, number, service code, state, which
                    // ModificarTask forwards by index.
                    new ServiciosNisTelefonoModificarTask().execute(nis, numeroTelefono, codigoServicio, estado);
                }
            });
        }

        private void seleccionarCabecera() {
            // Integer.equals compares values. Example: with 99 stored, tapping the header of
            // 981123456 stores 981123456; tapping it again restores 99 and collapses it.
            if (numeroTelefonoMostrado.equals(Integer.parseInt(item.get("numeroTelefono").toString())))
                numeroTelefonoMostrado = 99;
            else
                numeroTelefonoMostrado = Integer.parseInt(item.get("numeroTelefono").toString());
            // The whole list is redrawn because the service rows of both the old and the new
            // number change visibility.
            notifyDataSetChanged();
        }

        public void setData(final ViewHolder holder, final int position) {
            Map<String, Object> itemServicio = mValues.get(position);
            this.item = itemServicio;
            // Parsing drops any leading zero, which the header text adds back below.
            Integer numeroTelefono = Integer.parseInt(itemServicio.get("numeroTelefono").toString());
            String tipoItem = itemServicio.get("tipoItem").toString();
            // Header row: the arrow points down when its number is the expanded one and right
            // otherwise.
            if (tipoItem.equals("0")) {
                if(numeroTelefonoMostrado.equals(numeroTelefono))
                    imgbtn_flecha.setBackgroundResource(R.mipmap.ic_flecha_abajo);
                else
                    imgbtn_flecha.setBackgroundResource(R.mipmap.ic_flecha_derecha);

                // The arrow gets a fixed 90 by 90 pixel size, centered vertically in its
                // RelativeLayout parent.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(90,90);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                imgbtn_flecha.setPadding(0,10,0,10);
                if (Build.VERSION.SDK_INT > 20) {
                    imgbtn_flecha.setStateListAnimator(null);
                    btn_cabeceraNumeroTelefono.setStateListAnimator(null);
                }
                imgbtn_flecha.setLayoutParams(params);

                imgbtn_flecha.setBottom(50);

                // The number is shown with a "0" prefix and in bold, e.g. 981123456 becomes
                // "0981123456".
                SpannableString s = new SpannableString("0" + numeroTelefono.toString());
                s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
                btn_cabeceraNumeroTelefono.setText(s);
                linear_cabecera.setVisibility(View.VISIBLE);
                linear_detalle.setVisibility(View.GONE);

            } else {
                // A service row is only visible when its number is the expanded one; otherwise
                // both parts are GONE so the row takes no space.
                if (numeroTelefonoMostrado.equals(numeroTelefono)) {
                    lbl_titulo.setText(itemServicio.get("descripcionServicio").toString());
                    if (itemServicio.get("estado").toString().equals("EM001")) {
                        // The switch is only checked when it is not checked already, while the
                        // other branch always clears it.
                        if (!simpleSwitch.isChecked()) {
                            simpleSwitch.setChecked(true);
                            simpleSwitch.setScaleX(1);
                            simpleSwitch.setScaleX(1);
                        }
                    } else {
                        simpleSwitch.setChecked(false);
                    }
                    linear_cabecera.setVisibility(View.GONE);
                    linear_detalle.setVisibility(View.VISIBLE);
                } else {
                    linear_cabecera.setVisibility(View.GONE);
                    linear_detalle.setVisibility(View.GONE);
                }
            }

        }

        /**
         * A tap anywhere on the row, outside the views with their own listeners, is passed to the
         * listener with this row's map.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }

    }

    /**
     * Deletes one number of a customer; execute takes nis and the number, in that order.
     */
    private class ServiciosNisTelefonoEliminarTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String resultado = null;
            // Any exception from the request is only logged, and null is returned to
            // onPostExecute.
            try {
                resultado = MiCuentaServicesClient.serviciosNisTelefonoEliminar(strings[0], strings[1]);
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task" + ". CodSeg[" + System.nanoTime() + "] " + "Mensaje: " + e.getMessage(), e);
            }
            return resultado;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // The body below runs only when this check returns null for the result string.
                String context = JeDroid.verificarProcesarResultadoPost(mContext, s);
                if (context == null) {
                    JSONObject json = new JSONObject(s);
                    // The "resultado" object is fetched only so that a missing or wrong value
                    // throws; like a failed parse or a missing "mensaje", this sends control to
                    // the error dialog below.
                    json.getJSONObject("resultado");
                    String mensaje = json.getString("mensaje");
                    Toast.makeText(mContext, mensaje, Toast.LENGTH_SHORT).show();
                    // Only the delete asks for a reload, since the row has to disappear from
                    // mValues.
                    mListener.refrescarLista();
                }
            } catch (Exception e) {
                // Both dialog buttons use this listener, so each one only closes the dialog.
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle("Error")
                        .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", ocl)
                        .setNegativeButton("Aceptar", ocl)
                        .create();
                dialog.show();

                // Each log line carries System.nanoTime() in brackets, a value that differs from
                // call to call.
                Log.e(TAG, "ERROR-GRAVE" + ". CodSeg[" + System.nanoTime() + "] " + "Mensaje: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Changes the state of one service for a number; execute takes nis, number, service code and
     * state.
     */
    private class ServiciosNisTelefonoModificarTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String resultado = null;
            // As in the delete task, a failed request is logged and returns null.
            try {
                resultado = MiCuentaServicesClient.serviciosNisTelefonoModificar(strings[0], strings[1], strings[2], strings[3]);
            } catch (Exception e) {
                Log.d(TAG, "ERROR en petición de task" + ". CodSeg[" + System.nanoTime() + "] " + "Mensaje: " + e.getMessage(), e);
            }
            return resultado;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                String context = JeDroid.verificarProcesarResultadoPost(mContext, s);
                // On success only a toast is shown, with no reload, because the switch and the map
                // were already updated locally.
                if (context == null) {
                    JSONObject json = new JSONObject(s);
                    json.getJSONObject("resultado");
                    String mensaje = json.getString("mensaje");
                    Toast.makeText(mContext, mensaje, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Either button of the error dialog only closes it.
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };

                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle("Error")
                        .setMessage("Exception: " + (e != null ? e.getMessage() : ""))
                        .setCancelable(false)
                        .setPositiveButton("Informar", ocl)
                        .setNegativeButton("Aceptar", ocl)
                        .create();
                dialog.show();

                Log.e(TAG, "ERROR-GRAVE" + ". CodSeg[" + System.nanoTime() + "] " + "Mensaje: " + e.getMessage(), e);
            }
        }
    }
}
