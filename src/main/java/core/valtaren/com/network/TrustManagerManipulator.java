package core.valtaren.com.network;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Switches the default HTTPS checks off (the user allowed an unsigned server certificate) and
 * back on again.
 */
public class TrustManagerManipulator implements X509TrustManager {

    private static final SSLSocketFactory sDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier sDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static void allowAllSSL() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new TrustManagerManipulator()}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dissAllowSSL() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(sDefaultVerifier);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
