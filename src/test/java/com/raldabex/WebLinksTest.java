/*
 * Starts a camera, a mail sink, a Modbus device and two bus gateways on local ports, copies www,
 * writes a public file, ha.txt and two users, starts the program and waits for the first camera
 * frame. It then logs in as the first user and trusts the program's certificate so that HTTPS
 * requests succeed. The tests speak to the running listeners through b with the shared key; b.ask
 * gives headers and body as two strings. until and stream read raw sockets where replies keep
 * streaming.
 */
package com.raldabex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BusGateway;
import stubs.IPCamera;
import stubs.ModbusDevice;
import stubs.SMTPSink;

/**
 * The web's links to other machines through the running listeners: cameras (stand-in camera and
 * mail server), high availability (this program the master of 127.0.0.1), remote I/O and the
 * Domino/Contatto bus bridges over HTTPS (stand-in gateways), the public folder, the offline manifest
 * and the user's raw handler.
 */
class WebLinksTest {
	/**
	 * Browser ports match HTTPServerPort and HTTPSServerPort in the settings.
	 */
	static Browser b = new Browser(15144, 15145);
	static IPCamera camera;
	static SMTPSink sink;
	static ModbusDevice device = new ModbusDevice();
	/**
	 * Set once in start and used by every test; tests that log in again take a separate key.
	 */
	static String key;

	@BeforeAll
	static void start() throws Exception {
		camera = new IPCamera(15146, "admin", "secret");
		sink = new SMTPSink(15147);
		device.startTCP(15148);
		new BusGateway(15149);
		new BusGateway(15152);
		WebTest.copy(Harness.ROOT.toPath().resolve("www"), Path.of("www"));
		Files.createDirectories(Path.of("www/pub"));
		Files.writeString(Path.of("www/pub/hello.txt"), "hello");
		Files.writeString(Path.of("ha.txt"), "copied");
		// login below is passed the second field of these lines; acl.guest.camera=yard names a
		// camera that is not configured, so the guest has no access to "door".
		Files.writeString(Path.of("users.txt"), "admin:1234:12345678:true:false:::\nguest:2222:22222222:false:false:::\n");
		Harness.start("HTTPServerPort=15144\nHTTPSServerPort=15145\nHTTPServerPublicDirectory=pub\nCamerasRefreshMillis=200\n"
				+ "CamerasRecordingMotionTriggerSeconds=1\nsmtpServer=127.0.0.1:15147\ncamera.1.name=door\n"
				+ "camera.1.url=http://127.0.0.1:15146/axis-cgi/jpg/image.cgi\ncamera.1.user=admin\ncamera.1.password=secret\n"
				+ "camera.1.remoteRequestPassword=rp\ncameraGrid.1.cameras=1\nhaMode=1\nhaSlaveIP=127.0.0.1\nhaPeerPort=15159\n"
				+ "RemoteServerControl=true\nRemoteServerPassword=rio\nacl.guest.camera=yard\n"
				+ "ioServer.1.name=mb\nioServer.1.type=-3\nioServer.1.address=127.0.0.1:15148\n"
				+ "ioServer.2.name=bus\nioServer.2.type=43\nioServer.2.address=127.0.0.1:15149\nioServer.2.password=pw\n"
				+ "ioServer.3.name=cont\nioServer.3.type=44\nioServer.3.address=127.0.0.1:15152\nioServer.3.password=cpw\n");
		// cameraGet(0, 0, 0) stays null until the first frame has been fetched.
		assertTrue(Harness.waitFor(() -> SystemState.cameraGet(0, 0, 0) != null, 10000));
		b.waitUp();
		key = b.login("1234");
		// The certificate served at /x/raldabex.pem is trusted for the HTTPS requests that follow.
		b.trust(b.get("/x/raldabex.pem", key));
	}

	/**
	 * The first bytes of a stream, up to and with the text.
	 */
	static String until(InputStream in, String text) throws Exception {
		// Reads one byte at a time, so it stops right after the text and leaves the rest of the
		// stream for the next call; ISO_8859_1 maps each byte to one character.
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		for (int c; !r.toString(ISO_8859_1).contains(text) && ((c = in.read()) >= 0);)
			r.write(c);
		return r.toString(ISO_8859_1);
	}

	static InputStream stream(String path) throws Exception {
		// The socket is left open so the caller can keep reading the stream; the 10 s timeout
		// bounds each read.
		Socket s = new Socket("127.0.0.1", b.http);
		s.setSoTimeout(10000);
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nCookie: key=" + key + "\r\n\r\n").getBytes(ISO_8859_1));
		return s.getInputStream();
	}

	@Test
	void cameras() throws Exception {
		String[] r = b.ask(false, "GET", "/x/getcamera.jpg?0*1", key, null);
		// A JPEG body begins with the bytes FF D8.
		assertTrue(r[0].contains("Content-type: image/jpeg") && r[1].startsWith("\u00ff\u00d8"), r[0]);
		r = b.ask(false, "GET", "/x/getcamera64.jpg?-1*1*160*120", key, null);
		assertTrue(r[0].contains("Set-Cookie: frametime.grid1=") && r[1].startsWith("data:image/jpeg;base64,/9j/"), r[0]);
		// No camera 9: 404.
		assertTrue(b.ask(false, "GET", "/x/getcamera.jpg?0*9", key, null)[0].startsWith("HTTP/1.1 404"));
		r = b.ask(false, "GET", "/x/camera/door?password=rp&size=160x120", null, null);
		assertTrue(r[0].contains("Content-type: image/jpeg") && r[1].startsWith("\u00ff\u00d8"), r[0]);
		// A camera's stream can be opened by name with its remoteRequestPassword, without a key.
		assertTrue(until(stream("/x/camerastream/door?password=rp&period=200"), "--hsycoserverboundary").contains("multipart/x-mixed-replace"));
		// a page's stream, stopped by the page
		InputStream page = stream("/x/getcamerastream.jpg?q1*0*1.p1.x");
		// The first call reads the multipart headers; the second continues on the same stream up
		// to the first frame's headers.
		assertTrue(until(page, "--hsycoserverboundary").contains("multipart/x-mixed-replace"));
		assertTrue(until(page, "\r\n\r\n").contains("Content-type: image/jpeg"));
		assertEquals("ack", b.get("/x/controlcamerastream?q1.p1.x", key));
		// After the page asks to stop, the stream must end within five seconds.
		assertTimeout(Duration.ofSeconds(5), () -> page.readAllBytes());
		assertEquals("err", b.get("/x/controlcamerastream?q1*0.p1.x", key));

		// With three fields the command reaches the camera as "move=left"; with two it is refused.
		assertEquals("ack", b.get("/x/cameracommand?move*left*1.x", key));
		assertEquals("move=left", camera.commands.lastElement());
		assertEquals("error", b.get("/x/cameracommand?move*left.x", key));
		assertEquals("ack", b.get("/x/cameramail?me@example.com*1*0.x", key));
		assertTrue(sink.mails.lastElement().contains("Subject: RALDABEX - door"));
		assertEquals("error", b.get("/x/cameramail?me@example.com*1.x", key));

		long t0 = System.currentTimeMillis();
		// A recording trigger without a key; the 1.5 s sleep outlasts the one-second motion
		// trigger setting.
		assertEquals("OK", b.get("/x/camerarec?camera=door;zone=gate", null));
		Thread.sleep(1500);
		JSONArray ev = new JSONArray(b.get("/x/getmotion?1", key));
		assertEquals("gate", ev.getJSONObject(0).getString("zone"));
		assertEquals("", b.get("/x/getmotion?1*2", key), "2 fields: closed");
		// A video from t0 to two seconds later, in seconds; progress is polled until "100".
		assertEquals("ack", b.get("/x/cameravideo?create*1*" + t0 / 1000 + "*" + (t0 / 1000 + 2) + ".x", key));
		assertTrue(Harness.waitFor(() -> {
			try {
				return b.get("/x/cameravideo?progress.x", key).equals("100");
			} catch (Exception e) {
				return false;
			}
		}, 5000));
		r = b.ask(false, "GET", "/x/cameravideo?download.x", key, null);
		assertTrue(r[0].contains("filename=rec.avi") && r[1].startsWith("RIFF"), r[0]);
		assertEquals("ack", b.get("/x/cameravideo?download.x", b.login("2222")), "a user without the camera: no video");
		assertEquals("error", b.get("/x/cameravideo?create*1*5.x", key));
		// The program also answers a camera-style image path, with an HTTP/1.0 status line.
		r = b.ask(false, "GET", "/axis-cgi/jpg/image.cgi?camera=1", null, null);
		assertTrue(r[0].startsWith("HTTP/1.0 200 OK") && r[1].startsWith("\u00ff\u00d8"), r[0]);
	}

	@Test
	void highAvailabilityPeer() throws Exception {
		SystemState.varSet("mode", "away");
		// As master, the program lists variables and files to its peer without a key.
		String l = b.get("/x/havarslist?0", null);
		assertTrue(l.contains("\r\nmode=away\r\n") && l.endsWith("***END***\r\n"), l);
		l = b.get("/x/hafileslist", null);
		assertTrue(l.contains(" ha.txt\r\n") && l.contains(" www/pub/hello.txt\r\n") && l.endsWith("*0 ***END***\r\n"), l);
		assertEquals("copied", b.get("/x/hafile/ha.txt", null));
		String[] r = b.ask(false, "GET", "/x/hafile/../pom.xml", null, null);
		// A path above the working folder gets no reply at all: the connection just closes.
		assertEquals("", r[0] + r[1], "outside the working folder: closed");
		assertEquals("error", b.get("/x/haslaverelease", null), "this is the master");
	}

	@Test
	void remoteIOAndBusBridgesOverHTTPS() throws Exception {
		// "bit%3Aon" is the URL-encoded "bit:on"; the last field is RemoteServerPassword.
		assertEquals("ack", b.gets("/x/rioset?io*mb.1.3*bit%3Aon*rio", null));
		assertTrue(Harness.waitFor(() -> device.coils(1)[3] == 1 && "1".equals(SystemState.ioGet("mb.1.3")), 5000));
		assertTrue(b.gets("/x/rioget?7*0*rio", null).matches("\\{.*\"io\":\\{.*\"mb.1.3\":\"1\".*"));
		// The password comes first and the bus name second, as in the hooks' "name:password" keys.
		assertEquals("BgECAwY", b.gets("/x/fxpxt/domino?pw&bus&AQID", key));
		assertEquals("BgQFCQ", b.gets("/x/fxpxt/contatto?cpw&cont&BAU", key));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("www/home/wizard.txt"));
			z.write("made by the wizard".getBytes());
		}
		// The zip is sent as an ISO_8859_1 string so each byte survives as one character; its
		// entry under www/home is then served at /home/wizard.txt.
		assertEquals("ok", b.ask(true, "POST", "/x/wizard/domino?pw&bus&put", key, zip.toString(ISO_8859_1))[1]);
		assertEquals("made by the wizard", b.get("/home/wizard.txt", key));
		// wrong passwords, and plain HTTP where HTTPS is needed: each closed after 10 s, so all at once
		List<String[]> wrong = List.of(new String[] { "s", "/x/rioset?io*mb.1.3*bit%3Aoff*x" }, new String[] { "", "/x/rioset?io*mb.1.3*bit%3Aoff*rio" },
				new String[] { "s", "/x/fxpxt/domino?x&bus&AQID" }, new String[] { "", "/x/camera/door?password=x" });
		// Sent in parallel, since each refused request is held for ten seconds before closing; a
		// reply with any headers or body, or an exception, lands in the list, so "[]" means all
		// four were closed.
		assertEquals("[]", wrong.parallelStream().map(w -> {
			try {
				String[] a = b.ask(w[0].equals("s"), "GET", w[1], key, null);
				return a[0] + a[1];
			} catch (Exception e) {
				return e.toString();
			}
		}).filter(a -> !a.isEmpty()).toList().toString());
		// None of the refused requests switched the coil off.
		assertEquals(1, device.coils(1)[3]);
	}

	@Test
	void publicFolderManifestAndRawHandler() throws Exception {
		// The public folder is served without a key; a missing file gives 404.
		assertEquals("hello", b.get("/pub/hello.txt", null));
		assertTrue(b.ask(false, "GET", "/pub/none.txt", null, null)[0].startsWith("HTTP/1.1 404"));
		String m = b.get("/home/app.raldabex.manifest", key);
		assertTrue(m.startsWith("CACHE MANIFEST") && m.contains("skin:default") && m.contains("NETWORK:"), m);
		m = b.get("/home/app.raldabex.manifest", "unknown");
		// An unknown key still gets a manifest, but without the skin entries.
		assertTrue(m.startsWith("CACHE MANIFEST") && !m.contains("skin:"), "a key not known: an empty manifest");
		// the user's raw handler answers 404 until one is written; the connection closes as asked
		String[] r = assertTimeout(Duration.ofSeconds(3), () -> b.ask(false, "GET", "/x/raw?anything", key, null));
		assertTrue(r[0].startsWith("HTTP/1.1 404") && r[1].equals("error"), r[0]);
		r = b.ask(false, "POST", "/x/raw?anything", key, "");
		assertTrue(r[0].startsWith("HTTP/1.1 404") && r[1].equals("error"), "an empty body: " + r[0]);
		String out = b.login("1234");
		b.get("/x/logout?logout.txt", out);
		// The logged-out key is no longer valid, so the raw handler asks to authenticate.
		assertEquals("authenticate", b.ask(false, "POST", "/x/raw?anything", out, "body")[1]);
	}
}
