package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for a Domino (Fox XT) or Contatto bus gateway on 127.0.0.1:port: each frame it receives
 * (what one read gives) is answered with an ack frame computed from it: 0x06, the frame, then the sum
 * of the frame's bytes modulo 256.
 *
 * java -cp raldabex.jar stubs.BusGateway PORT
 */
public class BusGateway extends Thread {
	final ServerSocket server;

	public BusGateway(int port) throws Exception {
		server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	static byte[] ack(byte[] frame, int length) {
		byte[] r = new byte[length + 2];
		r[0] = 6;
		System.arraycopy(frame, 0, r, 1, length);
		for (int i = 0; i < length; i++)
			r[length + 1] += frame[i];
		return r;
	}

	public void run() {
		while (true)
			try {
				Socket s = server.accept();
				new Thread(() -> {
					try (s) {
						InputStream in = s.getInputStream();
						OutputStream out = s.getOutputStream();
						byte[] b = new byte[1024];
						for (int n; (n = in.read(b)) > 0;)
							out.write(ack(b, n));
					} catch (Exception e) {
					}
				}).start();
			} catch (Exception e) {
				return;
			}
	}

	public static void main(String[] args) throws Exception {
		new BusGateway(Integer.parseInt(args[0])).join();
	}
}
