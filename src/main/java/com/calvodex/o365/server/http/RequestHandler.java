package com.calvodex.o365.server.http;

import com.calvodex.o365.server.restapi.RestAPIException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Plain HTTP calls with a bearer token, through a client set up by the system properties (its
 * trust store, proxy and pool of connections). The caller reads the answer, whatever its status:
 * its body is read here, so the connection is back in the pool.
 */
public class RequestHandler {

	private static final CloseableHttpClient CLIENT = HttpClients.custom().useSystemProperties().setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext())).build();

	public static HttpResponse makeRequest(String url, String token, String method) throws Exception {
		return makeRequest(url, token, method, null, null, null);
	}

	/**
	 * body is sent as JSON; query parameters are added to the URL's own; a null token sends no
	 * Authorization header.
	 */
	public static HttpResponse makeRequest(String url, String token, String method, String body, Map<String, String> query, Map<String, String> headers) throws Exception {
		return makeRequest(url, token, method, body, query, headers, null, false);
	}

	/**
	 * With a config, its time-outs; with checkCertificate, a server whose certificate is not
	 * trusted throws RestAPIException(500, the certificate's subject), and any other SSL failure
	 * its SSLException. Connection failures are thrown as they are.
	 */
	public static HttpResponse makeRequest(String url, String token, String method, String body, Map<String, String> query, Map<String, String> headers, RequestConfig config,
			boolean checkCertificate) throws Exception {
		URIBuilder uri = new URIBuilder(url);
		if (query != null) {
			query.forEach(uri::addParameter);
		}
		RequestBuilder request = RequestBuilder.create(method).setUri(uri.build()).setConfig(config);
		if (token != null) {
			request.setHeader("Authorization", "Bearer " + token);
		}
		if (headers != null) {
			headers.forEach(request::setHeader);
		}
		if (body != null) {
			request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		}
		try (CloseableHttpResponse response = CLIENT.execute(request.build())) {
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} catch (SSLException e) {
			for (Throwable cause = e; checkCertificate && cause != null; cause = cause.getCause()) {
				if (cause instanceof UntrustedCertificateException) {
					throw new RestAPIException(500, cause.getMessage(), e);
				}
			}
			throw e;
		}
	}

	/**
	 * The system's trust, which tells the subject of a server certificate it refuses.
	 */
	private static SSLContext sslContext() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager trust = (X509TrustManager) factory.getTrustManagers()[0];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[]{new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					trust.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						trust.checkServerTrusted(chain, authType);
					} catch (CertificateException e) {
						throw new UntrustedCertificateException(chain[0].getSubjectX500Principal().getName(), e);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return trust.getAcceptedIssuers();
				}
			}}, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A server certificate the system does not trust; its message is the certificate's subject.
	 */
	static class UntrustedCertificateException extends CertificateException {

		UntrustedCertificateException(String subject, CertificateException cause) {
			super(subject, cause);
		}
	}
}
