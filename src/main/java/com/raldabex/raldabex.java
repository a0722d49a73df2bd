package com.raldabex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

/**
 * The home-automation server: loads the settings, opens the serial ports and starts the I/O servers,
 * then runs until an exit is requested and ends the process.
 */
public class raldabex {
	// 1 Linux/Unix, 2 macOS
	static int OS = System.getProperty("os.name").toLowerCase().startsWith("mac") ? 2 : 1;
	static File TMPDIR = new File(System.getProperty("java.io.tmpdir"), "raldabex");
	static final File LOGFILE = new File("raldabex.log");
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static Writer logWriter = null;
	// the last log lines, {time, line}, for the web log viewer
	private static final java.util.LinkedList<Object[]> recent = new java.util.LinkedList<Object[]>();

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("exec") && args[1].equals("rtp")) {
			RTPSender.send();
			return;
		}
		Configuration.load();
		SystemState.init();
		SystemStatus.startSampler();
		messageLog("raldabex starting");
		openCommPorts();
		for (int i = 0; i < Configuration.ioServers.size(); i++)
			ioMonitor.monitors.add(new ioMonitor(i));
		for (ioMonitor m : ioMonitor.monitors)
			m.start();
		driverMonitor.startAll();
		CameraPoller.startAll();
		AudioServer audioServer = new AudioServer();
		audioServer.setDaemon(true);
		audioServer.start();
		startHTTPServer(Configuration.HTTPServerPort, false);
		startHTTPServer(Configuration.HTTPSServerPort, true);
		if (Configuration.haMode != 0)
			new haMonitor().start();
		while (!SystemState.exitRequest) {
			SystemState.userTimersCheck();
			ioMonitor.watchdog();
			Thread.sleep(200);
		}
		messageLog("raldabex exit");
		for (int i = 0; i < Configuration.CommPortsSerial.size(); i++)
			if (Configuration.CommPortsSerial.elementAt(i) != null)
				Configuration.CommPortsSerial.elementAt(i).close();
		System.exit(0);
	}

	/**
	 * Starts a web listener on that port (none for 0 or less); one that cannot start is logged.
	 */
	private static void startHTTPServer(int port, boolean secure) {
		if (port > 0)
			try {
				HTTPServer.start(port, secure);
			} catch (Exception e) {
				errorLog((secure ? "HTTPS" : "HTTP") + " server port " + port + " - " + e);
			}
	}

	/**
	 * Opens each configured serial port (8N1, receive timeout); a port that fails stays null.
	 */
	private static void openCommPorts() {
		// the configured names are the ports, whatever their device names look like
		System.setProperty("gnu.io.rxtx.SerialPorts", String.join(File.pathSeparator, Configuration.CommPorts));
		for (int i = 0; i < Configuration.CommPorts.size(); i++) {
			SerialPort port = null;
			try {
				port = (SerialPort) CommPortIdentifier.getPortIdentifier(Configuration.CommPorts.elementAt(i))
						.open("raldabex", 2000);
				port.setSerialPortParams(Configuration.CommPortsBaud.elementAt(i), SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				port.enableReceiveTimeout(500);
			} catch (Throwable e) {
				errorLog("Serial port " + Configuration.CommPorts.elementAt(i) + " - " + e);
				port = null;
			}
			Configuration.CommPortsSerial.add(port);
		}
	}

	private static synchronized void log(String type, String s) {
		String line = logDateFormat.format(new Date()) + " " + type + " " + s;
		System.out.println(line);
		recent.add(new Object[] { System.currentTimeMillis(), line });
		SystemStatus.logged(type, s);
		if (recent.size() > 1000)
			recent.removeFirst();
		try {
			if (logWriter == null)
				logWriter = new FileWriter(LOGFILE, true);
			logWriter.write(line + "\n");
			logWriter.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * Sends a command to the camera as the Axis PTZ request FUNCTION=ACTION (e.g. move=left,
	 * gotoserverpresetname=home): a GET of /axis-cgi/com/ptz.cgi on the camera's host. 0 = failure.
	 */
	static int cameraCommand(String function, String action, int camera) {
		try {
			java.net.HttpURLConnection c = CameraPoller.open(camera, "/axis-cgi/com/ptz.cgi?"
					+ java.net.URLEncoder.encode(function, "UTF-8") + "=" + java.net.URLEncoder.encode(action, "UTF-8"));
			int code = c.getResponseCode();
			c.getInputStream().close();
			return (code / 100 == 2) ? 1 : 0;
		} catch (Exception e) {
			errorLog("Camera command " + function + "." + action + " [" + camera + "] - " + e);
			return 0;
		}
	}

	/**
	 * Presses BUTTON (play, pause, fwd.single, volup, ...; URL-encoded as in the web call) on music
	 * player playerIndex (slimPlayer.N, from 1) through the music server's command line:
	 * "PLAYERID button BUTTON", which the server echoes. 0 = failure.
	 */
	static int slimButton(int playerIndex, String button) {
		try (java.net.Socket s = new java.net.Socket()) {
			String line = java.net.URLEncoder.encode(Configuration.slimPlayers.elementAt(playerIndex - 1), "UTF-8") + " button "
					+ java.net.URLEncoder.encode(java.net.URLDecoder.decode(button, "UTF-8"), "UTF-8").replace("+", "%20");
			s.connect(Configuration.socketAddress(Configuration.slimServerAddress), 5000);
			s.setSoTimeout(5000);
			s.getOutputStream().write((line + "\n").getBytes("UTF-8"));
			if (new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "UTF-8")).readLine() != null)
				return 1;
			errorLog("Music player " + playerIndex + " " + button + " - no answer");
		} catch (Exception e) {
			errorLog("Music player " + playerIndex + " " + button + " - " + e);
		}
		return 0;
	}

	/**
	 * Sends COMMAND of remote irDevice through the IR gateway's ASCII interface (IRTrans): "ASCI",
	 * then "Asnd irDevice,command", answered "**NNNNN RESULT OK" or a RESULT ERROR line. -1 = failure.
	 */
	static int irtransCommand(String irDevice, String command) {
		try (java.net.Socket s = new java.net.Socket()) {
			s.connect(Configuration.socketAddress(Configuration.irtransAddress), 5000);
			s.setSoTimeout(5000);
			s.getOutputStream().write("ASCI".getBytes());
			s.getOutputStream().write(("Asnd " + irDevice + "," + command + "\r\n").getBytes("ISO-8859-1"));
			String r = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine();
			if ((r != null) && r.trim().endsWith("RESULT OK"))
				return 0;
			errorLog("IRTrans " + irDevice + "," + command + " - " + r);
		} catch (Exception e) {
			errorLog("IRTrans " + irDevice + "," + command + " - " + e);
		}
		return -1;
	}

	// quietLog leaves messages out (errors stay)
	public static void messageLog(String s) {
		if (!Configuration.quietLog)
			log("MSG", s);
	}

	// a message from the web UI (/x/weblog), logged while the user log is on
	static void webLog(String s) {
		if (Configuration.userLog)
			log("WEB", s);
	}

	/**
	 * {"ts":T,"log":[...]}: the last maxLines log lines written after since (milliseconds); T is the
	 * time of the last line given (since when none).
	 */
	static synchronized String xLogJSONGet(int maxLines, long since) {
		java.util.ArrayList<Object[]> l = new java.util.ArrayList<Object[]>();
		for (Object[] e : recent)
			if ((Long) e[0] > since)
				l.add(e);
		org.json.JSONArray a = new org.json.JSONArray();
		for (Object[] e : l.subList(Math.max(0, l.size() - maxLines), l.size()))
			a.put(e[1]);
		return util.asciiJSON(new org.json.JSONObject().put("ts", l.isEmpty() ? since : l.get(l.size() - 1)[0]).put("log", a));
	}

	public static void errorLog(String s) {
		log("ERR", s);
	}
}
