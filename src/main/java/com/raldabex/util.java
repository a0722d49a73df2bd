package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers shared by the servers and the web handlers.
 */
public class util {
	/**
	 * A decimal number as nBytes big-endian two's complement bytes; null when it does not parse or
	 * does not fit (unsigned values up to 2^(8n)-1 fit too).
	 */
	public static byte[] encodeInteger(String decimal, int nBytes) {
		try {
			BigInteger v = new BigInteger(decimal.trim());
			if ((v.bitLength() > nBytes * 8) || ((v.signum() < 0) && (v.bitLength() >= nBytes * 8)))
				return null;
			byte[] b = v.toByteArray();
			byte[] r = new byte[nBytes];
			for (int i = 0; i < nBytes; i++)
				r[nBytes - 1 - i] = (i < b.length) ? b[b.length - 1 - i] : (byte) (v.signum() < 0 ? 0xff : 0);
			return r;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Big-endian bytes as a number, signed (two's complement) or unsigned.
	 */
	public static BigInteger decodeInteger(byte[] bigEndian, boolean signed) {
		return signed ? new BigInteger(bigEndian) : new BigInteger(1, bigEndian);
	}

	/**
	 * A decimal number as 4 bytes IEEE-754 big-endian; null when it does not parse.
	 */
	public static byte[] encodeFloat(String decimal) {
		try {
			return ByteBuffer.allocate(4).putFloat(Float.parseFloat(decimal.trim())).array();
		} catch (Exception e) {
			return null;
		}
	}

	public static Float decodeFloat(byte[] bigEndian) {
		return ByteBuffer.wrap(bigEndian).getFloat();
	}

	public static String encodeBase64String(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * What an HTTP call read: the reply text, or null on failure.
	 */
	public static class HTTPReply {
		public String content = null;
	}

	/**
	 * POSTs the body and reads the reply text; Basic authentication when a user is given. Never
	 * returns null: a failed call has null content.
	 */
	public static HTTPReply httpPostRead(URL url, String contentType, String body, String user, String password) {
		HTTPReply reply = new HTTPReply();
		try {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(10000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			if (user != null)
				c.setRequestProperty("Authorization", "Basic " + encodeBase64String(user + ":" + password));
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			in.close();
			reply.content = b.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			if (Configuration.verboseLog)
				raldabex.errorLog("HTTP POST " + url + " - " + e);
		}
		return reply;
	}
}
