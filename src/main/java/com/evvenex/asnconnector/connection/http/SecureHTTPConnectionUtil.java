/*
 * Supplies a shared TLS socket factory and a hostname verifier for HTTPS connections. When the
 * class loads, the static SSL_FACTORY is filled by prepFactory, which builds a TLS context around
 * AlwaysTrustManager. That manager first checks a server chain against the platform's default
 * trust managers. Only when none of them accepts it is the leaf certificate handed to the
 * framework's TrustCertificateUserInteraction, whose refusal or absence fails the check.
 * Constructing an instance replaces SSL_FACTORY with a factory backed only by the default trust
 * managers, and later readers of the static field get that one. The hostname verifier forwards to
 * the platform default captured when its class loads.
 */
package com.evvenex.asnconnector.connection.http;

import com.evvenex.asnconnector.AsnConnectorFramwork;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecureHTTPConnectionUtil {

    /**
     * Keeps the default HttpsURLConnection verifier as it stood when this class was initialised,
     * so a later change of the platform default does not reach this verifier.
     */
    private static final class TrustingHostnameVerifier implements HostnameVerifier {
        private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        public boolean verify(String hostname, SSLSession session) {
            return DEFAULT_VERIFIER.verify(hostname, session);
        }
    }

    private static class AlwaysTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] certificates,
                String authType) throws CertificateException {
            for (X509Certificate cert : certificates) {
            }
        }

        public void checkServerTrusted(X509Certificate[] chain,
                String authType) throws CertificateException {

            X509Certificate certToTrust = chain[0];
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null keystore makes the factory use the JVM's default trust
                // store.
                tmf.init((KeyStore) null);
                for (TrustManager trustmanager : tmf.getTrustManagers()) {
                    if (trustmanager instanceof X509TrustManager) {
                        X509TrustManager x509TrustManager = (X509TrustManager)trustmanager;
                        try {
                            x509TrustManager.checkServerTrusted(chain, authType);
                            // The first default trust manager that accepts the chain ends the
                            // check. A rejection is only printed, and the loop tries the next one.
                            return;
                        } catch (CertificateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (KeyStoreException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // Reached when no default trust manager accepted the chain or the factory could not be
            // built. With no checker registered, the certificate is rejected outright.
            TrustCertificateUserInteraction checker = AsnConnectorFramwork.getTrustCertificateUserInteraction();
            if(checker == null || !checker.trustCertificate(certToTrust)) {
                throw new CertificateException("Certificate not trusted:\n"+certToTrust);
            }
        }

        @Nullable
        public X509Certificate[] getAcceptedIssuers() {
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                List<X509Certificate> trustCerts = new ArrayList<>();
                for(Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
                    String alias = en.nextElement();
                    Certificate cert = ks.getCertificate(alias);
                    if(cert instanceof X509Certificate) {
                        trustCerts.add((X509Certificate)cert);
                    }
                }

                X509Certificate[] trustCertsArray = new X509Certificate[trustCerts.size()];
                return trustCerts.toArray(trustCertsArray);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                e.printStackTrace();
                // Callers get null instead of an exception when the keystore cannot be created or
                // loaded.
                return null;
            }
        }
    }

    @Nonnull
    public static final TrustingHostnameVerifier TRUSTING_HOSTNAME_VERIFIER = new TrustingHostnameVerifier();
    /**
     * Filled by prepFactory during class initialisation, after the verifier above. It stays null
     * if the TLS context could not be set up.
     */
    @Nullable public static SSLSocketFactory SSL_FACTORY = prepFactory();

    /**
     * Builds a TLS context with the default trust managers only, with no user prompt, and
     * overwrites the shared SSL_FACTORY that every user of the static field reads.
     */
    public SecureHTTPConnectionUtil() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        SecureHTTPConnectionUtil.SSL_FACTORY = sslContext.getSocketFactory();
    }
    /**
     * Synchronized lazy builder: it creates the AlwaysTrustManager factory only while SSL_FACTORY
     * is null. Once the constructor or an earlier call has set the field, the existing factory is
     * returned unchanged.
     */
    @Nullable
    static synchronized SSLSocketFactory prepFactory() {
        try {
            if(SSL_FACTORY == null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new AlwaysTrustManager()},null);
                SSL_FACTORY = sslContext.getSocketFactory();
            }

            return SSL_FACTORY;
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
