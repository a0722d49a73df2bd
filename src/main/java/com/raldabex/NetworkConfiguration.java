package com.raldabex;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This machine's two network interfaces, in the Debian interfaces file the setting
 * networkConfigurationFile names: per interface "auto NAME", "iface NAME inet static" (dhcp when it
 * has no address), address, netmask, gateway; dns-nameservers on the first. A change keeps the old
 * file as FILE.rollback: it is put back (and the network restarted) unless a web client's poll
 * confirms the new network within networkRollbackSeconds.
 */
public class NetworkConfiguration {
	String[] ip = { "", "" }, mask = { "", "" }, router = { "", "" }, dns = { "", "" };
	String[] name = { "eth0", "eth1" };

	private static File file() {
		return new File(Configuration.networkConfigurationFile);
	}

	private static File rollback() {
		return new File(Configuration.networkConfigurationFile + ".rollback");
	}

	/**
	 * Reads the first two interfaces other than lo; false when the file cannot be read.
	 */
	boolean readNetworkConfigurationFiles() {
		try {
			int n = 0, cur = -1;
			for (String l : Files.readAllLines(file().toPath())) {
				String[] w = l.trim().split("\\s+");
				if (w[0].equals("iface"))
					cur = ((w.length > 1) && !w[1].equals("lo") && (n < 2)) ? n++ : -1;
				if ((cur == -1) || (w.length < 2))
					continue;
				if (w[0].equals("iface"))
					name[cur] = w[1];
				else if (w[0].equals("address"))
					ip[cur] = w[1];
				else if (w[0].equals("netmask"))
					mask[cur] = w[1];
				else if (w[0].equals("gateway"))
					router[cur] = w[1];
				else if (w[0].equals("dns-nameservers"))
					for (int i = 1; (i < w.length) && (i < 3); i++)
						dns[i - 1] = w[i];
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// {"ip":[a,b],"mask":[..],"router":[..],"dns":[..]}
	String getJSON() {
		return new JSONObject().put("ip", new JSONArray(ip)).put("mask", new JSONArray(mask))
				.put("router", new JSONArray(router)).put("dns", new JSONArray(dns)).toString();
	}

	boolean writeRollbackData() {
		try {
			Files.copy(file().toPath(), rollback().toPath(), REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// a web client reached us: the network as it is stays
	static void deleteRollbackData() {
		rollback().delete();
	}

	boolean writeNetworkFiles() {
		StringBuilder b = new StringBuilder("auto lo\niface lo inet loopback\n");
		for (int i = 0; i < 2; i++) {
			b.append("\nauto ").append(name[i]).append("\niface ").append(name[i]).append(ip[i].isEmpty() ? " inet dhcp\n" : " inet static\n");
			line(b, "address", ip[i]);
			line(b, "netmask", mask[i]);
			line(b, "gateway", router[i]);
			if (i == 0)
				line(b, "dns-nameservers", (dns[0] + " " + dns[1]).trim());
		}
		try {
			Files.writeString(file().toPath(), b);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void line(StringBuilder b, String key, String value) {
		if (!value.isEmpty())
			b.append('\t').append(key).append(' ').append(value).append('\n');
	}

	/**
	 * True when the network is run by ifupdown (ifup on PATH), the only way it is restarted here.
	 */
	boolean probeNetworkServices() {
		for (String d : System.getenv("PATH").split(File.pathSeparator))
			if (new File(d, "ifup").canExecute())
				return true;
		return false;
	}

	void stopNetwork(boolean ifupdown) {
		if (ifupdown)
			SystemTime.run("ifdown", "-a", "-i", file().getPath());
		else
			raldabex.errorLog("Network - no ifupdown: the new settings take effect at the next start");
	}

	/**
	 * Starts the network; while a rollback copy is kept, puts it back after networkRollbackSeconds
	 * unless deleteRollbackData was called by then.
	 */
	void startNetwork(boolean ifupdown) {
		if (ifupdown)
			SystemTime.run("ifup", "-a", "-i", file().getPath());
		if (!rollback().exists())
			return;
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(Configuration.networkRollbackSeconds * 1000L);
				if (!rollback().exists())
					return;
				raldabex.errorLog("Network - new settings not confirmed by a web client: rollback");
				stopNetwork(ifupdown);
				Files.move(rollback().toPath(), file().toPath(), REPLACE_EXISTING);
				startNetwork(ifupdown);
			} catch (Exception e) {
				raldabex.errorLog("Network - rollback - " + e);
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
