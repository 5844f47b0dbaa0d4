/*
 * Robolectric tests for services used without logging in: the bill simulator, the fixed-bill total
 * and request, adding a mobile number, filling a code from an incoming SMS, sending and recovering
 * a claim, the page viewer and the round-image menu. Several flows have two steps: the first asks
 * the server for a code, which the test reads back with servidor.codigoEnviado and types into the
 * second. Failure paths are forced with servidor.stop() and checked through the dialog text.
 * pduSms builds a raw SMS so that the receiving path can be driven by a broadcast.
 */
package py.gov.ande.droid.app.ande;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import py.gov.ande.droid.app.ande.activities.FacturaFijaActivity;
import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.PdfActivity;
import py.gov.ande.droid.app.ande.activities.ReclamosActivity;
import py.gov.ande.droid.app.ande.activities.RegistrarCelularActivity;
import py.gov.ande.droid.app.ande.activities.ScrollMenuActivity;
import py.gov.ande.droid.app.ande.activities.SimuladorActivity;
import py.gov.ande.droid.app.ande.activities.SolicitudFacturaFijaActivity;
import py.gov.ande.droid.app.ande.fragments.RedFragment;
import py.gov.ande.droid.app.ande.utils.Numeros;
import py.gov.ande.droid.app.ande.utils.ReciveSMS;
import py.gov.ande.droid.app.ande.utils.ServiceCommunicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The services that need no login. */
@RunWith(RobolectricTestRunner.class)
public class ServiciosPublicosTest extends AppTest {

    /**
     * Reads the text of a TextView in an activity; it throws ClassCastException if the id names
     * another view type.
     */
    private static String texto(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the supply record for a NIS as held in the server data, so later server changes are
     * visible through it.
     */
    private JSONObject suministro(String nis) throws Exception {
        return servidor.datos().getJSONObject("suministros").getJSONObject(nis);
    }

    @Test
    public void simulatorLooksUpTheNisThenComputesTheReading() {
        SimuladorActivity simulador = abierta(clickEn(iniciarApp(), R.id.btn_simulador), SimuladorActivity.class);
        clickEn(simulador, R.id.btn_consultar);
        // An empty NIS is rejected before any request, with the error set on its TextInputLayout.
        assertEquals("Campo requerido", ((TextInputLayout) simulador.findViewById(R.id.til_nis)).getError().toString());
        assertEquals(0, simulador.findViewById(R.id.txt_nis).getScrollY());

        escribir(simulador, R.id.txt_nis, "1000001");
        clickEn(simulador, R.id.btn_consultar);
        // The lookup fills the previous reading that the calculation needs, so btn_calcular is
        // pressed only after this wait.
        esperar(() -> texto(simulador, R.id.lblLecturaAnteriorDato).equals("Última Lectura: 12.000"));
        escribir(simulador, R.id.txt_lectura_actual, "12500");
        clickEn(simulador, R.id.btn_calcular);
        esperar(() -> texto(simulador, R.id.dato11).equals("175.000"));
        // The results are also drawn in a local web page.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) simulador.findViewById(R.id.webView)).getLastLoadedUrl());

        // A supply without a meter brand hides the brand of the one looked up before it.
        escribir(simulador, R.id.txt_nis, "2000001");
        clickEn(simulador, R.id.btn_consultar);
        esperar(() -> texto(simulador, R.id.lblLecturaAnteriorDato).equals("Última Lectura: 800"));
        assertEquals(android.view.View.GONE, simulador.findViewById(R.id.lblMarcaMedidor).getVisibility());

        // A lookup that gets no answer is reported.
        servidor.stop();
        clickEn(simulador, R.id.btn_consultar);
        esperar(() -> "ERROR".equals(textoDialogo(R.id.lbl_contenido1)));
    }

    @Test
    public void fixedBillTotalThenRequestInTwoStepsWithTheCode() throws Exception {
        FacturaFijaActivity fija = abierta(clickEn(iniciarApp(), R.id.btn_factura_fija), FacturaFijaActivity.class);
        escribir(fija, R.id.txtBox_nis, "2000001");
        clickEn(fija, R.id.btn_consultarNIS);
        // The total is shown with dots as thousand separators; Numeros.decimal uses the same dot
        // grouping and puts a comma before the decimals.
        esperar(() -> texto(fija, R.id.lbl_importeTotalDato).equals("64.400"));
        assertEquals("1.234.567,89", new Numeros().decimal("1234567.89"));

        SolicitudFacturaFijaActivity solicitud = abierta(clickEn(fija, R.id.btn_completar_formulario), SolicitudFacturaFijaActivity.class);
        escribir(solicitud, R.id.txt_nombres, "Luis");
        escribir(solicitud, R.id.txt_apellidos, "Benitez");
        escribir(solicitud, R.id.txt_numeroDocumento, "7654321");
        escribir(solicitud, R.id.txt_numeroCelular, "0982555666");
        escribir(solicitud, R.id.txt_correo, "luis@correo.py");
        clickEn(solicitud, R.id.btn_registrar);
        // The first step only makes the server send a code, which is looked up by a key built from
        // the service name and the NIS.
        esperarRespuesta();
        escribir(solicitud, R.id.txt_codigoConfirmacion, servidor.codigoEnviado("facturaFija:2000001"));
        clickEn(solicitud, R.id.btn_confirmarRegistro);
        assertEquals("Su solicitud de factura fija fue registrada.", textoDialogo(R.id.lbl_contenido1));
        // Confirming stores the request inside the supply record under "solicitudFacturaFija".
        assertEquals("Benitez", suministro("2000001").getJSONObject("solicitudFacturaFija").getString("apellidos"));

        // Stopping the server afterwards makes a new total lookup end in an error dialog.
        servidor.stop();
        clickEn(fija, R.id.btn_consultarNIS);
        esperar(() -> "ERROR".equals(textoDialogo(R.id.lbl_contenido1)));
    }

    @Test
    public void mobileIsAddedOnlyWithTheRightCode() throws Exception {
        RegistrarCelularActivity registro = abierta(clickEn(iniciarApp(), R.id.btn_registrar_celular), RegistrarCelularActivity.class);
        // The NIS has a trailing space and the phone is left empty, so no code is generated for
        // that pair.
        escribir(registro, R.id.txt_nis, "2000001 ");
        clickEn(registro, R.id.btn_registrar);
        assertNull(servidor.codigoEnviado("movil:2000001:0982555666"));

        // A number the client can't turn into digits fails inside the request, and is reported.
        escribir(registro, R.id.txt_numeroTelefono, "0982 555666");
        clickEn(registro, R.id.btn_registrar);
        // The NIS with its trailing space passes validation, and the failure comes from the phone
        // number. It produces two dialogs: the app's own, and an AlertDialog whose message holds
        // the NumberFormatException text.
        assertNull(((TextInputLayout) registro.findViewById(R.id.til_nis)).getError());
        assertTrue(textoDialogo(R.id.lbl_contenido2).startsWith("Error grave de petición"));
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("Exception: For input string")));
        // Dismissing the dialog keeps it from being taken as the latest dialog in the next checks.
        ShadowDialog.getLatestDialog().dismiss();

        escribir(registro, R.id.txt_numeroTelefono, "0982555666");
        clickEn(registro, R.id.btn_registrar);
        esperarRespuesta();
        String codigo = servidor.codigoEnviado("movil:2000001:0982555666");
        // Picks a code sure to differ from the real one: "2222" if the real code is "1111",
        // otherwise "1111".
        escribir(registro, R.id.txt_codigoConfirmacion, codigo.equals("1111") ? "2222" : "1111");
        clickEn(registro, R.id.btn_confirmarRegistro);
        assertTrue(textoDialogo(R.id.lbl_contenido2).contains("Código de confirmación incorrecto."));
        assertEquals(0, suministro("2000001").getJSONArray("telefonos").length());
        ShadowDialog.getLatestDialog().dismiss();
        // Idling the main looper lets the dismissal finish before the retry.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        escribir(registro, R.id.txt_codigoConfirmacion, codigo);
        clickEn(registro, R.id.btn_confirmarRegistro);
        JSONArray telefonos = suministro("2000001").getJSONArray("telefonos");
        // Only the right code adds the number to the supply.
        esperar(() -> telefonos.length() == 1);
        assertEquals("0982555666", telefonos.getJSONObject(0).getString("numeroTelefono"));
    }

    /** An SMS-DELIVER PDU from the given number with a GSM 7-bit text. */
    private static byte[] pduSms(String numero, String texto) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender length counts digits, not bytes.
        pdu.write(numero.length());
        pdu.write(0x81);
        // Digits are written in pairs with each pair swapped, padded with F when the count is odd.
        // For "0981000111" the pairs 09, 81, 00, 01, 11 become 0x90, 0x18, 0x00, 0x10, 0x11.
        String digitos = numero.length() % 2 == 0 ? numero : numero + "F";
        for (int i = 0; i < digitos.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digitos.charAt(i + 1) + digitos.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x22, 0x00, 0x00, 0x00}, 0, 7);
        // The length is the number of characters, since each takes seven bits.
        pdu.write(texto.length());
        int acumulado = 0;
        int bits = 0;
        for (char c : texto.toCharArray()) {
            // Each character keeps its low seven bits and is placed above the bits still pending;
            // whole bytes are written, lowest first, as soon as eight bits are available.
            acumulado |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acumulado & 0xFF);
                acumulado >>= 8;
                bits -= 8;
            }
        }
        // The last partial byte is written with its unused high bits zero. "CODIGO 4321" has 11
        // characters, or 77 bits, which gives nine full bytes plus this one.
        if (bits > 0) {
            pdu.write(acumulado & 0xFF);
        }
        return pdu.toByteArray();
    }

    @Test
    public void smsCodeFillsTheCodeOfTheMobileForm() {
        RegistrarCelularActivity registro = abierta(clickEn(iniciarApp(), R.id.btn_registrar_celular), RegistrarCelularActivity.class);
        // Opening the form starts ServiceCommunicator; building it from that same intent and
        // calling create runs its setup, so the SMS broadcast is handled.
        Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceCommunicator.class.getName(), servicio.getComponent().getClassName());
        Robolectric.buildService(ServiceCommunicator.class, servicio).create();

        // The broadcast carries the PDU in the "pdus" extra with the "3gpp" format, matching the
        // platform's SMS_RECEIVED intent.
        registro.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pduSms("0981000111", "CODIGO 4321")}).putExtra("format", "3gpp"));
        // The code after the word is taken from the message into both the form field and the
        // static ReciveSMS.codigo.
        esperar(() -> texto(registro, R.id.txt_codigoConfirmacion).equals("4321"));
        assertEquals("4321", ReciveSMS.codigo);
    }

    /**
     * Selects a spinner position once its items are loaded, then lets the selection and any
     * request it starts finish before the next spinner is used.
     */
    private static void elegir(ReclamosActivity reclamos, int id, int posicion) {
        Spinner spinner = reclamos.findViewById(id);
        esperar(() -> spinner.getCount() > posicion);
        // The one-argument setSelection also reports the choice at once under Robolectric, and the
        // next layout reports it again: two requests for one choice. This one reports it on layout only.
        spinner.setSelection(posicion, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        esperarRespuesta();
    }

    @Test
    public void claimIsSentWithItsReferenceAndRecoveredForThePhone() throws Exception {
        ReclamosActivity reclamos = abierta(clickEn(iniciarApp(), R.id.btn_reclamos), ReclamosActivity.class);
        clickEn(reclamos, R.id.btn_enviar);
        assertEquals("Campo requerido", ((TextInputLayout) reclamos.findViewById(R.id.til_telefono)).getError().toString());

        escribir(reclamos, R.id.txt_telefono, "0981999888");
        escribir(reclamos, R.id.txt_nis, "1000001");
        escribir(reclamos, R.id.txt_nombreApellido, "Ana Gomez");
        escribir(reclamos, R.id.txt_direccion, "Av. Espana 1020");
        escribir(reclamos, R.id.txt_numeroCasa, "1020");
        escribir(reclamos, R.id.txt_referencia, "Frente a la plaza");
        elegir(reclamos, R.id.spi_averia, 1);
        elegir(reclamos, R.id.spi_departamento, 1);
        elegir(reclamos, R.id.spi_ciudad, 1);
        elegir(reclamos, R.id.spi_barrio, 1);
        clickEn(reclamos, R.id.btn_enviar);
        // The claim number is read from the dialog by removing its fixed prefix.
        String numero = textoDialogo(R.id.lbl_contenido2).replace("Su número de reclamo es: ", "");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.copiar));
        ClipboardManager portapapeles = (ClipboardManager) reclamos.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(numero, portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        // The server stores claims keyed by phone number, with the claim number and the reference
        // text.
        JSONObject guardado = servidor.datos().getJSONObject("reclamos").getJSONObject("0981999888");
        assertEquals(numero, guardado.getString("nroReclamo"));
        assertEquals("Frente a la plaza", guardado.getString("referencia"));

        // A fresh screen recovers the last claim for a phone: moving focus from the phone field to
        // the NIS field starts the lookup that fills the other fields.
        ReclamosActivity otro = Robolectric.buildActivity(ReclamosActivity.class).setup().get();
        escribir(otro, R.id.txt_telefono, "0981999888");
        otro.findViewById(R.id.txt_telefono).requestFocus();
        otro.findViewById(R.id.txt_nis).requestFocus();
        esperar(() -> texto(otro, R.id.txt_referencia).equals("Frente a la plaza"));
        assertEquals("Av. Espana 1020", texto(otro, R.id.txt_direccion));
    }

    @Test
    public void pageShowsItsUrlAndClosesWithoutOne() {
        Intent intent = new Intent(iniciarApp(), PdfActivity.class).putExtra("url", "http://127.0.0.1:18089/condiciones");
        PdfActivity pagina = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        // The url extra is loaded as given.
        assertEquals("http://127.0.0.1:18089/condiciones", shadowOf((WebView) pagina.findViewById(R.id.nyc_poi_webview)).getLastLoadedUrl());
        // Without a url extra the page closes itself at once.
        assertTrue(Robolectric.buildActivity(PdfActivity.class).setup().get().isFinishing());
    }

    @Test
    public void roundImageMenuSwapsItsFragments() {
        ScrollMenuActivity menu = Robolectric.buildActivity(ScrollMenuActivity.class).setup().get();
        // Clicking the second round image swaps the fragment below for a RedFragment.
        clickEn(menu, R.id.profile_image2);
        esperar(() -> menu.getFragmentManager().findFragmentById(R.id.fragment_below_id) instanceof RedFragment);
    }
}
