package com.raldabex;

import java.util.HashMap;
import java.util.Map;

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

	/**
	 * A web UI key ID@REM (/x/virtualremote; the form used follows userCommandMode): when REM is an I/O
	 * of a configured server or driver it is set to ID and "" is returned; null when not handled.
	 */
	public static String userCommand(String rem, String id) {
		return (virtualRemote(rem, id) != 0) ? "" : null;
	}

	public static String userCommand(String userId, String rem, String id) {
		return userCommand(rem, id);
	}

	public static String userCommand(String sessionId, String userId, String rem, String id) {
		return userCommand(rem, id);
	}

	/**
	 * A web form's fields for REM, a configured server or driver: each field sets REM.NAME to its
	 * value ("" returned); null when not handled.
	 */
	public static String userSubmit(String sessionId, String userId, String rem, HashMap<String, String> fields) {
		if (SystemState.ioGetType(rem) == null)
			return null;
		for (Map.Entry<String, String> f : fields.entrySet())
			SystemState.ioSet(rem + "." + f.getKey(), f.getValue());
		return "";
	}

	/**
	 * As userCommand: 1 when REM is an I/O of a configured server or driver (set to ID), 0 when not
	 * handled.
	 */
	public static int virtualRemote(String rem, String id) {
		if ((rem.indexOf('.') <= 0) || (SystemState.ioGetType(rem) == null))
			return 0;
		SystemState.ioSet(rem, id);
		return 1;
	}

	// user code's messages are logged while the user log is on
	public static void messageLog(String s) {
		if (Configuration.userLog)
			raldabex.messageLog(s);
	}

	public static void errorLog(String s) {
		raldabex.errorLog(s);
	}
}
