/*
 * Holds static helpers shared by the app's screens. They build spinner cursor adapters from JSON
 * arrays, find a spinner position by column value and check connectivity. They also show
 * fixed-style alert dialogs, turn server POST responses into dialog messages, and do small
 * conversions for dates, EXIF rotation and a size-reduction factor. The POST path runs
 * verificarProcesarResultadoPost, which calls verificarPost to classify the response and then
 * procesarResultadoPost to pick the dialog. The "ERRORVALIDACION" prefix that verificarPost adds
 * is what sends a message to the plain error dialog instead of the severe one. No state is kept
 * between calls.
 */
package py.gov.ande.droid.app.ande.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.R;

public class JeDroid {

	private static String TAG = "JeDroid";

	/**
	 * Linear search over the spinner's items, each of which must be a Cursor row that has the
	 * named column. Values are compared ignoring case. Returns the first match's position, or 0
	 * when nothing matches, which looks the same as a match at position 0.
	 */
	public static int getSpinnerCursorIndex(Spinner spinner, String value, String index){
		int spinnerCursorIndex = 0;

		for(int i=0 ; i<spinner.getCount(); i++){
			Cursor cursor = (Cursor)spinner.getItemAtPosition(i);

			if(cursor.getString(cursor.getColumnIndex(index)).equalsIgnoreCase(value)){
				spinnerCursorIndex = i;
				// Pushing i to the count ends the loop, so the first match wins.
				i = spinner.getCount();
			}
		}
		return spinnerCursorIndex;
	}


	/**
	 * Builds a cursor whose columns are "_id" followed by the comma-separated names in from. For
	 * example, from "codigo,nombre" gives _id, codigo, nombre.
	 */
	public static MatrixCursor matrixCursorFromJsonArray(JSONArray tablaDetalle, String from, String escogerTexto) throws JSONException{
		String[] columnNames = ("_id," + from).split(",");

		MatrixCursor matrixCursor = new MatrixCursor(columnNames);
		int numerador=0;
		// A non-blank prompt becomes row 0, with _id 0 and the prompt in every other column. JSON
		// rows then get ids starting at 1. For two objects the ids are 0,1,2 with a prompt and 0,1
		// without one.
		if(escogerTexto!=null && escogerTexto.trim().length()>0){
			numerador=1;
			Object[] temp = new Object[columnNames.length];

			for(int secondC=0;secondC<columnNames.length;secondC++){
				if(columnNames[secondC].equals("_id")) temp[secondC]= 0;
				else temp[secondC]= escogerTexto;
			}
			matrixCursor.addRow(temp);
		}

		for(int i=0; i < tablaDetalle.length(); i++){
			JSONObject object = tablaDetalle.getJSONObject(i);
			matrixCursor.addRow(jsonObjectToArray(object, columnNames, i+numerador));
		}

		return matrixCursor;
	}



	/**
	 * Returns an adapter over an empty cursor. The "_id" column is there because CursorAdapter
	 * requires it, and the "otro" column is bound to text1 of the stock single-line item layout.
	 */
	public static SimpleCursorAdapter getDefaultAdaptar(Context ctx){
		MatrixCursor dataMatrixCursor = new  MatrixCursor(("_id,otro").split(","));
		String[] targetColumns = {"otro"};
		int[] toViews = {android.R.id.text1};

		return new SimpleCursorAdapter(
				ctx,
				android.R.layout.simple_list_item_1,
				dataMatrixCursor,
				targetColumns,
				toViews);
	}

	/**
	 * Fills one row in column order. "_id" gets cont, and every other column gets the object's
	 * value as a string. A key missing from the object makes JSONObject.get throw JSONException,
	 * which aborts the whole cursor build.
	 */
	private static Object[] jsonObjectToArray(JSONObject object, String[] columnas, int cont)throws JSONException{
		Object[] temp = new Object[columnas.length];

		for(int secondC=0;secondC<columnas.length;secondC++){
			String column = columnas[secondC];

			if(column.equals("_id")) temp[secondC]= cont;
			else temp[secondC]= object.get(column).toString();
		}

		return temp;
	}

	/**
	 * Checks if there is any connectivity
	 *
	 * @param context
	 * @return true if any connectivity exists
	 */
	public static boolean isNetworkEnabled(Context context) {
		// Returns true as soon as any network reported by getAllNetworkInfo is connected. It
		// returns false if none is connected or the list is empty.
		ConnectivityManager conMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.isConnected())
				return true;
		}
		return false;
	}

	/**
	 * ******************************************************************
	 * DIALOGOS
	 * ******************************************************************
	 */
	public static void mostrarDialogErrorGrave(final Context ctx, String error) {

		// Severe-error dialog: fixed "ERROR" heading with the message below it. Both buttons only
		// close the dialog, including "Informar". The dialog is not cancelable, so a button press
		// is the only way out.
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.dialog_custom_error, null);

		TextView lblContenido1 = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
		lblContenido1.setText("ERROR");
		lblContenido1.setTextSize(25);
		TextView lblContenido2 = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
		lblContenido2.setText(error);
		lblContenido2.setTextSize(17);

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("Informar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();

	}


	/**
	 * Warning layout. Each label is set first and then hidden when its text is null or blank, so a
	 * dialog can show one line, both, or just the button.
	 */
	public static void mostrarDialogWarning(Context ctx, String contenido1, String contenido2) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_custom_warning, null);

		TextView lblContenido1 = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
		lblContenido1.setText(contenido1);
		lblContenido1.setTextSize(25);
		if (contenido1 == null || contenido1.trim().length() == 0) {
			lblContenido1.setVisibility(View.GONE);
		}

		TextView lblContenido2 = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
		lblContenido2.setText(contenido2);
		lblContenido2.setTextSize(17);
		if (contenido2 == null || contenido2.trim().length() == 0) {
			lblContenido2.setVisibility(View.GONE);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();

	}

	/**
	 * Same pattern as mostrarDialogWarning, but inflates the error layout. procesarResultadoPost
	 * uses this for validation messages.
	 */
	public static void mostrarDialogError(Context ctx, String contenido1, String contenido2) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_custom_error, null);

		TextView lblContenido1 = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
		lblContenido1.setText(contenido1);
		lblContenido1.setTextSize(25);
		if (contenido1 == null || contenido1.trim().length() == 0) {
			lblContenido1.setVisibility(View.GONE);
		}

		TextView lblContenido2 = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
		lblContenido2.setText(contenido2);
		lblContenido2.setTextSize(17);
		if (contenido2 == null || contenido2.trim().length() == 0) {
			lblContenido2.setVisibility(View.GONE);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();

	}

	/**
	 * Renders both texts as HTML. It uses the legacy-mode overload on Android N and later and the
	 * one-argument form before that. Blank texts hide their label, and the sizes are smaller than
	 * in the other dialogs.
	 */
	public static void mostrarDialogInfo(Context ctx, String contenido1, String contenido2) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_custom_info, null);


		//dialog custom title contenido 1
		TextView lblContenido1 = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
		lblContenido1.setTextSize(22);
		if (contenido1 == null || contenido1.trim().length() == 0) {
			lblContenido1.setVisibility(View.GONE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				lblContenido1.setText(Html.fromHtml(contenido1, Html.FROM_HTML_MODE_LEGACY));
			} else {
				//noinspection deprecation
				lblContenido1.setText(Html.fromHtml(contenido1));
			}
		}

		//dialog custom title contenido 2
		TextView lblContenido2 = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
		lblContenido2.setTextSize(15);
		if (contenido2 == null || contenido2.trim().length() == 0) {
			lblContenido2.setVisibility(View.GONE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				lblContenido2.setText(Html.fromHtml(contenido2, Html.FROM_HTML_MODE_LEGACY));
			} else {
				//noinspection deprecation
				lblContenido2.setText(Html.fromHtml(contenido2));
			}
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();
	}

	/**
	 * Same pattern as mostrarDialogWarning, with the success layout.
	 */
	public static void mostrarDialogCorrecto(Context ctx, String contenido1, String contenido2) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_custom_correcto, null);

		TextView lblContenido1 = (TextView) dialogView.findViewById(R.id.lbl_contenido1);
		lblContenido1.setText(contenido1);
		lblContenido1.setTextSize(25);
		if (contenido1 == null || contenido1.trim().length() == 0) {
			lblContenido1.setVisibility(View.GONE);
		}

		TextView lblContenido2 = (TextView) dialogView.findViewById(R.id.lbl_contenido2);
		lblContenido2.setText(contenido2);
		lblContenido2.setTextSize(17);
		if (contenido2 == null || contenido2.trim().length() == 0) {
			lblContenido2.setVisibility(View.GONE);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.setCustomTitle(dialogView)
				.setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();
	}

	/**
	 * ******************************************************************
	 * CODE LINE INFO
	 * ******************************************************************
	 */
	public static String codeLineInfo(Thread aThread) {
		// Formats the stack element at index 2 of the given thread's trace as class.method():line,
		// for example "a.b.Foo.bar():42". A trace shorter than three elements throws
		// ArrayIndexOutOfBoundsException.
		StackTraceElement stet;
		String info;

		stet = aThread.getStackTrace()[2];

		info = stet.getClassName();
		info += ".";
		info += stet.getMethodName() + "():" + stet.getLineNumber();
		return info;
	}

	/**
	 * ******************************************************************
	 * EXCEPTION STRING
	 * ******************************************************************
	 */
	public static String exceptionString(Exception e) {
		String stackTrace = null;
		// Printing into a StringWriter captures the full trace, including causes, as one string
		// instead of sending it to stderr.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		stackTrace = writer.toString();

		return stackTrace;
	}

	/**
	 * ******************************************************************
	 * PROCESAR RESULTADO DE POST
	 * ******************************************************************
	 */
	public static void procesarResultadoPost(Context ctx, String retorno) {
		// A validation message has every "ERRORVALIDACION" removed and goes to the plain error
		// dialog titled "Atención". Any other text goes whole to the severe dialog. A null retorno
		// throws NullPointerException here.
		if (retorno.startsWith("ERRORVALIDACION")) {
			JeDroid.mostrarDialogError(ctx, "Atención", retorno.replace("ERRORVALIDACION", ""));
			return;
		}
		JeDroid.mostrarDialogErrorGrave(ctx, retorno);
	}

	/**
	 * ******************************************************************
	 * VERIFICAR Y PROCESAR RESULTADO DE POST
	 * ******************************************************************
	 */
	public static String verificarProcesarResultadoPost(Context ctx, String retorno) throws JSONException {
		// Shows a dialog only when verificarPost found an error. Returns null on success,
		// otherwise the message, which may still carry its "ERRORVALIDACION" prefix.
		String retornoVerificadoPost = verificarPost(retorno);

		if (retornoVerificadoPost != null) {
			procesarResultadoPost(ctx, retornoVerificadoPost);
		}

		return retornoVerificadoPost;
	}

	/**
	 * ******************************************************************
	 * VERIFICAR RESULTADO DE POST
	 * ******************************************************************
	 */
	public static String verificarPost(String retorno) throws JSONException {

		// A null response is turned into a synthetic ERRORPOST string whose millisecond timestamp
		// helps tell one occurrence from another.
		if (retorno == null) {
			Date d = new Date();
			retorno = "ERRORPOST-" + "Resultado nulo CodSeg: " + d.getTime();
		}

		//verificar error de petición (error de conección o error de servidos)
		String partes[] = retorno.split("-");
		// Only the piece between the first and second hyphen is kept. For example,
		// "ERRORPOST-timeout-x" gives "Error grave de petición.timeout". A response that is not
		// ERRORPOST falls through and must be valid JSON, or JSONException is thrown.
		if (partes.length > 1) {
			if (partes[0].equals("ERRORPOST")) {
				return "Error grave de petición." + partes[1];
			}
		}

		JSONObject resultado = new JSONObject(retorno);
		// The "error" key is required, and so is "errorValidacion" when error is true.
		if (resultado.getBoolean("error")) {
			//verificar si trata de un error de de validación
			if (resultado.getBoolean("errorValidacion")) {

				String mensaje = "";
				String resultadoInicial = "ERRORVALIDACION";

				JSONArray valoresError1 = resultado.getJSONArray("errorValList");
				// Each entry is added as "-entry\n". For example, ["A","B"] gives
				// "ERRORVALIDACION-A\n-B\n".
				for (int k = 0; k < valoresError1.length(); k++) {
					mensaje = mensaje + "-" + valoresError1.getString(k) + "\n";

					// The check runs on the growing message. Once any entry contains this text,
					// the prefix stays dropped, and procesarResultadoPost then shows the severe
					// dialog.
					if (mensaje.contains("Error grave WS EXT A WS INT")) {
						resultadoInicial = "";
					}
				}
				return resultadoInicial + mensaje;
			} else {
				return resultado.getString("mensaje");
			}
		}

		// Null means the response reported no error.
		return null;
	}

	/**
	 * ******************************************************************
	 * FECHA STRING
	 * ******************************************************************
	 */
	public static String getFechaHoraString(Date fecha, String formato) {
		// A null date gives null instead of formatting. A format string that SimpleDateFormat
		// rejects throws IllegalArgumentException.
		if (fecha == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formato);
		sdf.setLenient(false);
		String fechaString = sdf.format(fecha);
		return fechaString;
	}

	/**
	 * ******************************************************************
	 * FOTOS
	 * ******************************************************************
	 */
	public static int exifToDegrees(int exifOrientation) {
		// Only the three rotate constants map to degrees. Every other orientation value, including
		// flips, normal and undefined, gives 0.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Returns the largest factor, stepping down from 1.0 by 0.02, for which cantBytesInicial times
	 * the factor is at most 1024. For example, 1500 fails at 0.70 (1050) and fits at about 0.68
	 * (1020). Inputs of 1024 or less, including zero and negatives, return 1.0. Above roughly
	 * 51200 no step fits, and 0.2 is returned.
	 */
	public static double calcularMultiplicador(int cantBytesInicial) {

		boolean verificado = false;
		double multiplicador = 1.0d;
		int kbytesMaximos = 1024;

		while (!verificado) {

			// Fifty steps of 0.02 leave a rounding rest, not an exact 0.0.
			if (multiplicador < 0.01) {
				multiplicador = 0.2;
				verificado = true;
			} else if (kbytesMaximos >= (cantBytesInicial * multiplicador)) {
				verificado = true;
			} else {
				multiplicador = multiplicador - 0.02;
			}

		}
		return multiplicador;
	}

}
