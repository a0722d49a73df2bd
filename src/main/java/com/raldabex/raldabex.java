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
 * then runs until an exit is requested.
 */
public class raldabex {
	// 1 Linux/Unix, 2 macOS
	static int OS = System.getProperty("os.name").toLowerCase().startsWith("mac") ? 2 : 1;
	static File TMPDIR = new File(System.getProperty("java.io.tmpdir"), "raldabex");
	static final File LOGFILE = new File("raldabex.log");
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static Writer logWriter = null;

	public static void main(String[] args) throws Exception {
		Configuration.load();
		SystemState.init();
		messageLog("raldabex starting");
		openCommPorts();
		for (int i = 0; i < Configuration.ioServers.size(); i++)
			new ioMonitor(i).start();
		while (!SystemState.exitRequest)
			Thread.sleep(200);
		messageLog("raldabex exit");
		for (int i = 0; i < Configuration.CommPortsSerial.size(); i++)
			if (Configuration.CommPortsSerial.elementAt(i) != null)
				Configuration.CommPortsSerial.elementAt(i).close();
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
		try {
			if (logWriter == null)
				logWriter = new FileWriter(LOGFILE, true);
			logWriter.write(line + "\n");
			logWriter.flush();
		} catch (IOException e) {
		}
	}

	public static void messageLog(String s) {
		log("MSG", s);
	}

	public static void errorLog(String s) {
		log("ERR", s);
	}
}
