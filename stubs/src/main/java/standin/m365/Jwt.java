// Part of the Microsoft 365 stand-in (Azure AD sign-in and Microsoft Graph): the JSON web tokens it
// issues (HS256 with a key made from its key store) and the RS256 client assertions it checks.
package standin.m365;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class Jwt {
	private final byte[] key;

	/** Signs with a key made from the seed (the stand-in's key store), so that the tokens it issued
	 *  stay valid when it is started again, as the cloud's do. */
	Jwt(byte[] seed) throws Exception {
		key = MessageDigest.getInstance("SHA-256").digest(seed);
	}

	String sign(JSONObject claims) {
		String signed = encode(new JSONObject().put("typ", "JWT").put("alg", "HS256").toString().getBytes(StandardCharsets.UTF_8))
				+ "." + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
		return signed + "." + encode(hmac(signed));
	}

	/** The claims of a token this stand-in signed; null when it is malformed or the signature is wrong. */
	JSONObject verify(String token) {
		String[] parts = token.split("\\.");
		if (parts.length != 3) {
			return null;
		}
		try {
			byte[] expected = hmac(parts[0] + "." + parts[1]);
			if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
				return null;
			}
			return claims(token);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The claims of a compact JWT without checking it; null when it is not one. */
	static JSONObject claims(String token) {
		String[] parts = token.split("\\.");
		if (parts.length < 2) {
			return null;
		}
		try {
			return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Whether an RS256 JWT is signed by the key of the certificate (base64 DER). */
	static boolean signedBy(String token, String certificate) {
		String[] parts = token.split("\\.");
		if (parts.length != 3) {
			return false;
		}
		try {
			JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
			if (!"RS256".equals(header.optString("alg"))) {
				return false;
			}
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(cert.getPublicKey());
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			return signature.verify(Base64.getUrlDecoder().decode(parts[2]));
		} catch (Exception e) {
			return false;
		}
	}

	private byte[] hmac(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
