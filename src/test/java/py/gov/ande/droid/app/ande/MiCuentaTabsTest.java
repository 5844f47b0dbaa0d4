/*
 * Robolectric tests for the Mi Cuenta tabs after logging in: the invoice list and its PDF
 * download, the history chart page, the notice list per phone number, and the reading calculation
 * for two supplies with different forms. Tabs are opened with pestana by index (0 invoices, 1
 * history, 2 notices, 3 reading), and supplies are switched with the spi_nis spinner. RecyclerView
 * rows are reached through fila, which forces a layout first. Server effects are checked in the
 * supply records under "suministros" in servidor.datos(), and some waits read these records as the
 * live objects the server changes.
 */
package py.gov.ande.droid.app.ande;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import py.gov.ande.droid.app.ande.activities.CamaraActivity;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.fragments.FacturaFragment;
import py.gov.ande.droid.app.ande.fragments.HistoricoFragment;
import py.gov.ande.droid.app.ande.fragments.LecturaAportadaFragment;
import py.gov.ande.droid.app.ande.fragments.ServicioFragmentV2;
import py.gov.ande.droid.app.ande.utils.JeDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mi Cuenta tabs: invoices, invoice PDF, history, notices and meter reading. */
@RunWith(RobolectricTestRunner.class)
public class MiCuentaTabsTest extends AppTest {

    /**
     * Returns the row view at an adapter position after waiting for the adapter to hold it.
     * Robolectric runs no layout pass here, so the list is measured and laid out at a fixed 1080
     * by 4000 pixels; without this, findViewHolderForAdapterPosition returns null. A row lying
     * outside that area would still have no holder.
     */
    private static View fila(RecyclerView lista, int posicion) {
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > posicion);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /**
     * Returns the supply record for a NIS as held in the server data, so later server changes are
     * visible through it; getJSONObject throws if the NIS is absent.
     */
    private JSONObject suministro(String nis) throws Exception {
        return servidor.datos().getJSONObject("suministros").getJSONObject(nis);
    }

    @Test
    public void invoiceCardsShowAmountsAndTheirPdfIsSavedAndOpened() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        FacturaFragment facturas = (FacturaFragment) pestana(cuenta, 0, FacturaFragment.class);
        RecyclerView lista = facturas.getView().findViewById(R.id.recyclerView);
        // The first supply has three invoices, and waiting for them keeps the row lookups from
        // running before the list is loaded.
        esperar(() -> lista.getAdapter().getItemCount() == 3);
        View primera = fila(lista, 0);
        assertEquals("Gs. 140.000", ((TextView) primera.findViewById(R.id.lbl_importe)).getText().toString());
        assertEquals("Enviado al cliente", ((TextView) primera.findViewById(R.id.lbl_estado)).getText().toString());

        // Granting storage permission up front lets the download write its file without a
        // permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(primera.findViewById(R.id.btn_bajar_comprobante));
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] vista = new Intent[1];
        esperar(() -> (vista[0] = shadowOf(cuenta).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, vista[0].getAction());
        assertEquals("application/pdf", vista[0].getType());
        // The expected file name contains the NIS. The test checks both that the viewer intent
        // points to this file through the app's content provider and that the file on disk starts
        // with the PDF header.
        File pdf = new File(cuenta.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "factura_1000001_103.pdf");
        String uri = vista[0].getData().toString();
        assertTrue(uri, uri.startsWith("content://py.gov.ande.droid.app.ande.provider/descargas/") && uri.endsWith("/factura_1000001_103.pdf"));
        // ISO-8859-1 maps each byte to one char, so the first bytes can be compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void supplyThatFailsToLoadShowsNoneOfThePreviousSuppliesInvoices() {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        FacturaFragment facturas = (FacturaFragment) pestana(cuenta, 0, FacturaFragment.class);
        esperar(() -> ((RecyclerView) facturas.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        // Stopping the server makes the load for the second supply fail; the new fragment must
        // then show an empty list, not the three invoices of the first supply.
        servidor.stop();
        ((Spinner) cuenta.findViewById(R.id.spi_nis)).setSelection(1, false);
        // Selecting a supply replaces the fragment in fragmento_servicio, so the wait is for a
        // different instance rather than for a change to the old one.
        esperar(() -> cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio) != facturas);
        esperarRespuesta();
        FacturaFragment otra = (FacturaFragment) cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio);
        assertEquals(0, ((RecyclerView) otra.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void offlineTheLoadedInvoicesStillShowButNoneForAnotherSupply() {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        // Clearing the active network makes the device look offline before the invoice tab loads;
        // the three invoices still appear, but the other supply shows none.
        shadowOf((ConnectivityManager) cuenta.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FacturaFragment facturas = (FacturaFragment) pestana(cuenta, 0, FacturaFragment.class);
        esperar(() -> ((RecyclerView) facturas.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 3);
        ((Spinner) cuenta.findViewById(R.id.spi_nis)).setSelection(1, false);
        esperar(() -> cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio) != facturas);
        FacturaFragment otra = (FacturaFragment) cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio);
        assertEquals(0, ((RecyclerView) otra.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void historyTabHandsTheListToThePage() {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        HistoricoFragment historico = (HistoricoFragment) pestana(cuenta, 1, HistoricoFragment.class);
        WebView web = historico.getView().findViewById(R.id.web_graficos);
        ShadowWebView sombra = shadowOf(web);
        // The chart page is a local asset. Robolectric's WebView loads nothing, so onPageFinished
        // is called by hand to make the fragment pass its data to the page.
        assertEquals("file:///android_asset/www/grafico.html", sombra.getLastLoadedUrl());
        sombra.getWebViewClient().onPageFinished(web, sombra.getLastLoadedUrl());
        String js = sombra.getLastEvaluatedJavascript();
        // The history arrives as a JSON array string inside a call to procesarHistorico, and only
        // its first entry is pinned here.
        assertTrue(js, js.startsWith("procesarHistorico('[{\"consumoFacturado\":400,\"importeFacturado\":140000,\"fechaFacturacionMask\":\"12\\/2025\"}"));
    }

    @Test
    public void noticeToggledAndNumberDeletedOnTheServer() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        ServicioFragmentV2 mensajes = (ServicioFragmentV2) pestana(cuenta, 2, ServicioFragmentV2.class);
        RecyclerView lista = mensajes.getView().findViewById(R.id.recyclerView);
        // The list has five rows before expanding; clicking the header of row 0 then puts the
        // notice at position 2.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 5);
        click(fila(lista, 0).findViewById(R.id.btn_cabeceraNumeroTelefono));
        View aviso = fila(lista, 2);
        assertEquals("Aviso de corte programado", ((TextView) aviso.findViewById(R.id.lbl_titulo)).getText().toString());
        click(aviso.findViewById(R.id.simpleSwitch));
        JSONObject servicio = suministro("1000001").getJSONArray("telefonos").getJSONObject(0).getJSONArray("servicios").getJSONObject(1);
        // Toggling the switch must set this notice's "estado" on the server; the wait reads the
        // object held in the server data, so it ends only once the server updates it.
        esperar(() -> "EM001".equals(servicio.optString("estado")));

        click(fila(lista, 0).findViewById(R.id.imgbtn_eliminarNumero));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the number drops the list to two rows and leaves only the other number on the
        // server.
        esperar(() -> lista.getAdapter().getItemCount() == 2);
        JSONArray telefonos = suministro("1000001").getJSONArray("telefonos");
        assertEquals(1, telefonos.length());
        assertEquals("0971222333", telefonos.getJSONObject(0).getString("numeroTelefono"));
    }

    /**
     * Opens the reading tab at index 3; each call goes through pestana again, so the photo step
     * works on whatever view it returns at that time.
     */
    private LecturaAportadaFragment lectura(MiCuentaActivityV2 cuenta) {
        return (LecturaAportadaFragment) pestana(cuenta, 3, LecturaAportadaFragment.class);
    }

    @Test
    public void readingIsComputedAndStoredWithoutAndWithPhoto() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        // The last reading date is set relative to today, so results do not depend on the
        // calendar: with 40 days the estimate rows in lil_4 stay hidden.
        suministro("1000001").put("ultimaFechaLectura", LocalDate.now().minusDays(40).toString());
        View tab = lectura(cuenta).getView();
        TextView lectura = tab.findViewById(R.id.txt_lectura_actual);
        lectura.setText("12500");
        click(tab.findViewById(R.id.btn_calcular));
        esperar(() -> "175.000".equals(((TextView) tab.findViewById(R.id.dato15)).getText().toString()));
        assertEquals("500", ((TextView) tab.findViewById(R.id.dato5)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.lil_4).getVisibility());

        // A reading changed after its calculation is refused; a recalculation with an estimate
        // shows the estimate rows again.
        lectura.setText("12550");
        // Contributing a reading that differs from the one calculated is refused with an error on
        // the reading field.
        click(tab.findViewById(R.id.btn_aportar_Lectura));
        assertTrue(((TextInputLayout) tab.findViewById(R.id.til_lectura)).getError().toString().startsWith("Se modificó la lectura"));
        suministro("1000001").put("ultimaFechaLectura", LocalDate.now().minusDays(10).toString());
        lectura.setText("12100");
        click(tab.findViewById(R.id.btn_calcular));
        esperar(() -> "105.000".equals(((TextView) tab.findViewById(R.id.dato15)).getText().toString()));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lil_4).getVisibility());
        click(tab.findViewById(R.id.btn_aportar_Lectura));
        JSONArray lecturas = suministro("1000001").getJSONArray("lecturas");
        esperar(() -> lecturas.length() == 1);
        assertEquals(12100, lecturas.getJSONObject(0).getLong("lectura"));
        // The first contribution has no photo, so "foto" is stored as JSON null.
        assertTrue(lecturas.getJSONObject(0).isNull("foto"));
        assertEquals("Su lectura fue registrada. Gracias.", textoDialogo(R.id.lbl_contenido1));

        // A photo side of 60000 pixels is scaled by the 0.2 fallback, not by a rounding rest.
        assertEquals(0.2, JeDroid.calcularMultiplicador(60000), 1e-9);
        File foto = File.createTempFile("captura", ".jpg");
        // The file holds five bytes, and the server records that count in fotoBytes; its path
        // reaches the tab through the static CamaraActivity.nombreArchivoImagen.
        Files.write(foto.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        CamaraActivity.nombreArchivoImagen = foto.getAbsolutePath();
        View otra = lectura(cuenta).getView();
        ((TextView) otra.findViewById(R.id.txt_lectura_actual)).setText("12600");
        click(otra.findViewById(R.id.btn_calcular));
        esperar(() -> "175.000".equals(((TextView) otra.findViewById(R.id.dato15)).getText().toString()));
        click(otra.findViewById(R.id.btn_aportar_Lectura));
        esperar(() -> lecturas.length() == 2);
        assertEquals(5, lecturas.getJSONObject(1).getInt("fotoBytes"));
        // The contribution also updates the supply's last reading to the value sent.
        assertEquals(12600, suministro("1000001").getLong("ultimaLectura"));
    }

    @Test
    public void emptyReadingShowsItsErrorAndSendsNothing() {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        View tab = lectura(cuenta).getView();
        // Calculating with an empty reading sets the field error and leaves the result field
        // empty, so nothing was computed.
        click(tab.findViewById(R.id.btn_calcular));
        assertEquals("Campo requerido", ((TextInputLayout) tab.findViewById(R.id.til_lectura)).getError().toString());
        assertEquals("", ((TextView) tab.findViewById(R.id.dato15)).getText().toString());
    }

    @Test
    public void mediumVoltageReadingOfTheChosenSupplyIsComputedAndStored() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        ((Spinner) cuenta.findViewById(R.id.spi_nis)).setSelection(1, false);
        esperar(() -> "1000002".equals(MiCuentaActivityV2.idNis));
        esperarRespuesta();
        View tab = lectura(cuenta).getView();
        ((TextView) tab.findViewById(R.id.txt_lecturaEnergiaActiva)).setText("5400");
        ((TextView) tab.findViewById(R.id.txt_lecturaEnergiaReactiva)).setText("1600");
        ((TextView) tab.findViewById(R.id.txt_lecturaEnergiaPotencia)).setText("45");
        click(tab.findViewById(R.id.btn_calcular));
        esperar(() -> "264.000".equals(((TextView) tab.findViewById(R.id.txt_mt_dato19)).getText().toString()));
        assertEquals("264.000", ((TextView) tab.findViewById(R.id.txt_mt_dato25)).getText().toString());
        click(tab.findViewById(R.id.btn_aportar_Lectura));
        JSONArray lecturas = suministro("1000002").getJSONArray("lecturas");
        esperar(() -> lecturas.length() == 1);
        assertEquals(5400, lecturas.getJSONObject(0).getLong("lecturaActiva"));
        // The stored reading keeps the active value, and the supply's last power reading becomes
        // the value sent.
        assertEquals(45, suministro("1000002").getLong("ultimaLecturaPotencia"));
    }
}
