package com.raldabex;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the program as the README does, in the test's working folder, with the settings given.
 */
class Harness {
	static File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile().getParentFile();

	static void start(String settings) throws Exception {
		Files.writeString(new File(Configuration.FILENAME).toPath(), settings);
		boolean[] before = SystemState.ioServersInitialized;
		Thread t = new Thread(() -> {
			try {
				raldabex.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// SystemState.init replaces the array once the settings are loaded
		waitFor(() -> SystemState.ioServersInitialized != before, 5000);
	}

	/**
	 * Waits until the condition holds; false when it still does not after the timeout.
	 */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
