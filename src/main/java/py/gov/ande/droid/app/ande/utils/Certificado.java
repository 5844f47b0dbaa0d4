/*
 * Builds a TLS SSLContext whose only trust anchor is the certificate text SplashActivity stored in
 * inputStreamSSLString. SaraServicesClient asks for a new one on each call. Any failure is printed
 * and gives null.
 */
package py.gov.ande.droid.app.ande.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import py.gov.ande.droid.app.ande.activities.SplashActivity;

/**
 * Trusts the certificate that SplashActivity read from assets crt/STAR_ande_gov_py.crt.
 */
public class Certificado {

    public static SSLContext handleCertificationOnOlderDevices() {
        SSLContext sslContext = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The text must already be loaded: a null string throws here, and the method returns
            // null.
            InputStream caInput = new ByteArrayInputStream(SplashActivity.inputStreamSSLString.getBytes("UTF-8"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty store, which must happen before
            // setCertificateEntry can add the one entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }
}
