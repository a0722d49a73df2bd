package com.raldabex;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The I/O servers that have a keypad, by name.
 */
public class PluginsWrapper {
	static Hashtable<String, Object> plugins = new Hashtable<String, Object>();
	static Hashtable<String, Integer> pluginsType = new Hashtable<String, Integer>();

	static void register(String name, int type, Object plugin) {
		plugins.put(name, plugin);
		pluginsType.put(name, type);
	}

	/**
	 * A web key ID@REM whose REM is a registered name goes to that object's keypad(ID): its answer
	 * ("" handled, null not). Null too when REM is not registered.
	 */
	static String interceptUserKeys(String sessionId, String userId, String rem, String id, HashMap<String, String> fields) {
		Object plugin = plugins.get(rem);
		if (plugin == null)
			return null;
		try {
			return (String) plugin.getClass().getMethod("keypad", String.class).invoke(plugin, id);
		} catch (Exception e) {
			raldabex.errorLog("Keypad [" + rem + "] " + id + " - " + e);
			return "error";
		}
	}
}
