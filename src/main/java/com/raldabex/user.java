package com.raldabex;

/**
 * The calls that user code, plugins and drivers make on the running program.
 */
public class user {
	public static void uiSet(String object, String attribute, String value) {
		SystemState.uiSet(object, attribute, value);
	}

	public static String uiGet(String object, String attribute) {
		return SystemState.uiGet(object, attribute);
	}

	public static void varSet(String name, String value) {
		SystemState.varSet(name, value);
	}

	public static void messageLog(String s) {
		raldabex.messageLog(s);
	}

	public static void errorLog(String s) {
		raldabex.errorLog(s);
	}
}
