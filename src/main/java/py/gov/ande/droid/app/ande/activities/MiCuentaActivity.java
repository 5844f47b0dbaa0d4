/*
 * Builds an account screen with three parts: a header showing the NIS and full name from static
 * fields of LoginActivity, a horizontal four-entry menu drawn by MenuRecyclerViewAdapter, and a
 * container that shows one fragment at a time, with invoices first. On a menu tap the adapter
 * stores the tapped position in MainActivity.row_index and then calls onItemClick, which replaces
 * the fragment to match. The adapter then redraws so the highlight follows.
 */
package py.gov.ande.droid.app.ande.activities;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import py.gov.ande.droid.app.ande.R;
import py.gov.ande.droid.app.ande.fragments.CuentaFragment;
import py.gov.ande.droid.app.ande.fragments.FacturaFragment;
import py.gov.ande.droid.app.ande.fragments.HistoricoFragment;
import py.gov.ande.droid.app.ande.fragments.ServicioFragmentV2;

public class MiCuentaActivity extends AppCompatActivity implements MenuRecyclerViewAdapter.ItemClickListener {
    private static final String TAG = "MiCuentaActivity";
    private ProgressDialog progressDialog;
    private TextView nis;
    private TextView nombreApellido;

    Toolbar toolbar;
    private MenuRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_cuenta);

        this.initToolBar();

        this.nis = (TextView) findViewById(R.id.tvi_nis);
        this.nombreApellido = (TextView) findViewById(R.id.tvi_nombreapellido);

        this.nis.setText(LoginActivity.snis);
        this.nombreApellido.setText(LoginActivity.nombre + " " + LoginActivity.apellido);

        // The icon and name lists are read in parallel, entry i taking element i of each, and the
        // adapter counts entries from the name list, so both need the same length and the order
        // onItemClick expects.
        ArrayList<Integer> icons = new ArrayList<>();

        icons.add(R.mipmap.ic_factura2);
        icons.add(R.mipmap.ic_historico);
        icons.add(R.mipmap.ic_servicio);
        icons.add(R.mipmap.ic_user_black);

        ArrayList<String> names = new ArrayList<>();
        names.add("Facturas");
        names.add("Historico");
        names.add("Servicios");
        names.add("Cuenta");

        // set up the RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvAnimals);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // row_index is a static shared with the adapter and other screens. Setting it to 0
        // highlights Facturas to match the FacturaFragment committed below, instead of whatever
        // entry another screen left selected.
        MainActivity.row_index = 0;
        adapter = new MenuRecyclerViewAdapter(this, icons, names);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragmento_servicio,new FacturaFragment());
        fragmentTransaction.commit();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Makes the toolbar the action bar and sends its back arrow through onBackPressed, so both
     * ways of leaving behave the same.
     */
    public void initToolBar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle("Mi Cuenta");
        setSupportActionBar(toolbar);
        this.toolbar.setTitleTextColor(Color.WHITE);
        this.toolbar.setNavigationIcon(R.mipmap.ic_back);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Positions follow the order of the names list: 0 invoices, 1 history, 2 services, 3 account.
     * Any other position begins a transaction that is never committed, so the shown fragment
     * stays.
     */
    @Override
    public void onItemClick(View view, int position) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        if (position == 0 ){
            fragmentTransaction.replace(R.id.fragmento_servicio, new FacturaFragment());
            fragmentTransaction.commit();
        }else if (position == 1){
            fragmentTransaction.replace(R.id.fragmento_servicio,new HistoricoFragment());
            fragmentTransaction.commit();
        }else if (position == 2){
            fragmentTransaction.replace(R.id.fragmento_servicio, new ServicioFragmentV2());
            fragmentTransaction.commit();
        }else if (position == 3){
            fragmentTransaction.replace(R.id.fragmento_servicio, new CuentaFragment());
            fragmentTransaction.commit();
        }
    }
}
