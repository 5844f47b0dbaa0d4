package py.gov.ande.droid.app.ande.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Environment of the app. SplashActivity loads assets entorno/ENTORNO_SISTEMA.properties into
 * ENTORNO_PROPERTIES_MAP before any client class reads its base URI from it.
 */
public class EntornoConfig {

    public static final String ENTORNO_SISTEMA = "local";

    public static final Map<String, String> ENTORNO_PROPERTIES_MAP = new HashMap<String, String>();

    public static final String CLIENT_KEY = "YOUR_CLIENT_KEY";
}
