package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event rules, read from events.txt in the working folder: one rule a line,
 * "EVENTNAME = server.name=value" (an I/O command) or "EVENTNAME = $variable=value". Lines that start
 * with # are comments.
 */
public class events {
	static final File FILE = new File("events.txt");
	static Vector<String> errors = new Vector<String>();

	/**
	 * Runs the rules of that event and returns how many ran.
	 */
	static int eventsExec(String name, int a, int b, String value) {
		int ran = 0;
		if (!FILE.exists())
			return 0;
		try {
			BufferedReader in = new BufferedReader(new FileReader(FILE));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.startsWith("#") || (eq < 0) || !line.substring(0, eq).trim().equalsIgnoreCase(name))
						continue;
					String rule = line.substring(eq + 1).trim();
					int assign = rule.indexOf('=');
					if (assign <= 0) {
						errors.add(System.currentTimeMillis() + " " + name + ": " + rule);
						continue;
					}
					if (Configuration.eventsLog)
						raldabex.messageLog("EVENT " + name + ": " + rule);
					if (rule.startsWith("$"))
						SystemState.varSet(rule.substring(0, assign).trim(), rule.substring(assign + 1).trim());
					else
						SystemState.ioSet(rule.substring(0, assign).trim(), rule.substring(assign + 1).trim());
					ran++;
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			errors.add(System.currentTimeMillis() + " " + name + ": " + e);
		}
		return ran;
	}

	/**
	 * As eventsExec for a web session (the user commands of /x/virtualremote).
	 */
	static int eventsExec(String name, int a, int b, String value, String sessionId) {
		return eventsExec(name, a, b, value);
	}

	/**
	 * {"errors":["TIME EVENT: ERROR",...]}: the rule errors, those containing the filter when given.
	 */
	static String eventsErrorsJSONGet(String filter) {
		JSONArray a = new JSONArray();
		for (String e : new Vector<String>(errors))
			if ((filter == null) || e.contains(filter))
				a.put(e);
		return util.asciiJSON(new JSONObject().put("errors", a));
	}
}
