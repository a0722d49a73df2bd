/*
 * Drives the web server end to end through its HTTP and HTTPS listeners with the Browser helper.
 * start first builds the working directory it reads: skin files, a users file, an interfaces file
 * and event rules. It also starts the external devices the configured I/O servers and remotes
 * connect to, then logs in one admin key and one guest key that every test shares. Each test
 * checks the reply text (ack, error, noaccess, or an empty reply when the server closes the
 * connection). It also checks the side effects: SystemState values, the device's coils, the music
 * server's recorded presses, and the system commands that the logging scripts record and
 * commands() reads back.
 */
package com.raldabex;

import static com.raldabex.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.DaikinGateway;
import stubs.IRGateway;
import stubs.ModbusDevice;
import stubs.MusicServer;

/**
 * The web UI and administration through the running listeners, as a browser uses them: the PIN page,
 * the page showing the Daikin server "ac" (stand-in gateway) and its keypad, commands to the Modbus
 * server "mb" (stand-in device), the music server and the IR gateway (stand-ins), the admin's handlers. The system commands are the logging scripts of
 * stubs/bin, first on PATH.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebTest {
	/**
	 * The two ports match HTTPServerPort and HTTPSServerPort in the configuration passed to
	 * Harness.start.
	 */
	static Browser b = new Browser(15140, 15141);
	/**
	 * Started on TCP in start; tests read its coils to see that a web command reached the device
	 * behind server mb.
	 */
	static ModbusDevice device = new ModbusDevice();
	/**
	 * Records button presses per player address, which commandsRemotesTimersAndCalendar compares
	 * in order.
	 */
	static MusicServer music;
	/**
	 * Session keys from b.login with the PINs in the second field of each users line; only admin's
	 * line has true in the fourth field.
	 */
	static String admin, guest;

	@BeforeAll
	static void start() throws Exception {
		// commands() reads what the scripts in stubs/bin record, so a real system tool found first
		// would run instead and later checks would be meaningless.
		assertTrue(System.getenv("PATH").startsWith(new File(Harness.ROOT, "stubs/bin").getPath()), "stubs/bin first on PATH");
		// The server serves the skin from a relative www, so the tree is copied into the working
		// directory.
		copy(new File(Harness.ROOT, "www").toPath(), Path.of("www"));
		Files.createDirectories(Path.of("www/default/img"));
		Files.write(Path.of("www/default/img/dot.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		Files.writeString(Path.of("web-users.txt"), "admin:1111:91919191:true:false:::\nguest:2222:92929292:false:false:home::\n");
		// The network save rewrites this file; usersPasswordNetworkAndClock checks that the new
		// address replaced the one written here.
		Files.writeString(Path.of("interfaces"), "auto lo\niface lo inet loopback\n\nauto tst0\niface tst0 inet static\n"
				+ "\taddress 10.0.0.5\n\tnetmask 255.255.255.0\n\tgateway 10.0.0.1\n\tdns-nameservers 10.0.0.2\n");
		// Each rule fires on its trigger: USERmb.1.8 on a key sent to mb.1.8, HTTPCALLdoor on
		// /x/httpcall?door, CALL200 on /x/vcall/100/200. The action of HTTPCALLbad fails, which
		// logsEventsAndCalls expects as a 404 and an entry in geteventserrors.
		Files.writeString(Path.of("events.txt"), "USERmb.1.8 = $pressed=mb\nHTTPCALLdoor = $door=open\nCALL200 = $called=yes\nHTTPCALLbad = oops\n");
		new DaikinGateway(15142, "1:6", "8:9/0");
		music = new MusicServer(15153);
		// The gateway knows remote tv with command power only, so power@tv acks and mute@tv is an
		// error.
		new IRGateway(15154, "tv,power");
		device.startTCP(15143);
		// The ntp server named here is the target of the ntpdate that setsystemtime auto runs. ac
		// is polled every second, and mb.9.9 is declared a dimmer for the step-down check.
		Harness.start("HTTPServerPort=15140\nHTTPSServerPort=15141\nusersFile=web-users.txt\nnetworkConfigurationFile=interfaces\n"
				+ "ntpServer=127.0.0.1\nioServer.1.name=ac\nioServer.1.type=25\nioServer.1.address=127.0.0.1:15142\n"
				+ "slimServerAddress=127.0.0.1:15153\nslimPlayer.1=00:04:20:00:00:01\nirtransAddress=127.0.0.1:15154\n"
				+ "ioServer.1.options=pollinterval=1\nioServer.2.name=mb\nioServer.2.type=-3\nioServer.2.address=127.0.0.1:15143\n"
				+ "ioFunction.mb.9.9=dimmer\n");
		// Logging in before the listener is up would fail, so this waits first.
		b.waitUp();
		admin = b.login("1111");
		guest = b.login("2222");
	}

	/**
	 * Files.walk yields each directory before its contents, so every directory exists before its
	 * files are copied into it. Replacing existing files lets a run reuse a directory left by an
	 * earlier one.
	 */
	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : s.toList())
				if (Files.isDirectory(p))
					Files.createDirectories(to.resolve(from.relativize(p)));
				else
					Files.copy(p, to.resolve(from.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Encodes one query value, for example enc("web/b.txt") gives web%2Fb.txt, and encoding that
	 * again gives web%252Fb.txt.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	@Test
	void pinLoginLogoutAndSkinFiles() throws Exception {
		// Without a key, / redirects to the PIN page of the home page.
		String[] r = b.ask(false, "GET", "/", null, null);
		assertTrue(r[0].startsWith("HTTP/1.1 302 Found") && r[0].contains("Location: http://127.0.0.1:15140/home/pin."), r[0]);
		r = b.ask(false, "GET", "/home/pin.", null, null);
		assertTrue(r[0].contains("Location: http://127.0.0.1:15140/home/login."), r[0]);
		// The PIN page without a key redirects to the login page and sets the cookie that becomes
		// this key.
		String key = Browser.cookie(r[0]);
		r = b.ask(false, "GET", "/home/login.", key, null);
		assertTrue(r[0].startsWith("HTTP/1.1 200 OK") && r[1].contains("fetch('/x/auth?'"), r[1]);
		// the PIN form's skin files load before the login; a missing one is 404
		r = b.ask(false, "GET", "/default/img/dot.png", key, null);
		assertTrue(r[0].contains("Content-type: image/png") && r[1].equals("\u0089PNG"), r[0]);
		assertTrue(b.ask(false, "GET", "/default/img/none.png", key, null)[0].startsWith("HTTP/1.1 404"));
		// An empty status line means the server closed the connection without replying.
		assertEquals("", b.ask(false, "GET", "/default/img/dot.png?x.ico", null, null)[0], "no key, whatever the query: closed");
		assertEquals("error", b.get("/x/auth?9999.txt", key));
		// A PIN query with three star-separated fields gets no reply at all, unlike an unknown
		// PIN, which gets error.
		assertEquals("", b.get("/x/auth?1*2*3.txt", key), "3 fields: closed");
		assertEquals("authorized", b.get("/x/auth?2222.txt", key));
		// Once the key is authorized, the login page sends it back to the PIN page, which now
		// serves the page itself.
		assertTrue(b.ask(false, "GET", "/home/login.", key, null)[0].contains("Location: http://127.0.0.1:15140/home/pin."));
		r = b.ask(false, "GET", "/home/pin.", key, null);
		assertTrue(r[1].contains("<title>raldabex - home</title>") && r[1].contains("/x/getstate?"), r[1]);
		// unchanged since: 304 and no body
		String later = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));
		r = b.ask(false, "GET", "/home/pin.", key, null, "If-Modified-Since: " + later);
		assertTrue(r[0].startsWith("HTTP/1.1 304 Not Modified") && r[1].isEmpty(), r[0] + r[1]);
		assertTrue(b.ask(false, "GET", "/default/img/dot.png", key, null, "If-Modified-Since: " + later)[0].contains(" 304 "));
		assertEquals("logout", b.get("/x/logout?logout.txt", key));
		// After logout the key is no longer valid, so getstate asks for authentication.
		assertEquals("authenticate", b.get("/x/getstate?0.json", key));
		assertEquals("lock", b.get("/x/logout?lock.txt", key));
	}

	/**
	 * Returns the ui object of the state JSON, whose values are display strings such as "22.0
	 * &deg;C".
	 */
	static JSONObject ui(String key) throws Exception {
		return new JSONObject(b.get("/x/getstate?0.json", key)).getJSONObject("ui");
	}

	@Test
	void pageShowsTheServerAndSendsKeys() throws Exception {
		// Polling interval is one second, so the first setpoint from the gateway can take a few
		// polls to appear.
		assertTrue(Harness.waitFor(() -> {
			try {
				return ui(guest).optString("ac.vrv.setpoint.value").equals("22.0 &deg;C");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertEquals("ack", b.get("/x/virtualremote?vrv%2Esetpoint%2Eup@ac.c1.txt", guest));
		// One up step adds 0.5, so 22.0 becomes 22.5, shown at once without waiting for a poll.
		assertEquals("22.5 &deg;C", ui(guest).getString("ac.vrv.setpoint.value"));
		// The gateway reports unit 8's setpoint in tenths, so 22.5 reads back as 225.
		assertTrue(Harness.waitFor(() -> {
			try {
				return new JSONObject(b.get("/x/getio?0.json", admin)).getJSONObject("io").optString("ac.8.setpoint").equals("225");
			} catch (Exception e) {
				return false;
			}
		}, 10000), "the gateway's unit took the new setpoint");
		// a key to an I/O of the Modbus server sets it, and fires USERmb.1.8
		assertEquals("ack", b.get("/x/virtualremote?bit%3Aon@mb%2E1%2E8.c1.txt", guest));
		// Both the coil and the pressed variable set by the USERmb.1.8 rule are checked.
		assertTrue(Harness.waitFor(() -> device.coils(1)[8] == 1 && "mb".equals(SystemState.varGet("pressed")), 5000));
		assertEquals("error", b.get("/x/virtualremote?nokey.c1.txt", guest));
		assertEquals("", b.get("/x/virtualremote?up@ac", guest), "no client id: closed");
	}

	@Test
	void jsonCarriesTextBeyondAsciiWhole() throws Exception {
		assertEquals("ack", b.get("/x/virtualremote?caf%C3%A9%20cr%C3%A8me@$drink.c1.txt", admin));
		String[] r = b.ask(false, "GET", "/x/getvars", admin, null);
		// Compares the declared length with the body as Browser returns it, while the next line
		// checks that the accented text came through unbroken.
		assertTrue(r[0].contains("Content-length: " + r[1].length() + "\r\n"), r[0]);
		assertEquals("caf\u00e9 cr\u00e8me", new JSONObject(r[1]).getJSONObject("vars").getString("drink"));
	}

	@Test
	void commandsRemotesTimersAndCalendar() throws Exception {
		// bit:on on mb.1.7 sets coil 7 of unit 1 on the device.
		assertEquals("ack", b.get("/x/iocommand?mb.1.7=bit:on.x", guest));
		assertTrue(Harness.waitFor(() -> device.coils(1)[7] == 1, 5000));
		assertTrue(Harness.waitFor(() -> "online".equals(SystemState.ioGet("ac.connection")), 5000));
		assertEquals("error", b.get("/x/iocommand?ac.connection=flip.x", guest), "online is not a state to flip");
		// A command with no =value is an error.
		assertEquals("error", b.get("/x/iocommand?mb.1.7.x", guest));
		// a dimmer that is on steps down
		SystemState.ioWrite("mb.9.9", "on");
		assertEquals("ack", b.get("/x/iocommand?mb.9.9=3b1.x", guest));
		// Channel and value come in pairs: channel 1 to 200, channel 2 OFF, which reads back as 0.
		assertEquals("ack", b.get("/x/dmxcommand?1*200*2*OFF.x", guest));
		assertEquals("ack", b.get("/x/dmxcommand?1*0.x", guest));
		// Setting channel 1 to 0 and then ON gives 200 again, the level it had before it went to
		// 0.
		assertEquals("ack", b.get("/x/dmxcommand?1*ON.x", guest));
		assertEquals("200", SystemState.ioGet("dmx.1"));
		assertEquals("0", SystemState.ioGet("dmx.2"));
		// An odd count of fields leaves channel 2 without a value, so the command is refused.
		assertEquals("error", b.get("/x/dmxcommand?1*255*2.x", guest));
		assertEquals("ack", b.get("/x/slimbutton?play@1.x", guest));
		assertEquals("ack", b.get("/x/slimbutton?fwd%2Esingle@1.x", guest));
		assertEquals("[play, fwd.single]", music.presses.get("00:04:20:00:00:01").toString());
		assertEquals("error", b.get("/x/slimbutton?play.x", guest));
		assertEquals("ack", b.get("/x/irtrans?power@tv.x", guest));
		assertEquals("error", b.get("/x/irtrans?mute@tv.x", guest));
		assertEquals("error", b.get("/x/irtrans?power.x", guest), "no remote");
		assertEquals("ack", b.get("/x/timers?1*wake*0630*10*12345.x", guest));
		assertTrue(SystemState.userTimers.get("wake").enabled);
		assertEquals(6, SystemState.userTimers.get("wake").hour);
		assertEquals("error", b.get("/x/timers?1*wake*0630*10.x", guest));
		assertEquals("ack", b.get("/x/scheduler_write?7,on,0700,lamp.x", guest));
		assertTrue(b.get("/x/scheduler_read?0.x", guest).contains("\"7,on,0700,lamp\""));
		assertEquals("", b.get("/x/scheduler_write?7,on", guest), "too few fields: closed");
	}

	@Test
	void readHandlers() throws Exception {
		// Each pair is a path and a text that the admin's reply must contain.
		String[][] admins = { { "/x/getvars", "{\"vars\":{" }, { "/x/getio?0.json", "\"dmx.1\":" }, { "/x/gettopo", "\"type\":\"modbus\"" },
				{ "/x/getconfig", "\"HTTPServerPort\": \"15140\"" }, { "/x/getusers", "\"guest\"" }, { "/x/getnetwork", "\"mask\":[\"255.255." },
				{ "/x/getstylecss?skin=default&background=red.css", "background: red;" },
				{ "/x/getdictionary?default.xml", "<obj id=\"value\"><![CDATA[<tr><td class=\"name\">" },
				{ "/x/getsystemstatus", "\"disk.free.percent\":\"" }, { "/x/getsystemtime", "\"year\":" },
				{ "/x/getdatalogger?dmx.1", "{\"data\":[[" }, { "/x/getaudioqueue?0", "[" }, { "/x/raldabex.pem", "-----BEGIN CERTIFICATE-----" } };
		// Gives dmx.1 a value so that getio and getdatalogger have something to report.
		SystemState.ioWrite("dmx.1", "9");
		for (String[] t : admins)
			assertTrue(b.get(t[0], admin).contains(t[1]), t[0] + " " + b.get(t[0], admin));
		// a user who is not an admin
		String[][] guests = { { "/x/getvars", "noaccess" }, { "/x/getio?0", "noaccess" }, { "/x/getnetwork", "null" },
				{ "/x/getstylecss?skin=default", "noaccess" }, { "/x/getdictionary?default", "noaccess" },
				{ "/x/getsystemstatus", "{\"systemstatus\":{}}" }, { "/x/getlog?5*0", "noaccess" }, { "/x/getusers", "\"name\":\"guest\"" } };
		// For a guest, some handlers answer noaccess, getnetwork answers null, and getsystemstatus
		// answers an empty object.
		for (String[] t : guests)
			assertTrue(b.get(t[0], guest).contains(t[1]), t[0] + " " + b.get(t[0], guest));
		assertFalse(b.get("/x/getusers", guest).contains("\"name\":\"admin\""), "only himself");
		assertEquals("error", b.get("/x/getstylecss?skin=none", admin));
		// The query is width*height*drawing commands, with the commands encoded as one value.
		String[] r = b.ask(false, "GET", "/x/draw.png?20*10*" + enc("color,ff0000;fillrect,0,0,20,10"), guest, null);
		assertTrue(r[0].contains("Content-type: image/png") && r[1].startsWith("\u0089PNG"), r[0]);
		assertEquals("", b.get("/x/draw.png?20", guest), "too few fields: closed");
	}

	@Test
	void logsEventsAndCalls() throws Exception {
		assertEquals("ack", b.get("/x/setlog?user*1.x", admin));
		assertEquals("error", b.get("/x/setlog?nothing*1.x", admin));
		// The page's log line is answered with a bare CRLF and appears in the log with the WEB
		// prefix.
		assertEquals("\r\n", b.get("/x/weblog?x." + enc("hello from the page"), guest));
		assertTrue(b.get("/x/getlog?50*0.json", admin).contains("WEB hello from the page"));
		// httpcall and vcall need no key; each runs the matching rule from events.txt.
		assertEquals("ack", b.get("/x/httpcall?door", null));
		assertEquals("open", SystemState.varGet("door"));
		assertTrue(b.ask(false, "GET", "/x/httpcall?none", null, null)[0].startsWith("HTTP/1.1 404"));
		assertEquals("ack", b.get("/x/vcall/100/200", null));
		assertEquals("yes", SystemState.varGet("called"));
		// With only one number in the path there is no CALL rule to match, so the answer is error.
		assertEquals("error", b.get("/x/vcall/100", null));
		assertTrue(b.ask(false, "GET", "/x/httpcall?bad", null, null)[0].startsWith("HTTP/1.1 404"), "its rule fails");
		assertTrue(b.get("/x/geteventserrors?oops", admin).contains("HTTPCALLbad: oops"));
		assertEquals("noaccess", b.get("/x/geteventserrors", guest));
	}

	@Test
	void filesUploadedListedAndRead() throws Exception {
		assertEquals("ack", b.get("/x/files?md*web", admin));
		// Uploads the POST body as upload 1; the reply is the new file's modification time.
		String[] r = b.ask(false, "POST", "/x/files?u*1*web%2Fa.txt", admin, "hello");
		assertTrue(r[0].startsWith("HTTP/1.1 200 OK") && r[1].equals("" + new File("web/a.txt").lastModified()), r[0] + r[1]);
		assertEquals("100", b.get("/x/files?cu*1", admin));
		// an empty file
		assertTrue(b.ask(false, "POST", "/x/files?u*2*web%2Fe.txt", admin, "")[0].startsWith("HTTP/1.1 200 OK"));
		assertEquals(0, new File("web/e.txt").length());
		// With three fields, u writes the text of the query itself instead of a POST body.
		assertFalse(b.get("/x/files?u*web%2Fb.txt*hi%20there", admin).equals("error"));
		assertEquals("hi there", b.get("/x/files?o*web%2Fb.txt", admin));
		assertTrue(b.get("/x/files?ls*web", admin).contains("\"name\":\"a.txt\""));
		r = b.ask(false, "GET", "/x/files?g*web", admin, null);
		assertTrue(r[0].contains("filename=web.zip") && r[1].startsWith("PK"), r[0]);
		// Renaming onto an existing file is refused with error:exists, so a.txt keeps its name.
		assertEquals("error:exists", b.get("/x/files?r*web%2Fa.txt*web%2Fb.txt", admin));
		// The path is encoded twice, so the d handler still acks a path sent as web%252Fb.txt.
		assertEquals("ack", b.get("/x/files?d*" + enc(enc("web/b.txt")), admin));
		assertFalse(new File("web/b.txt").exists());
		assertEquals("error", b.get("/x/files?nothing", admin));
		assertEquals("noaccess", b.get("/x/files?ls*web", guest));
	}

	@Test
	void usersPasswordNetworkAndClock() throws Exception {
		assertEquals("ack", b.get("/x/saveadmin?new:kid:3333:93939393:false:false:home:null:null.x", admin));
		assertEquals("ack", b.get("/x/saveadmin?update:kid:4444:93939393:false:false:home:null:null.x", admin));
		b.login("4444");
		assertEquals("ack", b.get("/x/saveadmin?delete:kid.x", admin));
		// An admin cannot delete himself (noself), and a guest's delete gets null.
		assertEquals("noself", b.get("/x/saveadmin?delete:admin.x", admin));
		assertEquals("error", b.get("/x/saveadmin?delete.x", admin));
		assertEquals("null", b.get("/x/saveadmin?delete:admin.x", guest));
		assertEquals("ack", b.get("/x/saveadmin?puk:92929292:82828282.x", guest));
		assertEquals("ack", b.get("/x/saveadmin?network:10.0.0.9:255.255.0.0:10.0.0.1:10.1.0.9:255.255.0.0:10.1.0.1:10.0.0.2:10.0.0.3.x", admin));
		// The network save runs ifup after replying, so the check waits for it.
		assertTrue(Harness.waitFor(() -> {
			try {
				return commands().contains("ifup -a -i interfaces");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		assertTrue(Files.readString(Path.of("interfaces")).contains("address 10.0.0.9"));
		assertEquals("ack", b.get("/x/setsystemtime?2026*5*3*12*30.x", admin));
		assertEquals("ack", b.get("/x/setsystemtime?auto.x", admin));
		assertEquals("error", b.get("/x/setsystemtime?1*2.x", admin));
		// The date command takes the fields in month, day, hour, minute, year order with .00
		// seconds, and auto runs ntpdate against the configured server.
		assertTrue(commands().contains("date 050312302026.00\nntpdate 127.0.0.1\n"), commands());
		assertEquals("error", b.get("/x/saveadmin?password:short.x", admin));
		// the password change also runs /etc/init.d/ssh and /etc/init.d/samba by their paths: only where there are none
		assumeFalse(new File("/etc/init.d/ssh").exists() || new File("/etc/init.d/samba").exists());
		assertEquals("ack", b.get("/x/saveadmin?password:Secret123.x", admin));
		assertTrue(commands().contains("<raldabex:Secret123>"), commands());
		assertTrue(commands().contains("smbpasswd -s raldabex <Secret123\nSecret123>"), commands());
	}

	/**
	 * The program as its own process, from the built classes: after a key and /x/kill from the admin
	 * the process ends within seconds (a guest's kill is refused).
	 */
	@Test
	void killEndsTheProcess() throws Exception {
		// A directory and ports of its own keep this second program apart from the one Harness
		// started.
		Path dir = Files.createDirectories(Path.of("kill"));
		copy(new File(Harness.ROOT, "www").toPath(), dir.resolve("www"));
		Files.writeString(dir.resolve("users.txt"), "admin:1111:91919191:true:false:::\nguest:2222:92929292:false:false:home::\n");
		Files.writeString(dir.resolve(Configuration.FILENAME), "HTTPServerPort=15155\nHTTPSServerPort=15156\n");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "com.raldabex.raldabex").directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		try {
			Browser k = new Browser(15155, 15156);
			k.waitUp();
			// A guest's kill is refused, so the process must still be running for the admin's
			// kill.
			assertEquals("error", k.get("/x/kill", k.login("2222")));
			String key = k.login("1111");
			assertEquals("ack", k.get("/x/virtualremote?on@$lamp.c1.txt", key));
			assertEquals("ack", k.get("/x/kill", key));
			assertTrue(p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS), "the process ends");
		} finally {
			// Ends the process in every case, so a failed assertion leaves nothing running on
			// these ports.
			p.destroyForcibly();
		}
	}
}
