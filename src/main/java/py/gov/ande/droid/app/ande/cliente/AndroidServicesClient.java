/*
 * Sends form POSTs to the host taken from the "uri.android" property and returns the response body
 * as text. doPost and doPostFile build a new OkHttp client per call with a TLS socket factory
 * limited to a given certificate. doPost builds it from SplashActivity.inputStreamSSLString, and
 * doPostFile gets it from Certificado. doPostObject uses the Apache client and may hand back the
 * raw entity for PDF or Excel responses. Failures are not thrown: callers get a string starting
 * with "ERRORPOST-CodSeg:" followed by a nanoTime code. ping and verificarUltimaVersion only build
 * a URL and call doPost.
 */
package py.gov.ande.droid.app.ande.cliente;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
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

import py.gov.ande.droid.app.ande.activities.SplashActivity;
import py.gov.ande.droid.app.ande.utils.Certificado;
import py.gov.ande.droid.app.ande.utils.EntornoConfig;

public class AndroidServicesClient {

    public static final String BASE_SERVICES = "/";
    public static final String HOST_BASE_CONTEXT = EntornoConfig.ENTORNO_PROPERTIES_MAP.get("uri.android");

    private static final String URL_PING = "rest/ping";
    private static final String URL_ULTIMAS_FACTURAS = "v2/suministro/ultimasFacturas";
    private static final String URL_VERIFICAR_ULTIMA_VERSION = "v1/verificarVersion";
    private static final String URL_LOGIN = "v2/login";


    /**
     * Parses the certificate string, stores it as the only entry "ca" of an empty keystore, and
     * initializes a TLS context with that keystore's trust managers, so a server chain must lead
     * to that one certificate. If any step throws, it prints the trace and returns null.
     */
    private static SSLContext handleCertificationOnOlderDevices() {

        SSLContext sslContext = null;

        try {

            // Load CA
            CertificateFactory cf = CertificateFactory
                    .getInstance("X.509");
            // Requires SplashActivity.cargarPropiedades to have run; a null string throws here and
            // the method returns null.
            InputStream caInput = new ByteArrayInputStream(SplashActivity.inputStreamSSLString.getBytes("UTF-8"));

            Certificate ca;

            try {

                ca = cf.generateCertificate(caInput);
            } finally {

                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore; setCertificateEntry throws on a
            // keystore that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            final TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            final X509TrustManager origTrustmanager = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager[] wrappedTrustManagers = new TrustManager[]{

                new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {

                        return origTrustmanager.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(
                            X509Certificate[] certs, String authType) throws CertificateException {

                        origTrustmanager.checkClientTrusted(certs, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

                        origTrustmanager.checkServerTrusted(certs, authType);
                    }
                }

            };
            // Create an SSLContext that uses the KeyStore's TrustManagers
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; a null SecureRandom lets
            // the provider use its default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            SSLSocketFactory sf = sslContext.getSocketFactory();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return sslContext;

    }

    /**
     * Overwritten by each successful doPost or doPostFile. Its body has already been read by
     * string(), so only status and headers stay useful.
     */
    static Response responseFinal;
    /**
     * Appends clientKey, app and appVersion "10" to the caller's list, so the list is changed
     * after the call; a null list sends an empty form without those fields. A 2xx response returns
     * the body; any other status closes the response and throws into the catch, so it returns the
     * error string built at the start. For example, verificarUltimaVersion's empty list becomes
     * clientKey, app and appVersion.
     */
    public static String doPost(HttpPost post, List<NameValuePair> paramsList) {
        String codigoSeguimiento = String.valueOf(System.nanoTime());
        String errorPost = "ERRORPOST-CodSeg:" + codigoSeguimiento;
        String mensaje = errorPost;

        RequestBody formBody = new FormBody.Builder().build();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (paramsList != null) {
            paramsList.add(new BasicNameValuePair("clientKey", EntornoConfig.CLIENT_KEY));
            paramsList.add(new BasicNameValuePair("app", "android"));
            paramsList.add(new BasicNameValuePair("appVersion", "10"));

            for (NameValuePair pair : paramsList) {
                formBodyBuilder.add(pair.getName(), pair.getValue());
            }
            formBody = formBodyBuilder.build();
        }

        try {
            SSLSocketFactory sslSocketFactory = handleCertificationOnOlderDevices().getSocketFactory();
            // Create an OkHttpClient
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory)
                    .build();


            // 3. build a Request, which is a HTTP request object
            Request request = new Request.Builder().url(post.getURI().toURL())
                    .post(formBody)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json") // content type header
                    .build();
            // 4. the request object is converted to Call
            Call call = okHttpClient.newCall(request);
            // 5. make synchronous request with okHttpClient
            Response response = call.execute();
            if (response.isSuccessful()) {
                responseFinal = null;

                mensaje = response.body().string();
                responseFinal = response;



            } else {
                response.close();
                throw new IOException("Unexpected code " + response);
            }
        } catch (Exception e) {
            System.out.println("error");
            e.getStackTrace();
        }
        return mensaje;
    }

    /**
     * The caller supplies the full body and no default fields are added; connect, read and write
     * timeouts are 5 minutes each, and trust comes from Certificado rather than the local method.
     * Results and errors follow doPost.
     */
    public static String doPostFile(HttpPost post, RequestBody requestBody) {
        String codigoSeguimiento = String.valueOf(System.nanoTime());
        String errorPost = "ERRORPOST-CodSeg:" + codigoSeguimiento;
        String mensaje = errorPost;
        try {
            Certificado certificado = new Certificado();
            SSLSocketFactory sslSocketFactory = certificado.handleCertificationOnOlderDevices().getSocketFactory();
            // Create an OkHttpClient
            OkHttpClient okHttpClient = new OkHttpClient();
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

            okHttpClientBuilder.connectTimeout(5, TimeUnit.MINUTES);
            okHttpClientBuilder.readTimeout(5, TimeUnit.MINUTES);
            okHttpClientBuilder.writeTimeout(5, TimeUnit.MINUTES);

            okHttpClientBuilder.sslSocketFactory(sslSocketFactory);
            // Only this built client, with the timeouts and socket factory, is used for the call.
            okHttpClient = okHttpClientBuilder.build();

            // 3. build a Request, which is a HTTP request object
            Request request = new Request.Builder().url(post.getURI().toURL())
                    .post(requestBody)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded") // content type header
                    .build();
            // 4. the request object is converted to Call
            Call call = okHttpClient.newCall(request);
            // 5. make synchronous request with okHttpClient
            Response response = call.execute();
            if (response.isSuccessful()) {
                responseFinal = null;

                mensaje = response.body().string();
                responseFinal = response;
            } else {
                response.close();
                throw new IOException("Unexpected code " + response);
            }


        } catch (Exception e) {
            System.out.println("error");
            e.getStackTrace();
        }
        return mensaje;
    }

    /**
     * On 200, looks for a Content-Type header equal, after trimming and ignoring case, to the PDF
     * or either Excel type. A value with parameters such as "application/pdf; charset=x" does not
     * match. A match returns the unread HttpEntity and leaves the connection manager open so the
     * caller can read it. Otherwise the text is read and the manager shut down. A non-200 status
     * returns the error string plus " code: " and the status, and an exception returns the error
     * string alone.
     */
    public static Object doPostObject(HttpPost post, List<NameValuePair> paramsList) {
        String codigoSeguimiento = String.valueOf(System.nanoTime());
        String errorPost = "ERRORPOST-CodSeg:" + codigoSeguimiento;
        try {
            post.setHeader("Accept", "application/json;charset=UTF-8");
            post.setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                boolean esExcelPdf=false;

                for (Header header : response.getAllHeaders()) {

                    if (header.getName().trim().equalsIgnoreCase("Content-Type") &&
                            (header.getValue().trim().equalsIgnoreCase("application/pdf")
                                    || header.getValue().trim().equalsIgnoreCase("application/vnd.ms-excel")
                                    || header.getValue().trim().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
                        esExcelPdf = true;
                        break;
                    }

                }

                if (esExcelPdf) {
                    return response.getEntity();
                } else {
                    String texto = EntityUtils.toString(response.getEntity());
                    client.getConnectionManager().shutdown();
                    return texto;
                }
            } else {
                client.getConnectionManager().shutdown();
                return errorPost + " code: " +  response.getStatusLine().getStatusCode();
            }
        } catch (Exception e) {
            return errorPost;
        }
    }

    public static String ping() {
        // A new list is passed so the default fields doPost appends do not land in a caller's
        // list.
        return doPost(new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PING), new ArrayList<NameValuePair>());
    }

    /**
     * doPost appends to this list, so calling twice with the same list sends the default fields
     * twice.
     */
    public static String ping(List<NameValuePair> paramsList) {
        return doPost(new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PING), paramsList);
    }





    /**
     * SplashActivity parses the result as JSON, and on failure it gets the ERRORPOST string
     * instead.
     */
    public static String verificarUltimaVersion() {
        return doPost(new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_VERIFICAR_ULTIMA_VERSION), new ArrayList<NameValuePair>());
    }

}
