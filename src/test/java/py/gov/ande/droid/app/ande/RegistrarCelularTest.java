package py.gov.ande.droid.app.ande;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import py.gov.ande.droid.app.ande.activities.RegistrarCelularActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: a mobile for a NIS in two steps with the code. */
@RunWith(RobolectricTestRunner.class)
public class RegistrarCelularTest extends AppTest {

    private JSONObject suministro(String nis) throws Exception {
        return servidor.datos().getJSONObject("suministros").getJSONObject(nis);
    }

    @Test
    public void mobileIsAddedOnlyWithTheRightCode() throws Exception {
        RegistrarCelularActivity registro = abierta(clickEn(iniciarApp(), R.id.btn_registrar_celular), RegistrarCelularActivity.class);
        escribir(registro, R.id.txt_nis, "2000001");
        clickEn(registro, R.id.btn_registrar);
        assertNull(servidor.codigoEnviado("movil:2000001:0982555666"));

        escribir(registro, R.id.txt_numeroTelefono, "0982555666");
        clickEn(registro, R.id.btn_registrar);
        esperar(() -> servidor.codigoEnviado("movil:2000001:0982555666") != null);
        esperar(() -> registro.findViewById(R.id.til_codigoConfirmacion).isShown());
        String codigo = servidor.codigoEnviado("movil:2000001:0982555666");
        escribir(registro, R.id.txt_codigoConfirmacion, codigo.equals("1111") ? "2222" : "1111");
        clickEn(registro, R.id.btn_confirmarRegistro);
        assertTrue(textoDialogo(R.id.lbl_contenido2).contains("Código de confirmación incorrecto."));
        assertEquals(0, suministro("2000001").getJSONArray("telefonos").length());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        escribir(registro, R.id.txt_codigoConfirmacion, codigo);
        clickEn(registro, R.id.btn_confirmarRegistro);
        JSONArray telefonos = suministro("2000001").getJSONArray("telefonos");
        esperar(() -> telefonos.length() == 1);
        assertEquals("0982555666", telefonos.getJSONObject(0).getString("numeroTelefono"));
    }

}
