package com.raldabex;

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
}
