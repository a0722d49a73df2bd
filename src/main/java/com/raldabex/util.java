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
import java.util.Vector;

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
	 * Sends a mail through the SMTP server of the settings (smtpServer, host:port). An item
	 * "cam:NAME#FRAMEID" attaches that camera's frame: the live one when FRAMEID is 0 or its id, else
	 * the recorded one nearest that time. Other items are lines of the text. Throws on failure.
	 */
	static void sendMail(String to, String from, String subject, Vector<String> items) throws Exception {
		String boundary = "raldabex-" + System.currentTimeMillis();
		StringBuilder text = new StringBuilder(), parts = new StringBuilder();
		for (String item : items) {
			int h = item.lastIndexOf('#');
			if (!item.startsWith("cam:") || (h < 0)) {
				text.append(item).append("\r\n");
				continue;
			}
			String name = item.substring(4, h), id = item.substring(h + 1);
			int cam = Configuration.getCameraIndex(name);
			CameraFrame f = SystemState.cameraGet(cam, 0, 0);
			if (!id.equals("0") && ((f == null) || !f.date.equals(id)))
				f = SystemState.cameraRecGet(cam, Long.parseLong(id), 0, 0);
			if (f == null)
				throw new Exception("no frame for " + item);
			parts.append("--" + boundary + "\r\nContent-Type: " + f.mimetype + "\r\nContent-Transfer-Encoding: base64\r\n"
					+ "Content-Disposition: attachment; filename=\"" + name + "-" + f.date + ".jpg\"\r\n\r\n"
					+ Base64.getMimeEncoder().encodeToString(f.data) + "\r\n");
		}
		String msg = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary
				+ "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text + "\r\n" + parts + "--" + boundary + "--\r\n";
		try (java.net.Socket s = new java.net.Socket()) {
			s.connect(Configuration.socketAddress(Configuration.smtpServer), 5000);
			s.setSoTimeout(20000);
			java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			smtp(in, out, null, "220");
			smtp(in, out, "HELO raldabex", "250");
			smtp(in, out, "MAIL FROM:<" + from + ">", "250");
			smtp(in, out, "RCPT TO:<" + to + ">", "250");
			smtp(in, out, "DATA", "354");
			smtp(in, out, msg.replace("\r\n.", "\r\n..") + ".", "250");
			smtp(in, out, "QUIT", "221");
		}
	}

	/**
	 * Sends the line (none when null) and reads the reply, which must have that code.
	 */
	private static void smtp(java.io.BufferedReader in, OutputStream out, String line, String code) throws Exception {
		if (line != null) {
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		String r;
		do
			r = in.readLine();
		while ((r != null) && (r.length() > 3) && (r.charAt(3) == '-'));
		if ((r == null) || !r.startsWith(code))
			throw new Exception("SMTP " + ((line == null) ? "connect" : line.split(" ")[0]) + " - " + r);
	}

	/**
	 * JSON text in ASCII: each character beyond ASCII (only inside strings) as its \\uXXXX escape, so
	 * that the handlers' lengths in characters are the lengths in bytes.
	 */
	static String asciiJSON(Object json) {
		StringBuilder b = new StringBuilder();
		for (char c : json.toString().toCharArray())
			b.append((c < 128) ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	/**
	 * The system topology, {"topo":[{"name":..,"type":..,"io":[..]},..],"cameras":[..]}: each I/O server
	 * and driver, its type (as SystemState.ioGetType) and the I/O names under it, then the cameras.
	 */
	static StringBuffer topoParser() {
		org.json.JSONArray servers = new org.json.JSONArray();
		java.util.ArrayList<String> names = new java.util.ArrayList<String>(Configuration.ioServersName);
		names.addAll(Configuration.driversName);
		java.util.TreeSet<String> io = new java.util.TreeSet<String>(java.util.Collections.list(SystemState.io.keys()));
		for (String s : names) {
			org.json.JSONArray a = new org.json.JSONArray();
			for (String n : io)
				if (n.startsWith(s.toLowerCase() + "."))
					a.put(n);
			servers.put(new org.json.JSONObject().put("name", s).put("type", SystemState.ioGetType(s)).put("io", a));
		}
		return new StringBuffer(asciiJSON(new org.json.JSONObject().put("topo", servers).put("cameras", Configuration.CamerasName)));
	}

	/**
	 * The MIME type of a file name, by its extension; never null.
	 */
	static String guessContentTypeFromName(String name) {
		String t = java.net.URLConnection.guessContentTypeFromName(name);
		return (t != null) ? t : name.endsWith(".ico") ? "image/x-icon" : "application/octet-stream";
	}

	/**
	 * A skin file with each {{name}} or {{name:default}} replaced by that property, or the default
	 * ("" without one); {{skin}} is the skin. Null when the file is missing.
	 */
	static byte[] fileParser(RaldabexFile f, String skin, java.util.Properties p) {
		byte[] b = f.getBytes();
		if (b == null)
			return null;
		java.util.Properties q = new java.util.Properties();
		q.putAll(p);
		q.put("skin", skin);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{(\\w+)(?::([^}]*))?\\}\\}")
				.matcher(new String(b, StandardCharsets.UTF_8));
		StringBuffer s = new StringBuffer();
		while (m.find())
			m.appendReplacement(s, java.util.regex.Matcher.quoteReplacement(q.getProperty(m.group(1), (m.group(2) == null) ? "" : m.group(2))));
		m.appendTail(s);
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A page (index.hsm or the skin's pin.hsc) filled as fileParser does, with {{path}} (the page
	 * folder), {{style}} (the skin's code/style.css, filled) and {{manifest}} (the html manifest
	 * attribute when the offline cache is on).
	 */
	static byte[] pageParser(RaldabexFile f, String path, String query, boolean flag, boolean cacheManifest) {
		String skin = SystemState.getSkin(path);
		byte[] css = fileParser(new RaldabexFile(f.root, skin + "/code/style.css"), skin, new java.util.Properties());
		java.util.Properties p = new java.util.Properties();
		p.put("path", path);
		p.put("style", (css == null) ? "" : new String(css, StandardCharsets.UTF_8));
		p.put("manifest", (cacheManifest && !path.isEmpty()) ? " manifest=\"/" + path + "/app.raldabex.manifest\"" : "");
		return fileParser(f, skin, p);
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
