package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.IPCamera;
import stubs.SMTPSink;

/**
 * The cameras: the poller started by the program fetches frames from a camera stand-in (door, with
 * Basic authentication); camera yard is down. Grid 1 shows both.
 */
class CameraTest {
	static IPCamera camera;
	static SMTPSink sink;

	@BeforeAll
	static void start() throws Exception {
		camera = new IPCamera(15100, "admin", "secret");
		sink = new SMTPSink(15102);
		Harness.start("CamerasRefreshMillis=200\nsmtpServer=127.0.0.1:15102\nHTTPServerPort=15104\nHTTPSServerPort=15105\n"
				+ "camera.1.name=door\ncamera.1.url=http://127.0.0.1:15100/axis-cgi/jpg/image.cgi\n"
				+ "camera.1.user=admin\ncamera.1.password=secret\n"
				+ "camera.2.name=yard\ncamera.2.url=http://127.0.0.1:15103/axis-cgi/jpg/image.cgi\n"
				+ "cameraGrid.1.cameras=1,2\n");
		assertTrue(Harness.waitFor(() -> SystemState.cameraGet(0, 0, 0) != null, 5000));
	}

	static BufferedImage image(byte[] data) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	@Test
	void liveFramesScaledAndGrid() throws Exception {
		CameraFrame a = SystemState.cameraGet(0, 0, 0);
		assertEquals("image/jpeg", a.mimetype);
		assertEquals(320, image(a.data).getWidth());
		assertTrue(Harness.waitFor(() -> !SystemState.cameraGet(0, 0, 0).date.equals(a.date), 2000));
		assertFalse(java.util.Arrays.equals(a.data, SystemState.cameraGet(0, 0, 0).data));
		// Both sizes given scale to exactly 160 x 100. A height of 0 keeps the aspect, so width 80
		// of a 320 x 240 frame gives 80 x 240 / 320 = 60.
		BufferedImage s = image(SystemState.cameraGet(0, 160, 100).data);
		assertEquals(160, s.getWidth());
		assertEquals(100, s.getHeight());
		assertEquals(60, image(SystemState.cameraGet(0, 80, 0).data).getHeight());
		// the camera that is down has no frame, nor has a camera that does not exist
		assertNull(SystemState.cameraGet(1, 0, 0));
		assertNull(SystemState.cameraGet(2, 0, 0));
		assertNull(SystemState.cameraGet(-1, 0, 0));
		// grid: door on the left, yard black on the right
		BufferedImage g = image(SystemState.cameraGridGet(0, 0, 0).data);
		assertEquals(640, g.getWidth());
		assertEquals(240, g.getHeight());
		assertNotEquals(0, g.getRGB(10, 10) & 0xf0f0f0);
		assertEquals(0, g.getRGB(500, 120) & 0xf0f0f0);
		assertNull(SystemState.cameraGridGet(1, 0, 0));
	}

	@Test
	void recordingEventsAndVideo() throws Exception {
		long t0 = System.currentTimeMillis();
		// Two triggers on door 500 ms apart, in zones gate then porch, must give one event. It
		// keeps the first zone and ends at least 1500 ms after t0, while filtering by porch or
		// asking camera 1 finds nothing.
		SystemState.cameraRecTrigger("door", "gate", 0, "test", 1, false);
		Thread.sleep(500);
		SystemState.cameraRecTrigger("door", "porch", 0, "test", 1, false);
		Thread.sleep(2000);
		// one event, extended by the second trigger
		JSONArray ev = new JSONArray(SystemState.CameraEvents(0, null, 0));
		assertEquals(1, ev.length());
		long end = ev.getJSONObject(0).getLong("end");
		assertTrue(end >= t0 + 1500, ev.toString());
		assertEquals("gate", ev.getJSONObject(0).getString("zone"));
		assertEquals("[]", SystemState.CameraEvents(0, "porch", 0));
		assertEquals("[]", SystemState.CameraEvents(1, null, 0));
		// frames recorded only while the recording ran
		Vector<Long> rec = new Vector<Long>();
		for (long t : CameraPoller.recTimes(0))
			if (t >= t0)
				rec.add(t);
		assertTrue(rec.size() >= 5, rec.toString());
		assertTrue(rec.lastElement() <= end, rec + " " + end);
		// Asking 30 ms after a recorded time returns the frame at that time, whose date is that
		// time as a string. A size of 64 x 48 scales it.
		CameraFrame f = SystemState.cameraRecGet(0, rec.elementAt(2) + 30, 0, 0);
		assertEquals(Long.toString(rec.elementAt(2)), f.date);
		assertEquals(64, image(SystemState.cameraRecGet(0, rec.elementAt(2), 64, 48).data).getWidth());
		assertNull(SystemState.cameraRecGet(1, t0, 0, 0));

		// the AVI of the seconds recorded
		VideoGenerator.createVideoFromRecFrames(0, (int) (rec.firstElement() / 1000), (int) (rec.lastElement() / 1000));
		assertTrue(Harness.waitFor(() -> VideoGenerator.getProgress().equals("100"), 5000));
		ByteBuffer b = ByteBuffer.wrap(VideoGenerator.getFile()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4, StandardCharsets.US_ASCII));
		// AVI integers are little-endian. The RIFF size at byte 4 counts everything after its
		// 8-byte header, and bytes 8 to 15 hold the form type AVI and the first LIST.
		assertEquals(b.capacity() - 8, b.getInt(4));
		assertEquals("AVI LIST", new String(b.array(), 8, 8, StandardCharsets.US_ASCII));
		long frames = 0;
		for (long t : CameraPoller.recTimes(0))
			if ((t / 1000 >= rec.firstElement() / 1000) && (t / 1000 <= rec.lastElement() / 1000))
				frames++;
		// Byte 32 starts the avih data, after RIFF (12), LIST (12) and the avih chunk header (8).
		// Its fifth DWORD, at +16, is the total frame count, which here covers every recorded time
		// whose second lies in the inclusive range.
		assertEquals(frames, b.getInt(32 + 16));
		assertEquals("00dc", new String(b.array(), 224, 4, StandardCharsets.US_ASCII));
		byte[] first = new byte[b.getInt(228)];
		b.get(232, first);
		assertEquals(320, image(first).getWidth());
		// The idx1 chunk ends the file with 8 bytes of header and 16 bytes per frame, so it starts
		// at capacity - 8 - 16 x frames.
		assertEquals("idx1", new String(b.array(), b.capacity() - 8 - 16 * (int) frames, 4, StandardCharsets.US_ASCII));
		// no frame in that time: no file
		VideoGenerator.createVideoFromRecFrames(0, 1000, 1001);
		assertTrue(Harness.waitFor(() -> VideoGenerator.getProgress().equals("100"), 5000));
		// Seconds 1000 to 1001 after the epoch hold no frames, so generation still reaches 100 but
		// leaves no file.
		assertNull(VideoGenerator.getFile());

		// the recorded frame by mail
		Vector<String> items = new Vector<String>();
		// cam:door#<time> names a recorded frame. Its attachment, the base64 after the door-
		// filename up to the next boundary, must equal the frame fetched at time + 30.
		items.add("cam:door#" + rec.elementAt(2));
		util.sendMail("me@example.com", "raldabex@home", "RALDABEX - door", items);
		String mail = sink.mails.lastElement();
		assertTrue(mail.contains("RCPT TO:<me@example.com>") && mail.contains("Subject: RALDABEX - door"), mail);
		String b64 = mail.substring(mail.indexOf("\r\n\r\n", mail.indexOf("filename=\"door-")) + 4);
		assertArrayEquals(f.data, Base64.getMimeDecoder().decode(b64.substring(0, b64.indexOf("\r\n--"))));
		// unknown camera, and no mail server
		items.set(0, "cam:gate#0");
		assertThrows(Exception.class, () -> util.sendMail("me@example.com", "raldabex@home", "x", items));
		items.set(0, "cam:door#0");
		Configuration.smtpServer = "127.0.0.1:15106";
		assertThrows(Exception.class, () -> util.sendMail("me@example.com", "raldabex@home", "x", items));
		// Restored because Configuration is static and later mails in this JVM use it.
		Configuration.smtpServer = "127.0.0.1:15102";
	}

	/**
	 * The first bytes the Axis emulator writes, until it has written parts frame boundaries.
	 */
	static String axis(InetAddress addr, String filename, int parts) {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		BufferedOutputStream raw = new BufferedOutputStream(new OutputStream() {
			public void write(int c) {
				got.write(c);
			}

			public void write(byte[] c, int off, int len) throws IOException {
				got.write(c, off, len);
				// split with -1 keeps trailing empty pieces, so pieces = boundaries + 1. Once
				// parts boundaries are written, the IOException cuts off the emulator's stream.
				if (got.toString(StandardCharsets.ISO_8859_1).split("--myboundary", -1).length > parts)
					throw new IOException("enough");
			}
		});
		AxisDecoder.axisStreamEmulator(raw, new OutputStreamWriter(raw, StandardCharsets.ISO_8859_1), addr, filename);
		return got.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void commandsAndAxisEmulator() throws Exception {
		assertEquals(1, raldabex.cameraCommand("move", "left", 0));
		assertEquals("move=left", camera.commands.lastElement());
		assertEquals(0, raldabex.cameraCommand("move", "left", 1));

		InetAddress lo = InetAddress.getLoopbackAddress();
		// A single image has no boundary, so 9 is never reached and the reply ends on its own. The
		// 160x120 resolution gives height 120.
		String r = axis(lo, "/axis-cgi/jpg/image.cgi?camera=1&resolution=160x120", 9);
		assertTrue(r.startsWith("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\n"), r);
		assertEquals(120, image(r.substring(r.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1)).getHeight());
		r = axis(lo, "/axis-cgi/mjpg/video.cgi?fps=10", 3);
		assertTrue(r.startsWith("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=myboundary\r\n"), r);
		// With 3 boundaries, piece 0 is the reply head and piece 2 the second frame, sent at the
		// default 320 width.
		String part = r.split("--myboundary")[2];
		assertEquals(320, image(part.substring(part.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1)).getWidth());
		// a camera down, an unknown request, and a caller not on this machine
		assertTrue(axis(lo, "/axis-cgi/jpg/image.cgi?camera=2", 9).startsWith("HTTP/1.0 404"));
		assertTrue(axis(lo, "/axis-cgi/com/ptz.cgi?move=left", 9).startsWith("HTTP/1.0 404"));
		// A caller off this machine gets no bytes at all.
		assertEquals("", axis(InetAddress.getByName("192.0.2.1"), "/axis-cgi/jpg/image.cgi", 9));
	}

	@Test
	void videoStreamStatus() {
		// A reset overwrites a running entry's value. After stop the entry reads Long.MIN_VALUE,
		// and a later reset does not bring it back.
		SystemState.setVideoStreamStatus("k/p", "q", 2);
		SystemState.resetVideoStreamStatus("k/p", "q", -1);
		assertEquals(-1, SystemState.checkVideoStreamStatus("k/p", "q"));
		SystemState.stopVideoStreamStatus("k/p", "q");
		assertEquals(Long.MIN_VALUE, SystemState.checkVideoStreamStatus("k/p", "q"));
		SystemState.resetVideoStreamStatus("k/p", "q", 1);
		assertEquals(Long.MIN_VALUE, SystemState.checkVideoStreamStatus("k/p", "q"));
	}
}
