/*
 * Drives one networked AV receiver over HTTP by posting fixed XML command strings and parsing the
 * XML replies. monitor runs the loop. Each cycle it polls system power. While the system is on, it
 * also polls the main zone, zone 2, zones 3 and 4 as far as the detected model allows, and party
 * mode, passing every reply to responseProcessor. responseProcessor compares each reply with the
 * cached state fields and publishes only changes through ioWrite, which feeds both the state store
 * and the GUI mapping in uiSet. Between polls monitor waits on the command queue and hands each
 * "address.function=value" item to commandExecutor, which fills placeholders in PUT templates.
 * keypad turns GUI key ids into ioSet calls, reading but never writing the cached state that
 * responseProcessor keeps.
 */
package com.raldabex;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class YamahaRX {

	//server's data
	private String serverName;
	/**
	 * Host and port of the receiver; httpPostRead builds every request URL from its IP literal and
	 * this port.
	 */
	private InetSocketAddress serverSocket;
	
	//server's options
	private boolean guiSupport = true;
	/**
	 * Wait in milliseconds on the command queue between polls, so it is also the poll period; the
	 * pollinterval option is given in seconds, e.g. pollinterval=5 sets 5000.
	 */
	private int pollInterval = 1000;
	
	/**
	 * Starts at 40 and is narrowed by monitor: a failed zone 3 status query sets 10, a failed zone
	 * 4 query sets 20, and a good zone 4 reply sets 30.
	 */
	private int model = 40; //10 - 2 zones; 20 - 3 zones; 30 - 4 zones; 40 - unknown
		
	/**
	 * Taken from the configuration for this server; each item is a string such as
	 * "main.volume=50%", consumed one at a time by monitor.
	 */
	private ArrayBlockingQueue<String> ioqtx = null; //command queue
	
	//current states
	private int online = -1;
	/**
	 * Cached device state: -1 (or "" for strings) means not yet read, so the first good reply
	 * always differs and gets published, and later replies publish only changes.
	 */
	private int systemOn = -1;
	private int party = -1;
	private int mainPower = -1;
	private int mainSleep = -1;
	/**
	 * Percent 0..100, derived in responseProcessor from the level in tenths of dB and used by
	 * keypad, commandExecutor and uiSet as the starting point for steps and display.
	 */
	private int mainVolume = -1;
	private int mainMute = -1;
	private String mainInput = "";
	private String mainInputName = "";
	private int surroundStraight = -1;
	private int surroundEnhancer = -1;
	private String surroundProgram = "";
	/**
	 * Zone arrays are indexed by zone number minus 2: index 0 is zone 2 and index 2 is zone 4.
	 */
	private int[] zonePower = {-1,-1,-1};
	private int[] zoneSleep = {-1,-1,-1};
	private int[] zoneVolume = {-1,-1,-1};
	private int[] zoneMute = {-1,-1,-1};
	private String[] zoneInput = {"","",""};
	private String[] zoneInputName = {"","",""};
	
	/**
	 * Marks where the value goes in a command template; String.replace fills every occurrence.
	 */
	private static final String replacePattern = "####";
	/**
	 * Marks the zone element name, which appears in both the opening and the closing tag of each
	 * zone template, so one replace call fills both.
	 */
	private static final String replaceZonePattern = "#ZZZ#";
	/**
	 * Element names for zones 2 to 4, indexed the same way as the zone state arrays.
	 */
	private static final String[] replacementZone = {"Zone_2","Zone_3","Zone_4"};
	//yamaha rx
	
	private static final String getPowerCmd = "<YAMAHA_AV cmd=\"GET\"><System><Power_Control><Power>GetParam</Power></Power_Control></System></YAMAHA_AV>";
	
	/**
	 * GET queries carry no XML declaration; their replies must start with the RC="0" GET envelope
	 * that responseProcessor checks for.
	 */
	private static final String getMainZoneStatusCmd = "<YAMAHA_AV cmd=\"GET\"><Main_Zone><Basic_Status>GetParam</Basic_Status></Main_Zone></YAMAHA_AV>";
	
	private static final String getZone2StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_2><Basic_Status>GetParam</Basic_Status></Zone_2></YAMAHA_AV>";
	
	private static final String getPartyModeCmd = "<YAMAHA_AV cmd=\"GET\"><System><Party_Mode><Mode>GetParam</Mode></Party_Mode></System></YAMAHA_AV>";
	
	private static final String getPartyModeTargetZoneCmd = "<YAMAHA_AV cmd=\"GET\"><System><Party_Mode><Target_Zone>GetParam</Target_Zone></Party_Mode></System></YAMAHA_AV>";
	
	private static final String getZone3StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_3><Basic_Status>GetParam</Basic_Status></Zone_3></YAMAHA_AV>";
	
	private static final String getZone4StatusCmd = "<YAMAHA_AV cmd=\"GET\"><Zone_4><Basic_Status>GetParam</Basic_Status></Zone_4></YAMAHA_AV>";
	
	/**
	 * PUT commands begin with an XML declaration; commandExecutor counts a PUT as done only if the
	 * reply starts with the RC="0" PUT envelope.
	 */
	private static final String setPowerOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Power_Control><Power>On</Power></Power_Control></System></YAMAHA_AV>";
	
	private static final String setPowerOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Power_Control><Power>Standby</Power></Power_Control></System></YAMAHA_AV>";
	
	private static final String setPartyOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Party_Mode><Mode>On</Mode></Party_Mode></System></YAMAHA_AV>";
	
	private static final String setPartyOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><System><Party_Mode><Mode>Off</Mode></Party_Mode></System></YAMAHA_AV>";
	
	private static final String setMainOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Power>On</Power></Power_Control></Main_Zone></YAMAHA_AV>";
	
	private static final String setMainOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Power>Standby</Power></Power_Control></Main_Zone></YAMAHA_AV>";
	
	/**
	 * The sleep value is either Off or a number followed by " min", as filled in by
	 * commandExecutor.
	 */
	private static final String setMainSleepCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Power_Control><Sleep>"+replacePattern+"</Sleep></Power_Control></Main_Zone></YAMAHA_AV>";
	
	//range: -80.5 ... 16.5 dB (Val in tenths of dB)         0%...100%
	private static final String setMainVolumeCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Lvl><Val>"+replacePattern+"</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></Main_Zone></YAMAHA_AV>";
	
	private static final String setMainMuteOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Mute>On</Mute></Volume></Main_Zone></YAMAHA_AV>";
	
	private static final String setMainMuteOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Volume><Mute>Off</Mute></Volume></Main_Zone></YAMAHA_AV>";
	
	/**
	 * Input_Sel receives the display spelling from formatSource, e.g. the token netradio becomes
	 * NET RADIO.
	 */
	private static final String setMainSourceCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Input><Input_Sel>"+replacePattern+"</Input_Sel></Input></Main_Zone></YAMAHA_AV>";
	
	/**
	 * The scene number is appended after the literal word Scene, e.g. value 2 loads "Scene 2".
	 */
	private static final String setMainSceneCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Scene><Scene_Load>Scene "+replacePattern+"</Scene_Load></Scene></Main_Zone></YAMAHA_AV>";
	
	private static final String setMainSurroundStraightOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Straight>On</Straight></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	
	/**
	 * Choosing a sound program also sends Straight Off, so straight mode is left in the same
	 * request.
	 */
	private static final String setMainSurroundCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Straight>Off</Straight><Sound_Program>"+replacePattern+"</Sound_Program></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	
	private static final String setMainEnhancerOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Enhancer>On</Enhancer></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	
	private static final String setMainEnhancerOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><Main_Zone><Surround><Program_Sel><Current><Enhancer>Off</Enhancer></Current></Program_Sel></Surround></Main_Zone></YAMAHA_AV>";
	
	private static final String setZoneNOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Power_Control><Power>On</Power></Power_Control></"+replaceZonePattern+"></YAMAHA_AV>";
	
	private static final String setZoneNOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Power_Control><Power>Standby</Power></Power_Control></"+replaceZonePattern+"></YAMAHA_AV>";
	
	private static final String setZoneNSleepCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Power_Control><Sleep>"+replacePattern+"</Sleep></Power_Control></"+replaceZonePattern+"></YAMAHA_AV>";
	
	private static final String setZoneNMuteOnCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Volume><Mute>On</Mute></Volume></"+replaceZonePattern+"></YAMAHA_AV>";
	
	private static final String setZoneNMuteOffCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Volume><Mute>Off</Mute></Volume></"+replaceZonePattern+"></YAMAHA_AV>";
	
	//range: -80.5 ... 16.5 dB (Val in tenths of dB)         0%...100%
	private static final String setZoneNVolumeCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Volume><Lvl><Val>"+replacePattern+"</Val><Exp>1</Exp><Unit>dB</Unit></Lvl></Volume></"+replaceZonePattern+"></YAMAHA_AV>";
	
	private static final String setZoneNSourceCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Input><Input_Sel>"+replacePattern+"</Input_Sel></Input></"+replaceZonePattern+"></YAMAHA_AV>";
	
	private static final String setZoneNSceneCmd = "<?xml version=\"1.0\" encoding=\"utf-8\"?><YAMAHA_AV cmd=\"PUT\"><"+replaceZonePattern+"><Scene><Scene_Load>Scene "+replacePattern+"</Scene_Load></Scene></"+replaceZonePattern+"></YAMAHA_AV>";
	
	/**
	 * Runs the whole life of one receiver connection on the calling thread until me.quit is set,
	 * either from outside or by any exception in the loop body. Configuration and options are read
	 * first, then startup events fire and GUI registration happens, and only then does polling
	 * start. The server is marked initialized only when the first valid power reply arrives.
	 */
	void monitor(int ioIndex, ioMonitor me) {
		
		// Marked uninitialized up front; the flag turns true only after the receiver has answered.
		SystemState.ioServersInitializedSet(ioIndex, false);
		
		this.serverName = Configuration.ioServersName.elementAt(ioIndex);
		this.serverSocket = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		
		// Queue kept in the configuration under the same index; other code puts command strings on
		// it and this loop takes them off.
		this.ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);
		
		raldabex.messageLog("ioMonitor - started ["+this.serverName+"] - socket: "+this.serverSocket);
		
		//parse generic options
		String[] sa = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		// Options are comma-separated name=value pairs, with names and values trimmed and
		// lowercased; unknown names are skipped without any message.
		for (int i=0; i<sa.length; i++) {
			String[] sb = sa[i].split("=");
			if (sb.length>=1) {
				String param = sb[0].trim().toLowerCase();
				// A bare name with no equals sign, such as "gui", counts as the value true.
				String value = (sb.length==1)?"true":sb[1].trim().toLowerCase();
				if (param.equalsIgnoreCase("gui")) {
					if (value.equalsIgnoreCase("true")) {
						this.guiSupport = true;
					} else if (value.equalsIgnoreCase("false")) {
						this.guiSupport = false;
					} else {
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+this.serverName+"] - gui ignored");
					}
				} else if (param.equalsIgnoreCase("pollinterval")) {
					try {
						// Seconds are turned into milliseconds; a value that is not a number keeps
						// the 1000 ms default and logs an error.
						this.pollInterval = Integer.parseInt(value)*1000;
					} catch (NumberFormatException e) {
						raldabex.errorLog("ioMonitor - ioServersOption format error ["+this.serverName+"] - pollinterval ignored");
					}
					
				}
			}
		}
		
		//execute userStartupEvent
		try {
			// A failing user startup hook is logged and does not stop the monitor.
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent("+ioIndex+") - "+e);
		}
		//execute IOSTART event due to IO event
		if (ioIndex>0) events.eventsExec("IOSTART"+ioIndex,0,0,null);
		else events.eventsExec("IOSTART",0,0,null);
		//execute IOSTARTxxx event due to IO event
		events.eventsExec("IOSTART"+this.serverName,0,0,null);
		
		//register to plugin manager for GUI support
		if (this.guiSupport) PluginsWrapper.register(this.serverName,12,this);
		
		//init heartbeat monitor
		me.heartbeat = System.currentTimeMillis();
		
		// Collects failures across one cycle so the heartbeat advances only when every query of
		// the cycle succeeded; a failed queued command sets it after the reset, so it blocks the
		// next cycle's heartbeat instead.
		boolean error = false;
		String rsp;
		//the main thread loop
		while (!me.quit) {
				
			// Any exception in a cycle ends the loop, including one from responseProcessor or from
			// splitting a queue item.
			try {
				
				//check connection
				rsp = httpPostRead(this.getPowerCmd);
				// A reply counts as alive if it is non-empty and starts with the envelope tag.
				// Inside the loop online only ever moves to 1; it goes back to 0 only after the
				// loop ends.
				if (rsp!=null&&!rsp.equals("")&&rsp.startsWith("<YAMAHA_AV")) {
					if (this.online!=1) {
						this.online=1;
						// The online notification and the initialized flag are sent once, on the
						// change from -1 or 0 to 1.
						ioWrite(this.serverName+".connection","online"); //online notification
						//set state as initialized
						SystemState.ioServersInitializedSet(ioIndex, true);	
					}
					
					// The power reply sets systemOn, which decides whether the zone and party
					// queries below run in this same cycle.
					if (!responseProcessor(rsp)) error=true;				
				
					//read other status
					if (this.systemOn==1) {
						//check status
						rsp = httpPostRead(this.getMainZoneStatusCmd);
						if (!responseProcessor(rsp)) error=true;	
						
						//check status
						rsp = httpPostRead(this.getZone2StatusCmd);
						if (!responseProcessor(rsp)) error=true;
							
						//check model type
						if (this.model>10) {
							//check status
							rsp = httpPostRead(this.getZone3StatusCmd);
							// A failed zone 3 query while the model is still unknown marks a
							// two-zone unit, so later cycles skip both zone 3 and zone 4.
							if (!responseProcessor(rsp)) {
								error=true;
								// Only the unknown model 40 is narrowed here; once 10, 20 or 30 is
								// set, later failures leave the model as it is.
								if (this.model==40) this.model=10;
							}
								
							// The model is read again after the zone 3 step, so a model just set
							// to 10 skips this block, and a three-zone unit ends as 20 after its
							// first failed zone 4 query.
							if (this.model>20) {
								//check status
								rsp = httpPostRead(this.getZone4StatusCmd);
								if (!responseProcessor(rsp)) {
									error=true;
									if (this.model==40) this.model=20;
								} else {
									// A good zone 4 reply fixes the model at 30, which also makes
									// a system power-off reset all three extra zones.
									this.model=30;
								}
							}
						}
						
						//check party mode status
						rsp = httpPostRead(this.getPartyModeCmd);
						if (!responseProcessor(rsp)) error=true;
						
						//check party mode target zone status
						rsp = httpPostRead(this.getPartyModeTargetZoneCmd);
						// A target-zone reply is accepted by responseProcessor without changing
						// any field, but its failure still holds back the heartbeat.
						if (!responseProcessor(rsp)) error=true;
						
					}
					
					//if no error happened monitor heartbeat
					if (!error) me.heartbeat = System.currentTimeMillis();
					
					error=false;
					
				}
				
				//check event queue
				String item = this.ioqtx.poll(this.pollInterval, TimeUnit.MILLISECONDS);
				// poll blocks for up to pollInterval, so an idle queue sets the pace of polling,
				// while a queued command cuts the wait short and runs before the next poll.
				if (item!=null) {
					int pointidx = item.indexOf('.');
					// Splits at the first dot and at the first equals sign after it:
					// "z2.volume=40%" gives address z2, function volume and value 40%; an item
					// missing either mark throws and ends the loop.
					int equalidx = item.indexOf('=',pointidx);
					// commandExecutor returns true on failure, which keeps the heartbeat from
					// advancing in the next cycle.
					if (commandExecutor(item.substring(0,pointidx),item.substring(pointidx+1,equalidx),item.substring(equalidx+1))) error=true;
				}
					
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop ["+this.serverName+"] - "+e.getLocalizedMessage());
				// The loop stops instead of retrying, so the heartbeat is no longer refreshed
				// after this point.
				me.quit=true;
			}
			
		}
		
		raldabex.errorLog("ioMonitor - quit ["+this.serverName+"]");
		// Also true when online is still -1, so a server that never connected reports offline once
		// on exit.
		if (this.online!=0) {
			//set state as uninitialized
			SystemState.ioServersInitializedSet(ioIndex, false);
			//offline notification
			this.online=0;
			ioWrite(this.serverName+".connection","offline");
		}
		
	}
	
	/**
	 * Turns a GUI key id made of dot-separated tokens, e.g. "main.volume.up" or "z3.mute", into an
	 * ioSet call on a name under this server. Toggle keys read the cached state, so they send
	 * nothing while that state is still -1. Returns "" for any id that raises no exception,
	 * including when offline, and null when the id is malformed, such as a missing third token.
	 */
	public String keypad(String id) {
		
		// Keys are ignored until the first valid power reply has set online to 1.
		if (this.online==1) {
			
			try {
				//split tags
				String[] keySp = id.split("\\.");
				
				if (keySp[0].equalsIgnoreCase("system")) {
					if (keySp[1].equalsIgnoreCase("power")) {
						switch (this.systemOn) { //toggles
							case 0:
								ioSet("system.power","1");
								break;
							case 1:
								ioSet("system.power","0");
								break;
						}
					} else if (keySp[1].equalsIgnoreCase("on")) {
						ioSet("system.power","1");
					} else if (keySp[1].equalsIgnoreCase("off")) {
						ioSet("system.power","0");
					} else if (keySp[1].equalsIgnoreCase("party")) {
						switch (this.party) { //toggles
							case 0:
								ioSet("system.party","1");
								break;
							case 1:
								ioSet("system.party","0");
								break;
						}
					}
				} else if (keySp[0].equalsIgnoreCase("main")) {
					if (keySp[1].equalsIgnoreCase("power")) {
						switch (this.mainPower) { //toggles
							case 0:
								ioSet("main.power","1");
								break;
							case 1:
								ioSet("main.power","0");
								break;
						}
					} else if (keySp[1].equalsIgnoreCase("on")) {
						ioSet("main.power","1");
					} else if (keySp[1].equalsIgnoreCase("off")) {
						ioSet("main.power","0");
					} else if (keySp[1].equalsIgnoreCase("sleep")) {
						// Each press steps through 0, 30, 60, 90 and 120 minutes and back to 0;
						// any other cached value, such as -1, sends nothing.
						switch (this.mainSleep) { //toggles
						case 0:
							ioSet("main.sleep","30");
							break;
						case 30:
							ioSet("main.sleep","60");
							break;
						case 60:
							ioSet("main.sleep","90");
							break;
						case 90:
							ioSet("main.sleep","120");
							break;
						case 120:
							ioSet("main.sleep","0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("volume")) {
						// A level of 0 is sent as mute on rather than as a volume.
						if (keySp[2].equalsIgnoreCase("0")) {//mute
							ioSet("main.mute","1");
						} else if (keySp[2].equalsIgnoreCase("up")) {//volume++
							// Steps 5 percent from the last polled level and clamps at 100, e.g.
							// 50 gives 55 and 97 gives 100; presses made before the next poll all
							// start from the same cached level.
							if (this.mainVolume<=95) ioSet("main.volume",""+(this.mainVolume+5));
							else ioSet("main.volume","100");
						} else if (keySp[2].equalsIgnoreCase("down")) {//volume--
							if (this.mainVolume>=5) ioSet("main.volume",""+(this.mainVolume-5));
							else ioSet("main.volume","0");
						} else { //set
							// Any other third token is passed through unchanged as the level.
							ioSet("main.volume",keySp[2]);
						}
					} else if (keySp[1].equalsIgnoreCase("mute")) {
						// With only two tokens mute toggles; a third token of on or off sets it,
						// and any other third token sends nothing.
						if (keySp.length==2) { //toggle
							switch (this.mainMute) { //toggles
								case 0:
									ioSet("main.mute","1");
									break;
								case 1:
									ioSet("main.mute","0");
									break;
							}
						} else { //set
							if (keySp[2].equalsIgnoreCase("off")) {
								ioSet("main.mute","0");
							} else if (keySp[2].equalsIgnoreCase("on")) {
								ioSet("main.mute","1");
							}
						}
					} else if (keySp[1].equalsIgnoreCase("source")) {
						ioSet("main.source",keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("scene")) {
						ioSet("main.scene",keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("surround")) {
						ioSet("main.surround",keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("enhancer")) {
						if (keySp.length==2) { //toggle
							switch (this.surroundEnhancer) { //toggles
								case 0:
									ioSet("main.enhancer","1");
									break;
								case 1:
									ioSet("main.enhancer","0");
									break;
							}
						} else { //set
							if (keySp[2].equalsIgnoreCase("off")) {
								ioSet("main.enhancer","0");
							} else if (keySp[2].equalsIgnoreCase("on")) {
								ioSet("main.enhancer","1");
							}
						}
					}
				} else if (keySp[0].equalsIgnoreCase("z2")||keySp[0].equalsIgnoreCase("z3")||keySp[0].equalsIgnoreCase("z4")) {
					
					// The second character of z2 to z4, minus 2, gives the zone array index, e.g.
					// z3 gives 1.
					int zoneNr = Integer.parseInt(""+keySp[0].charAt(1))-2;
					
					if (keySp[1].equalsIgnoreCase("power")) {
						switch (this.zonePower[zoneNr]) { //toggles
							case 0:
								ioSet(keySp[0]+".power","1");
								break;
							case 1:
								ioSet(keySp[0]+".power","0");
								break;
						}
					} else if (keySp[1].equalsIgnoreCase("on")) {
						ioSet(keySp[0]+".power","1");
					} else if (keySp[1].equalsIgnoreCase("off")) {
						ioSet(keySp[0]+".power","0");
					} else if (keySp[1].equalsIgnoreCase("sleep")) {
						switch (this.zoneSleep[zoneNr]) { //toggles
						case 0:
							ioSet(keySp[0]+".sleep","30");
							break;
						case 30:
							ioSet(keySp[0]+".sleep","60");
							break;
						case 60:
							ioSet(keySp[0]+".sleep","90");
							break;
						case 90:
							ioSet(keySp[0]+".sleep","120");
							break;
						case 120:
							ioSet(keySp[0]+".sleep","0");
							break;
						}
					} else if (keySp[1].equalsIgnoreCase("volume")) {
						if (keySp[2].equalsIgnoreCase("0")) {//mute
							ioSet(keySp[0]+".mute","1");
						} else if (keySp[2].equalsIgnoreCase("up")) {//volume++
							// Uses the same 5 percent step and clamp as the main zone, starting
							// from this zone's cached level.
							if (this.zoneVolume[zoneNr]<=95) ioSet(keySp[0]+".volume",""+(this.zoneVolume[zoneNr]+5));
							else ioSet(keySp[0]+".volume","100");
						} else if (keySp[2].equalsIgnoreCase("down")) {//volume--
							if (this.zoneVolume[zoneNr]>=5) ioSet(keySp[0]+".volume",""+(this.zoneVolume[zoneNr]-5));
							else ioSet(keySp[0]+".volume","0");
						} else { //set
							ioSet(keySp[0]+".volume",keySp[2]);
						}
					} else if (keySp[1].equalsIgnoreCase("mute")) {
						if (keySp.length==2) { //toggle
							switch (this.zoneMute[zoneNr]) { //toggles
								case 0:
									ioSet(keySp[0]+".mute","1");
									break;
								case 1:
									ioSet(keySp[0]+".mute","0");
									break;
							}
						} else { //set
							if (keySp[2].equalsIgnoreCase("off")) {
								ioSet(keySp[0]+".mute","0");
							} else if (keySp[2].equalsIgnoreCase("on")) {
								ioSet(keySp[0]+".mute","1");
							}
						}
					} else if (keySp[1].equalsIgnoreCase("source")) {
						ioSet(keySp[0]+".source",keySp[2]);
					} else if (keySp[1].equalsIgnoreCase("scene")) {
						ioSet(keySp[0]+".scene",keySp[2]);
					}
					
				}
				
			} catch (Exception e) {
				// The exception is logged and null tells the caller that the id could not be
				// handled.
				raldabex.errorLog("keypad - Exception in thread ["+this.serverName+"] - "+e.getLocalizedMessage());
				return null;
			}
					
		}
		
		return "";
		
	}
	
	/**
	 * Builds and posts one PUT command for address (system, main or z2 to z4), function and value,
	 * all matched in lower case. Returns true on failure and false on success, the reverse of
	 * responseProcessor. A combination that matches no branch leaves rsp null and counts as a
	 * failure, as do a reply without the RC="0" PUT envelope and any thrown exception.
	 */
	private boolean commandExecutor(String address, String function, String value) {
		
		String addresslow =address.toLowerCase();
		String functionlow =function.toLowerCase();
		// Matching uses the lowercased copies; source and surround pass the original value, which
		// is safe because formatSource and formatSurround compare without case.
		String valuelow = value.toLowerCase();
		String rsp = null;
		
		try {
			
			if (addresslow.equals("system")) {
			
				if (functionlow.equals("power")) {
					if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setPowerOffCmd);						
					} else if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setPowerOnCmd);											
					}
						
				} else if (functionlow.equals("party")) {
					if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setPartyOffCmd);						
					} else if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setPartyOnCmd);						
					}
						
				}
			
			} else if (addresslow.equals("main")) {
				
				if (functionlow.equals("power")) {
					if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setMainOffCmd);						
					} else if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setMainOnCmd);						
					}
						
				} else if (functionlow.equals("sleep")) {
					if (valuelow.equals("0")||valuelow.equals("off")) {
						// A sleep value of 0 or off sends Off; any other value is passed on as
						// minutes, e.g. 60 becomes "60 min".
						rsp = httpPostRead(this.setMainSleepCmd.replace(this.replacePattern, "Off"));						
					} else {
						rsp = httpPostRead(this.setMainSleepCmd.replace(this.replacePattern, valuelow + " min"));						
					}
						
				} else if (functionlow.equals("volume")) {
					// On the volume function, on sends mute off and off sends mute on, so the
					// volume control also works as a mute switch; any other value is a level.
					if (valuelow.equals("on")) {
						rsp = httpPostRead(this.setMainMuteOffCmd);						
					} else if (valuelow.equals("off")) {
						rsp = httpPostRead(this.setMainMuteOnCmd);						
					} else {
						// Percent maps to tenths of dB as p*970/100 - 805, spreading 0..100% over
						// -80.5..16.5 dB; e.g. 75% gives 72750/100 = 727, minus 805 = -78.
						int val;
						if (valuelow.equals("up")) {
							// "up" and "down" move one percent from the last polled level before
							// converting, e.g. 50% up gives 51*970/100-805 = -311, rounded to -310.
							val=(mainVolume>=100)?165:(((mainVolume+1)*970)/100 - 805);
						} else if (valuelow.equals("down")) {
							// At 0% or below, down sends the minimum -805; e.g. 50% down gives
							// 49*970/100 - 805 = 475 - 805 = -330.
							val=(mainVolume<=0)?-805:(((mainVolume-1)*970)/100 - 805);
						} else {
							valuelow = valuelow.replace("%", "");
							// Only % signs are removed, so "40%" and "40" are the same; a value
							// that is not a number throws and is reported as a failure.
							val=((Integer.parseInt(valuelow)*970)/100 - 805);
						}					
						// Java's remainder keeps the sign of the dividend, so this rounds toward
						// zero: -78 has remainder -3 and becomes -75, while 163 becomes 160.
						val = val-val%5; //round to a 0.5 dB step
						rsp = httpPostRead(this.setMainVolumeCmd.replace(this.replacePattern, ""+val));
					}
						
				} else if (functionlow.equals("mute")) {
					if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setMainMuteOnCmd);						
					} else if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setMainMuteOffCmd);						
					}
						
				} else if (functionlow.equals("source")) {
					// The receiver expects the display spelling, so source tokens go through
					// formatSource, e.g. vaux becomes V-AUX.
					rsp = httpPostRead(this.setMainSourceCmd.replace(this.replacePattern, formatSource(value)));					
					
				} else if (functionlow.equals("scene")) {
					rsp = httpPostRead(this.setMainSceneCmd.replace(this.replacePattern, valuelow));							
					
				} else if (functionlow.equals("surround")) {
					
					// straight only switches straight mode on; any other value names a program
					// through formatSurround, e.g. hallinmunich becomes "Hall in Munich".
					if (valuelow.equals("straight")) {
						rsp = httpPostRead(this.setMainSurroundStraightOnCmd);
					} else {
						rsp = httpPostRead(this.setMainSurroundCmd.replace(this.replacePattern, formatSurround(value)));
					}
					
				} else if (functionlow.equals("enhancer")) {
					if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setMainEnhancerOnCmd);
					} else if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setMainEnhancerOffCmd);
					}
						
				}
			
			} else if (addresslow.equals("z2")||addresslow.equals("z3")||addresslow.equals("z4")) {
			
				// Zone index 0 to 2 picks the element name Zone_2 to Zone_4 used in the templates.
				int zoneNr = Integer.parseInt(""+addresslow.charAt(1))-2;
				String zoneStr = replacementZone[zoneNr];
							
				if (functionlow.equals("power")) {
					if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setZoneNOffCmd.replace(this.replaceZonePattern, zoneStr));						
					} else if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setZoneNOnCmd.replace(this.replaceZonePattern, zoneStr));						
					}
						
				} else if (functionlow.equals("sleep")) {
					if (valuelow.equals("0")||valuelow.equals("off")) {
						rsp = httpPostRead(this.setZoneNSleepCmd.replace(this.replacePattern, "Off").replace(this.replaceZonePattern, zoneStr));						
					} else {
						rsp = httpPostRead(this.setZoneNSleepCmd.replace(this.replacePattern, valuelow + " min").replace(this.replaceZonePattern, zoneStr));						
					}
						
				} else if (functionlow.equals("volume")) {
					if (valuelow.equals("on")) {
						rsp = httpPostRead(this.setZoneNMuteOffCmd.replace(this.replaceZonePattern, zoneStr));						
					} else if (valuelow.equals("off")) {
						rsp = httpPostRead(this.setZoneNMuteOnCmd.replace(this.replaceZonePattern, zoneStr));						
					} else {
						int val;
						if (valuelow.equals("up")) {
							// Same conversion as the main zone, starting from this zone's cached
							// percent; at 100% or more, up sends the maximum 165.
							val=(zoneVolume[zoneNr]>=100)?165:(((zoneVolume[zoneNr]+1)*970)/100 - 805);
						} else if (valuelow.equals("down")) {
							val=(zoneVolume[zoneNr]<=0)?-805:(((zoneVolume[zoneNr]-1)*970)/100 - 805);
						} else {
							valuelow = valuelow.replace("%", "");
							val=((Integer.parseInt(valuelow)*970)/100 - 805);
						}					
						val = val-val%5; //round to a 0.5 dB step
						rsp = httpPostRead(this.setZoneNVolumeCmd.replace(this.replacePattern, ""+val).replace(this.replaceZonePattern, zoneStr));
					}
						
				} else if (functionlow.equals("mute")) {
					if (valuelow.equals("1")) {
						rsp = httpPostRead(this.setZoneNMuteOnCmd.replace(this.replaceZonePattern, zoneStr));						
					} else if (valuelow.equals("0")) {
						rsp = httpPostRead(this.setZoneNMuteOffCmd.replace(this.replaceZonePattern, zoneStr));						
					}
						
				} else if (functionlow.equals("source")) {
					rsp = httpPostRead(this.setZoneNSourceCmd.replace(this.replacePattern, formatSource(value)).replace(this.replaceZonePattern, zoneStr));					
					
				} else if (functionlow.equals("scene")) {
					rsp = httpPostRead(this.setZoneNSceneCmd.replace(this.replacePattern, valuelow).replace(this.replaceZonePattern, zoneStr));							
					
				}
			
			}

			// Every call needs a reply, and only an RC="0" PUT envelope counts as success; any
			// other return code is treated as a failure.
			if (rsp==null) throw new Exception("null response");
			if (!rsp.startsWith("<YAMAHA_AV rsp=\"PUT\" RC=\"0\">")) throw new Exception("error response");
			
		} catch (Exception e) {
			raldabex.errorLog("commandExecutor - Exception in thread ["+this.serverName+"] - "+e.getLocalizedMessage());
			// true signals failure; monitor uses it to hold back the heartbeat.
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Sends every state change to the shared state store and then to the GUI mapping. Callers must
	 * update any cached field that uiSet reads before calling this, as responseProcessor does for
	 * power.
	 */
	private void ioWrite(String name, String value) {
		
		SystemState.ioWrite(name, value);
		uiSet(name,value);
		
	}
	
	//methods specific for GUI support
	private void uiSet(String name, String value) {
		
		// Turns one published state name into GUI element properties through SystemState.uiSet,
		// and does nothing when GUI support is off. Each recognised name returns right after its
		// updates, and names it does not match fall through with no effect. It relies on cached
		// fields such as mainPower and mainVolume already holding their new values.
		if (this.guiSupport) {
			
			//AVR ONLINE
			if (name.equals(this.serverName+".connection")) {
			
				// The connection element is hidden while online and shown while offline.
				if (value.equals("online")) {
					SystemState.uiSet(this.serverName+".connection", "visible", "false");
					
				} else {//offline
					SystemState.uiSet(this.serverName+".connection", "visible", "true");
					
				}
				return;
			
			} 
			
			//SYSTEM
			if (name.startsWith(this.serverName+".system.")) {
			
				//POWER
				if (name.equals(this.serverName+".system.power")) {
				
					// The party control is shown only while the system is on.
					if (value.equals("1")) {
						SystemState.uiSet(this.serverName+".system.power", "value", "ON");
						SystemState.uiSet(this.serverName+".system.party", "visible", "true");
						SystemState.uiSet(this.serverName+".system.power.icon", "img", "on.png");
						
					} else {//off
						SystemState.uiSet(this.serverName+".system.power", "value", "OFF");
						SystemState.uiSet(this.serverName+".system.party", "visible", "false");
						SystemState.uiSet(this.serverName+".system.power.icon", "img", "off.png");
						
					}
					return;
				
				//PARTY
				} else if (name.equals(this.serverName+".system.party")) {

					if (value.equals("1")) {
						SystemState.uiSet(this.serverName+".system.party", "value", "ON");
						
					} else {//off
						SystemState.uiSet(this.serverName+".system.party", "value", "OFF");
						
					}
					return;
				
				}
			
			}
			
			//MAIN
			//main zone values are only shown while the main zone is on; otherwise only the power off state is handled
			if (this.mainPower==1&&name.startsWith(this.serverName+".main.")) {
			
				//VOLUME
				if (name.equals(this.serverName+".main.volume")) {
				
					value = value.replace("%", ""); //strip percentage for the slider
					SystemState.uiSet(name, "value", value);
					SystemState.uiSet(name+".status", "value", value+"%");
					return;
				
				//MUTE
				} else if (name.equals(this.serverName+".main.mute")) {
				
					// Muted sets the slider to off; unmuted puts the cached level on the slider,
					// e.g. 42%.
					value = (value.equals("1"))?"off":this.mainVolume+"%";
					SystemState.uiSet(this.serverName+".main.volume", "value", value); //need to activate the slider in GUI
					// This tests the value rewritten on the line above, so muted shows MUTE and
					// unmuted shows the cached level again.
					value = (value.equals("off"))?"MUTE":this.mainVolume+"%";
					SystemState.uiSet(this.serverName+".main.volume.status", "value", value);
					
					return;
				
				//SOURCE
				} else if (name.equals(this.serverName+".main.source")) {
					SystemState.uiSet(name, "value", formatSource(value));
					return;
				
				//SOURCE NAME OF FAVORITE
				} else if (name.equals(this.serverName+".main.source.name")) {
					SystemState.uiSet(name, "value", formatSource(value));
					return;
				
				//SLEEP
				} else if (name.equals(this.serverName+".main.sleep")) {
								
					// Sleep arrives as off or a minute count, e.g. 60 is shown as "60 min".
					value = value.equals("off")?"OFF":value+" min";
					SystemState.uiSet(name, "value", value);
					return;
				
				//SURROUND FIELD
				} else if (name.equals(this.serverName+".main.surround")) {
					SystemState.uiSet(name, "value", formatSurround(value));
					return;
				
				//ENHANCER
				} else if (name.equals(this.serverName+".main.enhancer")) {
								
					value = value.equals("1")?"ON":"OFF";
					SystemState.uiSet(name, "value", value);
					return;
				
				//POWER
				} else if (name.equals(this.serverName+".main.power")) {
				
					// Main power on also forces the system power display to ON and reveals every
					// main zone control, restoring the slider from the cached level.
					SystemState.uiSet(this.serverName+".main.power", "value", "ON");
					SystemState.uiSet(this.serverName+".system.power", "value", "ON");
					SystemState.uiSet(this.serverName+".main.power.icon","img","on.png");
					SystemState.uiSet(this.serverName+".main.volume","value",mainVolume+"%");
					SystemState.uiSet(this.serverName+".main.volume.status","visible","true");
					SystemState.uiSet(this.serverName+".main.sleep","visible","true");
					SystemState.uiSet(this.serverName+".main.surround","visible","true");
					SystemState.uiSet(this.serverName+".main.source","visible","true");
					SystemState.uiSet(this.serverName+".main.source.name","visible","true");
					SystemState.uiSet(this.serverName+".main.enhancer","visible","true");
					return;
				
				}
			
			} else if (name.equals(this.serverName+".main.power")) {
				
				// Power off hides the main controls and sets the slider to off; this branch is
				// reached because mainPower is already 0 when responseProcessor publishes the
				// change.
				SystemState.uiSet(this.serverName+".main.power", "value", "OFF");
				SystemState.uiSet(this.serverName+".main.power.icon","img","off.png");
				SystemState.uiSet(this.serverName+".main.volume","value","off");
				SystemState.uiSet(this.serverName+".main.volume.status","visible","false");
				SystemState.uiSet(this.serverName+".main.sleep","visible","false");
				SystemState.uiSet(this.serverName+".main.surround","visible","false");
				SystemState.uiSet(this.serverName+".main.source","visible","false");
				SystemState.uiSet(this.serverName+".main.source.name","visible","false");
				SystemState.uiSet(this.serverName+".main.enhancer","visible","false");
				return;
			
			}
			
			//ZONE
			if (name.startsWith(this.serverName+".z")) {
			
				//ZONE NUMBER
				int zoneNr;
				try {
					// Reads the single digit after ".z", e.g. "<server>.z3.volume" gives 3; a
					// non-digit or a number outside 2 to 4 ends the call.
					zoneNr = Integer.parseInt(""+name.charAt((this.serverName+".z").length()));
					if (zoneNr<2||zoneNr>4) return; //invalid zone
				} catch (Exception e) {
					return; //invalid zone
				}
			
				//zone values are only shown while the zone is on; otherwise only the power off state is handled
				if (this.zonePower[zoneNr-2]==1) {
					
					//VOLUME
					if (name.equals(this.serverName+".z"+zoneNr+".volume")) {
					
						value = value.replace("%", ""); //strip percentage for the slider
						SystemState.uiSet(name, "value", value);
						SystemState.uiSet(name+".status", "value", value+"%");
						return;
					
					//MUTE
					} else if (name.equals(this.serverName+".z"+zoneNr+".mute")) {
					
						value = (value.equals("1"))?"off":this.zoneVolume[zoneNr-2]+"%";
						SystemState.uiSet(this.serverName+".z"+zoneNr+".volume", "value", value); //need to activate the slider in GUI
						value = (value.equals("off"))?"MUTE":this.zoneVolume[zoneNr-2]+"%";
						SystemState.uiSet(this.serverName+".z"+zoneNr+".volume.status", "value", value);
										
						return;
					
					//SOURCE
					} else if (name.equals(this.serverName+".z"+zoneNr+".source")) {
						SystemState.uiSet(name, "value", formatSource(value));
						return;
					
					//SOURCE NAME OF FAVORITE
					} else if (name.equals(this.serverName+".z"+zoneNr+".source.name")) {
						
						SystemState.uiSet(name, "value", formatSource(value));
						return;
					
					//SLEEP
					} else if (name.equals(this.serverName+".z"+zoneNr+".sleep")) {
									
						value = value.equals("off")?"OFF":value+" min";
						SystemState.uiSet(name, "value", value);
						return;
										
					//POWER
					} else if (name.equals(this.serverName+".z"+zoneNr+".power")) {
					
						// Zone power on works like the main zone case but has no surround or
						// enhancer controls.
						SystemState.uiSet(this.serverName+".z"+zoneNr+".power", "value", "ON");
						SystemState.uiSet(this.serverName+".system.power", "value", "ON");
						SystemState.uiSet(this.serverName+".z"+zoneNr+".power.icon","img","on.png");
						SystemState.uiSet(this.serverName+".z"+zoneNr+".volume","value",this.zoneVolume[zoneNr-2]+"%");
						SystemState.uiSet(this.serverName+".z"+zoneNr+".volume.status","visible","true");
						SystemState.uiSet(this.serverName+".z"+zoneNr+".sleep","visible","true");
						SystemState.uiSet(this.serverName+".z"+zoneNr+".source","visible","true");
						SystemState.uiSet(this.serverName+".z"+zoneNr+".source.name","visible","true");
						return;
					
					}
				
				//ZONE OFF
				} else if (name.equals(this.serverName+".z"+zoneNr+".power")) {
					
					SystemState.uiSet(this.serverName+".z"+zoneNr+".power", "value", "OFF");
					SystemState.uiSet(this.serverName+".z"+zoneNr+".power.icon","img","off.png");
					SystemState.uiSet(this.serverName+".z"+zoneNr+".volume","value","off");
					SystemState.uiSet(this.serverName+".z"+zoneNr+".volume.status","visible","false");
					SystemState.uiSet(this.serverName+".z"+zoneNr+".sleep","visible","false");
					SystemState.uiSet(this.serverName+".z"+zoneNr+".source","visible","false");
					SystemState.uiSet(this.serverName+".z"+zoneNr+".source.name","visible","false");
					return;
				
				}
			
			}
			
		}
		
	}
	
	//set variable in AVR scope
	private void ioSet(String name, String value) {
		
		// Writes a value under this server's name, e.g. ioSet("main.power","1") sets
		// "<server>.main.power"; keypad goes through this and never calls commandExecutor itself.
		SystemState.ioSet(this.serverName+"."+name, value);
		
	}
	
	//utility
	
	private String getIP(InetSocketAddress socket) {
		
		// InetAddress.toString gives "hostname/address"; substring(1) drops the first character,
		// which for an address with an empty host name part is the slash, leaving the IP literal.
		return socket.getAddress().toString().substring(1);
		
	}
	
	/**
	 * Posts one XML command to the receiver's control path as text/xml and returns the reply body
	 * trimmed, or null when the helper returns no content; a MalformedURLException from building
	 * the URL goes to the caller.
	 */
	private String httpPostRead(String data) throws MalformedURLException {
		
		String resp = util.httpPostRead(new URL("http",getIP(this.serverSocket),this.serverSocket.getPort(),"/YamahaRemoteControl/ctrl"),"text/xml",data,null,null).content;
		if (resp==null) return null;
		return resp.trim();
		
	}
	
	//response processor
	private boolean responseProcessor(String data) {
		
		// Returns false for a missing reply or one without the RC="0" GET envelope, and true for
		// any successful GET reply, even when nothing in it is recognised.
		if (data==null) {
			return false;
		}
		
		if (data.startsWith("<YAMAHA_AV rsp=\"GET\" RC=\"0\">")) {
		
			// Strips the envelope and dispatches on the first child element: Main_Zone, Zone_n or
			// System.
			data = substringBetween(data,"<YAMAHA_AV rsp=\"GET\" RC=\"0\">","</YAMAHA_AV>").trim();
																
			if (data.startsWith("<Main_Zone>")) {	
				
				//get parameters
				HashMap<String,String> prms = new HashMap<String,String>(17);
				// Keys are dotted element paths from the root, e.g. a Mute of On inside Volume
				// inside Basic_Status yields ".Main_Zone.Basic_Status.Volume.Mute" = "On". Each
				// key read with a method call below must be present, since get then returns null
				// and the call throws, which ends the monitor loop.
				getParameters(data,"",prms);
												
				//update AVR status depending on current powerState
					
					//POWER
					if (prms.get(".Main_Zone.Basic_Status.Power_Control.Power").equalsIgnoreCase("On")) {
						//switch on
						if (this.mainPower!=1) {
							// mainPower is assigned before ioWrite so that uiSet already sees the
							// new state and picks its on or off branch.
							this.mainPower=1;
							ioWrite(this.serverName+".main.power","1");
						}
					} else { //switch off
						if (this.mainPower!=0) {
							this.mainPower=0;
							ioWrite(this.serverName+".main.power","0");
						}
					}
					
					//if on
					if (this.mainPower==1) {
						
						//SLEEP
						if (prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("Off")) {
							// Only the five known sleep strings are recognised, and any other text
							// leaves mainSleep unchanged; Off is published as the word off, which
							// is what uiSet checks for.
							if (this.mainSleep!=0) {
								ioWrite(this.serverName+".main.sleep","off");
								this.mainSleep=0;
							}							
						} else if (prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("30 min")) {
							if (this.mainSleep!=30) {
								ioWrite(this.serverName+".main.sleep","30");
								this.mainSleep=30;
							}
						} else if (prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("60 min")) {
							if (this.mainSleep!=60) {
								ioWrite(this.serverName+".main.sleep","60");
								this.mainSleep=60;
							}
						} else if (prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("90 min")) {
							if (this.mainSleep!=90) {
								ioWrite(this.serverName+".main.sleep","90");
								this.mainSleep=90;
							}
						} else if (prms.get(".Main_Zone.Basic_Status.Power_Control.Sleep").equalsIgnoreCase("120 min")) {
							if (this.mainSleep!=120) {
								ioWrite(this.serverName+".main.sleep","120");
								this.mainSleep=120;
							}
						}
						
						
						//VOLUME
						int valInt = (Integer.parseInt(prms.get(".Main_Zone.Basic_Status.Volume.Lvl.Val")));
						if (valInt>=-805&&valInt<=165) { //min=-80.5 dB = 0%, max=16.5 dB = 100%
							// Integer division truncates: -320 gives 48500/970 = 50 and -310 gives
							// 49500/970 = 51, so the levels commandExecutor sends for 50% and for
							// one step up from 50% read back as 50 and 51.
							valInt = ((valInt+805)*100)/970;
							if (valInt!=this.mainVolume) {
								ioWrite(this.serverName+".main.volume", valInt+"%");
								this.mainVolume=valInt;
							}
						}
						
						//MUTE
						if (prms.get(".Main_Zone.Basic_Status.Volume.Mute").equalsIgnoreCase("On")) {
							if (this.mainMute!=1) {
								ioWrite(this.serverName+".main.mute","1");
								this.mainMute=1;
							}
						} else {
							if (this.mainMute!=0) {
								ioWrite(this.serverName+".main.mute","0");
								this.mainMute=0;
							}
						}
					
						//INPUT
						String input = prms.get(".Main_Zone.Basic_Status.Input.Input_Sel");
						// formatEvent lowercases and drops spaces and hyphens, e.g. NET RADIO
						// becomes netradio, the token that formatSource maps back for display.
						input=formatEvent(input);
						if (!this.mainInput.equals(input)) {
							ioWrite(this.serverName+".main.source",input);
							this.mainInput=input;
						}
					
						//INPUT NAME OF FAVORITE
						String inputName = prms.get(".Main_Zone.Basic_Status.Input.Current_Input_Sel_Item.Title");
						if (inputName==null) { //fall back to the selection item info
							inputName = prms.get(".Main_Zone.Basic_Status.Input.Input_Sel_Item_Info.Title");
						}
						// When neither title is present, the cached name stays as it was.
						if (inputName!=null) {
							if (!this.mainInputName.equals(inputName)) {
								ioWrite(this.serverName+".main.source.name",inputName);
								this.mainInputName=inputName;
							}
						}
						
						//SURROUND FIELD
						if (prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Straight").equalsIgnoreCase("On")) {

							// Straight mode is published as the word straight; the other branch
							// resets surroundStraight, so leaving straight mode republishes the
							// program even if its name has not changed.
							if (this.surroundStraight!=1) {
								ioWrite(this.serverName+".main.surround","straight");
								this.surroundStraight=1;
							}

						} else {
							
							String surroundPrgm = prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Sound_Program");
							// Program names become tokens such as hallinmunich, the keys that
							// formatSurround turns back into display text.
							surroundPrgm = formatEvent(surroundPrgm);
							if (!this.surroundProgram.equals(surroundPrgm) || surroundStraight!=0) {
								ioWrite(this.serverName+".main.surround",surroundPrgm);
								surroundProgram=surroundPrgm;
								surroundStraight=0;
							}
							
						}
						
						//ENHANCER
						if (prms.get(".Main_Zone.Basic_Status.Surround.Program_Sel.Current.Enhancer").equalsIgnoreCase("On")) {
							if (this.surroundEnhancer!=1) {
								ioWrite(this.serverName+".main.enhancer","1");
								this.surroundEnhancer=1;
							}
						} else {
							if (this.surroundEnhancer!=0) {
								ioWrite(this.serverName+".main.enhancer","0");
								this.surroundEnhancer=0;
							}
						}
					
					}
				
			} else if (data.startsWith("<Zone_")) {	
				
				//zone index
				int zoneNum = Integer.parseInt(""+data.charAt(6));
				
				//get parameters
				HashMap<String,String> prms = new HashMap<String,String>(14);
				// The zone digit comes from the seventh character of the block, e.g. <Zone_3>
				// gives 3 and array index 1, and the map keys are built with the same digit.
				getParameters(data,"",prms);
												
				//update AVR status depending on current powerState
					
					//POWER
					if (prms.get(".Zone_"+zoneNum+".Basic_Status.Power_Control.Power").equalsIgnoreCase("On")) {
						//switch on
						if (this.zonePower[zoneNum-2]!=1) {
							// As for the main zone, the cached power changes before the publish so
							// uiSet sees it.
							this.zonePower[zoneNum-2]=1;
							ioWrite(this.serverName+".z"+zoneNum+".power","1");
						}
					} else { //switch off
						if (this.zonePower[zoneNum-2]!=0) {
							this.zonePower[zoneNum-2]=0;
							ioWrite(this.serverName+".z"+zoneNum+".power","0");
						}
					}
					
					//if on
					if (this.zonePower[zoneNum-2]==1) {
						
						//SLEEP
						if (prms.get(".Zone_"+zoneNum+".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("Off")) {
							if (this.zoneSleep[zoneNum-2]!=0) {
								ioWrite(this.serverName+".z"+zoneNum+".sleep","off");
								this.zoneSleep[zoneNum-2]=0;
							}							
						} else if (prms.get(".Zone_"+zoneNum+".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("30 min")) {
							if (this.zoneSleep[zoneNum-2]!=30) {
								ioWrite(this.serverName+".z"+zoneNum+".sleep","30");
								this.zoneSleep[zoneNum-2]=30;
							}
						} else if (prms.get(".Zone_"+zoneNum+".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("60 min")) {
							if (this.zoneSleep[zoneNum-2]!=60) {
								ioWrite(this.serverName+".z"+zoneNum+".sleep","60");
								this.zoneSleep[zoneNum-2]=60;
							}
						} else if (prms.get(".Zone_"+zoneNum+".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("90 min")) {
							if (this.zoneSleep[zoneNum-2]!=90) {
								ioWrite(this.serverName+".z"+zoneNum+".sleep","90");
								this.zoneSleep[zoneNum-2]=90;
							}
						} else if (prms.get(".Zone_"+zoneNum+".Basic_Status.Power_Control.Sleep").equalsIgnoreCase("120 min")) {
							if (this.zoneSleep[zoneNum-2]!=120) {
								ioWrite(this.serverName+".z"+zoneNum+".sleep","120");
								this.zoneSleep[zoneNum-2]=120;
							}
						}
						
						//VOLUME
						int valInt = (Integer.parseInt(prms.get(".Zone_"+zoneNum+".Basic_Status.Volume.Lvl.Val")));
						if (valInt>=-805&&valInt<=165) { //min=-80.5 dB = 0%, max=16.5 dB = 100%
							// Same conversion from tenths of dB to percent as for the main zone.
							valInt = ((valInt+805)*100)/970;
							if (valInt!=this.zoneVolume[zoneNum-2]) {
								ioWrite(this.serverName+".z"+zoneNum+".volume", valInt+"%");
								this.zoneVolume[zoneNum-2]=valInt;
							}
						}
						
						//MUTE
						if (prms.get(".Zone_"+zoneNum+".Basic_Status.Volume.Mute").equalsIgnoreCase("On")) {
							if (this.zoneMute[zoneNum-2]!=1) {
								ioWrite(this.serverName+".z"+zoneNum+".mute","1");
								this.zoneMute[zoneNum-2]=1;
							}
						} else {
							if (this.zoneMute[zoneNum-2]!=0) {
								ioWrite(this.serverName+".z"+zoneNum+".mute","0");
								this.zoneMute[zoneNum-2]=0;
							}
						}
					
						//INPUT
						String input = prms.get(".Zone_"+zoneNum+".Basic_Status.Input.Input_Sel");
						input=formatEvent(input);
						if (!this.zoneInput[zoneNum-2].equals(input)) {
							ioWrite(this.serverName+".z"+zoneNum+".source",input);
							this.zoneInput[zoneNum-2]=input;
						}
						
						//INPUT NAME OF FAVORITE
						String inputName = prms.get(".Zone_"+zoneNum+".Basic_Status.Input.Current_Input_Sel_Item.Title");
						if (inputName==null) { //fall back to the selection item info
							inputName = prms.get(".Zone_"+zoneNum+".Basic_Status.Input.Input_Sel_Item_Info.Title");
						}
						if (inputName!=null) {
							if (!this.zoneInputName[zoneNum-2].equals(inputName)) {
								ioWrite(this.serverName+".z"+zoneNum+".source.name",inputName);
								this.zoneInputName[zoneNum-2]=inputName;
							}
						}
						
					}
				
			} else if (data.startsWith("<System>")) {
			
				// System replies are peeled one element at a time with substringBetween rather
				// than flattened into a map.
				data = substringBetween(data,"<System>","</System>").trim();
				
					if (data.startsWith("<Power_Control>")) {
						
						data = substringBetween(data,"<Power_Control>","</Power_Control>").trim();
						// Reduces the reply to the Power text; anything other than On, such as
						// Standby, counts as off.
						data = substringBetween(data,"<Power>","</Power>").trim();
						
						//update AVR status depending on power
						if (data.equalsIgnoreCase("On")) {
							if (this.systemOn!=1) {
								this.systemOn=1;
								ioWrite(this.serverName+".system.power","1");
								
							}
							
						} else {
							if (this.systemOn!=0) {
								this.systemOn=0;
								ioWrite(this.serverName+".system.power","0");
							}
							// While the system is off the loop stops querying zones, so their
							// cached power is forced to 0 here and published once.
							if (this.mainPower!=0) { //MAIN ZONE OFF
								this.mainPower=0;
								ioWrite(this.serverName+".main.power","0");
							}
							if (this.zonePower[0]!=0) { //ZONE2 OFF
								this.zonePower[0]=0;
								ioWrite(this.serverName+".z2.power","0");
							}
							// Zones 3 and 4 are reset only when the model says they exist; while
							// the model is still 40, only the main zone and zone 2 are reset.
							if (this.model==20||this.model==30) { //3 OR 4 ZONES
								if (this.zonePower[1]!=0) { //ZONE3 OFF
									this.zonePower[1]=0;
									ioWrite(this.serverName+".z3.power","0");
								}
								if (this.model==30) { //4 ZONES
									if (this.zonePower[2]!=0) { //ZONE4 OFF
										this.zonePower[2]=0;
										ioWrite(this.serverName+".z4.power","0");
									}
								}
							}
						}
						
					} else if (data.startsWith("<Party_Mode>")) {	
						
						data = substringBetween(data,"<Party_Mode>","</Party_Mode>").trim();
												
						// Only the Mode child updates state; a Target_Zone reply passes through
						// without changes and still returns true.
						if (data.startsWith("<Mode>")) {	
						
							data = substringBetween(data,"<Mode>","</Mode>").trim();
						
							//update AVR status depending on party mode
							if (data.equalsIgnoreCase("On")) {
								if (this.party!=1) {
									ioWrite(this.serverName+".system.party","1");
									this.party=1;
								}
							} else {
								if (this.party!=0) {
									ioWrite(this.serverName+".system.party","0");
									this.party=0;
								}
							}
							
						}
							
					}											
				
			} 
			return true;
		}
		
		return false;
		
	}
	
	//returns the text between the first occurrence of start and the first occurrence of end
	private String substringBetween(String s,String start,String end) {
		
		// Example: for s = "<a>x</a>", start "<a>" and end "</a>", the indices are 3 and 4, giving
		// "x". If start is absent, indexOf gives -1 and the text begins at start.length()-1; if
		// end is absent, substring throws.
		int startIdx = s.indexOf(start)+start.length();
		// end is searched from the beginning of s, not after start, so it must not occur earlier
		// in s than start does.
		int endIdx = s.indexOf(end);
		
		return s.substring(startIdx,endIdx);
		
	}
	
	//flattens an XML block into dotted-path keys with their text values
	private void getParameters(String xml,String parent,HashMap<String,String> prms) {
		
		xml = xml.trim();
		// Text with no leading tag is a leaf value stored under the path built so far; an empty
		// element stores "" under its path.
		if (!xml.startsWith("<")) {
			prms.put(parent,xml);
				
		} else {
			
			// Each pass takes the first element's name from the first pair of angle brackets and
			// its body up to the first closing tag of that name. It then recurses with the path
			// extended by a dot and the name, and drops that element from xml.
			do {
				String nextField=substringBetween(xml,"<",">");				
				String innerBlock=substringBetween(xml,"<"+nextField+">","</"+nextField+">");
				
				// For "<B>1</B><C>2</C>" under parent ".A", this pass stores ".A.B" = "1" and the
				// next pass stores ".A.C" = "2".
				getParameters(innerBlock,parent+"."+nextField,prms);
				
				// Drops the element just read, which assumes it starts at index 0 of xml; the
				// following siblings are handled by the next pass.
				xml=xml.substring(("<"+nextField+">"+innerBlock+"</"+nextField+">").length());
				
			}	while (!xml.equals(""));
		}
		
	}
	
	//format source name
	private String formatSource(String source) {
		
		// Maps source tokens to display names without regard to case; any other token is returned
		// upper-cased, e.g. hdmi1 gives HDMI1.
		if (source.equalsIgnoreCase("vaux")) return "V-AUX";
		else if (source.equalsIgnoreCase("multich")) return "MULTI CH";
		else if (source.equalsIgnoreCase("ipod")) return "iPod";
		else if (source.equalsIgnoreCase("netradio")) return "NET RADIO";
		else return source.toUpperCase();
		
	}
	
	//format surround fields
	private String formatSurround(String mode) {
		
		// Turns a program token produced by formatEvent back into display text; unknown tokens are
		// returned unchanged and are sent to the receiver as given.
		if (mode.equalsIgnoreCase("hallinmunich")) return "Hall in Munich";
		else if (mode.equalsIgnoreCase("hallinvienna")) return "Hall in Vienna";
		else if (mode.equalsIgnoreCase("chamber")) return "Chamber";
		else if (mode.equalsIgnoreCase("cellarclub")) return "Cellar Club";
		else if (mode.equalsIgnoreCase("theroxytheatre")) return "The Roxy Theatre";
		else if (mode.equalsIgnoreCase("thebottomline")) return "The Bottom Line";
		else if (mode.equalsIgnoreCase("sports")) return "Sports";
		else if (mode.equalsIgnoreCase("actiongame")) return "Action Game";
		else if (mode.equalsIgnoreCase("roleplayinggame")) return "Roleplaying Game";
		else if (mode.equalsIgnoreCase("musicvideo")) return "Music Video";
		else if (mode.equalsIgnoreCase("standard")) return "Standard";
		else if (mode.equalsIgnoreCase("spectacle")) return "Spectacle";
		else if (mode.equalsIgnoreCase("scifi")) return "Sci-Fi";
		else if (mode.equalsIgnoreCase("adventure")) return "Adventure";
		else if (mode.equalsIgnoreCase("drama")) return "Drama";
		else if (mode.equalsIgnoreCase("monomovie")) return "Mono Movie";
		else if (mode.equalsIgnoreCase("2chstereo")) return "2ch Stereo";
		else if (mode.equalsIgnoreCase("7chstereo")) return "7ch Stereo";
		else if (mode.equalsIgnoreCase("surrounddecoder")) return "Surround Decoder";
		else return mode;
		
	}
	
	//format event string
	private String formatEvent(String mode) {

		// Builds the compact token used in published states and queue values, e.g. "Hall in
		// Munich" gives "hallinmunich"; a null argument throws here.
		mode = mode.toLowerCase();
		// replaceAll takes a regular expression, but a single space and a hyphen outside brackets
		// each match only themselves.
		mode = mode.replaceAll(" ", "");	
		mode = mode.replaceAll("-", "");
		return mode;
		
	}

}
