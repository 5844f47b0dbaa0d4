/*
 * Robolectric tests drive the login, password recovery, registration, password change and
 * account-tab screens through their views, against the test server held in servidor. They then
 * check both the screens and that server's JSON data. Each test starts from iniciarApp or ingresar
 * and follows the screens by clicking buttons, asserting which activity or fragment opens next.
 * Login state lives in static fields such as LoginActivityV2.token and in the default
 * SharedPreferences, so assertions read those directly. Server-side effects are checked by reading
 * servidor.datos() or by calling MiCuentaServicesClient directly.
 */
package py.gov.ande.droid.app.ande;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import py.gov.ande.droid.app.ande.activities.CambiarContrasenhaActivity;
import py.gov.ande.droid.app.ande.activities.LoginActivity;
import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.activities.OlvidoActivity;
import py.gov.ande.droid.app.ande.activities.RegistroActivity;
import py.gov.ande.droid.app.ande.cliente.MiCuentaServicesClient;
import py.gov.ande.droid.app.ande.fragments.CuentaFragment;
import py.gov.ande.droid.app.ande.fragments.EliminarCuentaFragment;
import py.gov.ande.droid.app.ande.fragments.MisDatosFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, forgotten password, new account, password change and the Cuenta tab. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest extends AppTest {

    /**
     * Finds an account by document number with a linear scan of the "cuentas" array in the server
     * data. It returns null when none matches, which the tests use to prove that an account does
     * not exist yet or was deleted. getString throws JSONException if an entry lacks "documento".
     */
    private JSONObject cuentaEnServidor(String documento) throws Exception {
        JSONArray cuentas = servidor.datos().getJSONArray("cuentas");
        for (int i = 0; i < cuentas.length(); i++) {
            if (cuentas.getJSONObject(i).getString("documento").equals(documento)) {
                return cuentas.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Reads a saved login value from the default SharedPreferences; null means the key was never
     * written or was removed.
     */
    private static String guardado(Activity activity, String clave) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(clave, null);
    }

    @Test
    public void loginFillsSessionSavesCredentialsAndOpensMiCuenta() {
        // Logging in fills two sets of static session fields. The test checks that LoginActivity
        // mirrors the token and NIS of LoginActivityV2, and that the user and password were saved
        // for later silent logins.
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        assertEquals("Ana Gomez", ((TextView) cuenta.findViewById(R.id.tvi_nombreapellido)).getText().toString());
        assertEquals("1000001", MiCuentaActivityV2.idNis);
        assertEquals(LoginActivityV2.token, LoginActivity.token);
        assertEquals("1000001", LoginActivity.snis);
        assertEquals("clave123", guardado(cuenta, "passwordGuardado"));
        assertEquals("1234567", guardado(cuenta, "usuarioGuardado"));
    }

    @Test
    public void savedCredentialsLogInSilentlyAndMenuOpensMiCuenta() {
        // The first launch only supplies a Context for writing preferences; commit writes
        // synchronously, so the second launch already sees the saved user and password.
        MainActivity menu = iniciarApp();
        PreferenceManager.getDefaultSharedPreferences(menu).edit()
                .putString("usuarioGuardado", "1234567").putString("passwordGuardado", "clave123").commit();
        MainActivity segundo = iniciarApp();
        // No login form is filled here, so the token appearing proves the saved credentials were
        // used in the background; the menu button then opens Mi Cuenta directly instead of the
        // login screen.
        esperar(() -> LoginActivityV2.token != null);
        abierta(clickEn(segundo, R.id.btn_mi_cuenta), MiCuentaActivityV2.class);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldSendsNothing() {
        LoginActivityV2 login = abierta(clickEn(iniciarApp(), R.id.btn_mi_cuenta), LoginActivityV2.class);
        // With an empty document the form stops at field validation: the error is set on the
        // TextInputLayout and no dialog appears, which shows no request was sent.
        clickEn(login, R.id.btn_ingresar);
        assertEquals("Campo requerido", ((TextInputLayout) login.findViewById(R.id.til_documento)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        escribir(login, R.id.txt_documento, "1234567");
        escribir(login, R.id.txt_password, "otra");
        clickEn(login, R.id.btn_ingresar);
        // A wrong password brings the server's message in a dialog, while neither a token nor a
        // next activity appears.
        assertTrue(textoDialogo(R.id.lbl_contenido2).contains("Documento o contraseña incorrectos."));
        assertNull(LoginActivityV2.token);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordByMailOrSmsForcesChangeAtNextLogin() throws Exception {
        LoginActivityV2 login = abierta(clickEn(iniciarApp(), R.id.btn_mi_cuenta), LoginActivityV2.class);
        OlvidoActivity olvido = abierta(clickEn(login, R.id.btn_olvido), OlvidoActivity.class);
        clickEn(olvido, R.id.rdb_mail);
        escribir(olvido, R.id.documento, "1234567");
        clickEn(olvido, R.id.enviar);
        // After each request OlvidoActivity returns to the login screen, which is why the second
        // round starts again from login.
        abierta(olvido, LoginActivityV2.class);
        assertEquals("Le enviamos una contraseña temporal a su correo.", ShadowToast.getTextOfLatestToast());

        olvido = abierta(clickEn(login, R.id.btn_olvido), OlvidoActivity.class);
        clickEn(olvido, R.id.rdb_sms);
        escribir(olvido, R.id.documento, "1234567");
        clickEn(olvido, R.id.enviar);
        abierta(olvido, LoginActivityV2.class);
        assertEquals("Le enviamos una contraseña temporal por SMS.", ShadowToast.getTextOfLatestToast());
        // The second request replaced the stored password with a temporary one; reading it back
        // from the server data is how the test learns it.
        String temporal = cuentaEnServidor("1234567").getString("password");
        assertFalse(temporal.equals("clave123"));

        escribir(login, R.id.txt_documento, "1234567");
        escribir(login, R.id.txt_password, temporal);
        // Logging in with the temporary password must open the change-password screen rather than
        // Mi Cuenta.
        abierta(clickEn(login, R.id.btn_ingresar), CambiarContrasenhaActivity.class);
    }

    @Test
    public void newAccountInTwoStepsWithTheSmsCode() throws Exception {
        LoginActivityV2 login = abierta(clickEn(iniciarApp(), R.id.btn_mi_cuenta), LoginActivityV2.class);
        RegistroActivity registro = abierta(clickEn(login, R.id.btn_registro), RegistroActivity.class);
        escribir(registro, R.id.txt_numeroIdentificacion, "7654321");
        escribir(registro, R.id.txt_contrasenha, "nueva123");
        escribir(registro, R.id.txt_confirmarContrasenha, "nueva123");
        escribir(registro, R.id.txt_email, "luis@correo.py");
        escribir(registro, R.id.txt_telefonoCelular, "0982555666");
        clickEn(registro, R.id.btn_registrarse);
        // The first step only sends a code: the code field appears and the account stays absent
        // from the server until the code is confirmed.
        esperarRespuesta();
        assertTrue(registro.findViewById(R.id.til_codigoOTP).isShown());
        assertNull(cuentaEnServidor("7654321"));

        // servidor.codigoEnviado returns the code generated for a key built from the step name and
        // the document.
        escribir(registro, R.id.txt_codigoOTP, servidor.codigoEnviado("alta:7654321"));
        clickEn(registro, R.id.btn_confirmar);
        assertEquals("Su cuenta fue creada. Ya puede ingresar.", textoDialogo(R.id.lbl_contenido2));
        assertEquals("nueva123", cuentaEnServidor("7654321").getString("password"));
    }

    @Test
    public void changePasswordFromCuentaTabSavesTheNewOne() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        // Tab index 4 is the account tab in every test here; pestana returns the fragment, which
        // is then cast to the given class.
        CuentaFragment tab = (CuentaFragment) pestana(cuenta, 4, CuentaFragment.class);
        click(tab.getView().findViewById(R.id.btn_cambiarContrasenha));
        CambiarContrasenhaActivity cambio = abierta(cuenta, CambiarContrasenhaActivity.class);
        escribir(cambio, R.id.txt_contrasenha_anterior, "clave123");
        escribir(cambio, R.id.txt_contrasenha_nueva, "otraClave9");
        escribir(cambio, R.id.txt_confirmar_contrasenha_nueva, "otraClave9");
        abierta(clickEn(cambio, R.id.btn_cambiarContrasenha), MiCuentaActivityV2.class);
        assertEquals("otraClave9", guardado(cambio, "passwordGuardado"));
        // Both logins go straight to the client with a null first argument, and the raw response
        // is matched on its "error" flag: the old password must now fail and the new one succeed.
        assertTrue(MiCuentaServicesClient.login(null, "1234567", "clave123", "k").contains("\"error\":true"));
        assertTrue(MiCuentaServicesClient.login(null, "1234567", "otraClave9", "k").contains("\"error\":false"));
    }

    @Test
    public void cuentaTabBlocksSupplyEditsDataAndLogsOut() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        CuentaFragment tab = (CuentaFragment) pestana(cuenta, 4, CuentaFragment.class);
        click(tab.getView().findViewById(R.id.sw_bloquearSuministtro));
        esperar(() -> "Suministro bloqueado.".equals(ShadowToast.getTextOfLatestToast()));
        // Blocking is checked in the server data, where the supply record must have "bloqueado"
        // set to 1.
        assertEquals(1, servidor.datos().getJSONObject("suministros").getJSONObject("1000001").getInt("bloqueado"));

        click(tab.getView().findViewById(R.id.btn_modificarDatos));
        // The edit-data screen is reached with index -9 and read back as a MisDatosFragment; the
        // new name is set on its view directly and must reach the server account.
        MisDatosFragment datos = (MisDatosFragment) pestana(cuenta, -9, MisDatosFragment.class);
        ((TextView) datos.getView().findViewById(R.id.txt_nombre)).setText("Ana Maria");
        click(datos.getView().findViewById(R.id.enviar));
        esperar(() -> "Datos modificados correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ana Maria", cuentaEnServidor("1234567").getString("nombre"));

        // The token is kept before logging out so it can be tried against the server afterwards.
        String token = LoginActivityV2.token;
        CuentaFragment otra = (CuentaFragment) pestana(cuenta, 4, CuentaFragment.class);
        // Logging out while a switch change is still on its way.
        click(otra.getView().findViewById(R.id.sw_bloquearSuministtro));
        click(otra.getView().findViewById(R.id.imgbtn_cerrarSesion));
        abierta(cuenta, MainActivity.class);
        // The server must reject the old token, proving the image-button logout ended the session
        // on the server and not only in the app.
        assertTrue(MiCuentaServicesClient.situacionActual(token, "1000001", "k").contains("Sesión no válida"));

        // The second logout button also clears the local state: both the static token and the
        // saved password must be gone.
        click(otra.getView().findViewById(R.id.btn_cerrarSesion));
        abierta(cuenta, MainActivity.class);
        assertNull(LoginActivityV2.token);
        assertNull(guardado(cuenta, "passwordGuardado"));
    }

    @Test
    public void deleteAccountRemovesItFromTheServer() throws Exception {
        MiCuentaActivityV2 cuenta = ingresar("1234567", "clave123");
        CuentaFragment tab = (CuentaFragment) pestana(cuenta, 4, CuentaFragment.class);
        click(tab.getView().findViewById(R.id.btn_eliminarCuenta));
        EliminarCuentaFragment eliminar = (EliminarCuentaFragment) pestana(cuenta, -9, EliminarCuentaFragment.class);
        ((TextView) eliminar.getView().findViewById(R.id.txt_documento_identificacion)).setText("1234567");
        ((TextView) eliminar.getView().findViewById(R.id.txt_contrasenha)).setText("clave123");
        // Deletion returns to the main menu and removes the account from the server data, so the
        // lookup returns null.
        click(eliminar.getView().findViewById(R.id.btn_eliminarCuenta));
        abierta(cuenta, MainActivity.class);
        assertNull(cuentaEnServidor("1234567"));
    }
}
