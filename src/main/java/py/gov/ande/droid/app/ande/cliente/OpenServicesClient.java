/*
 * Builds and sends form-encoded POST requests to the service whose base address is read from
 * EntornoConfig under the key "uri.open", with one static method per endpoint. Each endpoint
 * method joins HOST_BASE_CONTEXT, BASE_SERVICES and a path constant into an HttpPost and fills a
 * list of name/value pairs. It hands both either to doPost, which sends them through OkHttp and
 * returns the reply text or an error string, or to doPostObject, which sends them through the
 * Apache client and may return a raw entity for document downloads. Several methods read the
 * static LoginActivity.clientKey at call time, while others take the key as a parameter. The only
 * state kept between calls is responseFinal, written by doPost.
 */
package py.gov.ande.droid.app.ande.cliente;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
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

import py.gov.ande.droid.app.ande.activities.LoginActivity;
import py.gov.ande.droid.app.ande.utils.Certificado;
import py.gov.ande.droid.app.ande.utils.EntornoConfig;
import py.gov.ande.droid.app.ande.utils.JeDroid;

/**
 * Every member is static, so callers use the class directly and never keep an instance.
 */
public class OpenServicesClient {

    /**
     * Read once, when the class is initialized; if the map has no "uri.open" entry the value is
     * null, and string concatenation then makes every URL below start with the text null.
     */
    public static final String HOST_BASE_CONTEXT = EntornoConfig.ENTORNO_PROPERTIES_MAP.get("uri.open");

    /**
     * Placed between the base address and each path, so with a base value B the login URL is
     * B/v3/login; a base value that already ends in a slash would give a double slash.
     */
    public static final String BASE_SERVICES = "/";
    private static final String URL_PING = "rest/ping";

    /**
     * Each path carries its own version prefix, v3 or v4, and is appended exactly as written, so
     * moving one endpoint to another version means editing only its constant.
     */
    private static final String URL_REGISTRAR_USUARIO = "v4/cliente/nuevo";
    private static final String URL_MODIFICAR_USUARIO = "v3/cliente/modificar";
    private static final String URL_VALIDAR_USUARIO = "v4/cliente/validar";
    private static final String URL_RECUPERAR_USUARIO = "v4/cliente/recuperar";
    private static final String URL_OLVIDO_PASSWORD = "v3/cliente/olvidoPass";


    private static final String URL_RECUPERAR_HISTORICO = "v3/cliente/historico";

    private static final String URL_LOGIN = "v3/login";
    private static final String URL_LOGOUT = "v3/logout";

    private static final String URL_FACTURA_HISTORICO = "v3/factura/historico";
    private static final String URL_FACTURA_PENDIENTE = "v4/factura/pendiente";



    /**
     * These two paths are public, unlike the rest; URL_FACTURA_PDF is posted to by both
     * ultimaFacturaPendientePdf and facturaPdf, which differ only in the fields they send.
     */
    public static final String URL_FACTURA_PDF = "v4/suministro/facturaPdf";
    public static final String URL_PENULTIMA_FACTURA_PDF = "v4/suministro/penultimaFacturaPendientePdf";


    private static final String URL_SUMINISTRO_POSICION = "v4/suministro/posicion";


    /**
     * Holds the same path as URL_SUMINISTRO_CALCULAR_CONSUMO.
     */
    private static final String URL_CALCULAR_CONSUMO = "v4/suministro/calcularConsumo";


    private static final String URL_CALCULAR_CONSUMO_MT = "v4/suministro/calcularConsumoMT";


    private static final String URL_BANCO_DATOS = "v4/suministro/bancoDatos";
    private static final String URL_NIS_NUMERO_MOVIL_AGREGAR = "v3/cliente/numeroTelefonoViaApp";

    private static final String URL_SUMINISTRO_HISTORICO_CONSUMO_MONTO = "v4/suministro/historicoConsumoMonto";

    private static final String URL_SOLICIUD_FACTURA_FIJA_NUEVO = "v4/solicitudFacturaFija/nuevo";
    /**
     * Used by both suministroCalcularConsumo and calcularConsumoSuministro, which post different
     * field sets to this one path.
     */
    private static final String URL_SUMINISTRO_CALCULAR_CONSUMO = "v4/suministro/calcularConsumo";
    private static final String URL_SUMINISTRO_TIENE_DEUDA = "v4/suministro/situacionActual";

    private static final String URL_CALCULAR_CONSUMO_FIJO = "v4/consumoFijo/simular";

    private static final String URL_TIGO_MONEY_BOTON_PAGO = "v4/tigoMoney/botonPago";

    /**
     * Shared by every caller: doPost sets it to null before reading a body and to the response
     * afterwards, so it holds the last successful OkHttp Response, whose body has already been
     * read into a string and cannot be read again. With concurrent calls it holds whichever
     * response was stored last.
     */
    static Response responseFinal;

    /**
     * Sends the form through OkHttp. Only the URI of the given HttpPost is read; any headers or
     * entity already set on it are not sent. A status outside 200-299 is turned into an
     * IOException and handled by the catch below, so callers get a String back and no exception:
     * the reply's body, or "ERRORPOST-CodSeg:n" when the call failed.
     */
    public static String doPost(HttpPost post, List<NameValuePair> list) {
        //Timestamp used as a code in the error msg
        String SEPARATOR = ":";
        // nanoTime is a relative counter, not a wall-clock time; a reading of 1234 gives the text
        // "ERRORPOST-CodSeg:1234".
        long CODE_SEG = System.nanoTime();
        String ERROR_MSG = "ERRORPOST-CodSeg" + SEPARATOR + CODE_SEG;
        // Starts as the error text and is replaced only after a successful body has been read, so
        // every failure path returns ERROR_MSG unchanged.
        String mensaje = ERROR_MSG;

        FormBody.Builder mFormBodyBuilder = new FormBody.Builder();

        // A null list sends an empty form with no app fields. Otherwise the two entries are
        // appended to the caller's own list, outside the try, so the list must accept add, and a
        // list reused for a second call carries app and appVersion twice.
        if (list != null) {
            list.add(new BasicNameValuePair("app", "android"));
            list.add(new BasicNameValuePair("appVersion", "10"));
            // Fields are sent in list order. A null name or value is rejected by FormBody with an
            // exception that escapes doPost, because this loop runs before the try.
            for (NameValuePair data : list) {
                mFormBodyBuilder.add(data.getName(), data.getValue());
            }
        }

        try {
            //SSL Certificate Handling
            new Certificado();
            // The socket factory from Certificado is installed on the builder below, so every
            // doPost call uses its TLS setup; any exception while obtaining it ends in the catch
            // and yields the error text.
            SSLSocketFactory sslSocketFactory = Certificado.handleCertificationOnOlderDevices().getSocketFactory();

            //Request Handling
            OkHttpClient client = new OkHttpClient();

            // A new client is built on each call, with 5-minute connect, read and write timeouts,
            // so a stalled server can hold the calling thread for minutes before the error text
            // comes back.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(5, TimeUnit.MINUTES);
            builder.readTimeout(5, TimeUnit.MINUTES);
            builder.writeTimeout(5, TimeUnit.MINUTES);
            builder.sslSocketFactory(sslSocketFactory);

            OkHttpClient okHttpClient = builder.build();

            // toURL throws when the URI is not absolute, and that ends in the catch with the error
            // text.
            Request request = new Request.Builder()
                    .url(post.getURI().toURL())
                    .post(mFormBodyBuilder.build())
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build();


            // execute blocks the calling thread until the reply headers arrive or a timeout fires.
            Response response = okHttpClient.newCall(request).execute();

            // The response is closed before throwing so its connection is released, since this
            // path never reads the body.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // Cleared first, so that if reading the body fails, responseFinal does not keep an
            // earlier call's response.
            responseFinal = null;
            // string reads the whole body and closes it; an empty body yields an empty string,
            // which the caller receives as a success.
            mensaje = response.body().string();
            responseFinal = response;
        } catch (Exception e) {
            System.out.println("error");

            e.getStackTrace();
        }

        return mensaje;


    }

    /**
     * Posts the form through the Apache HttpClient instead of OkHttp and returns one of three
     * kinds of Object: the reply text as a String, the raw HttpEntity when the Content-Type names
     * a PDF or spreadsheet, or an error String. Unlike doPost, it writes the Accept header and
     * entity onto the given HttpPost, sends the list without adding app fields, and counts only
     * status 200 as success. Callers must check the type with instanceof before use.
     */
    public static Object doPostObject(HttpPost post, List<NameValuePair> list) {
        Object respose = null;

        //Timestamp used as a code in the error msg
        String SEPARATOR = ":";
        long CODE_SEG = System.nanoTime();
        // Uses the same format as doPost; a 404 reply extends it, for example to
        // "ERRORPOST-CodSeg:1234 code: 404".
        String ERROR_MSG = "ERRORPOST-CodSeg" + SEPARATOR + CODE_SEG;

        try {
            post.setHeader("Accept", "application/json;charset=UTF-8");
            // Encodes the list as UTF-8 form data; setEntity replaces any entity already on the
            // post.
            post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));

            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(post);
            // Any status other than exactly 200, including other 2xx codes such as 204, returns
            // the error text with the code appended, after shutting the client down.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                respose = ERROR_MSG + " code: " + response.getStatusLine().getStatusCode();
                client.getConnectionManager().shutdown();
                return respose;
            } else {
                // Scans the headers for a Content-Type whose whole value, trimmed and compared
                // ignoring case, equals one of three document types. A value with parameters, such
                // as application/pdf followed by a charset, does not match and goes to the text
                // branch.
                Header[] headers = response.getAllHeaders();
                boolean esPdf = false;
                for (Header hd : headers) {
                    if (hd.getName().trim().equalsIgnoreCase("Content-Type")) {
                        if (hd.getValue().trim().equalsIgnoreCase("application/pdf")) {
                            esPdf = true;
                            break;
                        } else if (hd.getValue().trim().equalsIgnoreCase("application/vnd.ms-excel")) {
                            esPdf = true;
                            break;
                        } else if (hd.getValue().trim().equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                            esPdf = true;
                            break;
                        }
                    }
                }
                if (esPdf) {
                    // The entity is returned with its stream still open and the client not shut
                    // down, because the caller has to read the content from it; shutting the
                    // client here would cut that stream.
                    respose = response.getEntity();
                } else {
                    // The body is read fully into a string, decoded with the charset the entity
                    // declares or the library default when it declares none, and only then is the
                    // client shut down.
                    respose = EntityUtils.toString(response.getEntity());
                    client.getConnectionManager().shutdown();
                }
                return respose;
            }
        } catch (Exception e) {
            respose = ERROR_MSG;
            return respose;
        }
    }


    /**
     * Sends a fresh list, so the form holds only the app and appVersion fields that doPost adds.
     */
    public static String ping() {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PING);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        return doPost(post, nameValuePairs);
    }

    /**
     * doPost appends the app fields to the list passed in, so the caller's list is changed by this
     * call.
     */
    public static String ping(List<NameValuePair> list) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PING);
        return doPost(post, list);
    }

    /**
     * The reply text is returned as received; this method neither checks it nor stores any token
     * or key from it.
     */
    public static String login(String kwfxtoken, String usuario, String pass, String clientKey) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_LOGIN);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("kwfxtoken", kwfxtoken));
        nameValuePairs.add(new BasicNameValuePair("usuario", usuario));
        nameValuePairs.add(new BasicNameValuePair("pass", pass));
        nameValuePairs.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(post, nameValuePairs);
    }

    /**
     * Takes clientKey as a parameter rather than reading LoginActivity.clientKey.
     */
    public static String logout(String kwfxtoken, String clientKey) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_LOGOUT);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("kwfxtoken", kwfxtoken));
        nameValuePairs.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(post, nameValuePairs);
    }

    // facturaPendiente (v4: nis)
    public static String facturaPendiente(String nis) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_FACTURA_PENDIENTE);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPost(post, nameValuePairs);
    }

    // facturaHistorico (v3: nis, cantidad, clientKey)
    public static String facturaHistorico(String nis, String cantidad) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_FACTURA_HISTORICO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("cantidad", cantidad));
        // clientKey is read from the static field when the call is made; if it is null then,
        // doPost's form loop throws.
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        return doPost(post, nameValuePairs);
    }

    // suministroCalcularConsumo (v4: nis, lecturaActual, clientKey)
    public static String suministroCalcularConsumo(String nis, String lecturaActual) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_CALCULAR_CONSUMO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("lecturaActual", lecturaActual));
        // Sends one reading as lecturaActual; calcularConsumoSuministro posts three readings to
        // the same path.
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        return doPost(post, nameValuePairs);
    }

    // suministroCalcularConsumoMT (v4: nis, lecturaActualActiva, lecturaActualReactiva, lecturaPotencia, clientKey)
    public static String suministroCalcularConsumoMT(String nis, String lecturaActualActiva, String lecturaActualReactiva, String lecturaPotencia) {
        // Posts to the separate MT path, with active, reactive and power readings instead of the
        // single reading used by suministroCalcularConsumo.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_CALCULAR_CONSUMO_MT);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("lecturaActualActiva", lecturaActualActiva));
        nameValuePairs.add(new BasicNameValuePair("lecturaActualReactiva", lecturaActualReactiva));
        nameValuePairs.add(new BasicNameValuePair("lecturaPotencia", lecturaPotencia));
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        return doPost(post, nameValuePairs);
    }

    // suministroPosicion (v4: nis)
    public static String suministroPosicion(String nis) {
        // Sends only nis, with no clientKey.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_POSICION);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPost(post, nameValuePairs);
    }

    //bancoDatos (v4: nis, usuario, clave)
    public static String bancoDatos(String nis, String usuario, String clave) {
        // Sends no clientKey; usuario and clave go in the form body exactly as given.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_BANCO_DATOS);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("usuario", usuario));
        nameValuePairs.add(new BasicNameValuePair("clave", clave));
        return doPost(post, nameValuePairs);
    }

    // registrarUsuario (v4: nis,nombre,apellido1,apellido2,telParticular,telLaboral,telCelular,cedula,calle1,calle2,departamento,localidad,barrio,email,nroPuerta,emFact,vctoFact,descFact,emOt,reqPago,pass)
    public static String registrarUsuario(String nis, String nombre, String apellido1, String apellido2, String telParticular, String telLaboral, String telCelular, String cedula, String calle1, String calle2, String departamento, String localidad, String barrio, String email, String nroPuerta, String vctoFact, String emFact, String descFact, String emOt, String reqPago, String pass) {
        // The signature takes vctoFact before emFact, but the form sends emFact first, as the
        // comment above lists them, so callers must pass arguments in signature order.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_REGISTRAR_USUARIO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("nombre", nombre));
        nameValuePairs.add(new BasicNameValuePair("apellido1", apellido1));
        nameValuePairs.add(new BasicNameValuePair("apellido2", apellido2));
        nameValuePairs.add(new BasicNameValuePair("telParticular", telParticular));
        nameValuePairs.add(new BasicNameValuePair("telLaboral", telLaboral));
        nameValuePairs.add(new BasicNameValuePair("telCelular", telCelular));
        nameValuePairs.add(new BasicNameValuePair("cedula", cedula));
        nameValuePairs.add(new BasicNameValuePair("calle1", calle1));
        nameValuePairs.add(new BasicNameValuePair("calle2", calle2));
        nameValuePairs.add(new BasicNameValuePair("departamento", departamento));
        nameValuePairs.add(new BasicNameValuePair("localidad", localidad));
        nameValuePairs.add(new BasicNameValuePair("barrio", barrio));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("nroPuerta", nroPuerta));
        nameValuePairs.add(new BasicNameValuePair("emFact", emFact));
        nameValuePairs.add(new BasicNameValuePair("vctoFact", vctoFact));
        nameValuePairs.add(new BasicNameValuePair("descFact", descFact));
        nameValuePairs.add(new BasicNameValuePair("emOt", emOt));
        nameValuePairs.add(new BasicNameValuePair("reqPago", reqPago));
        // pass is the last field, and registration sends no clientKey.
        nameValuePairs.add(new BasicNameValuePair("pass", pass));

        return doPost(post, nameValuePairs);
    }

    // modificarUsuario (v3: kwfxtoken,nombre,apellido1,apellido2,telParticular,telLaboral,telCelular,cedula,calle1,calle2,departamento,localidad,barrio,email,nroPuerta,emFact,vctoFact,descFact,emOt,reqPago,act,clientKey)
    public static String modificarUsuario(String kwfxtoken, String act, String nombre, String apellido1, String apellido2, String telParticular, String telLaboral, String telCelular, String cedula, String calle1, String calle2, String departamento, String localidad, String barrio, String email, String nroPuerta, String vctoFact, String emFact, String descFact, String emOt, String reqPago, String clientKey) {
        // act is the second parameter but is sent near the end, just before clientKey; as in
        // registrarUsuario, vctoFact comes before emFact in the signature.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_MODIFICAR_USUARIO);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("kwfxtoken", kwfxtoken));
        nameValuePairs.add(new BasicNameValuePair("nombre", nombre));
        nameValuePairs.add(new BasicNameValuePair("apellido1", apellido1));
        nameValuePairs.add(new BasicNameValuePair("apellido2", apellido2));
        nameValuePairs.add(new BasicNameValuePair("telParticular", telParticular));
        nameValuePairs.add(new BasicNameValuePair("telLaboral", telLaboral));
        nameValuePairs.add(new BasicNameValuePair("telCelular", telCelular));
        nameValuePairs.add(new BasicNameValuePair("cedula", cedula));
        nameValuePairs.add(new BasicNameValuePair("calle1", calle1));
        nameValuePairs.add(new BasicNameValuePair("calle2", calle2));
        nameValuePairs.add(new BasicNameValuePair("departamento", departamento));
        nameValuePairs.add(new BasicNameValuePair("localidad", localidad));
        nameValuePairs.add(new BasicNameValuePair("barrio", barrio));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("nroPuerta", nroPuerta));
        nameValuePairs.add(new BasicNameValuePair("emFact", emFact));
        nameValuePairs.add(new BasicNameValuePair("vctoFact", vctoFact));
        nameValuePairs.add(new BasicNameValuePair("descFact", descFact));
        nameValuePairs.add(new BasicNameValuePair("emOt", emOt));
        nameValuePairs.add(new BasicNameValuePair("reqPago", reqPago));
        nameValuePairs.add(new BasicNameValuePair("act", act));
        nameValuePairs.add(new BasicNameValuePair("clientKey", clientKey));

        return doPost(post, nameValuePairs);
    }

    // validarUsuario (v4: nis, hash)
    public static String validarUsuario(String nis, String hash) {
        // Sends nis and hash only, with no clientKey or token.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_VALIDAR_USUARIO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("hash", hash));
        return doPost(post, nameValuePairs);
    }

    // recuperarUsuario (v4: kwfxtoken,pass)
    public static String recuperarUsuario(String kwfxtoken, String pass) {
        // Identified by kwfxtoken rather than nis, with no clientKey.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECUPERAR_USUARIO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("kwfxtoken", kwfxtoken));
        nameValuePairs.add(new BasicNameValuePair("pass", pass));
        return doPost(post, nameValuePairs);
    }

    // recuperarHistorico (v3: kwfxtoken, clientKey)
    public static String recuperarHistorico(String kwfxtoken, String clientKey) {
        // Both the token and clientKey come from the caller here.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_RECUPERAR_HISTORICO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("kwfxtoken", kwfxtoken));
        nameValuePairs.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(post, nameValuePairs);
    }

    // olvidoPassword (v3: clientKey, nis)
    public static String olvidoPassword(String nis) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_OLVIDO_PASSWORD);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // clientKey is read from LoginActivity at call time and sent before nis; field order in
        // the form follows the order of the add calls.
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPost(post, nameValuePairs);
    }

    // ultimaFacturaPendientePdf (v4: nis)
    public static Object ultimaFacturaPendientePdf(String nis) {
        // Returns whatever doPostObject gives: a String for an error or a text reply, or an
        // HttpEntity that the caller must consume when the server sends a document.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_FACTURA_PDF);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPostObject(post, nameValuePairs);
    }

    // penUltimaFacturaPendientePdf (v4: nis)
    public static Object penUltimaFacturaPendientePdf(String nis) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_PENULTIMA_FACTURA_PDF);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPostObject(post, nameValuePairs);
    }

    // facturaPdf (v4: nro_nis,sec_nis,sec_rec,f_fact)
    public static Object facturaPdf(String nroNis, String secNis, String secRec, String fFact) {
        // Uses the same path as ultimaFacturaPendientePdf but identifies the invoice by four
        // fields instead of nis; the field names use underscores while the parameters are camel
        // case.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_FACTURA_PDF);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nro_nis", nroNis));
        nameValuePairs.add(new BasicNameValuePair("sec_nis", secNis));
        nameValuePairs.add(new BasicNameValuePair("sec_rec", secRec));
        nameValuePairs.add(new BasicNameValuePair("f_fact", fFact));
        return doPostObject(post, nameValuePairs);
    }


    // nisNumeroMovilAgregar (v3: clientKey,nis,numeroMovil,solicitudOTP,codigoOTP,fechaAlta)
    public static String nisNumeroMovilAgregar(String nis, String numeroMovil, String solicitudOTP, String codigoOTP) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_NIS_NUMERO_MOVIL_AGREGAR);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        // The number goes through parseInt before sending, so leading zeros are dropped
        // ("0981123456" is sent as "981123456"). Text that is not a plain int, or a value above
        // 2147483647, throws NumberFormatException out of this method before any request is made.
        nameValuePairs.add(new BasicNameValuePair("numeroMovil", String.valueOf(Integer.parseInt(numeroMovil))));
        nameValuePairs.add(new BasicNameValuePair("solicitudOTP", solicitudOTP));
        nameValuePairs.add(new BasicNameValuePair("codigoOTP", codigoOTP));
        // fechaAlta is taken from the device clock at the moment of the call, not supplied by the
        // caller.
        nameValuePairs.add(new BasicNameValuePair("fechaAlta", (JeDroid.getFechaHoraString(new Date(), "dd/MM/yyyy HH:mm:ss"))));
        return doPost(post, nameValuePairs);
    }


    /**
     * Unlike nisNumeroMovilAgregar, numeroCelular is sent exactly as given, with no parsing, and
     * no fechaAlta field is added.
     */
    public static String solicitudFacturaFijaNuevo(String nis, String nombres, String apellidos, String numeroCedula,
                                                   String numeroCelular, String correo, String solicitudOTP, String codigoOTP) {
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SOLICIUD_FACTURA_FIJA_NUEVO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("nombres", nombres));
        nameValuePairs.add(new BasicNameValuePair("apellidos", apellidos));
        nameValuePairs.add(new BasicNameValuePair("numeroCedula", numeroCedula));
        nameValuePairs.add(new BasicNameValuePair("numeroCelular", numeroCelular));
        nameValuePairs.add(new BasicNameValuePair("correo", correo));
        nameValuePairs.add(new BasicNameValuePair("solicitudOTP", solicitudOTP));
        nameValuePairs.add(new BasicNameValuePair("codigoOTP", codigoOTP));

        return doPost(post, nameValuePairs);
    }


    public static String calcularConsumoSuministro(String nis, String lectura1, String lectura2, String lectura3) {
        // Posts to the same path as suministroCalcularConsumo but sends three readings, lectura1
        // to lectura3, instead of lecturaActual.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_CALCULAR_CONSUMO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("lectura1", lectura1));
        nameValuePairs.add(new BasicNameValuePair("lectura2", lectura2));
        nameValuePairs.add(new BasicNameValuePair("lectura3", lectura3));
        return doPost(post, nameValuePairs);
    }

    public static String suministroTieneDeuda(String nis) {
        // Returns the reply text from the situacionActual path unchanged; any reading of debt
        // status from it is left to the caller.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_TIENE_DEUDA);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPost(post, nameValuePairs);
    }

    public static String historicoConsumoMonto(String nis) {
        // Sends clientKey from LoginActivity and nis, and returns the reply text unchanged.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_SUMINISTRO_HISTORICO_CONSUMO_MONTO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPost(post, nameValuePairs);
    }

    // calcularConsumoFijo (clientKey,nis)
    public static String calcularConsumoFijo(String nis) {
        // Sends only clientKey and nis; no readings are passed for this simulation.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_CALCULAR_CONSUMO_FIJO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("clientKey", LoginActivity.clientKey));
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        return doPost(post, nameValuePairs);
    }

    // tigoMoneyBotonPago (v4: nis,ultimaFactura,clientKey)
    public static String tigoMoneyBotonPago(String nis, String ultimaFactura, String clientKey) {
        // clientKey comes from the caller here, not from LoginActivity, and is sent after nis and
        // ultimaFactura.
        HttpPost post = new HttpPost(HOST_BASE_CONTEXT + BASE_SERVICES + URL_TIGO_MONEY_BOTON_PAGO);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("nis", nis));
        nameValuePairs.add(new BasicNameValuePair("ultimaFactura", ultimaFactura));
        nameValuePairs.add(new BasicNameValuePair("clientKey", clientKey));
        return doPost(post, nameValuePairs);
    }
}
