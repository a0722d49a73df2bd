package com.raldabex;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

class RequestProcessor implements Runnable {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

    private boolean ioCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep);
		
	try { 
	    int eqsep=query.indexOf('=');
	    String name=query.substring(0,eqsep);
	    String action=query.substring(eqsep+1);

	    // Check authorization, returns if authorization fails.
	    if (!aclCheckAndResponse("io", name+"="+action, out, cookieheader, version, addr)) return true;
			
	    if (action.equals("flip")) {
			
		String iostate=SystemState.ioGet(name);
				
		// If KNX, pass 'flip' on unchanged
		if (SystemState.ioGetType(name).equals("knx")) {
		    SystemState.ioSet(name, action);
		    ret=1;
		} else if (iostate!=null) { // Else, if it has a state

		    if (iostate.equals("0")) SystemState.ioSet(name, "1");
		    else if (iostate.equals("1")) SystemState.ioSet(name, "0");
		    else if (iostate.equals("off")) SystemState.ioSet(name, "on");
		    else if (iostate.equals("on")) SystemState.ioSet(name, "off");
		    else if (iostate.equals("up")) SystemState.ioSet(name, "stop");
		    else if (iostate.equals("down")) SystemState.ioSet(name, "stop");
		    else if (iostate.equals("offup")) SystemState.ioSet(name, "down");
		    else if (iostate.equals("offdown")) SystemState.ioSet(name, "up");
		    else if (iostate.equals("unknown")) SystemState.ioSet(name, SystemState.deviceFunctionGet(name)!=2?"off":"down");
		    else if (iostate.endsWith("%")) {
			try {
			    int percent=Integer.parseInt(iostate.substring(0,iostate.length()-1));

			    if (percent>0) SystemState.ioSet(name, "off");
			    else SystemState.ioSet(name, "on");
			} catch (Exception edec) { ret=0; }
		    } else { 
			try {
			    int percent=Integer.parseInt(iostate);
			    if (percent>0) SystemState.ioSet(name, "off");
			    else SystemState.ioSet(name, "on");
			} catch (Exception edec) { ret=0; }
		    }
		    ret=1;
		} else {
		    SystemState.ioSet(name, "off");
		    ret=1; 
		}
	    } else if (action.equals("3b1")) {
		ret=iocommand3button(name, 1);
	    } else if (action.equals("3b2")) {
		ret=iocommand3button(name, 2);
	    } else if (action.equals("3b3")) {
		ret=iocommand3button(name, 3);
	    } else {
		SystemState.ioSet(name, action);
		ret=1;
	    }
	} catch (Exception e) { ret=0; }
		
	raldabex.messageLog("WEB I/O COMMAND ["+query+"]: "+(ret==1?"[OK]":"[ERROR]"));
	try {
	    if (version.startsWith("HTTP")) {
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: "+(ret==0?5:3)+"\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
	    }
	    out.write(ret==0?"error":"ack");
	    out.flush();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    private static int iocommand3button(String name, int key) {
	try {
	    String state=SystemState.ioGet(name);
	    int percent=0;

	    switch (SystemState.deviceFunctionGet(name)) {
	    case 2:

		// If KNX, send '3bN' unchanged
		if (SystemState.ioGetType(name).equals("knx")) {
		    SystemState.ioSet(name, "3b"+key);
		    return 1;
		}					

		switch (key) {
		case 1: SystemState.ioSet(name, "up"); return 1;
		case 2: SystemState.ioSet(name, "stop"); return 1;
		case 3: SystemState.ioSet(name, "down"); return 1;
		}
		return 0;

	    case 11:

		// If KNX, send '3bN' unchanged
		if (SystemState.ioGetType(name).equals("knx")) {
		    SystemState.ioSet(name, "3b"+key);
		    return 1;
		}
		// Parse the current dimmer level; any other state format fails
		if (state.equals("0") || state.equals("off")) {
		    percent=0;
		} else if (state.endsWith("%")) {
		    percent=Integer.parseInt(state.substring(0,state.length()-1));
		} else return 0;
		switch (key) {							
		case 1: 
		    if (percent>=20) SystemState.ioSet(name, (percent-10)+"%");
		    else if (percent>10) SystemState.ioSet(name, "10%");
		    return 1;
		case 2: 
		    if (percent==0) SystemState.ioSet(name, "on");
		    else SystemState.ioSet(name, "off");
		    return 1;
		case 3: 
		    if (percent<=90) SystemState.ioSet(name, (percent+10)+"%");
		    else if (percent<100) SystemState.ioSet(name, "100%");
		    return 1;
		}
		return 0;

	    default: return 0;
	    }
	} catch (Exception e) {
	    return 0;
	}
    }

    private boolean dmxCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	StringBuffer logsb=new StringBuffer("WEB DMX COMMAND ");
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.indexOf('.'))>0) query=query.substring(0,sep);
		
	try { 

	    String[] sa=query.split("[*]");
	    int[] cha=new int[sa.length/2];
	    int[] sta=new int[sa.length/2];
	    StringBuffer chsb=new StringBuffer();
	    StringBuffer stsb=new StringBuffer();
	    boolean forcearmed=false;
	    boolean forceon=true;

	    // Check authorization for every DMX channel, returns if authorization fails.
	    for (int i=0; i<sa.length; i+=2) {
		if (!aclCheckAndResponse("io", "dmx."+sa[i], out, cookieheader, version, addr)) return true;
	    }

	    for (int i=0; i<sa.length; i+=2) {
		int channel=Integer.parseInt(sa[i]);
		int state;
		if (sa[i+1].equalsIgnoreCase("ON")) {
		    forcearmed=true;
		    state=SystemState.dmxMemGet(channel);
		    if (state>0) forceon=false;
		} else if (sa[i+1].equalsIgnoreCase("OFF")) {
		    state=-1;
		} else {
		    state=Integer.parseInt(sa[i+1]);
		}
		cha[i/2]=channel;
		sta[i/2]=state;
		chsb.append(channel); chsb.append(" ");
		stsb.append(state==-1?"OFF":state); stsb.append(" ");
	    }

	    // If ON was requested and no ON channel has a stored level above 0, put all values to full ON
	    if (forcearmed && forceon) {
		for (int i=0; i<sta.length; i++) sta[i]=255;
	    }

	    SystemState.dmxSet(cha, sta);

	    logsb.append("CHANNELS [ "); logsb.append(chsb); logsb.append("] STATES [ ");
	    logsb.append(stsb); logsb.append("]: [OK]");
	    ret=1;
	} catch (Exception e) {
	    logsb.append('['); logsb.append(query); logsb.append("]: [ERROR]");
	    ret=0; 
	}
		
	raldabex.messageLog(logsb.toString());
	try {
	    if (version.startsWith("HTTP")) {
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: "+(ret==0?5:3)+"\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
	    }
	    out.write(ret==0?"error":"ack");
	    out.flush();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    private boolean cameraCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;
		
	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep);
		
	try {
	    StringTokenizer st=new StringTokenizer(query, "*");
	
	    if (st.countTokens()==3) {
		String function=st.nextToken();
		String action=st.nextToken();
		int camera=(Integer.parseInt(st.nextToken())-1);
				
		// Check authorization, returns if authorization fails.
		if (!aclCheckAndResponse("camera",Configuration.getCameraName(camera)+"="+function+"."+action,
					 out, cookieheader, version, addr)) return true;

		ret=raldabex.cameraCommand(function, action, camera);
	    } else ret=0;
	} catch (Exception e) { ret=0; }

	try {
	    if (version.startsWith("HTTP")) {
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: "+(ret==0?5:3)+"\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
	    }
	    out.write(ret==0?"error":"ack");
	    out.flush();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    private boolean cameraMail(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep);
		
	try { 
	    StringTokenizer st=new StringTokenizer(query, "*");
			
	    if (st.countTokens()==3) {
		String email=st.nextToken();
		int camera=(Integer.parseInt(st.nextToken())-1);
		String cameraname=Configuration.getCameraName(camera);
		long frameid=Long.parseLong(st.nextToken());

		// Check authorization, returns if authorization fails.
		if (!aclCheckAndResponse("camera", cameraname+"=mail", out, cookieheader, version, addr)) return true;

		Vector<String> bv=new Vector<String>();
		bv.add("cam:"+cameraname+"#"+frameid);
		util.sendMail(email, "raldabex@"+Configuration.publicServerName, "RALDABEX - "+cameraname, bv);

		ret=1;
	    } else ret=0;
	} catch (Exception e) { ret=0; }

	try {
	    if (version.startsWith("HTTP")) {
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: "+(ret==0?5:3)+"\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
	    }
	    out.write(ret==0?"error":"ack");
	    out.flush();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    private boolean cameraVideo(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep);

	try {
	    StringTokenizer st=new StringTokenizer(query, "*");

	    String function=st.nextToken();
	    int camera;
	
	    if (function.equals("create") && st.countTokens()==3) {
		camera=(Integer.parseInt(st.nextToken())-1); 
		int framestart=Integer.parseInt(st.nextToken());
		int frameend=Integer.parseInt(st.nextToken());

		// Check authorization, returns if authorization fails.
		if (!aclCheckAndResponse("camera", Configuration.getCameraName(camera)+"=download", out, cookieheader, version, addr)) return true;

		VideoGenerator.createVideoFromRecFrames(camera, framestart, frameend);

		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: 3\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.write("ack");
		out.flush();
		return true;
	    } else if (function.equals("progress") && st.countTokens()==0) {
		String progress=VideoGenerator.getProgress();
	    
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: "+progress.length()+"\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.write(progress);
		out.flush();
		return true;
	    } else if (function.equals("download") && st.countTokens()==0) {
		String contentType="video/x-msvideo";
		byte[] data=VideoGenerator.getFile();
		if (data!=null) {
		    if (version.startsWith("HTTP")) {
			out.write(version+" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: "+data.length+"\r\n");
			out.write("Content-disposition: attachment; filename=rec.avi\r\n");
			out.write("Content-type: video/x-msvideo"+"\r\n\r\n");
			out.flush();
		    }
		    if (!head) {
			raw.write(data);
			raw.flush();
		    }
		    return true;
		} else {
		    out.write(version+" 200 OK\r\n");
		    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		    out.write("Content-length: 5\r\n");
		    out.write("Content-type: text/plain\r\n");
		    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		    out.write("error");
		    out.flush();
		    return false;
		}
	    } else {
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: 5\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.write("error");
		out.flush();
		return false;
	    }
	} catch (Exception e) {
	    return false;
	}
    }

    private boolean slimButton(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.indexOf('.'))>0) query=query.substring(0,sep);
		
	try {
	    StringTokenizer st=new StringTokenizer(query,"@");
				
	    if (st.countTokens()==2) {
		String button=st.nextToken();
		int index=Integer.parseInt(st.nextToken());

		ret=raldabex.slimButton(index, button);
		raldabex.messageLog("WEB MUSIC PLAYER ["+index+"]: "+button+((ret!=0)?" [OK]":" [ERROR]"));
	    } else ret=0;
	} catch (Exception e) { ret=0; }

 	try {
	    if (version.startsWith("HTTP")) {
		out.write(version+" 200 OK\r\n");
		out.write("Date: "+dateFormat.format(new Date())+"\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: "+(ret==0?5:3)+"\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
	    }
	    out.write(ret==0?"error":"ack");
	    out.flush();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }
}
