/*
 * Loads or, when raldabex.p12 is absent, creates a PKCS12 key store holding one RSA key and its
 * self-signed certificate, then keeps it in memory. keyStore() is the only place that reads or
 * writes the file. getSSLContext and getSelfSignedPem both go through it, so whichever of them
 * runs first may be the one that creates the file.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The HTTPS listener's self-signed certificate, made at the first start and kept in raldabex.p12 in
 * the working folder.
 */
class X509Certificates {
	static final File KEYSTORE = new File("raldabex.p12");
	private static final char[] PASSWORD = "raldabex".toCharArray();
	/**
	 * Set only after a load or creation succeeds, so a failure leaves it null and the next call
	 * tries again.
	 */
	private static KeyStore keyStore = null;

	/**
	 * Synchronized so that two first callers cannot both generate a key and write the file.
	 */
	private static synchronized KeyStore keyStore() throws Exception {
		if (keyStore != null)
			return keyStore;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (KEYSTORE.exists()) {
			InputStream in = new FileInputStream(KEYSTORE);
			try {
				ks.load(in, PASSWORD);
			} finally {
				in.close();
			}
		} else {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = g.generateKeyPair();
			X500Name name = new X500Name("CN=raldabex");
			long now = System.currentTimeMillis();
			// Issuer and subject are the same name, so the certificate is self-signed; the serial
			// is the current millis, and it is valid from one day before now (86400000 ms) until
			// 3650 days after.
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name,
					kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
			// A new key store must be initialized this way before setKeyEntry accepts an entry.
			ks.load(null, null);
			ks.setKeyEntry("raldabex", kp.getPrivate(), PASSWORD, new Certificate[] { cert });
			OutputStream out = new FileOutputStream(KEYSTORE);
			try {
				ks.store(out, PASSWORD);
			} finally {
				out.close();
			}
			raldabex.messageLog("HTTPS certificate created: " + KEYSTORE);
		}
		return keyStore = ks;
	}

	static SSLContext getSSLContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the platform defaults; only the server's
		// own key is supplied.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/**
	 * The certificate in PEM form, or null when there is none.
	 */
	static String getSelfSignedPem() {
		try {
			// Wraps the DER bytes into 64-character lines separated by \n, the PEM line length.
			return "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keyStore().getCertificate("raldabex").getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
		} catch (Exception e) {
			raldabex.errorLog("HTTPS certificate - " + e);
			// Also reached when there is no "raldabex" entry, since the null certificate then
			// fails on getEncoded.
			return null;
		}
	}
}
