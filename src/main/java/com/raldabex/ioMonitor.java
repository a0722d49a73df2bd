package com.raldabex;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Runs the I/O server at one index of the settings, by its type, and restarts its monitor when it
 * returns.
 */
class ioMonitor extends Thread {
	volatile boolean quit = false;
	volatile long heartbeat = System.currentTimeMillis();
	final int index;
	static Vector<ioMonitor> monitors = new Vector<ioMonitor>();

	ioMonitor(int index) {
		this.index = index;
		setName("ioMonitor " + Configuration.ioServersName.elementAt(index));
		setDaemon(true);
	}

	public void run() {
		String name = Configuration.ioServersName.elementAt(index);
		int type = Configuration.ioServersType.elementAt(index);
		if (type == -3) {
			modbus(name);
			return;
		}
		if ((type == 43) || (type == 44)) {
			Domino.register(index);
			quit = true;
			return;
		}
		while (!SystemState.exitRequest) {
			quit = false;
			heartbeat = System.currentTimeMillis();
			try {
				if (type == 25)
					new Daikin().monitor(index, this);
				else if (type == 42)
					new NOTIFIER().monitor(index, this);
				else if (type == 12)
					new YamahaRX().monitor(index, this);
				else
					return;
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor [" + name + "] - " + e);
			}
			if (SystemState.exitRequest)
				return;
			raldabex.errorLog("ioMonitor [" + name + "] - restart");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Tells a monitor whose heartbeat is older than ioWatchdogSeconds to quit, so that it goes offline
	 * and is restarted.
	 */
	static void watchdog() {
		for (ioMonitor m : monitors)
			if (!m.quit && (System.currentTimeMillis() - m.heartbeat > Configuration.ioWatchdogSeconds * 1000L)) {
				raldabex.errorLog("ioMonitor [" + Configuration.ioServersName.elementAt(m.index) + "] - no heartbeat");
				m.quit = true;
			}
	}

	/**
	 * Modbus has no monitor: each queued "unit.address=value" goes to Modbus.set.
	 */
	private void modbus(String name) {
		Modbus.initialize(name, Configuration.ioServersOptions.elementAt(index));
		SystemState.ioServersInitializedSet(index, true);
		while (!SystemState.exitRequest) {
			heartbeat = System.currentTimeMillis();
			try {
				String item = Configuration.ioQueueTx.elementAt(index).poll(1, TimeUnit.SECONDS);
				if (item == null)
					continue;
				int eq = item.indexOf('=');
				Modbus.set(name, item.substring(0, eq), item.substring(eq + 1));
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor [" + name + "] - " + e);
			}
		}
	}
}
