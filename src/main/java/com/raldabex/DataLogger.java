package com.raldabex;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs every change of the I/O values (the last MAX changes of each I/O), for /x/getdatalogger.
 */
public class DataLogger {
	static final int MAX = 1000;
	static Hashtable<String, Vector<Object[]>> log = new Hashtable<String, Vector<Object[]>>();

	static void log(String name, String value, long time) {
		Vector<Object[]> l = log.computeIfAbsent(name, k -> new Vector<Object[]>());
		synchronized (l) {
			l.add(new Object[] { time, value });
			if (l.size() > MAX)
				l.remove(0);
		}
	}

	/**
	 * Query "NAME" or "NAME*SINCE": {"name":NAME,"data":[[time,"value"],...]}, the changes of that I/O
	 * after SINCE (milliseconds); data is empty for an I/O never logged.
	 */
	static String JSONStateGet(String query) {
		String[] q = query.split("[*]");
		long since = (q.length > 1) ? Long.parseLong(q[1]) : 0;
		JSONArray data = new JSONArray();
		Vector<Object[]> l = log.get(q[0].toLowerCase());
		if (l != null)
			synchronized (l) {
				for (Object[] e : l)
					if ((Long) e[0] > since)
						data.put(new JSONArray(e));
			}
		return util.asciiJSON(new JSONObject().put("name", q[0]).put("data", data));
	}
}
