package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * The user's own hooks. The shipped one does the plainest thing for each.
 */
public class userCode {
	/**
	 * Called when an I/O server starts, before its IOSTART events.
	 */
	static void IOStartupEvent(int ioIndex) throws Exception {
	}

	/**
	 * "/" from a browser: where it is redirected (relative to the host), or null to refuse. Here the
	 * start page of the settings.
	 */
	static String WebRootRequestEvent(java.net.InetAddress addr, boolean secure, String userAgent) {
		return Configuration.startPage.length() == 0 ? null : Configuration.startPage;
	}

	/**
	 * A web UI key ID@REM: the reply text, or null when not handled, so that the USERrem event runs.
	 */
	static String userCommand(String sessionId, String userId, String rem, String id) {
		return null;
	}

	/**
	 * A web form's fields for REM: as userCommand.
	 */
	static String userSubmit(String sessionId, String userId, String rem, HashMap<String, String> fields) {
		return null;
	}

	/**
	 * Plugin web files changed (a wizard upload): rescans plugins/NAME/www, which the web server serves
	 * (RaldabexFile looks there on each request), and logs each one found.
	 */
	static void registerWWW() {
		for (java.io.File d : RaldabexFile.getPluginsWwwDirs())
			if (d.getName().equals("www"))
				raldabex.messageLog("WWW: " + d.getPath());
	}

	/**
	 * /x/raw?QUERY (GET, HEAD or POST with its body in in): writes the whole HTTP response to raw. None
	 * is handled here: 404 "error".
	 */
	static void httpRawEvent(String ip, boolean secure, String version, String method, boolean gzip, String query, String key,
			String userId, BufferedOutputStream raw, BufferedInputStream in) throws IOException {
		raw.write(((version.startsWith("HTTP") ? version : "HTTP/1.1") + " 404 Not Found\r\nContent-length: 5\r\n"
				+ "Content-type: text/plain\r\nCache-Control: no-store, no-cache\r\n\r\n" + (method.equals("HEAD") ? "" : "error")).getBytes());
		raw.flush();
	}
}
