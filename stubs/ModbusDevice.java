package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stands in for a Modbus device (slave): coils, discrete inputs, holding and input registers held
 * in memory per unit (SIZE addresses each), answered over Modbus TCP (MBAP) on 127.0.0.1:port or
 * over RTU (CRC16) on a serial device file such as a socat pty. Functions 1-6, 15, 16, 22 and 23;
 * exception 1 for another function, 2 for an address past SIZE, 3 for a bad count or value. An RTU
 * frame to unit 0 (broadcast) or with a bad CRC gets no reply. Subclasses may fill the tables and
 * override written(), called after each holding register write.
 *
 * java -cp raldabex.jar stubs.ModbusDevice tcp PORT | rtu /dev/pts/N
 */
public class ModbusDevice {
	public static final int SIZE = 20000;
	private final int[][][] tables = new int[4][256][];
	private volatile boolean closed = false;
	private ServerSocket server;

	public static void main(String[] args) throws Exception {
		ModbusDevice d = new ModbusDevice();
		if (args[0].equals("tcp"))
			d.startTCP(Integer.parseInt(args[1]));
		else
			d.startRTU(args[1]);
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * The table of one unit (0 coils, 1 discrete inputs, 2 holding registers, 3 input registers).
	 */
	public synchronized int[] table(int table, int unit) {
		if (tables[table][unit] == null)
			tables[table][unit] = new int[SIZE];
		return tables[table][unit];
	}

	public int[] coils(int unit) {
		return table(0, unit);
	}

	public int[] holdingRegisters(int unit) {
		return table(2, unit);
	}

	public int[] inputRegisters(int unit) {
		return table(3, unit);
	}

	/**
	 * Called after a holding register was written (functions 6, 16, 22, 23).
	 */
	protected void written(int unit, int address, int value) {
	}

	public void startTCP(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		thread(() -> {
			while (!closed)
				try {
					Socket s = server.accept();
					thread(() -> serveTCP(s));
				} catch (Exception e) {
				}
		});
	}

	public void startRTU(String device) throws Exception {
		// buffered: FileInputStream.readNBytes seeks, which a pty refuses
		InputStream in = new BufferedInputStream(new FileInputStream(device));
		OutputStream out = new FileOutputStream(device);
		thread(() -> serveRTU(in, out));
	}

	/**
	 * Stops answering over TCP: a request that comes after this gets no reply and its connection
	 * is closed.
	 */
	public void close() throws Exception {
		closed = true;
		server.close();
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void serveTCP(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			while (true) {
				byte[] mbap = in.readNBytes(7);
				if (mbap.length < 7)
					return;
				int length = ((mbap[4] & 0xff) << 8) | (mbap[5] & 0xff);
				byte[] pdu = new byte[length];
				pdu[0] = mbap[6];
				if ((in.readNBytes(pdu, 1, length - 1) < length - 1) || closed)
					return;
				byte[] reply = answer(pdu);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(mbap, 0, 4);
				out.write(reply.length >> 8);
				out.write(reply.length);
				out.write(reply);
				// one write, so the client reads the header in one go
				s.getOutputStream().write(out.toByteArray());
			}
		} catch (Exception e) {
		}
	}

	private void serveRTU(InputStream in, OutputStream out) {
		try {
			while (true) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int unit = in.read();
				int fc = in.read();
				if (fc < 0)
					return;
				frame.write(unit);
				frame.write(fc);
				// the request length follows from the function code
				int n = (fc == 22) ? 6 : (fc == 23) ? 9 : (fc == 15 || fc == 16) ? 5 : (fc >= 1 && fc <= 6) ? 4 : -1;
				if (n < 0) {
					Thread.sleep(50);
					n = in.available() - 2;
				}
				frame.write(in.readNBytes(Math.max(n, 0)));
				if (fc == 15 || fc == 16 || fc == 23)
					frame.write(in.readNBytes(frame.toByteArray()[frame.size() - 1] & 0xff));
				byte[] f = frame.toByteArray();
				if (!Arrays.equals(in.readNBytes(2), crc(f)))
					continue;
				byte[] reply = answer(f);
				if (unit == 0)
					continue;
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				r.write(reply);
				r.write(crc(reply));
				out.write(r.toByteArray());
				out.flush();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * CRC-16/Modbus, low byte first.
	 */
	public static byte[] crc(byte[] data) {
		int crc = 0xffff;
		for (byte b : data) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++)
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
		}
		return new byte[] { (byte) crc, (byte) (crc >>> 8) };
	}

	private static int word(byte[] f, int at) {
		return ((f[at] & 0xff) << 8) | (f[at + 1] & 0xff);
	}

	/**
	 * Runs one request [unit, function, data...] on the tables and returns the reply [unit,
	 * function, data...].
	 */
	synchronized byte[] answer(byte[] f) {
		int unit = f[0] & 0xff, fc = f[1] & 0xff;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		r.write(unit);
		r.write(fc);
		if ((fc == 0) || ((fc > 6) && (fc != 15) && (fc != 16) && (fc != 22) && (fc != 23)))
			return exception(unit, fc, 1);
		try {
			int address = word(f, 2), count = word(f, 4);
			if (fc == 1 || fc == 2) {
				if (count < 1 || count > 2000)
					return exception(unit, fc, 3);
				if (address + count > SIZE)
					return exception(unit, fc, 2);
				int[] t = table(fc - 1, unit);
				byte[] bits = new byte[(count + 7) / 8];
				for (int i = 0; i < count; i++)
					if (t[address + i] != 0)
						bits[i / 8] |= 1 << (i % 8);
				r.write(bits.length);
				r.writeBytes(bits);
			} else if (fc == 3 || fc == 4 || fc == 23) {
				if (count < 1 || count > 125)
					return exception(unit, fc, 3);
				if (address + count > SIZE || (fc == 23 && word(f, 6) + word(f, 8) > SIZE))
					return exception(unit, fc, 2);
				if (fc == 23)
					writeRegisters(unit, word(f, 6), word(f, 8), f, 11);
				int[] t = table(fc == 4 ? 3 : 2, unit);
				r.write(2 * count);
				for (int i = 0; i < count; i++) {
					r.write(t[address + i] >> 8);
					r.write(t[address + i]);
				}
			} else {
				if (fc == 5 && count != 0xff00 && count != 0)
					return exception(unit, fc, 3);
				if (address + ((fc == 15 || fc == 16) ? count : 1) > SIZE)
					return exception(unit, fc, 2);
				if (fc == 5)
					coils(unit)[address] = (count != 0) ? 1 : 0;
				else if (fc == 15)
					for (int i = 0; i < count; i++)
						coils(unit)[address + i] = (f[7 + i / 8] >> (i % 8)) & 1;
				else if (fc == 16)
					writeRegisters(unit, address, count, f, 7);
				else {
					int[] t = holdingRegisters(unit);
					t[address] = (fc == 6) ? count : (t[address] & count) | (word(f, 6) & ~count & 0xffff);
					written(unit, address, t[address]);
				}
				r.write(f, 2, (fc == 22) ? 6 : 4);
			}
		} catch (IndexOutOfBoundsException e) {
			return exception(unit, fc, 3);
		}
		return r.toByteArray();
	}

	private void writeRegisters(int unit, int address, int count, byte[] f, int at) {
		for (int i = 0; i < count; i++) {
			holdingRegisters(unit)[address + i] = word(f, at + 2 * i);
			written(unit, address + i, holdingRegisters(unit)[address + i]);
		}
	}

	private static byte[] exception(int unit, int fc, int code) {
		return new byte[] { (byte) unit, (byte) (fc | 0x80), (byte) code };
	}
}
