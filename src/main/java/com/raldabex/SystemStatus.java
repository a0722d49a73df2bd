package com.raldabex;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The figures of /x/getsystemstatus, sampled every 10 s by the thread raldabex.main starts
 * (diskFreePercent stays null until the first sample): free disk of the working folder (%), the
 * program's memory (bytes), load averages and CPU use (%) from /proc, boot and start times, the
 * errors logged (all, "Camera..." ones, "ioMonitor..."/"IO ..." ones) and the messages logged, and
 * whether internetProbeAddress answers (up, down, unknown when unset).
 */
public class SystemStatus {
	static String diskFreePercent, memoryUsed, memoryFree, memoryMax, loadAvg1, loadAvg5, cpuUsage, bootTime, startTime;
	static String consoleErrors = "0", cameraErrors = "0", ioErrors = "0", messages = "0", internetConnection = "unknown";
	private static int errorCount, cameraErrorCount, ioErrorCount, messageCount;
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// each log line, under raldabex's log lock
	static void logged(String type, String s) {
		if (type.equals("MSG"))
			messages = Integer.toString(++messageCount);
		if (!type.equals("ERR"))
			return;
		consoleErrors = Integer.toString(++errorCount);
		if (s.startsWith("Camera"))
			cameraErrors = Integer.toString(++cameraErrorCount);
		if (s.startsWith("ioMonitor") || s.startsWith("IO "))
			ioErrors = Integer.toString(++ioErrorCount);
	}

	static void startSampler() {
		startTime = format.format(new Date());
		Thread t = new Thread(() -> {
			long[] cpu = new long[2];
			while (!SystemState.exitRequest) {
				sample(cpu);
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// cpu: the total and idle jiffies of the last sample
	private static void sample(long[] cpu) {
		Runtime r = Runtime.getRuntime();
		long used = r.totalMemory() - r.freeMemory();
		memoryUsed = Long.toString(used);
		memoryFree = Long.toString(r.maxMemory() - used);
		memoryMax = Long.toString(r.maxMemory());
		try {
			String[] l = Files.readString(Path.of("/proc/loadavg")).split(" ");
			loadAvg1 = l[0];
			loadAvg5 = l[1];
			for (String line : Files.readAllLines(Path.of("/proc/stat"))) {
				String[] w = line.split("\\s+");
				if (w[0].equals("btime"))
					bootTime = format.format(new Date(Long.parseLong(w[1]) * 1000));
				if (!w[0].equals("cpu"))
					continue;
				long total = 0, idle = Long.parseLong(w[4]) + Long.parseLong(w[5]);
				for (int i = 1; i < Math.min(w.length, 9); i++) // guest time is in user time already
					total += Long.parseLong(w[i]);
				if (total > cpu[0])
					cpuUsage = Long.toString(100 - 100 * (idle - cpu[1]) / (total - cpu[0]));
				cpu[0] = total;
				cpu[1] = idle;
			}
		} catch (Exception e) {
			// no /proc (macOS): these stay unset
		}
		try (Socket s = new Socket()) {
			if (Configuration.internetProbeAddress.isEmpty())
				internetConnection = "unknown";
			else {
				s.connect(Configuration.socketAddress(Configuration.internetProbeAddress), 5000);
				internetConnection = "up";
			}
		} catch (Exception e) {
			internetConnection = "down";
		}
		File d = new File(".");
		diskFreePercent = Long.toString(d.getUsableSpace() * 100 / Math.max(1, d.getTotalSpace()));
	}
}
