/*
 * Builds TLS socket factories whose trust comes only from the certificates in a bundled PKCS12 raw
 * resource. init must run before getInstance, which otherwise returns null; the single instance
 * keeps the application context to open that resource.
 */
package app.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factories for the TLS brokers (ssl://host:443), trusting the certificates of a bundled
 * raw keystore (PKCS12).
 */
public class SslFactoryProvider {

    private static SslFactoryProvider instance;
    private final Context context;

    private SslFactoryProvider(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Only the first init creates the instance; later calls, even with another context, are
        // ignored.
        if (instance == null)
            instance = new SslFactoryProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static SslFactoryProvider getInstance() {
        return instance;
    }

    /** A factory trusting the certificates in the raw resource; null when it cannot be read. */
    public SocketFactory createSocketFactory(int rawResId, String keystorePassword) {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            InputStream in = context.getResources().openRawResource(rawResId);
            try {
                // A wrong password or unreadable resource throws here, so the method returns null;
                // the finally closes the stream either way.
                trustStore.load(in, keystorePassword.toCharArray());
            } finally {
                in.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers, so no client certificate is offered; the trust managers accept only
            // the keystore's certificates, not the system ones.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
