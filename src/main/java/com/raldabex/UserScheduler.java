package com.raldabex;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web calendar: timer strings "ID,ACTION,TIME,NAME[,...]" kept in scheduler.txt in the working
 * folder, one a line. An entry replaces the one with the same ID; ACTION "delete" removes it.
 */
public class UserScheduler {
	static final File FILE = new File("scheduler.txt");
	static LinkedHashMap<String, String> entries = null;
	static long changed = 0;

	private static void load() throws Exception {
		if (entries != null)
			return;
		entries = new LinkedHashMap<String, String>();
		if (FILE.exists())
			for (String line : Files.readAllLines(FILE.toPath()))
				if (line.indexOf(',') > 0)
					entries.put(line.substring(0, line.indexOf(',')), line);
		changed = System.currentTimeMillis();
	}

	/**
	 * {"ts":TIME,"entries":[...]}: all the entries when they changed after since, else none; TIME is
	 * the time of the last change.
	 */
	static synchronized String read(long since) {
		JSONArray a = new JSONArray();
		try {
			load();
			if (changed > since)
				for (String e : entries.values())
					a.put(e);
		} catch (Exception e) {
			raldabex.errorLog("Scheduler read - " + e);
		}
		return util.asciiJSON(new JSONObject().put("ts", changed).put("entries", a));
	}

	/**
	 * Adds, replaces or removes the entry and saves the calendar: "ack", or "error".
	 */
	static synchronized String write(String entry) {
		try {
			load();
			String[] f = entry.split(",");
			if (f[1].equals("delete"))
				entries.remove(f[0]);
			else
				entries.put(f[0], entry);
			Files.write(FILE.toPath(), new ArrayList<String>(entries.values()));
			changed = System.currentTimeMillis();
			return "ack";
		} catch (Exception e) {
			raldabex.errorLog("Scheduler write - " + e);
			return "error";
		}
	}
}
