/*
 * Wraps the account web service in static calls. Each endpoint method builds an HttpPost whose URI
 * (the configured host value, a slash, then a relative path) is the only part doPost and
 * doPostFile read, fills a list of form fields or a multipart body, and hands it to one of those
 * helpers. They send it through OkHttp with an SSL context that trusts a single CA certificate,
 * and return either the response body text or a string of ERRORPOST-CodSeg: followed by
 * System.nanoTime() when anything inside their try block fails, including a non-2xx status.
 * doPostObject takes a separate path through the Apache DefaultHttpClient and can return a raw
 * entity for PDF or spreadsheet responses. The last successful OkHttp response is kept in the
 * shared static responseFinal. Some endpoints send the class's own clientKey field (three of them
 * also send LoginActivityV2.token), while others take key and token as arguments.
 */
package py.gov.ande.droid.app.ande.cliente;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.SplashActivity;
import py.gov.ande.droid.app.ande.utils.Certificado;
import py.gov.ande.droid.app.ande.utils.EntornoConfig;
import py.gov.ande.droid.app.ande.utils.JeDroid;

public class MiCuentaServicesClient {


    /**
     * Joins host and path, so every endpoint URL is HOST_BASE_CONTEXT + "/" + relative path; a
     * host value ending in a slash would give a double slash.
     */
    public static final String BASE_SERVICES = "/";
    /**
     * Read once, at class initialization, from EntornoConfig under "uri.miCuenta". If the key is
     * missing the value is null and concatenation produces URLs starting with "null/", which are
     * not absolute; converting them to URL inside the post helpers' try fails and the caller gets
     * the error string.
     */
    public static final String HOST_BASE_CONTEXT = EntornoConfig.ENTORNO_PROPERTIES_MAP.get("uri.miCuenta");
    private static final String URL_PING = "rest/ping";
    private static final String URL_LOGIN = "v2/login";
    private static final String URL_ULTIMAS_FACTURAS = "v2/suministro/ultimasFacturas";
    private static final String URL_LECTURA_APORTADA = "v2/suministro/lecturaAportada";
    private static final String URL_LECTURA_APORTADA_MT = "v2/suministro/lecturaAportadaMT";
    private static final String URL_CAMBIAR_PASSWORD = "v2/cambiarPassword";
    private static final String URL_ELIMINAR_USUARIO = "v2/eliminarCuenta";
    private static final String URL_RECUPERAR_PASSWORD = "v2/recuperarPassword";
    private static final String URL_SITUACION_ACTUAL = "v2/suministro/situacionActual";
    private static final String URL_HISTORICO_CONSUMO_MONTO = "v2/suministro/historicoConsumoMonto";
    private static final String URL_SERVICIOS_NIS_TELEFONO = "v2/serviciosNisTelefono/listar";
    private static final String URL_SERVICIOS_NIS_TELEFONO_ELIMINAR = "v2/serviciosNisTelefono/eliminar";
    private static final String URL_SERVICIOS_NIS_TELEFONO_MODIFICAR = "v2/serviciosNisTelefono/modificar";
    private static final String URL_NIS_NUMERO_MOVIL_AGREGAR = "v3/cliente/numeroTelefonoViaApp";
    private static final String URL_SUMINISTRO_TIENE_DEUDA = "v3/suministro/tieneDeuda";
    private static final String URL_SUBSCRIBIR = "v2/subscribir";
    private static final String URL_BLOQUEAR_DESBLOQUEAR_SUMINISTRO = "v2/suministro/bloquearDesbloquear";

    private static final String URL_SUMINISTRO_CALCULAR_CONSUMO = "rest/open/suministro/calcularConsumo";

    /**
     * Sent as clientKey by the methods that have no clientKey parameter; methods that declare a
     * clientKey parameter shadow this field and send the caller's value instead.
     */
    private static final String clientKey = "YOUR_CLIENT_KEY";

    /**
     * Shared by all calls and threads, so concurrent calls overwrite one another. Its body has
     * already been consumed by string(), so only status and headers remain usable, and a call that
     * fails before reading the body leaves the previous value in place.
     */
    static Response responseFinal;

    /**
     * Builds a TLS context whose only trusted root is the certificate parsed from
     * SplashActivity.inputStreamSSLString, so that string must be set before any request. Any
     * exception is printed and swallowed.
     */
    private static SSLContext handleCertificationOnOlderDevices() {
        SSLContext sslContext = null;

        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The certificate text is turned into UTF-8 bytes; CertificateFactory for X.509
            // accepts PEM or DER, and generateCertificate reads only the first certificate in the
            // stream.
            InputStream caInput = new ByteArrayInputStream(SplashActivity.inputStreamSSLString.getBytes("UTF-8"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closed in finally so the stream is released even when parsing throws; the
                // exception still reaches the outer catch.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory keystore, which must be done before
            // entries can be set.
            keyStore.load(null, null);
            // The keystore holds this one entry under alias "ca"; the system CAs are not added.
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // Initialised from this keystore alone, so the factory's trust managers accept only
            // server chains that lead to the loaded CA.
            tmf.init(keyStore);
            // With the default algorithm the first manager is an X509TrustManager. The wrapper
            // below delegates each of its three checks unchanged to it.
            final X509TrustManager originalTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {

                        @Override
                        public X509Certificate[] getAcceptedIssuers()
                        {
                            return originalTrustManager.getAcceptedIssuers();
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
                        {
                            originalTrustManager.checkClientTrusted(certs, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
                        {
                            originalTrustManager.checkServerTrusted(certs, authType);
                        }
                    }
            };
            // Create an SSLContext that uses the KeyStore's TrustManagers
            sslContext = SSLContext.getInstance("TLS");
            // No key managers means no client certificate is offered; a null SecureRandom makes
            // TLS use its default source.
            sslContext.init(null, tmf.getTrustManagers(), null);

            SSLSocketFactory sf = sslContext.getSocketFactory();

        }catch (Exception e) {
            e.printStackTrace();
        }
        // Null if the failure happened before SSLContext.getInstance. If init itself threw, the
        // context is returned uninitialised and getSocketFactory on it throws
        // IllegalStateException.
        return sslContext;
    }

    /**
     * Sends the pairs as a form body and returns the response text, or the ERRORPOST string on any
     * failure inside the try.
     */
    public static String doPost(HttpPost httppost, List<NameValuePair> queryStringParams){
        // For example, a nanoTime of 5123456789 gives "ERRORPOST-CodSeg:5123456789". This is what
        // the caller receives unless a 2xx body is read.
        String errorGenericoCodSeg= "ERRORPOST"+"-CodSeg:"+System.nanoTime();
        String mensaje = errorGenericoCodSeg;
        RequestBody formBody=null;

        FormBody.Builder builder = new FormBody.Builder();

        // A null list sends an empty form, without even the app and appVersion fields.
        if(queryStringParams != null) {
            // Appends to the caller's own list, outside the try. An unmodifiable list throws
            // UnsupportedOperationException to the caller, and a list reused across calls gains
            // another app/appVersion pair each time. Null names or values reach
            // FormBody.Builder.add here too, so whatever it throws also propagates.
            queryStringParams.add(new BasicNameValuePair("app", "android"));
            queryStringParams.add(new BasicNameValuePair("appVersion", "10"));
            for (NameValuePair nameValuePair : queryStringParams) {
                builder.add(nameValuePair.getName(),nameValuePair.getValue());
            }
        }

        try {
            formBody = builder.build();
            // A fresh SSL context and client are built on every call. A null context makes
            // getSocketFactory throw NullPointerException, which the catch turns into the error
            // string.
            SSLContext sslContext = handleCertificationOnOlderDevices();
            SSLSocketFactory sf = sslContext.getSocketFactory();
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sf)
                    .build();

            // Only the URI of httppost is used; any headers or entity set on it are ignored.
            Request request = new Request.Builder()
                    .url(httppost.getURI().toURL())
                    .post(formBody)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build();

            // Blocks the calling thread until the server answers or the call fails. On Android,
            // network access on the main thread raises NetworkOnMainThreadException by default.
            Response response = client.newCall(request).execute();

            // Any status outside 200–299, such as 401, closes the response and throws. The catch
            // swallows it, so the caller gets only the ERRORPOST string and never the server's
            // status or body.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            // Cleared first so that if reading the body throws, responseFinal is null rather than
            // still pointing at an earlier call's response.
            responseFinal = null;
            mensaje = response.body().string();

            responseFinal=response;
        } catch (Exception e) {
            System.out.println("error");
            e.getStackTrace();
        }
        return mensaje;
    }

    /**
     * Same contract as doPost, but for a ready-built body such as the multipart requests of the
     * reading uploads. The trust setup comes from a Certificado instance rather than from this
     * class's method.
     */
    public static String doPostFile(HttpPost httppost, RequestBody requestBody){
        String errorGenericoCodSeg= "ERRORPOST"+"-CodSeg:"+System.nanoTime();
        String mensaje = errorGenericoCodSeg;
        try {
            Certificado certificado = new Certificado();
            SSLContext sslContext = certificado.handleCertificationOnOlderDevices();
            SSLSocketFactory sf = sslContext.getSocketFactory();

            OkHttpClient client = new OkHttpClient();
            OkHttpClient.Builder clientBuilder=new OkHttpClient.Builder();
            // Five-minute connect, read and write timeouts, against OkHttp's 10-second defaults,
            // leave room for slow photo uploads.
            clientBuilder.connectTimeout(5L, TimeUnit.MINUTES); // connect timeout
            clientBuilder.readTimeout(5L, TimeUnit.MINUTES);    // socket timeout
            clientBuilder.writeTimeout(5L, TimeUnit.MINUTES);
            clientBuilder.sslSocketFactory(sf);
            client = clientBuilder.build();

            Request request = new Request.Builder()
                    .url(httppost.getURI().toURL())
                    .post(requestBody)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .build();

            Response response = client.newCall(request).execute();

            // As in doPost, a non-2xx status ends as the ERRORPOST string with no status code.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
            responseFinal = null;
            mensaje = response.body().string();
            responseFinal=response;
        } catch (Exception e) {
            System.out.println("error");
            e.getStackTrace();
        }
        return mensaje;
    }

    /**
     * Uses the Apache client without the custom SSL context and returns one of three things: the
     * raw HttpEntity for PDF or spreadsheet responses, the body as a String, or an error string.
     */
    public static Object doPostObject(HttpPost httppost, List<NameValuePair> queryStringParams){
        HttpResponse response;
        Object result=null;
        String errorGenericoCodSeg= "ERRORPOST"+"-CodSeg:"+System.nanoTime();
        try {
            httppost.setHeader("Accept", "application/json;charset=UTF-8");
            // Parameters are URL-encoded as UTF-8; unlike doPost, no app or appVersion fields are
            // added.
            httppost.setEntity(new UrlEncodedFormEntity(queryStringParams, "UTF-8"));
            DefaultHttpClient client = new DefaultHttpClient();
            response = client.execute(httppost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                boolean tipoContenidoPdfExcel = false;
                Header[] headers = response.getAllHeaders();
                // The trimmed Content-Type value must equal one of the three types in full,
                // ignoring case. A value with parameters, such as "application/pdf; name=x", does
                // not match and takes the string path.
                for (Header h : headers) {

                    if (h.getName().trim().equalsIgnoreCase("Content-Type")) {
                        if(h.getValue().trim().equalsIgnoreCase("application/pdf") || h.getValue().trim().equalsIgnoreCase("application/vnd.ms-excel")
                                || h.getValue().trim().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                            tipoContenidoPdfExcel = true;
                            break;
                        }
                    }
                }
                if(tipoContenidoPdfExcel){
                    // The connection manager is left open so the caller can still stream the
                    // binary content from the returned entity.
                    result=response.getEntity();
                }else{
                    // The body is read fully into a string before shutdown, because shutting down
                    // the connection manager closes its connections.
                    result = EntityUtils.toString(response.getEntity());
                    client.getConnectionManager().shutdown();
                }

            } else {
                // For example, a 404 yields "ERRORPOST-CodSeg:5123456789 code: 404".
                result = errorGenericoCodSeg+" code: "+response.getStatusLine().getStatusCode();
                client.getConnectionManager().shutdown();
            }
        } catch(Exception e) {
            // Exceptions yield the bare error string, without a code suffix.
            result = errorGenericoCodSeg;
        }
        return result;
    }

    /**
     * The empty list is non-null, so doPost still adds app and appVersion to it.
     */
    public static String ping() {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PING);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        return doPost(httppost, queryStringParams);
    }

    /**
     * The caller's list is modified: app and appVersion are appended to it.
     */
    public static String ping(List<NameValuePair> queryStringParams) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PING);
        return doPost(httppost, queryStringParams);
    }

    public static String login(String token, String documentoIdentificacion, String password, String clientKey) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_LOGIN);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        // A null token is replaced by the literal "a", so kwfxtoken is always present.
        if (token == null) queryStringParams.add(new BasicNameValuePair("kwfxtoken", "a"));
        else queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("documentoIdentificacion", documentoIdentificacion));
        queryStringParams.add(new BasicNameValuePair("password", password));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(httppost, queryStringParams);
    }

    /**
     * Sends this class's clientKey field and the value of LoginActivityV2.token at the moment of
     * the call.
     */
    public static String ultimasFacturas(String nis, String cantidad) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_ULTIMAS_FACTURAS);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("cantidad", cantidad));

        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", LoginActivityV2.token));

        return doPost(httppost, queryStringParams);
    }


    /**
     * Key and token come from the arguments; the clientKey parameter shadows the class field.
     */
    public static String recuperarHistorico(String token, String clientKey, String nis) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_HISTORICO_CONSUMO_MONTO);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        return doPost(httppost, queryStringParams);
    }


    /**
     * Sends the same three fields as situacionActual, but to the listing endpoint for services
     * tied to the nis.
     */
    public static String serviciosNisTelefono(String token, String nis, String clientKey) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SERVICIOS_NIS_TELEFONO);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(httppost, queryStringParams);
    }

    public static String situacionActual(String token, String nis, String clientKey) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SITUACION_ACTUAL);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(httppost, queryStringParams);
    }

    /**
     * Errors while building the multipart body propagate as exceptions, while send and status
     * failures come back from doPostFile as the error string.
     */
    public static String lecturaAportada(String token, String nis, String clientKey, String lectura, File archivo) throws Exception{
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_LECTURA_APORTADA);

        RequestBody requestBody;

        // File.length() is 0 both for an empty file and for one that does not exist, so either
        // case sends only the text fields.
        if(archivo.length()>0){
            JSONObject multimediaExtra = new JSONObject();
            multimediaExtra.put("origen" , "A");
            multimediaExtra.put("name" , archivo.getName());
            // getMimeType can return null; org.json's put with a null value removes the key, so
            // "type" is then simply absent from the JSON.
            multimediaExtra.put("type" , getMimeType(archivo.getName()));
            // size is in bytes and lastModified in milliseconds since the epoch, both as reported
            // by File.
            multimediaExtra.put("size" , archivo.length());
            multimediaExtra.put("lastModified" , archivo.lastModified());

            // The file part is always labelled image/jpeg, whatever getMimeType returned, and its
            // content is read from disk when the request is written.
            requestBody = new MultipartBody.Builder()
                    .addFormDataPart("kwfxtoken", token)
                    .addFormDataPart("nis",nis)
                    .addFormDataPart("lectura", lectura)
                    .addFormDataPart("clientKey", clientKey)
                    .addFormDataPart("multimedia", archivo.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), archivo))
                    .addFormDataPart("multimediaExtra" , multimediaExtra.toString())
                    .addFormDataPart("app", "android")
                    .addFormDataPart("appVersion", "10")
                    .setType(MultipartBody.FORM)
                    .build();
        }else{
            requestBody = new MultipartBody.Builder()
                    .addFormDataPart("kwfxtoken", token)
                    .addFormDataPart("nis",nis)
                    .addFormDataPart("lectura", lectura)
                    .addFormDataPart("clientKey", clientKey)
                    .addFormDataPart("app", "android")
                    .addFormDataPart("appVersion", "10")
                    .setType(MultipartBody.FORM)
                    .build();
        }

        String result = doPostFile(httppost, requestBody);
        return result;
    }

    /**
     * Same flow as lecturaAportada, but with three readings (active, reactive, power) in place of
     * one, sent to the MT endpoint.
     */
    public static String lecturaAportadaMT(String token, String nis, String clientKey, String lecturaActiva, String lecturaReactiva, String lecturaPotencia, File archivo) throws Exception{
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_LECTURA_APORTADA_MT);

        RequestBody requestBody;

        if(archivo.length()>0){
            JSONObject multimediaExtra = new JSONObject();
            multimediaExtra.put("origen" , "A");
            multimediaExtra.put("name" , archivo.getName());
            multimediaExtra.put("type" , getMimeType(archivo.getName()));
            multimediaExtra.put("size" , archivo.length());
            multimediaExtra.put("lastModified" , archivo.lastModified());

            requestBody = new MultipartBody.Builder()
                    .addFormDataPart("kwfxtoken", token)
                    .addFormDataPart("nis", nis)
                    .addFormDataPart("lecturaActiva", lecturaActiva)
                    .addFormDataPart("lecturaReactiva", lecturaReactiva)
                    .addFormDataPart("lecturaPotencia", lecturaPotencia)
                    .addFormDataPart("clientKey", clientKey)
                    .addFormDataPart("multimedia", archivo.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), archivo))
                    .addFormDataPart("multimediaExtra" , multimediaExtra.toString())
                    .addFormDataPart("app", "android")
                    .addFormDataPart("appVersion", "10")
                    .setType(MultipartBody.FORM)
                    .build();

        }else{
            requestBody = new MultipartBody.Builder()
                    .addFormDataPart("kwfxtoken", token)
                    .addFormDataPart("nis", nis)
                    .addFormDataPart("lecturaActiva", lecturaActiva)
                    .addFormDataPart("lecturaReactiva", lecturaReactiva)
                    .addFormDataPart("lecturaPotencia", lecturaPotencia)
                    .addFormDataPart("clientKey", clientKey)
                    .addFormDataPart("app", "android")
                    .addFormDataPart("appVersion", "10")
                    .setType(MultipartBody.FORM)
                    .build();

        }

        String result = doPostFile(httppost, requestBody);
        return result;
    }

    /**
     * "foto.jpg" gives "jpg" and "a.tar.gz" gives "gz", while ".config" (dot at index 0) and
     * "archivo" (no dot) give an empty string.
     */
    private static String getFileExtension(File file) {
        String name = file.getName();
        if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0) {
            return name.substring(name.lastIndexOf(".") + 1);
        }
        return "";
    }

    /**
     * Looks the name up in the platform's file-name map by its extension; the result is null when
     * the map has no entry. Here it is given a file name, not a URL.
     */
    public static String getMimeType(String url) {
        return URLConnection.getFileNameMap().getContentTypeFor(url);
    }

    /**
     * Sends this class's clientKey field and LoginActivityV2.token read at call time, not values
     * from arguments.
     */
    public static String serviciosNisTelefonoModificar(String nis, String numeroMovil, String codigoServicio, String estado){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SERVICIOS_NIS_TELEFONO_MODIFICAR);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("numeroMovil", numeroMovil));
        queryStringParams.add(new BasicNameValuePair("codigoServicio", codigoServicio));
        queryStringParams.add(new BasicNameValuePair("estado", estado));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", LoginActivityV2.token));
        return doPost(httppost, queryStringParams);
    }

    /**
     * Sends this class's clientKey field and LoginActivityV2.token, like
     * serviciosNisTelefonoModificar.
     */
    public static String serviciosNisTelefonoEliminar(String nis, String numeroMovil){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SERVICIOS_NIS_TELEFONO_ELIMINAR);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("numeroMovil", numeroMovil));

        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", LoginActivityV2.token));
        return doPost(httppost, queryStringParams);
    }

    /**
     * All three passwords are passed as given; this method does not compare the new password with
     * its confirmation.
     */
    public static String cambiarPassword(String token, String password, String nuevoPassword, String clientKey, String confirmarPassword) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_CAMBIAR_PASSWORD);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("password", password));
        queryStringParams.add(new BasicNameValuePair("nuevoPassword", nuevoPassword));
        queryStringParams.add(new BasicNameValuePair("confirmarPassword", confirmarPassword));
        return doPost(httppost, queryStringParams);
    }

    public static String eliminarUsuario(String token, String password, String documentoIdentificacion, String clientKey) {
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_ELIMINAR_USUARIO);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("password", password));
        queryStringParams.add(new BasicNameValuePair("documentoIdentificacion", documentoIdentificacion));
        return doPost(httppost, queryStringParams);
    }

    /**
     * Sends no kwfxtoken, only the key, the document number and viaCambio.
     */
    public static String recuperarPasword(String clientKey, String documentoIdentificacion, String viaCambio){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECUPERAR_PASSWORD);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("documentoIdentificacion", documentoIdentificacion));
        queryStringParams.add(new BasicNameValuePair("viaCambio", viaCambio));

        return  doPost(httppost, queryStringParams);
    }


    /**
     * Sends no kwfxtoken; the OTP request identifier and code travel with the number.
     */
    public static String nisNumeroMovilAgregar(String nis, String numeroMovil, String solicitudOTP, String codigoOTP){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_NIS_NUMERO_MOVIL_AGREGAR);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("nis",nis));
        // parseInt drops leading zeros, so "0981123456" is sent as "981123456". A non-numeric
        // value, or one above 2147483647, throws NumberFormatException to the caller before any
        // request is made.
        queryStringParams.add(new BasicNameValuePair("numeroMovil", String.valueOf(Integer.parseInt(numeroMovil))));
        queryStringParams.add(new BasicNameValuePair("solicitudOTP", solicitudOTP));
        queryStringParams.add(new BasicNameValuePair("codigoOTP",codigoOTP));
        // fechaAlta is the device's current time, passed to JeDroid.getFechaHoraString with the
        // pattern dd/MM/yyyy HH:mm:ss.
        queryStringParams.add(new BasicNameValuePair("fechaAlta", JeDroid.getFechaHoraString(new Date(),"dd/MM/yyyy HH:mm:ss")));
        return  doPost(httppost, queryStringParams);
    }

    /**
     * Posts to the rest/open path, but still sends the class's clientKey field and the token given
     * as argument.
     */
    public static String calcularConsumoSuministro(String nis, String fechaLectura, String auxiliar2, String kwfxtoken){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_CALCULAR_CONSUMO);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("fechaLectura", fechaLectura));
        queryStringParams.add(new BasicNameValuePair("auxiliar2", auxiliar2));
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", kwfxtoken));
        return  doPost(httppost, queryStringParams);
    }


    /**
     * Sends only the class's clientKey field and the nis, with no token.
     */
    public static String suministroTieneDeuda(String nis){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_TIENE_DEUDA);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        return  doPost(httppost, queryStringParams);
    }


    /**
     * Sends no token; the password and its confirmation are passed unchanged, together with the
     * OTP request identifier and code.
     */
    public static String subscribir(String documentoIdentificacion, String numeroMovil, String correo, String password, String passwordConfirmacion, String solicitudOTP, String codigoOTP){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUBSCRIBIR);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();
        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("documentoIdentificacion", documentoIdentificacion));
        queryStringParams.add(new BasicNameValuePair("numeroMovil", numeroMovil));
        queryStringParams.add(new BasicNameValuePair("correo", correo));
        queryStringParams.add(new BasicNameValuePair("password", password));
        queryStringParams.add(new BasicNameValuePair("passwordConfirmacion", passwordConfirmacion));
        queryStringParams.add(new BasicNameValuePair("solicitudOTP", solicitudOTP));
        queryStringParams.add(new BasicNameValuePair("codigoOTP", codigoOTP));
        return  doPost(httppost, queryStringParams);
    }


    /**
     * The class's clientKey field is sent, and indicadorBloqueo is passed through exactly as the
     * caller gives it.
     */
    public static String bloquearDesbloquearSuministro(String token, String nis, String indicadorBloqueo){
        HttpPost httppost = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_BLOQUEAR_DESBLOQUEAR_SUMINISTRO);
        List<NameValuePair> queryStringParams = new ArrayList<NameValuePair>();

        queryStringParams.add(new BasicNameValuePair("clientKey", clientKey));
        queryStringParams.add(new BasicNameValuePair("kwfxtoken", token));
        queryStringParams.add(new BasicNameValuePair("nis", nis));
        queryStringParams.add(new BasicNameValuePair("indicadorBloqueo", indicadorBloqueo));

        return  doPost(httppost, queryStringParams);
    }

    /*
     install a trust manager that validates certificate chains against the service's CA
      */
    private static void trustEveryone() {
        try {
            SSLContext context = handleCertificationOnOlderDevices();
            // A null context leaves the process-wide default unchanged. Otherwise every
            // HttpsURLConnection opened afterwards in the process uses this single-CA factory.
            if (context != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
