package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import org.apache.http.client.utils.DateUtils;

@SuppressWarnings("deprecation")
class RequestProcessor implements Runnable {
	
	private static final String[] HTTP_DATE_FORMATS = { "EEE MMM d HH:mm:ss yyyy", "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss zzz yyyy" };
    
	private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();

    private static int[] numThreads = new int[2];
    
    private static int[] activeConnections = new int[2];
    
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

    private File documentRootDirectory;

    private String documentPublicRootDirectory;

    public void run() {
    	boolean outOfMemoryError = false;
    	SocketPoolItem connection;
        Thread currentThread = Thread.currentThread();
        currentThread.setName(new StringBuilder(currentThread.getName()).append("-httpserver").toString());
        while (true) {
        	synchronized(pool) {
                while (pool.isEmpty()) {
                	try {
                		pool.wait();
                	} catch (InterruptedException e) { }
                }
                try {
                	connection = pool.remove(0);
                } catch(Exception e) { 
	                  return;
	            }
                activeConnections[connection.secure ? 0 : 1]++;
        	}
        	
        	BufferedOutputStream raw = null;
        	Writer out = null;
        	InputStream is = null;
        	
        	try {
        		
        		String filename = "";
                String contentType = "";
                int contentLength = 0;
                int state;
                String reqLine;
                String cookies = null;
                String host = "";
                String version = "";
                byte[] postStream = null;
                boolean keepalive;
                boolean head = false;
                boolean gzip = false;
                int method = 0;
                long ifmodifiedsincetime = 0;
                String useragent = null;
                int buffer = -1;
                int c;
                InetAddress addr = connection.socket.getInetAddress();
		        raw = new BufferedOutputStream(connection.socket.getOutputStream() );
		        out = new OutputStreamWriter(raw, "UTF-8");
                is = connection.socket.getInputStream();
                keepalive = true;
                while (keepalive) {
                    // read the request line and the header lines up to the blank line
                    while (true) {
                    	try {
                    		state = 0;
                    		reqLine = null;
	                        StringBuffer linebuffer = new StringBuffer();
	                        if (buffer != -1) {
	                        	linebuffer.append((char)buffer);
	                        	buffer = -1;
	                        }
	                        while (state != 2) {
	                        	c = is.read();
	                        	if (state == 0 ) {
	                        		switch(c) {
	                        			case '\r': 
	                        				state = 1;
	                        				reqLine = linebuffer.toString();
	                        				break;
	                        			case '\n': 
	                        				state = 2;
	                        				reqLine = linebuffer.toString();
	                        				break;
	                        			case -1: 
	                        				state = 2;
	                        				if (linebuffer.length() > 0)
	                        					reqLine = linebuffer.toString();
	                        				break;
	                        			default:
	                        				linebuffer.append((char)c);
	                        		}
	                        	} else {
	                        		state = 2;
	                                if (c != '\n')
	                                	buffer = c;
	                        	}
	                        }
	                        if (reqLine == null) {
	                            keepalive = false;
	                            break;
	                        }
                    	} catch (SocketTimeoutException e) {
                    		keepalive = false;
                    		break;
                    	} catch (IOException e) {
                    		keepalive = false;
                    		break;
                    	}
                        
                        if (reqLine.length() == 0) {
                        	if (method == 2) {
                        		String transactionid = getCookie(cookies, "key");
                        		if (filename.startsWith("/x/files?u*")) {
                        			int x = filename.indexOf('*', 11);
                        			if (x > 0) {
                        				transactionid = new StringBuilder(String.valueOf(transactionid)).append("_").append(filename.substring(11, x)).toString();
                        			}
                        		}
                        		postStream = postStreamReader(is, contentLength, transactionid);
                        	}
                        	break;
                        } else {
                        	if ((method == 0) && (reqLine.startsWith("GET"))) {
                        		cookies = null;
                        		gzip = false;
                        		ifmodifiedsincetime = 0;
                        		method = 1;
                        		head = false;
                                String[] sa = reqLine.split("\\s");
                                filename = sa[1];
                                version = sa.length == 3 ? sa[2] : "";
                                if (version.equalsIgnoreCase("HTTP/1.0"))
                                	keepalive = false;
                        		continue;
                        	}
                        	if ((method == 0) && (reqLine.startsWith("HEAD"))) {
                        		cookies = null;
                        		gzip = false;
                        		ifmodifiedsincetime = 0;
                        		method = 1;
                        		head = true;
                                String[] sa = reqLine.split("\\s");
                                filename = sa[1];
                                version = sa.length == 3 ? sa[2] : "";
                                if (version.equalsIgnoreCase("HTTP/1.0"))
                                	keepalive = false;
                        		continue;
                        	}
                        	if ((method == 0) && (reqLine.startsWith("POST"))) {
                        		cookies = null;
                        		gzip = false;
                        		ifmodifiedsincetime = 0;
                        		contentType = "";
                        		contentLength = 0;
                        		method = 2;
                                String[] sa = reqLine.split("\\s");
                                filename = sa[1];
                        		continue;
                        	}
                        	if (method == 0) {
            					keepalive = false;
            					break;
                        	}
                        	if (reqLine.startsWith("Cookie:")) {
                        		cookies = new String(reqLine);
                        		continue;
                        	}
                        	if (reqLine.startsWith("If-Modified-Since:")) {
                            	try {
                             		ifmodifiedsincetime = DateUtils.parseDate(reqLine.substring(18).trim(), HTTP_DATE_FORMATS).getTime();
                            	} catch (Exception e) { 
                            	}
                        		continue;
                        	}
                        	if (reqLine.startsWith("Accept-Encoding:")) {
                        		if (reqLine.indexOf("gzip") > 0) {
                        			gzip = true;
                        		}
                        		continue;
                        	}
                        	if (reqLine.startsWith("Connection:")) {
                        		if (reqLine.indexOf("close") > 0)
                        			keepalive = false;
                        		continue;
                        	}
                        	if (reqLine.startsWith("User-Agent:")) {
                        		if (useragent == null)
                        			useragent = new String(reqLine);
                        		continue;
                        	}
                        	if (reqLine.startsWith("Host:")) {
                        		host = reqLine.substring(5).trim();
                        		continue;
                        	}
                        	if (reqLine.startsWith("Content-Type:")) {
                        		contentType = reqLine.substring(14);
                        		continue;
                        	}
                        	if (reqLine.startsWith("Connection:")) {
                        		if (reqLine.indexOf("close") > 0)
                        			keepalive = false;
                        		continue;
                        	}
                        	if (reqLine.startsWith("Content-Length:")) {
                        		try {
                               		contentLength = Integer.parseInt(reqLine.substring(16));
                            	} catch (Exception e) { 
                            		contentLength = 0;
                            	}
                        		continue;
                        	}
                        }
                    }
                    
                    dispatch: {
            		if (method == 1) { 
            			if (Configuration.verboseLog) {
            				StringBuffer sb = new StringBuffer();
                			if (connection.secure) {
                				sb.append("HTTPS ");
                				sb.append(activeConnections[0]);
                				sb.append('/');
                				sb.append(numThreads[0]);
                			} else {
                				sb.append("HTTP ");
                				sb.append(activeConnections[1]);
                				sb.append('/');
                				sb.append(numThreads[1]);
                			}
                			sb.append(" : ");
                			sb.append(addr.getHostAddress());
                			sb.append(" GET: ");
          		  			sb.append(filename);
        				  	sb.append(" ");
        				  	sb.append(version);
        				  	sb.append(" COOKIES: ");
        				  	sb.append(cookies);
        				  	raldabex.messageLog(sb.toString());
            			}
            			if (filename.startsWith("/axis-cgi")) {
            				AxisDecoder.axisStreamEmulator(raw, out, addr, filename);
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/camerarec")) {
            				setCameraRecordingTrigger(out, addr, connection.secure, cookies, version, head, filename.substring(filename.indexOf("?")+1));
            				break dispatch;
            			}
            			if (filename.startsWith("/x/vcall")) {
            				pbxCall(out, addr, connection.secure, cookies, version, head, filename.substring(8));
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/httpcall")) {
            				httpCall(out, addr, connection.secure, cookies, version, head, filename.substring(12));
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/raw?")) {
            				keepalive = httpRaw(raw, out, null, addr, connection.secure, cookies, version, head, gzip, filename.substring(7));
            				break dispatch;
            			}
            			if (filename.startsWith("/x/haslaverelease")) {
            				haSlaveRelease(out, addr, version, head);
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/hafileslist")) {
            				haFilesList(raw, out, addr, version, head, gzip);
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/hafile/")) {
            				haFile(raw, out, addr, version, head, filename.substring(10));
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/havarslist")) {
            				haVarsList(raw, out, addr, version, head, gzip, filename.substring(filename.indexOf("?")+1));
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/camera/")) {
            				int qi = filename.indexOf("?");
            				keepalive &= getCameraRemoteRequest(connection.secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi+1));
            				break dispatch;
            			}
            			if (filename.startsWith("/x/camerastream/")) {
            				int qi = filename.indexOf("?");
            				keepalive &= getCameraStreamRemoteRequest(connection.secure, raw, out, addr, version, head, filename.substring(0, qi), filename.substring(qi+1));
            				break dispatch;
            			}
            			if ((documentPublicRootDirectory != null) && (filename.startsWith(documentPublicRootDirectory))) {
            				keepalive &= getFile(raw, out, addr, version, head, gzip, documentRootDirectory, filename);
            				break dispatch;
            			}
            			if ((!connection.secure) && (!Configuration.HTTPServerLowSecurityEnabled) && (!addr.isLoopbackAddress())) {
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/")) {
            			   int qi;
            			   qi = filename.indexOf("?");
            			   qi += 1;
            			   if (filename.startsWith("/x/getcamera.")) {
            				   keepalive &= getCamera(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), false);
            				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/getcamerastream.")) {
             				   keepalive &= getCameraStream(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/controlcamerastream?")) {
              				   keepalive &= controlCameraStream(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/getcamera64.")) {
             				   keepalive &= getCamera(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), true);
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/getstate?")) {
             				   keepalive &= getState(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/gettopo")) {
              				   keepalive &= getSystemtopo(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/getconfig")) {
               				   keepalive &= getConfig(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/rioget?")) {
              				   keepalive &= rioGet(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/rioset?")) {
              				   keepalive &= rioSet(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
           				   break dispatch;
            			   }
            			   if (filename.startsWith("/x/auth?")) {
               				   keepalive &= pinAuthentication(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/logout?")) {
                				   keepalive &= pinLogout(out, addr, cookies, version, head, filename.substring(qi));
             				   break dispatch;
              			   }
                		   if (filename.startsWith("/x/iocommand?")) {
                 				   keepalive &= ioCommand(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
               				   break dispatch;
                		   }
               		   	   if (filename.startsWith("/x/dmxcommand?")) {
               		   		 keepalive &= dmxCommand(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
               				   break dispatch;
               		   	   }
                  		   if (filename.startsWith("/x/slimbutton?")) {
                  				   keepalive &= slimButton(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
                				   break dispatch;
                 		   }
                 		   if (filename.startsWith("/x/virtualremote?")) {
                 				   keepalive &= virtualRemote(out, addr, connection.secure, cookies, version, head, filename.substring(qi), false);
               				   break dispatch;
                		   }
                    	   if (filename.startsWith("/x/irtrans?")) {
                       		       keepalive &= irTrans(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
              				   break dispatch;
                    	   }
                  		   if (filename.startsWith("/x/timers?")) {
                  				   keepalive &= userTimers(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
                				   break dispatch;
                 		   }
                		   if (filename.startsWith("/x/getmotion?")) {
                				   keepalive &= getMotionEvents(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
                				   break dispatch;
                		   }
                    	   if (filename.startsWith("/x/cameracommand?")) {
                    			   keepalive &= cameraCommand(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
                    			   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/cameramail?")) {
                    			   keepalive &= cameraMail(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
                    			   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/cameravideo?")) {
                    		       keepalive &= cameraVideo(raw, out, addr, connection.secure, cookies, version, head, filename.substring(qi));
          				           break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/getdatalogger?")) {
                    		       keepalive &= getDatalogger(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
          				           break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/weblog?")) {
                      			   keepalive &= webLog(out, addr, connection.secure, cookies, version, head, filename.substring(qi));
                   				   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/getusers")) {
                      			   keepalive &= getUsers(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
                   				   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/getnetwork")) {
                      			   keepalive &= getNetwork(raw, out, addr, connection.secure, cookies, version, head, gzip);
                   				   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/saveadmin")) {
                            	   keepalive &= saveAdmin(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));  			   
                   				   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/getstylecss")) {
                      			   keepalive &= getStyleCss(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
                   				   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/getdictionary")) {
                      			   keepalive &= getDictionary(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
                   				   break dispatch;
                    	   }
                    	   if (filename.startsWith("/x/files?")) {
                       			   keepalive &= fileServer(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, method, head, gzip, null, filename.substring(qi));
                   				   break dispatch;
                    	   }
            			   if (filename.startsWith("/x/getlog?")) {
               				   keepalive &= getLog(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/geteventserrors")) {
            				   keepalive &= getEventsErrors(raw, out, addr, connection.secure, cookies, version, head, gzip, qi == 0 ? null : filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/setlog?")) {
            				   keepalive &= setLog(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/getvars")) {
            				   keepalive &= getVars(raw, out, addr, connection.secure, cookies, version, head, gzip);
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/getio")) {
            				   keepalive &= getIO(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/scheduler_read?")) {
            				   keepalive &= getSchedulerCalendar(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/scheduler_write?")) {
            				   keepalive &= setSchedulerCalendar(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/kill")) {
            				   keepalive &= raldabexKill(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/getaudioqueue?")) {
            				   keepalive &= getAudioServerQueue(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/getaudio?")) {
            				   keepalive &= getAudioServerFile(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/draw.")) {
            				   keepalive &= drawGraphic(raw, out, addr, connection.secure, cookies, version, head, filename.substring(8, qi - 1).toLowerCase(), filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/getsystemtime")) {
            				   keepalive &= getSystemTime(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/setsystemtime?")) {
            				   keepalive &= setSystemTime(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/getsystemstatus")) {
            				   keepalive &= getSystemStatus(raw, out, addr, connection.secure, cookies, version, head, gzip);
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/raldabex.pem")) {
            				   keepalive &= getPem(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/fxpxt/domino")) {
            				   keepalive &= fxpXt(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), 0);
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/fxpxt/contatto")) {
            				   keepalive &= fxpXt(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), 1);
            				   break dispatch;
             			   }
            			   // unknown request: random delay before closing the connection
            			   Thread.sleep((long)(5000*Math.random()));
            			   keepalive = false;
            			} else {
            				if (filename.equals("/")) {
            					keepalive &= rootRedirect(raw, addr, connection.secure, version, useragent, host);
            					break dispatch;
            				}
            				if (filename.indexOf(".raldabex.manifest") > 0) {
            					keepalive &= manifestFile(raw, out, addr, connection.secure, cookies, version, head, gzip, ifmodifiedsincetime, filename.substring(1, filename.lastIndexOf("/")));
            					break dispatch;
            				}
            				if (checkPinName(filename)) {
            					if (!checkUrlKey(filename, addr, false)) {
            						try {
            							Thread.sleep((long)(5000*Math.random()));
            						} catch (Exception e) { }
            						keepalive = false;
            						break dispatch;
            					}
            					boolean allowcachemanifest;
    							if (Configuration.OffLineCacheEnabled) {
            					    int i = filename.indexOf("?");
            					    i++;
            					    if (i > 0) 
            					    	allowcachemanifest = filename.substring(i).indexOf("nocache") == -1 ? checkUserAgent(useragent) : false;
            					    else
            					    	allowcachemanifest = checkUserAgent(useragent);
    							} else
    								allowcachemanifest = false;
    							if (!pinPage(raw, documentRootDirectory, addr, connection.secure, cookies, version, allowcachemanifest, head, gzip, ifmodifiedsincetime, filename, host))
    								keepalive = false;
            				} else if (checkPinNameNew(filename)) {
            					if (!checkUrlKey(filename, addr, true)) {
            						try {
            							Thread.sleep((long)(5000*Math.random()));
            						} catch (Exception e) { }
            						keepalive = false;
            						break dispatch;
            					}
            					boolean allowcachemanifest;
    							if (Configuration.OffLineCacheEnabled) {
            					    int i = filename.indexOf("?");
            					    i++;
            					    if (i > 0) 
            					    	allowcachemanifest = filename.substring(i).indexOf("nocache") == -1 ? checkUserAgent(useragent) : false;
            					    else
            					    	allowcachemanifest = checkUserAgent(useragent);
    							} else
    								allowcachemanifest = false;
    							if (!pinPage(raw, documentRootDirectory, addr, connection.secure, cookies, version, allowcachemanifest, head, gzip, ifmodifiedsincetime, filename, host))
    								keepalive = false;
            				} else {
            					String key = getCookie(cookies, "key");
            					if (((key != null) && (Access.checkFilesRequest(key, null, addr, connection.secure, 0) != -1)) || filename.endsWith("icon.png") || filename.endsWith(".ico") || Access.isAuthenticationKey(key)) {
            						int qi;
            						if ((qi = filename.indexOf('?')) > 0) 
            							filename = filename.substring(0,qi);
                                	filename = URLDecoder.decode(filename.replace('+', ' '), "UTF-8");
                                	if (!isSkinWebFile(filename)) {
                                		try {
                                			Thread.sleep((long)(5000*Math.random()));
                                		} catch (Exception e) { }
                                		keepalive = false;
                                		break dispatch;
                                	}
                                	contentType = util.guessContentTypeFromName(filename);
                                	RaldabexFile theFile = new RaldabexFile(documentRootDirectory, filename);
                                	byte[] theData = theFile.getBytes();
                                	if (theData == null) {
                                		int p = filename.indexOf("/img/");
                                		if (p > 0) {
                                        	theFile = new RaldabexFile(documentRootDirectory, filename.substring(p));
                                        	theData = theFile.getBytes();
                                		}
                                	}
                                	if (theData != null) {
                                		if (theFile.lastModified() <= (ifmodifiedsincetime+1000)) {
                                			out.write(version);
                                			out.write(" 304 Not Modified\r\n");
                                			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                                			out.write("Last-Modified: " + dateFormat.format(new Date(theFile.lastModified())) + "\r\n");
                                			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                                			out.write("Cache-Control: no-cache\r\n\r\n");
                                			out.flush();
                                		} else {
                                        	if (gzip && (theData.length > 500) && contentType.startsWith("text")) {
                                        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        		GZIPOutputStream gzos = new GZIPOutputStream(baos);
                                        		gzos.write(theData,0,theData.length);
                                        		gzos.close();
                                        		theData = baos.toByteArray();
                                            } else
                                        		gzip = false;
                                			if (version.startsWith("HTTP")) {
                                				out.write(version);
                                				out.write(" 200 OK\r\n");
                                				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                                				out.write("Last-Modified: " + dateFormat.format(new Date(theFile.lastModified())) + "\r\n");
                                				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                                				out.write("Content-length: " + theData.length + "\r\n");
                                				if (gzip) {
                                					out.write("Content-Encoding: gzip\r\n");
                                				}
                                				out.write("Content-type: " + contentType + "\r\n");
                                				out.write("Cache-Control: no-cache\r\n\r\n");
                                				out.flush();
                                			}
                                			if (!head) {
                                				raw.write(theData);
                                				raw.flush();
                                			}
                                		}
                                	} else {
                                    	raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + 
                                    			" FILE: " + filename);
                                    	StringBuffer so = new StringBuffer();
                                    	so.append("<HTML>\r\n");
                                    	so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
                                    	so.append("</HEAD>\r\n");
                                    	so.append("<BODY>");
                                    	so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
                                    	so.append("</BODY></HTML>\r\n");
                                   		if (version.startsWith("HTTP")) {
                                			out.write(version);
                                			out.write(" 404 File Not Found\r\n");
                                   			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                                			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                                			out.write("Content-length: " + so.length() + "\r\n");
                                			out.write("Content-type: text/html\r\n\r\n");
                                		}
                                		out.write(so.toString());
                                		out.flush();
                                	}
            					} else {
            						try {
            							Thread.sleep((long)(5000*Math.random()));
            						} catch (Exception e) { }
            						keepalive = false;
            					}
            				}
            			}
            		} else {
            			if (method == 2) {
            				if ((filename.startsWith("/x/")) && ((connection.secure) || (Configuration.HTTPServerLowSecurityEnabled)|| (addr.isLoopbackAddress()))) {
            				   int qi = filename.indexOf("?");
            				   qi++;
            				   if (filename.startsWith("/x/files?")) {
            					   keepalive &= fileServer(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, method, head, gzip, postStream, filename.substring(qi));
            					   break dispatch;
            				   } 
            				   if (filename.startsWith("/x/wizard/domino?")) {
            					   keepalive &= dominoWizard(raw, out, documentRootDirectory, addr, connection.secure, cookies, "HTTP/1.1", method, head, gzip, postStream, filename.substring(qi));
            					   break dispatch;
            				   } 
            				   if (filename.startsWith("/x/raw?")) {
            					   keepalive &= httpRaw(raw, out, new BufferedInputStream(new ByteArrayInputStream(postStream)), addr, connection.secure, cookies, version, head, gzip, filename.substring(qi));
            					   break dispatch;
            				   } 
            				} else {
	               				try {
            						Thread.sleep((long)(5000*Math.random()));
            					} catch (Exception e) { }
	               				keepalive = false;
            				}
            			}
            		}
                    }
            		
            		method = 0;
            		
            		// keep the connection open only while less than half of the threads are busy
            		if ((connection.secure && (2*activeConnections[0] >= numThreads[0])) || (!connection.secure && (2*activeConnections[1] >= numThreads[1]))) {
            			keepalive = false;
            		}
                }
        		
        	} catch (OutOfMemoryError e) {
        		outOfMemoryError = true;
        	} catch (Exception e) { if (Configuration.verboseLog) raldabex.errorLog("HTTP Server - Generic exception in processor loop: " + e); 
        	   try {
	     		   Thread.sleep((long)(5000*Math.random()));
        	   } catch (Exception e1) { }
  	        } finally {
 		        try {
		           is.close();
		        } catch (Exception e) { }
		        try {
			       out.flush();
			    } catch (Exception e) { }
		        try {
			       out.close();
			    } catch (Exception e) { }
		        try {
			       connection.socket.close();
			    } catch (Exception e) { }
	        }
        	if (outOfMemoryError) if (Configuration.verboseLog) raldabex.errorLog("HTTP Server - Out of memory error in processor loop");
        	synchronized(pool) {
        		activeConnections[connection.secure ? 0 : 1]--;
        	}
        }
    }
}
