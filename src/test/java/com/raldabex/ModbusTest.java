package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ModbusDevice;

/**
 * The Modbus I/O server (type -3): over TCP to the stand-in, and over RTU on a socat pty pair.
 */
class ModbusTest {
	static ModbusDevice device = new ModbusDevice();
	static Process socat;

	@BeforeAll
	static void start() throws Exception {
		device.startTCP(15020);
		String settings = "ioServer.1.name=mb\nioServer.1.type=-3\nioServer.1.address=127.0.0.1:15020\n"
				+ "ioServer.1.options=eventslog\n"
				+ "ioServer.2.name=down\nioServer.2.type=-3\nioServer.2.address=127.0.0.1:15029\n";
		List<String> ptys = new ArrayList<String>();
		try {
			socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(socat.getInputStream()));
			for (String line; (ptys.size() < 2) && ((line = r.readLine()) != null);)
				if (line.contains("PTY is "))
					ptys.add(line.substring(line.indexOf("PTY is ") + 7).trim());
			device.startRTU(ptys.get(1));
			settings += "commPort.1.name=" + ptys.get(0) + "\ncommPort.1.baud=19200\n"
					+ "ioServer.3.name=rtu\nioServer.3.type=-3\nioServer.3.comm=" + ptys.get(0) + "\n";
		} catch (java.io.IOException e) {
			// no socat: the serial test is skipped
		}
		// an event rule: when register 101 is read, write register 200
		Files.writeString(new File("events.txt").toPath(), "mb.1.101 = mb.1.200=ushort:9\n");
		Harness.start(settings);
	}

	@AfterAll
	static void stop() {
		if (socat != null)
			socat.destroy();
	}

	static void waitIO(String name, String value) throws Exception {
		Harness.waitFor(() -> value.equals(SystemState.ioGet(name)), 5000);
		assertEquals(value, SystemState.ioGet(name), name);
	}

	@Test
	void tcpReadsAndWrites() throws Exception {
		device.holdingRegisters(1)[100] = 1234;
		device.holdingRegisters(1)[101] = 5;
		SystemState.ioSet("mb.1.100", "readholdingregisters:ushort:2");
		waitIO("mb.1.100", "1234");
		waitIO("mb.1.101", "5");
		waitIO("mb.1.100.error", "0");
		// the rule on mb.1.101 has written register 200
		waitIO("mb.1.200", "9");
		assertEquals(9, device.holdingRegisters(1)[200]);
		SystemState.ioSet("mb.1.7", "bit:on");
		waitIO("mb.1.7", "1");
		assertEquals(1, device.coils(1)[7]);
	}

	@Test
	void serialRTUReadsAndWrites() throws Exception {
		assumeTrue(socat != null, "socat is not installed");
		device.inputRegisters(2)[10] = 0x4049;
		device.inputRegisters(2)[11] = 0x0fdb;
		SystemState.ioSet("rtu.2.10", "readinputregisters:float");
		waitIO("rtu.2.10", "3.1415927");
		SystemState.ioSet("rtu.2.20", "int:-70000");
		waitIO("rtu.2.20", "-70000");
		assertEquals(0xfffe, device.holdingRegisters(2)[20]);
		assertEquals(0xee90, device.holdingRegisters(2)[21]);
		// a mask write: AND 0xff00, OR 0x0056
		device.holdingRegisters(2)[30] = 0x1234;
		Modbus.writeMaskRegister("rtu", 2, 30, new byte[] { (byte) 0xff, 0 }, new byte[] { 0, 0x56 });
		assertEquals(0x1256, device.holdingRegisters(2)[30]);
	}

	@Test
	void errorsPublishTheExceptionCodeOrNull() throws Exception {
		// an address the device does not have: exception 2
		SystemState.ioSet("mb.1.30000", "readholdingregisters:ushort");
		waitIO("mb.1.30000.error", "2");
		// nothing listening: no reply
		SystemState.ioSet("down.1.1", "ushort:1");
		waitIO("down.1.1.error", "null");
		assumeTrue(socat != null, "socat is not installed");
		// a broadcast (unit 0) gets no reply on RTU, but the device does the write
		SystemState.ioSet("rtu.0.5", "ushort:3");
		waitIO("rtu.0.5.error", "null");
		assertEquals(3, device.holdingRegisters(0)[5]);
		// the port still answers after a timeout
		SystemState.ioSet("rtu.1.5", "ushort:4");
		waitIO("rtu.1.5", "4");
	}
}
