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

import stubs.CradlepointRouter;

/**
 * Drivers: Cradlepoint against the router stand-in on 127.0.0.1:22 ("router", and "router2" with a
 * wrong password), Hue against the SDK stand-in's bridge ("hue", and "hue2" asking for another MAC),
 * and a driver type that does not exist.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DriversTest {
	@BeforeAll
	static void start() throws Exception {
		new CradlepointRouter(22, "admin", "secret").listen();
		Files.writeString(Path.of("events.txt"), "router.status.system.wan_signal_strength = $signal=changed\n");
		Harness.start("driver.1.name=router\ndriver.1.type=cradlepoint\ndriver.1.host=127.0.0.1\ndriver.1.Password=secret\n"
				+ "driver.2.name=router2\ndriver.2.type=cradlepoint\ndriver.2.host=127.0.0.1\ndriver.2.password=wrong\n"
				+ "driver.3.name=hue\ndriver.3.type=hue\n"
				+ "driver.4.name=hue2\ndriver.4.type=hue\ndriver.4.mac=00:17:88:99:99:99\n"
				+ "driver.5.name=x\ndriver.5.type=nosuch\n");
	}

	@Test
	@Order(1)
	void cradlepointPollsAndCommand() throws Exception {
		assertTrue(io("router.connection", "online", 10000));
		assertTrue(io("router.status.wan.connection_state", "connected", 5000));
		assertEquals("82.5", SystemState.ioGet("router.status.system.wan_signal_strength"));
		assertTrue(Integer.parseInt(SystemState.ioGet("router.status.wan.stats.in")) > 0);
		assertNull(SystemState.varGet("signal"), "the first poll fires no event");
		// router.command passes its text to the router as a command line. The new value shows
		// after a later poll, which also fires the event.
		SystemState.ioSet("router.command", "set /status/system/wan_signal_strength 60");
		assertTrue(io("router.status.system.wan_signal_strength", "60", 10000));
		assertTrue(waitFor(() -> "changed".equals(SystemState.varGet("signal")), 1000), "a later change fires its event");
		// a command line changes the router's status: the next poll publishes it
		SystemState.ioSet("router.command", "set /status/wan/connection_state \"disconnected\"");
		assertTrue(io("router.status.wan.connection_state", "disconnected", 10000));
		// a counter beyond the range of int
		SystemState.ioSet("router.command", "set /status/wan/stats/in 5000000000");
		assertTrue(waitFor(() -> Long.parseLong(SystemState.ioGet("router.status.wan.stats.in")) > 5000000000L, 10000));
	}

	@Test
	@Order(2)
	void cradlepointRebootAndRestart() throws Exception {
		// Rebooting drops the connection. The driver logs a restart and must be back online within
		// 20 s.
		SystemState.ioSet("router.router", "reboot");
		assertTrue(io("router.connection", "offline", 10000));
		assertTrue(logged("ERR Driver [router] - restart", 1000));
		assertTrue(io("router.connection", "online", 20000));
	}

	@Test
	@Order(3)
	void cradlepointWrongPassword() throws Exception {
		// router2 logs the failed authentication and quits without publishing a connection point.
		assertTrue(logged("ERR [router2] ioMonitor - Authentication failed [router2] - quit", 10000));
		assertNull(SystemState.ioGet("router2.connection"));
	}

	@Test
	@Order(4)
	void hueConnects() throws Exception {
		assertTrue(io("hue.light.3.brightness", "100", 10000));
		// hue.authentication was logged at 1 and now reads 0.
		assertTrue(logged("IO hue.authentication=1", 1000));
		assertEquals("0", SystemState.ioGet("hue.authentication"));
		assertEquals("off", SystemState.ioGet("hue.light.1"));
	}

	@Test
	@Order(5)
	void hueCommands() throws Exception {
		// "50%" switches light 2 on at brightness 50, and off keeps that brightness. Light 9 does
		// not exist and dim is no value, so both are refused and light 1 stays off.
		SystemState.ioSet("hue.light.2", "50%");
		assertTrue(io("hue.light.2.brightness", "50", 5000));
		assertEquals("on", SystemState.ioGet("hue.light.2"));
		SystemState.ioSet("hue.light.2", "off");
		assertTrue(io("hue.light.2", "off", 5000));
		assertEquals("50", SystemState.ioGet("hue.light.2.brightness"));
		SystemState.ioSet("hue.light.9", "on");
		SystemState.ioSet("hue.light.1", "dim");
		assertTrue(logged("ERR [hue] Command not done: light.9=on", 5000));
		assertTrue(logged("ERR [hue] Command not done: light.1=dim", 5000));
		assertEquals("off", SystemState.ioGet("hue.light.1"));
	}

	@Test
	@Order(6)
	void hueBridgeNotFound() throws Exception {
		assertTrue(logged("ERR [hue2] No bridge connected with MAC 00:17:88:99:99:99", 40000));
		assertNull(SystemState.ioGet("hue2.authentication"));
		assertNull(SystemState.ioGet("hue2.light.1"));
	}

	@Test
	@Order(7)
	void unknownDriverType() throws Exception {
		// The type names the class drivers.<type>.Driver. With no such class, x never starts and
		// its points belong to an unknown server.
		assertTrue(logged("ERR Driver [x] - not started - java.lang.ClassNotFoundException: drivers.nosuch.Driver", 1000));
		SystemState.ioSet("x.a", "1");
		assertTrue(logged("ERR IO set - unknown server [x] - x.a=1", 1000));
	}
}
