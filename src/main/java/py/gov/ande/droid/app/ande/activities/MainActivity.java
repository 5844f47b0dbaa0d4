/*
 * Shows the main menu. Each button starts its section's activity, and the Mi Cuenta button picks
 * between the login screen and the account screen by checking whether LoginActivityV2.token is
 * set.
 */
package py.gov.ande.droid.app.ande.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import py.gov.ande.droid.app.ande.R;

/**
 * Main menu: opens each section of the app.
 */
public class MainActivity extends AppCompatActivity {

    /** Highlighted cell of MenuRecyclerViewAdapter's menu. */
    public static int row_index = 0;
    /** Tab that MiCuentaActivityV2 shows; -1 or 0 is Facturas. */
    public static int currentFragment = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        abrir(R.id.btn_simulador, SimuladorActivity.class);
        abrir(R.id.btn_factura_fija, FacturaFijaActivity.class);
        abrir(R.id.btn_reclamos, ReclamosActivity.class);
        abrir(R.id.btn_registrar_celular, RegistrarCelularActivity.class);
        findViewById(R.id.btn_mi_cuenta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null token means no successful login in this process, so the login screen
                // opens; any non-null token goes straight to MiCuentaActivityV2 and is not checked
                // with the server.
                Class<?> destino = LoginActivityV2.token == null ? LoginActivityV2.class : MiCuentaActivityV2.class;
                startActivity(new Intent(MainActivity.this, destino));
            }
        });
    }

    /**
     * Binds one button to start one activity; actividad is final so the anonymous listener can
     * capture it.
     */
    private void abrir(int idBoton, final Class<?> actividad) {
        findViewById(idBoton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, actividad));
            }
        });
    }
}
