package com.raldabex;

import java.lang.ProcessBuilder.Redirect;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * The machine's clock for the web admin: read it, set it with date, or from the NTP server of the
 * settings with ntpdate (both run by name, as the other system commands).
 */
public class SystemTime {

	/**
	 * {"year":..,"month":..,"day":..,"hour":..,"minute":..,"second":..}: /x/setsystemtime takes the
	 * first five back in this order.
	 */
	static String reqCurrentLocalTime() {
		LocalDateTime t = LocalDateTime.now();
		return String.format("{\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"minute\":%d,\"second\":%d}", t.getYear(),
				t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond());
	}

	// date MMDDhhmmYYYY.ss, the form GNU and BSD date both set
	static boolean execDate(int year, int month, int day, int hour, int minute, int second) {
		return run("date", String.format("%02d%02d%02d%02d%04d.%02d", month, day, hour, minute, year, second));
	}

	static boolean execNtpdate() {
		return run("ntpdate", Configuration.ntpServer);
	}

	/**
	 * Runs the command (found on PATH) and waits for it; true when it exits with 0, else it is logged.
	 */
	static boolean run(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
			p.getOutputStream().close();
			if (p.waitFor() == 0)
				return true;
			raldabex.errorLog("Command " + Arrays.toString(cmd) + " - exit " + p.exitValue());
		} catch (Exception e) {
			raldabex.errorLog("Command " + Arrays.toString(cmd) + " - " + e);
		}
		return false;
	}
}
