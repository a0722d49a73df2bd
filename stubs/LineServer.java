package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The part the line-protocol stand-ins share: a server on 127.0.0.1:port that serves one connection
 * at a time. A subclass calls start() at the end of its constructor.
 */
abstract class LineServer extends Thread {
	final ServerSocket server;
	private final String charset;

	LineServer(int port, String charset) throws Exception {
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		this.charset = charset;
		setDaemon(true);
	}

	abstract void serve(BufferedReader in, OutputStream out) throws Exception;

	public void run() {
		while (true)
			try (Socket s = server.accept()) {
				serve(new BufferedReader(new InputStreamReader(s.getInputStream(), charset)), s.getOutputStream());
			} catch (Exception e) {
				if (server.isClosed())
					return;
			}
	}
}
