package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The bridge to a Domino (Fox XT) bus: an I/O server of type 43 whose address is the bus gateway
 * (host:port). /x/fxpxt/domino and /x/wizard/domino reach it as "name:password" in
 * HTTPServer.DominoHook.
 */
class Domino {
	static final int REPLY_MILLIS = 3000, QUIET_MILLIS = 200;
	final String name;
	final InetSocketAddress gateway;

	Domino(int index) {
		name = Configuration.ioServersName.elementAt(index);
		gateway = Configuration.ioServersTCPAddress.elementAt(index);
	}

	/**
	 * Started by ioMonitor for types 43 (Domino) and 44 (Contatto): puts the bridge in its map under
	 * "name:password" (not without a password).
	 */
	static void register(int index) {
		boolean contatto = Configuration.ioServersType.elementAt(index) == 44;
		Domino d = contatto ? new Contatto(index) : new Domino(index);
		String password = Configuration.ioServersPassword.elementAt(index);
		if (password == null) {
			raldabex.errorLog("Bus bridge [" + d.name + "] - no password");
			return;
		}
		(contatto ? HTTPServer.ContattoHook : HTTPServer.DominoHook).put(d.name + ":" + password, d);
		SystemState.ioServersInitializedSet(index, true);
		raldabex.messageLog("Bus bridge [" + d.name + "] - gateway " + d.gateway);
	}

	/**
	 * Sends the raw frame to the gateway and returns its reply: what arrives within REPLY_MILLIS and
	 * until a QUIET_MILLIS pause; null when there is none or the gateway cannot be reached.
	 */
	byte[] writeRawMessage(byte[] frame) {
		try (Socket s = new Socket()) {
			s.connect(gateway, REPLY_MILLIS);
			s.setSoTimeout(REPLY_MILLIS);
			s.getOutputStream().write(frame);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			try {
				for (int n; (n = in.read(b)) > 0; s.setSoTimeout(QUIET_MILLIS))
					reply.write(b, 0, n);
			} catch (SocketTimeoutException e) {
			}
			return (reply.size() == 0) ? null : reply.toByteArray();
		} catch (IOException e) {
			raldabex.errorLog("Bus bridge [" + name + "] - " + e);
			return null;
		}
	}
}
