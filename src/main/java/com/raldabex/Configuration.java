package com.raldabex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import gnu.io.SerialPort;

/**
 * The settings, read once at start from raldabex.properties in the working folder. A plain key
 * fills the static field of the same name; lists are numbered from 1 (ioServer.1.name, ...).
 */
public class Configuration {
	static final String FILENAME = "raldabex.properties";
	static Properties properties = new Properties();

	// I/O servers: ioServers and ioServersName are the same list
	static Vector<String> ioServersName = new Vector<String>();
	static Vector<String> ioServers = ioServersName;
	static Vector<Integer> ioServersType = new Vector<Integer>();
	static Vector<InetSocketAddress> ioServersTCPAddress = new Vector<InetSocketAddress>();
	static Vector<String> ioServersOptions = new Vector<String>();
	static Vector<String> ioServersComm = new Vector<String>();
	static Vector<String> ioServersUser = new Vector<String>();
	static Vector<String> ioServersPassword = new Vector<String>();
	static Hashtable<String, Integer> ioServersIndex = new Hashtable<String, Integer>();
	static int ioWatchdogSeconds = 120;
	static Vector<ArrayBlockingQueue<String>> ioQueueTx = new Vector<ArrayBlockingQueue<String>>();

	// serial ports, in the same order
	static Vector<String> CommPorts = new Vector<String>();
	static Vector<Integer> CommPortsBaud = new Vector<Integer>();
	static Vector<SerialPort> CommPortsSerial = new Vector<SerialPort>();

	// drivers: name, type (the package under drivers) and setup variables
	static Vector<String> driversName = new Vector<String>();
	static Vector<String> driversType = new Vector<String>();
	static Vector<HashMap<String, String>> driversSetup = new Vector<HashMap<String, String>>();

	// cameras
	static Vector<String> CamerasName = new Vector<String>();
	static Vector<URL> CamerasURL = new Vector<URL>();
	static Vector<String> CamerasUser = new Vector<String>();
	static Vector<String> CamerasPassword = new Vector<String>();
	static Vector<String> CamerasRemoteRequestPassword = new Vector<String>();
	static Vector<String> CamerasTrustedRequestPassword = new Vector<String>();
	static int CamerasRefreshMillis = 1000;
	static int CamerasRecordingMotionTriggerSeconds = 10;
	// camera grids: the 0-based camera indexes of each grid, and its passwords ("" = disabled)
	static Vector<int[]> CameraGridCameras = new Vector<int[]>();
	static String[] CameraGridRemoteRequestPassword = new String[0];
	static String[] CameraGridTrustedRequestPassword = new String[0];
	// mail: host:port of the SMTP server
	static String smtpServer = "127.0.0.1:25";
	// music server command line (host:port) and its players (slimPlayer.N, player ids), IR gateway (host:port)
	static String slimServerAddress = "";
	static Vector<String> slimPlayers = new Vector<String>();
	static String irtransAddress = "";

	// logs
	public static boolean verboseLog = false;
	static boolean eventsLog = true;
	static boolean quietLog = false;
	static boolean userLog = true;
	static long xLogRequestTime = 0;
	static int language = 0;

	// audio
	static int AudioServerVolume = 0;
	static int AudioServerSpeed = 0;
	static int AudioServerQuality = 0;
	static int AudioServerTTS = 0;

	// web
	static int HTTPServerPort = 8080;
	static int HTTPSServerPort = 8443;
	static boolean HTTPServerLowSecurityEnabled = false;
	static boolean OffLineCacheEnabled = false;
	static String HTTPServerPublicDirectory = "";
	static String publicServerName = "";
	static boolean WebAdminNetworkConfigurationLocked = false;
	static int userCommandMode = 0;
	// web access: users file (working folder), URL key ("" = none), trusted addresses (comma
	// separated, loopback always), where "/" redirects to, and the skin folder under www
	static String usersFile = "users.txt";
	static String urlKey = "";
	static String trustedAddresses = "";
	static String startPage = "home/pin.";
	static String skin = "default";

	// remote I/O
	static boolean RemoteServerControl = false;
	static String RemoteServerPassword = "";
	static Collection<InetAddress> RemoteServerAddress = null;
	static Collection<String> RemoteServerIOFilter = null;

	// high availability: -1 slave, 0 off, 1 master
	static int haMode = 0;
	static InetAddress haMasterIP = null;
	static InetAddress haSlaveIP = null;
	// the peer's HTTP port, when it differs from HTTPServerPort (0)
	static int haPeerPort = 0;

	// system administration: the network settings file (Debian interfaces form) and the seconds a
	// changed network waits for a web client's poll before it rolls back; the NTP server of
	// /x/setsystemtime?auto; host:port whose reachability is the internet connection ("" = unknown)
	static String networkConfigurationFile = "/etc/network/interfaces";
	static int networkRollbackSeconds = 120;
	static String ntpServer = "pool.ntp.org";
	static String internetProbeAddress = "";

	static void load() throws Exception {
		InputStream in = new FileInputStream(FILENAME);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// plain keys fill the static field of the same name
		for (Field f : Configuration.class.getDeclaredFields()) {
			String v = properties.getProperty(f.getName());
			if ((v == null) || !Modifier.isStatic(f.getModifiers()))
				continue;
			v = v.trim();
			Class<?> t = f.getType();
			if (t == boolean.class)
				f.setBoolean(null, Boolean.parseBoolean(v));
			else if (t == int.class)
				f.setInt(null, Integer.parseInt(v));
			else if (t == long.class)
				f.setLong(null, Long.parseLong(v));
			else if (t == String.class)
				f.set(null, v);
			else if (t == InetAddress.class)
				f.set(null, InetAddress.getByName(v));
		}
		// remote I/O: comma lists, null (any) when unset
		String rioAddress = properties.getProperty("RemoteServerAddress", "").trim();
		String rioFilter = properties.getProperty("RemoteServerIOFilter", "").trim();
		if (rioAddress.length() > 0) {
			RemoteServerAddress = new Vector<InetAddress>();
			for (String a : rioAddress.split("\\s*,\\s*"))
				RemoteServerAddress.add(InetAddress.getByName(a));
		}
		if (rioFilter.length() > 0)
			RemoteServerIOFilter = new Vector<String>(java.util.Arrays.asList(rioFilter.split("\\s*,\\s*")));
		for (int i = 1; properties.getProperty("ioServer." + i + ".name") != null; i++) {
			String p = "ioServer." + i + ".";
			String name = properties.getProperty(p + "name").trim();
			ioServersIndex.put(name, ioServersName.size());
			ioServersName.add(name);
			ioServersType.add(Integer.parseInt(properties.getProperty(p + "type").trim()));
			ioServersTCPAddress.add(socketAddress(properties.getProperty(p + "address")));
			ioServersOptions.add(properties.getProperty(p + "options", ""));
			ioServersComm.add(properties.getProperty(p + "comm"));
			ioServersUser.add(properties.getProperty(p + "user"));
			ioServersPassword.add(properties.getProperty(p + "password"));
			ioQueueTx.add(new ArrayBlockingQueue<String>(Integer.parseInt(properties.getProperty(p + "queue", "64"))));
		}
		for (int i = 1; properties.getProperty("commPort." + i + ".name") != null; i++) {
			CommPorts.add(properties.getProperty("commPort." + i + ".name").trim());
			CommPortsBaud.add(Integer.parseInt(properties.getProperty("commPort." + i + ".baud", "9600").trim()));
		}
		for (int i = 1; properties.getProperty("driver." + i + ".name") != null; i++) {
			String p = "driver." + i + ".";
			HashMap<String, String> setup = new HashMap<String, String>();
			for (String k : properties.stringPropertyNames())
				if (k.startsWith(p) && !k.equals(p + "name") && !k.equals(p + "type"))
					setup.put(k.substring(p.length()).toLowerCase(), properties.getProperty(k).trim());
			driversName.add(properties.getProperty(p + "name").trim());
			driversType.add(properties.getProperty(p + "type").trim());
			driversSetup.add(setup);
		}
		for (int i = 1; properties.getProperty("camera." + i + ".name") != null; i++) {
			String p = "camera." + i + ".";
			CamerasName.add(properties.getProperty(p + "name").trim());
			CamerasURL.add(new URL(properties.getProperty(p + "url").trim()));
			CamerasUser.add(properties.getProperty(p + "user"));
			CamerasPassword.add(properties.getProperty(p + "password"));
			CamerasRemoteRequestPassword.add(properties.getProperty(p + "remoteRequestPassword", ""));
			CamerasTrustedRequestPassword.add(properties.getProperty(p + "trustedRequestPassword", ""));
		}
		Vector<String> gridRemote = new Vector<String>(), gridTrusted = new Vector<String>();
		for (int i = 1; properties.getProperty("cameraGrid." + i + ".cameras") != null; i++) {
			String p = "cameraGrid." + i + ".";
			String[] c = properties.getProperty(p + "cameras").trim().split("\\s*,\\s*");
			int[] g = new int[c.length];
			for (int j = 0; j < c.length; j++)
				g[j] = Integer.parseInt(c[j]) - 1;
			CameraGridCameras.add(g);
			gridRemote.add(properties.getProperty(p + "remoteRequestPassword", ""));
			gridTrusted.add(properties.getProperty(p + "trustedRequestPassword", ""));
		}
		CameraGridRemoteRequestPassword = gridRemote.toArray(new String[0]);
		CameraGridTrustedRequestPassword = gridTrusted.toArray(new String[0]);
		for (int i = 1; properties.getProperty("slimPlayer." + i) != null; i++)
			slimPlayers.add(properties.getProperty("slimPlayer." + i).trim());
	}

	/**
	 * host:port, or null when not given.
	 */
	static InetSocketAddress socketAddress(String s) {
		if ((s == null) || (s.trim().length() == 0))
			return null;
		s = s.trim();
		int c = s.lastIndexOf(':');
		return new InetSocketAddress(s.substring(0, c), Integer.parseInt(s.substring(c + 1)));
	}

	/**
	 * 0-based index of the camera with that name, -1 when there is none.
	 */
	static int getCameraIndex(String name) {
		return CamerasName.indexOf(name);
	}

	static String getCameraName(int index) {
		return CamerasName.elementAt(index);
	}
}
