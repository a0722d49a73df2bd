/*
 * Polls a router over SSH and publishes its status values as I/O points. init connects once just
 * to check the credentials, then may start a daemon UDP listener thread. Each loop call opens a
 * fresh SSH connection, runs the configured "get" query, joins the output lines into one JSON text
 * and flattens it through browseJsonObject and ioWriteLocal, then sleeps so polls start at least 4
 * s apart. command opens its own connection per call and does nothing until a poll has succeeded
 * and set initialized, which end clears again.
 */
package drivers.cradlepoint;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase{
	/**
	 * SSH port used by every connection this class opens.
	 */
	public static final int DEFAULTSOCKETPORT=22;
	public static final int COMMANDSQUEUESIZE=32;
	public static final boolean SHUTDOWNWHENSLAVE=false;

    /**
     * Space-separated status paths sent as a single "get" command when no "query" setup variable
     * is given.
     */
    private final String DEFAULT_QUERY_PATH="/status/wan/connection_state /status/system/wan_signal_strength /status/wan/stats";
    /**
     * Minimum time between poll starts; loop subtracts the time the poll itself took.
     */
    private final int MIN_POLL_TIME_MILLIS=4000;
    private String host=null;
    private Connection connection=null;
    private String user=null;
    private String password=null;
    private boolean startupevents=false;
    private boolean initialized=false;
    /**
     * Set only for a single-path query other than "/", so flattened names start with that path;
     * null means top-level JSON keys are used as names.
     */
    private String initial_prefix=null;
    private String querycommand=null;
    /**
     * Stays null when "udpport" is unset, in which case no listener thread is started.
     */
    private Integer udpport=null;
    private UDPServer server=null;

    /* (non-Javadoc)
	 * @see com.raldabex.driverBase#init(java.lang.String, java.util.HashMap)
	 */
	public boolean init(String devicename, HashMap<String, String> setupVariables) {
		super.init(devicename);
		try {
			host=setupVariables.get("host");
			String s=setupVariables.get("user");
			user=s==null?"admin":s;
			s=setupVariables.get("password");
			password=s==null?"":s;
			// Semicolons let several paths be given in one variable, e.g.
			// "/status/wan;/status/gps" becomes "get /status/wan /status/gps".
			s=setupVariables.containsKey("query")?setupVariables.get("query").replaceAll(";"," "):DEFAULT_QUERY_PATH;
			querycommand="get "+s;
			// With query "/status/wan/stats", a key "in" below it ends up named
			// "status.wan.stats.in" once ioWriteLocal rewrites the slashes.
			if ((s.split(" ").length==1) && (!s.equals("/"))) initial_prefix=s;
			s=setupVariables.get("startupevents");
			if (s!=null) startupevents=Boolean.parseBoolean(s);
			s=setupVariables.get("udpport");
			// A non-numeric port throws, is swallowed below, and init returns false.
			if (s!=null) udpport=Integer.parseInt(s);
			// Connects with 6-second timeouts only to test the login; the connection is closed at
			// once because each poll and command opens its own.
			connection=new Connection(host,DEFAULTSOCKETPORT);
			connection.connect(null,6000,6000);
			if (connection.authenticateWithPassword(user,password)) {
				connection.close();
				// Starts passive listener if required
				if (udpport!=null) {
					server=new UDPServer(udpport);
					// Daemon flag keeps the listener from holding the JVM open.
					server.setDaemon(true);
					server.start();
				}
				return true;
			} else errorLog("ioMonitor - Authentication failed ["+devicename+"] - quit");
		} catch (Exception e) {}
		// Reached on failed authentication or any exception; connection may still be null, and
		// that failure is swallowed.
		try {
			connection.close();
		} catch (Exception e) {}
		return false;
	}

    /* (non-Javadoc)
	 * @see com.raldabex.driverBase#loop()
	 */
	public boolean loop() {
	    Session session=null;
	    InputStreamReader stdout=null;
        StringBuffer jsonsb=new StringBuffer();
	    try {
	    	// Start time of this poll, used for pacing below.
	    	long t=System.currentTimeMillis();
        	try {
        		connection=new Connection(host,DEFAULTSOCKETPORT);
        		connection.connect(null,30000,30000);
        		// On a failed login it waits 10 s, jsonsb stays empty, and the call returns false
        		// after one more second.
        		if (connection.authenticateWithPassword(user,password)) {
        			session=connection.openSession();
        			stdout=new InputStreamReader(session.getStdout(),"UTF-8");
        			// Output lines are trimmed and concatenated with no separator, so
        			// pretty-printed JSON becomes one string.
        			session.execCommand(querycommand);
        			String s;
        			while ((s=readOutLine(session,stdout))!=null) if (s.length()>0) jsonsb.append(s.trim());
        		} else sleep(10000);
    		} catch (Exception e) {
    		} finally {
    			// Each close has its own try so a null reader or session, left when setup failed
    			// early, does not stop the later closes.
    			try {
    				stdout.close();
    			} catch (Exception e6) {
    			}
    			try {
    				session.close();
    			} catch (Exception e6) {
    			}
    			try {
    				connection.close();
    			} catch (Exception e6) {
    			}
    		}
        	// Empty output means the poll failed; control falls through to the 1-second wait and
        	// false.
        	if (jsonsb.length()>0) {
        		if (!initialized) {
        			// "online" is written only on the first successful poll after init or end.
        			ioWrite("connection","online");
        		}
        		try {
        			// Output not starting with '{' is taken as one scalar with its quotes removed,
        			// e.g. "\"connected\"" under prefix "/status/wan/connection_state" writes
        			// connected to status.wan.connection_state.
        			if (jsonsb.charAt(0)=='{') browseJsonObject(initial_prefix,new JSONObject(jsonsb.toString()));
        			else browseJsonObject(initial_prefix,jsonsb.toString().replaceAll("[\"]",""));
        		} finally {
        			// the first poll's values are written without events (unless startup events are enabled)
        			initialized=true;
        		}
        		// A poll that took 1500 ms sleeps 2500 ms; one over 4000 ms does not sleep.
        		long sleeptime=MIN_POLL_TIME_MILLIS-(System.currentTimeMillis()-t);
        		if (sleeptime>0) sleep(sleeptime);
        		// Returns false when a UDP listener exists but its socket is null, that is, before
        		// run opens it or after run ends.
        		return server!=null?server.getSocket()!=null:true;
        	}
        } catch (Exception e) {
        }
        sleep(1000);
        return false;
	}

    /* (non-Javadoc)
	 * @see com.raldabex.driverBase#end()
	 */
	public boolean end() {
		// Resetting the flag makes the next successful poll write "online" again and repeat the
		// event-free first write.
		if (initialized) {
			initialized=false;
			ioWrite("connection","offline");
		}
		try {
			connection.close();
		} catch (Exception e1) {
		}
        // Closing the socket makes the listener's blocking receive fail, which ends its thread.
        if (server!=null) server.closeSocket();
		return true;
	}

    /* (non-Javadoc)
	 * @see com.raldabex.driverBase#command(java.lang.String, java.lang.String)
	 */
	public void command(String ioname, String iovalue) {
		Connection commandconnection=null;
	    Session session=null;
	    InputStreamReader stdout=null;
		// Commands are ignored until the first successful poll and after end.
		if (initialized) {
			try {
				commandconnection=new Connection(host,DEFAULTSOCKETPORT);
				commandconnection.connect(null,30000,30000);
				if (commandconnection.authenticateWithPassword(user,password)) {
					session=commandconnection.openSession();
	    			stdout=new InputStreamReader(session.getStdout(),"UTF-8");
					// Only two pairs run anything: router=reboot runs "reboot", and command=X runs
					// X as given; the output is then read and discarded until end of stream.
					if ("router".equalsIgnoreCase(ioname) && "reboot".equalsIgnoreCase(iovalue)) session.execCommand("reboot");
					else if ("command".equalsIgnoreCase(ioname)) session.execCommand(iovalue);
        			while (readOutLine(session,stdout)!=null);
				} else sleep(10000);
    		} catch (Exception e) {
    		} finally {
    			try {
    				stdout.close();
    			} catch (Exception e6) {
    			}
    			try {
    				session.close();
    			} catch (Exception e6) {
    			}
    			try {
    				commandconnection.close();
    			} catch (Exception e6) {
    			}
    		}
		}
	}
	
	//==== Specific methods ====================================================
	
	private void browseJsonObject(String parentname,Object obj) throws Exception {
		// Dispatches on the exact runtime class name; arrays add "[i]" to the name, and any other
		// class, such as the JSON null marker, writes nothing.
		String cname=obj.getClass().getName();
    	if (cname.equals("org.json.JSONObject")) {
    		Iterator<?> keys=((JSONObject)obj).keys();
    		while (keys.hasNext()) {
    			String key=(String)keys.next();
    			// Keys are joined with dots, e.g. key "stats" inside key "wan" at top level gives
    			// "wan.stats".
    			browseJsonObject(parentname==null?key:parentname+"."+key,((JSONObject)obj).get(key));
    		}
    	} else if (cname.equals("org.json.JSONArray")) for (int i=0;i<((JSONArray)obj).length();i++) browseJsonObject(parentname+"["+i+"]",((JSONArray)obj).get(i));
	    else if (cname.equals("java.lang.Boolean")) ioWriteLocal(parentname,((Boolean)obj).toString());
	    else if (cname.equals("java.lang.Double")) ioWriteLocal(parentname,((Double)obj).toString());
	    else if (cname.equals("java.lang.Integer")) ioWriteLocal(parentname,((Integer)obj).toString());
	    else if (cname.equals("java.lang.Long")) ioWriteLocal(parentname,((Long)obj).toString());
	    else if (cname.equals("java.lang.String")) ioWriteLocal(parentname,(String)obj);
	}
	
    /**
	 * Reads characters from the SSH session stdout up to an end-of-line character.
	 * 
	 * @param session SSH session
	 * @param stdout Reader on the session stdout
	 * @return Line read from stdout, null if nothing was read before end of stream or timeout
	 */
	private String readOutLine(Session session,InputStreamReader stdout) {
		StringBuffer sb=new StringBuffer();
		try {
			boolean expired=false;
			while (!expired) {
	        	int ch=-1;
				// ready() avoids waiting when data is already buffered; otherwise it waits up to
				// 30 s for stdout data, and a timeout or end of stream ends the read.
				if ((stdout.ready()) || ((session.waitForCondition(ChannelCondition.STDOUT_DATA,30000)&ChannelCondition.STDOUT_DATA)!=0)) {
	        		if ((ch=stdout.read())==-1) expired=true;
		        } else expired=true;
	       		// CR is dropped and LF returns the line, possibly empty, which is why loop skips
	       		// zero-length lines.
	       		switch (ch) {
		       		case 13: break; // Ignore character
		       		case 10: // EOL
		       			return sb.toString();
		       		case -1: break;
		       		default: sb.append((char)ch);
	       		}
		     }
		} catch (Exception e) {
			return null;
		}
		// At end of stream a partial last line is still returned; null only when nothing was
		// collected.
		return sb.length()==0?null:sb.toString();
	}

	/**
	 * Writes to the local I/O, without events while not initialized unless startup events are enabled
	 * 
	 * @param name Local I/O name
	 * @param value Value to write
	 */
	private void ioWriteLocal(String name,String value) {
		// Runs of dots and slashes collapse to one dot, e.g. "/status/wan//stats.in" becomes
		// ".status.wan.stats.in", and the leading dot is removed next.
		name=name.replaceAll("[./]+",".");
		if (name.startsWith(".")) name=name.substring(1);
		if (initialized || startupevents) ioWrite(name,value);
		else ioWriteNoEvents(name,value);
	}
	
	/**
	 * Receives datagrams on the configured port and prints each to standard output; its socket is
	 * null until run opens it and again after run ends.
	 */
	private class UDPServer extends Thread {
    	private DatagramSocket socket=null;
    	private int port=0;

    	public UDPServer(int port) {
    		this.port=port;
    	}

    	public void closeSocket() {
    		try {
    			socket.close();
    		} catch (Exception e) {
    		}
    	}
    	
    	public DatagramSocket getSocket() {
    		return socket;
    	}
    	
    	@Override
    	public void run() {
			try {
		    	socket=new DatagramSocket(port);
		    	// Datagrams longer than 1024 bytes are truncated to the buffer size.
		    	byte[] buffer=new byte[1024];
		    	raldabex.messageLog("Cradlepoint Driver UDP server accepting packets on port: "+port);
		    	while (true) {
		    		DatagramPacket in=new DatagramPacket(buffer,buffer.length);
		    		socket.receive(in);
			    	int len=in.getLength();
			    	System.out.println("["+new String(buffer,0,len)+"] LEN: "+len);
		    	}
			} catch (Exception e) {
	    		raldabex.errorLog("Cradlepoint Driver UDP server - Generic exception - "+e.getLocalizedMessage());
			} finally {
				try {
					socket.close();
				} catch (Exception e2) {
				}
				// A null socket is what makes loop return false once the listener has stopped.
				socket=null;
			}
		}
    }
}
