/*
 * Sends the claim (reclamo) requests. Each public method builds an HttpPost that only carries the
 * URL, fills a list of form fields, and hands both to doPost. doPost adds the common fields and
 * runs a blocking OkHttp POST, so it must run off the main thread, and it needs the certificate
 * text Certificado reads and LoginActivity.clientKey. Every method returns the response body as
 * text, or null when the call throws or the status is not successful; no answer is parsed here.
 */
package py.gov.ande.droid.app.ande.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import py.gov.ande.droid.app.ande.activities.LoginActivity;
import py.gov.ande.droid.app.ande.utils.Certificado;
import py.gov.ande.droid.app.ande.utils.EntornoConfig;

/**
 * Static client for the "uri.sara" claim services: blocking form POSTs to base + "/" + path that
 * return the JSON text, or null when the call fails.
 */
public class SaraServicesClient {

    /**
     * Read once, when the class loads, from the map SplashActivity fills; if uri.sara is not yet
     * there, this stays null and every URL begins with the text null.
     */
    public static final String HOST_BASE_CONTEXT = EntornoConfig.ENTORNO_PROPERTIES_MAP.get("uri.sara");
    /**
     * Joined between the base and each path, as in base + "/" + "v1/reclamo/enviar".
     */
    public static final String BASE_SERVICES = "/";

    private static final String URL_RECLAMO_ENVIAR = "v1/reclamo/enviar";
    private static final String URL_RECLAMO_LISTAR_CIUDADES = "v1/reclamo/listarCiudades";
    private static final String URL_RECLAMO_LISTAR_BARRIOS = "v1/reclamo/listarBarrios";
    private static final String URL_RECLAMO_RECUPERAR = "v1/reclamo/recuperar";

    /**
     * Appends clientKey, app and appVersion to the caller's list, so the list it is given changes;
     * each pair then becomes one form field, in list order.
     */
    public static String doPost(HttpPost post, List<NameValuePair> list) {
        String resultado = null;
        FormBody.Builder mFormBodyBuilder = new FormBody.Builder();
        list.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        list.add(new BasicNameValuePair("app", "android"));
        list.add(new BasicNameValuePair("appVersion", "10"));
        for (NameValuePair data : list) {
            mFormBodyBuilder.add(data.getName(), data.getValue());
        }
        try {
            // When Certificado returns null, this call throws, and the catch below returns null as
            // for any other failure.
            SSLSocketFactory sslSocketFactory = Certificado.handleCertificationOnOlderDevices().getSocketFactory();
            // A new client is built for each call, with five-minute limits on connect, read and
            // write, so a stalled server can block the calling thread that long at each stage.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .sslSocketFactory(sslSocketFactory)
                    .build();
            // Only the URI of the HttpPost is used; the body sent is OkHttp's form body.
            Request request = new Request.Builder()
                    .url(post.getURI().toURL())
                    .post(mFormBodyBuilder.build())
                    .header("Accept", "application/json")
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            // A non-2xx status leaves resultado null, the same as an exception, so callers see
            // only null in both cases.
            if (response.isSuccessful()) {
                resultado = response.body().string();
            }
        } catch (Exception e) {
            // The exception is dropped after printing; the null return is the only sign of
            // failure.
            System.out.println("error");
        }
        return resultado;
    }

    public static String reclamo_enviar(String hashAuth, String nis, String nombreApellido, String telefono,
                                        String codAveria, String idOrigen, String idDepartamento, String idBarrio,
                                        String idCar, String referencia, String idMunicipio, String direccion,
                                        String numeroCasa) {
        // Sends the claim, renaming two fields to the names the request uses: idDepartamento goes
        // as idDpto and idBarrio as codigoBarrio.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECLAMO_ENVIAR);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("hashAuth", hashAuth));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("nombreApellido", nombreApellido));
        nameValuePairs.add(new BasicNameValuePair("telefono", telefono));
        nameValuePairs.add(new BasicNameValuePair("codAveria", codAveria));
        nameValuePairs.add(new BasicNameValuePair("idOrigen", idOrigen));
        nameValuePairs.add(new BasicNameValuePair("idDpto", idDepartamento));
        nameValuePairs.add(new BasicNameValuePair("codigoBarrio", idBarrio));
        nameValuePairs.add(new BasicNameValuePair("idCar", idCar));
        nameValuePairs.add(new BasicNameValuePair("referencia", referencia));
        nameValuePairs.add(new BasicNameValuePair("idMunicipio", idMunicipio));
        nameValuePairs.add(new BasicNameValuePair("direccion", direccion));
        nameValuePairs.add(new BasicNameValuePair("numeroCasa", numeroCasa));
        return doPost(post, nameValuePairs);
    }

    /**
     * Sends only the department as idDpto.
     */
    public static String reclamo_listarCiudadess(String idDepartamento) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECLAMO_LISTAR_CIUDADES);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idDpto", idDepartamento));
        return doPost(post, nameValuePairs);
    }

    /**
     * Sends only the municipality as idMunicipio.
     */
    public static String reclamo_listarBarrios(String idMunicipio) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECLAMO_LISTAR_BARRIOS);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idMunicipio", idMunicipio));
        return doPost(post, nameValuePairs);
    }

    /**
     * Sends only the phone number as telefono to v1/reclamo/recuperar.
     */
    public static String reclamo_recuperar(String telefono) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECLAMO_RECUPERAR);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("telefono", telefono));
        return doPost(post, nameValuePairs);
    }
}
