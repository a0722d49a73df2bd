package com.raldabex;

/**
 * Access rules from the settings: acl.USER.TYPE (TYPE io, camera or timer) lists, comma separated,
 * the names that USER may use, a name being the part of the expression before '=' (an I/O name, a
 * remote, a camera, a timer). No rule: allowed.
 */
class acl {
	static boolean allowed(boolean trustedIP, String userId, String type, String expression) {
		String rule = Configuration.properties.getProperty("acl." + userId + "." + type);
		if (rule == null)
			return true;
		int eq = expression.indexOf('=');
		String name = (eq < 0) ? expression : expression.substring(0, eq);
		return ("," + rule.replace(" ", "") + ",").contains("," + name + ",");
	}
}
