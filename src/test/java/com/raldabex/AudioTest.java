/*
 * Calls AudioServer.file and AudioServer.voice for each kind of target and checks what reaches the
 * far end. start builds the jar the RTP helper loads, writes a short silent WAV into wav, and
 * starts the program with cameras and an I/O server on the loopback ports the tests listen on.
 * Each test opens its listener before the call. It then reads commands.log, the web queue and its
 * files, RTP packets, or a POST captured by post.
 */
package com.raldabex;

import static com.raldabex.Harness.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The audio server's targets, driven by AudioServer.file and voice as the user's code calls them.
 * The speaker's play and espeak are the logging scripts of stubs/bin, first on PATH.
 */
class AudioTest {
	static File wav;

	@BeforeAll
	static void start() throws Exception {
		// the RTP helper runs "java -cp raldabex.jar:.": here a jar whose class path is the test's
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder cp = new StringBuilder();
		// Class-Path takes space-separated URLs. toURI gives absolute file URLs, with a trailing
		// slash on folders, so the entries resolve wherever the jar sits.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(new File(e).toURI()).append(' ');
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.toString());
		new JarOutputStream(new FileOutputStream("raldabex.jar"), m).close();
		// 0.39 s of 16 kHz 16-bit PCM
		wav = new File("in.wav");
		// 12600 zero bytes at 2 bytes per mono frame make the 6300 frames declared, and 6300 /
		// 16000 Hz is about 0.39 s.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[12600]),
				new AudioFormat(16000, 16, 1, true, false), 6300), AudioFileFormat.Type.WAVE, wav);
		Harness.start("AudioServerVolume=80\nAudioServerSpeed=120\n"
				+ "camera.1.name=door\ncamera.1.url=http://127.0.0.1:15070/axis-cgi/jpg/image.cgi\n"
				+ "camera.1.user=admin\ncamera.1.password=secret\n"
				+ "camera.2.name=robot\ncamera.2.url=http://127.0.0.1:15071/GetData.cgi\n"
				+ "ioServer.1.name=hall\nioServer.1.type=27\nioServer.1.address=127.0.0.1:15072\n");
	}

	/**
	 * The head and the body of the next POST the device on this socket gets.
	 */
	static String[] post(ServerSocket ss) throws Exception {
		ss.setSoTimeout(20000);
		while (true) {
			try (Socket c = ss.accept()) {
				InputStream in = c.getInputStream();
				if (!new String(in.readNBytes(4), ISO_8859_1).equals("POST"))
					continue;
				// readAllBytes reads until the sender closes, so the device side must close after
				// its body. ISO-8859-1 keeps one char per byte, so body lengths equal byte counts.
				String r = "POST" + new String(in.readAllBytes(), ISO_8859_1);
				int e = r.indexOf("\r\n\r\n");
				return new String[] { r.substring(0, e), r.substring(e + 4) };
			}
		}
	}

	@Test
	void speakerPlaysFileAndText() throws Exception {
		AudioServer.file("speaker", wav.getPath());
		AudioServer.voice("speaker", "en", "hello there");
		assertTrue(Harness.waitFor(() -> {
			try {
				return commands().contains("espeak");
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		// The settings carry through: AudioServerVolume=80 gives -v 0.8 and AudioServerSpeed=120
		// gives speed 1.2, with the file passed by its canonical path.
		assertTrue(commands().contains("play -q -v 0.8 " + wav.getCanonicalPath() + " speed 1.2\n"), commands());
		assertTrue(commands().contains("espeak --stdin -v en -s 192 -a 80 <hello there>"), commands());
	}

	@Test
	void webQueueGetsFileAndSpeech() throws Exception {
		AudioServer.file("web@kitchen", wav.getPath());
		AudioServer.voice("web", null, "hello");
		// The file entry ends in its device suffix @kitchen and the speech entry is a bare id.
		// Each id names a __webaudio_<id>.wav in TMPDIR: a byte copy of the file for the first, a
		// 22050 Hz render for the second.
		assertTrue(Harness.waitFor(() -> SystemState.AudioServerWebQueue.size() == 2, 10000));
		String e = SystemState.AudioServerWebQueue.elementAt(0);
		assertTrue(e.endsWith("@kitchen"), e);
		File f = new File(raldabex.TMPDIR, "__webaudio_" + e.substring(0, e.indexOf('@')) + ".wav");
		assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(f.toPath()));
		f = new File(raldabex.TMPDIR, "__webaudio_" + SystemState.AudioServerWebQueue.elementAt(1) + ".wav");
		assertEquals(22050, AudioSystem.getAudioFileFormat(f).getFormat().getSampleRate());
	}

	@Test
	void snomGetsPacedRtp() throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 15073))) {
			AudioServer.file("snom@127.0.0.1:15073", wav.getPath());
			s.setSoTimeout(20000);
			DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
			long first = 0, last = 0;
			int n = 0;
			try {
				for (; ; n++) {
					s.receive(p);
					last = System.currentTimeMillis();
					if (n == 0)
						first = last;
					// After the first packet, a 1 s gap instead of 20 s ends the loop through the
					// ignored timeout.
					s.setSoTimeout(1000);
					byte[] b = p.getData();
					// 172 bytes is a 12-byte RTP header plus 160 u-law samples, which is 20 ms at
					// 8 kHz. Byte 0 is 0x80 (version 2, no padding, extension or CSRC), payload
					// type 0 is PCMU with the marker bit masked off, and the sequence counts up
					// from 0.
					assertEquals(172, p.getLength());
					assertEquals(0x80, b[0] & 0xff);
					assertEquals(0, b[1] & 0x7f);
					assertEquals(n, ((b[2] & 0xff) << 8) | (b[3] & 0xff));
				}
			} catch (java.net.SocketTimeoutException e) {
			}
			// about 3150 bytes of u-law at 8 kHz, one packet every 20 ms
			assertEquals(20, n);
			// At 8 kHz the 0.39 s is 3150 samples, 19.7 packets of 160, so 20 packets. Pacing puts
			// 19 gaps of 20 ms, 380 ms, between first and last, and 300 leaves room for jitter.
			assertTrue(last - first >= 300, "" + (last - first));
		}
	}

	@Test
	void axisGetsPostFromCameraAndIOServer() throws Exception {
		// Port 15070 is camera door, so axis@door posts there, with door's user and password as
		// Basic authentication and the WAV bytes unchanged as the body.
		try (ServerSocket ss = new ServerSocket(15070, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			AudioServer.file("axis@door", wav.getPath());
			String[] r = post(ss);
			assertTrue(r[0].startsWith("POST /axis-cgi/audio/transmit.cgi HTTP/1.0\r\n"), r[0]);
			assertTrue(r[0].contains("Authorization: Basic " + util.encodeBase64String("admin:secret")), r[0]);
			assertTrue(r[0].contains("Content-Type: audio/basic"), r[0]);
			assertEquals(new String(Files.readAllBytes(wav.toPath()), ISO_8859_1), r[1]);
		}
		// Port 15072 is I/O server hall, which has no credentials, so no Authorization header is
		// sent. The speech body must exceed 1000 bytes and match its Content-Length.
		try (ServerSocket ss = new ServerSocket(15072, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			AudioServer.voice("axis@hall", null, "hello");
			String[] r = post(ss);
			assertFalse(r[0].contains("Authorization"), r[0]);
			assertTrue(r[1].length() > 1000 && r[0].contains("Content-Length: " + r[1].length()), r[0]);
		}
	}

	@Test
	void rovioGetsPostOfConvertedSpeech() throws Exception {
		try (ServerSocket ss = new ServerSocket(15071, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			AudioServer.voice("rovio@robot", null, "hello");
			String[] r = post(ss);
			assertTrue(r[0].startsWith("POST /GetAudio.cgi HTTP/1.0\r\n"), r[0]);
			assertTrue(r[0].contains("Content-Type: audio/x-wav"), r[0]);
			AudioFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(r[1].getBytes(ISO_8859_1))).getFormat();
			assertEquals(8000, f.getSampleRate());
			assertEquals(16, f.getSampleSizeInBits());
		}
	}

	@Test
	void refusesUnknownTargetMissingFileAndEmptyText() throws Exception {
		// Each refusal returns -1: a target that matches no kind, a file that does not exist
		// (which is also logged), and empty text.
		assertEquals(-1, AudioServer.file("nowhere", wav.getPath()));
		assertEquals(-1, AudioServer.file("speaker", "missing.wav"));
		assertTrue(Files.readString(raldabex.LOGFILE.toPath())
				.contains("ERR Audio Server error: file not found - entry has been discarded [missing.wav]"));
		assertEquals(-1, AudioServer.voice("speaker", null, ""));
	}
}
