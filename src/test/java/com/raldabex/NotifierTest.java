/*
 * Drives two Notifier servers, each reading its panel through its own Modbus TCP server, and
 * checks what they publish as I/O values, GUI labels, the GUI log and the console log. start seeds
 * registers on both panels, opens them, starts the program with four servers and waits until
 * "fire" is online. The tests share the two static panels and run in their declared order because
 * each builds on the state the one before left: alarms raised in discoveryAndPolling are cleared
 * in commands, and panelLost closes the panel for good. guiLog, shown and label poll the UI state
 * for up to five seconds each.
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

import stubs.NotifierPanel;

/**
 * Notifier fire panels (type 42) reached through Modbus TCP servers (type -3): "fire" on a stand-in
 * panel with two loops, "fire2" on a panel still in power-on state (registers 0x12-0x13), which it
 * waits out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotifierTest {
	/**
	 * discoveryAndPolling expects from these six entries three sensors on loop 1, one sensor on
	 * loop 2 and two modules on loop 1.
	 */
	static NotifierPanel panel = new NotifierPanel("1.1:24", "1.2:27", "1.3:28", "2.1:20", "1.1:50", "1.2:46");
	/**
	 * Register 0x13 of this panel is set to 1 in start, which holds "fire2" back until
	 * rejectedCommands writes 0 there.
	 */
	static NotifierPanel powerOn = new NotifierPanel("1.1:24");

	@BeforeAll
	static void start() throws Exception {
		// Seeded before the first poll; discoveryAndPolling reads it back as
		// fire.sensor.1.1.analog = "12".
		panel.set(3001, 12);
		panel.startTCP(15050);
		// With this flag set, only "fire" is awaited below, and fire2.connection stays null until
		// rejectedCommands clears it.
		powerOn.set(0x13, 1);
		powerOn.startTCP(15051);
		// Each type-42 server names its Modbus server through comm, so "fire" reads port 15050
		// over panelmb and "fire2" reads port 15051 over panelmb2.
		Harness.start("ioServer.1.name=panelmb\nioServer.1.type=-3\nioServer.1.address=127.0.0.1:15050\n"
				+ "ioServer.2.name=fire\nioServer.2.type=42\nioServer.2.comm=panelmb\n"
				+ "ioServer.3.name=panelmb2\nioServer.3.type=-3\nioServer.3.address=127.0.0.1:15051\n"
				+ "ioServer.4.name=fire2\nioServer.4.type=42\nioServer.4.comm=panelmb2\n");
		// discoveryAndPolling asserts "online" without waiting, so the whole wait for discovery
		// happens here, with a longer limit than the helpers' five seconds.
		Harness.waitFor(() -> "online".equals(SystemState.ioGet("fire.connection")), 30000);
	}

	/**
	 * Gives null while the UI item is absent, which panelLost relies on after removing it.
	 */
	static String guiLog() {
		return SystemState.uiGet("fire.log", "value");
	}

	/**
	 * The entry must be preceded by a space and end at a "<br>", so a longer entry that merely
	 * ends with the same words after other text is not enough unless a space precedes it.
	 */
	static boolean shown(String entry) throws InterruptedException {
		return Harness.waitFor(() -> guiLog().contains(" " + entry + "<br>"), 5000);
	}

	/**
	 * Compares the "visible" property of the label fire.<name>.label with the text "true" or
	 * "false".
	 */
	static boolean label(String name, String visible) throws InterruptedException {
		return Harness.waitFor(() -> visible.equals(SystemState.uiGet("fire." + name + ".label", "visible")), 5000);
	}

	@Test
	@Order(1)
	void discoveryAndPolling() throws Exception {
		assertEquals("online", SystemState.ioGet("fire.connection"));
		// Each "Detected" line ends with the server name in brackets, which tells the two panels'
		// lines apart.
		String log = log();
		assertTrue(log.contains("Detected loops: 1 2 [fire]"));
		assertTrue(log.contains("Detected sensors [loop 1]: 1: PHOT 2: GASS 3: OXY [fire]"));
		assertTrue(log.contains("Detected sensors [loop 2]: 1: ION [fire]"));
		assertTrue(log.contains("Detected modules [loop 1]: 1: MON 2: HORN [fire]"));
		assertTrue(log.contains("Detected LCDs: 1 [fire]"));
		assertTrue(log.contains("Detected annunciators: 1.1 [fire]"));
		assertEquals("1", SystemState.ioGet("fire.panel.fire.normal"));
		assertEquals("1", SystemState.ioGet("fire.zone.150.normal"));
		assertEquals("12", SystemState.ioGet("fire.sensor.1.1.analog"));
		assertEquals("0", SystemState.ioGet("fire.module.1.2.out"));
		assertEquals("0", SystemState.ioGet("fire.loop.2.short"));
		assertEquals("true", SystemState.uiGet("fire.panel.tech.normal.label", "visible"));
		assertTrue(label("offline", "false"));
		assertTrue(shown("ONLINE"));

		// These five writes land together; every state below appears only after a later poll, so
		// each is waited for rather than read at once.
		panel.set(0, 0x08);
		panel.set(403, 0x04);
		panel.set(1001, 0x80);
		panel.set(1002, 0x10);
		panel.set(0x2C, 0x03);
		assertTrue(io("fire.sensor.1.2.prealarm.1", "1"));
		assertTrue(io("fire.panel.fire.alarm", "1"));
		assertTrue(io("fire.panel.fire.normal", "0"));
		assertTrue(io("fire.zone.3.alarm", "1"));
		assertTrue(io("fire.sensor.1.1.alarm", "1"));
		assertTrue(io("fire.loop.2.short", "1"));
		// Labels follow the states: the alarm label becomes visible and the normal label hidden.
		assertTrue(label("zone.3.alarm", "true"));
		assertTrue(label("panel.fire.normal", "false"));
		assertTrue(shown("PANEL FIRE ALARM"));
		assertTrue(shown("ZONE 3: ALARM"));
		assertTrue(shown("SENSOR 2 LOOP 1: PRE-ALARM 1"));
		// The GUI log and the variable _notifier.fire.log! must hold the same text; panelLost
		// restores the GUI log from this copy.
		assertTrue(Harness.waitFor(() -> guiLog().equals(SystemState.varGet("_notifier.fire.log!")), 5000));
	}

	/**
	 * Runs after the alarms of discoveryAndPolling, so silence and then reset have alarms to
	 * clear.
	 */
	@Test
	@Order(2)
	void commands() throws Exception {
		SystemState.ioSet("fire.panel.fire", "silence");
		assertTrue(io("fire.panel.fire.alarm.silent", "1"));
		SystemState.ioSet("fire.panel.fire", "reset");
		assertTrue(io("fire.panel.fire.alarm", "0"));
		assertTrue(io("fire.zone.3.alarm", "0"));
		assertTrue(io("fire.sensor.1.1.alarm", "0"));
		SystemState.ioSet("fire.zone.5.disabled", "1");
		SystemState.ioSet("fire.sensor.1.3.disabled", "1");
		SystemState.ioSet("fire.module.1.1.disabled", "1");
		SystemState.ioSet("fire.module.1.2.out", "1");
		assertTrue(io("fire.module.1.2.out", "1"));
		assertTrue(io("fire.zone.5.disabled", "1"));
		assertTrue(io("fire.sensor.1.3.disabled", "1"));
		assertTrue(io("fire.module.1.1.disabled", "1"));
		assertTrue(io("fire.panel.fire.exclusions", "1"));
		// Checked on the panel's own holding registers, not only through the published I/O.
		assertEquals(0x01, panel.holdingRegisters(1)[405]);
		// a burst of twelve commands: each one is done
		for (int z = 20; z < 32; z++)
			SystemState.ioSet("fire.zone." + z + ".disabled", "1");
		// The twelve commands were sent without waiting in between; each zone must still end at
		// "1", so none of the queued commands is lost.
		for (int z = 20; z < 32; z++)
			assertTrue(io("fire.zone." + z + ".disabled", "1"), "zone " + z);
		for (int z = 20; z < 32; z++)
			SystemState.ioSet("fire.zone." + z + ".disabled", "0");
		// Every exclusion is undone, so fire.panel.fire.exclusions returns to "0" for the tests
		// that follow.
		SystemState.ioSet("fire.zone.5.disabled", "0");
		SystemState.ioSet("fire.sensor.1.3.disabled", "0");
		SystemState.ioSet("fire.module.1.1.disabled", "0");
		SystemState.ioSet("fire.module.1.2.out", "0");
		assertTrue(io("fire.module.1.2.out", "0"));
		assertTrue(io("fire.zone.5.disabled", "0"));
		assertTrue(io("fire.sensor.1.3.disabled", "0"));
		assertTrue(io("fire.module.1.1.disabled", "0"));
		assertTrue(io("fire.panel.fire.exclusions", "0"));
	}

	@Test
	@Order(3)
	void keypad() throws Exception {
		// The key "zone.7.disabled.1" is taken by "fire" as the command zone.7.disabled = 1, and
		// an empty string reports it as handled.
		assertEquals("", PluginsWrapper.interceptUserKeys(null, null, "fire", "zone.7.disabled.1", null));
		assertTrue(io("fire.zone.7.disabled", "1"));
		assertTrue(shown("ZONE 7: DISABLED"));
	}

	@Test
	@Order(4)
	void rejectedCommands() throws Exception {
		// zone.150 is published, but zone 151 is refused and logged as an error; sensor 17.1 fails
		// with an exception instead.
		SystemState.ioSet("fire.zone.151.disabled", "1");
		SystemState.ioSet("fire.sensor.17.1.disabled", "1");
		assertTrue(logged("commandExecutor - error processing command 'zone.151.disabled=1' [fire]"));
		assertTrue(logged("commandExecutor - exception processing command 'sensor.17.1.disabled=1'"));
		// A key that "fire" does not take as a command gives null.
		assertNull(PluginsWrapper.interceptUserKeys(null, null, "fire", "reset", null));
		// fire2 goes online once its panel leaves the power-on state
		assertNull(SystemState.ioGet("fire2.connection"));
		powerOn.set(0x13, 0);
		// The limit is 20 s, since fire2 has to notice that the panel left the power-on state and
		// then go online.
		assertTrue(io("fire2.connection", "online", 20000));
	}

	/**
	 * Last in order, because the panel closed here is not reopened.
	 */
	@Test
	@Order(5)
	void panelLost() throws Exception {
		// a new analog value shows that a poll has just ended: the panel goes before the next one
		panel.set(12002, 7);
		assertTrue(io("fire.module.1.2.analog", "7"));
		panel.close();
		// Commands sent after the close fail; the write error is logged before the connection is
		// reported offline.
		SystemState.ioSet("fire.panel.fire", "silence");
		SystemState.ioSet("fire.panel.fire", "reset");
		assertTrue(logged("commandExecutor - error on Modbus write 0=2 : null [fire]"));
		assertTrue(io("fire.connection", "offline"));
		assertTrue(label("offline", "true"));
		// the restarted monitor shows the log it kept in the variable
		assertTrue(Harness.waitFor(() -> SystemState.varGet("_notifier.fire.log!").contains(" OFFLINE<br>"), 5000));
		// Removing the item makes guiLog return null until the restarted monitor writes the log
		// again from the variable.
		SystemState.ui.remove("fire.log.value");
		assertTrue(Harness.waitFor(() -> guiLog() != null, 10000));
		assertEquals(SystemState.varGet("_notifier.fire.log!"), guiLog());
		assertTrue(guiLog().contains(" PANEL FIRE ALARM<br>"));
		assertTrue(logged("Initialization error: offline [fire]"));
	}
}
