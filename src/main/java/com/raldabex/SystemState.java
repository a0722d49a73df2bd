package com.raldabex;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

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
		raldabex.errorLog("IO set - unknown server [" + server + "] - " + name + "=" + value);
	}

	static String varGet(String name) {
		return vars.get(name.startsWith("$") ? name.substring(1) : name);
	}

	static void varSet(String name, String value) {
		name = name.startsWith("$") ? name.substring(1) : name;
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

	static void AudioServerWebQueueSet(Vector<String> queue) {
		AudioServerWebQueue = queue;
	}
}
