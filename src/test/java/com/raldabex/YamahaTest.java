/*
 * Runs two receiver servers with four and three zones on their own ports, each polled by an I/O
 * server every second, and checks what SystemState shows after polls and commands. The ordered
 * tests share the receivers' state: commands turns the system power off, and keypad turns it on
 * again. refusedCommands has no @Order, so JUnit runs it after the five ordered ones. Commands go
 * out through SystemState.ioSet and are checked by waiting with io for a value that only a later
 * poll can bring.
 */
package com.raldabex;

import static com.raldabex.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.YamahaReceiver;

/**
 * Yamaha I/O servers (type 12) against stand-in receivers: "av" with four zones, "av3" with three.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class YamahaTest {
	@BeforeAll
	static void start() throws Exception {
		new YamahaReceiver(15040, 4);
		new YamahaReceiver(15041, 3);
		Harness.start("ioServer.1.name=av\nioServer.1.type=12\nioServer.1.address=127.0.0.1:15040\nioServer.1.options=pollinterval=1\n"
				+ "ioServer.2.name=av3\nioServer.2.type=12\nioServer.2.address=127.0.0.1:15041\nioServer.2.options=pollinterval=1\n");
	}

	@Test
	@Order(1)
	void pollingAndModel() throws Exception {
		// Waits for party, read once the first poll has come in, before reading the other values
		// directly.
		assertTrue(io("av.system.party", "0"));
		assertEquals("online", SystemState.ioGet("av.connection"));
		assertEquals("1", SystemState.ioGet("av.system.power"));
		assertEquals("50%", SystemState.ioGet("av.main.volume"));
		assertEquals("tuner", SystemState.ioGet("av.main.source"));
		assertEquals("hallinmunich", SystemState.ioGet("av.main.surround"));
		assertEquals("1", SystemState.ioGet("av.main.enhancer"));
		assertEquals("0", SystemState.ioGet("av.z2.power"));
		assertEquals("0", SystemState.ioGet("av.z4.power"));
		assertEquals("50%", SystemState.uiGet("av.main.volume", "value"));
		assertEquals("50%", SystemState.uiGet("av.main.volume.status", "value"));
		// The display shows ON and OFF for power values 1 and 0; the connection stays hidden while
		// it is online.
		assertEquals("ON", SystemState.uiGet("av.system.power", "value"));
		assertEquals("OFF", SystemState.uiGet("av.z2.power", "value"));
		assertEquals("false", SystemState.uiGet("av.connection", "visible"));
		// three zones: zone 4 does not answer and is not polled again
		assertTrue(io("av3.system.party", "0"));
		assertEquals("0", SystemState.ioGet("av3.z3.power"));
		assertNull(SystemState.ioGet("av3.z4.power"));
	}

	@Test
	@Order(2)
	void commands() throws Exception {
		SystemState.ioSet("av.main.volume", "40");
		SystemState.ioSet("av.main.source", "hdmi1");
		SystemState.ioSet("av.z2.power", "1");
		// Waiting on z2 power also covers the two commands sent before it.
		assertTrue(io("av.z2.power", "1"));
		assertEquals("40%", SystemState.ioGet("av.main.volume"));
		assertEquals("hdmi1", SystemState.ioGet("av.main.source"));
		// Zone 2 reports its own volume once it is powered on.
		assertEquals("31%", SystemState.ioGet("av.z2.volume"));
		assertEquals("HDMI1", SystemState.uiGet("av.main.source", "value"));
		SystemState.ioSet("av.system.power", "0");
		assertTrue(io("av.z2.power", "0"));
		// System power off also shows the main zone as off.
		assertEquals("0", SystemState.ioGet("av.system.power"));
		assertEquals("0", SystemState.ioGet("av.main.power"));
		assertEquals("OFF", SystemState.uiGet("av.main.power", "value"));
	}

	@Test
	@Order(3)
	void keypad() throws Exception {
		YamahaRX y = (YamahaRX) PluginsWrapper.plugins.get("av");
		assertEquals("", y.keypad("system.power"));
		assertTrue(io("av.main.power", "1"));
		// One keypad step adds 5 to the volume, which commands left at 40%, giving 45%.
		assertEquals("", y.keypad("main.volume.up"));
		assertTrue(io("av.main.volume", "45%"));
	}

	@Test
	@Order(4)
	void volumeUpDownAtTheEnds() throws Exception {
		assertTrue(io("av.main.power", "1"));
		// Up at 100 and down at 0 stay at the ends; mute is set after each so that reading mute
		// back shows the volume command before it was handled.
		SystemState.ioSet("av.main.volume", "100");
		SystemState.ioSet("av.main.volume", "up");
		SystemState.ioSet("av.main.mute", "1");
		assertTrue(io("av.main.mute", "1"));
		assertEquals("100%", SystemState.ioGet("av.main.volume"));
		SystemState.ioSet("av.main.volume", "0");
		SystemState.ioSet("av.main.volume", "down");
		SystemState.ioSet("av.main.mute", "0");
		assertTrue(io("av.main.mute", "0"));
		assertEquals("0%", SystemState.ioGet("av.main.volume"));
		// a step between the ends is a 0.5 dB step: 50% up sends -310
		SystemState.ioSet("av.main.volume", "50");
		assertTrue(io("av.main.volume", "50%"));
		SystemState.ioSet("av.main.volume", "up");
		assertTrue(io("av.main.volume", "51%"));
	}

	@Test
	@Order(5)
	void surroundStraightOnAndOff() throws Exception {
		SystemState.ioSet("av.main.surround", "straight");
		assertTrue(io("av.main.surround", "straight"));
		SystemState.ioSet("av.main.surround", "hallinmunich");
		assertTrue(io("av.main.surround", "hallinmunich"));
	}

	@Test
	void refusedCommands() throws Exception {
		SystemState.ioSet("av.main.source", "foo");
		SystemState.ioSet("av3.z4.power", "1");
		assertTrue(logged("commandExecutor - Exception in thread [av] - error response"));
		assertTrue(logged("commandExecutor - Exception in thread [av3] - error response"));
	}
}
