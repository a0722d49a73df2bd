package com.raldabex;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Runs the driver at one index of the settings (drivers.TYPE.Driver): init, loop until quit or an
 * error, end, and again after a pause; a second thread hands it the commands sent to the device.
 */
class driverMonitor extends Thread {
	static Hashtable<String, driverMonitor> monitors = new Hashtable<String, driverMonitor>();
	final String name;
	final HashMap<String, String> setup;
	final driverBase driver;
	final ArrayBlockingQueue<String[]> queue;

	driverMonitor(int index) throws Exception {
		name = Configuration.driversName.elementAt(index);
		setup = Configuration.driversSetup.elementAt(index);
		Class<?> c = Class.forName("drivers." + Configuration.driversType.elementAt(index) + ".Driver");
		driver = (driverBase) c.getDeclaredConstructor().newInstance();
		queue = new ArrayBlockingQueue<String[]>(c.getField("COMMANDSQUEUESIZE").getInt(null));
		setName("driver " + name);
		setDaemon(true);
	}

	static void startAll() {
		for (int i = 0; i < Configuration.driversName.size(); i++)
			try {
				driverMonitor m = new driverMonitor(i);
				monitors.put(m.name, m);
				m.start();
			} catch (Exception e) {
				raldabex.errorLog("Driver [" + Configuration.driversName.elementAt(i) + "] - not started - " + e);
			}
	}

	/**
	 * Queues the command for the driver named device; false when there is no such driver.
	 */
	static boolean command(String device, String ioname, String iovalue) {
		driverMonitor m = monitors.get(device);
		if (m == null)
			return false;
		if (!m.queue.offer(new String[] { ioname, iovalue }))
			raldabex.errorLog("Driver queue full [" + device + "] - " + ioname + "=" + iovalue);
		return true;
	}

	public void run() {
		Thread commands = new Thread(() -> {
			while (true)
				try {
					String[] c = queue.take();
					driver.command(c[0], c[1]);
				} catch (Exception e) {
					raldabex.errorLog("Driver [" + name + "] - command - " + e);
				}
		}, "driver " + name + " commands");
		commands.setDaemon(true);
		commands.start();
		while (!SystemState.exitRequest) {
			try {
				driver.quit = false;
				if (driver.init(name, setup))
					while (!driver.quit && !SystemState.exitRequest && driver.loop())
						;
				driver.end();
			} catch (Exception e) {
				raldabex.errorLog("Driver [" + name + "] - " + e);
			}
			if (SystemState.exitRequest)
				return;
			raldabex.errorLog("Driver [" + name + "] - restart");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
