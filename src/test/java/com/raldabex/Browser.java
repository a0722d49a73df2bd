package com.raldabex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A browser on the program's HTTP and HTTPS listeners: each request on a connection of its own
 * (Connection: close), the answer read to the end.
 */
class Browser {
	final int http, https;
	SSLContext tls;

	Browser(int http, int https) {
		this.http = http;
		this.https = https;
	}

	/**
	 * {status line and headers, body (bytes as ISO-8859-1)}; both "" when the server closes without
	 * an answer.
	 */
	String[] ask(boolean secure, String method, String path, String key, String body, String... headers) throws Exception {
		try (Socket s = secure ? tls.getSocketFactory().createSocket("127.0.0.1", https) : new Socket("127.0.0.1", http)) {
			s.setSoTimeout(30000);
			StringBuilder r = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + s.getPort()
					+ "\r\nConnection: close\r\n");
			if (key != null)
				r.append("Cookie: key=" + key + "\r\n");
			for (String h : headers)
				r.append(h + "\r\n");
			if (body != null)
				r.append("Content-Length: " + body.length() + "\r\n");
			r.append("\r\n").append((body == null) ? "" : body);
			s.getOutputStream().write(r.toString().getBytes(ISO_8859_1));
			String a = new String(s.getInputStream().readAllBytes(), ISO_8859_1);
			int end = a.indexOf("\r\n\r\n");
			return (end < 0) ? new String[] { a, "" } : new String[] { a.substring(0, end), a.substring(end + 4) };
		}
	}

	String get(String path, String key) throws Exception {
		return ask(false, "GET", path, key, null)[1];
	}

	String gets(String path, String key) throws Exception {
		return ask(true, "GET", path, key, null)[1];
	}

	/**
	 * Waits for both listeners, which the program starts after its I/O servers.
	 */
	void waitUp() throws Exception {
		assertTrue(Harness.waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", http); Socket t = new Socket("127.0.0.1", https)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
	}

	static String cookie(String head) {
		Matcher m = Pattern.compile("Set-Cookie: key=([^;]*);").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The key cookie of the PIN page, logged in with that PIN.
	 */
	String login(String pin) throws Exception {
		String key = cookie(ask(false, "GET", "/home/pin.", null, null)[0]);
		assertEquals("authorized", get("/x/auth?" + pin + ".txt", key));
		return key;
	}

	/**
	 * HTTPS trusts the program's self-signed certificate, in PEM.
	 */
	void trust(String pem) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("raldabex", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(ISO_8859_1))));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
	}
}
