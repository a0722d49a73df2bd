package com.raldabex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * High availability between two machines (haMasterIP, haSlaveIP), over the peer's HTTP port
 * (haPeerPort, else HTTPServerPort). The master (haMode 1), at start, takes the slave's variables and
 * releases it (/x/haslaverelease). The slave (-1) starts passive and, every 5 s while passive, copies
 * the master's variables changed since its last copy (/x/havarslist) and, when the stamp heading
 * /x/hafileslist moved, its folders and the files whose time differs (/x/hafile/); when the master
 * does not answer, it becomes active until the master releases it.
 */
class haMonitor extends Thread {
	static final int POLL_MILLIS = 5000;

	haMonitor() {
		setName("HA");
		setDaemon(true);
	}

	public void run() {
		if (Configuration.haMode == 1) {
			try {
				vars(Configuration.haSlaveIP, 0);
				String r = new String(get(Configuration.haSlaveIP, "/x/haslaverelease"), UTF_8);
				raldabex.messageLog("HA: SLAVE RELEASE [" + r + "]");
			} catch (Exception e) {
				raldabex.errorLog("HA: slave [" + Configuration.haSlaveIP.getHostAddress() + "] - " + e);
			}
			return;
		}
		SystemState.haActiveStateSet(false);
		long varsTs = 0;
		String filesStamp = null;
		while (!SystemState.exitRequest) {
			if (!SystemState.haActive)
				try {
					varsTs = vars(Configuration.haMasterIP, varsTs);
					String[] l = list(Configuration.haMasterIP, "/x/hafileslist", "*0 ***END***");
					if (!l[0].equals(filesStamp))
						files(l);
					filesStamp = l[0];
				} catch (Exception e) {
					raldabex.errorLog("HA: master [" + Configuration.haMasterIP.getHostAddress() + "] - " + e);
					SystemState.haActiveStateSet(true);
				}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Applies the peer's variables set or removed after since; the time to ask with next.
	 */
	static long vars(InetAddress peer, long since) throws IOException {
		String[] l = list(peer, "/x/havarslist?" + since, "***END***");
		for (int i = 1; i < l.length - 1; i++) {
			int eq = l[i].indexOf('=');
			SystemState.varSet(URLDecoder.decode((eq < 0) ? l[i] : l[i].substring(0, eq), UTF_8),
					(eq < 0) ? null : URLDecoder.decode(l[i].substring(eq + 1), UTF_8));
		}
		return Long.parseLong(l[0]);
	}

	/**
	 * Makes the master's folders and fetches its files whose time differs: "D<ms> name", "F<ms> name".
	 */
	static void files(String[] l) throws IOException {
		for (int i = 1; i < l.length - 1; i++) {
			int sp = l[i].indexOf(' ');
			long t = Long.parseLong(l[i].substring(1, sp));
			File f = new File(l[i].substring(sp + 1));
			if (l[i].charAt(0) == 'D')
				f.mkdirs();
			else if (f.lastModified() != t) {
				Files.write(f.toPath(), get(Configuration.haMasterIP, "/x/hafile/" + l[i].substring(sp + 1)));
				f.setLastModified(t);
			}
		}
	}

	/**
	 * The lines of a list that must end with the line end.
	 */
	static String[] list(InetAddress peer, String path, String end) throws IOException {
		String[] l = new String(get(peer, path), UTF_8).split("\r\n");
		if (!l[l.length - 1].equals(end))
			throw new IOException("cut-off list " + path);
		return l;
	}

	/**
	 * GET path from the peer, from this machine's HA address: the body of a 200 answer.
	 */
	static byte[] get(InetAddress peer, String path) throws IOException {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress((Configuration.haMode == 1) ? Configuration.haMasterIP : Configuration.haSlaveIP, 0));
			s.connect(new InetSocketAddress(peer, (Configuration.haPeerPort > 0) ? Configuration.haPeerPort : Configuration.HTTPServerPort), 5000);
			s.setSoTimeout(15000);
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(UTF_8));
			byte[] r = s.getInputStream().readAllBytes();
			String h = new String(r, ISO_8859_1);
			int end = h.indexOf("\r\n\r\n");
			if ((end < 0) || !h.substring(0, end).matches("(?s)HTTP/\\S+ 200 .*"))
				throw new IOException("no answer to " + path);
			return Arrays.copyOfRange(r, end + 4, r.length);
		}
	}
}
