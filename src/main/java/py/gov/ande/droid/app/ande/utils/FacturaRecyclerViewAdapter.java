/*
 * Shows a list of DataModelFactura bills in a RecyclerView. onCreateViewHolder inflates
 * item_menu_facturas, and onBindViewHolder passes the row at each position to ViewHolder.setData.
 * setData fills the labels, colours the status and keeps the identifiers the download button
 * needs. Tapping that button first calls isStoragePermissionGranted. Only when it returns true is
 * a PDF URL built from those identifiers, plus static values from MiCuentaActivityV2 and
 * LoginActivityV2, and handed to DownloadTask. Tapping the row itself notifies mListener when one
 * is set.
 */
package py.gov.ande.droid.app.ande.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.cliente.OpenServicesClient;

public class FacturaRecyclerViewAdapter extends RecyclerView.Adapter<FacturaRecyclerViewAdapter.ViewHolder>
						implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Needed for the write-permission check and request in isStoragePermissionGranted.
     */
    Activity mActivity;
    /**
     * Dismissed on API 23+ each time the download button runs the permission check.
     */
    ProgressDialog pd;
	/**
	 * Backing list read by position. Its size is the item count, so changes must be followed by a
	 * notify call on the adapter.
	 */
	ArrayList<DataModelFactura> mValues;
	Context mContext;
	/**
	 * Optional click receiver. When it is null, row taps do nothing.
	 */
	protected ItemListener mListener;
	private static final String TAG = FacturaRecyclerViewAdapter.class.getSimpleName();
	/**
	 * Shared by both permission requests, so a result cannot tell a read request from a write
	 * request.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 2;

	public FacturaRecyclerViewAdapter(Context context, ArrayList<DataModelFactura> values, Activity mActivity,ProgressDialog pd) {

		mValues = values;
		mContext = context;
		this.mActivity = mActivity;
		this.pd = pd;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// attachToRoot is false because the RecyclerView attaches the row itself, while the parent
		// still supplies the layout params.
		View v =	LayoutInflater.from(mContext).inflate(R.layout.item_menu_facturas, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(v);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		viewHolder.setData(mValues.get(i));
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	/**
	 * Holds one row's views plus the bill identifiers copied in setData. Those identifiers are
	 * what the download click reads, so a recycled holder always downloads the bill it was last
	 * bound to.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
		public	TextView importe;
		public	TextView estado;
		public	TextView fechaEmision;
		public	TextView fechaVencimiento;
		public Button bajarComprobante;
		public String sec_nis;
		public String sec_rec;
		public String fechaFacturacion;
		public String clientKey;
        public	TextView textView;
		public	ImageView imageView;
		public	RelativeLayout relativeLayout;
		DataModelFactura item;

		public ViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			textView = (TextView) itemView.findViewById(R.id.textView);
			imageView = (ImageView) itemView.findViewById(R.id.imageView);
			relativeLayout = (RelativeLayout)itemView.findViewById(R.id.relativeLayout);
			importe = (TextView) itemView.findViewById(R.id.lbl_importe);
			estado = (TextView) itemView.findViewById(R.id.lbl_estado);
			fechaEmision = (TextView) itemView.findViewById(R.id.lbl_fechaEmision);
			fechaVencimiento = (TextView) itemView.findViewById(R.id.lbl_fechaVecimiento);
			bajarComprobante = (Button) itemView.findViewById(R.id.btn_bajar_comprobante);
			bajarComprobante.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If permission is missing, a request is started and this click ends there.
					// Nothing resumes the download after a grant, so the user has to tap again.
					if(!isStoragePermissionGranted())
						return;
	                // Mixes per-row values set in setData with static values that other screens
	                // must already have filled.
	                String url = OpenServicesClient.HOST_BASE_CONTEXT+"/v4/suministro/facturaPdf?nro_nis="+ MiCuentaActivityV2.idNis +
			        "&sec_nis=" + sec_nis +
					"&sec_rec=" + sec_rec +
					"&f_fact=" + fechaFacturacion +
					"&clientKey=" + clientKey +
					"&kwfxtoken="+ LoginActivityV2.token;
	                new DownloadTask(v.getContext(), url);

				}
			});
		}

		/**
		 * Called on every bind, so every field must be reassigned here or a recycled holder would
		 * keep the previous bill's data.
		 */
		public void setData(DataModelFactura item) {
			this.item = item;
			textView.setText(item.text);
			importe.setText(item.importe);
			estado.setText(item.estado);
			fechaEmision.setText(item.fechaEmision);
			fechaVencimiento.setText(item.fechaVencimiento);
            this.sec_nis = item.sec_nis;
			this.sec_rec = item.sec_rec;
			this.fechaFacturacion = item.fechaFacturacion;
			this.clientKey = item.clientKey;
			// Colours by the status text compared case-insensitively. "Cobrado" and "Enviado al
			// cliente" each get their own colour, and any other text, including empty, gets the
			// third.
			if (estado.getText().toString().compareToIgnoreCase("Cobrado") == 0) {
				estado.setBackgroundColor(Color.parseColor("#32b643"));
			} else if (estado.getText().toString().compareToIgnoreCase("Enviado al cliente") == 0) {
				estado.setBackgroundColor(Color.parseColor("#ffb700"));
			} else {
				estado.setBackgroundColor(Color.parseColor("#e85600"));
			}

		}

		@Override
		public void onClick(View view) {
			// The Toast appears only together with the listener call, never on its own.
			if (mListener != null) {
				mListener.onItemClick(item);
				Toast.makeText(view.getContext(), "Item" + item, Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Casts mContext to Activity for the request, so the adapter must have been built with an
	 * Activity context when this runs.
	 */
	public boolean isReadStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted1");
				return true;
			} else {

				Log.v(TAG,"Permission is revoked1");
				ActivityCompat.requestPermissions(((Activity) mContext), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG,"Permission is granted1");
			return true;
		}
	}

	/**
	 * Works like isReadStoragePermissionGranted but for WRITE_EXTERNAL_STORAGE, and uses mActivity
	 * instead of casting the context.
	 */
	public  boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Closes the progress dialog before checking, whichever way the check turns out.
			pd.dismiss();
			if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {

				Log.v(TAG,"Permission is revoked");
				ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG,"Permission is granted");
			return true;
		}
	}

	/**
	 * Only the first permission's result is read, and it is only logged. No download or other
	 * action follows from it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//			 Check for Permissions
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED){//Algun permiso fue concedido
			Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
		}
	}

	public  interface ItemListener {
		void onItemClick(DataModelFactura item);
	}
}
