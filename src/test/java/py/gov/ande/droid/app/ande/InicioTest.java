/*
 * Robolectric tests for the splash screen. After checking the app version against the test server,
 * it either opens the main menu exactly once, or shows an update dialog and stays put when the
 * server reports a newer version.
 */
package py.gov.ande.droid.app.ande;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The start and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest extends AppTest {

    @Test
    public void splashChecksVersionAndOpensOneMainMenu() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity menu = abierta(splash, MainActivity.class);
        // Advancing the main looper by five seconds lets any delayed start run, so a second menu
        // opened by a timer would show up as a next started activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertNull("only one menu is opened", shadowOf(splash).getNextStartedActivity());
        assertEquals("Mi Cuenta", ((android.widget.Button) menu.findViewById(R.id.btn_mi_cuenta)).getText().toString());
    }

    @Test
    public void outdatedVersionShowsUpdateDialogAndStays() throws Exception {
        // Raising versionActual in the server data makes the installed app count as outdated.
        servidor.datos().put("versionActual", 11);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("La app tiene una nueva versión, favor actualizar desde el Play Store.", textoDialogo(R.id.lbl_contenido2));
        // Even after five seconds no activity is started, so the dialog blocks the way to the
        // menu.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
