/*
 * Talks to a climate-unit controller over a binary HTTP protocol. monitor reads the server options
 * and detects the connected units, then loops: it sends any queued command and polls the status of
 * all units. detectConfiguration fills ACs and the group address arrays and marks each address in
 * the status request. polling decodes one 32-byte record per unit into an AC, whose setters
 * publish changes per unit and fold them into system and per-group state through ioWrite. Queued
 * text commands go through processCommand to commandExecutor, which builds a set request with
 * formatCommand and checks the reply bitmap; GUI keypad presses are debounced by IOCommandSet
 * threads. All traffic goes through httpPostRead, which opens a new connection for each request.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * One instance serves one configured I/O server, and its state sits in instance fields. The
 * monitor thread writes those fields; keypad and IOCommandSet threads also read them.
 */
public class Daikin {

    /**
     * Milliseconds between status polls, 20000 being 20 s; it is used when no valid pollinterval
     * option is given.
     */
    private static final long DEFAULT_POLL_INTERVALL = 20000;

    // type of commands
    private static final int INDIVIDUAL_CMD = 0; // cmd with address
    private static final int GLOBAL_CMD = 1; // cmd for all addresses
    private static final int DI_CMD = 2; // cmd for D3Di
    private static final int DIO_CMD = 3; // cmd for D3Dio
    private static final int VRV_CMD = 4; // cmd for D3 inner VRV
    private static final int HRV_CMD = 5; // cmd for D3 inner HRV

    /**
     * Sends messages to raldabex's message or error log. EVENT and VERBOSE messages are dropped
     * unless the matching Configuration flags are on, and VERBOSE needs verboseLog itself.
     */
    private static class Logger {

        private enum Mode {

            LOG, // logfile
            EVENT, // logfile if Configuration.eventsLog || Configuration.verboseLog
            VERBOSE, // logfile if Configuration.verboseLog
            ERROR // errorLog
        };

        /**
         * LOG and ERROR are written regardless of the flags; ERROR goes to the error log instead
         * of the message log.
         */
        static void log(Mode m, String msg) {
            switch (m) {
                case LOG:
                    raldabex.messageLog(msg);
                    break;

                case EVENT:
                    if (Configuration.eventsLog || Configuration.verboseLog) {
                        raldabex.messageLog(msg);
                    }
                    break;

                case VERBOSE:
                    if (Configuration.verboseLog) {
                        raldabex.messageLog(msg);
                    }
                    break;

                case ERROR:
                    raldabex.errorLog(msg);
            }
        }
    }

    private String serverName; // name of this server

    private InetSocketAddress serverSocket; // server socket

    /**
     * Outgoing command strings for this server in name=value form, taken one per loop pass by
     * monitor and handled by processCommand.
     */
    private ArrayBlockingQueue<String> ioqtx; // queue for commands

    /**
     * Set from the gui option; when false, keypad does nothing and ioWrite skips every screen
     * update.
     */
    private boolean guiSupport = true;
    /**
     * Milliseconds monitor waits on the command queue between polls when no command was sent in
     * the last 3 s.
     */
    private long pollInterval = DEFAULT_POLL_INTERVALL;
    /**
     * Whether state changes raise events. Unless startupevents=true, it stays false during the
     * first poll so initial values are stored silently; monitor then sets it true.
     */
    private boolean genEvents = false;

    /**
     * Sent once by detectConfiguration; the reply carries the bitmap of connected addresses.
     */
    private static final byte[] connectionStatusReq = {
	32, 0, 0, 0, 112, 17, 1, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Sent once by detectConfiguration; the reply holds one fixed-size record per address with
     * names and type codes.
     */
    private static final byte[] getProperties = {
	32, 0, 0, 0, 114, 17, 1, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Status request, per instance and not final because detectConfiguration sets one bit per
     * detected address in bytes 16 to 31; polling then sends it unchanged on every pass.
     */
    private byte[] getCurrentStatus = {
	32, 0, 0, 0, 116, 17, 1, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Header of every set request. formatCommand overwrites bytes 0 to 3 with the total length and
     * byte 8 with the address count each time, so its contents match the last request built.
     */
    private static final byte[] setStatus_header = {
	56, 0, 0, 0, 118, 17, 1, 0,
	1, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Set templates follow. Each is a 24-byte record for one address whose byte 0 formatCommand
     * replaces with the target address; commandExecutor picks them by function and value.
     */
    private final byte[] setStatus_power_off = {
	0, 0, 0, 0, 1, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_power_on = {
	0, 0, 0, 0, 1, 0, 0, 0,
	1, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_mode_fan = {
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 1, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_mode_heat = {
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 2, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_mode_cool = {
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 4, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_mode_dependent = {
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 16, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_mode_dry = {
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 64, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_mode_auto = {
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 0, 2, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_mode_auto = {
	0, 0, 0, 0, 4, 0, 0, 0,
	0, 0, 0, 0, 1, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_mode_exchange = {
	0, 0, 0, 0, 4, 0, 0, 0,
	0, 0, 0, 0, 2, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_mode_bypass = {
	0, 0, 0, 0, 4, 0, 0, 0,
	0, 0, 0, 0, 4, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_amount_auto_normal = {
	0, 0, 0, 0, 8, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 1, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_amount_low_normal = {
	0, 0, 0, 0, 8, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 2, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_amount_high_normal = {
	0, 0, 0, 0, 8, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 4, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_amount_auto_freshup = {
	0, 0, 0, 0, 8, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 8, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_amount_low_freshup = {
	0, 0, 0, 0, 8, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 16, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_vent_amount_high_freshup = {
	0, 0, 0, 0, 8, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 32, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * commandExecutor fills bytes 16 to 19 with the setpoint float before each use, so the array
     * holds the last setpoint sent.
     */
    private final byte[] setStatus_setPoint = {
	0, 0, 0, 0, 16, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_fanSpeed_low = {
	0, 0, 0, 0, 32, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_fanSpeed_mid = {
	0, 0, 0, 0, 32, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 1, 0, 0, 0
    };

    private final byte[] setStatus_fanSpeed_high = {
	0, 0, 0, 0, 32, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 2, 0, 0, 0
    };

    private static final byte[] setStatus_fanDirection_0 = {
	0, 0, 0, 0, 64, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0
    };

    private final byte[] setStatus_fanDirection_1 = {
	0, 0, 0, 0, 64, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 1, 0, 0
    };

    private final byte[] setStatus_fanDirection_2 = {
	0, 0, 0, 0, 64, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 2, 0, 0
    };

    private final byte[] setStatus_fanDirection_3 = {
	0, 0, 0, 0, 64, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 3, 0, 0
    };

    private final byte[] setStatus_fanDirection_4 = {
	0, 0, 0, 0, 64, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 4, 0, 0
    };

    private final byte[] setStatus_fanDirection_swing = {
	0, 0, 0, 0, 64, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 7, 0, 0
    };

    /**
     * Starts at -1, so the check at the end of monitor writes connection offline when the loop
     * ends.
     */
    private int online = -1; // unknown
    /**
     * System-wide aggregates. sysPower and sysError rise to 1 as soon as any unit reports on or an
     * error, and fall to 0 only through checkSystemOff and checkSystemError; the other sys fields
     * hold the last value any unit reported.
     */
    private int sysPower = -1; // unknown
    private int sysError = -1; // unknown
    private int sysSetpoint = 0; // tenths of degree C
    /**
     * Besides driving events, the sys and group values are the starting points for switch and
     * up/down commands and for keypad cycling.
     */
    private byte sysFanSpeed = 0; // 0=low,1=mid,2=high
    private byte sysFanDir = 0; // 0,1,2,3,4,7=swing
    private int sysVentLvl = 0; // 0=auto,1=low,2=high
    private int sysVentFU = 0; // 0=normal,1=freshup

    /**
     * Group copies for vrv units; AC setters update only the group matching the reporting unit's
     * type and innerType.
     */
    private int vrvPower = -1; // unknown
    private int vrvSetpoint = 0; // tenths of degree C
    private byte vrvFanSpeed = 0; // 0=low,1=mid,2=high
    private byte vrvFanDir = 0; // 0,1,2,3,4,7=swing
    private int vrvVentLvl = 0; // 0=auto,1=low,2=high
    private int vrvVentFU = 0; // 0=normal,1=freshup

    private int hrvPower = -1; // unknown
    private int hrvSetpoint = 0; // tenths of degree C
    private byte hrvFanSpeed = 0; // 0=low,1=mid,2=high
    private byte hrvFanDir = 0; // 0,1,2,3,4,7=swing
    private int hrvVentLvl = 0; // 0=auto,1=low,2=high
    private int hrvVentFU = 0; // 0=normal,1=freshup

    private int dioPower = -1; // unknown
    private int dioSetpoint = 0; // tenths of degree C
    private byte dioFanSpeed = 0; // 0=low,1=mid,2=high
    private byte dioFanDir = 0; // 0,1,2,3,4,7=swing
    private int dioVentLvl = 0; // 0=auto,1=low,2=high
    private int dioVentFU = 0; // 0=normal,1=freshup

    private int diPower = -1; // unknown
    private int diSetpoint = 0; // tenths of degree C
    private byte diFanSpeed = 0; // 0=low,1=mid,2=high
    private byte diFanDir = 0; // 0,1,2,3,4,7=swing
    private int diVentLvl = 0; // 0=auto,1=low,2=high
    private int diVentFU = 0; // 0=normal,1=freshup

    /**
     * Detected units keyed by address, 0 to 127. Only detectConfiguration fills it, and its size
     * then fixes the length polling expects for a status reply.
     */
    private HashMap<Byte, AC> ACs = new HashMap<>();

    /**
     * Last reported state of one unit. Each setter compares the new reading with the stored one
     * and writes only on change, under the address-prefixed name and, where relevant, the system
     * and group names. Fields start at -2 or 0xFFFF so that a first reading normally differs and
     * gets published.
     */
    private class AC {

	byte address;
	String shortName = null;
	String longName = null;
	/**
	 * Type codes from the property reply: 6 is labelled d3di and 7 d3dio, while 9 with innerType 0
	 * or 3 is vrv or hrv; typeString stays null for every other code.
	 */
	byte type = 0;
	byte innerType = 0;
	String typeString; // d3di, d3dio, vrv, hrv

	private byte error = -2; // unknown
	private String malfunctionCode = "";
	private byte power = -2; // unknown
	private char opMode = (char) 0xFFFFFFFF;
	private char ventMode = (char) 0xFFFFFFFF;
	private char ventAmount = (char) 0xFFFFFFFF;
	private byte setTempEn = -2; // unknown
	private byte roomTempEn = -2; // unknown
	private int temp = -2; // unknown
	private int setPoint = -2; // unknown
	private byte fanSpeed = -2; // 0=low,1=mid,2=high, unknown
	private byte fanDir = -2; // 0,1,2,3,4,7=swing, unknown
	private byte filterSign = -2; // unknown
	/**
	 * Start at -1 and are set only by setVentAmount for known amount codes; commandExecutor and
	 * keypad read them when cycling levels.
	 */
	private int ventLvl = -1; // 0=auto,1=low,2=high
	private int ventFU = -1; // 0=normal,1=freshup

	public AC(byte address) {
	    this.address = address;
	}

	/**
	 * A status byte of 1 clears the unit's error, and any other value sets it. Raising an error
	 * raises the system flag at once. Clearing one defers to checkSystemError, which drops the
	 * system flag only when no unit still has error 1.
	 */
	public void setStatus(byte b) {
	    if (b == 1) {
		if (error != 0) {
		    error = 0;
		    ioWrite(genEvents, address + ".error", "0");
		    checkSystemError();
		}
	    } else if (error != 1) {
		error = 1;
		ioWrite(genEvents, address + ".error", "1");
		if (sysError != 1) {
		    sysError = 1;
		    ioWrite(genEvents, "error", "1");
		}
	    }
	}

	/**
	 * The two bytes become a two-character code, e.g. 65 and 49 give "A1". It is recorded and
	 * published only while the unit is in error, so polling must call setStatus first.
	 */
	public void setMalfunctionCode(byte b0, byte b1) {
	    String s = new StringBuffer().append((char) b0).append((char) b1).toString();
	    if (error == 1 && !malfunctionCode.equals(s)) {
		malfunctionCode = s;
		ioWrite(genEvents, address + ".error.code", s);
	    }
	}

	/**
	 * 0 publishes off and lets checkSystemOff lower the system and group flags. 1 raises the unit,
	 * system and group flags. 2 publishes unknown, and any other value is stored without output.
	 */
	public void setPower(byte b) {
	    if (power != b) {
		power = b;
		if (b == 0) {
		    ioWrite(genEvents, address + ".power", "0");
		    checkSystemOff(type, innerType);
		} else if (b == 1) {
		    ioWrite(genEvents, address + ".power", "1");
		    if (sysPower != 1) {
			sysPower = 1;
			ioWrite(genEvents, "power", "1");
		    }
		    if (type == 6 && diPower != 1) {
			diPower = 1;
			ioWrite(genEvents, "d3di.power", "1");
		    } else if (type == 7 && dioPower != 1) {
			dioPower = 1;
			ioWrite(genEvents, "d3dio.power", "1");
		    } else if (type == 9 && innerType == 0 && vrvPower != 1) {
			vrvPower = 1;
			ioWrite(genEvents, "vrv.power", "1");
		    } else if (type == 9 && innerType == 3 && hrvPower != 1) {
			hrvPower = 1;
			ioWrite(genEvents, "hrv.power", "1");
		    }
		} else if (b == 2) {
		    ioWrite(genEvents, address + ".power", "unknown");
		}
	    }
	}

	/**
	 * Only vrv units (type 9, innerType 0) report an operating mode. The two bytes form a 16-bit
	 * code with the low byte first, e.g. 0 and 2 give 0x0200, auto-cool, and unlisted codes
	 * publish unknown. A change is written under the unit, system and group names alike.
	 */
	public void setOpMode(byte b0, byte b1) {
	    if (type == 9 && innerType == 0) {
		char m = (char) (b0 | (b1 << 8));
		if (opMode != m) {
		    opMode = m;
		    String mode = "unknown";
		    if (m == (char) 0x0001) {
			mode = "fan";
		    } else if (m == (char) 0x0002) {
			mode = "heat";
		    } else if (m == (char) 0x0004) {
			mode = "cool";
		    } else if (m == (char) 0x0010) {
			mode = "dependent";
		    } else if (m == (char) 0x0020) {
			mode = "ventilation";
		    } else if (m == (char) 0x0040) {
			mode = "dry";
		    } else if (m == (char) 0x0100) {
			mode = "auto-heat";
		    } else if (m == (char) 0x0200) {
			mode = "auto-cool";
		    }
		    ioWrite(genEvents, address + ".opmode", mode);
		    ioWrite(genEvents, "opmode", mode);
		    ioWrite(genEvents, typeString + ".opmode", mode);
		}
	    }
	}

	/**
	 * Only hrv units report a ventilation mode; the code is assembled like setOpMode's and
	 * published at unit, system and group level.
	 */
	public void setVentMode(byte b0, byte b1) {
	    if (type == 9 && innerType == 3) {
		char m = (char) (b0 | (b1 << 8));
		if (ventMode != m) {
		    ventMode = m;
		    String mode = "unknown";
		    if (m == (char) 0x0001) {
			mode = "auto";
		    } else if (m == (char) 0x0002) {
			mode = "exchange";
		    } else if (m == (char) 0x0004) {
			mode = "bypass";
		    }
		    ioWrite(genEvents, address + ".vent.mode", mode);
		    ioWrite(genEvents, "vent.mode", mode);
		    ioWrite(genEvents, typeString + ".vent.mode", mode);
		}
	    }
	}

	/**
	 * Each of the six codes fixes both a level and a freshup flag, e.g. 0x0010 means low with
	 * freshup, giving ventLvl 1 and ventFU 1. Unlisted codes publish unknown and leave ventLvl and
	 * ventFU as they were. System and group copies are written only when they differ, so a unit
	 * that matches them adds no second event.
	 */
	public void setVentAmount(byte b0, byte b1) {
	    if (type == 9 && innerType == 3) {
		char m = (char) (b0 | (b1 << 8));
		if (ventAmount != m) {
		    ventAmount = m;
		    String mode = "unknown";
		    String freshup = "unknown";
		    if (m == (char) 0x0001) {
			mode = "auto";
			freshup = "0";
			ventLvl = 0;
			ventFU = 0;
		    } else if (m == (char) 0x0002) {
			mode = "low";
			freshup = "0";
			ventLvl = 1;
			ventFU = 0;
		    } else if (m == (char) 0x0004) {
			mode = "high";
			freshup = "0";
			ventLvl = 2;
			ventFU = 0;
		    } else if (m == (char) 0x0008) {
			mode = "auto";
			freshup = "1";
			ventLvl = 0;
			ventFU = 1;
		    } else if (m == (char) 0x0010) {
			mode = "low";
			freshup = "1";
			ventLvl = 1;
			ventFU = 1;
		    } else if (m == (char) 0x0020) {
			mode = "high";
			freshup = "1";
			ventLvl = 2;
			ventFU = 1;
		    }
		    ioWrite(genEvents, address + ".vent.level", mode);
		    ioWrite(genEvents, address + ".vent.freshup", freshup);

		    if (sysVentLvl != ventLvl) {
			sysVentLvl = ventLvl;
			ioWrite(genEvents, "vent.level", mode);
		    }
		    if (type == 6 && diVentLvl != ventLvl) {
			diVentLvl = ventLvl;
			ioWrite(genEvents, typeString + ".vent.level", mode);
		    } else if (type == 7 && dioVentLvl != ventLvl) {
			dioVentLvl = ventLvl;
			ioWrite(genEvents, typeString + ".vent.level", mode);
		    } else if (type == 9 && innerType == 0 && vrvVentLvl != ventLvl) {
			vrvVentLvl = ventLvl;
			ioWrite(genEvents, typeString + ".vent.level", mode);
		    } else if (type == 9 && innerType == 3 && hrvVentLvl != ventLvl) {
			hrvVentLvl = ventLvl;
			ioWrite(genEvents, typeString + ".vent.level", mode);
		    }
		    if (sysVentFU != ventFU) {
			sysVentFU = ventFU;
			ioWrite(genEvents, "vent.freshup", freshup);
		    }
		    if (type == 6 && diVentFU != ventFU) {
			diVentFU = ventFU;
			ioWrite(genEvents, typeString + ".vent.freshup", freshup);
		    } else if (type == 7 && dioVentFU != ventFU) {
			dioVentFU = ventFU;
			ioWrite(genEvents, typeString + ".vent.freshup", freshup);
		    } else if (type == 9 && innerType == 0 && vrvVentFU != ventFU) {
			vrvVentFU = ventFU;
			ioWrite(genEvents, typeString + ".vent.freshup", freshup);
		    } else if (type == 9 && innerType == 3 && hrvVentFU != ventFU) {
			hrvVentFU = ventFU;
			ioWrite(genEvents, typeString + ".vent.freshup", freshup);
		    }
		}
	    }
	}

	/**
	 * Bit 0 gives the setpoint-enabled flag and bit 1 the temperature-enabled flag, e.g. b = 2
	 * yields 0 and 1. Each flag is published only when it changes.
	 */
	public void setEnableTemp(byte b) {
	    byte e = (byte) (b & 0x01);
	    if (setTempEn != e) {
		setTempEn = e;
		ioWrite(genEvents, address + ".setpoint.enabled", e + "");
	    }
	    e = (byte) ((b >>> 1) & 0x01);
	    if (roomTempEn != e) {
		roomTempEn = e;
		ioWrite(genEvents, address + ".temp.enabled", e + "");
	    }
	}

	/**
	 * The room temperature arrives as a little-endian float and is stored as tenths by truncation,
	 * so 22.46 becomes 224. Only vrv units report it.
	 */
	public void setRoomTemp(byte b0, byte b1, byte b2, byte b3) {
	    if (type == 9 && innerType == 0) {
		int t = (int) (bytesToFloat(b0, b1, b2, b3) * 10);
		if (temp != t) {
		    temp = t;
		    ioWrite(genEvents, address + ".temp", t + "");
		}
	    }
	}

	/**
	 * Decoded like the room temperature into tenths. A change is also copied to the system and
	 * group setpoints, which keypad and the up/down commands start from.
	 */
	public void setSetPoint(byte b0, byte b1, byte b2, byte b3) {
	    if (type == 9 && innerType == 0) {
		int t = (int) (bytesToFloat(b0, b1, b2, b3) * 10);
		if (setPoint != t) {
		    setPoint = t;
		    ioWrite(genEvents, address + ".setpoint", t + "");
		    if (sysSetpoint != t) {
			sysSetpoint = t;
			ioWrite(genEvents, "setpoint", t + "");
		    }
		    if (type == 6 && diSetpoint != t) {
			diSetpoint = t;
			ioWrite(genEvents, typeString + ".setpoint", t + "");
		    } else if (type == 7 && dioSetpoint != t) {
			dioSetpoint = t;
			ioWrite(genEvents, typeString + ".setpoint", t + "");
		    } else if (type == 9 && innerType == 0 && vrvSetpoint != t) {
			vrvSetpoint = t;
			ioWrite(genEvents, typeString + ".setpoint", t + "");
		    } else if (type == 9 && innerType == 3 && hrvSetpoint != t) {
			hrvSetpoint = t;
			ioWrite(genEvents, typeString + ".setpoint", t + "");
		    }
		}
	    }
	}

	/**
	 * Only vrv units report fan speed. 0, 1 and 2 map to low, mid and high, and other values to
	 * unknown. The raw byte is also kept in the system and group copies that switch commands read.
	 */
	public void setFanSpeed(byte b) {
	    if (type == 9 && innerType == 0 && fanSpeed != b) {
		fanSpeed = b;
		String mode = "unknown";
		if (b == 0) {
		    mode = "low";
		} else if (b == 1) {
		    mode = "mid";
		} else if (b == 2) {
		    mode = "high";
		}
		ioWrite(genEvents, address + ".fan.speed", mode);
		if (sysFanSpeed != b) {
		    sysFanSpeed = b;
		    ioWrite(genEvents, "fan.speed", mode);
		}
		if (type == 6 && diFanSpeed != b) {
		    diFanSpeed = b;
		    ioWrite(genEvents, typeString + ".fan.speed", mode);
		} else if (type == 7 && dioFanSpeed != b) {
		    dioFanSpeed = b;
		    ioWrite(genEvents, typeString + ".fan.speed", mode);
		} else if (type == 9 && innerType == 0 && vrvFanSpeed != b) {
		    vrvFanSpeed = b;
		    ioWrite(genEvents, typeString + ".fan.speed", mode);
		} else if (type == 9 && innerType == 3 && hrvFanSpeed != b) {
		    hrvFanSpeed = b;
		    ioWrite(genEvents, typeString + ".fan.speed", mode);
		}
	    }
	}

	/**
	 * Directions 0 to 4 are published as digits and 7 as swing; any other byte publishes unknown
	 * but is still stored and copied.
	 */
	public void setFanDirection(byte b) {
	    if (type == 9 && innerType == 0 && fanDir != b) {
		fanDir = b;
		String mode = "unknown";
		if (b == 0) {
		    mode = "0";
		} else if (b == 1) {
		    mode = "1";
		} else if (b == 2) {
		    mode = "2";
		} else if (b == 3) {
		    mode = "3";
		} else if (b == 4) {
		    mode = "4";
		} else if (b == 7) {
		    mode = "swing";
		}
		ioWrite(genEvents, address + ".fan.direction", mode);
		if (sysFanDir != b) {
		    sysFanDir = b;
		    ioWrite(genEvents, "fan.direction", mode);
		}
		if (type == 6 && diFanDir != b) {
		    diFanDir = b;
		    ioWrite(genEvents, typeString + ".fan.direction", mode);
		} else if (type == 7 && dioFanDir != b) {
		    dioFanDir = b;
		    ioWrite(genEvents, typeString + ".fan.direction", mode);
		} else if (type == 9 && innerType == 0 && vrvFanDir != b) {
		    vrvFanDir = b;
		    ioWrite(genEvents, typeString + ".fan.direction", mode);
		} else if (type == 9 && innerType == 3 && hrvFanDir != b) {
		    hrvFanDir = b;
		    ioWrite(genEvents, typeString + ".fan.direction", mode);
		}
	    }
	}

	/**
	 * Any nonzero byte counts as the filter sign being on.
	 */
	public void setFilterSign(byte b) {
	    if (type == 9 && innerType == 0) {
		if (b == 0) {
		    if (filterSign != 0) {
			filterSign = 0;
			ioWrite(genEvents, address + ".filter.sign", "0");
		    }
		} else {
		    if (filterSign != 1) {
			filterSign = 1;
			ioWrite(genEvents, address + ".filter.sign", "1");
		    }
		}
	    }
	}
    }

    /**
     * Pending debounced keypad values, keyed by the I/O name without its action suffix, e.g.
     * vrv.setpoint; a new press for a name replaces that name's entry.
     */
    private ConcurrentHashMap<String, IOCommandSet> keypadCmds = new ConcurrentHashMap<>();

    /**
     * A thread that starts itself in its constructor, waits two seconds, then issues its held
     * value as an I/O set. Interrupting it during the wait drops the value, which is how a later
     * press replaces an earlier one.
     */
    private class IOCommandSet extends Thread {

	final String value;
	final String name;

	public IOCommandSet(String name, String value) {
	    this.name = name;
	    this.value = value;
	    start();
	}

	@Override
	@SuppressWarnings("SleepWhileInLoop")
	public void run() {
	    try {
		// An interrupt ends the sleep with an exception, which skips both the removal and the
		// send; the code that pressed then stores its own replacement entry.
		sleep(2000);
		// The entry is removed before sending, so the next press starts again from the displayed
		// or polled value; a newer press's entry stays.
		keypadCmds.remove(name, this);
		SystemState.ioSet(serverName + "." + name, value);
	    } catch (InterruptedException ex) {
	    }
	}
    }

    /**
     * Runs for the life of the server thread: it reads settings, fires the startup hooks, detects
     * units, then loops until me.quit is set. Each pass sends at most one queued command and polls
     * status, and it refreshes the heartbeat only if both succeeded.
     */
    void monitor(int ioIndex, ioMonitor me) {

	// The server counts as uninitialized until detection succeeds.
	SystemState.ioServersInitializedSet(ioIndex, false);

	serverName = Configuration.ioServersName.elementAt(ioIndex);
	serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
	ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

	raldabex.messageLog("ioMonitor - started [" + serverName + "]");

	// Options are comma-separated key=value pairs, such as
	// gui=false,pollinterval=30,startupevents. A key without a value means true, and unknown keys
	// are ignored.
	String options[] = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
	for (int i = 0; i < options.length; i++) {
	    String kv[] = options[i].split("=");
	    if (kv.length >= 1) {

		String param = kv[0].trim().toLowerCase();
		String value = (kv.length == 1 ? "true" : kv[1].trim().toLowerCase());

		if (param.equalsIgnoreCase("gui")) {
		    if (value.equalsIgnoreCase("true")) {
			guiSupport = true;
		    } else if (value.equalsIgnoreCase("false")) {
			guiSupport = false;
		    } else {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
		    }

		} else if (param.equalsIgnoreCase("pollinterval")) {
		    try {
			// The option is given in seconds, so 30 becomes 30000 ms. Zero or a negative value
			// restores the default and logs a format error.
			pollInterval = (Integer.parseInt(value)) * 1000;
			if (pollInterval < 1) {
			    pollInterval = DEFAULT_POLL_INTERVALL;
			    throw new Exception();
			}
		    } catch (Exception e) {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
		    }

		} else if (param.equalsIgnoreCase("startupevents")) {
		    if (value.equalsIgnoreCase("true")) {
			genEvents = true;
		    } else if (value.equalsIgnoreCase("false")) {
			genEvents = false;
		    } else {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
		    }
		}
	    }
	}

	try {
	    userCode.IOStartupEvent(ioIndex);
	} catch (Exception e) {
	    raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
	}
	// Index 0 fires IOSTART and other indexes fire IOSTART plus the index, e.g. IOSTART2; the
	// event named after the server fires in both cases.
	if (ioIndex > 0) {
	    events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
	} else {
	    events.eventsExec("IOSTART", 0, 0, null);
	}
	events.eventsExec("IOSTART" + serverName, 0, 0, null);
	if (guiSupport) {
	    PluginsWrapper.register(serverName, 25, this);
	}

	// If detection fails, the loop never runs, but the exit code below still writes offline.
	if (detectConfiguration()) {
	    SystemState.ioServersInitializedSet(ioIndex, true);
	    // Written with an event whatever genEvents says, as is the offline write at exit.
	    ioWrite(true, "connection", "online");
	} else {
	    Logger.log(Logger.Mode.ERROR, "ioMonitor - AC detection error [" + serverName + "]");
	    me.quit = true;
	}

	me.heartbeat = System.currentTimeMillis();

	boolean ok = true;
	String cmd = null;
	// Time the last command was sent; -1 makes the first wait the long one.
	long cmdTS = -1;
	while (!me.quit) {
	    try {

		if (cmd != null) {
		    cmdTS = System.currentTimeMillis();
		    if (!processCommand(cmd)) {
			ok = false;
		    }
		}

		if (!polling()) {
		    ok = false;
		}

		if (ok) {
		    me.heartbeat = System.currentTimeMillis();
		}
		ok = true;
		// Events are enabled after the first pass whether or not it succeeded, so later changes
		// raise events.
		genEvents = true; // on completed first polling loop

		// For 3 s after a command, the queue is checked every 50 ms so follow-up commands and
		// their results are handled quickly. Otherwise the wait lasts the poll interval, and a
		// command that arrives ends it early.
		if (System.currentTimeMillis() > cmdTS + 3000) {
		    cmd = ioqtx.poll(pollInterval, TimeUnit.MILLISECONDS); // polling interval
		} else {
		    cmd = ioqtx.poll(50, TimeUnit.MILLISECONDS); // short wait
		}

	    } catch (Exception e) {
		// Any exception escaping a pass ends the loop instead of retrying.
		Logger.log(Logger.Mode.ERROR, "ioMonitor - Exception in thread loop [" + serverName + "] - " + e);
		me.quit = true;
	    }
	}

	raldabex.errorLog("ioMonitor - quit [" + serverName + "]");

	if (online != 0) {
	    online = 0;
	    SystemState.ioServersInitializedSet(ioIndex, false);
	    ioWrite(true, "connection", "offline");
	}
    }

    /**
     * Handles a GUI press whose id is an I/O name plus an action after the last dot, e.g.
     * vrv.setpoint.up. Setpoint steps and the three cycling controls update the screen at once and
     * hand the value to a debouncing IOCommandSet; any other id is set immediately. Returns null
     * when parsing fails and "" otherwise, including when GUI support is off.
     */
    public String keypad(String id) {
	if (guiSupport) {
	    Logger.log(Logger.Mode.VERBOSE, "keypad - processing command: " + id + " [" + serverName + "]");
	    try {

		int valueIdx = id.lastIndexOf('.');
		String name = id.substring(0, valueIdx);
		String value = id.substring(valueIdx + 1);

		// Steps are 5 tenths, that is 0.5 degrees. While a press is still pending, the next one
		// starts from its value, so rapid presses add up.
		if (name.endsWith("setpoint") && (value.equals("up") || value.equals("down"))) {
		    int v;
		    IOCommandSet cs = keypadCmds.get(name);
		    // With no pending change, the start value is the one shown on screen: "22.5 &deg;C"
		    // gives 225 tenths.
		    if (cs == null) {
			String vStr = user.uiGet(serverName + "." + name, "value");
			vStr = vStr.replace("&deg;C", "");
			vStr = vStr.trim();
			v = (int) (Float.parseFloat(vStr) * 10);
		    } else {
			v = Integer.parseInt(cs.value);
		    }
		    if (value.equals("up")) {
			v += 5;
		    } else {
			v -= 5;
		    }
		    // Only results from 160 to 320 tenths, 16.0 to 32.0 degrees, are accepted. Outside
		    // that range the press is ignored and any pending value keeps its timer.
		    if (v >= 160 && v <= 320) {
			if (cs != null) {
			    cs.interrupt();
			}
			// The screen shows the new value before the device is set, e.g. 230 as 23.0 &deg;C.
			user.uiSet(serverName + "." + name, "value", v / 10f + " &deg;C");
			// put replaces any entry for the name, so the map points at the newest pending thread.
			keypadCmds.put(name, new IOCommandSet(name, v + ""));
		    }

		} else if (name.endsWith("fan.direction") && value.equals("switch")) {
		    String v;
		    IOCommandSet cs = keypadCmds.get(name);
		    if (cs == null) {
			v = Byte.toString(getCurrentFanDir(name));
		    } else {
			v = cs.value;
			cs.interrupt();
		    }
		    if (v.equals("0")) {
			v = "1";
		    } else if (v.equals("1")) {
			v = "2";
		    } else if (v.equals("2")) {
			v = "3";
		    } else if (v.equals("3")) {
			v = "4";
		    } else if (v.equals("4")) {
			v = "swing";
		    } else {
			v = "0";
		    }
		    // Every direction label is hidden before the chosen one is shown, so only that one is
		    // left visible.
		    user.uiSet(serverName + "." + name + ".label.0", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.1", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.2", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.3", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.4", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.swing", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label." + v, "visible", "true");
		    keypadCmds.put(name, new IOCommandSet(name, v));

		} else if (name.endsWith("fan.speed") && value.equals("switch")) {
		    String v;
		    IOCommandSet cs = keypadCmds.get(name);
		    if (cs == null) {
			byte b = getCurrentFanSpeed(name);
			if (b == 0) {
			    v = "low";
			} else if (b == 1) {
			    v = "mid";
			} else {
			    v = "high";
			}
		    } else {
			v = cs.value;
			cs.interrupt();
		    }
		    if (v.equals("low")) {
			v = "mid";
		    } else if (v.equals("mid")) {
			v = "high";
		    } else {
			v = "low";
		    }
		    user.uiSet(serverName + "." + name + ".label.low", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.mid", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.high", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label." + v, "visible", "true");
		    keypadCmds.put(name, new IOCommandSet(name, v));

		} else if (name.endsWith("vent.level") && value.equals("switch")) {
		    String v;
		    IOCommandSet cs = keypadCmds.get(name);
		    if (cs == null) {
			int b = getCurrentVentLevel(name);
			if (b == 0) {
			    v = "auto";
			} else if (b == 1) {
			    v = "low";
			} else {
			    v = "high";
			}
		    } else {
			v = cs.value;
			cs.interrupt();
		    }
		    if (v.equals("auto")) {
			v = "low";
		    } else if (v.equals("low")) {
			v = "high";
		    } else {
			v = "auto";
		    }
		    user.uiSet(serverName + "." + name + ".label.auto", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.low", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label.high", "visible", "false");
		    user.uiSet(serverName + "." + name + ".label." + v, "visible", "true");
		    keypadCmds.put(name, new IOCommandSet(name, v));

		} else {
		    // Other ids, e.g. 12.power.1, become an immediate I/O set of the name 12.power to 1,
		    // with no debounce.
		    SystemState.ioSet(serverName + "." + name, value);
		}

	    } catch (Exception e) {
		return null;
	    }
	}
	return "";
    }

    /**
     * Finds the current fan direction for an I/O name. A group prefix selects that group's copy
     * and a numeric prefix the unit's; anything else, e.g. fan.direction, whose prefix fan is not
     * a number, falls back to the system value. A number that is not in ACs also falls back,
     * through the caught exception.
     */
    private byte getCurrentFanDir(String ev) {
	String prefix;
	int dot = ev.indexOf('.');
	if (dot == -1) {
	    return sysFanDir;
	}
	prefix = ev.substring(0, dot);
	if (prefix.equals("d3di")) {
	    return diFanDir;
	}
	if (prefix.equals("d3dio")) {
	    return dioFanDir;
	}
	if (prefix.equals("vrv")) {
	    return vrvFanDir;
	}
	if (prefix.equals("hrv")) {
	    return hrvFanDir;
	}
	try {
	    return ACs.get(Byte.parseByte(prefix)).fanDir;
	} catch (Exception e) {
	    return sysFanDir;
	}
    }

    /**
     * Same lookup as getCurrentFanDir, applied to fan speed.
     */
    private byte getCurrentFanSpeed(String ev) {
	String prefix;
	int dot = ev.indexOf('.');
	if (dot == -1) {
	    return sysFanSpeed;
	}
	prefix = ev.substring(0, dot);
	if (prefix.equals("d3di")) {
	    return diFanSpeed;
	}
	if (prefix.equals("d3dio")) {
	    return dioFanSpeed;
	}
	if (prefix.equals("vrv")) {
	    return vrvFanSpeed;
	}
	if (prefix.equals("hrv")) {
	    return hrvFanSpeed;
	}
	try {
	    return ACs.get(Byte.parseByte(prefix)).fanSpeed;
	} catch (Exception e) {
	    return sysFanSpeed;
	}
    }

    /**
     * Same lookup, applied to the ventilation level; a unit with no known level yields -1.
     */
    private int getCurrentVentLevel(String ev) {
	String prefix;
	int dot = ev.indexOf('.');
	if (dot == -1) {
	    return sysVentLvl;
	}
	prefix = ev.substring(0, dot);
	if (prefix.equals("d3di")) {
	    return diVentLvl;
	}
	if (prefix.equals("d3dio")) {
	    return dioVentLvl;
	}
	if (prefix.equals("vrv")) {
	    return vrvVentLvl;
	}
	if (prefix.equals("hrv")) {
	    return hrvVentLvl;
	}
	try {
	    return ACs.get(Byte.parseByte(prefix)).ventLvl;
	} catch (Exception e) {
	    return sysVentLvl;
	}
    }

    /**
     * Sends the connection and property requests once. Fails if either reply is missing or has an
     * unexpected length, or if no unit is found. On success, ACs, the address arrays and the
     * address bits of getCurrentStatus are filled.
     */
    private boolean detectConfiguration() {

	byte resp[];

	if ((resp = httpPostRead(connectionStatusReq)) == null) {
	    return false;
	}
	if (resp.length != 36) {
	    return false;
	}
	// Bytes 20 to 35 form a 128-bit map in which bit i of byte a marks address (a-20)*8+i, e.g.
	// byte 21 bit 3 is address 11. The same bit is set at index a-4 of the status request, that is
	// in bytes 16 to 31.
	for (int a = 20; a < resp.length; a++) {
	    for (int i = 0; i < 8; i++) {
		if (((resp[a] >>> i) & 0x01) == 1) {
		    AC ac = new AC((byte) ((a - 20) * 8 + i));
		    ACs.put(ac.address, ac);
		    getCurrentStatus[a - 4] |= 1 << i;
		}
	    }
	}

	if ((resp = httpPostRead(getProperties)) == null) {
	    return false;
	}
	// 10784 bytes is a 32-byte header plus 128 records of 84 bytes each.
	if (resp.length != 10784) {
	    return false;
	}

	int a = 0, dis = 0, dios = 0, vrvs = 0, hrvs = 0;
	AC ac = null;
	for (int i = 0; i < 128; i++) {
	    if ((ac = ACs.get((byte) i)) != null) {

		// Each address has an 84-byte record: a 16-byte short name, a 64-byte long name, then the
		// type at offset 80 and the inner type at 82. Address 2, for example, starts at byte 200.
		a = 32 + 84 * i;

		byte[] sName = new byte[16];
		for (int s = 0; s < sName.length; s++) {
		    sName[s] = resp[a + s];
		}
		byte[] lName = new byte[64];
		for (int l = 0; l < lName.length; l++) {
		    lName[l] = resp[a + 16 + l];
		}
		byte[] tp = new byte[2];
		tp[0] = resp[a + 80];
		tp[1] = resp[a + 81];
		byte[] inTp = new byte[2];
		inTp[0] = resp[a + 82];
		inTp[1] = resp[a + 83];

		byte type = tp[0];
		byte innerType = inTp[0];

		ac.shortName = new String(sName);
		ac.longName = new String(lName);
		ac.type = type;
		ac.innerType = innerType;

		// These counts size the group arrays. Types other than 6, 7, and 9 with inner type 0 or 3
		// are counted only in allAddresses.
		switch (type) {
		    case 6:
			dis++;
			ac.typeString = "d3di";
			break;

		    case 7:
			dios++;
			ac.typeString = "d3dio";
			break;

		    case 9:
			switch (innerType) {
			    case 0:
				vrvs++;
				ac.typeString = "vrv";
				break;
			    case 3:
				hrvs++;
				ac.typeString = "hrv";
				break;
			}
			break;
		}
	    }
	}

	// Reached only when the bitmap had no set bit, since every set bit adds a unit.
	if (ACs.size() == 0) {
	    Logger.log(Logger.Mode.EVENT, "ioMonitor - no AC detected [" + serverName + "]");
	    return false;
	}

	// The arrays are sized from the counts above and filled in HashMap iteration order, which sets
	// the order of addresses in group set requests.
	allAddresses = new byte[ACs.size()];
	diAddresses = new byte[dis];
	dioAddresses = new byte[dios];
	vrvAddresses = new byte[vrvs];
	hrvAddresses = new byte[hrvs];

	dis = 0;
	dios = 0;
	vrvs = 0;
	hrvs = 0;
	a = 0;
	for (AC _ac : ACs.values()) {
	    allAddresses[a++] = _ac.address;
	    switch (_ac.type) {
		case 6:
		    diAddresses[dis++] = _ac.address;
		    Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3Di: " + serverName + "." + _ac.address + " - " + _ac.shortName + " [" + serverName + "]");
		    break;
		case 7:
		    dioAddresses[dios++] = _ac.address;
		    Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3Dio: " + serverName + "." + _ac.address + " - " + _ac.shortName + " [" + serverName + "]");
		    break;
		case 9:
		    switch (_ac.innerType) {
			case 0:
			    vrvAddresses[vrvs++] = _ac.address;
			    Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (VRV): " + serverName + "." + _ac.address + " - " + _ac.shortName + " [" + serverName + "]");
			    break;
			case 3:
			    hrvAddresses[hrvs++] = _ac.address;
			    Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner (HRV): " + serverName + "." + _ac.address + " - " + _ac.shortName + " [" + serverName + "]");
			    break;
			default:
			    Logger.log(Logger.Mode.EVENT, "ioMonitor - detected D3 Inner: " + serverName + "." + _ac.address + " - " + _ac.shortName + " [" + serverName + "]");
			    break;
		    }
		    break;
		default:
		    Logger.log(Logger.Mode.EVENT, "ioMonitor - detected unknown AC: " + serverName + "." + _ac.address + " - " + _ac.shortName + " [" + serverName + "]");
		    break;
	    }
	}

	return true;
    }

    /**
     * The reply must be a 32-byte header plus one 32-byte record per detected unit, e.g. 96 bytes
     * for two units. Byte 0 of each record is the address, and the setters run in a fixed order in
     * which setStatus comes before setMalfunctionCode.
     */
    private boolean polling() {

	byte resp[];

	if ((resp = httpPostRead(getCurrentStatus)) == null) {
	    return false;
	}
	if (resp.length != 32 + 32 * ACs.size()) {
	    return false;
	}

	AC ac;
	for (int a = 32; a < resp.length; a += 32) {
	    ac = ACs.get(resp[a]);
	    ac.setStatus(resp[a + 4]);
	    ac.setMalfunctionCode(resp[a + 6], resp[a + 7]);
	    ac.setPower(resp[a + 8]);
	    ac.setOpMode(resp[a + 10], resp[a + 11]);
	    ac.setVentMode(resp[a + 12], resp[a + 13]);
	    ac.setVentAmount(resp[a + 14], resp[a + 15]);
	    ac.setEnableTemp(resp[a + 16]);
	    ac.setRoomTemp(resp[a + 20], resp[a + 21], resp[a + 22], resp[a + 23]);
	    ac.setSetPoint(resp[a + 24], resp[a + 25], resp[a + 26], resp[a + 27]);
	    ac.setFanSpeed(resp[a + 28]);
	    ac.setFanDirection(resp[a + 29]);
	    ac.setFilterSign(resp[a + 30]);
	}

	return true;
    }

    /**
     * Called when a unit turns off. If another unit with the same type and innerType is still on,
     * nothing changes. Otherwise the group flag drops to 0, and the system flag also drops when no
     * unit at all is on.
     */
    private void checkSystemOff(byte type, byte innerType) {
	boolean sys = true;
	for (AC ac : ACs.values()) {
	    if (ac.power == 1) {
		if (!(ac.type == type && ac.innerType == innerType)) {
		    sys = false;
		} else {
		    return;
		}
	    }
	}
	if (sys) {
	    if (sysPower != 0) {
		sysPower = 0;
		ioWrite(genEvents, "power", "0");
	    }
	}
	if (type == 6 && diPower != 0) {
	    diPower = 0;
	    ioWrite(genEvents, "d3di.power", "0");
	} else if (type == 7 && dioPower != 0) {
	    dioPower = 0;
	    ioWrite(genEvents, "d3dio.power", "0");
	} else if (type == 9 && innerType == 0 && vrvPower != 0) {
	    vrvPower = 0;
	    ioWrite(genEvents, "vrv.power", "0");
	} else if (type == 9 && innerType == 3 && hrvPower != 0) {
	    hrvPower = 0;
	    ioWrite(genEvents, "hrv.power", "0");
	}
    }

    /**
     * Clears the system error only once no unit has error 1.
     */
    private void checkSystemError() {
	for (AC ac : ACs.values()) {
	    if (ac.error == 1) {
		return;
	    }
	}
	if (sysError != 0) {
	    sysError = 0;
	    ioWrite(genEvents, "error", "0");
	}
    }

    /**
     * Target lists for group commands, built by detectConfiguration; allAddresses holds every
     * detected unit.
     */
    private byte[] allAddresses;
    private byte[] diAddresses;
    private byte[] dioAddresses;
    private byte[] vrvAddresses;
    private byte[] hrvAddresses;

    /**
     * Parses name=value, lowercased, with on and off turned into 1 and 0. It routes by the part
     * before the first dot: no dot, or a prefix that is neither a group nor a number, applies the
     * whole name to all units; a group name targets that group, and a number targets one known
     * unit. For example, d3di.power=on runs power=1 on diAddresses. A missing = or any other
     * parsing failure returns false.
     */
    private boolean processCommand(String cmd) {
	Logger.log(Logger.Mode.VERBOSE, "commandExecutor - processing command: " + cmd + " [" + serverName + "]");

	cmd = cmd.toLowerCase();

	try {

	    int dot;
	    String[] ev_val = cmd.split("=");
	    String ev = ev_val[0];
	    String val = ev_val[1];
	    if (val.equals("on")) {
		val = "1";
	    } else if (val.equals("off")) {
		val = "0";
	    }

	    String prefix; // address, d3di, d3dio, vrv or hrv

	    dot = ev.indexOf('.');
	    if (dot == -1) {
		return commandExecutor(cmd, GLOBAL_CMD, ev, val, allAddresses);
	    } else {
		prefix = ev.substring(0, dot);
		String func = ev.substring(dot + 1);
		if (prefix.equals("d3di")) {
		    return commandExecutor(cmd, DI_CMD, func, val, diAddresses);
		} else if (prefix.equals("d3dio")) {
		    return commandExecutor(cmd, DIO_CMD, func, val, dioAddresses);
		} else if (prefix.equals("vrv")) {
		    return commandExecutor(cmd, VRV_CMD, func, val, vrvAddresses);
		} else if (prefix.equals("hrv")) {
		    return commandExecutor(cmd, HRV_CMD, func, val, hrvAddresses);
		} else {
		    try {
			// Numbers outside the byte range fail to parse and fall back to the global branch; an
			// unknown address inside the range is logged as an error.
			byte a = Byte.parseByte(prefix);
			if (ACs.get(a) != null) {
			    return commandExecutor(cmd, INDIVIDUAL_CMD, func, val, a);
			} else {
			    Logger.log(Logger.Mode.ERROR, "commandExecutor - address error: " + a + " [" + serverName + "]");
			    return false;
			}
		    } catch (Exception e) {
			return commandExecutor(cmd, GLOBAL_CMD, ev, val, allAddresses);
		    }
		}
	    }
	} catch (Exception e) {
	    Logger.log(Logger.Mode.ERROR, "commandExecutor - command error: " + cmd + " [" + serverName + "]");
	    return false;
	}
    }

    /**
     * Picks a set template by function and value and sends it for all given addresses; the reply
     * is accepted only if every address bit is set. Switch, up/down and vent commands read the
     * current state from the copy that matches cmdType. An unknown function leaves resp null,
     * which is then reported as a response error.
     */
    private boolean commandExecutor(String cmd, int cmdType, String function, String value, byte... addresses) {
	byte[] resp = null;

	try {
	    if (function.equals("power")) {
		if (value.equals("0")) {
		    resp = httpPostRead(formatCommand(setStatus_power_off, addresses));
		} else if (value.equals("1")) {
		    resp = httpPostRead(formatCommand(setStatus_power_on, addresses));
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}

	    } else if (function.equals("opmode")) {
		if (value.equals("fan")) {
		    resp = httpPostRead(formatCommand(setStatus_mode_fan, addresses));
		} else if (value.equals("heat")) {
		    resp = httpPostRead(formatCommand(setStatus_mode_heat, addresses));
		} else if (value.equals("cool")) {
		    resp = httpPostRead(formatCommand(setStatus_mode_cool, addresses));
		} else if (value.equals("dependent")) {
		    resp = httpPostRead(formatCommand(setStatus_mode_dependent, addresses));
		} else if (value.equals("dry")) {
		    resp = httpPostRead(formatCommand(setStatus_mode_dry, addresses));
		} else if (value.equals("auto")) {
		    resp = httpPostRead(formatCommand(setStatus_mode_auto, addresses));
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}

	    } else if (function.equals("vent.mode")) {
		if (value.equals("auto")) {
		    resp = httpPostRead(formatCommand(setStatus_vent_mode_auto, addresses));
		} else if (value.equals("exchange")) {
		    resp = httpPostRead(formatCommand(setStatus_vent_mode_exchange, addresses));
		} else if (value.equals("bypass")) {
		    resp = httpPostRead(formatCommand(setStatus_vent_mode_bypass, addresses));
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}

	    } else if (function.equals("vent.level")) {
		// Switch steps auto to low to high and back to auto while keeping the current freshup
		// flag. A level outside 0 to 2, such as an unset -1, sends nothing and fails the reply
		// check.
		if (value.equals("switch")) {
		    int fu = 0;
		    if (cmdType == GLOBAL_CMD) {
			fu = sysVentFU;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			fu = ACs.get(addresses[0]).ventFU;
		    } else if (cmdType == DI_CMD) {
			fu = diVentFU;
		    } else if (cmdType == DIO_CMD) {
			fu = dioVentFU;
		    } else if (cmdType == VRV_CMD) {
			fu = vrvVentFU;
		    } else if (cmdType == HRV_CMD) {
			fu = hrvVentFU;
		    }
		    int lv = 0;
		    if (cmdType == GLOBAL_CMD) {
			lv = sysVentLvl;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			lv = ACs.get(addresses[0]).ventLvl;
		    } else if (cmdType == DI_CMD) {
			lv = diVentLvl;
		    } else if (cmdType == DIO_CMD) {
			lv = dioVentLvl;
		    } else if (cmdType == VRV_CMD) {
			lv = vrvVentLvl;
		    } else if (cmdType == HRV_CMD) {
			lv = hrvVentLvl;
		    }
		    if (fu == 0) {
			if (lv == 0) {
			    resp = httpPostRead(formatCommand(setStatus_vent_amount_low_normal, addresses));
			} else if (lv == 1) {
			    resp = httpPostRead(formatCommand(setStatus_vent_amount_high_normal, addresses));
			} else if (lv == 2) {
			    resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_normal, addresses));
			}
		    } else {
			if (lv == 0) {
			    resp = httpPostRead(formatCommand(setStatus_vent_amount_low_freshup, addresses));
			} else if (lv == 1) {
			    resp = httpPostRead(formatCommand(setStatus_vent_amount_high_freshup, addresses));
			} else if (lv == 2) {
			    resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_freshup, addresses));
			}
		    }
		} else if (value.equals("auto")) {
		    // Setting a level keeps the current freshup flag, and setting freshup further below
		    // keeps the current level, because one template encodes both.
		    int fu = 0;
		    if (cmdType == GLOBAL_CMD) {
			fu = sysVentFU;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			fu = ACs.get(addresses[0]).ventFU;
		    } else if (cmdType == DI_CMD) {
			fu = diVentFU;
		    } else if (cmdType == DIO_CMD) {
			fu = dioVentFU;
		    } else if (cmdType == VRV_CMD) {
			fu = vrvVentFU;
		    } else if (cmdType == HRV_CMD) {
			fu = hrvVentFU;
		    }
		    if (fu == 1) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_freshup, addresses));
		    } else {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_normal, addresses));
		    }
		} else if (value.equals("low")) {
		    int fu = 0;
		    if (cmdType == GLOBAL_CMD) {
			fu = sysVentFU;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			fu = ACs.get(addresses[0]).ventFU;
		    } else if (cmdType == DI_CMD) {
			fu = diVentFU;
		    } else if (cmdType == DIO_CMD) {
			fu = dioVentFU;
		    } else if (cmdType == VRV_CMD) {
			fu = vrvVentFU;
		    } else if (cmdType == HRV_CMD) {
			fu = hrvVentFU;
		    }
		    if (fu == 1) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_low_freshup, addresses));
		    } else {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_low_normal, addresses));
		    }
		} else if (value.equals("high")) {
		    int fu = 0;
		    if (cmdType == GLOBAL_CMD) {
			fu = sysVentFU;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			fu = ACs.get(addresses[0]).ventFU;
		    } else if (cmdType == DI_CMD) {
			fu = diVentFU;
		    } else if (cmdType == DIO_CMD) {
			fu = dioVentFU;
		    } else if (cmdType == VRV_CMD) {
			fu = vrvVentFU;
		    } else if (cmdType == HRV_CMD) {
			fu = hrvVentFU;
		    }
		    if (fu == 1) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_high_freshup, addresses));
		    } else {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_high_normal, addresses));
		    }
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}

	    } else if (function.equals("vent.freshup")) {
		if (value.equals("0")) {
		    int lv = 0;
		    if (cmdType == GLOBAL_CMD) {
			lv = sysVentLvl;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			lv = ACs.get(addresses[0]).ventLvl;
		    } else if (cmdType == DI_CMD) {
			lv = diVentLvl;
		    } else if (cmdType == DIO_CMD) {
			lv = dioVentLvl;
		    } else if (cmdType == VRV_CMD) {
			lv = vrvVentLvl;
		    } else if (cmdType == HRV_CMD) {
			lv = hrvVentLvl;
		    }
		    if (lv == 0) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_normal, addresses));
		    } else if (lv == 1) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_low_normal, addresses));
		    } else if (lv == 2) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_high_normal, addresses));
		    }
		} else if (value.equals("1")) {
		    int lv = 0;
		    if (cmdType == GLOBAL_CMD) {
			lv = sysVentLvl;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			lv = ACs.get(addresses[0]).ventLvl;
		    } else if (cmdType == DI_CMD) {
			lv = diVentLvl;
		    } else if (cmdType == DIO_CMD) {
			lv = dioVentLvl;
		    } else if (cmdType == VRV_CMD) {
			lv = vrvVentLvl;
		    } else if (cmdType == HRV_CMD) {
			lv = hrvVentLvl;
		    }
		    if (lv == 0) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_auto_freshup, addresses));
		    } else if (lv == 1) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_low_freshup, addresses));
		    } else if (lv == 2) {
			resp = httpPostRead(formatCommand(setStatus_vent_amount_high_freshup, addresses));
		    }
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}

	    } else if (function.equals("setpoint")) {
		// Values are tenths: an explicit 225, or a current 220 with up, both end up as 22.5
		// degrees, sent as a float in bytes 16 to 19. Unlike keypad, no range check is made here.
		float v = 0;
		if (value.equals("up")) {
		    if (cmdType == GLOBAL_CMD) {
			v = sysSetpoint + 5;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			v = ACs.get(addresses[0]).setPoint + 5;
		    } else if (cmdType == DI_CMD) {
			v = diSetpoint + 5;
		    } else if (cmdType == DIO_CMD) {
			v = dioSetpoint + 5;
		    } else if (cmdType == VRV_CMD) {
			v = vrvSetpoint + 5;
		    } else if (cmdType == HRV_CMD) {
			v = hrvSetpoint + 5;
		    }
		} else if (value.equals("down")) {
		    if (cmdType == GLOBAL_CMD) {
			v = sysSetpoint - 5;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			v = ACs.get(addresses[0]).setPoint - 5;
		    } else if (cmdType == DI_CMD) {
			v = diSetpoint - 5;
		    } else if (cmdType == DIO_CMD) {
			v = dioSetpoint - 5;
		    } else if (cmdType == VRV_CMD) {
			v = vrvSetpoint - 5;
		    } else if (cmdType == HRV_CMD) {
			v = hrvSetpoint - 5;
		    }
		} else {
		    try {
			v = Integer.parseInt(value);
		    } catch (Exception e) {
			Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
			return false;
		    }
		}
		v /= 10;
		byte b[] = floatToBytes(v);
		setStatus_setPoint[16] = b[0];
		setStatus_setPoint[17] = b[1];
		setStatus_setPoint[18] = b[2];
		setStatus_setPoint[19] = b[3];
		resp = httpPostRead(formatCommand(setStatus_setPoint, addresses));

	    } else if (function.equals("fan.speed")) {
		// Switch goes low to mid to high and back to low; an unknown stored speed sends nothing.
		if (value.equals("switch")) {
		    byte fs = 0;
		    if (cmdType == GLOBAL_CMD) {
			fs = sysFanSpeed;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			fs = ACs.get(addresses[0]).fanSpeed;
		    } else if (cmdType == DI_CMD) {
			fs = diFanSpeed;
		    } else if (cmdType == DIO_CMD) {
			fs = dioFanSpeed;
		    } else if (cmdType == VRV_CMD) {
			fs = vrvFanSpeed;
		    } else if (cmdType == HRV_CMD) {
			fs = hrvFanSpeed;
		    }
		    if (fs == 0) {
			resp = httpPostRead(formatCommand(setStatus_fanSpeed_mid, addresses));
		    } else if (fs == 1) {
			resp = httpPostRead(formatCommand(setStatus_fanSpeed_high, addresses));
		    } else if (fs == 2) {
			resp = httpPostRead(formatCommand(setStatus_fanSpeed_low, addresses));
		    }
		} else if (value.equals("low")) {
		    resp = httpPostRead(formatCommand(setStatus_fanSpeed_low, addresses));
		} else if (value.equals("mid")) {
		    resp = httpPostRead(formatCommand(setStatus_fanSpeed_mid, addresses));
		} else if (value.equals("high")) {
		    resp = httpPostRead(formatCommand(setStatus_fanSpeed_high, addresses));
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}

	    } else if (function.equals("fan.direction")) {
		// Switch goes 0 through 4, then swing, then back to 0; any other stored byte sends
		// nothing.
		if (value.equals("switch")) {
		    byte fd = 0;
		    if (cmdType == GLOBAL_CMD) {
			fd = sysFanDir;
		    } else if (cmdType == INDIVIDUAL_CMD) {
			fd = ACs.get(addresses[0]).fanDir;
		    } else if (cmdType == DI_CMD) {
			fd = diFanDir;
		    } else if (cmdType == DIO_CMD) {
			fd = dioFanDir;
		    } else if (cmdType == VRV_CMD) {
			fd = vrvFanDir;
		    } else if (cmdType == HRV_CMD) {
			fd = hrvFanDir;
		    }
		    if (fd == 0) {
			resp = httpPostRead(formatCommand(setStatus_fanDirection_1, addresses));
		    } else if (fd == 1) {
			resp = httpPostRead(formatCommand(setStatus_fanDirection_2, addresses));
		    } else if (fd == 2) {
			resp = httpPostRead(formatCommand(setStatus_fanDirection_3, addresses));
		    } else if (fd == 3) {
			resp = httpPostRead(formatCommand(setStatus_fanDirection_4, addresses));
		    } else if (fd == 4) {
			resp = httpPostRead(formatCommand(setStatus_fanDirection_swing, addresses));
		    } else if (fd == 7) {
			resp = httpPostRead(formatCommand(setStatus_fanDirection_0, addresses));
		    }
		} else if (value.equals("0")) {
		    resp = httpPostRead(formatCommand(setStatus_fanDirection_0, addresses));
		} else if (value.equals("1")) {
		    resp = httpPostRead(formatCommand(setStatus_fanDirection_1, addresses));
		} else if (value.equals("2")) {
		    resp = httpPostRead(formatCommand(setStatus_fanDirection_2, addresses));
		} else if (value.equals("3")) {
		    resp = httpPostRead(formatCommand(setStatus_fanDirection_3, addresses));
		} else if (value.equals("4")) {
		    resp = httpPostRead(formatCommand(setStatus_fanDirection_4, addresses));
		} else if (value.equals("swing")) {
		    resp = httpPostRead(formatCommand(setStatus_fanDirection_swing, addresses));
		} else {
		    Logger.log(Logger.Mode.ERROR, "commandExecutor - invalid command: " + cmd + " [" + serverName + "]");
		    return false;
		}
	    }
	    if (checkSetResponse(resp, addresses)) {
		Logger.log(Logger.Mode.LOG, "commandExecutor - command OK: " + cmd + " [" + serverName + "]");
		return true;
	    } else {
		Logger.log(Logger.Mode.ERROR, "commandExecutor - command response error: " + cmd + " [" + serverName + "]");
		return false;
	    }
	} catch (Exception e) {
	    Logger.log(Logger.Mode.ERROR, "commandExecutor - Exception in thread [" + serverName + "] - " + e);
	    return false;
	}
    }

    /**
     * A set reply must be 36 bytes, with the bit of each target address set at byte 20 + addr/8,
     * bit addr%8; e.g. address 11 is byte 21, bit 3. An empty address list passes on length alone.
     */
    private boolean checkSetResponse(byte resp[], byte[] addresses) {
	if (resp == null) {
	    return false;
	}
	if (resp.length != 36) {
	    return false;
	}
	for (byte addr : addresses) {
	    int a = 20 + addr / 8;
	    int b = addr % 8;
	    if (((resp[a] >>> b) & 0x01) == 0) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Builds a set request from the 32-byte header followed by one copy of cmd per address, with
     * byte 0 replaced by that address. For two addresses and a 24-byte template the result is 80
     * bytes: 80 is written little-endian in bytes 0 to 3 and 2 in byte 8. Header and template are
     * both changed in place, so ret is filled from their state at this call.
     */
    private byte[] formatCommand(byte[] cmd, byte[] addresses) {
	byte[] ret = new byte[setStatus_header.length + (cmd.length * addresses.length)];
	setStatus_header[0] = (byte) (ret.length & 0xFF);
	setStatus_header[1] = (byte) ((ret.length >> 8) & 0xFF);
	setStatus_header[2] = (byte) ((ret.length >> 16) & 0xFF);
	setStatus_header[3] = (byte) ((ret.length >> 24) & 0xFF);
	setStatus_header[8] = (byte) addresses.length;
	for (int i = 0; i < setStatus_header.length; i++) {
	    ret[i] = setStatus_header[i];
	}
	for (int i = 0; i < addresses.length; i++) {
	    cmd[0] = addresses[i];
	    for (int j = 0; j < cmd.length; j++) {
		ret[setStatus_header.length + i * cmd.length + j] = cmd[j];
	    }
	}
	return ret;
    }

    /**
     * Publishes a value under serverName.name, with or without an event, and mirrors it to the GUI
     * when that is enabled.
     */
    private void ioWrite(boolean event, String name, String value) {
	name = serverName + "." + name;
	if (event) {
	    SystemState.ioWrite(name, value);
	} else {
	    SystemState.ioWriteNoEvents(name, value);
	}
	if (guiSupport) {
	    uiSet(name, value);
	}
    }

    /**
     * Turns a published value into widget updates chosen by the name's suffix; a name with no
     * matching suffix changes nothing on screen.
     */
    private void uiSet(String name, String value) {
	if (name.endsWith(".temp") || name.endsWith(".setpoint")) {
	    // "225" is shown as "22.5 &deg;C".
	    value = Float.toString(Float.parseFloat(value) / 10);
	    value = value + " &deg;C";
	    user.uiSet(name, "value", value);
	} else if (name.endsWith(".connection")) {
	    // The connection label is shown for any value other than online.
	    String vis = "true";
	    if (value.equals("online")) {
		vis = "false";
	    }
	    user.uiSet(name + ".label", "visible", vis);
	} else if (name.endsWith(".error")) {
	    String vis = "false";
	    if (value.equals("1")) {
		vis = "true";
	    }
	    user.uiSet(name + ".label", "visible", vis);
	} else if (name.endsWith(".filter.sign")) {
	    String vis = "false";
	    if (value.equals("1")) {
		vis = "true";
	    }
	    user.uiSet(name + ".label", "visible", vis);
	} else if (name.endsWith(".power")) {
	    // Power also shows or hides the setpoint widget, whose name is found by replacing power
	    // with setpoint in the full name.
	    if (value.equals("1")) {
		user.uiSet(name + ".label.on", "visible", "true");
		user.uiSet(name + ".label.off", "visible", "false");
		user.uiSet(name, "value", "ON");
		user.uiSet(name.replace("power", "setpoint"), "visible", "true");
	    } else if (value.equals("0")) {
		user.uiSet(name + ".label.on", "visible", "false");
		user.uiSet(name + ".label.off", "visible", "true");
		user.uiSet(name, "value", "OFF");
		user.uiSet(name.replace("power", "setpoint"), "visible", "false");
	    }

	} else if (name.endsWith(".opmode")) {
	    // Choice-type values are shown by hiding every listed label and then showing the one named
	    // by the value.
	    user.uiSet(name + ".label.fan", "visible", "false");
	    user.uiSet(name + ".label.heat", "visible", "false");
	    user.uiSet(name + ".label.cool", "visible", "false");
	    user.uiSet(name + ".label.dependent", "visible", "false");
	    user.uiSet(name + ".label.dry", "visible", "false");
	    user.uiSet(name + ".label.auto-heat", "visible", "false");
	    user.uiSet(name + ".label.auto-cool", "visible", "false");
	    user.uiSet(name + ".label." + value, "visible", "true");
	} else if (name.endsWith(".vent.mode")) {
	    user.uiSet(name + ".label.auto", "visible", "false");
	    user.uiSet(name + ".label.exchange", "visible", "false");
	    user.uiSet(name + ".label.bypass", "visible", "false");
	    user.uiSet(name + ".label." + value, "visible", "true");
	} else if (name.endsWith(".vent.level")) {
	    user.uiSet(name + ".label.auto", "visible", "false");
	    user.uiSet(name + ".label.low", "visible", "false");
	    user.uiSet(name + ".label.high", "visible", "false");
	    user.uiSet(name + ".label." + value, "visible", "true");
	} else if (name.endsWith(".vent.freshup")) {
	    if (value.equals("1")) {
		user.uiSet(name + ".label.on", "visible", "true");
		user.uiSet(name + ".label.off", "visible", "false");
	    } else if (value.equals("0")) {
		user.uiSet(name + ".label.on", "visible", "false");
		user.uiSet(name + ".label.off", "visible", "true");
	    }
	} else if (name.endsWith(".fan.speed")) {
	    user.uiSet(name + ".label.low", "visible", "false");
	    user.uiSet(name + ".label.mid", "visible", "false");
	    user.uiSet(name + ".label.high", "visible", "false");
	    user.uiSet(name + ".label." + value, "visible", "true");
	} else if (name.endsWith(".fan.direction")) {
	    user.uiSet(name + ".label.0", "visible", "false");
	    user.uiSet(name + ".label.1", "visible", "false");
	    user.uiSet(name + ".label.2", "visible", "false");
	    user.uiSet(name + ".label.3", "visible", "false");
	    user.uiSet(name + ".label.4", "visible", "false");
	    user.uiSet(name + ".label.swing", "visible", "false");
	    user.uiSet(name + ".label." + value, "visible", "true");
	}
    }

    // reads one header character, failing when the device has closed the connection
    private char readChar(BufferedInputStream in) throws IOException {
	int r = in.read();
	if (r == -1) {
	    throw new EOFException();
	}
	return (char) r;
    }

    /**
     * Sends one binary POST over a new connection, with a 3 s connect and 10 s read timeout, and
     * returns the body, or null on any failure. The reply is parsed by position: a status line
     * ending in OK, four skipped lines, a line whose text after the first colon is the body
     * length, one more line, then exactly that many bytes.
     */
    private byte[] httpPostRead(byte[] data) {
	if (data == null) {
	    return null;
	}

	BufferedInputStream in = null;
	OutputStream out = null;

	try {
	    Socket socket = new Socket();
	    socket.connect(serverSocket, 3000);
	    socket.setSoTimeout(10000);

	    in = new BufferedInputStream(socket.getInputStream());
	    out = socket.getOutputStream();

	    String header = "POST /cmd/ HTTP/1.1\r\n"
		    + "Content-Length: " + data.length + "\r\n"
		    + "Content-type: application/octet-stream\r\n"
		    + "\r\n";
	    out.write(header.getBytes());
	    out.write(data);
	    out.flush();

	    char c;
	    StringBuffer res = new StringBuffer();
	    while (true) {
		if ((c = readChar(in)) == (char) 0x0A) {
		    // A status line such as HTTP/1.1 200 OK passes; any other status returns null before
		    // anything more is read.
		    if (!res.toString().trim().endsWith("OK")) {
			return null;
		    }
		    while ((c = readChar(in)) != (char) 0x0A);
		    while ((c = readChar(in)) != (char) 0x0A);
		    while ((c = readChar(in)) != (char) 0x0A);
		    while ((c = readChar(in)) != (char) 0x0A);
		    res = new StringBuffer();
		    while (true) {
			if ((c = readChar(in)) == (char) 0x0A) {
			    break;
			}
			res.append(c + "");
		    }
		    // From a line such as Content-Length: 36 this takes 36; a line without a colon is
		    // parsed whole, since indexOf gives -1.
		    String l = res.toString().substring(res.indexOf(":") + 1).trim();
		    int len;
		    try {
			len = Integer.parseInt(l);
		    } catch (Exception e) {
			return null;
		    }
		    if (len < 0) {
			return null;
		    }
		    while ((c = readChar(in)) != (char) 0x0A);
		    ByteArrayOutputStream body = new ByteArrayOutputStream();
		    // A stream that ends early throws, and the catch turns that into null.
		    for (int i = 0; i < len; i++) {
			int r = in.read();
			if (r == -1) {
			    throw new EOFException();
			}
			body.write(r);
		    }
		    return body.toByteArray();
		}
		res.append(c + "");
	    }
	} catch (Exception e) {
	    Logger.log(Logger.Mode.VERBOSE, "ioMonitor - communication error [" + serverName + "] - " + e.getLocalizedMessage());
	    return null;
	} finally {
	    // Closing a socket's stream also closes the socket. When connect fails, both streams are
	    // null and the resulting exceptions are ignored.
	    try {
		in.close();
	    } catch (Exception e) {
	    }
	    try {
		out.close();
	    } catch (Exception e) {
	    }
	}
    }

    /**
     * Joins four bytes, least significant first, into float bits: 00 00 B4 41 gives 0x41B40000,
     * which is 22.5.
     */
    private float bytesToFloat(byte b1, byte b2, byte b3, byte b4) {
	int i = (b1 & 0xFF) + ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 16) + ((b4 & 0xFF) << 24);
	return Float.intBitsToFloat(i);
    }

    /**
     * Inverse of bytesToFloat: 22.5f yields the bytes 0x00, 0x00, 0xB4 and 0x41, least significant
     * first.
     */
    private byte[] floatToBytes(float f) {
	int i = Float.floatToRawIntBits(f);
	byte v[] = new byte[4];
	v[0] = (byte) (i & 0xFF);
	v[1] = (byte) ((i >>> 8) & 0xFF);
	v[2] = (byte) ((i >>> 16) & 0xFF);
	v[3] = (byte) ((i >>> 24) & 0xFF);
	return v;
    }
}
