/*
 * Downloads a file and opens it. Creating a DownloadTask shows a non-cancelable progress dialog
 * and starts DescargarTask at once. The background step fetches the URL and writes the body to a
 * file. onPostExecute dismisses the dialog and opens that file through FileProvider with
 * AUTHORITY. Anything other than HTTP 200 with content type application/pdf gives a null file and
 * a toast instead of a viewer.
 */
package py.gov.ande.droid.app.ande.utils;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the invoice PDF at the given URL into the app's Downloads folder and opens it with a PDF viewer
 * through LegacyCompatFileProvider. The download starts when the task is created.
 */
public class DownloadTask {

    private static final String TAG = DownloadTask.class.getSimpleName();
    /**
     * Must match the authority of a FileProvider declared for the app, or getUriForFile throws.
     */
    public static final String AUTHORITY = "py.gov.ande.droid.app.ande.provider";

    private final Context context;
    private ProgressDialog progressDialog;

    /**
     * ProgressDialog needs a window, so context must be an Activity; it is held until
     * onPostExecute runs.
     */
    public DownloadTask(Context context, String url) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Descargando Factura...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new DescargarTask().execute(url);
    }

    private class DescargarTask extends AsyncTask<String, Void, File> {

        @Override
        protected File doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // The comparison is exact apart from case, so a type with parameters, such as
                // application/pdf followed by a charset, counts as a failed download.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || !"application/pdf".equalsIgnoreCase(connection.getContentType())) {
                    return null;
                }
                // getExternalFilesDir can return null when external storage is unavailable; the
                // next call then throws, and the catch returns null.
                File directorio = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                directorio.mkdirs();
                // guessFileName takes the name from Content-Disposition or else from the URL;
                // FileOutputStream overwrites any file already there with that name.
                File archivo = new File(directorio, URLUtil.guessFileName(urls[0],
                        connection.getHeaderField("Content-Disposition"), "application/pdf"));
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(archivo);
                byte[] buffer = new byte[4096];
                int leidos;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((leidos = input.read(buffer)) != -1) {
                    output.write(buffer, 0, leidos);
                }
                output.close();
                input.close();
                return archivo;
            } catch (Exception e) {
                Log.e(TAG, "ERROR-GRAVE. CodSeg[" + System.nanoTime() + "] Mensaje: " + e.getMessage(), e);
                return null;
            } finally {
                // Runs on every path, including the early return and the catch.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(File archivo) {
            progressDialog.dismiss();
            if (archivo == null) {
                Toast.makeText(context, "No se pudo descargar la factura.", Toast.LENGTH_LONG).show();
                return;
            }
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, archivo);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Grants the viewer read access to this one content URI; without it the other app
            // cannot open the file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "Instale un lector de PDF para ver la factura.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
