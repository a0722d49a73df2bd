/*
 * Turns name/value commands into Modbus requests, sends them over Modbus/TCP or, when no socket
 * can be had, as RTU frames on a serial port, and publishes the decoded reply values and an error
 * status through SystemState. set parses the value keyword, calls one request method and checks
 * the returned PDU, which starts with the function code, or with that code plus 0x80 followed by
 * an exception code. Every request method tries socketGet first and falls back to commGet and
 * writeRTUPDU. Static maps keyed by server or host name hold sockets, last serial send times and
 * port indexes, and initialize fills the option sets that ioWrite and ioWriteForced consult.
 */
package com.raldabex;

import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Every member is static, so the maps and sets below are shared by all threads and all servers in
 * the process; socket and serial exchanges are serialized by locking the map, the socket or the
 * port.
 */
public class Modbus
{

/**
 * One Socket per server or host name. socketGet creates it unconnected, connects it under the
 * socket's own lock and keeps it for reuse; socketDelete closes and removes it after a failed TCP
 * exchange, so the following request builds a new connection.
 */
private static Hashtable<String, Socket> sockets = new Hashtable<String, Socket>();
/**
 * Per serial name, the System.currentTimeMillis value at which writeRTUPDU last flushed a frame.
 * commGet stores 0 on first use, meaning no frame has been sent yet, and uses the stamp to space
 * frames. A key here also makes socketGet refuse a TCP attempt for that name.
 */
private static Hashtable<String, Long> commTime = new Hashtable<String, Long>();
/**
 * Caches the CommPorts index that commGet resolved for a name, so the configuration lookups run
 * once per name and later calls go straight to CommPortsSerial.
 */
private static Hashtable<String, Integer> commPortIndex = new Hashtable<String, Integer>();

// Our ioServersOptions are a comma delimited set of keywords.
// Servers with the eventslog option enabled are stored in the HashSet logMode,
// servers with the extendednames option enabled in extendedNamesMode.
private static HashSet<String> logMode = new HashSet<String>();
/**
 * initialize only adds server ids to these two sets; an option given as false leaves the id out,
 * and nothing here removes an id that an earlier call added.
 */
private static HashSet<String> extendedNamesMode = new HashSet<String>();

/**
 * Reads options such as "eventslog, extendednames=false": each comma-separated item is split at
 * '=', a bare keyword counts as true, keyword and value are trimmed and lowercased, and
 * Boolean.parseBoolean turns any value other than "true" into false. Unknown keywords are skipped
 * without a message. A null options string throws from the split, which sits outside the try.
 */
public static void initialize (String serverid, String options)
{
	String [] sa;
	String [] sb;
	int i;
	String param;
	String value;
	String errorlabel = null;

	sa = options.split (",");
	for (i = 0; i < sa.length; i++) {
		try {
			// Cleared for each item so that a failure in this item is never reported under the
			// keyword of an earlier one.
			errorlabel = null;

			// Only the text between the first and second '=' becomes the value, so
			// "eventslog=true=x" still reads as true.
			sb = sa [i].split ("=");
			param = sb [0].trim ().toLowerCase ();
			if (sb.length == 1) {
				value = "true";
			}
			else {
				value = sb [1].trim ().toLowerCase ();
			}

			// The keyword is recorded before its value is used, so the catch can name the option
			// in its message.
			if (param.equals ("eventslog")) {
				errorlabel = param;
				if (Boolean.parseBoolean (value) == true) {
					logMode.add (serverid);
				}
			}
			else if (param.equals ("extendednames")) {
				// With extendedNames=true the get/set names get a function code suffix, to accommodate
				// the case where multiple kind of values are collected from the same ModBus device.
				errorlabel = param;
				if (Boolean.parseBoolean (value) == true) {
					extendedNamesMode.add (serverid);
				}
			}

		}
		catch (Exception e) {
			// An item that is just "=" splits into an empty array, so sb[0] throws before any
			// keyword is known and the generic message is logged; the loop then carries on with
			// the next item.
			if (errorlabel == null) {
				raldabex.errorLog ("ioMonitor - ioServersOption format error [" + serverid + "] - ignored");
			}
			else {
				raldabex.errorLog ("ioMonitor - ioServersOption format error [" + serverid + "] - " + errorlabel + "ignored");
			}
		}
	}
}

/**
 * Executes one command. name is "unit.address", so "3.100" gives unit id 3 and start address 100;
 * the lowercased value selects the operation by prefix and carries its argument. Results go to
 * keys "<serverid>.<name>", with an optional function suffix, and "<serverid>.<name>.error" gets
 * "0" on success, "null" when no reply was obtained, or the signed byte at data[1] otherwise. Any
 * exception, such as a name without a dot, ends the call with nothing written.
 */
public static void set (String serverid, String name, String value)
{
	String nameext;
	int i;
	int unitid;
	int address;
	int quantity;
	int charcount;
	byte [] data;
	byte [] buffer;
	String [] vla;
	byte [] coils;

	try {
		// Without a dot p is -1 and substring(0, -1) throws, which the outer catch absorbs.
		int p = name.indexOf ('.');
		unitid = Integer.parseInt (name.substring (0, p));
		address = Integer.parseInt (name.substring (p+1));

		// The value is lowercased once, so keywords match in any case, and bit strings and
		// $variable names reach variable() in lowercase.
		String valuelow = value.toLowerCase ();

		// Prefixes are tested in this order; "bits:" is not taken by "bit:" because its fourth
		// character is 's', and the x-suffixed write keywords are kept apart from their plain
		// forms for the same reason.
		if (valuelow.startsWith ("readcoils")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".01";
			}
			// The count starts after "readcoils" plus one separator character, so "readcoils:16"
			// yields "16"; the separator itself is not checked. A "$name" count is resolved
			// through variable().
			quantity = Integer.parseInt (variable (valuelow.substring (10)));
			// data is [function, byteCount, coil bytes...] on both the TCP and the RTU path; a
			// 0x81 first byte means an exception whose code sits in data[1].
			data = Modbus.readCoils (serverid, unitid, address, quantity);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x01) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				// Coil n (counting from 1) is bit (n-1)%8 of byte 2+(n-1)/8. With quantity 10,
				// byte 2 yields coils 1 to 8, bits 0 and 1 of byte 3 yield 9 and 10, and the break
				// stops at n = 11; any further reply bytes produce no keys.
				for (i = 2; i < data.length; i++) {
					for (int b = 0; b < 8; b++) {
						int n;
						n = (i-2) * 8 + b + 1;
						if (n > quantity) break;
						// Keys are "<serverid>.<unit>.<address>[.01].<n>", n counting from the
						// start address, each set to "1" or "0".
						ioWrite (serverid, serverid + "." + name + "." + n, (data [i] & (1 << b)) != 0 ? "1" : "0");
					}
				}
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("readdiscreteinputs")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".02";
			}
			quantity = Integer.parseInt (variable (valuelow.substring (19)));
			data = Modbus.readDiscreteInputs (serverid, unitid, address, quantity);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x02) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				for (i = 2; i < data.length; i++) {
					for (int b = 0; b < 8; b++) {
						int n;
						n = (i-2) * 8 + b + 1;
						if (n > quantity) break;
						ioWrite (serverid, serverid + "." + name + "." + n, (data [i] & (1 << b)) != 0 ? "1" : "0");
					}
				}
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("readholdingregisters")) {
			// "readholdingregisters:float:4" splits into the keyword, a type and a count of values
			// (not of registers); without a count one value is read. Without a type, vla[1] throws
			// and the outer catch drops the command.
			vla = valuelow.split ("[:]");
			quantity = (vla.length == 3) ? Integer.parseInt (vla [2]) : 1;

			// In extended-names mode each value key gets .03 placed after its register address.
			nameext = extendedNamesMode.contains (serverid) ? ".03" : "";

			// One register per value: value i is read from bytes 2+2i and 2+2i+1 and published
			// unsigned under address+i.
			if (vla [1].equals ("ushort")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, quantity);
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 2 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 2*i, 2 + 2*i+2, false);
						// BigInteger(1, bytes) reads the big-endian bytes as unsigned, so 0xFF
						// 0xFE gives 65534.
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("uint")) {
				// Two registers per value: quantity 3 at address 100 requests 6 registers and
				// publishes keys for addresses 100, 102 and 104, each from four bytes at offset
				// 2+4i.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, false);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("uintx")) {
				// The x variant passes lowWordFirst to copyOfRange, which swaps the two registers:
				// received A B C D is decoded as C D A B.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, true);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("ulong")) {
				// Four registers per value: the request asks for 4*quantity registers, key
				// addresses step by 4, and each value is built from eight bytes at 2+8i.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, false);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("ulongx")) {
				// Word order is reversed over all four registers, so received words w0 w1 w2 w3
				// are decoded as w3 w2 w1 w0.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, true);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("short")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, quantity);
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 2 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 2*i, 2 + 2*i+2, false);
						// The signed forms use BigInteger(byte[]), which reads two's complement:
						// 0xFF 0xFE gives -2 here, against 65534 for ushort.
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("int")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, false);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("intx")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, true);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("long")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, false);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("longx")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, true);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("bitshort")) {
				// Each register expands into 16 keys .1 to .16 under its address: keys 1 to 8 are
				// bits 0 to 7 of the first (high) byte received, keys 9 to 16 bits 0 to 7 of the
				// second. A register 0x8001 sets keys 8 and 9 to "1".
				data = Modbus.readHoldingRegisters (serverid, unitid, address, quantity);
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] != 0x03) || (data.length != 2 + 2 * quantity)) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
					else {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						for (int j = 0; j < 2; j++) {
							for (int b = 0; b < 8; b++) {
								ioWrite (serverid, serverid + "." + wname + "." + (j*8 + b + 1), (data [j + 2 + 2*i] & (1 << b)) != 0 ? "1" : "0");
							}
						}
					}
				}
			}
			else if (vla [1].equals ("bitint")) {
				// Two registers per value give 32 keys, taken byte by byte in received order, with
				// no register swap.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] != 0x03) || (data.length != 2 + 4 * quantity)) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
					else {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						for (int j = 0; j < 4; j++) {
							for (int b = 0; b < 8; b++) {
								ioWrite (serverid, serverid + "." + wname + "." + (j*8 + b + 1), (data [j + 2 + 4*i] & (1 << b)) != 0 ? "1" : "0");
							}
						}
					}
				}
			}
			else if (vla [1].equals ("bitlong")) {
				// Four registers per value give 64 keys, bytes again in received order.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] != 0x03) || (data.length != 2 + 8 * quantity)) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
					else {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						for (int j = 0; j < 8; j++) {
							for (int b = 0; b < 8; b++) {
								ioWrite (serverid, serverid + "." + wname + "." + (j*8 + b + 1), (data [j + 2 + 8*i] & (1 << b)) != 0 ? "1" : "0");
							}
						}
					}
				}
			}
			else if (vla [1].equals ("float")) {
				// Four bytes per value go to util.decodeFloat as received and are published
				// through Float.toString; floatx swaps the two registers first.
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, false);
						ioWrite (serverid, serverid + "." + wname, Float.toString (util.decodeFloat (buffer).floatValue ()));
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("floatx")) {
				data = Modbus.readHoldingRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x03) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, true);
						ioWrite (serverid, serverid + "." + wname, Float.toString (util.decodeFloat (buffer).floatValue ()));
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
		}
		else if (valuelow.startsWith ("readinputregisters")) {
			vla = valuelow.split ("[:]");
			quantity = (vla.length == 3) ? Integer.parseInt (vla [2]) : 1;

			nameext = extendedNamesMode.contains (serverid) ? ".04" : "";

			if (vla [1].equals ("ushort")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, quantity);
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 2 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 2*i, 2 + 2*i+2, false);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("uint")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, false);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("uintx")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, true);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("ulong")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, false);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("ulongx")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, true);
						ioWrite (serverid, serverid + "." + wname, new BigInteger (1, buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("short")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, quantity);
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 2 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 2*i, 2 + 2*i+2, false);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("int")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, false);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("intx")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, true);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("long")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, false);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("longx")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 8 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 8*i, 2 + 8*i+8, true);
						ioWrite (serverid, serverid + "." + wname, new java.math.BigInteger (buffer).toString ());
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("bitshort")) {
				// Bit expansion matches the holding-register bitshort branch, key .1 being bit 0
				// of the high byte.
				data = Modbus.readInputRegisters (serverid, unitid, address, quantity);
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] != 0x04) || (data.length != 2 + 2 * quantity)) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
					else {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						for (int j = 0; j < 2; j++) {
							for (int b = 0; b < 8; b++) {
								ioWrite (serverid, serverid + "." + wname + "." + (j*8 + b + 1), (data [j + 2 + 2*i] & (1 << b)) != 0 ? "1" : "0");
							}
						}
					}
				}
			}
			else if (vla [1].equals ("bitint")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] != 0x04) || (data.length != 2 + 4 * quantity)) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
					else {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						for (int j = 0; j < 4; j++) {
							for (int b = 0; b < 8; b++) {
								ioWrite (serverid, serverid + "." + wname + "." + (j*8 + b + 1), (data [j + 2 + 4*i] & (1 << b)) != 0 ? "1" : "0");
							}
						}
					}
				}
			}
			else if (vla [1].equals ("bitlong")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (4 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+4*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] != 0x04) || (data.length != 2 + 8 * quantity)) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
					else {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						for (int j = 0; j < 8; j++) {
							for (int b = 0; b < 8; b++) {
								ioWrite (serverid, serverid + "." + wname + "." + (j*8 + b + 1), (data [j + 2 + 8*i] & (1 << b)) != 0 ? "1" : "0");
							}
						}
					}
				}
			}
			else if (vla [1].equals ("float")) {
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, false);
						ioWrite (serverid, serverid + "." + wname, Float.toString (util.decodeFloat (buffer).floatValue ()));
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
			else if (vla [1].equals ("floatx")) {
				// As with the holding-register floatx, the two registers of each value are swapped
				// before decoding.
				data = Modbus.readInputRegisters (serverid, unitid, address, (2 * quantity));
				for (i = 0; i < quantity; i++) {
					String wname = unitid + "." + (address+2*i) + nameext;
					if (data == null) {
						ioWriteForced (serverid, serverid + "." + wname + ".error", "null");
					}
					else if ((data [0] == 0x04) && (data.length == 2 + 4 * quantity)) {
						ioWrite (serverid, serverid + "." + wname + ".error", "0");
						buffer = copyOfRange (data, 2 + 4*i, 2 + 4*i+4, true);
						ioWrite (serverid, serverid + "." + wname, Float.toString (util.decodeFloat (buffer).floatValue ()));
					}
					else {
						ioWriteForced (serverid, serverid + "." + wname + ".error", Byte.toString (data [1]));
					}
				}
			}
		}
		else if (valuelow.startsWith ("bit:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".05";
			}
			String b = variable (valuelow.substring (4));
			if ((b.equals ("1")) || (b.equals ("on")) || (b.equals ("true"))) {
				data = Modbus.writeSingleCoil (serverid, unitid, address, true);
				if (data == null) {
					ioWriteForced (serverid, serverid + "." + name + ".error", "null");
				}
				else if (data [0] == 0x05) {
					ioWrite (serverid, serverid + "." + name + ".error", "0");
					ioWrite (serverid, serverid + "." + name, (data [3] == 0) ? "0" : "1");
				}
				else {
					ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
				}
			}
			else if ((b.equals ("0")) || (b.equals ("off")) || (b.equals ("false"))) {
				data = Modbus.writeSingleCoil (serverid, unitid, address, false);
				if (data == null) {
					ioWriteForced (serverid, serverid + "." + name + ".error", "null");
				}
				else if (data [0] == 0x05) {
					ioWrite (serverid, serverid + "." + name + ".error", "0");
					ioWrite (serverid, serverid + "." + name, (data [3] == 0) ? "0" : "1");
				}
				else {
					ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
				}
			}
		}
		else if (valuelow.startsWith ("bits:")) {
			// Writes several coils from a string of 0 and 1 characters starting at the address,
			// for example "bits:1011".
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".15";
			}
			// Trimmed after variable resolution, so spaces around a variable's value are dropped
			// too.
			String b = variable (valuelow.substring (5)).trim ();
			charcount = b.length ();
			// One byte per started group of eight characters: 9 characters give ceil(1.125) = 2
			// bytes.
			coils = new byte [(int)(Math.ceil (charcount/8.0))];
			for (i = 0; i < coils.length; i++) {
				for (int j = 0; j < 8; j++) {
					// Character k becomes bit k%8 of byte k/8, so "1011" packs to 0x0D (bits 0, 2
					// and 3) with charcount 4.
					if ((8*i + j) >= charcount) break;
					switch (b.charAt (8*i + j)) {
						case '0' :
							break;
						case '1' :
							coils [i] |= (1 << j);
							break;
						default :
							// Any character other than '0' or '1' abandons the whole command
							// before anything is sent or published.
							return;
					}
				}
			}
			// An empty string gives charcount 0, which writeMultipleCoils turns into null, so the
			// error key becomes "null".
			data = Modbus.writeMultipleCoils (serverid, unitid, address, charcount, coils);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x0f) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				// The published value is the string that was sent, since a 0x0f reply only echoes
				// address and count.
				ioWrite (serverid, serverid + "." + name, b);
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("ushort:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".06";
			}
			// util.encodeInteger is asked for 2 bytes, the only size writeSingleRegister accepts;
			// a result of any other length makes that call return null and the error key read
			// "null".
			buffer = util.encodeInteger (variable (valuelow.substring (7)), 2);
			data = Modbus.writeSingleRegister (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x06) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				// A 0x06 reply echoes address then value, so bytes 3 and 4 are the register value
				// the device confirmed; it is decoded with decodeInteger(..., false), while the
				// short: branch passes true.
				buffer = copyOfRange (data, 3, 3+2, false);
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (buffer, false).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("uint:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			// Two registers go out through writeMultipleRegisters; the 0x10 reply carries only
			// address and register count, so the published value is decoded from the bytes that
			// were sent.
			buffer = util.encodeInteger (variable (valuelow.substring (5)), 4);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (buffer, false).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("uintx:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			// encoded keeps the order used for publishing, while buffer holds the register-swapped
			// copy that goes on the wire: encoded A B C D is sent as C D A B.
			byte [] encoded = util.encodeInteger (variable (valuelow.substring (6)), 4);
			buffer = copyOfRange (encoded, 0, 4, true);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (encoded, false).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("ulong:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			// Eight bytes become four registers; ulongx below reverses all four registers before
			// sending.
			buffer = util.encodeInteger (variable (valuelow.substring (6)), 8);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (buffer, false).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("ulongx:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			byte [] encoded = util.encodeInteger (variable (valuelow.substring (7)), 8);
			buffer = copyOfRange (encoded, 0, 8, true);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (encoded, false).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("short:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".06";
			}
			buffer = util.encodeInteger (variable (valuelow.substring (6)), 2);
			data = Modbus.writeSingleRegister (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x06) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				buffer = copyOfRange (data, 3, 3+2, false);
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (buffer, true).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("int:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			buffer = util.encodeInteger (variable (valuelow.substring (4)), 4);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (buffer, true).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("intx:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			byte [] encoded = util.encodeInteger (variable (valuelow.substring (5)), 4);
			buffer = copyOfRange (encoded, 0, 4, true);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (encoded, true).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("long:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			buffer = util.encodeInteger (variable (valuelow.substring (5)), 8);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (buffer, true).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("longx:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			byte [] encoded = util.encodeInteger (variable (valuelow.substring (6)), 8);
			buffer = copyOfRange (encoded, 0, 8, true);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, util.decodeInteger (encoded, true).toString ());
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("float:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			// The bytes from util.encodeFloat go out as registers and the published value is
			// decoded back from those same bytes, so it reflects what was sent.
			buffer = util.encodeFloat (variable (valuelow.substring (6)));
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, Float.toString (util.decodeFloat (buffer).floatValue ()));
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
		else if (valuelow.startsWith ("floatx:")) {
			if (extendedNamesMode.contains (serverid)) {
				name = name + ".16";
			}
			// Only the wire copy is swapped; the published float is decoded from the unswapped
			// encoding.
			byte [] encoded = util.encodeFloat (variable (valuelow.substring (7)));
			buffer = copyOfRange (encoded, 0, 4, true);
			data = Modbus.writeMultipleRegisters (serverid, unitid, address, buffer);
			if (data == null) {
				ioWriteForced (serverid, serverid + "." + name + ".error", "null");
			}
			else if (data [0] == 0x10) {
				ioWrite (serverid, serverid + "." + name + ".error", "0");
				ioWrite (serverid, serverid + "." + name, Float.toString (util.decodeFloat (encoded).floatValue ()));
			}
			else {
				ioWriteForced (serverid, serverid + "." + name + ".error", Byte.toString (data [1]));
			}
		}
	}
	catch (Exception e) {
	}
}

/**
 * Sends function 0x01 for quantity coils from address. Over TCP the frame is a 7-byte MBAP header
 * with transaction and protocol id 0 and length 6, then unit, function, address and quantity
 * big-endian: unit 1, address 16, quantity 10 gives 00 00 00 00 00 06 01 01 00 10 00 0A. Returns
 * [0x01, byteCount, bytes...], [0x81, code], or null when no port or socket is found, the unit
 * differs or an I/O error occurs.
 */
public static byte [] readCoils (String name, int unit, int address, int quantity)
{
	byte [] header;
	int i, bytecount;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		// The serial request is the bare PDU with the unit id in front; writeRTUPDU appends the
		// CRC and returns the reply without the unit id, matching the TCP result layout.
		byte [] request = {
			(byte)(unit & 0xff),
			0x01,
			(byte)((address >>> 8)),
			(byte)(address & 0xff),
			(byte)((quantity >>> 8)),
			(byte)(quantity & 0xff)
		};
		return (writeRTUPDU (name, port, request));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		// The socket is shared by every caller for this name; holding its lock from sending
		// through reading keeps requests and replies of different threads from interleaving.
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());

			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0); out.write (0); out.write (6);
			out.write (unit);
			out.write (0x01);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (quantity >>> 8);
			out.write (quantity & 0xff);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			// The first 8 bytes cover the 7-byte MBAP header and the function code, so header[6]
			// is the unit id and header[7] the function or exception code.
			in.read (header);
			// A reply for another unit returns null but leaves the socket open.
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x01) {
				pdu.write (0x01);
				// The byte count comes next, then that many data bytes, copied into pdu after the
				// function code.
				bytecount = in.read ();
				pdu.write (bytecount);
				for (i = 0; i < bytecount; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x81) {
				pdu.write (0x81);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				// Any other function code returns null and keeps the socket.
				return (null);
			}
		}
	}
	catch (Exception e) {
		// Any I/O error, including the 6-second read timeout set in socketGet, closes and forgets
		// the socket, so the next request reconnects.
		socketDelete (name);
		return (null);
	}
}

/**
 * Same flow as readCoils, using function 0x02 and exception code 0x82.
 */
public static byte [] readDiscreteInputs (String name, int unit, int address, int quantity)
{
	byte [] header;
	int i;
	int bytecount;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		byte [] request = {
			(byte)(unit & 0xff),
			0x02,
			(byte)((address >>> 8)),
			(byte)(address & 0xff),
			(byte)((quantity >>> 8)),
			(byte)(quantity & 0xff)
		};
		return (writeRTUPDU (name, port, request));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());

			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0); out.write (0); out.write (6);
			out.write (unit);
			out.write (0x02);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (quantity >>> 8);
			out.write (quantity & 0xff);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x02) {
				pdu.write (0x02);
				bytecount = in.read ();
				pdu.write (bytecount);
				for (i = 0; i < bytecount; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x82) {
				pdu.write (0x82);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x03. The register count is sent as a zero high byte followed by the low 8 bits of
 * quantity (the TCP path's write(int) keeps only those bits as well), so counts range over 0..255;
 * quantity 4 for one ulong goes out as 00 04.
 */
public static byte [] readHoldingRegisters (String name, int unit, int address, int quantity)
{
	byte [] header;
	int i;
	int bytecount;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		byte [] request = {
			(byte)(unit & 0xff),
			0x03,
			(byte)((address >>> 8)),
			(byte)(address & 0xff),
			0x00,
			(byte)(quantity & 0xff)
		};
		return (writeRTUPDU (name, port, request));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());

			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0); out.write (0); out.write (6);
			out.write (unit);
			out.write (0x03);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (0);
			out.write (quantity);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			// The returned array is [0x03, byteCount, register bytes...], which set checks against
			// 2 + 2 bytes per register.
			if (header [7] == (byte)0x03) {
				pdu.write (0x03);
				bytecount = in.read ();
				pdu.write (bytecount);
				for (i = 0; i < bytecount; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x83) {
				pdu.write (0x83);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Input-register counterpart of readHoldingRegisters, with function 0x04, exception 0x84 and the
 * same one-byte count.
 */
public static byte [] readInputRegisters (String name, int unit, int address, int quantity)
{
	byte [] header;
	int i;
	int bytecount;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		byte [] request = {
			(byte)(unit & 0xff),
			0x04,
			(byte)((address >>> 8)),
			(byte)(address & 0xff),
			0x00,
			(byte)(quantity & 0xff)
		};
		return (writeRTUPDU (name, port, request));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0); out.write (0); out.write (6);
			out.write (unit);
			out.write (0x04);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (0);
			out.write (quantity);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x04) {
				pdu.write (0x04);
				bytecount = in.read ();
				pdu.write (bytecount);
				for (i = 0; i < bytecount; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x84) {
				pdu.write (0x84);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x05: the value field is FF 00 for true and 00 00 for false. A normal reply is [0x05]
 * plus the four echoed bytes of address and value.
 */
public static byte [] writeSingleCoil (String name, int unit, int address, boolean value)
{
	byte [] header;
	int i;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		byte [] request = {
			(byte)(unit & 0xff),
			0x05,
			(byte)((address >>> 8)),
			(byte)(address & 0xff),
			(value ? (byte)(0xff) : (byte)0),
			0
		};
		return (writeRTUPDU (name, port, request));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0); out.write (0); out.write (6);
			out.write (unit);
			out.write (0x05);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (value ? (byte)(0xff) : (byte)0);
			out.write ((byte)0);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x05) {
				pdu.write (0x05);
				for (i = 0; i < 4; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x85) {
				pdu.write (0x85);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x06 with exactly two value bytes in big-endian order; a null or differently sized
 * array returns null without any I/O.
 */
public static byte [] writeSingleRegister (String name, int unit, int address, byte [] bytes)
{
	byte [] header;
	int i;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	if (bytes == null) return (null);
	if (bytes.length != 2) return (null);

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		try {
			out = new ByteArrayOutputStream ();
			out.write (unit);
			out.write (0x06);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (bytes);
		} catch (Exception e) {
			return (null);
		}
		return (writeRTUPDU (name, port, out.toByteArray ()));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0); out.write (0); out.write (6);
			out.write (unit);
			out.write (0x06);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (bytes);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			// The reply echoes address and value, four bytes after the function code.
			if (header [7] == (byte)0x06) {
				pdu.write (0x06);
				for (i = 0; i < 4; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x86) {
				pdu.write (0x86);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x0f. coils must lie in 1..0x07b0 (1968) and fit into bytes at eight per byte, or the
 * call returns null before any I/O.
 */
public static byte [] writeMultipleCoils (String name, int unit, int address, int coils, byte [] bytes)
{
	byte [] header;
	int i;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	if (bytes == null) return (null);
	if ((coils < 1) || (coils > 0x07b0)) return (null);
	if (coils > (bytes.length * 8)) return (null);

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		try {
			out = new ByteArrayOutputStream ();
			out.write (unit);
			out.write (0x0f);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (coils >>> 8);
			out.write (coils & 0xff);
			out.write (bytes.length & 0xff);
			out.write (bytes);
		} catch (Exception e) {
			return (null);
		}
		return (writeRTUPDU (name, port, out.toByteArray ()));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0);
			out.write (0);
			// The MBAP length counts unit, function, address, quantity and byte-count fields (7
			// bytes) plus the data, so one byte of coils gives 8; only the low byte is written,
			// after a zero high byte.
			out.write ((bytes.length + 7) & 0xff);
			out.write (unit);
			out.write (0x0f);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (coils >>> 8);
			out.write (coils & 0xff);
			out.write (bytes.length & 0xff);
			out.write (bytes);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x0f) {
				pdu.write (0x0f);
				for (i = 0; i < 4; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x8f) {
				pdu.write (0x8f);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x10. bytes must have a non-zero even length; the register count is bytes.length/2, so
 * a 4-byte float goes out as 2 registers with byte count 4.
 */
public static byte [] writeMultipleRegisters (String name, int unit, int address, byte [] bytes)
{
	byte [] header;
	int i;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	if (bytes == null) return (null);
	if ((bytes.length%2) != 0) return (null);
	if (bytes.length < 2) return (null);

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		try {
			out = new ByteArrayOutputStream ();
			out.write (unit);
			out.write (0x10);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (0);
			out.write ((bytes.length/2) & 0xff);
			out.write (bytes.length & 0xff);
			out.write (bytes);
		} catch (Exception e) {
			return (null);
		}
		return (writeRTUPDU (name, port, out.toByteArray ()));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0);
			out.write (0);
			// The MBAP length is 7 fixed bytes plus the data, 11 for that 4-byte example.
			out.write ((bytes.length + 7) & 0xff);
			out.write (unit);
			out.write (0x10);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (0);
			out.write ((bytes.length/2) & 0xff);
			out.write (bytes.length & 0xff);
			out.write (bytes);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x10) {
				pdu.write (0x10);
				// A normal reply echoes start address and register count, four bytes.
				for (i = 0; i < 4; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x90) {
				pdu.write (0x90);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x16 on one register: mask and bytes must be two bytes each and are sent in that order
 * after the address.
 */
public static byte [] writeMaskRegister (String name, int unit, int address, byte [] mask, byte [] bytes)
{
	byte [] header;
	int i;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	if (mask == null) return (null);
	if (mask.length != 2) return (null);
	if (bytes.length != 2) return (null);

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		byte [] request = {
			(byte)(unit & 0xff),
			0x16,
			(byte)((address >>> 8)),
			(byte)(address & 0xff),
			mask [0],
			mask [1],
			bytes [0],
			bytes [1]
		};
		return (writeRTUPDU (name, port, request));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0);
			out.write (0);
			// MBAP length 8: unit, function, two address bytes and the four field bytes.
			out.write (8);
			out.write (unit);
			out.write (0x16);
			out.write (address >>> 8);
			out.write (address & 0xff);
			out.write (mask [0]);
			out.write (mask [1]);
			out.write (bytes [0]);
			out.write (bytes [1]);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x16) {
				pdu.write (0x16);
				// The reply echoes the address and both 2-byte fields, six bytes.
				for (i = 0; i < 6; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x96) {
				pdu.write (0x96);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

/**
 * Function 0x17: writes bytes to writeAddress and reads readQuantity registers from readAddress in
 * one request; the read count is one byte after a zero, as in readHoldingRegisters.
 */
public static byte [] readWriteMultipleRegisters (String name, int unit, int readAddress, int readQuantity, int writeAddress, byte [] bytes)
{
	byte [] header;
	int i, bytecount;
	ByteArrayOutputStream out;
	ByteArrayOutputStream pdu;
	BufferedInputStream in;

	if (bytes == null) return (null);
	if ((bytes.length%2) != 0) return (null);
	if (bytes.length < 2) return (null);

	Socket sock = socketGet (name);
	if (sock == null) {
		// If we could not connect as a ModBus/TCP server, try RTU/UART transactions
		SerialPort port = commGet (name);
		if (port == null) return (null);
		try {
			out = new ByteArrayOutputStream ();
			out.write (unit);
			out.write (0x17);
			out.write (readAddress >>> 8);
			out.write (readAddress & 0xff);
			out.write (0x00);
			out.write (readQuantity & 0xff);
			out.write (writeAddress >>> 8);
			out.write (writeAddress & 0xff);
			out.write (0x00);
			out.write ((bytes.length/2) & 0xff);
			out.write (bytes.length & 0xff);
			out.write (bytes);
		} catch (Exception e) {
			return (null);
		}
		return (writeRTUPDU (name, port, out.toByteArray ()));
	}

	header = new byte [8];
	pdu = new ByteArrayOutputStream ();

	try {
		synchronized (sock) {
			in = new BufferedInputStream (sock.getInputStream ());
			out = new ByteArrayOutputStream ();
			out.write (0); out.write (0); out.write (0); out.write (0);
			out.write (0);
			// The MBAP length is 11 fixed bytes (unit, function, read address and count, write
			// address and count, byte count) plus the data.
			out.write ((bytes.length + 11) & 0xff);
			out.write (unit);
			out.write (0x17);
			out.write (readAddress >>> 8);
			out.write (readAddress & 0xff);
			out.write (0x00);
			out.write (readQuantity & 0xff);
			out.write (writeAddress >>> 8);
			out.write (writeAddress & 0xff);
			out.write (0x00);
			out.write ((bytes.length/2) & 0xff);
			out.write (bytes.length & 0xff);
			out.write (bytes);
			out.writeTo (sock.getOutputStream ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", out);
			}

			in.read (header);
			if (header [6] != (byte)unit) return (null);
			if (header [7] == (byte)0x17) {
				pdu.write (0x17);
				// The reply has the read layout: a byte count, then the bytes of the registers
				// read.
				bytecount = in.read ();
				pdu.write (bytecount);
				for (i = 0; i < bytecount; i++) {
					pdu.write (in.read ());
				}
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else if (header [7] == (byte)0x97) {
				pdu.write (0x97);
				pdu.write (in.read ());
				if (Configuration.verboseLog) {
					log (name, "READ", pdu);
				}
				return (pdu.toByteArray ());
			}
			else {
				return (null);
			}
		}
	}
	catch (Exception e) {
		socketDelete (name);
		return (null);
	}
}

// Returns the connected Modbus/TCP socket for the given name, or null.
// Names that are in use as serial ports never get a socket.
// A configured server of type -3 connects to its configured TCP address; any other
// configured server gets no socket. Names that are not configured servers are used
// as the host name, on port 502.
private static Socket socketGet (String name)
{
	Socket sock = null;
	Integer serverindex = null;

	try {

		// The map lock covers only lookup and creation; connecting happens under the socket's own
		// lock, so a slow connect to one host does not stall lookups for other names.
		synchronized (sockets) {
			sock = sockets.get (name);
			if (sock == null) {
				// If the name has a comm time, it's in use as a serial port so we don't ever
				// try.
				if (commTime.containsKey (name) == true)
					{ return (null); }

				// If the name is in the comm ports list, it's in use as a serial port so we don't ever
				// try.
				if (Configuration.CommPorts.contains (name) == true)
					{ return (null); }

				// A configured server of type -3 with a comm port is reached over serial.
				int ioidx = Configuration.ioServers.indexOf (name);
				if (ioidx != -1) {
					if ((Configuration.ioServersType.elementAt (ioidx) == -3) &&
						(Configuration.ioServersComm.elementAt (ioidx) != null)) {
						return (null);
					}
				}
				// The new unconnected socket is stored before connecting, so concurrent callers
				// share it and wait on its lock.
				sock = new Socket ();
				sockets.put (name, sock);
			}
		}

		synchronized (sock) {
			// An already connected socket is reused as is; isConnected stays true after the peer
			// goes away, so a dead link shows up only as an I/O error in the request methods.
			if (sock.isConnected () == true) { return (sock); }

			// Configured servers are found by index; names missing from ioServersIndex fall
			// through to a direct connection to the name as a host on the standard Modbus/TCP port
			// 502.
			serverindex = Configuration.ioServersIndex.get (name);
			if (serverindex != null) {
				if (Configuration.ioServersType.elementAt (serverindex) == -3) {
					// The socket is also recorded in SystemState.ioServersSocket at this server's
					// index.
					SystemState.ioServersSocket [serverindex] = sock;
					// Connecting waits up to 3000 ms; reads then time out after 6000 ms, which
					// surfaces as an exception in the request methods.
					sock.connect (Configuration.ioServersTCPAddress.elementAt (serverindex), 3000);
					sock.setSoTimeout (6000);
					return (sock);
				}
				else {
					// Configured servers of any other type get no TCP connection; commGet also
					// returns null for them, so their requests yield null.
					sockets.remove (name);
					return (null);
				}
			}

			// Not a configured server: make the connection using the name we were given.
			sock.connect (new InetSocketAddress (name, 502), 3000);
			sock.setSoTimeout (6000);
			return (sock);
		}
	}
	catch (Exception e) {
		// A failed Socket.connect closes the socket, so it is dropped here and the next call
		// starts with a fresh one.
		sockets.remove (name);
		return (null);
	}
}

/**
 * Closes and forgets the cached socket for name under the map lock, so socketGet cannot take it
 * from the map during removal. Close errors are ignored.
 */
private static void socketDelete (String name)
{
	try {
		synchronized (sockets) {
			Socket sock = sockets.get (name);
			if (sock != null) {
				sock.close ();
				sockets.remove (name);
			}
		}
	}
	catch (Exception e) {
	}
}

/**
 * Resolves name to a serial port: a configured server must be of type -3 and name a comm port,
 * whose index in CommPorts is used, while any other name is looked up in CommPorts directly. The
 * index is cached, then the port is returned after waiting out the inter-frame gap since the last
 * frame sent for this name.
 */
private static SerialPort commGet (String name)
{
try {
	Integer commidx = commPortIndex.get (name);
	if (commidx == null) {
		int ioidx = Configuration.ioServers.indexOf (name);
		if (ioidx != -1) {
			if (Configuration.ioServersType.elementAt (ioidx) != -3) return (null);
			String commname = Configuration.ioServersComm.elementAt (ioidx);
			if (commname == null) return (null);
			commidx = Configuration.CommPorts.indexOf (commname);
			if (commidx == null) return (null);
		}
		else {
			commidx = Configuration.CommPorts.indexOf (name);
			if (commidx == null) return (null);
		}
		commPortIndex.put (name, commidx);
	}
	// An unknown name gives index -1; elementAt then throws and the catch returns null.
	SerialPort port = Configuration.CommPortsSerial.elementAt (commidx);
	if (port == null) return (null);

	// The commTime lock is released before the port lock is taken.
	Long commtime;
	// Reading and seeding commTime happen under its lock, so of two first callers only one sees
	// null.
	synchronized (commTime) {
		commtime = commTime.get (name);
		if (commtime == null) {
			// First use of this port: no frame has been sent yet, so no wait is needed.
			commTime.put (name, 0L);
			return (port);
		}
	}
	synchronized (port) {
		// A 0 stamp means the port was handed out but writeRTUPDU has not yet sent a frame, so
		// there is nothing to wait for.
		if (commtime == 0L) {
			return (port);
		}

		// Wait until about four character times (44 bits) have passed since the
		// last frame was sent. Above 19200 baud just wait 2ms.
		int baudrate = port.getBaudRate ();
		// At 9600 baud the gap is ceil(44000/9600) = 5 ms and at 19200 it is 3 ms. The next line
		// subtracts the time already elapsed: last frame at t and now t+1 leaves 4 ms to sleep,
		// and a result of zero or less means the gap has passed.
		long frameinterval = (baudrate > 19200) ? 2L : (long)Math.ceil (44000.0/baudrate);
		frameinterval = (frameinterval - System.currentTimeMillis ()) + commtime;

		if (frameinterval > 0) {
			// The sleep runs while holding the port lock, so other threads waiting for this port
			// wait with it.
			Thread.sleep (frameinterval);
		}
	}
	return (port);
}
catch (Exception e) {
	return (null);
}
}

/**
 * Publishes a value through SystemState, using the logging variant only for servers given
 * eventslog in initialize.
 */
private static void ioWrite (String serverid, String name, String value)
{
	if (logMode.contains (serverid)) {
		SystemState.ioWrite (name, value);
	}
	else {
		SystemState.ioWriteNoLog (name, value);
	}
}

/**
 * Same selection for the forced variants, which set uses for error keys whenever a result is not a
 * success.
 */
private static void ioWriteForced (String serverid, String name, String value)
{
	if (logMode.contains (serverid)) {
		SystemState.ioWriteForced (name, value);
	}
	else {
		SystemState.ioWriteForcedNoLog (name, value);
	}
}

/**
 * Formats the bytes as two-digit hex separated by spaces, so 1 and 10 become "01 0A "; the whole
 * line, server name included, is uppercased before it goes to the message log.
 */
private static void log (String serverName, String header, ByteArrayOutputStream data)
{
	int i;

	byte [] b = data.toByteArray ();
	StringBuffer sb = new StringBuffer ();
	sb.append ("MODBUS "); sb.append (header); sb.append (" ["); sb.append (serverName); sb.append ("] - ");
	for (i = 0; i < b.length; i++) {
		String s = Integer.toHexString (b [i]&0xff);
		if (s.length () == 1) sb.append ('0');
		sb.append (s);
		sb.append (' ');
	}
	raldabex.messageLog (sb.toString ().toUpperCase ());
}

/**
 * byte[] overload of the same format, used by writeRTUPDU for its raw request and reply.
 */
private static void log (String serverName, String header, byte [] data)
{
	int i;

	StringBuffer sb = new StringBuffer ();
	sb.append ("MODBUS "); sb.append (header); sb.append (" ["); sb.append (serverName); sb.append ("] - ");
	for (i = 0; i < data.length; i++) {
		String s = Integer.toHexString (data [i]&0xff);
		if (s.length () == 1) sb.append ('0');
		sb.append (s);
		sb.append (' ');
	}
	raldabex.messageLog (sb.toString ().toUpperCase ());
}

/**
 * Resolves "$name" through SystemState.varGet, giving "" when unset, and returns other text
 * unchanged. Callers pass lowercased text, so variables are looked up by lowercase names. If
 * varGet throws, the "$name" text itself is returned.
 */
private static String variable (String data)
{
	try {
		if (data.startsWith ("$") == false) {
			return (data);
		}
		String v = SystemState.varGet (data);
		return ((v == null) ? "" : v);
	}
	catch (Exception e) {
		return (data);
	}
}

// Sends a PDU over the serial port as an RTU frame and reads the reply.
// Returns the reply PDU without the unit id, or null on timeout, bad length or bad CRC.
private static byte[] writeRTUPDU (String name, SerialPort port, byte[] pdu) {
	byte[] crc;

	try {
		crc = crc (pdu);
		// Everything from draining and sending to reading and checking the reply runs under the
		// port lock, so exchanges on one port do not interleave.
		synchronized (port) {
			BufferedOutputStream out = new BufferedOutputStream (port.getOutputStream ());
			InputStream in = port.getInputStream ();
			// Discard late arrivals.
			while (in.available () > 0) { in.read (); }
			// On the wire the frame is the PDU followed by its CRC, low byte first.
			out.write (pdu);
			out.write (crc);
			out.flush ();

			// Stamped after the flush, so commGet measures its inter-frame gap from the end of
			// this request.
			commTime.put (name, System.currentTimeMillis ());
			if (Configuration.verboseLog) {
				log (name, "WRITE", pdu);
			}

			// The reply must start with the request's unit id; otherwise the rest is drained and
			// null returned. When read gave -1 no byte came, so there is nothing to drain.
			int unit = in.read ();
			if ((byte)(unit&0xff) != pdu [0]) {
				if (unit != -1) {
					blockingSkip (in);
				}
				return (null);
			}
			int function = in.read ();
			byte[] rpdu;
			// The function code decides how many bytes follow: reads (0x01 to 0x04 and 0x17) carry
			// a byte count and that many bytes, single and multiple writes echo four bytes, 0x16
			// echoes six, and an exception code (function plus 0x80) carries one byte. Unknown
			// codes drain and return null.
			switch (function) {
				case 0x01:
				case 0x02:
				case 0x03:
				case 0x04:
				case 0x17: {
					int bytecount = in.read ();
					if (bytecount == -1) {
						blockingSkip (in);
						return (null);
					}
					// rpdu keeps the unit id so the CRC below covers the same bytes the device
					// covered; a reply 01 03 04 00 0A 00 14 plus CRC is stored whole here.
					rpdu = new byte [3 + bytecount];
					rpdu [0] = (byte)(unit & 0xff);
					rpdu [1] = (byte)(function & 0xff);
					rpdu [2] = (byte)(bytecount & 0xff);
					int n = blockingRead (in, rpdu, 3, bytecount);
					if (n != bytecount) {
						blockingSkip (in);
						return (null);
					}
					break;
				}

				case 0x05:
				case 0x06:
				case 0x0f:
				case 0x10: {
					rpdu = new byte [6];
					rpdu [0] = (byte)(unit & 0xff);
					rpdu [1] = (byte)(function & 0xff);
					int n = blockingRead (in, rpdu, 2, 4);
					if (n != 4) {
						blockingSkip (in);
						return (null);
					}
					break;
				}

				case 0x16: {
					rpdu = new byte [8];
					rpdu [0] = (byte)(unit & 0xff);
					rpdu [1] = (byte)(function & 0xff);
					int n = blockingRead (in, rpdu, 2, 6);
					if (n != 6) {
						blockingSkip (in);
						return (null);
					}
					break;
				}

				case 0x81:case 0x82:case 0x83:case 0x84:case 0x85:case 0x86:
				case 0x8f:case 0x90:case 0x96:case 0x97: {
					int error = in.read ();
					if (error == -1) {
						blockingSkip (in);
						return (null);
					}
					rpdu = new byte [3];
					rpdu [0] = (byte)(unit & 0xff);
					rpdu [1] = (byte)(function & 0xff);
					rpdu [2] = (byte)(error & 0xff);
					break;
				}

				default: {
					blockingSkip (in);
					return (null);
				}
			}
			// The two trailing CRC bytes are compared with crc(rpdu) byte by byte, low byte first
			// as sent.
			byte[] rcrc = new byte [2];
			int n = blockingRead (in, rcrc, 0, 2);
			if (n != 2) {
				blockingSkip (in);
				return (null);
			}

			crc = crc (rpdu);

			if ((crc [0] != rcrc [0]) || (crc [1] != rcrc [1])) {
				blockingSkip (in);
				return (null);
			}

			// Strip the unit ID from the PDU before returning it.
			rpdu = Arrays.copyOfRange (rpdu, 1, rpdu.length);

			if (Configuration.verboseLog) {
				log (name, "READ", rpdu);
			}
			// For the example above this returns 03 04 00 0A 00 14, the same layout the TCP path
			// builds.
			return (rpdu);
		}
	}
	catch (Exception e) {
		return (null);
	}
}

// Read up to len bytes from the incoming serial data stream and return how many were read.
private static int blockingRead (InputStream in, byte[]b, int off, int len) {
	// Bytes go into b starting at off, one read at a time; an exception ends the loop like -1
	// does, and the count so far is returned so callers can compare it with len.
	int n = 0;
	try {
		for (n = 0; n < len; n++) {
			int r = in.read ();
			if (r == -1) {
				return (n);
			}
			b [off + n] = (byte)(r&0xff);
		}
		return (n);
	}
	catch (Exception e) {
		;
	}
	return (n);
}

// Skip serial data until the end of the stream or an error, returning the count skipped.
private static int blockingSkip (InputStream in) {
	// writeRTUPDU calls this after any malformed reply, so leftover bytes of that reply are
	// consumed rather than read as the start of the next one.
	int n = 0;
	try {
		while (in.read () != -1) {
			n++;
		}
		return (n);
	}
	catch (Exception e) {
		;
	}
	return (n);
}

// Modbus RTU CRC-16, computed over the whole frame up to the data payload;
// returns the low byte first, as it is sent at the end of the frame.
private static byte [] crc (byte [] data)
{
	// Both CRC bytes start at 0xFF; for each byte the index is low ^ byte, the new low byte is
	// high ^ CRCHI[index] and the new high byte is CRCLO[index]. The result is [low, high], and
	// the casts narrow the short table entries to bytes.
	byte crchi = (byte)0xff;
	byte crclo = (byte)0xff;
	byte [] ret = new byte [2];

	for (int i = 0; i < data.length; i++) {
		int crcindex = (crclo ^ data [i])&0xff;
		crclo = (byte)(crchi ^ CRCHI [crcindex]);
		crchi = (byte)CRCLO [crcindex];
	}

	ret [0] = crclo;
	ret [1] = crchi;
	return (ret);
}

/**
 * With lowWordFirst the 16-bit words in [from, to) come out in reverse order while each word keeps
 * its byte order: A B C D becomes C D A B, and eight bytes w0..w3 become w3..w0. Otherwise it is a
 * plain copy. set uses it both to decode received registers and to reorder values before sending.
 */
private static byte [] copyOfRange (byte [] original, int from, int to, boolean lowWordFirst)
{
	if (lowWordFirst) {
		byte [] ba = new byte [to-from];
		int i, last;
		// Offset of the last 16-bit word in the range.
		last = ba.length - 2;
		for (i = 0; i < ba.length; i += 2) {
			// Result word i/2 comes from source word (last - i)/2; for 4 bytes last is 2, so i = 0
			// copies source bytes 2 and 3 and i = 2 copies bytes 0 and 1.
			ba [i] = original [from + last - i];
			ba [i + 1] = original [from + last - i + 1];
		}
		return (ba);
	}
	else {
		// Plain Arrays.copyOfRange, keeping the received big-endian order.
		return (Arrays.copyOfRange (original, from, to));
	}
}


/**
 * 256-entry lookup table indexed by (low ^ data byte) & 0xff; crc XORs its entry with the running
 * high byte to form the new low byte.
 */
private static final short [] CRCHI =
{
0x00, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,

0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,

0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,

0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0, 0xc1, 0x81, 0x40, 0x01, 0xc0, 0x80, 0x41,
0x01, 0xc0, 0x80, 0x41, 0, 0xc1, 0x81, 0x40
};


/**
 * 256-entry companion table; crc takes its entry at the same index as the new high byte.
 */
private static final short [] CRCLO =
{
0x00, 0xc0, 0xc1, 0x01, 0xc3, 0x03, 0x02, 0xc2, 0xc6, 0x06, 0x07, 0xc7, 0x05, 0xc5, 0xc4, 0x04,
0xcc, 0x0c, 0x0d, 0xcd, 0x0f, 0xcf, 0xce, 0x0e, 0x0a, 0xca, 0xcb, 0x0b, 0xc9, 0x09, 0x08, 0xc8,
0xd8, 0x18, 0x19, 0xd9, 0x1b, 0xdb, 0xda, 0x1a, 0x1e, 0xde, 0xdf, 0x1f, 0xdd, 0x1d, 0x1c, 0xdc,
0x14, 0xd4, 0xd5, 0x15, 0xd7, 0x17, 0x16, 0xd6, 0xd2, 0x12, 0x13, 0xd3, 0x11, 0xd1, 0xd0, 0x10,
0xf0, 0x30, 0x31, 0xf1, 0x33, 0xf3, 0xf2, 0x32, 0x36, 0xf6, 0xf7, 0x37, 0xf5, 0x35, 0x34, 0xf4,
0x3c, 0xfc, 0xfd, 0x3d, 0xff, 0x3f, 0x3e, 0xfe, 0xfa, 0x3a, 0x3b, 0xfb, 0x39, 0xf9, 0xf8, 0x38,
0x28, 0xe8, 0xe9, 0x29, 0xeb, 0x2b, 0x2a, 0xea, 0xee, 0x2e, 0x2f, 0xef, 0x2d, 0xed, 0xec, 0x2c,
0xe4, 0x24, 0x25, 0xe5, 0x27, 0xe7, 0xe6, 0x26, 0x22, 0xe2, 0xe3, 0x23, 0xe1, 0x21, 0x20, 0xe0,
0xa0, 0x60, 0x61, 0xa1, 0x63, 0xa3, 0xa2, 0x62, 0x66, 0xa6, 0xa7, 0x67, 0xa5, 0x65, 0x64, 0xa4,
0x6c, 0xac, 0xad, 0x6d, 0xaf, 0x6f, 0x6e, 0xae, 0xaa, 0x6a, 0x6b, 0xab, 0x69, 0xa9, 0xa8, 0x68,
0x78, 0xb8, 0xb9, 0x79, 0xbb, 0x7b, 0x7a, 0xba, 0xbe, 0x7e, 0x7f, 0xbf, 0x7d, 0xbd, 0xbc, 0x7c,
0xb4, 0x74, 0x75, 0xb5, 0x77, 0xb7, 0xb6, 0x76, 0x72, 0xb2, 0xb3, 0x73, 0xb1, 0x71, 0x70, 0xb0,
0x50, 0x90, 0x91, 0x51, 0x93, 0x53, 0x52, 0x92, 0x96, 0x56, 0x57, 0x97, 0x55, 0x95, 0x94, 0x54,
0x9c, 0x5c, 0x5d, 0x9d, 0x5f, 0x9f, 0x9e, 0x5e, 0x5a, 0x9a, 0x9b, 0x5b, 0x99, 0x59, 0x58, 0x98,
0x88, 0x48, 0x49, 0x89, 0x4b, 0x8b, 0x8a, 0x4a, 0x4e, 0x8e, 0x8f, 0x4f, 0x8d, 0x4d, 0x4c, 0x8c,
0x44, 0x84, 0x85, 0x45, 0x87, 0x47, 0x46, 0x86, 0x82, 0x42, 0x43, 0x83, 0x41, 0x81, 0x80, 0x40
};

}
