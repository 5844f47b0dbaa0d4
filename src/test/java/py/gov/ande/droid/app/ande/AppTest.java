package py.gov.ande.droid.app.ande;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import py.gov.ande.droid.app.ande.activities.LoginActivityV2;
import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.MiCuentaActivityV2;
import py.gov.ande.droid.app.ande.activities.SplashActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts a fresh stand-in server for each test and drives the app's screens against it. */
public abstract class AppTest {

    protected StandInServer servidor;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new StandInServer("stubs/datos.json");
        servidor.start();
    }

    @After
    public void detenerServidor() {
        servidor.stop();
    }

    /** Runs the main looper, with its clock, until the condition holds or ten seconds pass. */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("timed out waiting for the app; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the screen has handled the answer to its request, which closes its progress dialog. */
    protected static void esperarRespuesta() {
        esperar(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for the activity to start another one, and starts that one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T abierta(Activity desde, Class<T> clase) {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(desde).getNextStartedActivity()) != null);
        assertEquals(clase.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent[0]).setup().get();
    }

    /** Starts the app from its launcher activity and returns the main menu it reaches. */
    protected static MainActivity iniciarApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return abierta(splash, MainActivity.class);
    }

    /** Logs in from the main menu's Mi Cuenta and returns the account screen with its tab loaded. */
    protected static MiCuentaActivityV2 ingresar(String documento, String password) {
        LoginActivityV2 login = abierta(clickEn(iniciarApp(), R.id.btn_mi_cuenta), LoginActivityV2.class);
        escribir(login, R.id.txt_documento, documento);
        escribir(login, R.id.txt_password, password);
        MiCuentaActivityV2 cuenta = abierta(clickEn(login, R.id.btn_ingresar), MiCuentaActivityV2.class);
        esperar(() -> cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio) != null);
        return cuenta;
    }

    /** Opens a tab of the account screen as its menu does, and returns the fragment shown. */
    protected static android.app.Fragment pestana(MiCuentaActivityV2 cuenta, int posicion, Class<?> clase) {
        android.app.Fragment anterior = cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio);
        cuenta.onItemClick(null, posicion);
        esperar(() -> {
            android.app.Fragment actual = cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio);
            return actual != anterior && clase.isInstance(actual);
        });
        return cuenta.getFragmentManager().findFragmentById(R.id.fragmento_servicio);
    }

    protected static <T extends Activity> T clickEn(T activity, int id) {
        click(activity.findViewById(id));
        return activity;
    }

    protected static void escribir(Activity activity, int id, String texto) {
        ((TextView) activity.findViewById(id)).setText(texto);
    }

    protected static void click(View vista) {
        assertNotNull(vista);
        vista.performClick();
    }

    /** The text of a dialog's custom title line, once a dialog with that view is showing. */
    protected static String textoDialogo(int id) {
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }
}
