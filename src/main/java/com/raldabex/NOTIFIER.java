/*
 * Drives one fire-alarm panel over Modbus as an IO server. monitor parses the server's options,
 * fires startup events, runs init to discover loops, sensors, modules, LCDs and annunciators, then
 * loops: it takes commands from the server's queue and polls the panel again. Each poll compares
 * every reading with a cached copy and acts only on change: it publishes the value through ioWrite
 * as "<server>.<name>" in SystemState, updates GUI label visibility and, with the GUI on, prepends
 * a localized line to a bounded log. Commands arrive as "name=value" strings in the queue, and
 * processCommand maps them to single-register Modbus writes; keypad only stores a GUI value in
 * SystemState. The caches, discovery tables and log list are instance state shared by init,
 * polling and the poll helpers, so init must run before polling, and the initialized flag holds
 * back GUI logging until the first poll has finished.
 */
package com.raldabex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
* 
* Notifier ioServer.
* 
*/

public class NOTIFIER {
	
	/**
	 * Runs the whole lifecycle for one ioIndex and returns only once me.quit is set or polling
	 * throws. The quit flag is read on each loop pass, and me.heartbeat is stamped after each
	 * step, so its age shows how long ago the last completed exchange or pass ended.
	 */
	void monitor(int ioIndex, ioMonitor me) {
	
		// Marks the server not initialized before anything else, so shared state never shows it
		// ready while options or discovery are still pending. It becomes true only after discovery
		// and the first poll have both succeeded.
		SystemState.ioServersInitializedSet(ioIndex, false);
		// The three per-server settings come by ioIndex from parallel vectors in Configuration, so
		// ioIndex must be a valid index in each of them.
		serverName   = Configuration.ioServersName.elementAt(ioIndex);
		commPort	 = Configuration.ioServersComm.elementAt(ioIndex);
		ioqtx		 = Configuration.ioQueueTx.elementAt(ioIndex);
		
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		
		// Processing driver specific options
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma-separated key=value items, e.g. "gui=false,pollinterval=5,address=3".
		// Keys and values are trimmed and lowercased, a bare key such as "gui" counts as "true",
		// empty items are skipped and unknown keys are ignored without a message.
		for(int i = 0; i < sa.length; i++) {
			if(sa[i].length() > 0){
				String[] sb = sa[i].split("=");
				if(sb.length >= 1) {
					String param = sb[0].trim().toLowerCase();
					// Only sb[1] is read as the value, so an item like "a=b=c" keeps "b" and drops
					// the rest.
					String value = sb.length == 1 ? "true" : sb[1].trim().toLowerCase();
					if(param.equals("gui")) {
						if(value.equalsIgnoreCase("true")) {
							// The gui and startupevents options accept only true or false. Any
							// other word logs a format error and keeps the current setting.
							guiSupport = true;
						} else if(value.equalsIgnoreCase("false")) {
							// gui=false also sets logLines to 0, which stops the poll helpers from
							// building log text. Items are applied in order, so a later loglines
							// item in the same list can set logLines again.
							guiSupport = false;
							logLines = 0;
						} else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - gui ignored");
					} else if(param.equals("startupevents")) {
						if(value.equalsIgnoreCase("true")) {
							startupEvents = true;
						} else if(value.equalsIgnoreCase("false")) {
							startupEvents = false;
						} else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - startupevents ignored");
					} else  if(param.equals("address")) {
						// Unlike pollinterval, a non-numeric address, lastzone or loglines value
						// is not caught here, so Integer.parseInt's NumberFormatException
						// propagates out of monitor before any startup event fires.
						int v = Integer.parseInt(value);
						// The Modbus unit id must be 1 to 255; any other number logs an error and
						// keeps the default of 1.
						if(v > 0 && v < 256) unitModbusId = v; else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - address ignored");
					} else  if(param.equals("lastzone")) {
						int v = Integer.parseInt(value);
						// lastZone bounds both the zone poll and zone commands. Both -1 and 0 turn
						// zone polling off, because the zone loop starts at 1. 150 is the highest
						// index zoneStatus can hold.
						if(v >= -1 && v <= 150) lastZone = v; else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - zonelimit ignored");
					} else  if(param.equals("pollinterval")) {
						try {
							// The option is in seconds and is stored in milliseconds, so
							// pollinterval=5 becomes 5000. Zero, negatives and non-numbers reach
							// the catch through the thrown exception, and the 1000 ms default
							// stays.
							int itvl = Integer.parseInt(value);
							if(itvl < 1) throw new Exception();
							pollinterval = itvl * 1000;
						} catch(Exception e) {
							raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - pollinterval ignored");
						}
					} else if(param.equals("loglines")) {
						int v = Integer.parseInt(value);
						// Zero is accepted and means the poll helpers build no log lines;
						// negatives are rejected.
						if(v >= 0) logLines = v; else raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - loglines ignored");
					}
				}
			}
		}
		
		//	User startup event
		try {
			// The user hook runs before any Modbus traffic. Any exception it throws is logged and
			// startup goes on.
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) { raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e); }
		//
		//	IO Startup events
		if(ioIndex > 0) {
			// Two named events fire, one by index and one by server name; index 0 uses the bare
			// "IOSTART". Example: ioIndex 2 on a server named "FP" fires "IOSTART2" and then
			// "IOSTARTFP".
			events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		} else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		
		
		// Gui supports
		if(guiSupport) {
			
			//	Plugin register
			PluginsWrapper.register(serverName, 42, this);
			
			// Language
			switch(Configuration.language) {
				// The date format for log entries is created only with GUI support, the only case
				// in which uiLog uses it. Codes 1 and 2 match the language codes in languageInit,
				// and any other code falls back to English.
				case 1:
					dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ITALIAN);
					break;
				case 2:
					dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.FRENCH);
					break;
				default:
					dateFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.ENGLISH);
			}
		}
		
		// init must come before the first polling call, because polling reads the loop, sensor,
		// module, LCD and annunciator tables that init fills.
		try {
			init(me);
			// The first poll publishes through the event path only when startupevents is on. It
			// runs while initialized is still false, so it fills the caches and labels but adds no
			// GUI log lines.
			polling(me, startupEvents);
			
			// initialized gates uiLog and the offline notice at exit, so it is set only after init
			// and the first poll have both returned.
			initialized = true;
			SystemState.ioServersInitializedSet(ioIndex, true);
			// connection=online is sent with events on regardless of startupevents, and through
			// uiSet it hides the offline label.
			ioWrite(true, "connection", "online");
			uiLog("ONLINE");
		} catch(Exception e) {
			log(LOG_ERROR, "ioMonitor - Initializzation error - " + e.getLocalizedMessage());
			// On any init or first-poll failure the thread waits ABORT_DELAY (30 s) before setting
			// quit. The polling loop is then skipped and control goes straight to the exit steps.
			// No offline notice is sent, because initialized is still false.
			sleep(ABORT_DELAY);
			me.quit = true;
		}
		
		// Set HeartBeat
		me.heartbeat = System.currentTimeMillis();
		
		String cmd = null;
		
		// Loop
		try {
			// Each pass waits on the command queue for up to pollinterval ms, so the queue wait
			// also serves as the pause between polls; a command cuts the pause short.
			while(!me.quit) {
				if((cmd = ioqtx.poll(pollinterval, TimeUnit.MILLISECONDS)) != null) {
					// After one command arrives, up to ten more that are already queued are taken
					// without waiting, so at most eleven commands run before the next poll. For
					// example, with 30 queued commands the first pass handles 11 and the rest wait
					// for later passes.
					int counter = 0;
					do {
						processCommand(cmd);
					} while(counter++ < 10 && (cmd = ioqtx.poll()) != null);
				}
				// Polls after the first always publish with events, whatever startupevents says. A
				// failed read throws out of the while loop and ends the monitor.
				polling(me, true);
				// Runs on every pass to blank the newest-entry display once it is older than ten
				// seconds.
				uiUpdate();
				me.heartbeat = System.currentTimeMillis();				
			}
		} catch(Exception e) {
			// A polling exception ends the loop without setting quit. The method then runs the
			// same exit steps as a normal quit.
			log(LOG_ERROR, "ioMonitor - Polling loop error - " + e.getLocalizedMessage());
		}
		
		// The initialized mark in SystemState is cleared on every exit path, whether startup
		// failed or polling failed.
		SystemState.ioServersInitializedSet(ioIndex, false);
		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		
		//	io server offline
		if(initialized) {
			// The offline notice goes out only if the server once came online, so a failed startup
			// sends no connection value at all.
			ioWrite(true, "connection", "offline");
			uiLog("OFFLINE");
		}
	}
	
    /**
     * Manages commands from gui object or plugins.
     * Plugins can inject commands in IO queues using: <code>PluginsWrapper.ioWrite()</code>.<br><br>
     * @param  	id 			a string representing a gui object name optionally followed by a period and a value. 
     * 						Anything after the last period is treated as a value.
     * @return				<code>""</code> (empty String), or <code>null</code> if the command could not be processed.
     */
    public String keypad(String id) {
    	// Without GUI support the id is ignored and "" is still returned, so a null result can
    	// only mean a malformed id.
    	if(guiSupport) {
    		try {
				// The id is split at its last period. For example, "zone.3.disabled.1" gives name
				// "zone.3.disabled" and value "1". An id with no period makes lastIndexOf return
				// -1 and substring throw, so the method returns null.
				int pointidx = id.lastIndexOf('.');
				String name = id.substring(0, pointidx).trim();
				String value = id.substring(pointidx + 1).trim();
				log(LOG_EVENT, "keypad - processing command: " + name + " = " + value);
				// The value is stored under the server-prefixed name as an IO value in
				// SystemState; this method sends nothing to the panel itself.
				SystemState.ioSet(serverName + "." + name, value);
			} catch (Exception e) {
				log(LOG_ERROR, "keypad - exception processing command: " + id);
				return null;
			}
    	}
    	return "";
    }
    
	public static final String[] WebObjects = null;
	
	
    
    // ---------------------------------------------  UNIT OBJECTS  ---------------------------------------------

	// Default Gui section name
	private String serverName;
	// Communications queue
	private ArrayBlockingQueue<String> ioqtx;
	// IO Communications Port
	private String commPort;
	// Modbus Unit Id
	private int unitModbusId = 1;
	// Date format
	private DateFormat dateFormat;
	// Gui support
    private boolean guiSupport = true;
	// Generate events on startup
    private boolean startupEvents = false;
    // Millis
    private int pollinterval = 1000;
	// Last polled zone
	private int lastZone = 150;
	//  Number of entries in LOG
	private int logLines = 100;
	// Strings for gui support
	private String[] string = new String[200];
	// Delay before exit in case of error
	private static final long ABORT_DELAY = 30000L;
	// Logging levels
	private static final int LOG_MESSAGE = 0;
	/**
	 * LOG_EVENT is used for keypad commands and LOG_VERBOSE for queued commands. LOG_MESSAGE
	 * carries the discovery results, and LOG_ERROR carries failures.
	 */
	private static final int LOG_EVENT   = 1;
	private static final int LOG_VERBOSE = 2;
	private static final int LOG_ERROR   = 3;
	// Marker for slided initializzation
	private boolean initialized = false;
	// Timer for gui events log
	private long logTime;
	//  LIFO log entries
	private LinkedList<String> logEntries = new LinkedList<String>();
	// Bit map active LOOPs (índex 1 ... 16)
    private boolean[] loopConfig = new boolean[17];
    //  Types of active SENSORs
    private short[][] sensorConfig = new short[17][100];
    //  Types of active MODULEs
    private short[][] moduleConfig = new short[17][100];
 	//  LCDs
    private boolean[] lcdConfig = new boolean[17];
	//  ANCs
    private boolean[][] annunciatorConfig = new boolean[17][5];
	 

	// ---------------------------------------------  POLLED VARIABLES  -------------------------------------
	// Fire
	private short panelFireNormal = -1;
	/**
	 * Each cached panel flag starts at -1, while polling yields only 0 or 1, so the first poll
	 * publishes every flag once.
	 */
	private short panelFireExclusions = -1;
	private short panelFireTest = -1;
	private short panelFireFault = -1;
	private short panelFireAlarm = -1;
	private short panelFireAlarmSilent = -1;
	private short panelFireUnknown = -1;
	// Technical
	private short panelTechNormal = -1;							
	private short panelTechExclusions = -1;							
	private short panelTechTest = -1;									
	private short panelTechFault = -1;								
	private short panelTechAlarm = -1;								
	private short panelTechUnknown = -1;	
	// Fault 1
	private short ideFltBattDiscon = -1;							
	/**
	 * Each fault flag is cached as 0 or 1, taken from whether one register's low byte is non-zero.
	 * The number at the end of its log line is that register's address.
	 */
	private short ideFltPower = -1;										
	private short ideFltBattUnbal = -1;								
	private short ideFltBattFail = -1;								
	private short ideFltBex = -1;											
	private short ideFltEarth = -1;
	private short ideFltUndervoltage = -1;					
	private short ideFltOvervoltage = -1;								
	private short ideFltLcopen = -1;									
	private short ideFltLcshort = -1; 									
	private short ideFltFuser = -1;									
	private short ideFltBattChargerUv = -1;					
	private short ideFltBattChargerOv = -1;					
	private short ideFilesysClearError = -1;						
	private short ideFilesysInitError = -1;							
	private short ideReliabParMod = -1;								
	private short ideHardkeyEna = -1;									
	private short idePowerOn = -1;										
	// Fault 2
	private short ideWdtReset = -1;										
	/**
	 * Second fault bank, read from registers 20 to 30 in polling stage 2, using the same 0/1 rule.
	 */
	private short ideCfgError = -1; 									
	private short ideFilesystemErr = -1;								
	private short ideFltHardClock = -1;								
	private short ideFltArchFull = -1;									
	private short ideFltArchFullWrng = -1;						
	private short ideFltZoneDefault = -1;								
	private short ideSibOffline = -1;										
	private short ideSibNotPrg = -1;									
	private short idePcInvalidCmd = -1;									
	private short ideFltArchDisabled = -1;
	// Interface devices
	private short[] ideLibOffline = new short[5];
	/**
	 * Indexed by lib number 1 to 4. The constructor sets those entries to -1, and index 0 is never
	 * read.
	 */
	private short[] ideLibCfgError = new short[5];
	private short[] ideLibNotPrg = new short[5];
	// Polled status
	private short[] loopStatus = new short[17];
	/**
	 * loopStatus and lcdStatus are indexed 1 to 16. annunciatorStatus is [group 1..16][position
	 * 0..4], and zoneStatus is indexed by zone number up to 150.
	 */
	private short[] lcdStatus = new short[17];
	private short[][] annunciatorStatus = new short[17][5];
	private short[] zoneStatus = new short[151];
	/**
	 * Sensor and module caches are indexed [loop][address] and hold masked low bytes (0 to 255).
	 * init sets them to -1 before the first poll.
	 */
	private short[][] sensorStatus = new short[17][100];
	private short[][] sensorAnalog = new short[17][100];
	private short[][] moduleStatus = new short[17][100];
	private short[][] moduleAnalog = new short[17][100];
	
	
	// ---------------------------------------------- METHODS --------------------------------------------------
	
	public NOTIFIER() {
		// The -1 sentinel in lib slots 1 to 4 makes the first stage-3 poll publish each lib flag,
		// since those readings are only 0 or 1.
		ideLibOffline[1] = ideLibOffline[2] = ideLibOffline[3] = ideLibOffline[4] = -1;
		ideLibCfgError[1] = ideLibCfgError[2] = ideLibCfgError[3] = ideLibCfgError[4] = -1;
		ideLibNotPrg[1] = ideLibNotPrg[2] = ideLibNotPrg[3] = ideLibNotPrg[4] = -1;
		// Loop, LCD and annunciator caches are zero-filled here. Zone, sensor and module caches
		// get -1 later, in init.
		loopStatus = new short[17];
		lcdStatus = new short[17];
		annunciatorStatus = new short[17][5];
		zoneStatus = new short[151];
		sensorStatus = new short[17][100];
		sensorAnalog = new short[17][100];
		moduleStatus = new short[17][100];
		moduleAnalog = new short[17][100];
	}
	
	
	/**
	 * Read sensors and modules configuration. In case of error throws exception with message:<br>
	 * <ul>
	 * <li>"<i>Initialization error: offline"</i>
	 * <li>"<i>Initialization error: HARDKEY_ENA or POWER_ON"</i>
	 * <li>"<i>Initialization error: loops discovery failed"</i> 
	 * <li>"<i>Initialization error: sensors discovery failed"</i> 
	 * <li>"<i>Initialization error: modules discovery failed"</i> 
	 * <li>"<i>Initialization error: LCDs discovery failed"</i> 
	 * <li>"<i>Initialization error: annunciators discovery failed"</i> 
	 * </ul>
	*/

	private void init(ioMonitor me) throws Exception {
		// Initialization
		long discoveryDeadline = System.currentTimeMillis() + 200000L;
		int i,j;
        byte[] d;
        // Initialize
        for(i = 0; i < zoneStatus.length; i++) zoneStatus[i] = -1;
		// Setting status and analog caches to -1 makes the first poll publish every configured
		// sensor and module, because their readings are masked to 0 to 255 and can never equal -1.
		for(i = 0; i < sensorStatus.length; i++) for(j = 0; j < sensorStatus[0].length; j++) {
			sensorStatus[i][j] = sensorAnalog[i][j] = -1;
		}
		for(i = 0; i < moduleStatus.length; i++) for(j = 0; j < moduleStatus[0].length; j++) {
			moduleStatus[i][j] = moduleAnalog[i][j] = -1;
		}
		// Language and Gui log init
		if(guiSupport) {
			// The string table must be filled before the first uiLog call, since every log line is
			// built from it.
			languageInit();
			// Restore log
            String log = SystemState.varGet("_notifier." + serverName + ".log!");
            // Restores the log that uiLog stored in the "_notifier.<server>.log!" variable.
            // Entries were saved with "<br>" after each one, and split drops the trailing empty
            // piece.
            if(log != null) {
            	String[] la = log.split("<br>");
            	for(i = 0; i < la.length; i++) logEntries.add(la[i]);
            }
    		// Pushes the restored log to the GUI at once, before any panel reply.
    		uiLog();
		}
		// Check for offline or lost communication
		while(System.currentTimeMillis() < discoveryDeadline) {
			// The heartbeat is stamped on each pass of this wait, which can last up to 200 s.
			me.heartbeat = System.currentTimeMillis();
            // Reads registers 0x12 and 0x13. A valid reply is 6 bytes: 2 header bytes plus two
            // 2-byte registers. A null reply aborts at once rather than retrying.
            d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x0012, 2);
			if(d == null) throw new Exception("Initialization error: offline");
			// Registers 0x12 and 0x13 are the same hard-key and power-on flags that polling reads
			// at d[39] and d[41]. Discovery goes on once both registers are fully zero; a non-zero
			// byte, high byte included, is waited out until the 200 s have passed, then aborts init.
			if(d.length == 6 && d[2] == 0 && d[3] == 0 && d[4] == 0 && d[5] == 0) break;
			// Gives up before sleeping if another pollinterval would pass the deadline. With the
			// 1000 ms default, the last check starts at most about 199 s after the wait began.
			if(System.currentTimeMillis() + pollinterval >= discoveryDeadline) throw new Exception("Initialization error: HARDKEY_ENA or POWER_ON"); 
			sleep(pollinterval);
        }
		// Scan loops
        d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x002B, 16);
        if(d == null || d.length != 34) throw new Exception("Initialization error: loops discovery failed");
        StringBuffer sb = new StringBuffer();
        for(i = 1; i <= 16; i++) {
           	// Loop i's low byte sits at d[1 + 2*i], so loop 1 is d[3] and loop 16 is d[33]. Only
           	// bit 0 marks the loop present.
           	if((d[1 + 2*i] & 0x0001) != 0) {
           		loopConfig[i] = true;
           		sb.append(' ');
           		sb.append(i);
           	} else {
           		loopConfig[i] = false;
            }
        }
        me.heartbeat = System.currentTimeMillis();
        // Goes to the message log even without GUI support, because LOG_MESSAGE is never filtered.
        log(LOG_MESSAGE, "Detected loops:" + (sb.length() > 0 ? sb.toString() : " --"));
		// Enum Sensors
        for(int l = 1; l <= 16; l++) if(loopConfig[l]) {
        	sb = new StringBuffer();
            for(int p = 0; p < 5; p++) {
                d = Modbus.readHoldingRegisters(commPort, unitModbusId, 5000 + 1 + 100*(l-1) + 20*p, 20);
                if(d == null || d.length != 42) throw new Exception("Initialization error: sensors discovery failed");
                for(i = 0; i < 20; i++) {
                	// The low byte of each register is the type code, and 0 means no sensor. A
                	// stored non-zero code is what later makes an address polled and commandable.
                	short t = (short)(d[3+i*2] & 0xFF);
                	int   s = p*20+i+1;
                	if(t != 0) {
                		sensorConfig[l][s] = t;
                		sb.append(' ');
                		sb.append(s);
                		sb.append(": ");
                		// decodeSensorType returns null for a code it does not list, and
                		// StringBuffer appends that as "null".
                		sb.append(decodeSensorType(t));
                	}
                }
                me.heartbeat = System.currentTimeMillis();
            }
            log(LOG_MESSAGE, "Detected sensors [loop " + l + "]:" + (sb.length() > 0 ? sb.toString() : " --"));
        }
        // Enum Modules
        for(int l = 1; l <= 16; l++) if(loopConfig[l]) {
        	sb = new StringBuffer();
            for(int p = 0; p < 5; p++) {
                // Modules use the same layout as sensors, at base 14001 + 100*(loop-1), with
                // decodeModuleType naming the codes.
                d = Modbus.readHoldingRegisters(commPort, unitModbusId, 14000 + 1+100*(l-1) + 20*p, 20);
                if(d == null || d.length != 42) throw new Exception("Initialization error: modules discovery failed");
                for(i = 0; i < 20; i++) {
                	short t = (short)(d[3+i*2] & 0xFF);
                	int   m = p*20+i+1; 
                	if(t != 0) {
                     	moduleConfig[l][m] = t;
                		sb.append(' ');
                		sb.append(m);
                		sb.append(": ");
                		sb.append(decodeModuleType(t));
                	}
                }
                me.heartbeat = System.currentTimeMillis();
            }
            log(LOG_MESSAGE, "Detected modules [loop " + l + "]:" + (sb.length() > 0 ? sb.toString() : " --"));
        }
		// Scan LCDs
        sb = new StringBuffer();
        // LCD presence comes from 16 registers starting at 0x3B. Any non-zero low byte marks LCD
        // i+1 present.
        d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x003B, 16);
        if(d == null || d.length != 34) throw new Exception("Initialization error: LCDs discovery failed");
        for(i = 0; i < 16; i++) {
        	if((d[3+i*2] & 0xFF) != 0) {
        		lcdConfig[i+1] = true;
        		sb.append(' ');
        		sb.append(i+1);
        	}
        }
        me.heartbeat = System.currentTimeMillis();
        log(LOG_MESSAGE, "Detected LCDs:" + (sb.length() > 0 ? sb.toString() : " --"));
		// Scan Annunciators
        sb = new StringBuffer();
        for(int p = 1; p <= 16; p++) {
        	// Annunciators are read as 16 groups of five registers at 70 + 5*p: group 1 covers 75
        	// to 79, and group 16 covers 150 to 154. A valid reply is 12 bytes, the header plus
        	// five registers.
        	d = Modbus.readHoldingRegisters(commPort, unitModbusId, 70 + 5*p, 5);
        	if(d == null || d.length != 12) throw new Exception("Initialization error: annunciators discovery failed");
        	for(i = 1; i <= 5; i++) {
               	if((d[1+i*2] & 0xFF) != 0) {
               		// The fifth annunciator of a group is stored at index 0, as in polling
               		annunciatorConfig[p][i % 5] = true;
               		sb.append(' ');
               		sb.append(p);
               		if(i != 0) {
                		sb.append('.');
                		sb.append(i);
               		}
               	}
        	}
            me.heartbeat = System.currentTimeMillis();
        }
        log(LOG_MESSAGE, "Detected annunciators:" + (sb.length() > 0 ? sb.toString() : " --"));
	}
	
	
	/**
	 * Read panel statuses. In case of error throws exception with message:<br>
	 * <ul>
	 * <li>"<i>read failed, stage 1</i>"</i> 
	 * <li>"<i>read failed, stage 2</i>"</i> 
	 * <li>"<i>read failed, stage 3</i>"</i> 
	 * <li>"<i>read failed, stage 4</i>"</i> 
	 * <li>"<i>read failed, stage 5</i>"</i> 
	 * <li>"<i>read failed, stage 6</i>"</i> 
	 * <li>"<i>read failed, stage 7</i>"</i> 
	 * <li>"<i>read failed, stage 8</i>"</i> 
	 * <li>"<i>read failed, stage 9</i>"</i> 
	 * <li>"<i>read failed, stage 10</i>"</i> 
	 * <li>"<i>read failed, stage 11</i>"</i> 
	 * </ul>
	*/
	
	private void polling(ioMonitor me, boolean events) throws Exception {
		//  Read Panel statuses
        byte[] d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x0000, 20);
        // Stage 1 reads registers 0 to 19 in one exchange, and register n's low byte sits at d[3 +
        // 2*n]. So d[3] holds register 0 (fire flags), d[5] register 1 (tech flags), and d[7] to
        // d[41] registers 2 to 19. Only low bytes are examined.
        if(d == null || d.length != 42) throw new Exception("read failed, stage 1");
        // The heartbeat is stamped after every successful read in this method, so a long poll over
        // many groups keeps it current.
        me.heartbeat = System.currentTimeMillis();
        // Panel
        int i;
        int v;
        // Normal is derived rather than read as a bit: it is 1 only when the whole fire byte is 0.
        // For example, a byte of 0x0C gives fault 1, alarm 1 and normal 0.
        v = (d[ 3] == 0) ? 1 : 0;
		if(panelFireNormal != v) {
			panelFireNormal = (short)v;
			ioWrite(events, "panel.fire.normal", Integer.toString(v));
			// A GUI line is written only when a panel flag rises to 1. A fall back to 0 publishes
			// the value but logs nothing.
			if(v == 1) uiLog(string[0] + " " + string[1] + " " + string[10]);
		}
        v = (d[ 3] & 0x01) == 0 ? 0 : 1;
		if(panelFireExclusions != v) {
			panelFireExclusions = (short)v;
			ioWrite(events, "panel.fire.exclusions", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[1] + " " + string[30]);
		}
        v = (d[ 3] & 0x02) == 0 ? 0 : 1;
		if(panelFireTest != v) {
			panelFireTest = (short)v;
			ioWrite(events, "panel.fire.test", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[1] + " " + string[31]);
		}
        v = (d[ 3] & 0x04) == 0 ? 0 : 1;
		if(panelFireFault != v) {
			panelFireFault = (short)v;
			ioWrite(events, "panel.fire.fault", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[1] + " " + string[13]);
		}
        v = (d[ 3] & 0x08) == 0 ? 0 : 1;
		if(panelFireAlarm != v) {
			panelFireAlarm = (short)v;
			ioWrite(events, "panel.fire.alarm", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[1] + " " + string[12]);
		}
        v = (d[ 3] & 0x10) == 0 ? 0 : 1;
		if(panelFireAlarmSilent != v) {
			panelFireAlarmSilent = (short)v;
			ioWrite(events, "panel.fire.alarm.silent", Integer.toString(v));
			// With the default strings, a rise of the silent bit logs "panel fire alarm silent".
			if(v == 1) uiLog(string[0] + " " + string[1] + " " + string[12] + " " + string[32]);
		}
        v = (d[ 3] & 0x20) == 0 ? 0 : 1;
		if(panelFireUnknown != v) {
			panelFireUnknown = (short)v;
			// The unknown flags are published but never logged, and uiSet changes no label for
			// them.
			ioWrite(events, "panel.fire.unknown", Integer.toString(v));
		}
        // Tech uses register 1's low byte with the same bit layout, except that it has no silent
        // bit 0x10.
        v = (d[ 5] == 0) ? 1 : 0;
		if(panelTechNormal != v) {
			panelTechNormal = (short)v;
			ioWrite(events, "panel.tech.normal", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[2] + " " + string[10]);
		}
        v = (d[ 5] & 0x01) == 0 ? 0 : 1;
		if(panelTechExclusions != v) {
			panelTechExclusions = (short)v;
			ioWrite(events, "panel.tech.exclusions", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[2] + " " + string[30]);
		}
        v = (d[ 5] & 0x02) == 0 ? 0 : 1;
		if(panelTechTest != v) {
			panelTechTest = (short)v;
			ioWrite(events, "panel.tech.test", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[2] + " " + string[31]);
		}
        v = (d[ 5] & 0x04) == 0 ? 0 : 1;
		if(panelTechFault != v) {
			panelTechFault = (short)v;
			ioWrite(events, "panel.tech.fault", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[2] + " " + string[13]);
		}
        v = (d[ 5] & 0x08) == 0 ? 0 : 1;
		if(panelTechAlarm != v) {
			panelTechAlarm = (short)v;
			ioWrite(events, "panel.tech.alarm", Integer.toString(v));
			if(v == 1) uiLog(string[0] + " " + string[2] + " " + string[12]);
		}
        v = (d[ 5] & 0x20) == 0 ? 0 : 1;
		if(panelTechUnknown != v) {
			panelTechUnknown = (short)v;
			ioWrite(events, "panel.tech.unknown", Integer.toString(v));
		}
		//	Faults 1
        v = (d[ 7] == 0) ? 0 : 1;
		// Unlike the panel flags, both the rise and the fall are logged, as the fault word or the
		// end-of-fault word followed by the register number. A cleared power fault, for example,
		// logs "PANEL END OF FAULT: 3" in English.
		if(ideFltBattDiscon != v) {
			ideFltBattDiscon = (short)v;
			ioWrite(events, "panel.fault.batt.disconn", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 2");
		}
        v = (d[ 9] == 0) ? 0 : 1;
		if(ideFltPower != v) {
			ideFltPower = (short)v;
			ioWrite(events, "panel.fault.power", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 3");
		}
        v = (d[11] == 0) ? 0 : 1;
		if(ideFltBattUnbal != v) {
			ideFltBattUnbal = (short)v;
			ioWrite(events, "panel.fault.batt.unbal", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 4");
		}
        v = (d[13] == 0) ? 0 : 1;
		if(ideFltBattFail != v) {
			ideFltBattFail = (short)v;
			ioWrite(events, "panel.fault.batt.fail", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 5");
		}
        v = (d[15] == 0) ? 0 : 1;
		if(ideFltBex != v) {
			ideFltBex = (short)v;
			ioWrite(events, "panel.fault.bex", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 6");
		}
        v = (d[17] == 0) ? 0 : 1;
		if(ideFltEarth != v) {
			ideFltEarth = (short)v;
			ioWrite(events, "panel.fault.earth", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 7");
		}
        v = (d[19] == 0) ? 0 : 1;
		if(ideFltUndervoltage != v) {
			ideFltUndervoltage = (short)v;
			ioWrite(events, "panel.fault.undervoltage", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 8");
		}
        v = (d[21] == 0) ? 0 : 1;
		if(ideFltOvervoltage != v) {
			ideFltOvervoltage = (short)v;
			ioWrite(events, "panel.fault.overvoltage", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 9");
		}
        v = (d[23] == 0) ? 0 : 1;
		if(ideFltLcopen != v) {
			ideFltLcopen = (short)v;
			ioWrite(events, "panel.fault.loop.open", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 10");
		}
        v = (d[25] == 0) ? 0 : 1;
		if(ideFltLcshort != v) {
			ideFltLcshort = (short)v;
			ioWrite(events, "panel.fault.loop.short", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 11");
		}
        v = (d[27] == 0) ? 0 : 1;
		if(ideFltFuser != v) {
			ideFltFuser = (short)v;
			ioWrite(events, "panel.fault.fuse.user", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 12");
		}
        v = (d[29] == 0) ? 0 : 1;
		if(ideFltBattChargerUv != v) {
			ideFltBattChargerUv = (short)v;
			ioWrite(events, "panel.fault.batt.charger.undervoltage", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 13");
		}
        v = (d[31] == 0) ? 0 : 1;
		if(ideFltBattChargerOv != v) {
			ideFltBattChargerOv = (short)v;
			ioWrite(events, "panel.fault.batt.charger.overvoltage", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 14");
		}
        v = (d[33] == 0) ? 0 : 1;
		if(ideFilesysClearError != v) {
			ideFilesysClearError = (short)v;
			ioWrite(events, "panel.filesystem.clear.error", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 15");
		}
        v = (d[35] == 0) ? 0 : 1;
		if(ideFilesysInitError != v) {
			ideFilesysInitError = (short)v;
			ioWrite(events, "panel.filesystem.init.error", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 16");
		}
        v = (d[37] == 0) ? 0 : 1;
		if(ideReliabParMod != v) {
			ideReliabParMod = (short)v;
			ioWrite(events, "panel.reliab.par.mod", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 17");
		}
        v = (d[39] == 0) ? 0 : 1;
		if(ideHardkeyEna != v) {
			ideHardkeyEna = (short)v;
			ioWrite(events, "panel.hardkey.enabled", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 18");
		}
        v = (d[41] == 0) ? 0 : 1;
		if(idePowerOn != v) {
			idePowerOn = (short)v;
			ioWrite(events, "panel.power.on", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 19");
		}
		//	Faults 2
        d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x0014, 11);
        if(d == null || d.length != 24) throw new Exception("read failed, stage 2");
        me.heartbeat = System.currentTimeMillis();
        v = (d[ 3] == 0) ? 0 : 1;
		if(ideWdtReset != v) {
			ideWdtReset = (short)v;
			ioWrite(events, "panel.wdt.reset", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 20");
		}
        v = (d[ 5] == 0) ? 0 : 1;
		if(ideCfgError != v) {
			ideCfgError = (short)v;
			ioWrite(events, "panel.cfg.error", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 21");
		}
        v = (d[ 7] == 0) ? 0 : 1;
		if(ideFilesystemErr != v) {
			ideFilesystemErr = (short)v;
			ioWrite(events, "panel.filesystem.error", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 22");
		}
        v = (d[ 9] == 0) ? 0 : 1;
		if(ideFltHardClock != v) {
			ideFltHardClock = (short)v;
			ioWrite(events, "panel.hard.clock", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 23");
		}
        v = (d[11] == 0) ? 0 : 1;
		if(ideFltArchFull != v) {
			ideFltArchFull = (short)v;
			ioWrite(events, "panel.arch.full", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 24");
		}
        v = (d[13] == 0) ? 0 : 1;
		if(ideFltArchFullWrng != v) {
			ideFltArchFullWrng = (short)v;
			ioWrite(events, "panel.arch.full.warning", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 25");
		}
        v = (d[15] == 0) ? 0 : 1;
		if(ideFltZoneDefault != v) {
			ideFltZoneDefault = (short)v;
			ioWrite(events, "panel.zone.default", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 26");
		}
        v = (d[17] == 0) ? 0 : 1;
		if(ideSibOffline != v) {
			ideSibOffline = (short)v;
			ioWrite(events, "panel.sib.offline", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 27");
		}
        v = (d[19] == 0) ? 0 : 1;
		if(ideSibNotPrg != v) {
			ideSibNotPrg = (short)v;
			ioWrite(events, "panel.sib.not.prg", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 28");
		}
        v = (d[21] == 0) ? 0 : 1;
		if(idePcInvalidCmd != v) {
			idePcInvalidCmd = (short)v;
			ioWrite(events, "panel.pc.invalid.cmd", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 29");
		}
        v = (d[23] == 0) ? 0 : 1;
		if(ideFltArchDisabled != v) {
			ideFltArchDisabled = (short)v;
			ioWrite(events, "panel.arch.disabled", Integer.toString(v));
			uiLog(string[0] + " " + (v == 1 ? string[13] : string[34]) + ": 30");
		}
		//  Read Connected Devices statuses
		d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x001F, 12);
        // Stage 3 reads registers 0x1F to 0x2A. For lib 1 to 4, offline is register 0x1E+lib,
        // configuration error is 0x22+lib and not-programmed is 0x26+lib. The offsets 1, 9 and 17
        // plus 2*lib pick those low bytes.
        if(d == null || d.length != 26) throw new Exception("read failed, stage 3");
        me.heartbeat = System.currentTimeMillis();
        for(int lib = 1; lib <= 4; lib++) {
            v = (d[1+lib*2] == 0) ? 0 : 1;
    		if(ideLibOffline[lib] != v) {
    			ideLibOffline[lib] = (short)v;
    			ioWrite(events, "panel.lib." + lib + ".offline", Integer.toString(v));
    			// Both directions are logged with a word pair picked from the string table:
    			// offline/online, configuration error/end of error, and not programmed/programmed.
    			uiLog(string[0] + " " + string[35] + " " + lib + " " + (v == 1 ? string[28] : string[27]));
    		}
            v = (d[9+lib*2] == 0) ? 0 : 1;
    		if(ideLibCfgError[lib] != v) {
    			ideLibCfgError[lib] = (short)v;
    			ioWrite(events, "panel.lib." + lib + ".cfg.error", Integer.toString(v));
    			uiLog(string[0] + " " + string[35] + " " + lib + " " + (v == 1 ? string[36] : string[37]));
    		}
            v = (d[17+lib*2] == 0) ? 0 : 1;
    		if(ideLibNotPrg[lib] != v) {
    			ideLibNotPrg[lib] = (short)v;
    			ioWrite(events, "panel.lib." + lib + ".not.prg", Integer.toString(v));
    			uiLog(string[0] + " " + string[35] + " " + lib + " " + (v == 1 ? string[41] : string[40]));
    		}
        }
        // Loops and LCDs are read in runs of consecutive present units, one exchange per run.
        // Loops 1, 2, 3 and 5, for example, give pollLoops(1,3) inside the loop and pollLoops(5,5)
        // at the flush. A run ends only at an absent unit, so the flush is needed for a run that
        // reaches 16.
        int to   = 0;
        int from = 0;
        // Poll active LOOPs
        for(i = 1; i <= 16; i++) {
        	if(loopConfig[i]) {
                if(from == 0) {
               		from = to = i;
                } else to = i;
            } else if(from != 0) {
    			pollLoops(events, from, to);
                me.heartbeat = System.currentTimeMillis();
    			from = to = 0;
            }
        }
        // Flush pending
        if(from != 0) {
			pollLoops(events, from, to);
            me.heartbeat = System.currentTimeMillis();
        }
        to   = 0;
        from = 0;
        // Poll active LCDs
        for(i = 1; i <= 16; i++) {
        	if(lcdConfig[i]) {
                if(from == 0) {
               		from = to = i;
                } else to = i;
            } else if(from != 0) {
    			pollLCDs(events, from, to);
                me.heartbeat = System.currentTimeMillis();
    			from = to = 0;
            }
        }
        // Flush pending
        if(from != 0) {
			pollLCDs(events, from, to);
            me.heartbeat = System.currentTimeMillis();
        }
        to   = 0;
        from = 0;
        // Poll active ANCs
        for(i = 1; i <= 80; i++) {
        	// Annunciators use a flat index i = 5*(group-1) + position, with position 5 stored in
        	// column 0 through i % 5. A run is also split so that one read never covers more than
        	// 20 registers: i - from < 20 keeps to - from at 19 or less.
        	if(annunciatorConfig[1+(i-1)/5][i % 5]) {
                if(from == 0) {
               		from = to = i;
                } else if(i - from < 20) {
               		to = i;
                } else {
        			pollAnnunciators(events, from, to);
                    me.heartbeat = System.currentTimeMillis();
               		from = to = i;
                }
            } else if(from != 0) {
    			pollAnnunciators(events, from, to);
                me.heartbeat = System.currentTimeMillis();
    			from = to = 0;
            }
        }
        // Flush pending
        if(from != 0) {
			pollAnnunciators(events, from, to);
            me.heartbeat = System.currentTimeMillis();
        }
        // Zones 1 to lastZone are all read without any presence table, in blocks of 20. lastZone
        // 150 gives 1-20, 21-40, ..., 141-150, eight reads. lastZone 0 or -1 skips the loop, from
        // stays -1, and no read is made.
        from = -1; to = -1;
        // Poll active ZONEs
        for(i = 1; i <= lastZone; i++) {
            if(from == -1) {
              	from = to = i;
            } else if(i - from < 20) {
           		to = i;
            } else {
    			pollZones(events, from, to);
                me.heartbeat = System.currentTimeMillis();
                from = to = i;
            }
        }
        // Flush pending
        if(from != -1) {
			pollZones(events, from, to);
            me.heartbeat = System.currentTimeMillis();
        }
 		// Poll active SENSORs
        for(int l = 1; l <= 16; l++)  if(loopConfig[l]) {
    		from = to = 0;
        	for(i = 1; i <= 99; i++) {
            	if(sensorConfig[l][i] != 0) {
                    if(from == 0) {
                   		from = to = i;
                    } else if(i - from < 20) {
                   		to = i;
                    } else {
            			pollSensors(events, l, from, to);
                        me.heartbeat = System.currentTimeMillis();
                   		from = to = i;
                    }
                } else if(from != 0) {
        			pollSensors(events, l, from, to);
                    me.heartbeat = System.currentTimeMillis();
    				from = to = 0;
				}
			}
            // Flush pending
            if(from != 0) {
    			pollSensors(events, l, from, to);
                me.heartbeat = System.currentTimeMillis();
            }
        }
 		// Poll active MODULEs
        for(int l = 1; l <= 16; l++)  if(loopConfig[l]) {
    		// Modules follow the same grouping as sensors, using moduleConfig as the presence
    		// table.
    		from = to = 0;
        	for(i = 1; i <= 99; i++) {
            	if(moduleConfig[l][i] != 0) {
                    if(from == 0) {
                   		from = to = i;
                    } else if(i - from < 20) {
                   		to = i;
                    } else {
            			pollModules(events, l, from, to);
                        me.heartbeat = System.currentTimeMillis();
                   		from = to = i;
                    }
                } else if(from != 0) {
        			pollModules(events, l, from, to);
                    me.heartbeat = System.currentTimeMillis();
    				from = to = 0;
				}
			}
            // Flush pending
            if(from != 0) {
    			pollModules(events, l, from, to);
                me.heartbeat = System.currentTimeMillis();
            }
        }
	}
	
	
	/**
	 * Reads registers 0x2A+from to 0x2A+to, the same per-loop registers init scanned from 0x2B.
	 * The reply must be exactly 2 header bytes plus two per register, or the poll fails as stage
	 * 4.
	 */
	private void pollLoops(boolean events, int from, int to) throws Exception {
		byte[] d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x002A + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 4");
        for(int i = from; i <= to; i++) {
        	short cs = d[3 + 2*(i - from)];
        	if(cs != loopStatus[i]) {
        		loopStatus[i] = cs;
    			// All three flags are republished whenever the cached byte changes: 0x2 short, 0x4
    			// open and 0x8 voltage. A zero byte logs ok, otherwise one line is logged per set
    			// flag; cs 0x6, for example, logs shorted and open.
    			ioWrite(events, "loop." + i + ".short", ((cs & 0x2) != 0 ? "1" : "0"));
    			ioWrite(events, "loop." + i + ".open", (cs & 0x4) != 0 ? "1" : "0");
    			ioWrite(events, "loop." + i + ".voltage", (cs & 0x8) != 0 ? "1" : "0");
    			// logLines 0 skips building the text. uiLog would also drop it without GUI support
    			// or before the first poll ends.
    			if(logLines > 0) {
    				String s = string[3] + " " + i + ": ";
    				if(cs == 0) uiLog(s + string[10]);
    				else {
    					if((cs & 0x2) != 0) uiLog(s + string[24]);
    					if((cs & 0x4) != 0) uiLog(s + string[25]);
    					if((cs & 0x8) != 0) uiLog(s + string[26]);
    				}
    			}
        	}
        }
	}
	
	
	/**
	 * Reads registers 0x3A+from to 0x3A+to. Bits 0x2, 0x4 and 0x8 mean offline, fault and
	 * configuration error, handled as in pollLoops.
	 */
	private void pollLCDs(boolean events, int from, int to) throws Exception {
		byte[] d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x003A + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 5");
        for(int i = from; i <= to; i++) {
        	short cs = d[3 + 2*(i - from)];
        	if(cs != lcdStatus[i]) {
        		lcdStatus[i] = cs;
    			ioWrite(events, "lcd." + i + ".offline", (cs & 0x2) != 0 ? "1" : "0");
    			ioWrite(events, "lcd." + i + ".fault", (cs & 0x4) != 0 ? "1" : "0");
    			ioWrite(events, "lcd." + i + ".cfg.error", (cs & 0x8) != 0 ? "1" : "0");
    			if(logLines > 0) {
    				String s = string[7] + " " + i + ": ";
    				if(cs == 0) uiLog(s + string[10]);
    				else {
    					if((cs & 0x2) != 0) uiLog(s + string[28]);
    					if((cs & 0x4) != 0) uiLog(s + string[13]);
    					if((cs & 0x8) != 0) uiLog(s + string[29]);
    				}
    			}
        	}
        }
	}
	
	
	/**
	 * Reads registers 0x4A plus the flat index, so flat 1 is register 75, the first register init
	 * read for group 1.
	 */
	private void pollAnnunciators(boolean events, int from, int to) throws Exception {
        int x,y;
		byte[] d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x004A + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 6");
        for(int i = from; i <= to; i++) {
        	// Flat 7 maps to group 2 position 2 and is named "2.2". Flat 10 maps to group 2
        	// position 0 and is named "2".
        	x = 1+(i-1)/5; y = i  % 5;
        	short cs = d[3 + 2*(i - from)];
        	if(cs != annunciatorStatus[x][y]) {
        		String name = (y == 0 ? Integer.toString(x) : x + "." + y);
        		annunciatorStatus[x][y] = cs;
    			ioWrite(events, "annunciator." + name + ".offline", (cs & 0x2) != 0 ? "1" : "0");
    			ioWrite(events, "annunciator." + name + ".fault", (cs & 0x4) != 0 ? "1" : "0");
    			ioWrite(events, "annunciator." + name + ".cfg.error", (cs & 0x8) != 0 ? "1" : "0");
    			if(logLines > 0) { 
	    			// The log line uses the flat index, not the group.position name used in the IO
	    			// names.
	    			String s = string[8] + " " + i + ": ";
	    			if(cs == 0) uiLog(s + string[10]);
	    			else {
	    				if((cs & 0x2) != 0) uiLog(s + string[28]);
	    				if((cs & 0x4) != 0) uiLog(s + string[13]);
	    				if((cs & 0x8) != 0) uiLog(s + string[29]);
	    			}
        		}
        	}
        }
	}
	
	
	/**
	 * Reads registers 0x190+zone, i.e. 400 + zone. Normal is 1 only for a zero byte; 0x1 is
	 * disabled, 0x2 fault and 0x4 alarm. For example, cs 0x5 gives normal 0, disabled 1, fault 0
	 * and alarm 1.
	 */
	private void pollZones(boolean events, int from, int to) throws Exception {
		byte[] d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x0190 + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 7");
        for(int i = from; i <= to; i++) {
        	short cs = d[3 + 2*(i - from)];
        	if(cs != zoneStatus[i]) {
        		zoneStatus[i] = cs;
    			ioWrite(events, "zone." + i + ".normal", cs == 0 ? "1" : "0");
    			ioWrite(events, "zone." + i + ".disabled", (cs & 0x1) != 0 ? "1" : "0");
    			ioWrite(events, "zone." + i + ".fault", (cs & 0x2) != 0 ? "1" : "0");
    			ioWrite(events, "zone." + i + ".alarm", (cs & 0x4) != 0 ? "1" : "0");
    			if(logLines > 0) {
    				String s = string[4] + " " + i + ": ";
    				if(cs == 0) uiLog(s + string[10]);
    				else {
    					if((cs & 0x1) != 0) uiLog(s + string[18]);
        				if((cs & 0x2) != 0) uiLog(s + string[14]);
        				if((cs & 0x4) != 0) uiLog(s + string[12]);
    				}
    			}
        	}
        }
	}
	
	
	/**
	 * Makes two reads per group. Status comes from 0x384 + 100*loop + address (loop 1 sensor 1 is
	 * 1001) and the analog value from 0xB54 + 100*loop + address (3001). Both are masked to 0 to
	 * 255.
	 */
	private void pollSensors(boolean events, int loop, int from, int to) throws Exception {
        byte[] d;
		d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x0384 + loop*100 + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 8");
        for(int i = from; i <= to; i++) {
        	short cs = (short)(d[3 + 2*(i - from)] & 0xFF);
        	if(cs != sensorStatus[loop][i]) {
        		sensorStatus[loop][i] = cs;
    			// The events published depend on the type code init stored. GASS sensors get two
    			// pre-alarm levels, OXY sensors get low and high alarms, and every other type
    			// reports alarm on bit 0x80.
    			switch(sensorConfig[loop][i]) {
    			case NTF_SSR_GASS:
        			ioWrite(events, "sensor." + loop + "." + i + ".normal", cs == 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".disabled", (cs & 0x2) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".prealarm.1", (cs & 0x10) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".prealarm.2", (cs & 0x20) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".alarm", (cs & 0x80) != 0 ? "1" : "0");
        			// fault carries the whole status code when any of bits 0x01, 0x04 or 0x08 is
        			// set, else "0". For example, cs 0x84 publishes alarm 1 and fault "132".
        			ioWrite(events, "sensor." + loop + "." + i + ".fault", (cs & 0x0D) != 0 ? Short.toString(cs) : "0");
        			if(logLines > 0) {
	    				String s = string[5] + " " + i + " " + string[3] + " " + loop + ": ";
	    				if(cs == 0) uiLog(s + string[10]);
	    				else {
		    				if((cs & 0x02) != 0) uiLog(s + string[17]);	
		    				if((cs & 0x10) != 0) uiLog(s + string[19] + " 1");
		    				if((cs & 0x20) != 0) uiLog(s + string[19] + " 2");
		    				if((cs & 0x80) != 0) uiLog(s + string[12]);	
		    				if((cs & 0x0D) != 0) uiLog(s + string[13]);
	    				}
        			}
    				break;
    			case NTF_SSR_OXY:
        			ioWrite(events, "sensor." + loop + "." + i + ".normal", cs == 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".disabled", (cs & 0x2) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".alarm.low", (cs & 0x10) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".alarm.high", (cs & 0x20) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".fault", (cs & 0x0D) != 0 ? Short.toString(cs) : "0");
        			if(logLines > 0) {
	    				String s = string[5] + " " + i + " " + string[3] + " " + loop + ": ";
	    				if(cs == 0) uiLog(s + string[10]);
	    				else {
		    				if((cs & 0x02) != 0) uiLog(s + string[17]);	
		    				// OXY sensors log the pre-alarm word followed by the low or high word
		    				// instead of a level number.
		    				if((cs & 0x10) != 0) uiLog(s + string[19] + " " + string[20]);
		    				if((cs & 0x20) != 0) uiLog(s + string[19] + " " + string[21]);
		    				if((cs & 0x0D) != 0) uiLog(s + string[13]);
    					}
        			}
    				break;
    			default:
        			ioWrite(events, "sensor." + loop + "." + i + ".normal", cs == 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".disabled", (cs & 0x2) != 0 ? "1" : "0");
        			ioWrite(events, "sensor." + loop + "." + i + ".alarm", (cs & 0x80) != 0 ? "1" : "0");
        			// The default mask 0x7D also counts bits 0x10, 0x20 and 0x40 as a fault, so cs
        			// 0x20 publishes fault "32".
        			ioWrite(events, "sensor." + loop + "." + i + ".fault", (cs & 0x7D) != 0 ? Short.toString(cs) : "0");
        			if(logLines > 0) {
	    				String s = string[5] + " " + i + " " + string[3] + " " + loop + ": ";
	    				if(cs == 0) uiLog(s + string[10]);
	    				else {
	    					if((cs & 0x02) != 0) uiLog(s + string[17]);	
		    				if((cs & 0x80) != 0) uiLog(s + string[12]);	
		    				if((cs & 0x0D) != 0) uiLog(s + string[13]);	
	    				}
        			}
    				break;
    			}
        	}
     	}
		// The analog read uses the same group. Each changed byte is published as its decimal
		// value, with no label change.
		d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x0B54 + loop*100 + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 9");
        for(int i = from; i <= to; i++) {
        	short cs = (short)(d[3 + 2*(i - from)] & 0xFF);
        	if(cs != sensorAnalog[loop][i]) {
        		sensorAnalog[loop][i] = cs;
    			ioWrite(events, "sensor." + loop + "." + i + ".analog", Short.toString(cs));
        	}
     	}
	}
	
	
	/**
	 * Status comes from 0x26AC + 100*loop + address (loop 1 module 1 is 10001), and the analog
	 * value from 0x2E7C + 100*loop + address (12001).
	 */
	private void pollModules(boolean events, int loop, int from, int to) throws Exception {
        byte[] d;
		d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x26AC + loop*100 + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 10");
        for(int i = from; i <= to; i++) {
        	short cs = (short)(d[3 + 2*(i - from)] & 0xFF);
        	if(cs != moduleStatus[loop][i]) {
        		moduleStatus[loop][i] = cs;
    			// Normal masks out bit 0x10, so a module whose only set bit is the output (cs
    			// 0x10) reports normal 1 and out 1. fault uses mask 0x6D and carries the whole
    			// code.
    			ioWrite(events, "module." + loop + "." + i + ".normal", (cs & 0xEF) == 0 ? "1" : "0");
    			ioWrite(events, "module." + loop + "." + i + ".disabled", (cs & 0x2) != 0 ? "1" : "0");
    			ioWrite(events, "module." + loop + "." + i + ".out", (cs & 0x10) != 0 ? "1" : "0");
    			ioWrite(events, "module." + loop + "." + i + ".alarm", (cs & 0x80) != 0 ? "1" : "0");
    			ioWrite(events, "module." + loop + "." + i + ".fault", (cs & 0x6D) != 0 ? Short.toString(cs) : "0");
    			if(logLines > 0) {
    				String s = string[6] + " " + i + " " + string[3] + " " + loop + ": ";
    				if((cs & 0xFF) == 0) uiLog(s + string[10]);
    				else {
	    				if((cs & 0x02) != 0) uiLog(s + string[17]);		
	    				// An active output logs the "on" word, so cs 0x10 gives one "on" line and
	    				// no ok line.
	    				if((cs & 0x10) != 0) uiLog(s + string[22]);		
	    				if((cs & 0x80) != 0) uiLog(s + string[12]);		
	    				if((cs & 0x0D) != 0) uiLog(s + string[13]);		
    				}
    			}
        	}
     	}
		// The analog values are handled as for sensors, but a failure here is reported as stage
		// 11.
		d = Modbus.readHoldingRegisters(commPort, unitModbusId, 0x2E7C + loop*100 + from, to - from + 1);
        if(d == null || d.length != 2 + 2*(to - from + 1)) throw new Exception("read failed, stage 11");
        for(int i = from; i <= to; i++) {
        	short cs = (short)(d[3 + 2*(i - from)] & 0xFF);
        	if(cs != moduleAnalog[loop][i]) {
        		moduleAnalog[loop][i] = cs;
    			ioWrite(events, "module." + loop + "." + i + ".analog", Short.toString(cs));
        	}
     	}
	}
	
	
	/**
	 * The whole command is lowercased, so names and values match in any case. A string without '='
	 * makes indexOf return -1 and substring throw, and the catch logs it.
	 */
	private void processCommand(String command) throws Exception {
		command = command.toLowerCase();
		log(LOG_VERBOSE, "commandExecutor - processing command: " + command);
		try {
			int idx     = command.indexOf('=');
			String name  = command.substring(0, idx).trim();
			String value = command.substring(idx+1).trim();
			// Silence writes 1 and reset writes 2, to register 0 for fire or register 1 for tech;
			// these are the same registers stage 1 reads the flags from.
			if(name.equals("panel.fire")) {
		         if(value.equals("silence")) {
					modbusWrite(0x0000,1); return;
				 } else if(value.equals("reset")) {
					modbusWrite(0x0000,2); return;
				 }
		         
			} else if(name.equals("panel.tech")) {
		         if(value.equals("silence")) {
					modbusWrite(0x0001,1); return;
				 } else if(value.equals("reset")) {
					modbusWrite(0x0001,2); return;
				 }
			} else {
				// Other names are split on periods and picked by part count: three parts for
				// zones, four for sensors and modules.
				String[] sa = name.split("[.]");
				if(sa.length == 3) {
		         if(sa[0].equals("zone") && sa[2].equals("disabled")) {
		        	int zone = Integer.parseInt(sa[1]);
		        	int vint = Integer.parseInt(value);
		     		// Value 1 writes 0 and value 0 writes 1 to register 400 + zone, the register
		     		// pollZones reads. A zone outside 1 to lastZone, or any other value, falls
		     		// through to the error log.
		     		if(zone > 0 && zone <= lastZone ) switch(vint) {
					 case 0:
						modbusWrite(0x0190 + zone,1); return;
					 case 1:
						modbusWrite(0x0190 + zone,0); return;
					 }
		         }
				} else if(sa.length == 4) {
		         if(sa[0].equals("sensor")) {
		     		if(sa[3].equals("disabled")) {
		     			int loop = Integer.parseInt(sa[1]);
		     			int sensor = Integer.parseInt(sa[2]);
		     			int vint = Integer.parseInt(value);
		     			// Writes only where init found a type code. Loop or address numbers beyond
		     			// the arrays throw ArrayIndexOutOfBoundsException, which the catch logs.
		     			// For example, "sensor.2.5.disabled=1" writes 0 to 900 + 200 + 5 = 1105.
		     			if(sensorConfig[loop][sensor] != 0) switch(vint) {
		     			case 0:
							modbusWrite(0x0384 + 100*loop + sensor,1); return;
		     			case 1:
							modbusWrite(0x0384 + 100*loop + sensor,0); return;
		     			}
		     		}
		         } else if(sa[0].equals("module")) {
		     		if(sa[3].equals("disabled")) {
		     			int loop   = Integer.parseInt(sa[1]);
		     			int module = Integer.parseInt(sa[2]);
		     			int vint   = Integer.parseInt(value);
		     			// Module disabling uses the same 0/1 inversion on the module's status
		     			// register: "module.1.3.disabled=1" writes 0 to 10003.
		     			if(moduleConfig[loop][module] != 0) switch(vint) {
		     			case 0:
							modbusWrite(0x26AC + 100*loop + module,1); return;
		     			case 1:
							modbusWrite(0x26AC + 100*loop + module,0); return;
		     			}
		         	} else if(sa[3].equals("out")) {
		     			int loop   = Integer.parseInt(sa[1]);
		     			int module = Integer.parseInt(sa[2]);
		     			int vint   = Integer.parseInt(value);
		     			// For outputs, value 1 writes 2 and value 0 writes 3 to the module's
		     			// status register, so "module.1.3.out=1" writes 2 to 10003.
		     			if(moduleConfig[loop][module] != 0) switch(vint) {
		     			case 0:
							modbusWrite(0x26AC + 100*loop + module,3); return;
		     			case 1:
							modbusWrite(0x26AC + 100*loop + module,2); return;
		     			}
		         	}
		         }
				}
			}
			// Reached when no rule matched, for example an unknown name, a value other than 0 or
			// 1, or an unconfigured address.
			log(LOG_ERROR, "commandExecutor - error processing command '" + command + "'");
		} catch(Exception e) {
			log(LOG_ERROR, "commandExecutor - exception processing command '" + command + "': " + e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Sends one register with high byte 0 and low byte value & 0xFF, trying up to four times 500
	 * ms apart. Failures are only logged, never thrown, and the worst case holds up the monitor
	 * thread for about 2 s plus the four exchanges.
	 */
	private void modbusWrite(int address, int value) {
		byte[] d = null;
        byte[] WORD = {0,(byte)(value & 0xFF)};
		try {
			for(int i = 0; i < 4; i++) {
				d = Modbus.writeSingleRegister(commPort, unitModbusId, address, WORD);
				// Success is a reply whose first byte is 6, the Modbus function code for Write
				// Single Register. Any other reply, or none, is retried.
				if(d != null && d[0] == 6) return;
				Thread.sleep(500);
			}
			// After the fourth failure, the message reports the last reply's first byte as 0 to
			// 255, or "null" if there was no reply.
			log(LOG_ERROR, "commandExecutor - error on Modbus write " + address + "=" + value + " : " + (d == null ? "null" : Integer.toString(d[0] & 0xFF)));
		} catch(Exception e) {
			log(LOG_ERROR, "commandExecutor - exception on Modbus write " + address + "=" + value + " : " + e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * IO names are prefixed with the server name. The event flag picks SystemState.ioWrite or
	 * ioWriteNoEvents, and uiSet gets the name without the prefix.
	 */
	private void ioWrite(boolean event, String name, String value) {
		String evName = serverName + "." + name;
		if(event) SystemState.ioWrite(evName, value); else SystemState.ioWriteNoEvents(evName, value);
		uiSet(name, value);
	}
	
	
	private void uiSet(String name, String value) {
		// A label named "<server>.<name>.label" is shown for any value other than "0", so fault
		// codes such as "132" also show it.
		if(!guiSupport) return;
		if(name.equals("connection")) {
			// For the connection, the offline label is hidden only when the value is "online".
			SystemState.uiSet(serverName + ".offline.label", "visible", value.equals("online") ? "false" : "true");
		} else if(name.startsWith("annunciator.") || name.startsWith("lcd.") || name.startsWith("loop.") || name.startsWith("zone.")) {
			SystemState.uiSet(serverName + "." + name + ".label", "visible", value.equals("0") ? "false" : "true");
		} else if(name.startsWith("sensor.") || name.startsWith("module.")) {
			// Analog values never change a label, because only status names reach uiSet here.
			if(!name.endsWith(".analog")) SystemState.uiSet(serverName + "." + name + ".label", "visible", value.equals("0") ? "false" : "true");
		} else if(name.startsWith("panel.fire.") || name.startsWith("panel.tech.")) {
			// Only normal, exclusions, test, fault and alarm have panel labels. alarm.silent,
			// unknown, and every panel fault and lib name change no label.
			if(name.endsWith(".normal") || name.endsWith(".exclusions") || name.endsWith(".test") || name.endsWith(".fault") || name.endsWith(".alarm")) 
				SystemState.uiSet(serverName + "." + name + ".label", "visible", value.equals("0") ? "false" : "true");
		}
	}
	
	
	private void uiLog(String entry) {
		// Entries are dropped before the first poll finishes, which keeps the initial readings out
		// of the log.
		if(!guiSupport || !initialized) return;
		logTime = System.currentTimeMillis();
		// The newest entry goes first. Timestamp and text are both uppercased, and logTime is
		// stamped for uiUpdate.
		logEntries.addFirst(dateFormat.format(logTime).toUpperCase() + " " +  entry.toUpperCase());
		// Trims one entry per add. With logLines 100, the 101st entry removes the oldest.
		if(logEntries.size() > logLines) logEntries.removeLast();
		uiLog();
	}


	/**
	 * Rebuilds the whole text on each call, writing each entry followed by "<br>". It sets log0 to
	 * the newest entry and log to the whole text, and stores the text in the variable init
	 * restores from.
	 */
	private void uiLog() {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < logEntries.size(); i++) {
			sb.append(logEntries.get(i));
			sb.append("<br>");
		}
		String log = sb.toString();
		// With an empty list, log0 keeps its current value and only the empty full log is pushed.
		if(logEntries.size() > 0) {
			SystemState.uiSet(serverName + ".log0", "value", logEntries.get(0));
		}
		SystemState.uiSet(serverName + ".log", "value", log);
		user.varSet("_notifier." + serverName + ".log!", log);
	}
	
	
	private void uiUpdate() {
		if(!guiSupport) return;
		// Blanks log0 once the newest entry is older than 10 s. logTime is 0 until the first
		// entry, so log0 is blanked on every pass until then.
		if(System.currentTimeMillis() > logTime + 10000L) {
			SystemState.uiSet(serverName + ".log0", "value", "");
		}
	}
	
	
	private void log(int mode, String msg) {
		// LOG_MESSAGE is always logged, LOG_EVENT only when events or verbose logging is on, and
		// LOG_VERBOSE only with verbose logging; LOG_ERROR goes to the error log. Other values log nothing.
		switch(mode) {
		// Every branch that logs appends the server name in brackets, so lines from several
		// servers can be told apart.
		case LOG_MESSAGE:
				// Normal log
				raldabex.messageLog(msg + " [" + serverName + "]");
				break;
		case LOG_EVENT:
				// Verbose or Events log
				if(Configuration.eventsLog || Configuration.verboseLog) raldabex.messageLog(msg + " [" + serverName + "]");
				break;
		case LOG_VERBOSE:
				// Verbose log
				if(Configuration.verboseLog) raldabex.messageLog(msg + " [" + serverName + "]");
				break;
		case LOG_ERROR:
				// Error log  
				raldabex.errorLog(msg + " [" + serverName + "]");
				break;
		}
	}
	
	
	/**
	 * An interrupt ends the wait early and is swallowed, so the caller carries on as if the delay
	 * had passed.
	 */
	private static void sleep(long millis) {
		try {Thread.sleep(millis);} catch(Exception e){/* Ignore */}
	}
	
	// Sensors types
	private static final short NTF_SSR_ION  = 0x20;
	/**
	 * Sensor type codes as init reads them from the low byte of each type register. Only GASS and
	 * OXY change the events in pollSensors; the rest only name the type in the discovery log.
	 */
	private static final short NTF_SSR_IOND = 0x21;
	private static final short NTF_SSR_FPHT = 0x22;
	private static final short NTF_SSR_FTHR = 0x23;
	private static final short NTF_SSR_PHOT = 0x24;
	private static final short NTF_SSR_THER = 0x25;
	private static final short NTF_SSR_OMNI = 0x26;
	private static final short NTF_SSR_GASS = 0x27;
	private static final short NTF_SSR_OXY  = 0x28;
	private static final short NTF_SSR_PINN = 0x29;
	
	/**
	 * Maps a stored type code to its short label, or returns null for a code not listed.
	 */
	private static String decodeSensorType(short type) {
		switch(type) {
		case NTF_SSR_ION:
			return "ION";
		case NTF_SSR_IOND:
			return "IOND";
		case NTF_SSR_FPHT:
			return "FPHT";
		case NTF_SSR_FTHR:
			return "FTHR";
		case NTF_SSR_PHOT:
			return "PHOT";
		case NTF_SSR_THER:
			return "THER";
		case NTF_SSR_OMNI:
			return "OMNI";
		case NTF_SSR_GASS:
			return "GASS";
		case NTF_SSR_OXY:
			return "OXY";
		case NTF_SSR_PINN:
			return "PINN";
		}
		return null;
	}
    
	// Modules types
	private static final short MCL_TYPE_APND = 0x30;
	/**
	 * Module type codes are used only to name modules in the discovery log; polling treats every
	 * module type the same way.
	 */
	private static final short MCL_TYPE_GAC  = 0x31;
	private static final short MCL_TYPE_GAS  = 0x32;
	private static final short MCL_TYPE_GPND = 0x33;
	private static final short MCL_TYPE_GCT  = 0x34;
	private static final short MCL_TYPE_PWRC = 0x35;
	private static final short MCL_TYPE_TPND = 0x36;
	private static final short MCL_TYPE_TRS  = 0x37;
	private static final short MCL_TYPE_CON  = 0x38;
	private static final short MCL_TYPE_FORC = 0x39;
	private static final short MCL_TYPE_EXT  = 0x3A;
	private static final short MCL_TYPE_GTS  = 0x45;
	private static final short MCL_TYPE_HORN = 0x46;
	private static final short MCL_TYPE_ZDIS = 0x47;
	private static final short MCL_TYPE_UDS1 = 0x48;
	private static final short MCL_TYPE_MON  = 0x50;
	private static final short MCL_TYPE_NCMN = 0x51;
	private static final short MCL_TYPE_NONA = 0x52;
	private static final short MCL_TYPE_SCON = 0x53;
	private static final short MCL_TYPE_PULL = 0x54;
	private static final short MCL_TYPE_MTRB = 0x5E;
	private static final short MCL_TYPE_STAT = 0x60;
	private static final short MCL_TYPE_MACK = 0x61;
	private static final short MCL_TYPE_MTAC = 0x62;
	private static final short MCL_TYPE_MRES = 0x63;
	private static final short MCL_TYPE_SCO2 = 0x64;
	private static final short MCL_TYPE_MON3 = 0x65;
	private static final short MCL_TYPE_UDS2 = 0x66;

	/**
	 * Maps a stored module code to its short label, or returns null for a code not listed.
	 */
	private static String decodeModuleType(short type) {
		switch(type) {
		case MCL_TYPE_APND:
			return "APND";
		case MCL_TYPE_GAC:
			return "GAC";
		case MCL_TYPE_GAS:
			return "GAS";
		case MCL_TYPE_GPND:
			return "GPND";
		case MCL_TYPE_GCT:
			return "GCT";
		case MCL_TYPE_PWRC:
			return "PWRC";
		case MCL_TYPE_TPND:
			return "TPND";
		case MCL_TYPE_TRS:
			return "TRS";
		case MCL_TYPE_CON:
			return "CON";
		case MCL_TYPE_FORC:
			return "FORC";
		case MCL_TYPE_EXT:
			return "EXT";
		case MCL_TYPE_GTS:
			return "GTS";
		case MCL_TYPE_HORN:
			return "HORN";
		case MCL_TYPE_ZDIS:
			return "ZDIS";
		case MCL_TYPE_UDS1:
			return "UDS1";
		case MCL_TYPE_MON:
			return "MON";
		case MCL_TYPE_NCMN:
			return "NCMN";
		case MCL_TYPE_NONA:
			return "NONA";
		case MCL_TYPE_SCON:
			return "SCON";
		case MCL_TYPE_PULL:
			return "PULL";
		case MCL_TYPE_MTRB:
			return "MTRB";
		case MCL_TYPE_STAT:
			return "STAT";
		case MCL_TYPE_MACK:
			return "MACK";
		case MCL_TYPE_MTAC:
			return "MTAC";
		case MCL_TYPE_MRES:
			return "MRES";
		case MCL_TYPE_SCO2:
			return "SCO2";
		case MCL_TYPE_MON3:
			return "MON3";
		case MCL_TYPE_UDS2:
			return "UDS2";
		}
		return null;
	}

	/**
	 * The poll helpers and polling look up slots by number, so every language must fill the same
	 * indices. For example, 13 is the fault word, 34 the end-of-fault word and 10 the ok word.
	 */
	private void languageInit() {
		switch(Configuration.language) {
        case 1: // Italian
      		string[ 0] = "centrale";
      		string[ 1] = "incendio";
      		string[ 2] = "tecnico";
      		string[ 3] = "linea";
      		string[ 4] = "zona";
      		string[ 5] = "sensore";
      		string[ 6] = "modulo";
      		string[ 7] = "lcd";
      		string[ 8] = "annunciator";
      		string[10] = "ok";
      		string[11] = "errore";
      		string[12] = "allarme";
      		string[13] = "guasto";
      		string[14] = "guasta";
      		string[15] = "abilitato";
      		string[16] = "abilitata";
      		string[17] = "disabilitato";
      		string[18] = "disabilitata";
      		string[19] = "preallarme";
      		string[20] = "basso";
  			string[21] = "alto";
  			string[22] = "on";
  			string[23] = "off";
      		string[24] = "cortocircuito";
      		string[25] = "interrotto";
      		string[26] = "tensione";
      		string[27] = "online";
      		string[28] = "offline";
      		string[29] = "configurazione";
      		
      		string[30] = "esclusioni";
      		string[31] = "test";
      		string[32] = "tacitato";
      		string[33] = "tacitata";
      		string[34] = "fine guasto";

      		string[35] = "lib";
      		string[36] = "errore configurazione";
      		string[37] = "fine errore configurazione";
      		string[38] = "programmato";
      		string[39] = "non programmato";
      		string[40] = "programmata";
      		string[41] = "non programmata";
		break;
		case 2: // French
      		string[ 0] = "central de commande";
      		string[ 1] = "incendie";
      		string[ 2] = "technique";
      		string[ 3] = "ligne";
      		string[ 4] = "zone";
      		string[ 5] = "senseur";
      		string[ 6] = "module";
      		string[ 7] = "lcd";
      		string[ 8] = "sirène";
      		string[10] = "ok";
      		string[11] = "erreur";
      		string[12] = "alarme";
      		string[13] = "en panne";
      		string[14] = "en panne";
      		string[15] = "activé";
      		string[16] = "activée";
      		string[17] = "deactivé";
      		string[18] = "deactivéé";
      		string[19] = "pre alarm";
      		string[20] = "bas";
  			string[21] = "haut";
  			string[22] = "on";
  			string[23] = "off";
      		string[24] = "court-circuit";
      		string[25] = "interrompu";
      		string[26] = "voltage";
      		string[27] = "en ligne";
      		string[28] = "déconnecté";
      		string[29] = "configuration";
      		
      		string[30] = "exclusions";
      		string[31] = "test";
      		string[32] = "silencieux";
      		string[33] = "silencieuse";
      		string[34] = "fonctionnement normal";

      		string[35] = "lib";
      		string[36] = "erreur de configuration";
      		string[37] = "fin de l'erreur de configuration";
      		string[38] = "programmé";
      		string[39] = "pas programmé";
      		string[40] = "programmée";
      		string[41] = "pas programmée";
		break;
		default: // English
      		string[ 0] = "panel";
      		string[ 1] = "fire";
      		string[ 2] = "tech";
      		string[ 3] = "loop";
      		string[ 4] = "zone";
      		string[ 5] = "sensor";
      		string[ 6] = "module";
      		string[ 7] = "lcd";
      		string[ 8] = "annunciator";
      		string[10] = "ok";
      		string[11] = "error";
      		string[12] = "alarm";
      		string[13] = "fault";
      		string[14] = "fault";
      		string[15] = "enabled";
      		string[16] = "enabled";
      		string[17] = "disabled";
      		string[18] = "disabled";
      		string[19] = "pre-alarm";
      		string[20] = "low";
  			string[21] = "high";
  			string[22] = "on";
  			string[23] = "off";
      		string[24] = "shorted";
      		string[25] = "open";
      		string[26] = "voltage";
      		string[27] = "online";
      		string[28] = "offline";
      		string[29] = "configuration";
      		
      		string[30] = "exclusions";
      		string[31] = "test";
      		string[32] = "silent";
      		string[33] = "silent";
      		string[34] = "end of fault";

      		string[35] = "lib";
      		string[36] = "configuration error";
      		string[37] = "end of configuration error";
      		string[38] = "programmed";
      		string[39] = "not programmed";
      		string[40] = "programmed";
      		string[41] = "not programmed";
		}
	}
	
}
