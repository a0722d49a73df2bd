package com.raldabex;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestPlan;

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
	 * Each test class runs in a JVM of its own: its working folder (target/testrun...) starts empty
	 * (registered in META-INF/services).
	 */
	public static class FreshWorkingFolder implements TestExecutionListener {
		public void testPlanExecutionStarted(TestPlan plan) {
			File dir = new File(System.getProperty("user.dir"));
			if (dir.getName().startsWith("testrun"))
				for (File f : dir.listFiles())
					delete(f);
		}

		static void delete(File f) {
			File[] files = f.listFiles();
			if (files != null)
				for (File c : files)
					delete(c);
			f.delete();
		}
	}

	static boolean io(String name, String value) throws InterruptedException {
		return io(name, value, 5000);
	}

	static boolean io(String name, String value, long millis) throws InterruptedException {
		return waitFor(() -> value.equals(SystemState.ioGet(name)), millis);
	}

	static boolean logged(String text) throws InterruptedException {
		return logged(text, 5000);
	}

	static boolean logged(String text, long millis) throws InterruptedException {
		return waitFor(() -> log().contains(text), millis);
	}

	static String log() {
		return read("raldabex.log");
	}

	static String commands() {
		return read("commands.log");
	}

	/**
	 * A file of the working folder, "" when it is missing.
	 */
	static String read(String name) {
		try {
			return Files.readString(new File(name).toPath());
		} catch (Exception e) {
			return "";
		}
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
