/*
 * Runs the Pantalla test through JUnitCore from a main method. Pantalla starts SplashActivity
 * under Robolectric, waits with AppTest.abierta for it to launch MainActivity, then prints the
 * menu's title and every shown, non-empty TextView in its view tree. Failure traces are printed,
 * and the exit code is 0 when the test passes and 1 otherwise.
 */
package py.gov.ande.droid.app.ande;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import py.gov.ande.droid.app.ande.activities.MainActivity;
import py.gov.ande.droid.app.ande.activities.SplashActivity;

/**
 * The README's start command: runs the launcher activity under Robolectric against the stand-in
 * server already listening, and prints what the screen it reaches shows.
 */
public class Arrancar {

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, so the runner sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result resultado = JUnitCore.runClasses(Pantalla.class);
        resultado.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Pantalla {

        @Test
        public void arrancar() {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Fails with a timeout after ten seconds if the splash never starts MainActivity.
            MainActivity menu = AppTest.abierta(splash, MainActivity.class);
            System.out.println("Screen: " + menu.getClass().getSimpleName() + " \"" + menu.getSupportActionBar().getTitle() + "\"");
            imprimir(menu.getWindow().getDecorView(), menu);
        }

        /**
         * Depth-first walk: a view's own text prints before its children's, so lines follow layout
         * order, and any TextView subclass, such as Button, is printed with its class name;
         * isShown also requires every ancestor to be visible.
         */
        private static void imprimir(View vista, Activity activity) {
            if (vista instanceof TextView && vista.isShown() && ((TextView) vista).getText().length() > 0) {
                System.out.println("  [" + vista.getClass().getSimpleName() + "] " + ((TextView) vista).getText());
            }
            if (vista instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                    imprimir(((ViewGroup) vista).getChildAt(i), activity);
                }
            }
        }
    }
}
