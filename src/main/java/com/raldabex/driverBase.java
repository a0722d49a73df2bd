/*
 * Base of the device drivers: subclasses implement init, loop, end and command, while the helpers
 * tag I/O names and log lines with the device name kept by init(String). For example, device
 * "hall" writing "lamp" sets "hall.lamp".
 */
package com.raldabex;

import java.util.HashMap;

/**
 * A device driver (package drivers.TYPE, class Driver): init once, loop until quit or an error,
 * end; command for each command sent to the device.
 */
public abstract class driverBase {
	/**
	 * Volatile because another thread reads it to stop the loop.
	 */
	public volatile boolean quit = false;
	private String name;

	public boolean init(String devicename) {
		name = devicename;
		return true;
	}

	public abstract boolean init(String devicename, HashMap<String, String> setupVariables);

	public abstract boolean loop();

	public abstract boolean end();

	public abstract void command(String ioname, String iovalue);

	public String getName() {
		return name;
	}

	/**
	 * The events flag chooses whether the write goes to SystemState.ioWrite or to
	 * SystemState.ioWriteNoEvents.
	 */
	public void ioWrite(boolean events, String ioname, String iovalue) {
		if (events)
			SystemState.ioWrite(name + "." + ioname, iovalue);
		else
			SystemState.ioWriteNoEvents(name + "." + ioname, iovalue);
	}

	public void ioWrite(String ioname, String iovalue) {
		ioWrite(true, ioname, iovalue);
	}

	public void ioWriteNoEvents(String ioname, String iovalue) {
		ioWrite(false, ioname, iovalue);
	}

	public void messageLog(String s) {
		raldabex.messageLog("[" + name + "] " + s);
	}

	public void errorLog(String s) {
		raldabex.errorLog("[" + name + "] " + s);
	}

	/**
	 * An interrupt is swallowed, so the call just returns early.
	 */
	protected void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
