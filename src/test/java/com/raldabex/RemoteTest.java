/*
 * Starts a bus gateway on 15130, an HttpServer on 15132 that answers as the high-availability
 * master, then the program as slave with two bus servers, and checks remote I/O filtering, the
 * variable and file lists, the slave's copy and takeover, and frame relay through the bus hooks.
 * The master's handler records every request, prefixed by the asker's address, in asked, which the
 * slave test reads. All tests share one SystemState.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.BusGateway;

/**
 * Remote I/O, high availability (this program the slave of a fake master) and the bus bridges: a
 * Domino server on the stand-in gateway, a Contatto server whose gateway is down.
 */
class RemoteTest {
	static HttpServer master;
	/**
	 * A Vector, since the HTTP server's threads add to it while the test thread reads it.
	 */
	static Vector<String> asked = new Vector<String>();

	@BeforeAll
	static void start() throws Exception {
		new BusGateway(15130);
		master = HttpServer.create(new InetSocketAddress("127.0.0.1", 15132), 10);
		master.createContext("/", x -> {
			String q = x.getRequestURI().toString();
			asked.add(x.getRemoteAddress().getAddress().getHostAddress() + " " + q);
			// The first variable list carries stamp 1000, the value mode=at+home and the bare name
			// "gone" (a removal); later lists carry stamp 2000 and nothing; the file list carries
			// stamp 77, folder www and www/ha.txt with time 1600000000000; any other path, the
			// file fetch, gets "copied".
			byte[] b = (q.equals("/x/havarslist?0") ? "1000\r\nmode=at+home\r\ngone\r\n***END***\r\n"
					: q.startsWith("/x/havarslist") ? "2000\r\n***END***\r\n"
					: q.equals("/x/hafileslist") ? "77\r\nD5 www\r\nF1600000000000 www/ha.txt\r\n*0 ***END***\r\n" : "copied").getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		master.start();
		// Set before the start so that the master's list, naming it without a value, removes it.
		SystemState.varSet("gone", "1");
		Harness.start("HTTPServerPort=15138\nHTTPSServerPort=15139\nRemoteServerPassword=pw\nRemoteServerIOFilter=lamp, door\n"
				+ "RemoteServerAddress=127.0.0.2,127.0.0.3\nhaMode=-1\nhaMasterIP=127.0.0.1\nhaSlaveIP=127.0.0.2\nhaPeerPort=15132\n"
				+ "ioServer.1.name=bus\nioServer.1.type=43\nioServer.1.address=127.0.0.1:15130\nioServer.1.password=pw\n"
				+ "ioServer.2.name=cont\nioServer.2.type=44\nioServer.2.address=127.0.0.1:15131\nioServer.2.password=cpw\n");
	}

	@Test
	void rioGivesTheFilteredValuesChangedSinceTs() throws Exception {
		assertTrue(Configuration.RemoteServerAddress.contains(InetAddress.getByName("127.0.0.3")));
		SystemState.ioWrite("lamp.1", "on");
		SystemState.ioWrite("fan.1", "on");
		// From ts 0 with id 7: the id is echoed, and fan.1 is left out by the filter, so only
		// lamp.1 is listed.
		JSONObject o = new JSONObject(SystemState.JSONRIOGet(0, (short) 7));
		assertEquals(7, o.getInt("id"));
		assertEquals("{\"lamp.1\":\"on\"}", o.getJSONObject("io").toString());
		SystemState.ioWrite("door.2", "open");
		SystemState.ioWrite("fan.1", "off");
		// The ts of the first reply limits the second to later changes: door.2 passes, and fan.1
		// is filtered again.
		assertEquals("{\"door.2\":\"open\"}", new JSONObject(SystemState.JSONRIOGet(o.getLong("ts"), (short) 7)).getJSONObject("io").toString());
	}

	@Test
	void haVarsGivesTheVariablesSetOrRemovedSinceTs() throws Exception {
		SystemState.varSet("a", "1");
		SystemState.varSet("b", "1");
		SystemState.varSet("c", "1");
		// Lets the writes below carry a later time than the stamp that haVars(0) gives as its
		// first element.
		Thread.sleep(5);
		long ts = Long.parseLong(SystemState.haVars(0).firstElement());
		// The "$" is dropped from the name and the value is URL-encoded: "2 & 3" becomes
		// "2+%26+3"; the removed b is listed by name only, and the unchanged c not at all.
		SystemState.varSet("$a", "2 & 3");
		SystemState.varSet("b", null);
		Vector<String> v = SystemState.haVars(ts);
		assertTrue(v.contains("a=2+%26+3") && v.contains("b"));
		assertFalse(v.contains("c=1"));
	}

	@Test
	void slaveCopiesTheMasterThenTakesOverWhenItStops() throws Exception {
		// The copied file takes the time the master listed for it.
		assertTrue(Harness.waitFor(() -> new File("www/ha.txt").lastModified() == 1600000000000L, 5000));
		assertEquals("copied", Files.readString(Path.of("www/ha.txt")));
		assertEquals("at home", SystemState.varGet("mode"));
		assertNull(SystemState.varGet("gone"));
		assertFalse(SystemState.haActive);
		// what a master lists: not its settings
		Vector<String> names = new Vector<String>();
		// Called from "." as the master's list would be: the settings file must not be listed.
		SystemState.haFiles(0, null, new File("."), new Vector<Boolean>(), names, new Vector<Long>());
		assertTrue(names.contains("www/ha.txt") && !names.contains(Configuration.FILENAME));
		// the next poll asks from the time given, and the file list's stamp has not moved
		assertTrue(Harness.waitFor(() -> asked.contains("127.0.0.2 /x/havarslist?1000"), 7000));
		Thread.sleep(500);
		// The file list stamp stays at 77, so the file is fetched only once.
		assertEquals(1, asked.stream().filter(q -> q.startsWith("127.0.0.2 /x/hafile/")).count());
		// With no master answering, the slave must become active within seven seconds.
		master.stop(0);
		assertTrue(Harness.waitFor(() -> SystemState.haActive, 7000));
	}

	@Test
	void busBridgesRegisterUnderNameAndPasswordAndRelayFrames() throws Exception {
		assertTrue(Harness.waitFor(() -> {
			try {
				return HTTPServer.ContattoHook.get("cont:cpw") != null;
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		// Hooks are keyed by "name:password", so the right name with another server's password
		// finds nothing.
		assertNull(HTTPServer.DominoHook.get("bus:cpw"));
		// The Domino hook returns the gateway's answer to the frame; the Contatto hook gives null,
		// since nothing listens on 15131.
		assertArrayEquals(new byte[] { 6, 1, 2, 3, 6 }, ((Domino) HTTPServer.DominoHook.get("bus:pw")).writeRawMessage(new byte[] { 1, 2, 3 }));
		// the Contatto gateway is down
		assertNull(((Contatto) HTTPServer.ContattoHook.get("cont:cpw")).writeRawMessage(new byte[] { 1 }));
	}
}
