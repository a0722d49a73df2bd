package com.raldabex;

import static com.raldabex.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.DaikinGateway;

/**
 * Daikin I/O servers (type 25) against stand-in gateways: "ac" with units of each kind, "big" with
 * ten VRV units, "none" with no gateway.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DaikinTest {
	static DaikinGateway gone;

	@BeforeAll
	static void start() throws Exception {
		// Kept so that gatewayGoingAway can close it.
		gone = new DaikinGateway(15033, "1:9");
		new DaikinGateway(15030, "1:6", "2:7", "8:9/0", "9:9/0", "20:9/3");
		new DaikinGateway(15031, "0:9", "1:9", "2:9", "3:9", "4:9", "5:9", "6:9", "7:9", "8:9", "9:9");
		Harness.start("ioServer.1.name=ac\nioServer.1.type=25\nioServer.1.address=127.0.0.1:15030\nioServer.1.options=pollinterval=1\n"
				+ "ioServer.2.name=big\nioServer.2.type=25\nioServer.2.address=127.0.0.1:15031\nioServer.2.options=pollinterval=1\n"
				+ "ioServer.3.name=none\nioServer.3.type=25\nioServer.3.address=127.0.0.1:15032\nioServer.3.options=pollinterval=1\n"
				+ "ioServer.4.name=gone\nioServer.4.type=25\nioServer.4.address=127.0.0.1:15033\nioServer.4.options=pollinterval=1\n"
				+ "ioWatchdogSeconds=4\n");
	}

	@Test
	@Order(1)
	void detectionAndPolling() throws Exception {
		// Points appear only after detection, so the test waits for online first. Setpoints are in
		// tenths, so 220 shows as 22.0 °C in the UI.
		assertTrue(io("ac.connection", "online"));
		assertTrue(io("ac.20.power", "0"));
		assertEquals("220", SystemState.ioGet("ac.8.setpoint"));
		assertEquals("220", SystemState.ioGet("ac.vrv.setpoint"));
		assertEquals("220", SystemState.ioGet("ac.setpoint"));
		assertEquals("0", SystemState.ioGet("ac.power"));
		assertEquals("0", SystemState.ioGet("ac.d3di.power"));
		assertEquals("cool", SystemState.ioGet("ac.vrv.opmode"));
		assertEquals("mid", SystemState.ioGet("ac.9.fan.speed"));
		assertEquals("mid", SystemState.ioGet("ac.vrv.fan.speed"));
		assertEquals("true", SystemState.uiGet("ac.fan.speed.label.mid", "visible"));
		assertEquals("22.0 &deg;C", SystemState.uiGet("ac.vrv.setpoint", "value"));
		assertEquals("OFF", SystemState.uiGet("ac.power", "value"));
		assertEquals("false", SystemState.uiGet("ac.connection.label", "visible"));
	}

	@Test
	@Order(2)
	void commands() throws Exception {
		assertTrue(io("ac.connection", "online"));
		SystemState.ioSet("ac.power", "1");
		// Power set on ac reaches unit 2 and the hrv group, and a vrv setpoint reaches unit 8. A
		// fan speed set on unit 9 leaves unit 8 at mid.
		SystemState.ioSet("ac.vrv.setpoint", "225");
		SystemState.ioSet("ac.9.fan.speed", "high");
		assertTrue(io("ac.9.fan.speed", "high"));
		assertEquals("1", SystemState.ioGet("ac.power"));
		assertEquals("1", SystemState.ioGet("ac.2.power"));
		assertEquals("1", SystemState.ioGet("ac.hrv.power"));
		assertEquals("225", SystemState.ioGet("ac.8.setpoint"));
		assertEquals("225", SystemState.ioGet("ac.vrv.setpoint"));
		assertEquals("mid", SystemState.ioGet("ac.8.fan.speed"));
		assertEquals("ON", SystemState.uiGet("ac.power", "value"));
	}

	@Test
	@Order(3)
	void keypad() throws Exception {
		assertTrue(io("ac.vrv.setpoint", "225"));
		Daikin d = (Daikin) PluginsWrapper.plugins.get("ac");
		// The keypad step shows 22.5 + 0.5 = 23.0 °C at once, but the point stays 225 for at least
		// 1.5 s. Only then does unit 9 report 230, and the vrv group follows.
		assertEquals("", d.keypad("vrv.setpoint.up"));
		assertEquals("23.0 &deg;C", SystemState.uiGet("ac.vrv.setpoint", "value"));
		Thread.sleep(1500);
		assertEquals("225", SystemState.ioGet("ac.vrv.setpoint"));
		assertTrue(io("ac.9.setpoint", "230"));
		assertEquals("230", SystemState.ioGet("ac.vrv.setpoint"));
	}

	@Test
	void rejectedCommands() throws Exception {
		assertTrue(io("ac.connection", "online"));
		SystemState.ioSet("ac.5.power", "1");
		// Unit 5 is not on the gateway, which gives an address error, and 22.5 is refused because
		// setpoints are whole tenths. The refused power command is not logged with its text.
		SystemState.ioSet("ac.8.setpoint", "22.5");
		assertTrue(logged("commandExecutor - address error: 5 [ac]"));
		assertTrue(logged("commandExecutor - invalid command: 8.setpoint=22.5 [ac]"));
		assertFalse(log().contains("5.power=1 [ac]"));
	}

	@Test
	void groupOfTenUnits() throws Exception {
		// 32 + 10 x 24 = 272 bytes: the length field needs its second byte
		assertTrue(io("big.connection", "online"));
		SystemState.ioSet("big.power", "on");
		assertTrue(io("big.9.power", "1"));
		// "on" is accepted for power and reads back as 1 on the units.
		assertEquals("1", SystemState.ioGet("big.0.power"));
	}

	@Test
	void noGateway() throws Exception {
		// With nothing on 15032, detection fails and the monitor restarts.
		assertTrue(io("none.connection", "offline"));
		assertTrue(logged("ioMonitor - AC detection error [none]"));
		assertTrue(logged("ioMonitor [none] - restart"));
	}

	@Test
	void gatewayGoingAway() throws Exception {
		assertTrue(io("gone.connection", "online"));
		gone.close();
		// Closing the gateway must drive the connection offline within 15 s and log a restart.
		assertTrue(Harness.waitFor(() -> "offline".equals(SystemState.ioGet("gone.connection")), 15000));
		assertTrue(logged("ioMonitor [gone] - restart"));
	}
}
