package com.raldabex;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The running state: I/O values, variables, UI objects and the flags the threads share.
 */
public class SystemState {
	static volatile boolean exitRequest = false;
	static Socket[] ioServersSocket = new Socket[0];
	static boolean[] ioServersInitialized = new boolean[0];

	static Hashtable<String, String> io = new Hashtable<String, String>();
	static Hashtable<String, Long> ioTime = new Hashtable<String, Long>();
	static Hashtable<String, String> vars = new Hashtable<String, String>();
	// the time each variable was last set or removed (high availability)
	static Hashtable<String, Long> varsTime = new Hashtable<String, Long>();
	// UI objects: "object.attribute" -> value, and the time of the last change
	static Hashtable<String, String> ui = new Hashtable<String, String>();
	static Hashtable<String, Long> uiTime = new Hashtable<String, Long>();
	static Vector<String> AudioServerWebQueue = new Vector<String>();

	static void init() {
		ioServersSocket = new Socket[Configuration.ioServers.size()];
		ioServersInitialized = new boolean[Configuration.ioServers.size()];
	}

	static void ioServersInitializedSet(int index, boolean initialized) {
		ioServersInitialized[index] = initialized;
	}

	static String ioGet(String name) {
		return io.get(name.toLowerCase());
	}

	/**
	 * Stores the value; fires the I/O event when it changed, or always when forced.
	 */
	private static void ioStore(String name, String value, boolean log, boolean events, boolean forced) {
		name = name.toLowerCase();
		if (value == null)
			value = "null";
		String old = io.put(name, value);
		if (!forced && value.equals(old))
			return;
		ioTime.put(name, System.currentTimeMillis());
		DataLogger.log(name, value, ioTime.get(name));
		if (log && Configuration.eventsLog)
			raldabex.messageLog("IO " + name + "=" + value);
		if (events)
			com.raldabex.events.eventsExec(name, 0, 0, value);
	}

	static void ioWrite(String name, String value) {
		ioStore(name, value, true, true, false);
	}

	static void ioWriteNoEvents(String name, String value) {
		ioStore(name, value, true, false, false);
	}

	static void ioWriteNoLog(String name, String value) {
		ioStore(name, value, false, true, false);
	}

	static void ioWriteForced(String name, String value) {
		ioStore(name, value, true, true, true);
	}

	static void ioWriteForcedNoLog(String name, String value) {
		ioStore(name, value, false, true, true);
	}

	/**
	 * "server.rest" = value: queues "rest=value" on that server's queue, or hands it to the driver of
	 * that name.
	 */
	static void ioSet(String name, String value) {
		int dot = name.indexOf('.');
		String server = (dot < 0) ? name : name.substring(0, dot);
		String rest = (dot < 0) ? "" : name.substring(dot + 1);
		Integer index = Configuration.ioServersIndex.get(server);
		if (index != null) {
			if (!Configuration.ioQueueTx.elementAt(index).offer(rest + "=" + value))
				raldabex.errorLog("IO queue full [" + server + "] - " + rest + "=" + value);
			return;
		}
		if (driverMonitor.command(server, rest, value))
			return;
		raldabex.errorLog("IO set - unknown server [" + server + "] - " + name + "=" + value);
	}

	static String varGet(String name) {
		return vars.get(name.startsWith("$") ? name.substring(1) : name);
	}

	static void varSet(String name, String value) {
		name = name.startsWith("$") ? name.substring(1) : name;
		varsTime.put(name, System.currentTimeMillis());
		if (value == null)
			vars.remove(name);
		else
			vars.put(name, value);
	}

	static void uiSet(String object, String attribute, String value) {
		String key = object + "." + attribute;
		if ((value == null) || value.equals(ui.put(key, value)))
			return;
		uiTime.put(key, System.currentTimeMillis());
	}

	static String uiGet(String object, String attribute) {
		return ui.get(object + "." + attribute);
	}

	// web pages: the skin folder (under www) of a page folder, and the time of the last change of
	// what the pages show (Last-Modified of the pages and the offline manifest)
	static long runTimeStamp = System.currentTimeMillis();

	static String getSkin(String path) {
		return Configuration.skin;
	}

	static long runTimeStampGet() {
		return runTimeStamp;
	}

	static void runTimeStampSet(long ms) {
		runTimeStamp = ms;
	}

	// cameras (CameraPoller): live, grid and recorded frames, motion recordings and events
	static CameraFrame cameraGet(int cam, int width, int height) {
		return CameraPoller.get(cam, width, height);
	}

	static CameraFrame cameraGridGet(int grid, int width, int height) {
		return CameraPoller.gridGet(grid, width, height);
	}

	static CameraFrame cameraRecGet(int cam, long millis, int width, int height) {
		return CameraPoller.recGet(cam, millis, width, height);
	}

	// the last flag is unused (callers pass false)
	static void cameraRecTrigger(String name, String zone, int cam, String reason, int seconds, boolean flag) {
		CameraPoller.recTrigger(name, zone, cam, reason, seconds);
	}

	static String CameraEvents(int cam, String zone, int count) {
		return CameraPoller.events(cam, zone, count);
	}

	// live web streams: "session*query" -> camera id (negative: grid), switched or stopped by the page
	static Hashtable<String, Long> videoStreams = new Hashtable<String, Long>();

	static void setVideoStreamStatus(String sessionid, String queryid, long camid) {
		videoStreams.put(sessionid + "*" + queryid, camid);
	}

	static long checkVideoStreamStatus(String sessionid, String queryid) {
		return videoStreams.getOrDefault(sessionid + "*" + queryid, Long.MIN_VALUE);
	}

	static void deleteVideoStreamStatus(String sessionid, String queryid) {
		videoStreams.remove(sessionid + "*" + queryid);
	}

	static void resetVideoStreamStatus(String sessionid, String queryid, long camid) {
		videoStreams.replace(sessionid + "*" + queryid, camid);
	}

	static void stopVideoStreamStatus(String sessionid, String queryid) {
		videoStreams.remove(sessionid + "*" + queryid);
	}

	// web UI state: the UI objects changed after ts, as {"ts":T,"ui":{"object.attribute":"value",...}}
	// (T is the ts of the next poll); with wait, and nothing changed, it waits up to 5 s for a change.
	// The page, session and scope do not narrow the answer: UI objects are the same for every page.
	static String JSONStateGet(String key, String clientid, String page, String scope, long ts, InetAddress addr, boolean wait) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			long now = System.currentTimeMillis() - 1;
			JSONObject o = changedSince(ui, uiTime, ts);
			if (!wait || !o.isEmpty() || (now >= end))
				return util.asciiJSON(new JSONObject().put("ts", now).put("ui", o));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				wait = false;
			}
		}
	}

	private static JSONObject changedSince(Hashtable<String, String> values, Hashtable<String, Long> times, long ts) {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, Long> e : new ArrayList<Map.Entry<String, Long>>(times.entrySet()))
			if (e.getValue() > ts)
				o.put(e.getKey(), values.get(e.getKey()));
		return o;
	}

	static String JSONVarsGet() {
		return util.asciiJSON(new JSONObject().put("vars", new JSONObject((Map<?, ?>) vars.clone())));
	}

	// {"ts":T,"io":{"name":"value",...}}: the I/O values changed after ts (0: all)
	static String JSONIOGet(long ts) {
		long now = System.currentTimeMillis() - 1;
		return util.asciiJSON(new JSONObject().put("ts", now).put("io", changedSince(io, ioTime, ts)));
	}

	// {"config":{...}}: the settings, without passwords
	static String JSONConfigGet() {
		JSONObject o = new JSONObject();
		for (String k : Configuration.properties.stringPropertyNames())
			if (!k.toLowerCase().contains("password"))
				o.put(k, Configuration.properties.getProperty(k));
		return util.asciiJSON(new JSONObject().put("config", o).toString(1));
	}

	// the type of the I/O server or driver of "server.rest" (modbus, yamaharx, daikin, notifier, the
	// number of another server type, the driver's type); null for an unknown server
	static String ioGetType(String name) {
		String server = (name.indexOf('.') < 0) ? name : name.substring(0, name.indexOf('.'));
		Integer i = Configuration.ioServersIndex.get(server);
		if (i != null)
			return switch (Configuration.ioServersType.elementAt(i)) {
				case -3 -> "modbus";
				case 12 -> "yamaharx";
				case 25 -> "daikin";
				case 42 -> "notifier";
				default -> String.valueOf(Configuration.ioServersType.elementAt(i));
			};
		i = Configuration.driversName.indexOf(server);
		return (i < 0) ? null : Configuration.driversType.elementAt(i);
	}

	// the function of an I/O from the setting ioFunction.NAME: 2 shutter, 11 dimmer, else 0
	static int deviceFunctionGet(String name) {
		String f = Configuration.properties.getProperty("ioFunction." + name, "").trim();
		return f.equals("shutter") ? 2 : f.equals("dimmer") ? 11 : 0;
	}

	// DMX channels 1-512: each level (0-255, -1 off) is the I/O value dmx.N; the last level above 0
	// is remembered for ON
	static int[] dmxMem = new int[513];

	static int dmxMemGet(int channel) {
		return dmxMem[channel];
	}

	static void dmxSet(int[] channels, int[] levels) {
		for (int i = 0; i < channels.length; i++)
			if ((channels[i] < 1) || (channels[i] > 512) || (levels[i] < -1) || (levels[i] > 255))
				throw new IllegalArgumentException("DMX " + channels[i] + "=" + levels[i]);
		for (int i = 0; i < channels.length; i++) {
			if (levels[i] > 0)
				dmxMem[channels[i]] = levels[i];
			ioWrite("dmx." + channels[i], String.valueOf(Math.max(levels[i], 0)));
		}
	}

	// user timers: when enabled, each fires the event TIMERname at hour:minute on its days (digits, 1
	// Monday to 7 Sunday) and, with a duration, TIMERENDname that many minutes later
	static class UserTimer {
		int hour, minute, duration;
		String days;
		boolean enabled;
		long fired, end;
	}

	static Hashtable<String, UserTimer> userTimers = new Hashtable<String, UserTimer>();

	static void userTimerSet(String name, int hour, int minute, int duration, String days) {
		UserTimer t = userTimers.computeIfAbsent(name, k -> new UserTimer());
		t.hour = hour;
		t.minute = minute;
		t.duration = duration;
		t.days = days;
	}

	static int userTimerSetMode(String name, boolean enabled) {
		UserTimer t = userTimers.get(name);
		if (t == null)
			return 0;
		t.enabled = enabled;
		return 1;
	}

	// run by the main loop
	static void userTimersCheck() {
		LocalDateTime now = LocalDateTime.now();
		long millis = System.currentTimeMillis();
		for (Map.Entry<String, UserTimer> e : new ArrayList<Map.Entry<String, UserTimer>>(userTimers.entrySet())) {
			UserTimer t = e.getValue();
			if ((t.end != 0) && (millis >= t.end)) {
				t.end = 0;
				events.eventsExec("TIMEREND" + e.getKey(), 0, 0, null);
			}
			if (t.enabled && (t.fired != millis / 60000) && (t.hour == now.getHour()) && (t.minute == now.getMinute())
					&& (t.days.indexOf('0' + now.getDayOfWeek().getValue()) >= 0)) {
				t.fired = millis / 60000;
				t.end = (t.duration > 0) ? millis + t.duration * 60000L : 0;
				events.eventsExec("TIMER" + e.getKey(), 0, 0, null);
			}
		}
	}

	// /x/httpcall?QUERY fires the event HTTPCALLquery: "ack" when a rule ran, null when none did
	static String httpCallSet(String ip, boolean secure, String query) {
		return (events.eventsExec("HTTPCALL" + query, 0, 0, ip) > 0) ? "ack" : null;
	}

	// a call the PBX reports fires the event CALLcalled (the value is the caller): true when a rule ran
	static boolean pbxCallSet(String pbx, String hostIp, String caller, String called) {
		return events.eventsExec("CALL" + called, 0, 0, caller) > 0;
	}

	// remote I/O: {"id":ID,"ts":T,"io":{"name":"value",...}}: the I/O values changed after ts (0: all)
	// whose server (the name before the first '.') is in RemoteServerIOFilter (null: all); T is the ts
	// of the peer's next ask
	static String JSONRIOGet(long ts, short id) {
		long now = System.currentTimeMillis() - 1;
		JSONObject o = changedSince(io, ioTime, ts);
		if (Configuration.RemoteServerIOFilter != null)
			for (String k : new ArrayList<String>(o.keySet()))
				if (!Configuration.RemoteServerIOFilter.contains(k.replaceFirst("\\..*", "")))
					o.remove(k);
		return util.asciiJSON(new JSONObject().put("id", id).put("ts", now).put("io", o));
	}

	// high availability (haMonitor): a slave is passive, copying the master, until the master stops
	// answering; the master's release makes it passive again
	static volatile boolean haActive = true;

	static void haActiveStateSet(boolean active) {
		if (haActive != active)
			raldabex.messageLog("HA: " + (active ? "ACTIVE" : "PASSIVE"));
		haActive = active;
	}

	// the variables set or removed after since, a line each: name=value, or the name alone when
	// removed (URL-encoded); the first line is the time to ask with next
	static Vector<String> haVars(long since) {
		Vector<String> v = new Vector<String>();
		v.add(String.valueOf(System.currentTimeMillis() - 1));
		for (Map.Entry<String, Long> e : new ArrayList<Map.Entry<String, Long>>(varsTime.entrySet()))
			if (e.getValue() > since) {
				String value = vars.get(e.getKey());
				v.add(URLEncoder.encode(e.getKey(), UTF_8) + ((value == null) ? "" : "=" + URLEncoder.encode(value, UTF_8)));
			}
		return v;
	}

	// the folders and files under dir to replicate, each folder before what it holds, named from the
	// working folder: all but hidden ones and, at the top, the settings, the log, the jar and lib
	static void haFiles(int depth, String prefix, File dir, Vector<Boolean> isDir, Vector<String> name, Vector<Long> mtime) {
		File[] l = dir.listFiles();
		for (int i = 0; (l != null) && (i < l.length); i++) {
			String n = (prefix == null) ? l[i].getName() : prefix + "/" + l[i].getName();
			if (l[i].getName().startsWith(".") || ((depth == 0)
					&& java.util.List.of(Configuration.FILENAME, raldabex.LOGFILE.getName(), "raldabex.jar", "lib").contains(n)))
				continue;
			isDir.add(l[i].isDirectory());
			name.add(n);
			mtime.add(l[i].lastModified());
			if (l[i].isDirectory())
				haFiles(depth + 1, n, l[i], isDir, name, mtime);
		}
	}

	// files changed: the stamp that heads /x/hafileslist moves, so the slave compares its files
	static void haFilesChangeNotify() {
		runTimeStampSet(System.currentTimeMillis());
	}

	static void AudioServerWebQueueSet(Vector<String> queue) {
		AudioServerWebQueue = queue;
	}

	// the web audio entries ("<ts>" or "<ts>@<x>") newer than ts, a JSON array; /x/getaudio?<ts> gives each file
	static String JSONAudioServerWebQueueGet(long ts) {
		org.json.JSONArray a = new org.json.JSONArray();
		for (String e : AudioServerWebQueue.toArray(new String[0]))
			if (Long.parseLong(e.replaceFirst("@.*", "")) > ts)
				a.put(e);
		return util.asciiJSON(a);
	}
}
