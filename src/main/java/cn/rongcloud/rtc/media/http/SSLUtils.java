/*
 * Provides a TLS SSLContext and hostname verifiers for HTTPS connections. getSSLContext wraps the
 * platform's default X509 trust manager so that server checks are logged and then passed to it.
 * Both verifiers, the DO_NOT_VERIFY field and the TrustAnyHostnameVerifier class, return whatever
 * the platform's default hostname verifier decides.
 */
package cn.rongcloud.rtc.media.http;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

    /**
     * Captured once, when the class loads, so later changes to the HttpsURLConnection default do
     * not affect either verifier.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Despite its name, this gives the same result as the platform's default verifier for every
     * hostname and session.
     */
    public static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public final boolean verify(String hostname, SSLSession sslSession) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, sslSession);
        }
    };

    public static SSLContext getSSLContext() {
        try {
            // server certificates are checked against the system's default trust store
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Assumes the first trust manager is an X509TrustManager; if it is not, the
            // ClassCastException is caught below and rethrown.
            final X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
                @Override
                public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.d("checkClientTrusted", "authType:" + authType);
                }

                @Override
                public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    Log.d("checkServerTrusted", "authType:" + authType);
                    // The outcome of the server check comes entirely from the default trust
                    // manager, which throws CertificateException when it rejects the chain.
                    defaultTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public final X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            }};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make the context use defaults, so no
            // client certificate is presented.
            sslContext.init(null, trustManagers, null);
            return sslContext;
        } catch (Throwable th) {
            // Every failure, checked or not, reaches callers as an unchecked IllegalStateException
            // that carries the original cause.
            throw new IllegalStateException(th);
        }
    }

    public static class TrustAnyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, sslSession);
        }

    }

}
