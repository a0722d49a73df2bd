package com.raldabex;

/**
 * The user's own hooks. The shipped one does the plainest thing for each.
 */
public class userCode {
	/**
	 * Called when an I/O server starts, before its IOSTART events.
	 */
	static void IOStartupEvent(int ioIndex) throws Exception {
	}
}
