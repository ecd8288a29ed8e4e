/*
 * Two helpers make HTTPS clients accept any server certificate and host name: one for an Apache
 * HttpClient scheme registry and one for HttpsURLConnection. A static initializer builds a TLS
 * SSLContext whose trust manager performs no checks. The Java socket factory comes from that
 * context, and the Apache factory delegates socket creation to it. If initialization throws, any
 * factory not yet assigned stays null, and the helper that needs it does nothing.
 */
package com.brivefen.wrap.hotswap.android;

import com.brivefen.wrap.CCAPI;

import java.io.IOException;
import java.net.Socket;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.AbstractHttpClient;

public final class SSLConnectionWrapper {

	private static final String TAG_LOG = "SSLConnectionWrapper";
	
	/**
	 * Neither check method throws, so every chain and auth type passes. The list of accepted
	 * issuers is empty.
	 */
	private static final TrustManager UNSAFE_TRUST_MANAGER = new X509TrustManager(){
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			/* Ignore SSL client certificate validation. */
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
			/* Ignore SSL certificate validation. */
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};
	
	/**
	 * ALLOW_ALL_HOSTNAME_VERIFIER accepts any host name, for both the Apache factory and
	 * HttpsURLConnection.
	 */
	private static final X509HostnameVerifier UNSAFE_X509_HOSTNAME_VERIFIER = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
	
	private static javax.net.ssl.SSLSocketFactory javaUnsafeSocketFactory; // For URLConnection
	private static SSLSocketFactory apacheUnsafeSocketFactory; // for org.apache.http.*
	
	static {
		/* Initialize unsafe context, trust manager and socket factories. */
		try {
			SSLContext unsafeSslContext;
			unsafeSslContext = SSLContext.getInstance("TLS");
			unsafeSslContext.init(null, new TrustManager[] {UNSAFE_TRUST_MANAGER}, new SecureRandom());

			javaUnsafeSocketFactory = unsafeSslContext.getSocketFactory();
			// The BKS KeyStore is never loaded. It is only passed to the superclass constructor,
			// while the overridden createSocket methods build sockets from
			// javaUnsafeSocketFactory.
			final KeyStore bks = KeyStore.getInstance("BKS");
			apacheUnsafeSocketFactory = new ApacheSSLSocketFactory(bks);
		} catch (final Exception ex) {
			CCAPI.e(TAG_LOG, "Failed to initialize", ex);
		}	
	}
	
	/**
	 * Registers a new https scheme under the same name, which replaces the existing one in the
	 * registry. It keeps the old default port, or 443 when no https scheme was registered.
	 */
	public static void acceptUntrustedCert(AbstractHttpClient httpClient) {
		// do nothing if httpClient is null or the socket factories failed to initialize
		if(httpClient != null && apacheUnsafeSocketFactory != null) {
			final SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
			final Scheme httpsOringinalScheme = schemeRegistry.getScheme("https");
			final int port = null!=httpsOringinalScheme ? httpsOringinalScheme.getDefaultPort() : 443;
			final Scheme httpsUnsafeScheme =new Scheme("https", apacheUnsafeSocketFactory, port);
			CCAPI.v(TAG_LOG, "accept untrusted SSL certificate");
			schemeRegistry.register(httpsUnsafeScheme);	
		}
	}
	
	public static void acceptUntrustedCert(URLConnection urlConn) {
		// Plain HTTP connections are left alone, since only HttpsURLConnection has a socket
		// factory and host name verifier to replace.
		if(urlConn != null && javaUnsafeSocketFactory != null && urlConn instanceof HttpsURLConnection) {
			((HttpsURLConnection)urlConn).setSSLSocketFactory(javaUnsafeSocketFactory);
			((HttpsURLConnection)urlConn).setHostnameVerifier(UNSAFE_X509_HOSTNAME_VERIFIER);
			CCAPI.v(TAG_LOG, "accept untrusted SSL certificate");
		}
	}

	/**
	 * Both overrides delegate to javaUnsafeSocketFactory, so the Apache client gets the same
	 * trust-all TLS sockets as URLConnection.
	 */
	private static class ApacheSSLSocketFactory extends SSLSocketFactory {
		
		ApacheSSLSocketFactory(KeyStore trustStore) throws Exception {
			super(trustStore);
			setHostnameVerifier(UNSAFE_X509_HOSTNAME_VERIFIER);
		}

		@Override
		public final Socket createSocket() throws IOException {
			return javaUnsafeSocketFactory.createSocket();
		}

		@Override
		public final Socket createSocket(Socket socket, String host, int port, boolean auto) throws IOException {
			return javaUnsafeSocketFactory.createSocket(socket, host, port, auto);
		}		
	}
}
