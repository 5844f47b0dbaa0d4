package py.gov.ande.droid.app.ande.activities;

import org.json.JSONObject;

import py.gov.ande.droid.app.ande.utils.EntornoConfig;

/**
 * Session fields that MisDatosFragment, CuentaFragment, MiCuentaActivity and OpenServicesClient
 * read. LoginActivityV2.procesarResultadoLogin fills them; the public screens send clientKey
 * before any login.
 */
public class LoginActivity {

    public static String clientKey = EntornoConfig.CLIENT_KEY;
    public static String token;
    public static JSONObject datos;
    public static String login;
    public static String nombre;
    public static String apellido;
    public static String snis;
    public static String spass;
}
