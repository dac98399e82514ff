package com.calvodex.o365.server.common;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Client assertions for apps that sign in with a certificate.
 */
public class CertificateUtil {

	/**
	 * A JWT for audience (the token endpoint), issued by and about clientId, valid for ten
	 * minutes and signed (RS256) with the key of certificate: a base64 PKCS12 file opened with
	 * certPwd.
	 */
	public static String getClientAssertion(String audience, String clientId, String certPwd, String certificate) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = certPwd == null ? new char[0] : certPwd.toCharArray();
		keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)), password);
		String alias = keyStore.aliases().nextElement();
		Certificate cert = keyStore.getCertificate(alias);
		Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
		long now = System.currentTimeMillis() / 1000;
		String header = new JSONObject().put("alg", "RS256").put("typ", "JWT").put("x5t", base64Url.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))).toString();
		String payload = new JSONObject().put("aud", audience).put("iss", clientId).put("sub", clientId).put("jti", UUID.randomUUID().toString())
				.put("nbf", now).put("exp", now + 600).toString();
		String signed = base64Url.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "." + base64Url.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign((PrivateKey) keyStore.getKey(alias, password));
		signature.update(signed.getBytes(StandardCharsets.US_ASCII));
		return signed + "." + base64Url.encodeToString(signature.sign());
	}
}
