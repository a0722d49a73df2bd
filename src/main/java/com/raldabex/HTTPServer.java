/*
 * Opens a plain or TLS server socket on the port and starts PROCESSORS daemon RequestProcessor
 * threads over the www folder. A daemon listener thread then accepts connections, sets their read
 * timeout and passes each one on with its secure flag, until SystemState.exitRequest is set.
 */
package com.raldabex;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * The HTTP and HTTPS listeners: each accepted socket goes to the RequestProcessors of its server.
 */
class HTTPServer extends Thread {
	// bus bridges reachable from /x/fxpxt and /x/wizard, by "name:password"
	static Hashtable<String, Object> DominoHook = new Hashtable<String, Object>();
	static Hashtable<String, Object> ContattoHook = new Hashtable<String, Object>();
	static final int PROCESSORS = 16;
	/**
	 * Set on every accepted socket, so a client that stops sending makes reads fail after 15 s.
	 */
	static final int READ_TIMEOUT_MILLIS = 15000;

	private final ServerSocket serverSocket;
	private final boolean secure;

	private HTTPServer(ServerSocket serverSocket, boolean secure) {
		this.serverSocket = serverSocket;
		this.secure = secure;
		setName(secure ? "HTTPS server" : "HTTP server");
		setDaemon(true);
	}

	static void start(int port, boolean secure) throws Exception {
		ServerSocket ss = secure ? X509Certificates.getSSLContext().getServerSocketFactory().createServerSocket(port)
				: new ServerSocket(port);
		for (int i = 0; i < PROCESSORS; i++) {
			Thread t = new Thread(new RequestProcessor(new File("www"), secure));
			t.setDaemon(true);
			t.start();
		}
		new HTTPServer(ss, secure).start();
		raldabex.messageLog((secure ? "HTTPS" : "HTTP") + " server listening on port " + port);
	}

	public void run() {
		// The flag is read only between accepts, so a blocked accept keeps waiting for one more
		// connection.
		while (!SystemState.exitRequest) {
			try {
				Socket s = serverSocket.accept();
				s.setSoTimeout(READ_TIMEOUT_MILLIS);
				RequestProcessor.processRequest(s, secure);
			} catch (Exception e) {
				raldabex.errorLog(getName() + " - " + e);
			}
		}
	}
}
