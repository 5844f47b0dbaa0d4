/*
 * Stand-in for the app's remote JSON services (uri.android, uri.miCuenta, uri.open, uri.sara), which
 * can't be had here. A small HTTP server on 127.0.0.1 that keeps its state in memory, seeded from
 * stubs/datos.json, and answers only the paths that the app calls, in the envelope that
 * JeDroid.verificarPost reads. Its "SMS" and "mails" are printed on standard output.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class StandInServer {

    public static final int PUERTO = 18089;

    private final JSONObject datos;
    private final Map<String, String> sesiones = new HashMap<>();
    private final Map<String, String> codigos = new HashMap<>();
    private final Map<String, JSONObject> altasPendientes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private int ultimoReclamo = 1000;

    public StandInServer(String archivoDatos) throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(archivoDatos)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PUERTO), 0);
        http.createContext("/", this::atender);
    }

    public static void main(String[] args) throws Exception {
        StandInServer servidor = new StandInServer(args.length > 0 ? args[0] : "stubs/datos.json");
        servidor.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PUERTO);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The state the server holds now. */
    public JSONObject datos() {
        return datos;
    }

    /** The last code this server sent for a two-step request, by the key it was sent for. */
    public String codigoEnviado(String clave) {
        return codigos.get(clave);
    }

    private synchronized void atender(HttpExchange ex) throws IOException {
        byte[] cuerpo = ex.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> archivos = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            leerFormulario(ex.getRequestURI().getRawQuery(), p);
        }
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (tipo != null && tipo.startsWith("multipart/form-data")) {
            leerMultipart(cuerpo, tipo.substring(tipo.indexOf("boundary=") + 9), p, archivos);
        } else {
            leerFormulario(new String(cuerpo, StandardCharsets.UTF_8), p);
        }
        Object respuesta;
        try {
            respuesta = responder(ex.getRequestURI().getPath(), p, archivos);
        } catch (Exception e) {
            respuesta = "{\"error\":true,\"errorValidacion\":false,\"mensaje\":\"Error del servidor\"}";
        }
        if (respuesta == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] salida;
        if (respuesta instanceof byte[]) {
            salida = (byte[]) respuesta;
            ex.getResponseHeaders().set("Content-Type", "application/pdf");
            ex.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"factura_" + p.get("nro_nis") + "_" + p.get("sec_rec") + ".pdf\"");
        } else {
            salida = respuesta.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        ex.sendResponseHeaders(200, salida.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(salida);
        }
    }

    private Object responder(String ruta, Map<String, String> p, Map<String, byte[]> archivos) throws Exception {
        switch (ruta) {
            case "/android/v1/verificarVersion":
                int version = Integer.parseInt(p.getOrDefault("appVersion", "0"));
                return ok(new JSONObject().put("actualizadoUltimaVersion",
                        version >= datos.getInt("versionActual") ? "S" : "N"), "");
            case "/miCuenta/v2/login":
                return login(p);
            case "/miCuenta/v2/recuperarPassword":
                return recuperarPassword(p);
            case "/miCuenta/v2/subscribir":
                return subscribir(p);
            case "/open/v4/suministro/calcularConsumo":
                return calcularConsumo(p.get("nis"), p.get("lecturaActual"));
            case "/open/v4/suministro/calcularConsumoMT":
                return calcularConsumoMT(p);
            case "/open/v4/suministro/situacionActual":
                return consultaPublica(p.get("nis"));
            case "/open/v4/consumoFijo/simular":
                return consumoFijo(p.get("nis"));
            case "/open/v4/solicitudFacturaFija/nuevo":
                return solicitudFacturaFija(p);
            case "/open/v3/cliente/numeroTelefonoViaApp":
                return agregarTelefono(p);
            case "/sara/v1/reclamo/listarCiudades":
                return ok(new JSONObject().put("lista", ciudades(p.get("idDpto"))), "");
            case "/sara/v1/reclamo/listarBarrios":
                return ok(new JSONObject().put("lista", barrios(p.get("idMunicipio"))), "");
            case "/sara/v1/reclamo/enviar":
                return enviarReclamo(p);
            case "/sara/v1/reclamo/recuperar":
                return recuperarReclamo(p.get("telefono"));
            default:
                break;
        }
        // Every other call acts for a logged-in user and must carry a live token.
        String documento = sesiones.get(p.get("kwfxtoken"));
        boolean conocida = documento != null && cuenta(documento) != null;
        switch (ruta) {
            case "/miCuenta/v2/cambiarPassword":
            case "/miCuenta/v2/eliminarCuenta":
            case "/miCuenta/v2/suministro/situacionActual":
            case "/miCuenta/v2/suministro/historicoConsumoMonto":
            case "/miCuenta/v2/suministro/ultimasFacturas":
            case "/miCuenta/v2/serviciosNisTelefono/listar":
            case "/miCuenta/v2/serviciosNisTelefono/modificar":
            case "/miCuenta/v2/serviciosNisTelefono/eliminar":
            case "/miCuenta/v2/suministro/lecturaAportada":
            case "/miCuenta/v2/suministro/lecturaAportadaMT":
            case "/miCuenta/v2/suministro/bloquearDesbloquear":
            case "/open/v3/logout":
            case "/open/v3/cliente/modificar":
            case "/open/v4/suministro/facturaPdf":
                if (!conocida) {
                    return error(false, "Sesión no válida. Ingrese nuevamente.");
                }
                break;
            default:
                return null;
        }
        JSONObject cuenta = cuenta(documento);
        if (ruta.equals("/miCuenta/v2/cambiarPassword")) {
            return cambiarPassword(cuenta, p);
        } else if (ruta.equals("/miCuenta/v2/eliminarCuenta")) {
            return eliminarCuenta(cuenta, p);
        } else if (ruta.equals("/open/v3/logout")) {
            sesiones.remove(p.get("kwfxtoken"));
            return ok(new JSONObject(), "Sesión cerrada.").put("logout", "true");
        } else if (ruta.equals("/open/v3/cliente/modificar")) {
            return modificarUsuario(cuenta, p);
        }
        String nis = p.containsKey("nis") ? p.get("nis") : p.get("nro_nis");
        JSONObject suministro = suministro(nis);
        if (suministro == null || !suministro.getString("titular").equals(documento)) {
            return error(true, "El NIS " + nis + " no pertenece a su cuenta.");
        }
        switch (ruta) {
            case "/miCuenta/v2/suministro/situacionActual":
                return ok(situacionActual(suministro), "");
            case "/miCuenta/v2/suministro/historicoConsumoMonto":
                return ok(new JSONObject().put("lista", historico(suministro)), "");
            case "/miCuenta/v2/suministro/ultimasFacturas":
                return ok(new JSONObject().put("lista", facturas(suministro, Integer.parseInt(p.get("cantidad")))), "");
            case "/miCuenta/v2/serviciosNisTelefono/listar":
                return ok(new JSONObject().put("lista", suministro.getJSONArray("telefonos")), "");
            case "/miCuenta/v2/serviciosNisTelefono/modificar":
                return modificarServicio(suministro, p);
            case "/miCuenta/v2/serviciosNisTelefono/eliminar":
                return eliminarTelefono(suministro, p.get("numeroMovil"));
            case "/miCuenta/v2/suministro/lecturaAportada":
            case "/miCuenta/v2/suministro/lecturaAportadaMT":
                return lecturaAportada(suministro, p, archivos.get("multimedia"));
            case "/miCuenta/v2/suministro/bloquearDesbloquear":
                boolean bloquear = "1".equals(p.get("indicadorBloqueo"));
                suministro.put("bloqueado", bloquear ? 1 : 0);
                return ok(new JSONObject(), bloquear ? "Suministro bloqueado." : "Suministro desbloqueado.");
            default:
                return facturaPdf(nis, suministro, p.get("sec_rec"));
        }
    }

    // ---------------------------------------------------------------- accounts

    private Object login(Map<String, String> p) throws JSONException {
        JSONObject cuenta = cuenta(p.get("documentoIdentificacion"));
        if (cuenta == null || !cuenta.getString("password").equals(p.get("password"))) {
            return error(true, "Documento o contraseña incorrectos.");
        }
        String token = UUID.randomUUID().toString();
        sesiones.put(token, cuenta.getString("documento"));
        JSONArray suministros = new JSONArray();
        for (String nis : nisDe(cuenta.getString("documento"))) {
            suministros.put(new JSONObject().put("nisRad", nis));
        }
        return ok(new JSONObject()
                .put("token", token)
                .put("clientKey", p.get("clientKey"))
                .put("nombre", cuenta.getString("nombre"))
                .put("apellido", cuenta.getString("apellido1"))
                .put("modificarPassword", cuenta.getString("modificarPassword"))
                .put("suministros", suministros)
                .put("datos", datosCuenta(cuenta)), "");
    }

    private Object recuperarPassword(Map<String, String> p) throws JSONException {
        JSONObject cuenta = cuenta(p.get("documentoIdentificacion"));
        if (cuenta == null) {
            return error(true, "No existe una cuenta para ese documento.");
        }
        String temporal = String.valueOf(100000 + random.nextInt(900000));
        cuenta.put("password", temporal).put("modificarPassword", "1");
        if ("S".equals(p.get("viaCambio"))) {
            System.out.println("SMS a " + cuenta.getString("movil") + ": Su contraseña temporal es " + temporal);
            return ok(new JSONObject(), "Le enviamos una contraseña temporal por SMS.");
        }
        System.out.println("Correo a " + cuenta.getString("email") + ": Su contraseña temporal es " + temporal);
        return ok(new JSONObject(), "Le enviamos una contraseña temporal a su correo.");
    }

    private Object subscribir(Map<String, String> p) throws JSONException {
        String documento = p.get("documentoIdentificacion");
        if ("S".equals(p.get("solicitudOTP"))) {
            if (cuenta(documento) != null) {
                return error(true, "Ya existe una cuenta para ese documento.");
            }
            if (nisDe(documento).length == 0) {
                return error(true, "El documento no es titular de ningún suministro.");
            }
            if (p.get("password").isEmpty() || !p.get("password").equals(p.get("passwordConfirmacion"))) {
                return error(true, "Las contraseñas no coinciden.");
            }
            altasPendientes.put(documento, new JSONObject().put("movil", p.get("numeroMovil"))
                    .put("email", p.get("correo")).put("password", p.get("password")));
            enviarCodigo("alta:" + documento, p.get("numeroMovil"));
            return ok(new JSONObject(), "Le enviamos un código de confirmación por SMS.");
        }
        JSONObject alta = altasPendientes.get(documento);
        if (alta == null || !p.get("codigoOTP").equals(codigos.get("alta:" + documento))) {
            return error(true, "Código de confirmación incorrecto.");
        }
        altasPendientes.remove(documento);
        codigos.remove("alta:" + documento);
        JSONObject suministro = suministro(nisDe(documento)[0]);
        datos.getJSONArray("cuentas").put(new JSONObject()
                .put("documento", documento).put("cedula", documento)
                .put("password", alta.getString("password")).put("email", alta.getString("email"))
                .put("movil", alta.getString("movil")).put("telCelular", alta.getString("movil"))
                .put("nombre", suministro.getString("nombre")).put("apellido1", suministro.getString("apellido"))
                .put("apellido2", "").put("telParticular", "").put("telLaboral", "").put("calle1", "")
                .put("calle2", "").put("departamento", "").put("localidad", "").put("barrio", "")
                .put("numPuerta", "").put("vctoFact", "N").put("emisionFact", "N").put("modificarPassword", "0"));
        return ok(new JSONObject(), "Su cuenta fue creada. Ya puede ingresar.");
    }

    private Object cambiarPassword(JSONObject cuenta, Map<String, String> p) throws JSONException {
        if (!cuenta.getString("password").equals(p.get("password"))) {
            return error(true, "La contraseña actual no es correcta.");
        }
        String nueva = p.get("nuevoPassword");
        if (nueva.isEmpty() || !nueva.equals(p.get("confirmarPassword"))) {
            return error(true, "La nueva contraseña y su confirmación no coinciden.");
        }
        cuenta.put("password", nueva).put("modificarPassword", "0");
        return ok(new JSONObject(), "Contraseña modificada correctamente.");
    }

    private Object eliminarCuenta(JSONObject cuenta, Map<String, String> p) throws JSONException {
        if (!cuenta.getString("documento").equals(p.get("documentoIdentificacion"))
                || !cuenta.getString("password").equals(p.get("password"))) {
            return error(true, "Documento o contraseña incorrectos.");
        }
        JSONArray cuentas = datos.getJSONArray("cuentas");
        for (int i = 0; i < cuentas.length(); i++) {
            if (cuentas.getJSONObject(i) == cuenta) {
                cuentas.remove(i);
                break;
            }
        }
        sesiones.values().removeIf(documento -> documento.equals(cuenta.optString("documento")));
        return ok(new JSONObject(), "Su cuenta fue eliminada.");
    }

    private Object modificarUsuario(JSONObject cuenta, Map<String, String> p) throws JSONException {
        String[] campos = {"nombre", "apellido1", "apellido2", "telParticular", "telLaboral", "telCelular", "cedula",
                "calle1", "calle2", "departamento", "localidad", "barrio", "email"};
        for (String campo : campos) {
            if (p.containsKey(campo)) {
                cuenta.put(campo, p.get(campo));
            }
        }
        cuenta.put("numPuerta", p.getOrDefault("nroPuerta", cuenta.getString("numPuerta")));
        return ok(new JSONObject().put("datos", datosCuenta(cuenta)), "Datos modificados correctamente.");
    }

    private JSONObject datosCuenta(JSONObject cuenta) throws JSONException {
        JSONObject d = new JSONObject(cuenta.toString());
        d.remove("password");
        return d;
    }

    // ---------------------------------------------------------------- supplies

    private JSONObject situacionActual(JSONObject s) throws JSONException {
        boolean mt = s.getString("tipoTension").equals("MT");
        JSONObject calculo = new JSONObject()
                .put("tieneLectura", true)
                .put("cantidadDias", String.valueOf(dias(s)))
                .put("ultimaFechaLectura", s.getString("ultimaFechaLectura"))
                .put("leturaAnterior", mt ? "0" : String.valueOf(s.getLong("ultimaLectura")));
        if (mt) {
            calculo.put("lecturaAnteriorActiva", String.valueOf(s.getLong("ultimaLecturaActiva")))
                    .put("lecturaAnteriorReactiva", String.valueOf(s.getLong("ultimaLecturaReactiva")))
                    .put("lecturaAnteriorPotencia", String.valueOf(s.getLong("ultimaLecturaPotencia")))
                    .put("consumoMinimo", String.valueOf(s.getLong("consumoMinimo")));
        }
        long deuda = 0;
        JSONArray facturas = s.getJSONArray("facturas");
        for (int i = 0; i < facturas.length(); i++) {
            if (!facturas.getJSONObject(i).getString("estado").equals("Cobrado")) {
                deuda += importe(s, facturas.getJSONObject(i));
            }
        }
        JSONObject facturaDatos = deuda > 0
                ? new JSONObject().put("otrosImportes", new JSONObject().put("deudaTotal", String.valueOf(deuda)))
                : new JSONObject();
        return new JSONObject()
                .put("indicadorBloqueoWeb", s.getInt("bloqueado"))
                .put("tipoTension", s.getString("tipoTension"))
                .put("nombre", s.getString("nombre"))
                .put("apellido", s.getString("apellido"))
                .put("marcaAparato", s.get("marcaAparato"))
                .put("numeroAparato", s.get("numeroAparato"))
                .put("tieneNis", true)
                .put("tieneDeuda", deuda > 0)
                .put("facturaDatos", facturaDatos)
                .put("tieneVideo", "false")
                .put("url", "")
                .put("habilitarAporteLectura", new JSONObject().put("habilitado", "S").put("habilitadoHora", "S")
                        .put("mensaje", "Aporte de lectura no habilitado.").put("mensajeHora", "Fuera de horario.")
                        .put("fechaDesde", JSONObject.NULL).put("fechaHasta", JSONObject.NULL))
                .put("calculoConsumo", calculo);
    }

    private Object consultaPublica(String nis) throws JSONException {
        JSONObject s = suministro(nis);
        if (s == null) {
            return ok(new JSONObject().put("nombre", ""), "");
        }
        return ok(situacionActual(s), "");
    }

    private Object calcularConsumo(String nis, String lecturaActual) throws JSONException {
        JSONObject s = suministro(nis);
        if (s == null || !s.getString("tipoTension").equals("BT")) {
            return error(true, "NIS inexistente o no es de baja tensión.");
        }
        long lectura;
        try {
            lectura = Long.parseLong(lecturaActual.trim());
        } catch (NumberFormatException e) {
            return error(true, "Ingrese una lectura numérica.");
        }
        long anterior = s.getLong("ultimaLectura");
        if (lectura < anterior) {
            return error(true, "La lectura no puede ser menor a la anterior (" + anterior + ").");
        }
        long dias = dias(s);
        long consumo = lectura - anterior;
        long estimado = estimar(consumo, dias);
        long consumoFinal = estimado > 0 ? estimado : consumo;
        long tarifa = s.getLong("tarifa");
        return ok(new JSONObject()
                .put("tieneLectura", true)
                .put("cantidadDias", String.valueOf(dias))
                .put("ultimaFechaLectura", s.getString("ultimaFechaLectura"))
                .put("leturaAnterior", String.valueOf(anterior))
                .put("consumo", String.valueOf(consumo))
                .put("consumoEstimado", String.valueOf(estimado))
                .put("consumoFinal", String.valueOf(consumoFinal))
                .put("tarifa", String.valueOf(tarifa))
                .put("monto", String.valueOf(consumoFinal * tarifa))
                .put("lecturaAnomala", anomalia(s, consumoFinal)), "");
    }

    private Object calcularConsumoMT(Map<String, String> p) throws JSONException {
        JSONObject s = suministro(p.get("nis"));
        if (s == null || !s.getString("tipoTension").equals("MT")) {
            return error(true, "NIS inexistente o no es de media tensión.");
        }
        long activa, reactiva;
        try {
            activa = Long.parseLong(p.get("lecturaActualActiva").trim());
            reactiva = Long.parseLong(p.get("lecturaActualReactiva").trim());
            Long.parseLong(p.get("lecturaPotencia").trim());
        } catch (NumberFormatException e) {
            return error(true, "Ingrese lecturas numéricas.");
        }
        if (activa < s.getLong("ultimaLecturaActiva") || reactiva < s.getLong("ultimaLecturaReactiva")) {
            return error(true, "Las lecturas no pueden ser menores a las anteriores.");
        }
        long dias = dias(s);
        long constante = s.getLong("constante");
        long consumoActiva = activa - s.getLong("ultimaLecturaActiva");
        long consumoReactiva = reactiva - s.getLong("ultimaLecturaReactiva");
        long perdidaActiva = consumoActiva * constante;
        long perdidaReactiva = consumoReactiva * constante;
        long estimadoActiva = estimar(perdidaActiva, dias);
        long estimadoReactiva = estimar(perdidaReactiva, dias);
        long finalActiva = Math.max(estimadoActiva > 0 ? estimadoActiva : perdidaActiva, s.getLong("consumoMinimo"));
        long finalReactiva = estimadoReactiva > 0 ? estimadoReactiva : perdidaReactiva;
        long montoActiva = finalActiva * s.getLong("tarifaActiva");
        long montoReactiva = finalReactiva * s.getLong("tarifaReactiva");
        return ok(new JSONObject()
                .put("tieneLectura", true)
                .put("cantidadDias", String.valueOf(dias))
                .put("ultimaFechaLectura", s.getString("ultimaFechaLectura"))
                .put("consumoActiva", String.valueOf(consumoActiva))
                .put("consumoReactiva", String.valueOf(consumoReactiva))
                .put("consumoXcteXperdidaActiva", String.valueOf(perdidaActiva))
                .put("consumoXcteXperdidaReactiva", String.valueOf(perdidaReactiva))
                .put("consumoEstimadoActiva", String.valueOf(estimadoActiva))
                .put("consumoEstimadoReactiva", String.valueOf(estimadoReactiva))
                .put("consumoFinalActiva", String.valueOf(finalActiva))
                .put("consumoFinalReactiva", String.valueOf(finalReactiva))
                .put("tarifaActiva", String.valueOf(s.getLong("tarifaActiva")))
                .put("montoActiva", String.valueOf(montoActiva))
                .put("montoReactiva", String.valueOf(montoReactiva))
                .put("montoTotal", String.valueOf(montoActiva + montoReactiva))
                .put("lecturaAnomala", anomalia(s, finalActiva)), "");
    }

    /** A reading whose consumption is over three times the average billed one needs a photo. */
    private Object anomalia(JSONObject s, long consumo) throws JSONException {
        long promedio = promedioConsumo(s);
        return promedio > 0 && consumo > 3 * promedio ? "Consumo muy superior a su promedio." : JSONObject.NULL;
    }

    /** Scales the consumption so far up to a 30-day month when the last reading is recent. */
    private long estimar(long consumo, long dias) {
        return dias > 0 && dias < 30 ? Math.round(consumo * 30.0 / dias) : 0;
    }

    private Object lecturaAportada(JSONObject s, Map<String, String> p, byte[] foto) throws JSONException {
        JSONObject lectura = new JSONObject().put("fecha", LocalDate.now().toString())
                .put("foto", foto == null ? JSONObject.NULL : p.get("multimedia"))
                .put("fotoBytes", foto == null ? 0 : foto.length);
        try {
            if (s.getString("tipoTension").equals("MT")) {
                long activa = Long.parseLong(p.get("lecturaActiva"));
                long reactiva = Long.parseLong(p.get("lecturaReactiva"));
                long potencia = Long.parseLong(p.get("lecturaPotencia"));
                lectura.put("lecturaActiva", activa).put("lecturaReactiva", reactiva).put("lecturaPotencia", potencia);
                s.put("ultimaLecturaActiva", activa).put("ultimaLecturaReactiva", reactiva).put("ultimaLecturaPotencia", potencia);
            } else {
                long valor = Long.parseLong(p.get("lectura"));
                lectura.put("lectura", valor);
                s.put("ultimaLectura", valor);
            }
        } catch (NumberFormatException | NullPointerException e) {
            return error(true, "Lectura inválida.");
        }
        s.getJSONArray("lecturas").put(lectura);
        s.put("ultimaFechaLectura", LocalDate.now().toString());
        return ok(new JSONObject(), "Su lectura fue registrada. Gracias.");
    }

    private Object modificarServicio(JSONObject s, Map<String, String> p) throws JSONException {
        JSONObject telefono = telefono(s, p.get("numeroMovil"));
        if (telefono != null) {
            JSONArray servicios = telefono.getJSONArray("servicios");
            for (int i = 0; i < servicios.length(); i++) {
                if (servicios.getJSONObject(i).getString("codigoServicio").equals(p.get("codigoServicio"))) {
                    servicios.getJSONObject(i).put("estado", p.get("estado"));
                    return ok(new JSONObject(), "Aviso modificado.");
                }
            }
        }
        return error(true, "El aviso no existe.");
    }

    private Object eliminarTelefono(JSONObject s, String numero) throws JSONException {
        JSONArray telefonos = s.getJSONArray("telefonos");
        for (int i = 0; i < telefonos.length(); i++) {
            if (mismoNumero(telefonos.getJSONObject(i).getString("numeroTelefono"), numero)) {
                telefonos.remove(i);
                return ok(new JSONObject(), "Número eliminado.");
            }
        }
        return error(true, "El número no está registrado.");
    }

    private JSONArray facturas(JSONObject s, int cantidad) throws JSONException {
        JSONArray todas = s.getJSONArray("facturas");
        JSONArray lista = new JSONArray();
        for (int i = 0; i < todas.length() && i < cantidad; i++) {
            JSONObject f = todas.getJSONObject(i);
            lista.put(new JSONObject(f.toString()).put("importe", String.valueOf(importe(s, f))));
        }
        return lista;
    }

    private JSONArray historico(JSONObject s) throws JSONException {
        JSONArray facturas = s.getJSONArray("facturas");
        JSONArray lista = new JSONArray();
        for (int i = 0; i < facturas.length(); i++) {
            JSONObject f = facturas.getJSONObject(i);
            String[] fecha = f.getString("fechaFacturacion").split("-");
            lista.put(new JSONObject()
                    .put("consumoFacturado", f.getLong("consumo"))
                    .put("importeFacturado", importe(s, f))
                    .put("fechaFacturacionMask", fecha[1] + "/" + fecha[0]));
        }
        return lista;
    }

    private Object facturaPdf(String nis, JSONObject s, String secRec) throws Exception {
        JSONArray facturas = s.getJSONArray("facturas");
        for (int i = 0; i < facturas.length(); i++) {
            JSONObject f = facturas.getJSONObject(i);
            if (f.getString("sec_rec").equals(secRec)) {
                return pdf("Factura de energía eléctrica",
                        "NIS: " + nis + "   Recibo: " + secRec,
                        "Titular: " + s.getString("nombre") + " " + s.getString("apellido"),
                        "Fecha de facturación: " + f.getString("fechaFacturacion"),
                        "Vencimiento: " + f.getString("fechaVencimiento"),
                        "Consumo: " + f.getLong("consumo") + " kWh",
                        "Importe: Gs. " + importe(s, f),
                        "Estado: " + f.getString("estado"));
            }
        }
        return error(true, "La factura no existe.");
    }

    private byte[] pdf(String... lineas) throws IOException {
        try (PDDocument documento = new PDDocument(); ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            PDPage pagina = new PDPage();
            documento.addPage(pagina);
            try (PDPageContentStream contenido = new PDPageContentStream(documento, pagina)) {
                contenido.beginText();
                contenido.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                contenido.setLeading(18);
                contenido.newLineAtOffset(60, 720);
                for (String linea : lineas) {
                    contenido.showText(linea);
                    contenido.newLine();
                }
                contenido.endText();
            }
            documento.save(salida);
            return salida.toByteArray();
        }
    }

    private Object consumoFijo(String nis) throws JSONException {
        JSONObject s = suministro(nis);
        if (s == null || !s.getString("tipoTension").equals("BT")) {
            return error(true, "NIS inexistente o no es de baja tensión.");
        }
        // The fixed consumption is the billed average rounded up to the next ten kWh.
        long consumo = (promedioConsumo(s) + 9) / 10 * 10;
        long tarifa = s.getLong("tarifa");
        long importeConsumo = consumo * tarifa;
        boolean deuda = situacionActual(s).getBoolean("tieneDeuda");
        return ok(new JSONObject()
                .put("nombre", s.getString("nombre"))
                .put("apellido", s.getString("apellido"))
                .put("consumoRedondeado", String.valueOf(consumo))
                .put("precioTarifa", String.valueOf(tarifa))
                .put("importeConsumo", String.valueOf(importeConsumo))
                .put("iva", String.valueOf(importeConsumo / 10))
                .put("importeAlumbrado", String.valueOf(importeConsumo * 5 / 100))
                .put("habilitarFormulario", deuda ? "N" : "S"), "");
    }

    private Object solicitudFacturaFija(Map<String, String> p) throws JSONException {
        String nis = p.get("nis");
        JSONObject s = suministro(nis);
        if (s == null) {
            return error(true, "NIS inexistente.");
        }
        if ("S".equals(p.get("solicitudOTP"))) {
            enviarCodigo("facturaFija:" + nis, p.get("numeroCelular"));
            return ok(new JSONObject().put("nis", nis), "Le enviamos un código de confirmación por SMS.");
        }
        if (!p.get("codigoOTP").equals(codigos.get("facturaFija:" + nis))) {
            return error(true, "Código de confirmación incorrecto.");
        }
        codigos.remove("facturaFija:" + nis);
        s.put("solicitudFacturaFija", new JSONObject().put("nombres", p.get("nombres")).put("apellidos", p.get("apellidos"))
                .put("numeroCedula", p.get("numeroCedula")).put("numeroCelular", p.get("numeroCelular"))
                .put("correo", p.get("correo")));
        return ok(new JSONObject().put("nis", nis), "Su solicitud de factura fija fue registrada.");
    }

    private Object agregarTelefono(Map<String, String> p) throws JSONException {
        String nis = p.get("nis");
        JSONObject s = suministro(nis);
        if (s == null) {
            return error(true, "NIS inexistente.");
        }
        String numero = "0" + p.get("numeroMovil");
        if ("S".equals(p.get("solicitudOTP"))) {
            enviarCodigo("movil:" + nis + ":" + numero, numero);
            return ok(new JSONObject(), "Le enviamos un código de confirmación por SMS.");
        }
        if (!p.get("codigoOTP").equals(codigos.get("movil:" + nis + ":" + numero))) {
            return error(true, "Código de confirmación incorrecto.");
        }
        codigos.remove("movil:" + nis + ":" + numero);
        if (telefono(s, numero) == null) {
            s.getJSONArray("telefonos").put(new JSONObject().put("numeroTelefono", numero)
                    .put("servicios", new JSONArray()
                            .put(new JSONObject().put("codigoServicio", "SV01").put("descripcionServicio", "Aviso de factura emitida").put("estado", "EM001"))
                            .put(new JSONObject().put("codigoServicio", "SV02").put("descripcionServicio", "Aviso de corte programado").put("estado", "EM001"))));
        }
        return ok(new JSONObject(), "El número " + numero + " fue registrado para el NIS " + nis + ".");
    }

    // ---------------------------------------------------------------- claims

    private JSONArray ciudades(String idDpto) throws JSONException {
        JSONArray lista = new JSONArray();
        JSONArray ciudades = datos.getJSONObject("departamentos").optJSONArray(idDpto);
        for (int i = 0; ciudades != null && i < ciudades.length(); i++) {
            JSONObject c = ciudades.getJSONObject(i);
            lista.put(new JSONObject().put("idMunicipio", c.getString("idMunicipio")).put("nombre", c.getString("nombre")).put("idDpto", idDpto));
        }
        return lista;
    }

    private JSONArray barrios(String idMunicipio) throws JSONException {
        JSONArray lista = new JSONArray();
        JSONObject departamentos = datos.getJSONObject("departamentos");
        for (Iterator<String> it = departamentos.keys(); it.hasNext(); ) {
            JSONArray ciudades = departamentos.getJSONArray(it.next());
            for (int i = 0; i < ciudades.length(); i++) {
                JSONObject c = ciudades.getJSONObject(i);
                if (c.getString("idMunicipio").equals(idMunicipio)) {
                    JSONArray barrios = c.getJSONArray("barrios");
                    for (int j = 0; j < barrios.length(); j++) {
                        lista.put(new JSONObject(barrios.getJSONObject(j).toString()).put("codMun", idMunicipio));
                    }
                }
            }
        }
        return lista;
    }

    private Object enviarReclamo(Map<String, String> p) throws JSONException {
        String telefono = p.getOrDefault("telefono", "").trim();
        if (telefono.isEmpty() || p.getOrDefault("codAveria", "").isEmpty() || ciudades(p.get("idDpto")).length() == 0) {
            return error(true, "Complete teléfono, tipo de avería y ubicación.");
        }
        String nroReclamo = String.valueOf(LocalDate.now().getYear()) + (++ultimoReclamo);
        datos.getJSONObject("reclamos").put(telefono, new JSONObject()
                .put("nroReclamo", nroReclamo).put("nir", p.getOrDefault("nis", ""))
                .put("nombre", p.get("nombreApellido")).put("direccion", p.get("direccion"))
                .put("idDpto", p.get("idDpto")).put("idMunicipio", p.get("idMunicipio"))
                .put("codigoBarrio", p.get("codigoBarrio")).put("idCar", p.get("idCar"))
                .put("numeroCasa", p.get("numeroCasa")).put("referencia", p.get("referencia"))
                .put("codAveria", p.get("codAveria")).put("idOrigen", p.get("idOrigen")));
        return ok(new JSONObject().put("nroReclamo", nroReclamo), "Reclamo registrado.");
    }

    private Object recuperarReclamo(String telefono) throws JSONException {
        JSONArray lista = new JSONArray();
        JSONObject reclamo = datos.getJSONObject("reclamos").optJSONObject(telefono);
        if (reclamo != null) {
            lista.put(reclamo);
        }
        return ok(new JSONObject().put("hashAuth", UUID.randomUUID().toString()).put("lista", lista), "");
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject cuenta(String documento) throws JSONException {
        JSONArray cuentas = datos.getJSONArray("cuentas");
        for (int i = 0; i < cuentas.length(); i++) {
            if (cuentas.getJSONObject(i).getString("documento").equals(documento)) {
                return cuentas.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject suministro(String nis) throws JSONException {
        return nis == null ? null : datos.getJSONObject("suministros").optJSONObject(nis.trim());
    }

    private String[] nisDe(String documento) throws JSONException {
        JSONObject suministros = datos.getJSONObject("suministros");
        TreeSet<String> lista = new TreeSet<>();
        for (Iterator<String> it = suministros.keys(); it.hasNext(); ) {
            String nis = it.next();
            if (suministros.getJSONObject(nis).getString("titular").equals(documento)) {
                lista.add(nis);
            }
        }
        return lista.toArray(new String[0]);
    }

    private JSONObject telefono(JSONObject s, String numero) throws JSONException {
        JSONArray telefonos = s.getJSONArray("telefonos");
        for (int i = 0; i < telefonos.length(); i++) {
            if (mismoNumero(telefonos.getJSONObject(i).getString("numeroTelefono"), numero)) {
                return telefonos.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean mismoNumero(String a, String b) {
        return b != null && a.replaceFirst("^0+", "").equals(b.trim().replaceFirst("^0+", ""));
    }

    private long importe(JSONObject s, JSONObject factura) throws JSONException {
        return factura.getLong("consumo") * (s.has("tarifa") ? s.getLong("tarifa") : s.getLong("tarifaActiva"));
    }

    private long promedioConsumo(JSONObject s) throws JSONException {
        JSONArray facturas = s.getJSONArray("facturas");
        long total = 0;
        for (int i = 0; i < facturas.length(); i++) {
            total += facturas.getJSONObject(i).getLong("consumo");
        }
        return facturas.length() == 0 ? 0 : total / facturas.length();
    }

    private long dias(JSONObject s) throws JSONException {
        return ChronoUnit.DAYS.between(LocalDate.parse(s.getString("ultimaFechaLectura")), LocalDate.now());
    }

    private void enviarCodigo(String clave, String numero) {
        String codigo = String.valueOf(1000 + random.nextInt(9000));
        codigos.put(clave, codigo);
        System.out.println("SMS a " + numero + ": CODIGO " + codigo);
    }

    private static JSONObject ok(JSONObject resultado, String mensaje) throws JSONException {
        return new JSONObject().put("error", false).put("errorValidacion", false)
                .put("errorValList", new JSONArray()).put("mensaje", mensaje).put("resultado", resultado);
    }

    private static JSONObject error(boolean validacion, String mensaje) throws JSONException {
        return new JSONObject().put("error", true).put("errorValidacion", validacion)
                .put("errorValList", new JSONArray().put(mensaje)).put("mensaje", mensaje);
    }

    private static void leerFormulario(String texto, Map<String, String> p) {
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Reads each part of a multipart/form-data body: text fields into p, files into archivos. */
    private static void leerMultipart(byte[] cuerpo, String limite, Map<String, String> p, Map<String, byte[]> archivos) {
        String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
        for (String parte : texto.split("--" + limite)) {
            int finCabecera = parte.indexOf("\r\n\r\n");
            if (finCabecera < 0) {
                continue;
            }
            String cabecera = parte.substring(0, finCabecera);
            String valor = parte.substring(finCabecera + 4, parte.length() - 2);
            String nombre = atributo(cabecera, "name");
            String archivo = atributo(cabecera, "filename");
            if (archivo != null) {
                archivos.put(nombre, valor.getBytes(StandardCharsets.ISO_8859_1));
                p.put(nombre, archivo);
            } else {
                p.put(nombre, new String(valor.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String atributo(String cabecera, String nombre) {
        int inicio = cabecera.indexOf(" " + nombre + "=\"");
        if (inicio < 0) {
            inicio = cabecera.indexOf(";" + nombre + "=\"");
        }
        if (inicio < 0) {
            return null;
        }
        inicio += nombre.length() + 3;
        return cabecera.substring(inicio, cabecera.indexOf('"', inicio));
    }
}
