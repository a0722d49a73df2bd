package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Stands in for a Daikin DIII-NET gateway and the air-conditioning units behind it, on
 * 127.0.0.1:port. It answers the binary requests posted to /cmd/ (all fields little-endian):
 * connection status (0x1170, 36 bytes back, bitmap of the units at bytes 20-35), properties (0x1172,
 * 32 + 128 x 84 bytes: names, type, inner type), current status (0x1174, a 32-byte record for each
 * unit asked for in the bitmap at bytes 16-31) and set status (0x1176, 24-byte blocks; 36 bytes back
 * with a bit for each unit changed). A set request whose length field or block count does not match
 * its length changes nothing. Units are given as ADDRESS:TYPE[/INNER] (6 D3Di, 7 D3Dio, 9 D3 inner,
 * inner 0 VRV, 3 HRV).
 *
 * java -cp raldabex.jar stubs.DaikinGateway PORT [ADDRESS:TYPE[/INNER] ...]
 */
public class DaikinGateway extends Thread {
	static class Unit {
		int type, inner, power, opmode = 4, ventMode = 1, ventAmount = 1, fanSpeed = 1, fanDir;
		float setpoint = 22, temp = 24;
	}

	private final TreeMap<Integer, Unit> units = new TreeMap<Integer, Unit>();
	private final ServerSocket server;

	public DaikinGateway(int port, String... units) throws IOException {
		for (String s : units) {
			String[] p = s.split("[:/]");
			Unit u = new Unit();
			u.type = Integer.parseInt(p[1]);
			u.inner = (p.length > 2) ? Integer.parseInt(p[2]) : 0;
			this.units.put(Integer.parseInt(p[0]), u);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public static void main(String[] args) throws Exception {
		String[] units = (args.length > 1) ? Arrays.copyOfRange(args, 1, args.length)
				: new String[] { "1:6", "2:7", "8:9/0", "9:9/0", "20:9/3" };
		new DaikinGateway(Integer.parseInt(args[0]), units).join();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				int length = 0;
				for (String line; !(line = readLine(in)).isEmpty();)
					if (line.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(line.substring(15).trim());
				byte[] request = new byte[length];
				in.readFully(request);
				byte[] body = answer(ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN));
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nServer: DIII-NET\r\nContent-Type: application/octet-stream\r\n"
						+ "Connection: close\r\nCache-Control: no-cache\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
				out.write(body);
				out.flush();
			} catch (Exception e) {
			}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; b.append((char) c))
			if (c < 0)
				throw new IOException("closed");
		return b.toString().trim();
	}

	private static boolean bit(ByteBuffer b, int at, int address) {
		return ((b.get(at + address / 8) >> (address % 8)) & 1) != 0;
	}

	private static void setBit(ByteBuffer b, int at, int address) {
		b.put(at + address / 8, (byte) (b.get(at + address / 8) | (1 << (address % 8))));
	}

	private synchronized byte[] answer(ByteBuffer r) {
		int kind = r.get(4) & 0xFF, asked = 0;
		for (int a : units.keySet())
			if (bit(r, 16, a))
				asked++;
		ByteBuffer b = ByteBuffer.allocate((kind == 0x72) ? 32 + 84 * 128 : (kind == 0x74) ? 32 + 32 * asked : 36)
				.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, b.capacity()).put(4, r.get(4)).put(5, r.get(5)).put(6, (byte) 1);
		int p = 32;
		for (int a : units.keySet()) {
			Unit u = units.get(a);
			if (kind == 0x70)
				setBit(b, 20, a);
			else if (kind == 0x72) {
				p = 32 + 84 * a;
				b.put(p, ("AC" + a).getBytes(), 0, ("AC" + a).length());
				b.put(p + 16, ("Unit " + a).getBytes(), 0, ("Unit " + a).length());
				b.putShort(p + 80, (short) u.type).putShort(p + 82, (short) u.inner);
			} else if ((kind == 0x74) && bit(r, 16, a)) {
				b.put(p, (byte) a).put(p + 4, (byte) 1).put(p + 8, (byte) u.power).putShort(p + 10, (short) u.opmode)
						.putShort(p + 12, (short) u.ventMode).putShort(p + 14, (short) u.ventAmount).put(p + 16, (byte) 3)
						.putFloat(p + 20, u.temp).putFloat(p + 24, u.setpoint).put(p + 28, (byte) u.fanSpeed)
						.put(p + 29, (byte) u.fanDir);
				p += 32;
			}
		}
		if ((kind == 0x76) && (r.getInt(0) == r.capacity()) && (r.capacity() == 32 + 24 * (r.get(8) & 0xFF)))
			for (p = 32; p < r.capacity(); p += 24) {
				Unit u = units.get(r.get(p) & 0xFF);
				int f = r.get(p + 4);
				if (u == null)
					continue;
				if ((f & 1) != 0)
					u.power = r.get(p + 8);
				if ((f & 2) != 0)
					u.opmode = r.getShort(p + 10);
				if ((f & 4) != 0)
					u.ventMode = r.getShort(p + 12);
				if ((f & 8) != 0)
					u.ventAmount = r.getShort(p + 14);
				if ((f & 16) != 0)
					u.setpoint = r.getFloat(p + 16);
				if ((f & 32) != 0)
					u.fanSpeed = r.get(p + 20);
				if ((f & 64) != 0)
					u.fanDir = r.get(p + 21);
				setBit(b, 20, r.get(p) & 0xFF);
			}
		return b.array();
	}
}
