package py.gov.ande.droid.app.ande.activities;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import py.gov.ande.droid.app.ande.R;

public class PdfActivity extends AppCompatActivity {

    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf2);
        String url = getIntent().getStringExtra("url");
        // A missing or empty "url" extra closes the screen. The return keeps the WebView from
        // loading anything.
        if(url==null || url.isEmpty()){
            finish();
            return;
        }
        // A field, so the WebViewClient callbacks and onDestroy can reach it. It is not
        // cancelable, so it stays up until onPageFinished or onDestroy dismisses it.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(getString(R.string.app_name));
        pDialog.setMessage("Cargando...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        WebView webView = (WebView) findViewById(R.id.nyc_poi_webview);
        // Habilitamos el JavaScript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Habilitamos un WebViewClient personalizado para mostrar el progreso de carga
        webView.setWebViewClient(new WebViewClient() {
            //Para cuando se empieza a cargar la URL
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // This runs for every page start, redirects included, and each one is paired with
                // a dismiss in onPageFinished.
                pDialog.show();
            }

            //Para cuando termina de cargar la URL
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pDialog.dismiss();
            }
        });
        webView.loadUrl(url);
    }



    @Override
    protected void onDestroy() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
