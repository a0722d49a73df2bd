/*
 * Checks that the logging scripts come first on PATH, opens a socket on 15120 for the internet
 * probe, writes an interfaces file and starts the program pointing at it, then calls status
 * sampling, file operations, zipping, network configuration with rollback, system time and the web
 * audio queue directly. commands(), from Harness, gives the command lines the scripts logged,
 * which the tests search for. All tests share the working folder and the one program started here.
 */
package com.raldabex;

import static com.raldabex.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web admin's files, network, time, status and web audio queue, called as the handlers of
 * /x/files, /x/saveadmin?network:, /x/setsystemtime, /x/getsystemstatus and /x/getaudioqueue call
 * them. The system commands are the logging scripts of stubs/bin, first on PATH.
 */
class SystemAdminTest {
	static ServerSocket internet;

	@BeforeAll
	static void start() throws Exception {
		// the commands here would change this machine: only ever the logging scripts
		assertTrue(System.getenv("PATH").startsWith(new File(Harness.ROOT, "stubs/bin").getPath()), "stubs/bin first on PATH");
		// Only listened on, never accepted; a connection still completes, so the probe reports
		// "up".
		internet = new ServerSocket(15120);
		// Two interfaces besides lo: tst0 static, tst1 by DHCP; lo is not one of the ones getJSON
		// lists.
		Files.writeString(new File("interfaces").toPath(), "auto lo\niface lo inet loopback\n\nauto tst0\niface tst0 inet static\n"
				+ "\taddress 10.0.0.5\n\tnetmask 255.255.255.0\n\tgateway 10.0.0.1\n\tdns-nameservers 10.0.0.2 10.0.0.3\n\n"
				+ "auto tst1\niface tst1 inet dhcp\n");
		// networkRollbackSeconds=1 restores the old network file one second after a change that no
		// client confirmed.
		Harness.start("networkConfigurationFile=interfaces\nnetworkRollbackSeconds=1\nntpServer=127.0.0.1\n"
				+ "internetProbeAddress=127.0.0.1:15120\n");
	}

	@Test
	void statusIsSampled() throws Exception {
		// A line starting "Camera door" counts as a camera error: cameraErrors becomes "1" while
		// ioErrors stays "0".
		raldabex.errorLog("Camera door - test");
		assertTrue(Harness.waitFor(() -> SystemStatus.diskFreePercent != null, 5000));
		assertEquals("up", SystemStatus.internetConnection);
		assertTrue(SystemStatus.loadAvg1.matches("[0-9.]+"), SystemStatus.loadAvg1);
		assertTrue(Integer.parseInt(SystemStatus.cpuUsage) <= 100);
		assertEquals("1", SystemStatus.cameraErrors);
		assertEquals("0", SystemStatus.ioErrors);
		assertTrue(Integer.parseInt(SystemStatus.consoleErrors) >= 1);
	}

	@Test
	void copyMoveAndDuplicateCodes() throws Exception {
		new File("a/sub").mkdirs();
		new File("b").mkdirs();
		// Returns the number of bytes written: "abc" gives 3.
		assertEquals(3, FileServer.upload("a/f.txt", "abc"));
		String[] f = { "a/f.txt" };
		// copy gives 1 when copied, -1 when the target exists and overwrite is off, -2 onto itself
		// or into its own subfolder, and 0 when the source is missing.
		assertEquals(1, FileServer.copy(f, "b", false));
		assertEquals(-1, FileServer.copy(f, "b", false), "exists");
		assertEquals(1, FileServer.copy(f, "b", true));
		assertEquals(-2, FileServer.copy(f, "a", true), "onto itself");
		assertEquals(-2, FileServer.copy(new String[] { "a" }, "a/sub", false), "into itself");
		assertEquals(0, FileServer.copy(new String[] { "nothing" }, "b", false));
		// Refused because b/f.txt already exists and overwrite is off.
		assertEquals(-1, FileServer.move(f, "b", false));
		assertEquals(1, FileServer.move(new String[] { "b/f.txt" }, "a/sub", false));
		assertEquals("abc", FileServer.open("a/sub/f.txt", 0));
		// duplicate gives -2 for a name already used by the source itself, -1 when the new name
		// exists, and 1 after copying the whole tree, subfolders included.
		assertEquals(-2, FileServer.duplicate("a/f.txt", "f.txt"));
		assertEquals(-1, FileServer.duplicate("a", "b"));
		assertEquals(1, FileServer.duplicate("a", "c"));
		assertEquals("abc", FileServer.open("c/sub/f.txt", 0));
		// Without the flag a folder with contents is kept; with true it is removed with all it
		// holds.
		assertFalse(FileServer.delete(new String[] { "c" }), "not empty");
		assertTrue(FileServer.delete(new String[] { "c" }, true));
		assertFalse(new File("c").exists());
	}

	@Test
	void folderComesAsZipAndUnzips() throws Exception {
		new File("z/in").mkdirs();
		// The missing parent folder is not created, so the upload fails with -1.
		assertEquals(2, FileServer.upload("z/in/x.bin", new byte[] { 1, 2 }));
		assertEquals(-1, FileServer.upload("z/none/x.bin", new byte[] { 1 }));
		FileServer.upload("z/log.txt", "1\n2\n3\n");
		assertEquals("2\n3\n", FileServer.open("z/log.txt", 2));
		byte[] zip = FileServer.byteOpen("z");
		assertEquals(zip.length, FileServer.zipSize(new File("z"), null));
		// Unpacked into a folder named after the zip without its extension, so z/in/x.bin lands at
		// plugins/p/in/x.bin.
		assertTrue(FileServer.unzip(new File("plugins/p.zip"), new ByteArrayInputStream(zip)));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File("plugins/p/in/x.bin").toPath()));
		JSONArray ls = new JSONArray(FileServer.ls("plugins/p", 1));
		assertEquals("in", ls.getJSONObject(0).getString("name"));
		assertEquals("in/x.bin", ls.getJSONObject(1).getString("name"));
		// Depth 1 lists "in", "in/x.bin" and log.txt, three entries with the folder first.
		assertEquals(3, ls.length());
		long ts = new File("z/log.txt").lastModified();
		// -1 asks for the time itself; with the known time a file is left out, and a missing one
		// is listed as "0 gone".
		assertEquals(Long.toString(ts), FileServer.modified(new String[] { "z/log.txt" }, new long[] { -1 }));
		assertEquals("0 gone\n", FileServer.modified(new String[] { "z/log.txt", "gone" }, new long[] { ts, 5 }));

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			// An entry whose name climbs above the target: unzip must refuse it and write nothing
			// outside plugins.
			z.putNextEntry(new ZipEntry("../escape.txt"));
		}
		assertFalse(FileServer.unzip(new File("plugins/q.zip"), new ByteArrayInputStream(b.toByteArray())));
		assertFalse(new File("plugins/escape.txt").exists());
	}

	@Test
	void networkIsWrittenRestartedAndRolledBack() throws Exception {
		String old = Files.readString(new File("interfaces").toPath());
		NetworkConfiguration net = new NetworkConfiguration();
		assertTrue(net.readNetworkConfigurationFiles() && net.writeRollbackData());
		JSONObject j = new JSONObject(net.getJSON());
		// Two interfaces, lo left out; tst1 uses DHCP, so its address is empty.
		assertEquals("[\"10.0.0.5\",\"\"]", j.getJSONArray("ip").toString());
		assertEquals("[\"10.0.0.2\",\"10.0.0.3\"]", j.getJSONArray("dns").toString());
		// tst1 becomes static, so the file written next changes.
		net.ip[1] = "10.1.0.5";
		net.mask[1] = "255.255.0.0";
		boolean m = net.probeNetworkServices();
		assertTrue(m);
		net.stopNetwork(m);
		assertTrue(net.writeNetworkFiles());
		net.startNetwork(m);
		assertTrue(commands().contains("ifdown -a -i interfaces\nifup -a -i interfaces\n"), commands());
		NetworkConfiguration again = new NetworkConfiguration();
		assertTrue(again.readNetworkConfigurationFiles());
		assertEquals("tst1", again.name[1]);
		// Reading the written file back gives the same JSON as the object that wrote it.
		assertEquals(net.getJSON(), again.getJSON());
		// no web client confirmed it: the old file comes back
		assertTrue(Harness.waitFor(() -> !new File("interfaces.rollback").exists(), 5000));
		assertEquals(old, Files.readString(new File("interfaces").toPath()));

		// confirmed by a poll: it stays
		assertTrue(net.writeRollbackData() && net.writeNetworkFiles());
		net.startNetwork(m);
		// Deleting the rollback data confirms the change, and after 1.5 s, past the window, the
		// new address is still there.
		NetworkConfiguration.deleteRollbackData();
		Thread.sleep(1500);
		assertTrue(Files.readString(new File("interfaces").toPath()).contains("address 10.1.0.5"));
	}

	@Test
	void timeIsSetByDateAndNtpdate() throws Exception {
		JSONObject t = new JSONObject(SystemTime.reqCurrentLocalTime());
		assertEquals(LocalDateTime.now().getYear(), t.getInt("year"));
		assertTrue(SystemTime.execDate(2024, 5, 3, 12, 30, 0));
		assertTrue(SystemTime.execNtpdate());
		// date takes month, day, hour, minute, year and seconds: 3 May 2024 12:30:00 gives
		// 050312302024.00.
		assertTrue(commands().contains("date 050312302024.00\n"), commands());
		assertTrue(commands().contains("ntpdate 127.0.0.1\n"), commands());
		// A command that cannot be run gives false.
		assertFalse(SystemTime.run("no-such-command-here"));
	}

	@Test
	void webAudioQueueSinceTimestamp() {
		Vector<String> q = new Vector<String>();
		// Entries start with their time stamp: since 150 only "200@kitchen" is given, since 0
		// both.
		q.add("100");
		q.add("200@kitchen");
		SystemState.AudioServerWebQueueSet(q);
		assertEquals("[\"200@kitchen\"]", SystemState.JSONAudioServerWebQueueGet(150));
		assertEquals(2, new JSONArray(SystemState.JSONAudioServerWebQueueGet(0)).length());
	}
}
