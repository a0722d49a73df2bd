package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the audio devices of the audio server on 127.0.0.1:PORT: a Snom phone's RTP
 * receiver on UDP (counts the packets and bytes of each stream) and an Axis or Rovio audio input on
 * TCP (takes POST /axis-cgi/audio/transmit.cgi or /GetAudio.cgi and counts the audio bytes). It prints
 * what it gets.
 *
 * java -cp raldabex.jar stubs.AudioReceiver PORT
 */
public class AudioReceiver {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		Thread rtp = new Thread(() -> {
			try (DatagramSocket s = new DatagramSocket(port, lo)) {
				DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
				int packets = 0, bytes = 0;
				while (true) {
					try {
						s.setSoTimeout(packets == 0 ? 0 : 1000);
						s.receive(p);
						packets++;
						bytes += p.getLength() - 12;
					} catch (java.net.SocketTimeoutException e) {
						System.out.println("RTP stream: " + packets + " packets, " + bytes + " bytes of audio");
						packets = bytes = 0;
					}
				}
			} catch (Exception e) {
				System.out.println("RTP - " + e);
			}
		});
		rtp.start();
		try (ServerSocket server = new ServerSocket(port, 10, lo)) {
			while (true)
				try (Socket c = server.accept()) {
					c.setSoTimeout(5000);
					InputStream in = c.getInputStream();
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					for (int b; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && ((b = in.read()) >= 0);)
						head.write(b);
					String h = head.toString(StandardCharsets.ISO_8859_1);
					int length = Integer.parseInt(h.replaceAll("(?is).*content-length:\\s*(\\d+).*", "$1"));
					System.out.println(h.substring(0, h.indexOf('\r')) + ": " + in.readNBytes(length).length + " of "
							+ length + " bytes of audio");
				} catch (Exception e) {
					System.out.println("HTTP - " + e);
				}
		}
	}
}
