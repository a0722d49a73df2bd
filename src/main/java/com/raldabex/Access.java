package com.raldabex;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web access. The users are in the users file of the settings (usersFile), one a line:
 * name:PIN:PUK:admin:blocked:page1:page2:page3 (flags true/false; the page folders the user may open,
 * all empty: any). The PIN page gives a browser a key cookie; the right PIN ties that key to its user
 * until logout. After MAXPINERRORS wrong PINs from an address, or for a blocked user, a PIN alone
 * answers "puk": PIN*PUK is needed, and clears both.
 */
class Access {
	static final int MAXPINERRORS = 3;
	static String urlKey = Configuration.urlKey;
	// key -> user name, "" while the key waits for a PIN
	static Hashtable<String, String> keys = new Hashtable<String, String>();
	// address -> wrong PINs since the last right one
	static Hashtable<String, Integer> pinErrors = new Hashtable<String, Integer>();
	// name -> {name, PIN, PUK, admin, blocked, page1, page2, page3}
	static LinkedHashMap<String, String[]> users = new LinkedHashMap<String, String[]>();
	private static final SecureRandom random = new SecureRandom();

	static {
		load();
	}

	/**
	 * (Re)reads the users file; a missing one is written with one user, admin, PIN 1234, PUK 12345678.
	 */
	static synchronized void load() {
		users.clear();
		File f = new File(Configuration.usersFile);
		try {
			if (!f.exists()) {
				users.put("admin", "admin:1234:12345678:true:false:::".split(":", -1));
				save();
				raldabex.messageLog("SECURITY ALERT: users file " + f + " created: user admin, PIN 1234");
			} else
				for (String line : Files.readAllLines(f.toPath()))
					if (line.split(":", -1).length == 8)
						users.put(line.split(":", -1)[0], line.split(":", -1));
		} catch (Exception e) {
			raldabex.errorLog("Users file " + f + " - " + e);
		}
	}

	private static boolean save() {
		StringBuilder s = new StringBuilder();
		for (String[] u : users.values())
			s.append(String.join(":", u)).append('\n');
		try {
			Files.writeString(new File(Configuration.usersFile).toPath(), s);
			return true;
		} catch (Exception e) {
			raldabex.errorLog("Users file " + Configuration.usersFile + " - " + e);
			return false;
		}
	}

	/**
	 * The user logged in with that key, or null.
	 */
	private static String[] user(String key) {
		String name = (key == null) ? null : keys.get(key);
		return (name == null) ? null : users.get(name);
	}

	static boolean keyCheck(String candidate, String expected) {
		return (expected != null) && expected.equals(candidate);
	}

	/**
	 * -3 no known key (a new one is to be given), -2 the key waits for a PIN, -5 logged in to a page
	 * the user may open, -4 any other page.
	 */
	static synchronized int checkPinPageRequest(String urlKey, String cookieKey, String path, InetAddress addr, boolean secure) {
		if ((cookieKey == null) || !keys.containsKey(cookieKey))
			return -3;
		String[] u = user(cookieKey);
		if (u == null)
			return -2;
		return ((u[5] + u[6] + u[7]).isEmpty() || path.equals(u[5]) || path.equals(u[6]) || path.equals(u[7])) ? -5 : -4;
	}

	static String prepareAuthentication() {
		String key = new BigInteger(130, random).toString(32);
		keys.put(key, "");
		return key;
	}

	/**
	 * The key, now logged in, when the PIN (and the PUK, when given) is a user's; "puk" when a PUK is
	 * needed; null otherwise, or when the key was not given by the PIN page.
	 */
	static synchronized String checkAuthenticationRequest(String puk, String pin, String cookieKey, InetAddress addr, boolean secure) {
		if ((cookieKey == null) || !keys.containsKey(cookieKey))
			return null;
		String ip = addr.getHostAddress();
		int errors = pinErrors.getOrDefault(ip, 0);
		if ((puk == null) && (errors >= MAXPINERRORS))
			return "puk";
		String[] u = null;
		for (String[] x : users.values())
			if (x[1].equals(pin))
				u = x;
		if ((u == null) || ((puk != null) && !puk.equals(u[2]))) {
			pinErrors.put(ip, errors + 1);
			raldabex.messageLog("SECURITY ALERT: WRONG PIN" + ((puk == null) ? "" : "/PUK") + " - IP: " + ip);
			return null;
		}
		if ((puk == null) && u[4].equals("true"))
			return "puk";
		pinErrors.remove(ip);
		if (u[4].equals("true")) {
			u[4] = "false";
			save();
		}
		keys.put(cookieKey, u[0]);
		raldabex.messageLog("WEB USER LOGIN [" + u[0] + "] - IP: " + ip);
		return cookieKey;
	}

	/**
	 * Logout: the key waits for a PIN again; reset: the key is forgotten.
	 */
	static synchronized void logoutRequest(String cookieKey, boolean reset, InetAddress addr) {
		if ((cookieKey == null) || !keys.containsKey(cookieKey))
			return;
		if (reset)
			keys.remove(cookieKey);
		else
			keys.put(cookieKey, "");
	}

	/**
	 * -5 logged in, -2 the key waits for a PIN (or its user is gone), -1 no known key. Every activity
	 * level is open to every user.
	 */
	static synchronized int checkFilesRequest(String key, String file, InetAddress addr, boolean secure, int activityLevel) {
		if ((key == null) || !keys.containsKey(key))
			return -1;
		return (user(key) == null) ? -2 : -5;
	}

	static boolean isAuthenticationKey(String key) {
		return (key != null) && "".equals(keys.get(key));
	}

	static boolean isTrustedIP(InetAddress addr) {
		return addr.isLoopbackAddress()
				|| ("," + Configuration.trustedAddresses.replace(" ", "") + ",").contains("," + addr.getHostAddress() + ",");
	}

	static synchronized String getUserId(String key) {
		String[] u = user(key);
		return (u == null) ? null : u[0];
	}

	static synchronized boolean checkAdmin(String key) {
		String[] u = user(key);
		return (u != null) && u[3].equals("true");
	}

	/**
	 * [{"name","admin","blocked","pages":[3]}, with "pin" and "puk" for an admin]: every user for an
	 * admin, else only the caller.
	 */
	static synchronized String getUsers(String key) {
		String[] me = user(key);
		boolean admin = checkAdmin(key);
		JSONArray a = new JSONArray();
		for (String[] u : users.values())
			if (admin || (u == me)) {
				JSONObject o = new JSONObject().put("name", u[0]).put("admin", u[3].equals("true"))
						.put("blocked", u[4].equals("true")).put("pages", new JSONArray().put(u[5]).put(u[6]).put(u[7]));
				if (admin)
					o.put("pin", u[1]).put("puk", u[2]);
				a.put(o);
			}
		return util.asciiJSON(a);
	}

	/**
	 * The user's own PUK change, from the old PUK to the new one: "ack" or "error".
	 */
	static synchronized String modifyUserPuk(String uid, String oldPuk, String newPuk) {
		String[] u = (uid == null) ? null : users.get(uid);
		if ((u == null) || !u[2].equals(oldPuk) || newPuk.isEmpty())
			return "error";
		u[2] = newPuk;
		return save() ? "ack" : "error";
	}

	static synchronized String deleteUser(String uid) {
		if (users.remove(uid) == null)
			return "error";
		return save() ? "ack" : "error";
	}

	static String updateUser(String uid, boolean admin, String pin, String puk, boolean blocked, String[] pages) {
		return setUser(false, uid, admin, pin, puk, blocked, pages);
	}

	static String newUser(String uid, boolean admin, String pin, String puk, boolean blocked, String[] pages) {
		return setUser(true, uid, admin, pin, puk, blocked, pages);
	}

	/**
	 * "error" for a new user whose name is taken, an update of an unknown one, an empty name or PIN,
	 * or a PIN another user has (the PIN alone tells who logs in); else "ack".
	 */
	private static synchronized String setUser(boolean create, String uid, boolean admin, String pin, String puk, boolean blocked,
			String[] pages) {
		if (uid.isEmpty() || pin.isEmpty() || (users.containsKey(uid) == create))
			return "error";
		for (String[] u : users.values())
			if (u[1].equals(pin) && !u[0].equals(uid))
				return "error";
		users.put(uid, new String[] { uid, pin, puk, "" + admin, "" + blocked, pages[0], pages[1], pages[2] });
		return save() ? "ack" : "error";
	}
}
