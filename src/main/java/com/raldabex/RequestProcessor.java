/*
 * Serves a home-automation web interface over HTTP and HTTPS from a fixed set of worker threads.
 * processRequest queues each accepted socket on a shared list, or closes it when that server's
 * busy count has reached its worker count. Each worker's run loop takes sockets from the list,
 * parses the request line and headers itself, reads any POST body, and dispatches on the URL
 * prefix to one handler, which writes the status line, headers and body. Handlers return whether
 * the connection may stay open, and run combines that with the HTTP version, the Connection header
 * and a load rule. Static counters, upload-progress tables and the camera address set are shared
 * by all workers and guarded by synchronized blocks.
 */
package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.utils.DateUtils;

/**
 * Each instance is one worker thread. Instance fields hold only its document root and date
 * formatter; the queue, counters and tables are static so that processRequest can reach them
 * without an instance.
 */
@SuppressWarnings("deprecation")
class RequestProcessor implements Runnable {
    /**
     * Patterns tried in order by DateUtils.parseDate for If-Modified-Since values, covering the
     * asctime-style and the two common RFC-style layouts. A header matching none of them leaves
     * the time at 0, so the resource is sent in full.
     */
    private static final String[] HTTP_DATE_FORMATS = { "EEE MMM d HH:mm:ss yyyy",
	    "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz",
	    "EEE MMM d HH:mm:ss zzz yyyy" };
    /**
     * Cached pool that runs the USER events fired by virtualRemote, so a slow event handler does
     * not hold the worker that answered the request.
     */
    private static final Executor exec = Executors.newCachedThreadPool();
    /**
     * Queue of accepted sockets waiting for a worker. Its monitor is what workers wait on and what
     * processRequest notifies, and it also guards every change to activeConnections.
     */
    private static List<SocketPoolItem> pool = new LinkedList<SocketPoolItem>();
    /**
     * Client host addresses that have already presented a valid camera password to
     * getCameraRemoteRequest. A known address is answered without the one-second delay, and a
     * wrong password removes it again.
     */
    private static HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new HashSet<String>();
    /**
     * Upload progress per transaction id ("<cookie key>_<client id>"): bytes read so far.
     * postStreamReader writes it and the fileServer "cu" command reads it.
     */
    private static Hashtable<String, Integer> uploadTableProgress = new Hashtable<String, Integer>();
    /**
     * Total expected bytes for the same transaction ids, used by the cu command as the divisor of
     * its percentage.
     */
    private static Hashtable<String, Integer> uploadTableSize = new Hashtable<String, Integer>();
    /**
     * Time of the last progress update per transaction. Entries older than one hour are purged at
     * the end of each completed upload.
     */
    private static Hashtable<String, Long> uploadTableTimestamp = new Hashtable<String, Long>();

    // index 0 is the secure (HTTPS) server, index 1 the plain (HTTP) server
    private static int[] numThreads = new int[2];
    /**
     * Workers currently serving a connection, per server. It is raised when a socket is taken from
     * the queue and lowered after the socket is closed, always inside synchronized(pool).
     */
    private static int[] activeConnections = new int[2];
    /**
     * Set on the first rejected connection of an overload, so that only one error is logged until
     * a connection is accepted again.
     */
    private static boolean[] poolOverflow = new boolean[2];

    // SimpleDateFormat is not thread-safe: each processor has its own, confined to its thread; it
    // formats the Date header of each response in the JVM's default locale and time zone.
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
	    "EEE, dd MMM yyyy HH:mm:ss zzz");
    /**
     * Canonical document root from which every file lookup is built. It stays as given if
     * canonicalisation fails.
     */
    private File documentRootDirectory;
    /**
     * URL prefix in the form "/name/" under which getFile serves files after an address check
     * instead of the session checks used for the rest of the site. It is null when no public
     * directory is configured.
     */
    private String documentPublicRootDirectory;
    /**
     * The same public directory as a path relative to the working directory ("www/name"). It is
     * static so that scanFiles can leave it out of cache manifests.
     */
    private static String documentPublicRootDirectoryPath;

    /**
     * Registers one more worker for the secure or the plain server and resolves the document root.
     * A path that names an existing regular file is rejected with IllegalArgumentException.
     */
    public RequestProcessor(File documentRootDirectory, boolean secure) {
	if (documentRootDirectory.isFile()) {
	    throw new IllegalArgumentException(
		    "documentRootDirectory must be a directory, not a file");
	}
	// numThreads is the admission limit checked in processRequest, so each constructed processor
	// raises that server's capacity by one.
	numThreads[secure ? 0 : 1]++;
	this.documentRootDirectory = documentRootDirectory;
	// An IOException from canonicalisation is swallowed. The non-canonical directory stays in use
	// and the public-directory fields keep their earlier values.
	try {
	    this.documentRootDirectory = documentRootDirectory
		    .getCanonicalFile();
	    // Example: a configured public directory "pub" gives the URL prefix "/pub/" and the path
	    // "www/pub". An empty setting turns the public route off.
	    if (Configuration.HTTPServerPublicDirectory.length() > 0) {
		documentPublicRootDirectory = "/"
			+ Configuration.HTTPServerPublicDirectory + "/";
		documentPublicRootDirectoryPath = "www/"
			+ Configuration.HTTPServerPublicDirectory;
	    } else {
		documentPublicRootDirectory = documentPublicRootDirectoryPath = null;
	    }
	} catch (IOException ex) {
	}
    }

    /**
     * Hands an accepted socket to the worker threads. A socket is queued only while fewer
     * connections are active than there are workers for that server; otherwise it is closed at
     * once without any response.
     */
    static void processRequest(Socket request, boolean secure) {
	synchronized (pool) {
	    if (secure == true) {
		// Sockets that are queued but not yet taken are not counted in activeConnections, so a
		// burst of connections can queue more sockets than there are idle workers.
		if (activeConnections[0] < numThreads[0]) {
		    if (poolOverflow[0] == true)
			poolOverflow[0] = false;
		    // Appends at the tail while workers remove index 0, so connections are served in
		    // arrival order. notify wakes one waiting worker.
		    pool.add(pool.size(), new SocketPoolItem(request, secure));
		    pool.notify();
		} else {
		    // Only the move into overload is logged, which keeps the log from filling during
		    // sustained overload.
		    if (poolOverflow[0] == false) {
			poolOverflow[0] = true;
			raldabex.errorLog("HTTPS  server error: too many connections ["
				+ activeConnections[0] + "]");
		    }
		    // IF THERE ARE NO THREADS AVAILABLE, CLOSE THE CONNECTION
		    try {
			request.close();
		    } catch (Exception e1) {
		    }
		}
	    } else {
		if (activeConnections[1] < numThreads[1]) {
		    if (poolOverflow[1] == true)
			poolOverflow[1] = false;
		    pool.add(pool.size(), new SocketPoolItem(request, secure));
		    pool.notify();
		} else {
		    if (poolOverflow[1] == false) {
			poolOverflow[1] = true;
			raldabex.errorLog("HTTP server error: too many connections ["
				+ activeConnections[1] + "]");
		    }
		    // IF THERE ARE NO THREADS AVAILABLE, CLOSE THE CONNECTION
		    try {
			request.close();
		    } catch (Exception e) {
		    }
		}
	    }
	}
    }

    /**
     * Worker loop: wait for a queued socket, serve one or more requests on it while keep-alive
     * holds, close it and wait again. It returns only if removing from the queue throws.
     */
    public void run() {
    	boolean outOfMemoryError = false;
    	SocketPoolItem connection;
        Thread currentThread = Thread.currentThread();
        // The suffix marks these worker threads in thread names shown by logs and thread dumps.
        currentThread.setName(currentThread.getName() + "-httpserver");
        while (true) {
        	synchronized(pool) {
                // A loop rather than an if, because wait can return spuriously, or after another
                // worker has already taken the socket whose arrival caused the notify.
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
                // Counted as busy before the lock is released, so processRequest and the
                // keep-alive rule further down see this connection at once.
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
                // One byte of look-ahead: a character read just after a lone CR belongs to the
                // next line and is carried over to start that line.
                int buffer = -1;
                int c;
                InetAddress addr = connection.socket.getInetAddress();
		        // Headers go through the UTF-8 writer and bodies go as bytes to raw. Each handler
		        // flushes the writer before it writes to raw, so the header bytes come before the
		        // body on the socket.
		        raw = new BufferedOutputStream(connection.socket.getOutputStream() );
		        out = new OutputStreamWriter(raw, "UTF-8");
                is = connection.socket.getInputStream();
                keepalive = true;
                // Each pass reads one request (request line, headers, optional POST body),
                // dispatches it, and then decides whether to wait for another request on the same
                // socket.
                while (keepalive) {
                    // read the request line and the header lines up to the blank line
                    while (true) {
                    	try {
                    		// Line reader states: 0 collecting characters, 1 seen CR and waiting
                    		// to see whether LF follows, 2 line complete. Example: "Host: a\r\n"
                    		// ends in state 2 with reqLine "Host: a"; "A\rB" yields "A" and keeps
                    		// B in buffer for the next line.
                    		state = 0;
                    		reqLine = null;
	                        StringBuffer linebuffer = new StringBuffer();
	                        // Starts the line with the character held back after a lone CR on the
	                        // previous line.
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
	                        			// End of stream: a partial line is still returned, while
	                        			// an empty one leaves reqLine null and ends the connection
	                        			// below.
	                        			case -1: 
	                        				state = 2;
	                        				if (linebuffer.length() > 0)
	                        					reqLine = linebuffer.toString();
	                        				break;
	                        			default:
	                        				// Each byte is taken as one char, so header text is
	                        				// handled as ISO-8859-1 rather than decoded as UTF-8.
	                        				linebuffer.append((char)c);
	                        		}
	                        	} else {
	                        		// After a CR, any byte ends the line. An LF is consumed as the
	                        		// second half of the CRLF; any other byte is kept for the next
	                        		// line.
	                        		state = 2;
	                                if (c != '\n')
	                                	buffer = c;
	                        	}
	                        }
	                        // No line at all means the client closed its side, so the keep-alive
	                        // loop stops.
	                        if (reqLine == null) {
	                            keepalive = false;
	                            break;
	                        }
                    	} catch (SocketTimeoutException e) {
                    		// A read timeout or an I/O error ends the connection quietly, without
                    		// a response.
                    		keepalive = false;
                    		break;
                    	} catch (IOException e) {
                    		keepalive = false;
                    		break;
                    	}
                        
                        // The empty line ends the headers. Only for a POST is a body then read,
                        // exactly Content-Length bytes of it.
                        if (reqLine.length() == 0) {
                        	if (method == 2) {
                        		// Upload transactions are keyed by the session cookie, so a
                        		// progress query from the same session finds them.
                        		String transactionid = getCookie(cookies, "key");
                        		// For an upload URL such as "/x/files?u*42*name", the client id
                        		// runs from index 11 (just past "/x/files?u*") to the next
                        		// asterisk, giving "<key>_42". The cu command builds the same id
                        		// from its argument.
                        		if (filename.startsWith("/x/files?u*")) {
                        			int x = filename.indexOf('*', 11);
                        			if (x > 0) {
                        				transactionid = transactionid + "_" + filename.substring(11, x);
                        			}
                        		}
                        		// postStreamReader returns null when the body is shorter than
                        		// announced, and handlers then receive no POST data.
                        		postStream = postStreamReader(is, contentLength, transactionid);
                        	}
                        	break;
                        } else {
                        	// Only the first line of a request (method still 0) is taken as the
                        	// request line. State left over from the previous request on this
                        	// connection is reset here.
                        	if ((method == 0) && (reqLine.startsWith("GET"))) {
                        		cookies = null;
                        		gzip = false;
                        		ifmodifiedsincetime = 0;
                        		method = 1;
                        		head = false;
                                // Splits at whitespace: "GET /x/a HTTP/1.1" gives the path and the
                                // version. A request line without a version leaves version empty,
                                // and handlers that test version.startsWith("HTTP") then send a
                                // bare body without headers.
                                String[] sa = reqLine.split("\\s");
                                filename = sa[1];
                                version = sa.length == 3 ? sa[2] : "";
                                // HTTP/1.0 clients have the connection closed after this response,
                                // because a Connection: keep-alive header is never parsed.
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
                        	// POST also resets the body description. Its keep-alive state is not
                        	// changed by the version.
                        	if ((method == 0) && (reqLine.startsWith("POST"))) {
                        		cookies = null;
                        		gzip = false;
                        		ifmodifiedsincetime = 0;
                        		contentType = "";
                        		contentLength = 0;
                        		method = 2;
                        		head = false;
                                String[] sa = reqLine.split("\\s");
                                filename = sa[1];
                                version = sa.length == 3 ? sa[2] : "";
                        		continue;
                        	}
                        	// A first line with any other method closes the connection without a
                        	// response.
                        	if (method == 0) {
            					keepalive = false;
            					break;
                        	}
                        	// The whole header line is kept, including the "Cookie:" name.
                        	// getCookie skips that token because it contains no equals sign.
                        	if (reqLine.startsWith("Cookie:")) {
                        		cookies = new String(reqLine);
                        		continue;
                        	}
                        	// Index 18 is just past "If-Modified-Since:". An unparsable date
                        	// leaves the value at 0, so every resource counts as modified.
                        	if (reqLine.startsWith("If-Modified-Since:")) {
                            	try {
                             		ifmodifiedsincetime = DateUtils.parseDate(reqLine.substring(18).trim(), HTTP_DATE_FORMATS).getTime();
                            	} catch (Exception e) { 
                            	}
                        		continue;
                        	}
                        	// Any mention of gzip after the header name turns compression on;
                        	// q-values are not weighed.
                        	if (reqLine.startsWith("Accept-Encoding:")) {
                        		if (reqLine.indexOf("gzip") > 0) {
                        			gzip = true;
                        		}
                        		continue;
                        	}
                        	// A value containing "close" turns keep-alive off for the rest of this
                        	// connection.
                        	if (reqLine.startsWith("Connection:")) {
                        		if (reqLine.indexOf("close") > 0)
                        			keepalive = false;
                        		continue;
                        	}
                        	// Only the first User-Agent line on the connection is kept, because
                        	// useragent is not reset between requests.
                        	if (reqLine.startsWith("User-Agent:")) {
                        		if (useragent == null)
                        			useragent = new String(reqLine);
                        		continue;
                        	}
                        	// Used to build absolute redirect locations, so a redirect keeps
                        	// whatever host name the client used.
                        	if (reqLine.startsWith("Host:")) {
                        		host = reqLine.substring(5).trim();
                        		continue;
                        	}
                        	// Offset 14 assumes exactly one space after the colon, as in
                        	// "Content-Type: text/plain".
                        	if (reqLine.startsWith("Content-Type:")) {
                        		contentType = reqLine.substring(14);
                        		continue;
                        	}
                        	if (reqLine.startsWith("Connection:")) {
                        		if (reqLine.indexOf("close") > 0)
                        			keepalive = false;
                        		continue;
                        	}
                        	// Offset 16 skips "Content-Length: ". A value that does not parse as
                        	// an int becomes 0, so no body is read.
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
                    
                    // Labelled block: each route writes its response and leaves with break
                    // dispatch, so only the first matching prefix handles a request. The order of
                    // the checks therefore matters wherever prefixes overlap.
                    dispatch: {
            		// GET and HEAD share this branch. Handlers receive head and then send headers
            		// without a body.
            		if (method == 1) { 
            			// Verbose log line such as "HTTPS 3/10 : <client address> GET:
            			// /x/getstate?... HTTP/1.1 COOKIES: ...", showing busy and total workers
            			// for the server.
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
            			// Routes up to the public-directory check are dispatched before the
            			// transport gate below, so they are reachable on the plain server from any
            			// address. Any restriction they have lives inside the handler.
            			if (filename.startsWith("/axis-cgi")) {
            				AxisDecoder.axisStreamEmulator(raw, out, addr, filename);
            				// After the camera emulation the socket is closed, since that handler
            				// reports no keep-alive result.
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/camerarec")) {
            				// Passes the text after '?'. If there is no '?', indexOf gives -1 and
            				// the whole path is passed.
            				setCameraRecordingTrigger(out, addr, connection.secure, cookies, version, head, filename.substring(filename.indexOf("?")+1));
            				break dispatch;
            			}
            			if (filename.startsWith("/x/vcall")) {
            				// substring(8) keeps everything after "/x/vcall", including the
            				// leading '/' or '?' that pbxCall uses to tell the two URL formats
            				// apart.
            				pbxCall(out, addr, connection.secure, cookies, version, head, filename.substring(8));
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/httpcall")) {
            				// substring(12) skips "/x/httpcall" plus one separator character.
            				httpCall(out, addr, connection.secure, cookies, version, head, filename.substring(12));
            				keepalive = false;
            				break dispatch;
            			}
            			if (filename.startsWith("/x/raw?")) {
            				// keepalive &= result: a handler can only close the connection, never
            				// reopen one that was already marked for closing.
            				keepalive &= httpRaw(raw, out, null, addr, connection.secure, cookies, version, head, gzip, filename.substring(7));
            				break dispatch;
            			}
            			// The HA routes answer only the configured peer address, and the
            			// connection is closed after each of them.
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
            			// substring(10) is the file path relative to the working directory, after
            			// "/x/hafile/".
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
            			// The path up to '?' names the camera or grid, and the rest carries the
            			// password and size options.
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
            			// Files under the public prefix are served by getFile, which checks the
            			// client address instead of a session cookie.
            			if ((documentPublicRootDirectory != null) && (filename.startsWith(documentPublicRootDirectory))) {
            				keepalive &= getFile(raw, out, addr, version, head, gzip, documentRootDirectory, filename);
            				break dispatch;
            			}
            			// Transport gate: below this point, plain-HTTP requests are served only
            			// from the loopback address or when low-security mode is on. All others
            			// are dropped without a response.
            			if ((!connection.secure) && (!Configuration.HTTPServerLowSecurityEnabled) && (!addr.isLoopbackAddress())) {
            				keepalive = false;
            				break dispatch;
            			}
            			// qi becomes the index just past '?', or 0 when the URL has no '?'. In
            			// that case handlers receive the whole path as their query.
            			if (filename.startsWith("/x/")) {
            			   int qi;
            			   qi = filename.indexOf("?");
            			   qi += 1;
            			   if (filename.startsWith("/x/getcamera.")) {
            				   // The last argument selects raw image bytes (false) or a base64
            				   // data URL sent as text (true).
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
            				   // Only this route turns a URL without '?' into a null query, which
            				   // the handler passes on unchanged.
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
            				   // The image format sits between "/x/draw." (8 characters) and '?':
            				   // "/x/draw.PNG?..." gives "png".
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
            				   // The last argument picks the protocol object: 0 looks up a Domino
            				   // hook and 1 a Contatto hook.
            				   keepalive &= fxpXt(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), 0);
            				   break dispatch;
             			   }
            			   if (filename.startsWith("/x/fxpxt/contatto")) {
            				   keepalive &= fxpXt(raw, out, addr, connection.secure, cookies, version, head, gzip, filename.substring(qi), 1);
            				   break dispatch;
             			   }
            			   // unknown request: random delay before closing the connection
            			   Thread.sleep((long)(5000*Math.random()));
            			   // Unknown /x/ paths never keep the connection, so each one costs a new
            			   // connection plus the random delay.
            			   keepalive = false;
            			} else {
            				// GET paths outside /x/: the site root, cache manifests, PIN and login
            				// pages, and static skin files.
            				if (filename.equals("/")) {
            					// The redirect target comes from userCode. rootRedirect returns
            					// false, closing the connection, when no target is given.
            					keepalive &= rootRedirect(raw, addr, connection.secure, version, useragent, host);
            					break dispatch;
            				}
            				// A path such as "/home/app.raldabex.manifest" passes the text between
            				// the first character and the last '/' ("home") as the page path.
            				if (filename.indexOf(".raldabex.manifest") > 0) {
            					keepalive &= manifestFile(raw, out, addr, connection.secure, cookies, version, head, gzip, ifmodifiedsincetime, filename.substring(1, filename.lastIndexOf("/")));
            					break dispatch;
            				}
            				// Old-style page URLs contain "/pin." or "/login." followed by the URL
            				// key. The key is checked before anything is read from disk.
            				if (checkPinName(filename)) {
            					if (!checkUrlKey(filename, addr, false)) {
            						try {
            							Thread.sleep((long)(5000*Math.random()));
            						} catch (Exception e) { }
            						keepalive = false;
            						break dispatch;
            					}
            					// The page may announce an offline cache manifest only when
            					// offline caching is enabled, the client passes checkUserAgent,
            					// and the query does not contain "nocache".
            					boolean allowcachemanifest;
    							if (Configuration.OffLineCacheEnabled) {
            					    // i is one past '?', so 0 means there is no query, and then
            					    // only the user agent decides.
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
            					// Static files: the query is dropped, and access is granted by a
            					// session key that Access accepts, by an authentication key, or by
            					// a name ending in icon.png or .ico.
            					String key = getCookie(cookies, "key");
            					int qi;
            					if ((qi = filename.indexOf('?')) > 0) 
            						filename = filename.substring(0,qi);
            					if (((key != null) && (Access.checkFilesRequest(key, null, addr, connection.secure, 0) != -1)) || filename.endsWith("icon.png") || filename.endsWith(".ico") || Access.isAuthenticationKey(key)) {
                                	// The path is URL-decoded only after access has been granted,
                                	// so escaped names are matched against the skin filter in
                                	// their decoded form.
                                	filename = URLDecoder.decode(filename.replace('+', ' '), "UTF-8");
                                	// Template sources, hidden names and anything under a code
                                	// directory are refused with the same delay and closed
                                	// connection as other rejected requests.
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
                                	// Fallback for shared images: a missing "/dark/img/a.png" is
                                	// retried as "/img/a.png". The test p > 0 keeps a path that
                                	// already starts with "/img/" from being retried.
                                	if (theData == null) {
                                		int p = filename.indexOf("/img/");
                                		if (p > 0) {
                                        	theFile = new RaldabexFile(documentRootDirectory, filename.substring(p));
                                        	theData = theFile.getBytes();
                                		}
                                	}
                                	if (theData != null) {
                                		// HTTP dates have one-second resolution, so a file
                                		// modified up to 1000 ms after the client's date still
                                		// counts as unchanged and gets a 304 with no body.
                                		if (theFile.lastModified() <= (ifmodifiedsincetime+1000)) {
                                			out.write(version);
                                			out.write(" 304 Not Modified\r\n");
                                			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
                                			out.write("Last-Modified: " + dateFormat.format(new Date(theFile.lastModified())) + "\r\n");
                                			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                                			out.write("Cache-Control: no-cache\r\n\r\n");
                                			out.flush();
                                		} else {
                                        	// Only text types over 500 bytes are compressed.
                                        	// Smaller bodies and binary types keep gzip false, so
                                        	// no Content-Encoding header is sent.
                                        	if (gzip && (theData.length > 500) && contentType.startsWith("text")) {
                                        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        		GZIPOutputStream gzos = new GZIPOutputStream(baos);
                                        		gzos.write(theData,0,theData.length);
                                        		gzos.close();
                                        		theData = baos.toByteArray();
                                            } else
                                        		gzip = false;
                                			// A request line without a version gets a bare body
                                			// with no status line or headers.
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
                                    	// The 404 is still answered and keep-alive is left as it
                                    	// was. The missing path is logged together with the client
                                    	// address.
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
            						// Requests without a usable key get no answer at all: a random
            						// delay of up to five seconds, then the connection is closed.
            						try {
            							Thread.sleep((long)(5000*Math.random()));
            						} catch (Exception e) { }
            						keepalive = false;
            					}
            				}
            			}
            		} else {
            			// POST is accepted only for /x/ paths on the secure server, from loopback,
            			// or in low-security mode. Everything else is delayed and closed.
            			if (method == 2) {
            				if ((filename.startsWith("/x/")) && ((connection.secure) || (Configuration.HTTPServerLowSecurityEnabled)|| (addr.isLoopbackAddress()))) {
            				   int qi = filename.indexOf("?");
            				   qi++;
            				   if (filename.startsWith("/x/files?")) {
            					   keepalive &= fileServer(raw, out, documentRootDirectory, addr, connection.secure, cookies, version, method, head, gzip, postStream, filename.substring(qi));
            					   break dispatch;
            				   } 
            				   if (filename.startsWith("/x/wizard/domino?")) {
            					   // The wizard always answers with HTTP/1.1, whatever version the
            					   // request carried.
            					   keepalive &= dominoWizard(raw, out, documentRootDirectory, addr, connection.secure, cookies, "HTTP/1.1", method, head, gzip, postStream, filename.substring(qi));
            					   break dispatch;
            				   } 
            				   if (filename.startsWith("/x/raw?")) {
            					   // The buffered POST body is wrapped as a stream so that httpRaw
            					   // can hand GET and POST requests to the same user hook.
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
            		
            		// Resets request-line detection, so the next line read on this connection is
            		// parsed as a new request line.
            		method = 0;
            		
            		// keep the connection open only while less than half of the threads are busy
            		if ((connection.secure && (2*activeConnections[0] >= numThreads[0])) || (!connection.secure && (2*activeConnections[1] >= numThreads[1]))) {
            			keepalive = false;
            		}
                }
        		
        	} catch (OutOfMemoryError e) {
        		// An OutOfMemoryError is only recorded here. It is logged after the socket has
        		// been closed, when the request's buffers are no longer referenced.
        		outOfMemoryError = true;
        	} catch (Exception e) { if (Configuration.verboseLog) raldabex.errorLog("HTTP Server - Generic exception in processor loop: " + e); 
        	   try {
	     		   Thread.sleep((long)(5000*Math.random()));
        	   } catch (Exception e1) { }
  	        } finally {
 		        // Each close step has its own try, so a failure in one of them, including a stream
 		        // that was never opened, still lets the socket be closed.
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
        	// Always decremented, whether the connection ended normally or by an exception, so the
        	// admission count in processRequest stays balanced.
        	synchronized(pool) {
        		activeConnections[connection.secure ? 0 : 1]--;
        	}
        }
    }

	/**
	 * Reads exactly length bytes of POST body and records progress for the upload-status query.
	 * Progress is published about every 5% of the length. A premature end of stream or any failure
	 * removes this transaction's entries and returns null. On success the entry is set to the full
	 * length, and every transaction idle for over an hour is dropped.
	 */
	private static byte[] postStreamReader(InputStream is, int length, String key) {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			// Bytes are copied one at a time so that progress can be recorded while the body is
			// still arriving.
			BufferedInputStream bis = new BufferedInputStream(is);
			long t = 0;
			int b = 0;
			int step = 0;
			for (int i = 0; i < length; i++) {
				b = bis.read();
				if (b == -1) {
					if (key != null) {
						uploadTableProgress.remove(key);
						uploadTableSize.remove(key);
						uploadTableTimestamp.remove(key);
					}
					return null;
				} else {
					ba.write(b);
					// Example: a length of 1000 steps by 50, so progress is stored at i = 0, 50,
					// 100 and so on. For lengths under 20 the step stays 0 and every byte updates
					// the tables.
					if (i >= step) {
						step += length / 20;
						t = System.currentTimeMillis();
						// All three tables are updated under one lock, so a reader holding the
						// same lock sees a consistent progress, size and time for each
						// transaction.
						if (key != null) synchronized (uploadTableProgress) {
							uploadTableProgress.put(key, i);
							uploadTableSize.put(key, length);
							uploadTableTimestamp.put(key, t);
						}
					}
				}
			}
			// Marks completion as progress equal to size (100%), then sweeps stale transactions
			// while the lock is held.
			if (key != null && length > 0) synchronized (uploadTableProgress) {
				uploadTableProgress.put(key, length);
				Enumeration<String> e = uploadTableProgress.keys();
				while(e.hasMoreElements()) {
					String k = e.nextElement();
					// Removes entries whose last update is more than one hour (3600000 ms) before
					// this upload's last update.
					if (uploadTableTimestamp.get(k) < t - 3600000) {
						uploadTableProgress.remove(k);
						uploadTableSize.remove(k);
						uploadTableTimestamp.remove(k);
					}
				}
			}
			return ba.toByteArray();
		} catch(OutOfMemoryError e) {
			if (key != null) {
				uploadTableProgress.remove(key);
				uploadTableSize.remove(key);
				uploadTableTimestamp.remove(key);
			}
			return null;
			} catch(Exception e) {
			if (key != null) {
				uploadTableProgress.remove(key);
				uploadTableSize.remove(key);
				uploadTableTimestamp.remove(key);
			}
			return null;
		}
	}

	/**
	 * Decides whether the client supports offline cache manifests. It finds the first known
	 * product token in the user agent and compares the version after it with a minimum. Unknown
	 * agents and any parsing failure, including a null header, yield false.
	 */
	private static boolean checkUserAgent(String header) {
		try {
			// Tokens are tried in a fixed order because one user-agent string often contains
			// several of them. The first match decides, even if a later token would give a
			// different answer.
			int i = header.indexOf("iPhone OS");
			if (i > 0) {
				// iPhone
				return vCompare(header.substring(i + 9), 3, 1);
			}
			if (header.indexOf("Safari") > 0) {
				// SAFARI
				i = header.indexOf("Version/");
				if (i > 0) {
					return vCompare(header.substring(i + 8), 4, 0);
				} else {
					i = header.indexOf("CriOS/");
					if (i > 0) {
						// CHROME FOR iOS
						return vCompare(header.substring(i + 6), 20, 0);
					}
				}
			}
			i = header.indexOf("Firefox/");
			if (i > 0) {
				// FIREFOX
				return vCompare(header.substring(i + 8), 3, 5);
			}
			i = header.indexOf("Chrome/");
			if (i > 0) {
				// CHROME
				return vCompare(header.substring(i + 7), 8, 0);
			}
			// Agents that matched no token are accepted only for the mobile device families named
			// here, judged by their WebKit build number.
			if (!header.contains("iPhone") && !header.contains("iPad") && !header.contains("iPod")) {
				// UNKNOWN
				return false;
			}
			// Other browsers on iOS
			i = header.indexOf("AppleWebKit/");
			if (i <= 0) return false;
			return vCompare(header.substring(i + 12), 535, 2);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the version string is at least major.minor. The string is split on '.', '_' or
	 * space, and only the first two numbers count. "5.1 x" against 4,0 gives true because 5 > 4;
	 * "3.0" against 3,1 gives false; "535.19" against 535,2 gives true because 19 >= 2. A bare
	 * major equal to the minimum has no minor part and yields false.
	 */
	private static boolean vCompare(String version, int major, int minor) {
		try {
			String[] sa = version.trim().split("[._ ]");
			if (Integer.parseInt(sa[0]) > major) return true;
			if (Integer.parseInt(sa[0]) != major) return false;
			if (Integer.parseInt(sa[1]) < minor) return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the path, ignoring any query, contains "/pin." or "/login.", which is the
	 * old-style page URL form.
	 */
	private static boolean checkPinName(String name) {
		try {
			int i = name.indexOf("?");
			if (i > 0) name = name.substring(0, i);
			i = name.indexOf("/pin.");
			if (i >= 0) return true;
			i = name.indexOf("/login.");
			if (i >= 0) return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True for the new page URL form: the path starts with '/' and has exactly two segments, the
	 * first without a dot and the second either without a dot or with ".login" after its first
	 * character. "/abc/home" and "/abc/home.login" match; "/abc/home.html" and "/a/b/c" do not.
	 */
	private static boolean checkPinNameNew(String name) {
		try {
			int i = name.indexOf("?");
			if (i > 0) name = name.substring(0, i);
			String[] sa = name.split("/");
			if (
				sa.length == 3 &&
				sa[0].length() == 0 &&
				sa[1].indexOf('.') == -1 &&
				(sa[2].indexOf('.') == -1 || sa[2].indexOf(".login") > 0)
			) return true;
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks the URL key inside a page URL against Access.urlKey. Loopback clients are exempt. In
	 * the new format the key is the first segment; in the old format it is everything after "pin."
	 * or "login.", e.g. "/home/pin.K1" gives "K1".
	 */
	private static boolean checkUrlKey(String name, InetAddress addr, boolean newformat) {
		try {
			int i = name.indexOf("?");
			if (i > 0) name = name.substring(0, i);
			if (newformat) {
				// Checked before the split, so a loopback client passes even when the path has no
				// key segment.
				if (addr.isLoopbackAddress()) return true;
				String[] sa = name.split("/");
				return Access.keyCheck(sa[1], Access.urlKey);
			}
			i = name.indexOf("/pin.");
			if (i >= 0) {
				if (addr.isLoopbackAddress()) return true;
				return Access.keyCheck(name.substring(i+5), Access.urlKey);
			}
			i = name.indexOf("/login.");
			if (i >= 0) {
				if (addr.isLoopbackAddress()) return true;
				return Access.keyCheck(name.substring(i+7), Access.urlKey);
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the value of the named cookie from a raw Cookie header line, or null when the header
	 * is null or the name is absent. Splitting on spaces, commas and semicolons turns "Cookie:
	 * key=ab12; lang=en" into "Cookie:", "key=ab12" and "lang=en", and the first exact name match
	 * wins. Values containing those separators are cut short at them.
	 */
	private static String getCookie(String cookieheader, String name) {
		try {
			String sa[] = cookieheader.split("[ ,;]+");
			for (int i = 0; i<sa.length; i++) {
				String nv = sa[i].trim();
				int eq = nv.indexOf('=');
				if (eq != -1) {
					if (nv.substring(0, eq).equals(name)) {
						return nv.substring(eq+1);
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Answers a request for "/" with a 302 to the page chosen by userCode, built from this
	 * server's scheme and the Host header. A null choice closes the connection after up to two
	 * seconds.
	 */
	private static boolean rootRedirect(OutputStream raw, InetAddress addr, boolean secure, String version, String useragent, String host) {
		try {
			String redirect = userCode.WebRootRequestEvent(addr, secure, (useragent == null)? "" : useragent)	;
			if (redirect == null) {
				Thread.sleep((long)(Math.random() * 2000));
				return false;
			}
			// A fresh writer over raw; it is flushed before returning, so nothing stays buffered
			// in it.
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			out.write(version);
			out.write(" 302 Found\r\n");
			out.write("Location: ");
			out.write((secure) ? "https://" : "http://");
			out.write(host);
			// Adds the separating slash when the target is relative: "home" becomes "/home".
			if (!redirect.startsWith("/")) out.write('/');
			out.write(redirect);
			out.write("\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			// The fixed length 8 matches the body "redirect" written below.
			out.write("Content-length: 8\r\n");
			out.write("Content-type: text/html\r\n\r\n");
			out.write("redirect");
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Serves a PIN or login page. It splits the URL into URL key, page path and form (PIN or
	 * login, old or new layout), asks Access for the access mode, and then either redirects to the
	 * other form or renders the page through util.pageParser. It returns false, closing the
	 * connection, when the URL shape or the mode is rejected or the template is missing.
	 */
	private boolean pinPage(OutputStream raw, File docroot, InetAddress addr, boolean secure, String cookieheader, String version, boolean cachemanifest, boolean head, boolean gzip, long ifmodifiedsince, String filename, String host) {
		try {
			int i = filename.indexOf("?");
			String query;
			if (i > 0) {
				query = filename.substring(i+1);
				filename = filename.substring(0, i) ;
			} else query = null;
			String urlkey;
			String path;
			boolean pinurl;
			boolean newformat;
			// Old layout: "/pin.K" gives key K and an empty path; "/home/pin.K" gives key K and
			// path "home". pinurl records which of the two forms was requested.
			i = filename.indexOf("/pin.");
			if (i == 0) {
				urlkey = filename.substring(5);
				path = "";
				pinurl = true;
				newformat = false;
			} else if (i > 0) {
				urlkey = filename.substring(i+5);
				path = filename.substring(1, i);
				pinurl = true;
				newformat = false;
			} else if ((i = filename.indexOf("/login.")) == 0) {
				urlkey = filename.substring(7);
				path = "";
				pinurl = false;
				newformat = false;
			} else if (i > 0) {
				urlkey = filename.substring(i+7);
				path = filename.substring(1, i);
				pinurl = false;
				newformat = false;
			} else if ((i = filename.indexOf(".login")) > 0) {
				pinurl = false;
				filename = filename.substring(0, i);
				String[] sa = filename.split("/");
				if (sa.length == 3) {
					urlkey = sa[1];
					path = sa[2];
					newformat = true;
				} else {
					Thread.sleep((long)(Math.random() * 5000));
					return false;
				}
			} else {
				pinurl = true;
				String[] sa = filename.split("/");
				if (sa.length == 3) {
					urlkey = sa[1];
					path = sa[2];
					newformat = true;
				} else {
					Thread.sleep((long)(Math.random() * 5000));
					return false;
				}
			}
			String key = getCookie(cookieheader, "key");
			// The accepted modes are -5, -3, -2 and any value of zero or more. Every other
			// negative result gets a delay and a closed connection.
			int mode = Access.checkPinPageRequest(urlkey, key, path, addr, secure);
			if (
				mode != -5 &&
				mode != -3 &&
				mode != -2 &&
				mode < 0
			) {
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			// Mode -3 creates a fresh authentication key, which is returned as the key cookie with
			// either the redirect or the page.
			if (mode == -3) key = Access.prepareAuthentication();
			// Mode -5 renders the page's own index.hsm; every other accepted mode renders the
			// skin's pin.hsc for that page.
			RaldabexFile theFile = new RaldabexFile(docroot, (mode == -5)? path + "/index.hsm" : SystemState.getSkin(path) + "/pin.hsc");
			if (theFile.getBytes() == null) {
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + " FILE: " + filename);
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			byte theData[];
			boolean redirect;
			// Redirect when the form in the URL does not fit the mode: mode -5 on a login URL goes
			// to the PIN form, and any other mode on a PIN URL goes to the login form. Otherwise
			// the template is rendered.
			if (mode == -5 ^ pinurl) {
				redirect = true;
				theData = "redirect".getBytes();
			} else {
				redirect = false;
				theData = util.pageParser(theFile, path, query, false, cachemanifest);
				// Rendered pages are compressed whenever the client accepts gzip; there is no size
				// threshold here.
				if (gzip) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
				}
			}
			if (version.startsWith("HTTP")) {
				out.write(version);
				if (redirect) {
					out.write(" 302 Found\r\n");
					out.write("Location: ");
					out.write((secure) ? "https://" : "http://");
					out.write(host);
					// New-layout redirects add or drop the ".login" suffix. Old-layout redirects
					// swap "pin." and "login." in the path. The original query is appended in both
					// cases.
					if (newformat) {
						out.write(filename);
						if (pinurl) {
							out.write(".login");
						}
					} else if (pinurl) {
						out.write(filename.replaceAll("pin\\.", "login."));
					} else {
						out.write(filename.replaceAll("login\\.", "pin."));
					}
					if (query != null) {
						out.write('?');
						out.write(query);
					}
					out.write("\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=Thu, 31-Dec-2039 23:59:59 GMT\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					out.write("Content-type: text/html; charset=UTF-8\r\n\r\n");
					out.flush();
				} else {
					// Freshness is judged by the system run timestamp rather than by the template
					// file. A page counts as unchanged until that timestamp moves more than one
					// second past the client's date.
					long timestamp = SystemState.runTimeStampGet();
					if (timestamp <= ifmodifiedsince + 1000) {
						// The 304 status follows the version that was already written above.
						out.write(" 304 Not Modified\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
						return true;
					} else {
						out.write(" 200 OK\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
						if (mode == -3) out.write("Set-Cookie: key=" + key + "; path=/; expires=Thu, 31-Dec-2039 23:59:59 GMT\r\n");
						out.write("Content-length: " + theData.length + "\r\n");
						out.write("Content-type: text/html; charset=UTF-8\r\n");
						if (gzip) {
							out.write("Content-Encoding: gzip\r\n");
						}
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
					}
				}
			}
			if (!head) {
				raw.write(theData);
				raw.flush();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks a PIN, optionally with a PUK, from a query "pin" or "pin*puk" with any suffix from
	 * the first '.' removed. The text answer is "error" when rejected, "puk" when Access returns
	 * that marker, or "authorized" with the new key set as a cookie. A malformed query is delayed
	 * and closes the connection.
	 */
	private boolean pinAuthentication(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			String pin;
			String puk;
			switch(st.countTokens()) {
			case 1:
				pin = st.nextToken();
				puk = null;
				break;
			case 2:
				pin = st.nextToken();
				puk = st.nextToken();
				break;
			default:
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			if (!version.startsWith("HTTP")) return false;
			// The current key cookie is passed to Access along with the PIN and PUK.
			String key = Access.checkAuthenticationRequest(puk, pin, getCookie(cookieheader, "key"), addr, secure);
			if (key == null) {
				// Failed attempts wait up to one second before the answer is written.
				Thread.sleep((long)(Math.random() * 1000));
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: 5\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) out.write("error");
			} else {
				if (key.equals("puk")) {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: 3\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					if (!head) out.write("puk");
				} else {
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Set-Cookie: key=" + key + "; path=/; expires=Thu, 31-Dec-2039 23:59:59 GMT\r\n");
					out.write("Content-length: 10\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					if (!head) out.write("authorized");
				}
			}
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Ends the session of the key cookie. A query of exactly "logout" only logs out. Any other
	 * value also resets the key, answers "lock", and overwrites the browser's key cookie with
	 * VOID.
	 */
	private boolean pinLogout(Writer out, InetAddress addr, String cookieheader, String version, boolean head, String query) {
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			boolean reset = !query.equals("logout");
			// The logout takes effect before the version check, so it also applies to a request
			// that gets no HTTP response.
			Access.logoutRequest(getCookie(cookieheader, "key"), reset, addr);
			if (!version.startsWith("HTTP")) return false;
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			if (reset) {
				out.write("Set-Cookie: key=VOID; path=/; expires=Thu, 31-Dec-2039 23:59:59 GMT\r\n");
				out.write("Content-length: 4\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) out.write("lock");
			} else {
				out.write("Content-length: 6\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) out.write("logout");
			}
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Session gate shared by the /x/ handlers. It returns true only when Access reports -5 for the
	 * key cookie at the given activity level. For -2 or any non-negative result it writes a
	 * complete "authenticate" response; other negative results are delayed up to five seconds with
	 * nothing written. Either way it returns false, and callers then return false so the
	 * connection closes.
	 */
	private boolean authorizationCheck(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, int activitytype) {
		try {
			int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, activitytype);
			if (check < 0 && check != -2) {
				if (check == -5) return true;
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: 12\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				if (!head) out.write("authenticate");
				out.flush();
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * ACL gate for one action. It returns true when the action is allowed for the user of the key
	 * cookie, taking the trusted-address flag into account. Otherwise it writes a full response
	 * with body "ack" and returns false, and callers then return true so the connection stays
	 * open. A denied command therefore gets the same body a successful one gets.
	 */
	private boolean aclCheckAndResponse(String type, String expression, Writer out, String cookieheader, String version, InetAddress addr) {
		    if (acl.allowed(Access.isTrustedIP(addr), Access.getUserId(getCookie(cookieheader, "key")), type, expression)) return true;
		try {
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: 3\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			// The body is written even when no status line was sent, as the handlers do for
			// requests without a version.
			out.write("ack");
			out.flush();
			return false;
		} catch (Exception e) {
			return false;
		}
	}

    /**
     * Sets an I/O point from a query "name=action" after the session and ACL checks. "flip"
     * toggles the current state, "3b1" to "3b3" are three-button presses, and any other action is
     * written as the new state. The answer is "ack" when the command was applied and "error"
     * otherwise; a HEAD request closes the connection without an answer.
     */
    private boolean ioCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	// The last '.' is the cut point, so a suffix must always be present: "light.1=on.json" gives
	// "light.1=on", while "light.1=on" alone would be cut to "light".
	if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep);
		
	try { 
	    // Splits at the first '='. A query without '=' gives -1, and substring(0, -1) throws,
	    // which is reported as an error.
	    int eqsep=query.indexOf('=');
	    String name=query.substring(0,eqsep);
	    String action=query.substring(eqsep+1);

	    // Check authorization, returns if authorization fails.
	    if (!aclCheckAndResponse("io", name+"="+action, out, cookieheader, version, addr)) return true;
			
	    // Flip table: 0 and 1 swap, off and on swap, up or down becomes stop, offup becomes down,
	    // offdown becomes up, unknown becomes off (down for function 2), and a level such as "40%"
	    // or "40" becomes off when above 0 and on otherwise.
	    if (action.equals("flip")) {
			
		String iostate=SystemState.ioGet(name);
				
		// If KNX, pass 'flip' on unchanged
		if (SystemState.ioGetType(name).equals("knx")) {
		    SystemState.ioSet(name, action);
		    ret=1;
		} else if (iostate!=null) { // Else, if it has a state
		    ret=1;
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
		} else {
		    // A point with no known state is switched off.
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
		
	// Logs the query after suffix removal, together with the outcome.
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

    /**
     * Applies a three-button press (key 1, 2 or 3) to a device according to its function code and
     * returns 1 when the press was handled, 0 otherwise. Function 2 maps the keys to up, stop and
     * down. Function 11 treats them as dim down, toggle and dim up in 10% steps. KNX points of
     * either function receive the literal "3bN".
     */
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
		// Parse the current dimmer level, "on" being full; any other state format fails
		if (state.equals("0") || state.equals("off")) {
		    percent=0;
		} else if (state.equals("on")) {
		    percent=100;
		} else if (state.endsWith("%")) {
		    percent=Integer.parseInt(state.substring(0,state.length()-1));
		} else return 0;
		// Key 1 from 45% gives 35%, from 15% gives 10%, and at 10% or below changes nothing. Key 3
		// from 85% gives 95%, from 95% gives 100%. Key 2 switches on from 0 and off from anything
		// else. Each of these returns 1 even when no new state was set.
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

    /**
     * Sets DMX channels from channel*value pairs, e.g. "1*128*2*OFF*3*ON". Every channel is
     * ACL-checked before any value is parsed. A value is a number, OFF (sent as -1) or ON (the
     * channel's remembered level), and all channels are then set in one dmxSet call. The answer is
     * "ack" or "error".
     */
    private boolean dmxCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	StringBuffer logsb=new StringBuffer("WEB DMX COMMAND ");
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	// Here the first '.' ends the query, unlike ioCommand, which cuts at the last one.
	if ((sep=query.indexOf('.'))>0) query=query.substring(0,sep);
		
	try { 

	    String[] sa=query.split("[*]");
	    // The arrays hold one entry per pair. A trailing channel without a value makes sa[i+1]
	    // throw, and the whole command reports an error.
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
		// ON restores the level remembered for the channel. forceon stays true only while every ON
		// channel in the command has a remembered level of 0.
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
		// Overrides every channel in the command with 255, numeric and OFF ones included.
		for (int i=0; i<sta.length; i++) sta[i]=255;
	    }

	    // Channels and states are passed as parallel arrays in the order given in the query.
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

    /**
     * Runs a camera command from "function*action*camera". The camera is 1-based in the URL and
     * 0-based afterwards, and the ACL is checked against "<camera name>=function.action". The
     * answer is "ack" when raldabex.cameraCommand returns non-zero.
     */
    private boolean cameraCommand(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;
		
	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.lastIndexOf('.'))>0) query=query.substring(0,sep);
		
	try {
	    StringTokenizer st=new StringTokenizer(query, "*");
	
	    // Anything other than exactly three fields answers error without an ACL check.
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

    /**
     * Mails a recorded frame. The query "email*camera*frameid" builds one attachment reference
     * "cam:<name>#<frameid>", and the mail is sent from raldabex@ plus the public server name. The
     * ACL action is "<camera name>=mail".
     */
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

    /**
     * Handles recorded-video requests with three functions: "create*camera*start*end" asks
     * VideoGenerator to build a video from recorded frames, "progress" returns the generator's
     * progress text, and "download" sends the finished file as rec.avi. progress and download are
     * ACL-checked against the camera stored in VideoGenerator.camera.
     */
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
	
	    // countTokens is called after the first nextToken, so it counts only the remaining fields;
	    // create needs exactly three more.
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
		// the video is of the camera it was made from: the same right as its creation
		if ((VideoGenerator.camera >= 0) && !aclCheckAndResponse("camera", Configuration.getCameraName(VideoGenerator.camera)+"=download", out, cookieheader, version, addr)) return true;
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
		if ((VideoGenerator.camera >= 0) && !aclCheckAndResponse("camera", Configuration.getCameraName(VideoGenerator.camera)+"=download", out, cookieheader, version, addr)) return true;
		byte[] data=VideoGenerator.getFile();
		// When no file is available the answer is "error" and the connection is closed.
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

    /**
     * Sends a music-player button press from "button@index". The result of raldabex.slimButton
     * chooses between ack and error, and every press is logged. Beyond the session gate there is
     * no ACL check.
     */
    private boolean slimButton(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
	int ret=0;

	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3)) return false;
	if (head) return false;

	// Remove any file extension after '.'.
	int sep;
	if ((sep=query.indexOf('.'))>0) query=query.substring(0,sep);
		
	try {
	    StringTokenizer st=new StringTokenizer(query,"@");
				
	    // Exactly two '@'-separated fields are required, and the index must parse as an integer.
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

	/**
	 * Handles user-defined web commands, both from the browser (rio false) and from rioSet (rio
	 * true). The query "value@name" is split at the last '@': after it is the command name, before
	 * it the value or, with more '@', name/value pairs. The method then stores $-variables, offers
	 * the command to plugin interceptors, to the configured user handler and to plugins, fires a
	 * USER event asynchronously, and answers ack, error, or ack followed by JSON.
	 */
	private boolean virtualRemote(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query, boolean rio)
	{
		//Handles user defined web commands
		int virtualRemoteRet=0;
		boolean noLog=false;
		boolean noEvent=false;
		boolean varRet=false;
		String retMessage="ack";
		String userId="!RIO";
		String sessionId=null;
		if (rio==false) 
		{
			// rio requests skip the cookie gate; rioSet has already checked the remote-server
			// password and address before calling.
			if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false; //No Authorization	
		}
		if (head==true) return false; //HEAD not allowed
		if (rio==false) 
		{
			//Extraction of userId and sessionId
			String[] qa=query.split("[\\.]");
			switch(qa.length) 
			{ 
			case 2:
			case 3:
			{
				query=qa[0];
				String key=getCookie(cookieheader, "key");
				sessionId=key+"/"+qa[1];
				userId=Access.getUserId(key);
				break;
			}
			default: return false;  
			} 
		}
		try
		{
			//separate application commands from name=value pairs
			int sep;
			if ((sep=query.lastIndexOf('@')) >= 0) 
			{
				String id=URLDecoder.decode(query.substring(0,sep), "UTF-8");
				String rem=URLDecoder.decode(query.substring(sep+1), "UTF-8");
				
				// The limit -1 keeps empty values: the value part "a@1@b@" of "a@1@b@@form" splits
				// into fields a, 1, b and "", with command name "form".
				String[] fields=query.substring(0,sep).split("@",-1);
				HashMap <String,String> hfields=null;
				{
					
					//Check if permissions are available for the specified command
					if (rio==false)
					{
						// The ACL expression is "<command>=<value part>", both in decoded form.
						if (!aclCheckAndResponse("io",rem+"="+id,out,cookieheader,version,addr)) return true;
					}
					else if (!acl.allowed(true,"!RIO","io",rem+"="+id)) return true;

					//If name is a variable save it to external variables
					if (rem.startsWith("$")) 
					{
						// A single field stores the decoded value under the command name itself.
						// Pairs are stored as command.name, e.g. "$form" with a=1 becomes
						// "$form.a" = "1".
						if (fields.length!=1)
						{
							for (int i=0; i<fields.length; i+=2) 
							{
								SystemState.varSet(rem+"."+URLDecoder.decode(fields[i], "UTF-8"), URLDecoder.decode(fields[i+1], "UTF-8"));
								varRet=true;
							}
						}
						else
						{
							SystemState.varSet(rem, id);
							varRet=true;
						}
					}

					
					//Plugin Interceptor check, other checks are skipped for intercepted keys
					if (fields.length>1)
					{
						// The decoded pairs go into a map that is shared by the interceptor, the
						// submit handlers and the plugins.
						hfields=new HashMap<String,String>();
						for (int i=0; i<fields.length; i+=2) hfields.put(URLDecoder.decode(fields[i], "UTF-8"),URLDecoder.decode(fields[i+1], "UTF-8"));
					}
					// A non-null result from an interceptor marks the command as consumed: the
					// user handlers and the USER event are skipped.
					String userRet=PluginsWrapper.interceptUserKeys(sessionId, userId, rem, id, hfields);

					if (userRet==null)
					{
						//handle user remote commands
						switch(Configuration.userCommandMode) 
						{ 
						// userCommandMode selects the handler signature: 1 passes name and value,
						// 2 adds the user id, 3 also adds the session id, and 4 sends multi-field
						// submissions to userSubmit. Any other mode uses the virtual remote, and a
						// negative result from it suppresses logging.
						case 1: userRet=user.userCommand(rem,id); break;
						case 2: userRet=user.userCommand(userId,rem,id); break;
						case 3: userRet=user.userCommand(sessionId,userId, rem,id); break;
						case 4: 
						{ 
							if (fields.length==1) userRet=user.userCommand(sessionId,userId, rem,id);
							else userRet=user.userSubmit(sessionId,userId,rem,hfields); 
							break; 
						}
						default: 
						{
							userRet=null; 
							//handles virtual remote
							virtualRemoteRet=user.virtualRemote(rem,id); 
							if (virtualRemoteRet<0) noLog=true;							
						}
						}
						
						//Call plugins for user processing incoming external remote commands
						String pluginRet;
						// Plugins are always called as well. Their answer is used only when the
						// user handler gave none or an empty one.
						if (fields.length==1) pluginRet=userCode.userCommand(sessionId,userId, rem,id);
						else pluginRet=userCode.userSubmit(sessionId, userId, rem, hfields);
						if (pluginRet!=null && (userRet==null || userRet.length()==0)) userRet=pluginRet; 
					}
					else noEvent=true;


					//Handles return value if it begins with "!" or "page:" or is an error 
					if (userRet!=null)
					{
						// Result prefixes: "!" suppresses the log line; "page:x" becomes
						// ack{"page":"x"}; "error" becomes error; a JSON object is returned after
						// ack and no event is fired.
						if (userRet.startsWith("!")) { userRet=userRet.substring(1); noLog=true; }
						if (userRet.startsWith("page:")) retMessage="ack{\"page\":\""+userRet.substring(5)+"\"}";
						else if (userRet.equalsIgnoreCase("error")) retMessage="error";
						else if (userRet.startsWith("{") && userRet.endsWith("}")) { noEvent=true; retMessage="ack"+userRet; }
					}

					//Handles events
					if (!noEvent) 
					{
						//Fire user command event
						final String r=new String(rem);
						final String i=new String(id);
						final String s=sessionId==null?null:new String(sessionId);
						final boolean b=noLog;
						final boolean ret=userRet !=null || virtualRemoteRet!=0 || varRet;
						// The event runs on the shared executor, possibly after the response has
						// been sent. Its log line reports an error only when nothing handled the
						// command and the event run returned 0.
						Runnable task = new Runnable() 
						{
								public void run()
								{
									try 
									{
										int eventsRet=events.eventsExec("USER"+r, 0, 0, i, s);
										if (!b) raldabex.messageLog("WEB USER COMMAND ["+r+"]: "+i+(ret==false && eventsRet==0?" [ERROR]":" [OK]"));
									}
									catch (Exception e){}
								}
						};
						exec.execute(task);
					}



				}
			}
			else retMessage="error";
		}
		catch (Exception e) 
		{
			// Any decoding or handler failure, including a missing value after the last name, is
			// answered with error.
			retMessage="error";
		}
		try
		{
			if (version.startsWith("HTTP"))
			{
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: "+ dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: "+retMessage.length()+"\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(retMessage);
			out.flush();
			return true;
		}
		catch (Exception e1) 
		{
			return false;
		}
	}


	/**
	 * Sends an infrared command from "command@device", split at the last '@' and both parts
	 * URL-decoded, after the ACL check "<device>=<command>". A result of -1 from
	 * raldabex.irtransCommand means error.
	 */
	private boolean irTrans(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		int ret=0;

		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false; //No Authorization	
		if (head==true) return false; //HEAD not allowed

		int sep;
		if ((sep=query.indexOf('.')) > 0) query=query.substring(0,sep);
		try
		{

			// lastIndexOf lets the command itself contain '@'. A query without '@' throws and is
			// answered with error.
			int s=query.lastIndexOf('@');
			String command=URLDecoder.decode(query.substring(0,s), "UTF-8");
			String irid=URLDecoder.decode(query.substring(s+1), "UTF-8");
			//Check if permissions are available for the specified command
			if (!aclCheckAndResponse("io",irid+"="+command,out,cookieheader,version,addr)) return true;

			ret=raldabex.irtransCommand(irid,command);
			raldabex.messageLog("WEB IRTRANS ["+irid+"]: "+command+(ret==-1?" [ERROR]":" [OK]"));
		}
		catch (Exception e) 
		{
			ret=-1;
		}
		try
		{
			if (version.startsWith("HTTP"))
			{
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: "+ dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: "+(ret==-1?5:3)+"\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");				
			}
			out.write(ret==-1?"error":"ack");
			out.flush();
			return true;
		}
		catch (Exception e1) 
		{
			return false;
		}

	}


	/**
	 * Sets a user timer from "action*name*HHMM*duration*days". The time "0730" becomes hour 7 and
	 * minute 30. Action 1 enables the timer and any other value disables it. The ACL action is
	 * "<name>=<action>".
	 */
	private boolean userTimers(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
	{
		int ret=0;

		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false; //No Authorization	
		if (head==true) return false; //HEAD not allowed

		int sep;
		if ((sep=query.indexOf('.')) > 0) query=query.substring(0,sep);
		try
		{
			//action*name*times*duration*days
			StringTokenizer st=new StringTokenizer(query, "*");

			
			// Exactly five fields are required; any other count answers error without touching the
			// timer.
			if (st.countTokens()==5)
			{
				int action=Integer.parseInt(st.nextToken());
				String name=st.nextToken();
				String times=st.nextToken();
				int duration=Integer.parseInt(st.nextToken());
				String days=st.nextToken();
				//Check if permissions are available for the specified command
				if (!aclCheckAndResponse("timer",name+"="+action,out,cookieheader,version,addr)) return true;
			
				// The time field needs at least four digits; a shorter value throws and is
				// answered with error.
				SystemState.userTimerSet(name, Integer.parseInt(times.substring(0,2)), Integer.parseInt(times.substring(2,4)), duration, days);
				ret=SystemState.userTimerSetMode(name,action==1);
			}
			else ret=0;
			
		}
		catch (Exception e) 
		{
			ret=0;
		}
		
		try
		{
			if (version.startsWith("HTTP"))
			{
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: "+ dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: "+(ret==0?5:3)+"\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n\r\n");				
			}
			out.write(ret==0?"error":"ack");
			out.flush();
			raldabex.messageLog("WEB TIMER COMMAND ["+query+"]: "+(ret!=0?" [OK]":" [ERROR]"));
			return true;
		}
		catch (Exception e1) 
		{
			return false;
		}

	}


	/**
	 * Serves a file under the public prefix to trusted client addresses only; others wait ten
	 * seconds and are disconnected. The path is resolved against the document root, and one that
	 * normalises outside it gets the same 404 as a missing file.
	 */
	private boolean getFile(OutputStream raw, Writer out, InetAddress addr, String version, boolean head, boolean gzip, File documentRootDirectory, String filename)
	{
		try
		{
			if (!Access.isTrustedIP(addr)) 
			{
				Thread.sleep(10*1000); // slow down untrusted clients
				return false;
			}
			String contentType=util.guessContentTypeFromName(filename);
			byte[] theData=null;
			// The containment test runs before any disk access, so names that normalise outside
			// the root, such as "/pub/../../x", never reach RaldabexFile.
			if (isWithinRoot(documentRootDirectory, filename))
			{
				theData=new RaldabexFile(documentRootDirectory, filename).getBytes();
			}
			if (theData!=null) 
			{				
				// As for skin files, only text types over 500 bytes are compressed.
				if (gzip && theData.length>500 && contentType.startsWith("text")) 
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData=baos.toByteArray();
				}
				else gzip=false;
				if (version.startsWith("HTTP"))
				{
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: "+dateFormat.format(new Date())+"\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: "+theData.length+"\r\n");
					if (gzip) out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: " + contentType+"\r\n\r\n");
					out.flush();
				}
				if (!head) 
				{
					raw.write(theData);
					raw.flush();
				}
			}
			else 
			{
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: "+addr.getHostAddress()+" FILE: "+filename);
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				if (version.startsWith("HTTP"))
				{
					out.write(version);
					out.write(" 404 File Not Found\r\n");
					out.write("Date: "+dateFormat.format(new Date())+"\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: "+so.length()+"\r\n");
					out.write("Content-type: text/html\r\n\r\n");
				}
				out.write(so.toString());
				out.flush();
			}
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
	}


	/**
	 * Lexical containment test. It joins name onto the absolute root, removes "." and ".."
	 * segments, and checks that the result still starts with the root; symbolic links are not
	 * resolved. With root /srv/www, "/pub/../../etc/x" normalises to /srv/etc/x and gives false,
	 * and "/pub/a.txt" gives true. A null root means the working directory.
	 */
	private static boolean isWithinRoot(File root, String name)
	{
		try
		{
			File base = (root == null ? new File("") : root).getAbsoluteFile();
			Path basePath = base.toPath().normalize();
			Path target = new File(base, name).toPath().normalize();
			return target.startsWith(basePath);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}


	/**
	 * Sends one camera frame, live, recorded or grid, either as raw image bytes or as a base64
	 * data URL in a text body. The query forms are "ms*cam", "id*ms*cam", "ms*cam*w*h" and
	 * "id*ms*cam*w*h" with a 1-based camera. ms above 0 selects the recorded frame at that time, 0
	 * the live frame, and below 0 the grid image. Parse errors fall back to camera -1 and the live
	 * frame.
	 */
	private boolean getCamera(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query, boolean base64)
	{
		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,2)) return false; 
		int sep;
		if ((sep=query.indexOf('.')) > 0) query=query.substring(0,sep);
		CameraFrame frame;


		long milliseconds=0;
		int cameranumber=-1;
		int width=0;
		int height=0;
		String queryid=null;
		try
		{
			// Any other field count leaves the defaults: ms 0, camera -1 and no size.
			String sa[] =query.split("\\*");
			switch (sa.length)
			{
			case 2: 
				milliseconds=Long.parseLong(sa[0]); 
				cameranumber=Integer.parseInt(sa[1])-1; 
				break;
			case 3: 
				queryid=sa[0]; 
				milliseconds=Long.parseLong(sa[1]); 
				cameranumber=Integer.parseInt(sa[2])-1; 
				break;
			case 4: 
				milliseconds=Long.parseLong(sa[0]); 
				cameranumber=Integer.parseInt(sa[1])-1; 
				width=Integer.parseInt(sa[2]);
				height=Integer.parseInt(sa[3]);
				break;
			case 5: 
				queryid=sa[0]; 
				milliseconds=Long.parseLong(sa[1]); 
				cameranumber=Integer.parseInt(sa[2])-1; 
				width=Integer.parseInt(sa[3]);
				height=Integer.parseInt(sa[4]);
				break;
			}
		}
		catch (Exception e) 
		{
			queryid=null;
			milliseconds=0; 
			cameranumber=-1; 
			width=0;
			height=0;
		}

		try
		{
			if (milliseconds>0) frame=SystemState.cameraRecGet(cameranumber,milliseconds,width,height);
			else if (milliseconds==0) frame=SystemState.cameraGet(cameranumber,width,height);
			else frame=SystemState.cameraGridGet(cameranumber,width,height);

			if (frame==null)
			{
				StringBuffer so = new StringBuffer();
				so.append("<HTML>\r\n");
				so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
				so.append("</HEAD>\r\n");
				so.append("<BODY>");
				so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
				so.append("</BODY></HTML>\r\n");
				// A missing frame gets a 404, and keep-alive is left as it was.
				out.write(version); out.write(" 404 File Not Found\r\n"); out.write("Date: "+dateFormat.format(new Date())+"\r\n"); out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n"); out.write("Content-length: "+so.length()+"\r\n"); out.write("Content-type: text/html\r\n\r\n"); 
				if (!head) out.write(so.toString());
				out.flush();
			}
			else if (base64)
			{
				out.write(version); 
				out.write(" 200 OK\r\n"); 
				out.write("Date: "+ dateFormat.format(new Date())+"\r\n"); 
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				// Frames requested at least 100 pixels wide also return their timestamp,
				// URL-encoded, in a cookie named frametime.cam<N>, frametime.grid<N> or
				// frametime.<id>.
				if (width>=100) 
				{
					out.write("Set-Cookie: frametime.");
					if (queryid==null)
					{
						out.write(milliseconds<0?"grid":"cam");
						out.write(Integer.toString(cameranumber+1)); 
					}
					else out.write(queryid);
					out.write('=');
					out.write(URLEncoder.encode(frame.date,"UTF-8")); 
					out.write("; path=/\r\n");
				}
				// Compressed path: the whole data URL text "data:<mime>;base64,<data>" is built in
				// memory and gzipped when the raw frame is over 2000 bytes.
				if (gzip && frame.data.length>2000)
				{
					byte[] data64=Base64.encodeBase64(frame.data);
					byte[] responseHeader="data:".concat(frame.mimetype).concat(";base64,").getBytes();
					byte response[] = new byte[responseHeader.length+data64.length];
					System.arraycopy(responseHeader, 0, response, 0, responseHeader.length);
					System.arraycopy(data64, 0, response, responseHeader.length, data64.length);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(response, 0, response.length);
					gzos.close();
					byte[] data=baos.toByteArray();

					out.write("Content-length: "+data.length+"\r\n");
					out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");	
					out.flush();
					if (!head)
					{
						raw.write(data);
						raw.flush();
					}
				}
				else
				{
					byte[] data64=Base64.encodeBase64(frame.data);
					// The constant 13 counts "data:" (5) and ";base64," (8). For "image/jpeg" and
					// 1000 base64 bytes the length is 13 + 10 + 1000 = 1023.
					out.write("Content-length: "+(13+frame.mimetype.length()+data64.length)+"\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					if (!head)
					{
						// The prefix goes through the writer and is flushed before the base64
						// bytes go to raw, which keeps the order on the socket.
						out.write("data:");
						out.write(frame.mimetype);
						out.write(";base64,");
						out.flush();
						raw.write(data64);
						raw.flush();					
					}
				}
			}
			else
			{
				out.write(version); 
				out.write(" 200 OK\r\n"); 
				out.write("Date: "+ dateFormat.format(new Date())+"\r\n"); 
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n"); 
				if (width>=100) 
				{
					out.write("Set-Cookie: frametime.");
					if (queryid==null)
					{
						out.write(milliseconds<0?"grid":"cam");
						out.write(Integer.toString(cameranumber+1)); 
					}
					else out.write(queryid);
					out.write('=');
					out.write(URLEncoder.encode(frame.date,"UTF-8")); 
					out.write("; path=/\r\n");
				}
				out.write("Content-length: "+frame.data.length+"\r\n"); 
				out.write("Content-type: "+frame.mimetype+"\r\n"); 
				out.write("Cache-Control: no-store, no-cache\r\n\r\n"); 
				out.flush();
				if (!head) 
				{
					raw.write(frame.data);				
					raw.flush();
				}
			}
			return true;
		}
		catch (Exception e) 
		{
			return false;
		} 
	}

    /**
     * Streams live camera or grid frames as multipart/x-mixed-replace until the stream is stopped,
     * the source yields no frame, the session fails its check, or the client disconnects. The
     * query "id*index*cam[*w*h][*period].session[.ext]" is registered under the session id, so
     * controlCameraStream can switch or stop the stream from another connection. It always returns
     * false because the response has no length and ends with the connection.
     */
    private boolean getCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
    {
        long index;
        int camera;
        long camid;
        String queryid = null;
        int width, height;
        int frameperiod = Configuration.CamerasRefreshMillis;
        
        if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
        // The session suffix after the first dot, together with the key cookie, names this stream
        // in SystemState. With no dot or with more than two dots the request is dropped.
        String[] qa = query.split("[\\.]");
        switch (qa.length)
        {
            case 2:
            case 3:
                query = qa[0];
                String sessionid = getCookie(cookieheader, "key") + "/" + qa[1];
                try
                {
                    String[] sa = query.split("\\*");
                    switch (sa.length)
                    {
                        // The six-field case takes the period and then falls through into the
                        // five-field parsing; the four-field case likewise falls through into the
                        // three-field one.
                        case 6:
                            frameperiod = Integer.parseInt(sa[5]);		// frame period, then width and height
                        case 5:
                            queryid = sa[0];
                            index = Long.parseLong(sa[1]);
                            camera = Integer.parseInt(sa[2]);
                            // camid carries the mode in its sign: camera 2 in grid mode (negative
                            // index) is -2, and live it is 2. Long.MIN_VALUE marks a request that
                            // could not be parsed.
                            camid = index < 0 ? -camera : camera;
                            camera--;
                            width = Integer.parseInt(sa[3]);
                            height = Integer.parseInt(sa[4]);
                            break;
                            
                        case 4:
                            frameperiod = Integer.parseInt(sa[3]);		// frame period
                        case 3:
                            queryid = sa[0];
                            index = Long.parseLong(sa[1]);
                            camera = Integer.parseInt(sa[2]);
                            camid = index < 0 ? -camera : camera;
                            camera--;
                            width = 0;
                            height = 0;
                            break;
                            
                        default:
                            queryid = null;
                            index = 0;
                            camera = -1;
                            camid = Long.MIN_VALUE;
                            width = 0;
                            height = 0;
                            break;
                    }
                    // A requested period is never shorter than the configured camera refresh
                    // interval.
                    if (frameperiod < Configuration.CamerasRefreshMillis) frameperiod = Configuration.CamerasRefreshMillis;
                }
                catch(Exception e)
                {
                    index = 0;
                    camera = -1;
                    camid = Long.MIN_VALUE;
                    width = 0;
                    height = 0;
                }
                
                try
                {
                    CameraFrame frame;
                    // Positive index values (recorded frames) are not streamed and get a 404.
                    if (index > 0) frame = null;
                    else if (index == 0) frame = SystemState.cameraGet(camera, width, height);
                    else frame = SystemState.cameraGridGet(camera, width, height);	// negative index: grid
                    
                    if (frame == null)
                    {
                        StringBuffer so = new StringBuffer();
                        
                        so.append("<HTML>\r\n");
                        so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
                        so.append("</HEAD>\r\n");
                        so.append("<BODY>");
                        so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
                        so.append("</BODY></HTML>\r\n");
                        out.write(version); out.write(" 404 File Not Found\r\n");
                        out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                        out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                        out.write("Content-length: " + so.length() + "\r\n");
                        out.write("Content-type: text/html\r\n\r\n");
                        if (!head) out.write(so.toString());
                        out.flush();
                    }
                    else
                    {
                        // Registered before the first frame, so a control request that arrives
                        // while the stream runs finds it.
                        SystemState.setVideoStreamStatus(sessionid, queryid, camid);
                        long currentcamid, frametimestamp, t, authtimestamp;
                        frametimestamp = authtimestamp = System.currentTimeMillis();		// current time
                        out.write(version); out.write(" 200 OK\r\n");
                        out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                        out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                        out.write("Connection: close\r\n");
                        // Each frame becomes a part with its own length and type, separated by the
                        // boundary. Connection: close is sent because the total length is unknown.
                        out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");
                        while (frame != null)
                        {
                            out.write("\r\n--hsycoserverboundary\r\n");
                            out.write("Content-length: " + (frame.data.length) + "\r\n");
                            out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
                            out.flush();
                            raw.write(frame.data);
                            raw.flush();
                            t = System.currentTimeMillis();
                            // Fixed-rate pacing. With a period of 500 ms, a frame sent 120 ms into
                            // its slot waits 380 ms, and the next slot starts exactly 500 ms after
                            // this one. When sending overran the slot, timing restarts from now
                            // instead of catching up.
                            if (t < frametimestamp+frameperiod)
                            {
                                Thread.sleep(frametimestamp+frameperiod-t);	// millis
                                frametimestamp += frameperiod;	// millis
                            }
                            else frametimestamp = t;
                            // Long streams rerun the session check once a minute, so a session
                            // that fails it stops receiving frames.
                            if (t > authtimestamp+60000)	// check authorization every 60 seconds
                            {
                                if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) break;
                                authtimestamp = t;
                            }
                            // Each frame rereads the stream's registered camera. A reset from
                            // controlCameraStream switches camera or grid on the next frame, and a
                            // stop ends the loop.
                            currentcamid = SystemState.checkVideoStreamStatus(sessionid, queryid);
                            if (currentcamid == Long.MIN_VALUE) frame = null;
                            else
                            {
                                if (currentcamid != camid)
                                {
                                    camid = currentcamid;
                                    if (currentcamid < 0)
                                    {
                                        index = -1;
                                        // A negative id selects grid -id; -3 gives grid index 2.
                                        camera = -(int)currentcamid-1;
                                    }
                                    else
                                    {
                                        index = 0;
                                        camera = (int)currentcamid-1;
                                    }
                                }
                                if (index == 0) frame = SystemState.cameraGet(camera, width, height);
                                else frame = SystemState.cameraGridGet(camera, width, height);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
                
                // Cleanup runs on every exit from the loop, including a client disconnect that
                // throws from a write.
                SystemState.deleteVideoStreamStatus(sessionid, queryid);
                return false;
                
            default:
                return false;
        }
    }
    
    /**
     * Controls a running camera stream of the same session: "id*index*cam.session" switches it to
     * camera cam, in grid mode when index is negative, and "id.session" stops it. The answer is
     * ack or err, and the connection is always closed.
     */
    private boolean controlCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
    {
        long index;
        String queryid = null;
        String text;
        
        if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
        String[] qa = query.split("[\\.]");
        switch (qa.length)
        {
            case 2:
            case 3:
                query = qa[0];
                String sessionid = getCookie(cookieheader, "key") + "/" + qa[1];
                try
                {
                    String[] sa = query.split("\\*");
                    switch (sa.length)
                    {
                        case 3:
                            queryid = sa[0];
                            index = Long.parseLong(sa[1]);
                            SystemState.resetVideoStreamStatus(sessionid, queryid, index < 0 ? -Integer.parseInt(sa[2]) : Integer.parseInt(sa[2]));
                            text = "ack";
                            break;
                            
                        case 1:
                            queryid = sa[0];
                            SystemState.stopVideoStreamStatus(sessionid, queryid);
                            text = "ack";
                            break;
                            
                        default:
                            text = "err";
                            break;
                    }
                }
                catch(Exception e)
                {
                    text = "err";
                }
                
                try
                {
                    out.write(version); out.write(" 200 OK\r\n");
                    out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                    out.write("Content-length: " + text.length() + "\r\n");
                    out.write("Content-type: text/plain\r\n");
                    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                    if (!head) out.write(text);
                    out.flush();
                }
                catch(Exception e)
                {
                }
                return false;
                
            default:
                return false;
        }
    }
    
    /**
     * Serves a single frame of a named camera or grid to clients that give a password in the query
     * instead of a session. A trusted password is accepted only from trusted addresses. The
     * ordinary request password also needs HTTPS, low-security mode or loopback. The first
     * authorization of an address costs one second, later ones cost nothing, and every failure
     * waits ten seconds.
     */
    private boolean getCameraRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query)
    {
        int camera = -1;
        int grid = -1;
        int width = 0;
        int height = 0;
        CameraFrame frame;
        String host;
        boolean fail, sleep;
        String name = "";
        String requestpassword;
        String trustedpassword;
        String password;
        
        fail = true;	// initially unauthorized
        sleep = true;	// sleep if fail
        int sep;
        if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
        try
        {
            // Takes the text after "password=" up to the next '&': "password=abc&size=320x240"
            // gives "abc".
            int passwordpos = query.indexOf("password=");	// password
            if (passwordpos != -1)
            {
                sep = query.indexOf('&', passwordpos);
                if (sep == -1) password = query.substring(passwordpos+9);
                else password = query.substring(passwordpos+9, sep);
            }
            else password = null;
            name = filename.substring(filename.lastIndexOf('/')+1);
            // A last segment "grid2" selects grid 2, array index 1. A name that starts with grid
            // but has no number after it is looked up as a camera name.
            if (name.startsWith("grid"))
            {
                try {grid = Integer.parseInt(name.substring(4));}	// assume last characters contain a number
                catch (Exception e) {camera = Configuration.getCameraIndex(name);}
            }
            else camera = Configuration.getCameraIndex(name);
            if (camera >= 0)
            {
                requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
                trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
            }
            else if (grid >= 0)
            {
                requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
                trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
            }
            else
            {
                Thread.sleep(10000);	// sleep 10 seconds and fail
                return false;
            }
            
            host = addr.getHostAddress();
            // An empty trusted password never matches, so leaving it unset turns that route off.
            if (trustedpassword.length() == 0 || !trustedpassword.equals(password))	// no trusted password
            {
                if (!secureConnection && !Configuration.HTTPServerLowSecurityEnabled && !addr.isLoopbackAddress())	// check for secure
                {
                    Thread.sleep(10000);	// sleep 10 seconds and fail
                    return false;
                }
                // The address set is shared by all workers, so each check-and-update on it runs
                // under its lock.
                synchronized(cameraRemoteRequestAuthorizedAddressSet)
                {
                    // A wrong or missing request password, or none configured, removes the address
                    // from the set and leaves fail true.
                    if (requestpassword.length() == 0 || !requestpassword.equals(password)) cameraRemoteRequestAuthorizedAddressSet.remove(host);
                    else if (cameraRemoteRequestAuthorizedAddressSet.contains(host))
                    {
                        fail = false;	// authorized
                        sleep = false;	// do not sleep
                    }
                    else
                    {
                        cameraRemoteRequestAuthorizedAddressSet.add(host);
                        fail = false;	// authorized
                        sleep = true;	// sleep 1 second
                    }
                }
            }
            else
            {
                // A matching trusted password still requires a trusted client address, but not
                // HTTPS.
                if (!Access.isTrustedIP(addr))
                {
                    Thread.sleep(10000);	// sleep 10 seconds and fail
                    return false;
                }
                synchronized(cameraRemoteRequestAuthorizedAddressSet)
                {
                    if (cameraRemoteRequestAuthorizedAddressSet.contains(host))
                    {
                        fail = false;	// authorized
                        sleep = false;	// do not sleep
                    }
                    else
                    {
                        cameraRemoteRequestAuthorizedAddressSet.add(host);
                        fail = false;	// authorized
                        sleep = true;	// sleep 1 second
                    }
                }
            }
            // fail is still true only when the request-password branch rejected the client.
            if (fail)
            {
                Thread.sleep(10000);	// sleep 10 seconds and fail
                return false;
            }
            if (sleep)
            {
                Thread.sleep(1000);
            }
            
            try
            {
                // Optional "size=WxH", with the x case-insensitive. A malformed value falls back
                // to width and height 0.
                int sizepos = query.indexOf("size=");	// size
                if (sizepos != -1)
                {
                    sep = query.indexOf('&', sizepos);
                    String size;
                    if (sep == -1) size = query.substring(sizepos+5).toLowerCase();
                    else size = query.substring(sizepos+5, sep).toLowerCase();
                    width = Integer.parseInt(size.substring(0, size.indexOf('x')));
                    height = Integer.parseInt(size.substring(size.indexOf('x')+1));
                }
            }
            catch (Exception e2)
            {
                width = 0;
                height = 0;
            }
            
            if (camera >= 0) frame = SystemState.cameraGet(camera, width, height);
            else frame = SystemState.cameraGridGet(grid - 1, width, height);
            
            if (frame == null)
            {
                
                StringBuffer so = new StringBuffer();
                
                so.append("<HTML>\r\n");
                so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
                so.append("</HEAD>\r\n");
                so.append("<BODY>");
                so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
                so.append("</BODY></HTML>\r\n");
                out.write(version); out.write(" 404 File Not Found\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                out.write("Content-length: " + so.length() + "\r\n");
                out.write("Content-type: text/html\r\n\r\n");
                if (!head) out.write(so.toString());
                out.flush();
            }
            else
            {
                out.write(version); out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                out.write("Content-length: " + frame.data.length + "\r\n");
                out.write("Content-type: " + frame.mimetype + "\r\n");
                out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                out.flush();
                if (!head)
                {
                    raw.write(frame.data);
                    raw.flush();
                }
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure while parsing or sending costs ten seconds before the connection closes.
            try {Thread.sleep(10000);} catch (Exception e3) {}	// sleep 10 seconds
        }
        return false;
    }
    
    /**
     * Streaming version of getCameraRemoteRequest. It uses the same password rules but no
     * remembered address set, takes an optional "period=" in milliseconds bounded below by the
     * camera refresh interval, and sends frames until the source returns none or the client
     * disconnects.
     */
    private boolean getCameraStreamRemoteRequest(boolean secureConnection, OutputStream raw, Writer out, InetAddress addr, String version, boolean head, String filename, String query)
    {
        int camera = -1;
        int grid = -1;
        int width = 0;
        int height = 0;
        CameraFrame frame;
        String name = "";
        int frameperiod;
        String requestpassword;
        String trustedpassword;
        String password;
        
        frameperiod = Configuration.CamerasRefreshMillis;
        int sep;
        if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
        try
        {
            int passwordpos = query.indexOf("password=");	// password
            if (passwordpos != -1)
            {
                sep = query.indexOf('&', passwordpos);
                if (sep == -1) password = query.substring(passwordpos+9);
                else password = query.substring(passwordpos+9, sep);
            }
            else password = null;
            name = filename.substring(filename.lastIndexOf('/')+1);
            if (name.startsWith("grid"))
            {
                try {grid = Integer.parseInt(name.substring(4));}	// assume last characters contain a number
                catch (Exception e) {camera = Configuration.getCameraIndex(name);}
            }
            else camera = Configuration.getCameraIndex(name);
            if (camera >= 0)
            {
                requestpassword = Configuration.CamerasRemoteRequestPassword.elementAt(camera);
                trustedpassword = Configuration.CamerasTrustedRequestPassword.elementAt(camera);
            }
            else if (grid >= 0)
            {
                requestpassword = Configuration.CameraGridRemoteRequestPassword[grid - 1];
                trustedpassword = Configuration.CameraGridTrustedRequestPassword[grid - 1];
            }
            else
            {
                Thread.sleep(10000);	// sleep 10 seconds and fail
                return false;
            }
            
            if (trustedpassword.length() == 0 || !trustedpassword.equals(password))	// no trusted password
            {
                if (!secureConnection && !Configuration.HTTPServerLowSecurityEnabled && !addr.isLoopbackAddress())	// check for secure
                {
                    Thread.sleep(10000);	// sleep 10 seconds and fail
                    return false;
                }
                
                if (requestpassword.length() == 0 || !requestpassword.equals(password))
                {
                    Thread.sleep(10000);	// sleep 10 seconds and fail
                    return false;
                }
                // A valid request password waits one second before streaming starts, and a trusted
                // one waits 100 ms.
                Thread.sleep(1000);
            }
            else
            {
                if (!Access.isTrustedIP(addr))
                {
                    Thread.sleep(10000);	// sleep 10 seconds and fail
                    return false;
                }
                Thread.sleep(100);
            }
            
            try
            {
                int sizepos = query.indexOf("size=");	// size
                if (sizepos != -1)
                {
                    sep = query.indexOf('&', sizepos);
                    String size;
                    if (sep == -1) size = query.substring(sizepos+5).toLowerCase();
                    else size = query.substring(sizepos+5, sep).toLowerCase();
                    width = Integer.parseInt(size.substring(0, size.indexOf('x')));
                    height = Integer.parseInt(size.substring(size.indexOf('x')+1));
                }
            }
            catch (Exception e2)
            {
                width = 0;
                height = 0;
            }
            
            try
            {
                int periodpos = query.indexOf("period=");    // period
                sep = query.indexOf('&', periodpos);
                String period;
                if (sep == -1) period = query.substring(periodpos+7);
                else period = query.substring(periodpos+7, sep);
                frameperiod = Integer.parseInt(period);
                if (frameperiod < Configuration.CamerasRefreshMillis) frameperiod = Configuration.CamerasRefreshMillis;
            }
            catch (Exception e2)
            {
                frameperiod = Configuration.CamerasRefreshMillis;
            }
            
            if (camera >= 0) frame = SystemState.cameraGet(camera, width, height);
            else frame = SystemState.cameraGridGet(grid - 1, width, height);
            
            if (frame != null)
            {
                long frametimestamp, t;
                frametimestamp = System.currentTimeMillis();		// current time
                
                out.write(version); out.write(" 200 OK\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                out.write("Connection: close\r\n");
                out.write("Content-type: multipart/x-mixed-replace; boundary=hsycoserverboundary\r\n\r\n");
                while (frame != null)
                {
                    out.write("\r\n--hsycoserverboundary\r\n");
                    out.write("Content-length: " + (frame.data.length) + "\r\n");
                    out.write("Content-type: " + frame.mimetype + "\r\n\r\n");
                    out.flush();
                    raw.write(frame.data);
                    raw.flush();
                    t = System.currentTimeMillis();
                    if (t < frametimestamp+frameperiod)
                    {
                        Thread.sleep(frametimestamp+frameperiod-t);	// millis
                        frametimestamp += frameperiod;	// millis
                    }
                    else frametimestamp = t;
                    if (camera >= 0) frame = SystemState.cameraGet(camera, width, height);
                    else frame = SystemState.cameraGridGet(grid - 1, width, height);
                }
                return true;
            }
            else
            {
                StringBuffer so = new StringBuffer();
                so.append("<HTML>\r\n");
                so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
                so.append("</HEAD>\r\n");
                so.append("<BODY>");
                so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
                so.append("</BODY></HTML>\r\n");
                out.write(version); out.write(" 404 File Not Found\r\n");
                out.write("Date: " + dateFormat.format(new java.util.Date()) + "\r\n");
                out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
                out.write("Content-length: " + so.length() + "\r\n");
                out.write("Content-type: text/html\r\n\r\n");
                if (!head) out.write(so.toString());
                out.flush();
                return true;
            }
        }
        catch (Exception e)
        {
            try {Thread.sleep(10000);} catch (Exception e3) {}	// sleep 10 seconds
        }
        return false;
    }
    
    /**
     * Triggers motion recording for the camera named by "camera=<name>", with an optional
     * "zone=<name>", and answers OK whatever the outcome. An unknown camera is only logged.
     */
    private boolean setCameraRecordingTrigger(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
    {
        int camera;
        String cameraName, zoneName;
        
        cameraName = zoneName = null;
        try
        {
            int cli = query.indexOf("camera=");
            if (cli >= 0)
            {
                // The camera name ends at the first ';', or if there is none at ':', or else at
                // '&': "camera=door;zone=porch" gives camera "door" and zone "porch".
                int cri = query.indexOf(';', cli+7);	// ';'
                if (cri == -1)
                {
                    cri = query.indexOf(':', cli+7);	// ':'
                    if (cri == -1) cri = query.indexOf('&', cli+7); // '&'
                }
                if (cri == -1) cameraName = query.substring(cli+7);
                else cameraName = query.substring(cli+7, cri);
                camera = Configuration.getCameraIndex(cameraName);
                int zli = query.indexOf("zone=");
                if (zli >= 0)
                {
                    int zri = query.indexOf(';', zli+5);
                    if (zri == -1) zoneName = query.substring(zli+5);
                    else zoneName = query.substring(zli+5, zri);
                }
            }
            else
            {
                camera = -1;
                cameraName = "";
            }
        }
        catch (Exception e) {camera = -1; cameraName = "";}
        
        // Uses the configured motion trigger duration, with the given text as the label of the
        // trigger's source.
        if (camera >= 0) SystemState.cameraRecTrigger(cameraName, zoneName, camera, "HTTP Motion Notification", Configuration.CamerasRecordingMotionTriggerSeconds, false);
        else
        {
            raldabex.errorLog("HTTP Server - setCameraRecordingTrigger - camera name error: [" + query + "]");
        }
        
        try
        {
            out.write(version); out.write(" 200 OK\r\n");
            out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
            out.write("Content-length: 2\r\n");
            out.write("Content-type: text/plain\r\n\r\n");
            if (!head) out.write("OK");
            out.flush();
            return true;
        }
        catch (Exception e) {return false;}
    }

	/**
	 * Lexical containment test for skin files. It resolves relative against the absolute,
	 * normalised root and requires the normalised result to stay under it. An absolute relative
	 * argument replaces the root and passes only if it lies inside it.
	 */
	private static boolean withinRoot(File root, String relative) {
		try {
			Path base = (root == null ? new File("") : root).toPath().toAbsolutePath().normalize();
			return base.resolve(relative).normalize().startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}
    
	/**
	 * Returns the user list as JSON from Access for the key cookie. It is compressed when the
	 * client accepts gzip and the text exceeds 500 characters.
	 */
	private boolean getUsers(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String json = "";
		int sep;
		
		// remove file extension, if it exists
		if ((sep = query.indexOf('.')) > 0)
			query = query.substring(0, sep);

		try {
			// catch invalid or expired connections
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
				return false;

			// only allow connections using HTTP protocol
			if (!version.startsWith("HTTP")) return false;
			// get user data
			json = Access.getUsers(getCookie(cookieheader,"key"));
        	
			// build the header - user data bundled in JSON format
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			// check if browser accepts gzip and data is greater than 500 bytes
			if (gzip && json.length() > 500) {
				
				// setup a stream for compressing output
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);				
				// add data to compress object
				byte[] theData = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();
				// fetch compressed results
				theData = baos.toByteArray();
				
				out.write("Content-length: " + theData.length + "\r\n");
				out.write("Content-Encoding: gzip\r\n");
	            out.write("Content-type: text/plain\r\n");
	            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				out.flush();

				// only pass data along if its a GET request
				if (!head) {
					raw.write(theData);
					raw.flush();
				}

			} else {
				// no compression, send json file uncompressed
				
				out.write("Content-length: " + json.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
	            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
				// only pass data along if its a GET request
				if (!head )
					out.write(json);
				out.flush();
			}
			return true;
		} catch (Exception e) {
			// ignore all errors
		}
		return false;
	}	
	
	/**
	 * Returns the network settings as JSON only when network configuration is unlocked, the key
	 * belongs to an administrator, and the configuration files could be read. Otherwise the body
	 * is the text null.
	 */
	private boolean getNetwork(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip) {
		String json = "";

		try {
			// catch invalid or expired connections
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
				return false;

			// only allow connections using HTTP protocol
			if (!version.startsWith("HTTP")) return false;

			String key = getCookie(cookieheader, "key");
			// network info is only sent when the network configuration is not locked
			if (!Configuration.WebAdminNetworkConfigurationLocked) {
				if (Access.checkAdmin(key)) {
					NetworkConfiguration net = new NetworkConfiguration();
					// send network information if config can be parsed
					if (net.readNetworkConfigurationFiles()) {
			        	
				        json = net.getJSON();
	
				    } else json = "null";
				}  else json = "null";
			}  else json = "null";
			
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: " + json.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			// only pass data along if its a GET request
			if (!head)
				out.write(json);
			out.flush();
			return true;
		} catch (Exception e) {
			// ignore errors
		}
		return false;
	}
	
	/*
	 * Process system admin commands
	 */ 
	private boolean saveAdmin(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		// Runs an administration command given as a URL-decoded, colon-separated list. Any session
		// may change its own PUK. Administrators may also delete, update or create users, change
		// the system password, and stage a new network configuration. The answer text is Access's
		// result or ack, error, noself or null, and a network change is applied only after that
		// answer has been flushed.
		String ret;
		NetworkConfiguration net = null;
		int sep;
		
		// remove file extension if any exists
		if ((sep = query.lastIndexOf('.')) > 0)
			query = query.substring(0, sep);

		try {
			// catch invalid or expired connections - all system admin commands 
			// require the admin activity level
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
				return false;

			String key = getCookie(cookieheader, "key");

			// decode URI information
			String action = URLDecoder.decode(query, "UTF-8");
			// split the URI into sub-commands
			String[] sa = action.split(":");
			// puk with two arguments acts on the caller's own user id, so it needs no
			// administrator check.
			if (sa[0].equals("puk") && sa.length == 3) {
				String uid = Access.getUserId(key);
				// security alert message
		        ret = Access.modifyUserPuk(uid, sa[1], sa[2]);
		        raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + uid + "] " + " PUK SELF MODIFIED [" + ret + "]");
		        
			} else if (Access.checkAdmin(key)) {
				// command handling from here on requires administrative access
				
				if (sa.length > 1) {
					// Administrators cannot delete or update their own account; the answer is then
					// "noself".
					if (sa[0].equals("delete") && sa.length == 2) {
						String uid = Access.getUserId(key);
						// current user cannot delete themselves
						if (sa[1].equals(uid)) ret = "noself";
						else {
							ret = Access.deleteUser(sa[1]);
		
					        raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " DELETE [" + ret + "]");
						}
		
					} else if (sa[0].equals("update") && sa.length == 9) {
						String uid = Access.getUserId(key);
						// current user cannot update themselves
						if (!sa[1].equals(uid)) {
							// Fields 6 to 8 are three page names, where the literal "null" stands
							// for none (an empty string).
							String[] pages = new String[3];
							for (int i = 0; i < 3; i++)
								pages[i] = (sa[6 + i].equals("null"))? "": sa[6 + i];
							// Arguments in the order passed: user id, flag from field 4, fields 2
							// and 3, flag from field 5, pages.
							ret = Access.updateUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
							raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " UPDATE [" + ret + "]");
						} else ret = "noself";
		
					} else if (sa[0].equals("new") && sa.length == 9) {
						String[] pages = new String[3];
						for (int i = 0; i < 3; i++)
							pages[i] = (sa[6 + i].equals("null"))? "": sa[6 + i];
						ret = Access.newUser(sa[1], Boolean.valueOf(sa[4]), sa[2], sa[3], Boolean.valueOf(sa[5]), pages);
						raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + sa[1] + "] " + " NEW [" + ret + "]");

					} else if (sa[0].equals("password") && sa.length == 2) {
						// The password must be 8 to 16 letters or digits; setSysPwd enforces this.
						if (setSysPwd(sa[1])) {
							ret = "ack";
							// security alert message
							raldabex.messageLog("SECURITY ALERT: WEB ADMIN - SYSTEM PASSWORD CHANGED");
						} else {
							ret = "error";
							// security alert message
							raldabex.messageLog("SECURITY ALERT: WEB ADMIN - SYSTEM PASSWORD CHANGE ERROR");
						}

					} else if (sa[0].equals("network") && sa.length == 9) {
						boolean success = false;
						net = new NetworkConfiguration();
						// overwrite network configuration
						if (net.readNetworkConfigurationFiles() && net.writeRollbackData()) {
							net.ip[0] = sa[1];
							net.mask[0] = sa[2];
							net.router[0] = sa[3];
							net.ip[1] = sa[4];
							net.mask[1] = sa[5];
							net.router[1] = sa[6];
							net.dns[0] = sa[7];
							net.dns[1] = sa[8];
							success = true;
						}
						if (success) {
							ret = "ack";
							// security alert message
							raldabex.messageLog("SECURITY ALERT: WEB ADMIN - RESTARTING NETWORK SERVICES");
						} else {
							net = null;
							ret = "error";
							// security alert message
							raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK CONFIGURATION CHANGE ERROR");
						}

					} else ret = "error";
				} else ret = "error";
				
			} else ret = "null";
		} catch (Exception e) { ret = "error"; }

		try {
			// only process HTTP protocol requests
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: " + ret.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
	            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret);
			out.flush();			

			// restart network services if configuration was changed
			if (net != null) {

				// stop network services, write the new configuration files, then start them again
				boolean serviceModel = net.probeNetworkServices();
				net.stopNetwork(serviceModel);
				if (net.writeNetworkFiles()) {
					net.startNetwork(serviceModel);
					// security alert message
					raldabex.messageLog("SECURITY ALERT: WEB ADMIN - NETWORK SERVICES RESTARTED");
				} else {
					// Services are started again even when the files could not be written, and the
					// failure is logged.
					net.startNetwork(serviceModel);
					// security alert message
					raldabex.errorLog("SECURITY ALERT: WEB ADMIN - CONFIGURATION UPDATE ERROR");
				}
			}
			return true;
		} catch (Exception e) { }
		return false;
	}	

	/**
	 * Asks the main loop to exit by setting SystemState.exitRequest for administrators and answers
	 * ack; others get error.
	 */
	private boolean raldabexKill(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String ret;
		int sep;
		
		if ((sep = query.indexOf('.')) > 0)
			query = query.substring(sep + 1);	
		
		try {
			// catch invalid or expired connections
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
				return false;

			String key = getCookie(cookieheader,"key");
			if (Access.checkAdmin(key)) {
				raldabex.messageLog("SECURITY ALERT: MANAGER - RALDABEX SERVER KILLED AND RESTARTED");
				SystemState.exitRequest = true;
				ret = "ack";
			} else ret = "error";
		} catch (Exception e) { ret = "error"; }

		try {
			// only process HTTP protocol requests
			if (version.startsWith("HTTP")) {
				out.write(version);
				out.write(" 200 OK\r\n");
				out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: " + ret.length() + "\r\n");
				out.write("Content-type: text/plain\r\n");
	            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			}
			out.write(ret);
			out.flush();
			return true;
		} catch (Exception e) { }
		return false;
	}	

	/**
	 * Renders a skin's code/style.css for administrators through util.fileParser, with every
	 * name=value pair of the query available as a property and the skin taken from the "skin"
	 * parameter. Non-administrators get "noaccess", and a missing or out-of-root file gets
	 * "error"; both close the connection.
	 */
	private boolean getStyleCss(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String ret;
		byte[] theData;
		Properties p = new Properties();
		
		try {
			// catch invalid or expired connections
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
				return false;

			// only allow connections using HTTP protocol
			if (!version.startsWith("HTTP")) return false;
			
			String key = getCookie(cookieheader,"key");
			// only administrators have access
			if (Access.checkAdmin(key)) {
				int sep;
				
				// remove file extension if any exists
				if ((sep = query.indexOf('.')) > 0)
					query = query.substring(0, sep);
				
				// "skin=dark&accent=%23f00" yields properties skin=dark and accent=#f00. Pairs
				// without exactly one '=' are ignored.
				String[] querya = query.split("&");
				
				if (querya.length > 0) {
					String[] a;
					String name, value, skin = null;
					for (int i = 0; i < querya.length; i++) {
		                a = querya[i].split("=");
						if (a.length == 2) {
			                name = URLDecoder.decode(a[0], "UTF-8");
			                value = URLDecoder.decode(a[1], "UTF-8");
			                p.put(name, value);
			                if (name.equals("skin")) skin = value;
						}
					}
					// parse the skin's style sheet with the query parameters
					if (withinRoot(documentRootDirectory, skin + "/code/style.css"))
						theData = util.fileParser(new RaldabexFile(documentRootDirectory, skin + "/code/style.css"), skin, p);
					else theData = null;
				} else theData = null;

				if (theData != null) {
					
					// check if browser accepts gzip and data is greater than 500 bytes
					if (gzip && theData.length > 500) {
						
						// setup a stream for compressing output
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);				
						gzos.write(theData, 0, theData.length);
						gzos.close();
						// fetch compressed results
						theData = baos.toByteArray();
					} else gzip = false;
					
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: text/css\r\n");
		            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();

					// only pass data along if its a GET request
					if (!head) {
						raw.write(theData);
						raw.flush();
					}

					return true;
				} else {
					
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
		            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					
					out.flush();
					return false;
				}
	
			} else ret = "noaccess";
		} catch (Exception e) {
			return false;
		}

		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: " + ret.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write(ret);
			out.flush();			
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Sends an administrator a skin's code/dictionary.xml with XML comments removed and each empty
	 * CDATA section inside <objects> filled with the file named by the preceding object id. The
	 * file is scanned byte by byte by a small matcher over five fixed fragments, and bytes that
	 * belong to no fragment are copied straight to the output.
	 */
	private boolean getDictionary(OutputStream raw, Writer out, File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String ret;
		// xml fragments recognised while copying the dictionary
		String[] tagItems = {
			"<objects>",		// objects section start
			"<!--",				// xml comment flag - start
			"-->",				// xml comment flag - end
			"<obj id=\"",		// object id start
			"<![CDATA[]]>",		// cdata flag
		};
		// tagMatch[x] records whether fragment x has matched every character of the current
		// partial match. tagIndex is the position being compared in all fragments at once.
		boolean[] tagMatch = new boolean[tagItems.length];
		int tagIndex = 0;
		// Set when at least one fragment matched this byte without completing, so tagIndex
		// advances once after all fragments have been checked.
		boolean indexIncrementFlag = false;
		boolean objectsFlag = false;
		boolean commentFlag = false;
		boolean matchingFlag;
		String objId = null;
		// True while copying the characters of an object id, between <obj id=" and the closing
		// quote.
		boolean objFlag = false;
		StringBuffer dataBuffer = new StringBuffer();
		// Holds the characters of a fragment that is only partly matched, so they can be copied to
		// the output if the match fails.
		StringBuffer tagBuffer = new StringBuffer();
		byte[] theData;
		byte[] hscData;

		
		try {
			// catch invalid or expired connections
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
				return false;

			// only allow connections using HTTP protocol
			if (!version.startsWith("HTTP")) return false;
			
			String key = getCookie(cookieheader,"key");
			// only administrators have access
			if (Access.checkAdmin(key)) {
				int sep;
				
				// remove file extension if any exists
				if ((sep = query.indexOf('.')) > 0)
					query = query.substring(0, sep);
				
				// read the dictionary file
				if (withinRoot(documentRootDirectory, query + "/code/dictionary.xml")) {
					theData = new RaldabexFile(documentRootDirectory, query + "/code/dictionary.xml").getBytes();
				} else theData = null;
				if (theData != null) {
					for (int i = 0; i < theData.length; i++) {
						byte b = theData[i];

						// check for ID token
						if (!objFlag) {

							// match xml tags against a fragment contained within the tag array
							matchingFlag = false;
							// A fragment drops out when it already failed earlier in this match,
							// is shorter than the current position, or differs at it. At tagIndex
							// 0 every fragment is tried, so a match can start on any byte that
							// begins one of them.
							for (int x = 0; x < tagItems.length; x++) {
								// check against tagItems pointed to by tagIndex value
								if ((tagIndex != 0 && !tagMatch[x]) || tagItems[x].length() <= tagIndex || b != tagItems[x].charAt(tagIndex)) {
									// no match for this item, test against others
									tagMatch[x] = false;
								} else {
									matchingFlag = true;
									// Completing a fragment resets tagIndex. Inside a comment only
									// "-->" matters, and everything else is dropped.
									if (tagIndex == tagItems[x].length() - 1) {
										// end of tag search reached - a match has occurred - get tagIndex to
										// increment no more, clean out the buffer
										indexIncrementFlag = false;
										tagIndex = 0;
										if (commentFlag) {
											if (x == 2) commentFlag = false;
											break;
										}
										switch(x) {
											// <objects> opens the section in which empty CDATA
											// placeholders are filled.
											case 0:
												objectsFlag = true;
												tagBuffer.append((char)b);
												dataBuffer.append(tagBuffer);
												tagBuffer = new StringBuffer();
												break;
											// Comment text, from "<!--" to "-->" inclusive, is not
											// copied.
											case 1:
												commentFlag = true;
												tagBuffer = new StringBuffer();
												break;
											case 2:
												commentFlag = false;
												tagBuffer = new StringBuffer();
												break;
											// After <obj id=" the following characters up to the
											// quote are collected as the object id.
											case 3:
												objFlag = true;
												tagBuffer.append((char)b);
												dataBuffer.append(tagBuffer);
												tagBuffer = new StringBuffer();
												break;
											case 4:
												// Example: <obj id="lamp"> followed by <![CDATA[]]>
												// becomes a CDATA section holding the bytes of
												// <query>/lamp.hsc, or an empty one if that file is
												// missing or outside the root. Outside <objects> the
												// placeholder is copied unchanged.
												if (objectsFlag) {
													if (withinRoot(documentRootDirectory, query + "/" + objId + ".hsc")) {
														hscData = new RaldabexFile(documentRootDirectory, query + "/" + objId + ".hsc").getBytes();
													} else hscData = null;
													dataBuffer.append("<![CDATA[");
													if (hscData != null)
														for (int j = 0; j < hscData.length; j++)
															dataBuffer.append((char)hscData[j]);
													dataBuffer.append("]]>");
												} else {
													tagBuffer.append((char)b);
													dataBuffer.append(tagBuffer);
												}
												tagBuffer = new StringBuffer();
												break;
										} 
										break;
									} else {
										// matching tag incrementally found
										indexIncrementFlag = true;
										tagMatch[x] = true;
									}
								} 
							}
							// When the byte extends no fragment, the pending partial match and the
							// byte itself are copied, unless a comment is open.
							if (!matchingFlag) {
								// no matching tag found currently, reset
								tagIndex = 0;
								indexIncrementFlag = false;
								// process buffer if XML comment is not open
								if (!commentFlag) {
									if (tagBuffer.length() > 0) {
										dataBuffer.append(tagBuffer);
										tagBuffer = new StringBuffer();
									}
									// add this deliminating character to the data buffer
									dataBuffer.append((char)b);
								}
							}
							// check if index needs to be incremented in the case where a character is found matching the
							// tagIndex position. Increment once at end of check to ensure all tag's have been checked for
							// current index value
							if (indexIncrementFlag) {
								// Advanced once per byte, after every fragment has been compared
								// at the old position.
								tagIndex++;
								// add character to tagBuffer
								if (!commentFlag) tagBuffer.append((char)b);
							}
							
						} else {
							// check to see if terminator is found within the sequence
							if ((char)b == '"') {
								// the object id is complete
								objFlag = false;
								// The closing quote ends the id. The id and the quote are copied,
								// and matching resumes with the next byte.
								objId = tagBuffer.toString();
								// copy the object id to the output
								dataBuffer.append(tagBuffer);
								// place closing character to facilitate process to proceed
								dataBuffer.append((char)b);
								tagBuffer = new StringBuffer();
								continue;
							} else tagBuffer.append((char)b);
						}
					}
					// The chars were made from bytes by sign extension, and casting back keeps the
					// low eight bits, so every copied byte is reproduced unchanged.
					theData = new byte[dataBuffer.length()];
					for (int i = 0; i < theData.length; i++)
						theData[i] = (byte)dataBuffer.charAt(i);
				}

				if (theData != null) {
					
					// check if browser accepts gzip and data is greater than 500 bytes
					if (gzip && theData.length > 500) {
						
						// setup a stream for compressing output
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						GZIPOutputStream gzos = new GZIPOutputStream(baos);				
						gzos.write(theData, 0, theData.length);
						gzos.close();
						// fetch compressed results
						theData = baos.toByteArray();
					} else gzip = false;
					
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: " + theData.length + "\r\n");
					if (gzip) out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: text/xml\r\n");
		            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();

					// only pass data along if its a GET request
					if (!head) {
						raw.write(theData);
						raw.flush();
					}

					return true;
				} else {
					
					out.write(version);
					out.write(" 200 OK\r\n");
					out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
					out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
		            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					
					out.flush();
					return false;
				}
	
			} else ret = "noaccess";
		} catch (Exception e) {
			return false;
		}

		try {
			out.write(version);
			out.write(" 200 OK\r\n");
			out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: " + ret.length() + "\r\n");
			out.write("Content-type: text/plain\r\n");
            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
			out.write(ret);
			out.flush();			
		} catch (Exception e) {
			return false;
		}
		return false;
	}

   /**
    * Administrator file manager driven by a query "command[.ext]*arg1*arg2..." with URL-encoded
    * arguments. Commands: list (ls), open as text (o), download as file or zip (g), view a file
    * (gv), zip size (gs), delete (d, dr), make a directory (md), upload (u), upload progress (cu),
    * rename (r, ro), copy (cp, cpo), move (mv, mvo), duplicate (dup) and modification times (ts).
    * Results go out as text, as an attachment, or inline with a guessed type, and unknown commands
    * answer "error".
    */
   private boolean fileServer(OutputStream raw, Writer out, File documentRootDirectory,
                           InetAddress addr, boolean secure, String cookieheader, String version, 
                           int method, boolean head, boolean gzip, byte[] postStream, String query) {
      byte[] responseBytes=null;
      int downloadMode = 0;
      String charset = null;
      String downloadFileName = null;
      try {
         if (!authorizationCheck(out,addr,secure,cookieheader,version,head,0)) return false;
         String key = getCookie(cookieheader,"key");
     
         if (Access.checkAdmin(key)) {
            // query is "command[.suffix]*arg1*arg2...", arguments are URL encoded
            int x1 = query.indexOf('*');
            // "ls.json*www%2Fimg*2" gives command "ls", path "www/img" and depth 2. Without '*',
            // the whole query is the command.
            String command = (x1>0)?query.substring(0,x1):query,param;
            int sep;
            if ((sep=command.indexOf('.'))>0) command = command.substring(0,sep);
				  int x2;
            if (command.equals("ls")) {
               if ((x2=query.indexOf('*',x1+1))==-1) {
						      // With no argument at all, x1 is -1 and the listing path is empty.
						      param = (x1!=-1)?java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8"):"";
                  responseBytes = FileServer.ls(param,0).getBytes();
               } else {
						      param = java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8"); 
						      int depth = Integer.parseInt(query.substring(x2+1));
					         responseBytes = FileServer.ls(param,depth).getBytes();
					      }
            } else if (command.equals("o")) {
               if ((x2=query.indexOf('*',x1+1))==-1) {
						      param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");
			            responseBytes = FileServer.open(param,0).getBytes("UTF-8");
			            charset = "UTF-8";
   					} else {
						      param = java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8"); int lines = Integer.parseInt(query.substring(x2+1)); 
   					      responseBytes = FileServer.open(param,lines).getBytes("UTF-8");
			            charset = "UTF-8";
			         }
            } else if (command.equals("g")) {
					   downloadMode = 1;
					   param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");
					   File f=new File(param);
					   // The download name is the file's own name, "backup.zip" for the working
					   // directory itself, or the directory name plus .zip.
					   if (f.isFile()) downloadFileName = new File(param).getName();
					   else if (f.getCanonicalPath().equals(new File(".").getCanonicalPath())) downloadFileName = "backup.zip";
					   else downloadFileName = new File(param).getName()+".zip";
					   responseBytes = FileServer.byteOpen(param);
						} else if (command.equals("gv")) {
						   downloadMode = 2;
					   param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");
					   File f=new File(param);
					   if (f.isFile()) {
					      downloadFileName = new File(param).getName();
					      responseBytes = FileServer.byteOpen(param);
						   }    
						} else if (command.equals("gs")) {
					   param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");
					   responseBytes = Long.toString(FileServer.zipSize(new File(param),null)).getBytes();
    				} else if (command.equals("d")) {
					   param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");	   
    				   String pa[] = param.split("[*]");
                   // Paths are decoded twice, first as the whole argument and then each
                   // '*'-separated name, so names arrive double-encoded.
                   if (pa.length>0) for (int i=0;i<pa.length;i++) pa[i] = java.net.URLDecoder.decode(pa[i],"UTF-8"); 
                   else responseBytes = "error".getBytes();
                   if (FileServer.delete(pa)) responseBytes = "ack".getBytes(); else responseBytes = "error".getBytes();   
				} else if (command.equals("dr")) {
			       param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");	   
						 String pa[] = param.split("[*]");
                   if (pa.length>0) for (int i=0;i<pa.length;i++) pa[i] = java.net.URLDecoder.decode(pa[i],"UTF-8");
                   else responseBytes = "error".getBytes();
                   if (FileServer.delete(pa,true)) responseBytes = "ack".getBytes(); else responseBytes = "error".getBytes();
				} else if (command.equals("md")) {
					   param = java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");	   
	               if (FileServer.mkdir(param)) responseBytes = "ack".getBytes(); else responseBytes = "error".getBytes(); 
	         } else if (command.equals("u")) {
				      // A GET upload carries path and content in the URL (u*path*data). A POST
				      // upload takes the path from the last field and the content from the body
				      // read by postStreamReader. The answer is the file's new modification time.
				      if (method==1) {
   					   x2 = query.indexOf('*',x1+1);
   					   param = java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8");
	                  String data = java.net.URLDecoder.decode(query.substring(x2+1),"UTF-8");
	                  if (FileServer.upload(param,data)!=(-1)) responseBytes = Long.toString(new File(param).lastModified()).getBytes(); else responseBytes = "error".getBytes();
					   } else {
						      x2 = query.lastIndexOf('*');
					      param = java.net.URLDecoder.decode(query.substring(x2+1),"UTF-8");
	                  if (FileServer.upload(param,postStream)!=(-1)) responseBytes = Long.toString(new File(param).lastModified()).getBytes(); else responseBytes = "error".getBytes();
     
					   }   
				} else if (command.equals("cu")) {
					   String transactionid;
					   boolean sizedata;
				      // The transaction id "<key>_<id>" matches the one run derives from an upload
				      // URL. An optional "s" argument adds the total size to the answer.
				      if ((x2=query.indexOf('*',x1+1))!=-1) {
						      transactionid = key+"_"+java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8");
							    sizedata = "s".equals(java.net.URLDecoder.decode(query.substring(x2+1),"UTF-8"));
						} else {
						      transactionid = key+"_"+java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");
							    sizedata = false;
						}
				      synchronized (uploadTableProgress) {
					      if (uploadTableProgress.containsKey(transactionid)) {
					         // Rounded percentage: 250000 of 1000000 bytes gives 25, and with s
					         // the answer is "25 1000000".
					         long progress = Math.round(100*uploadTableProgress.get(transactionid).doubleValue()/
					                                        uploadTableSize.get(transactionid).doubleValue());
					         if (sizedata) responseBytes = (progress + " " + uploadTableSize.get(transactionid)).getBytes();
					         else responseBytes = Long.toString(progress).getBytes();
					      } else responseBytes = "error".getBytes();
					   }
				} else if (command.equals("r")) {
			       if ((x2=query.indexOf('*',x1+1))!=-1) {                    
				         String fromname = java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8");
				         String toname = java.net.URLDecoder.decode(query.substring(x2+1),"UTF-8");
				         // r refuses to overwrite an existing target and answers "error:exists";
				         // ro leaves that decision to FileServer.rename.
				         if (new File(toname).exists()) {
					          responseBytes = "error:exists".getBytes();
					      } else if (FileServer.rename(fromname,toname)) responseBytes = "ack".getBytes(); else responseBytes = "error".getBytes();
				    } else responseBytes = "error".getBytes();      
				} else if (command.equals("ro")) {
				       if ((x2=query.indexOf('*',x1+1))!=-1) {
				         String fromname = java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8");
				         String toname = java.net.URLDecoder.decode(query.substring(x2+1),"UTF-8");
				         if (FileServer.rename(fromname,toname)) responseBytes = "ack".getBytes(); else responseBytes = "error".getBytes();
				      } else responseBytes = "error".getBytes();
				} else if (command.equals("cp") || command.equals("cpo")) {
      				// cp and mv take one or more sources followed by the destination as the last
      				// field. The o variants pass true as the third argument.
      				String qa[] = query.split("[*]");
					   if (qa.length>2) {
					      String fromname[] = new String[qa.length-2]; String toname = java.net.URLDecoder.decode(qa[qa.length-1],"UTF-8");
      				   for (int i=0;i<fromname.length;i++) fromname[i] = java.net.URLDecoder.decode(qa[i+1],"UTF-8"); 
      				   switch (FileServer.copy(fromname,toname,command.equals("cpo"))) { 
      				      case 0: responseBytes = "error".getBytes(); break;
      				      case -1: responseBytes = "error:exists".getBytes(); break;
      				      case -2: responseBytes = "error:same".getBytes(); break;
      				      case -3: responseBytes = "error:size".getBytes(); break;
                      default: responseBytes = "ack".getBytes();
                   }   
                } else responseBytes = "error".getBytes();
                      				      
				} else if (command.equals("mv") || command.equals("mvo")) {
					   String qa[] = query.split("[*]");
					   if (qa.length>2) {
					      String fromname[] = new String[qa.length-2]; String toname = java.net.URLDecoder.decode(qa[qa.length-1],"UTF-8");
					      for (int i=0;i<fromname.length;i++) fromname[i] = java.net.URLDecoder.decode(qa[i+1],"UTF-8");
					      switch (FileServer.move(fromname,toname,command.equals("mvo"))) { 
					          case 0: responseBytes = "error".getBytes(); break;
					          case -1: responseBytes = "error:exists".getBytes(); break;
	                      case -2: responseBytes = "error:same".getBytes(); break;
	                      default: responseBytes = "ack".getBytes();
	                   }  
	               } else responseBytes = "error".getBytes();
				} else if (command.equals("dup")) {
				      String qa[] = query.split("[*]");
					   if (qa.length==3) {
					      String frompathname = java.net.URLDecoder.decode(qa[1],"UTF-8"); String toname = java.net.URLDecoder.decode(qa[2],"UTF-8");
					      switch (FileServer.duplicate(frompathname,toname)) { 
					          case 0: responseBytes = "error".getBytes(); break;
					          case -1: responseBytes = "error:exists".getBytes(); break;
	                      case -2: responseBytes = "error:same".getBytes(); break;
	                      case -3: responseBytes = "error:size".getBytes(); break;
	                      default: responseBytes = "ack".getBytes();
	                   }  
	               } else responseBytes = "error".getBytes();		
				} else if (command.equals("ts")) {
				         // ts takes path*timestamp pairs, e.g. "a*100*b*200". A single path is
				         // queried with timestamp -1.
				         String qa[] = query.substring(x1+1).split("[*]+");
				         String path[];
				         long timestamp[];
						   if (qa.length!=1) {
						      path = new String[qa.length/2];
						      timestamp = new long[qa.length/2];
					         for (int i=0;i<path.length;i++) { path[i] = java.net.URLDecoder.decode(qa[i*2],"UTF-8"); timestamp[i] = Long.parseLong(qa[i*2+1]); }
						   } else {
					         path = new String[1]; path[0] = java.net.URLDecoder.decode(qa[0],"UTF-8");
					         timestamp = new long[1]; timestamp[0] = -1;
					      }
					      String r = FileServer.modified(path,timestamp);
					      if (r!=null) responseBytes = r.getBytes(); else responseBytes = "error".getBytes();
				} 

            // Also reached when gv names something that is not a regular file.
            if (responseBytes==null) {
               out.write(version);
               out.write(" 200 OK\r\n");
               out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
               out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
               out.write("Content-length: 5\r\n");
               out.write("Content-type: text/plain\r\n");
               out.write("Cache-Control: no-store, no-cache\r\n\r\n");
               out.write("error");
               out.flush();
               return false;
            }        
                       
            // Any result over 500 bytes is compressed when the client accepts gzip, binary
            // downloads included.
            if (gzip && responseBytes.length>500) {
	           ByteArrayOutputStream baos = new ByteArrayOutputStream();
               GZIPOutputStream gzos = new GZIPOutputStream(baos);
		       gzos.write(responseBytes,0,responseBytes.length);
               gzos.close();
               responseBytes = baos.toByteArray();
			} else gzip = false;
             
            out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
            out.write("Content-length: "+responseBytes.length+"\r\n");
            if (gzip) out.write("Content-Encoding: gzip\r\n");
            switch (downloadMode) {
               case 1: 
                  out.write("Content-disposition: attachment; filename=" + downloadFileName+"\r\n");
                  out.write("Content-type: application/octet-stream\r\n");
		   			     out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                  out.flush();
                  if (!head) { raw.write(responseBytes); raw.flush(); }
                  return true;
               case 2: 
                  out.write("Content-type: " + util.guessContentTypeFromName(downloadFileName) +"\r\n");
                  out.write("Cache-Control: no-store, no-cache\r\n\r\n");
                  out.flush();
                  if (!head) { raw.write(responseBytes); raw.flush(); }
                  return true;
               default: 
                  // The plain-text type carries a charset only for the o command, whose bytes were
                  // encoded as UTF-8.
                  out.write("Content-type: text/plain");
				      if (charset!=null) { out.write("; charset="); out.write(charset); }
		   			  out.write("\r\nCache-Control: no-store, no-cache\r\n\r\n");
                  out.flush();
                  if (!head) { raw.write(responseBytes); raw.flush(); }
                 return true;
            }
         }
         out.write(version);
         out.write(" 200 OK\r\n");
         out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
         out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
         out.write("Content-length: 8\r\n");
         out.write("Content-type: text/plain\r\n");
         out.write("Cache-Control: no-store, no-cache\r\n\r\n");
         out.write("noaccess");
         out.flush();
         return false;
      } catch (Exception e) { return false; }
   }
   

   /**
    * Returns the state JSON for a page or client after an Access check at activity level 1. The
    * query "ts" or "ts.client.a.b.ext", with an optional scope field, selects changes since ts. A
    * value below -1 is passed as its positive counterpart with the last flag false. Rejected
    * clients get "authenticate", delayed ten seconds when Access returns -1, or five seconds when
    * ts is -1.
    */
   private boolean getState(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader,
                                String version, boolean head, boolean gzip, String query) {
      String json = "";
      String clientid=null,page=null,scope=null;
      long ts;
      
      // Splitting on '.': "1234.c7.home.main.json" gives ts 1234, client c7 and page "home/main".
      // With six fields the fifth is the scope.
      String qa[] = query.split("[\\.]");
        switch (qa.length) {
           // case 6 takes the scope and then falls through into case 5.
           case 6: scope = qa[4];
           case 5: {
              clientid = qa[1];                    
              try { page = URLDecoder.decode(qa[2],"UTF-8")+"/"+URLDecoder.decode(qa[3],"UTF-8"); } catch (Exception e) {}
              break;
           }   
           case 1: ;
           case 2: break;
           default: return false;
        } 
      try { ts = Long.parseLong(qa[0]); } catch (Exception e) { ts=0; }
        
   try {
   		if (!version.startsWith("HTTP")) return false;
			String key = getCookie(cookieheader,"key");
			int check = Access.checkFilesRequest(key,null,addr,secure,1); 
			if (check==-5) {
			   if (ts<(-1)) json = SystemState.JSONStateGet(key,clientid,page,scope,-ts,addr,false); 
				else json = SystemState.JSONStateGet(key,clientid,page,scope,ts,addr,true); 
				// Every accepted state poll also calls NetworkConfiguration.deleteRollbackData.
				NetworkConfiguration.deleteRollbackData(); 
         	out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
            if (gzip && json.length()>500) {
	           ByteArrayOutputStream baos = new ByteArrayOutputStream();
               GZIPOutputStream gzos = new GZIPOutputStream(baos);
		       byte[] theData = json.getBytes();
		       gzos.write(theData,0,theData.length);
               gzos.close();
               theData = baos.toByteArray();
		       out.write("Content-length: "+theData.length+"\r\n");
	           out.write("Content-Encoding: gzip\r\n");
		       out.write("Content-type: text/plain\r\n");
		       out.write("Cache-Control: no-store, no-cache\r\n\r\n"); out.flush();
		       if (!head) { raw.write(theData); raw.flush(); }
			} else {
           out.write("Content-length: "+json.length()+"\r\n");
		       out.write("Content-type: text/plain\r\n");
		       out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		       if (!head) out.write(json);
		       out.flush();
			}
         	return true;
      	} else {
      	   // The answer is a complete response and keep-alive is kept, unlike authorizationCheck,
      	   // which closes the connection.
      	   if (check==(-1)) Thread.sleep(10000); else if (ts==(-1)) Thread.sleep(5000);
			out.write(version);
            out.write(" 200 OK\r\n");
            out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
            out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
            out.write("Content-length: 12\r\n");
		    out.write("Content-type: text/plain\r\n");
	        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		    if (!head) out.write("authenticate");
		    out.flush();
			return true;
      	}
      } catch (Exception e) {}
      
      return false;
   }


   /**
    * Sends all variables as JSON to administrators. Other sessions get "noaccess" and the
    * connection is closed.
    */
   private boolean getVars(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, 
	                                 String version, boolean head, boolean gzip) {
      String json = "";
   try {
      if (!version.startsWith("HTTP")) return false;
      if (!authorizationCheck(out,addr,secure,cookieheader,version,head,0)) return false;
      String key = getCookie(cookieheader,"key");
     
      if (Access.checkAdmin(key)) {
         json = SystemState.JSONVarsGet();
         out.write(version);
         out.write(" 200 OK\r\n");
         out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
         out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
         if (gzip && json.length()>500) {
			      ByteArrayOutputStream baos = new ByteArrayOutputStream();
               GZIPOutputStream gzos = new GZIPOutputStream(baos);
               byte[] theData = json.getBytes();
               gzos.write(theData,0,theData.length);
               gzos.close();
               theData = baos.toByteArray();
               out.write("Content-length: "+theData.length+"\r\n");
	           out.write("Content-Encoding: gzip\r\n");
               out.write("Content-type: text/plain\r\n");
	           out.write("Cache-Control: no-store, no-cache\r\n\r\n"); out.flush();
               if (!head) { raw.write(theData); raw.flush(); }
			} else {
               out.write("Content-length: "+json.length()+"\r\n");
	           out.write("Content-type: text/plain\r\n");
	           out.write("Cache-Control: no-store, no-cache\r\n\r\n");
               if (!head) out.write(json); 
               out.flush();
			}
         return true;
      }
      out.write(version);
      out.write(" 200 OK\r\n");
      out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      out.write("Content-length: 8\r\n");
      out.write("Content-type: text/plain\r\n");
      out.write("Cache-Control: no-store, no-cache\r\n\r\n");
      out.write("noaccess");
      out.flush();
      return false;
   } catch (Exception e) {}
   
      return false;
   }


 

    /**
     * Sends administrators the I/O states changed since the timestamp in the query, as JSON. A
     * non-numeric timestamp becomes 0.
     */
    private boolean getIO(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	long ts;
	int sep;
	String json="";

	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	try { ts = Long.parseLong(query); } catch (Exception e) {ts = 0; }
	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	/* Checking for administrative access */
	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
		return(false);

	if (Access.checkAdmin(getCookie(cookieheader, "key")))
	{
	    json = SystemState.JSONIOGet(ts);
	    // Date and content-type
	    out.write(version);
	    out.write(" 200 OK\r\n");
	    out.write("Date: ");
	    out.write(dateFormat.format(new Date()));
	    out.write("\r\n");
	    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
	    if (gzip && json.length() > 500)
	    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		byte[] theData = json.getBytes();
		gzos.write(theData, 0, theData.length);
		gzos.close();
		theData = baos.toByteArray();
		out.write("Content-length: " + theData.length + "\r\n");
		out.write("Content-Encoding: gzip\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.flush();
		if (!head)
		{
		    raw.write(theData);
		    raw.flush();
		}
		return(true);
	    }
	    else
	    {
		out.write("Content-length: " + json.length() + "\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		if (!head)
		    out.write(json);
		out.flush();
		return(true);
	    }
	}
	else // Not admin
	{
	    out.write(version);
	    out.write(" 200 OK\r\n");
	    out.write("Date: ");
	    out.write(dateFormat.format(new Date()));
	    out.write("\r\n");
	    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
	    out.write("Content-length: 8\r\n");
	    out.write("Content-type: text/plain\r\n");
	    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
	    out.write("noaccess");
	    out.flush();
	    return(false);
	}
	} catch (Exception e) {}

	return(false);
    }

    /**
     * Sends the topology JSON built by util.topoParser to any session that passes the gate, or
     * "error" when none is available.
     */
    private boolean getSystemtopo(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	String json="";

	try
	{
	    /* Checking for administrative access */
	    if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
		return(false);

	    // Building the JSON message
	    StringBuffer topobuffer = util.topoParser();
	    if (topobuffer != null)
	    {
		json = topobuffer.toString();
		out.write(version);
		out.write(" 200 OK\r\n");
		out.write("Date: ");
		out.write(dateFormat.format(new Date()));
		out.write("\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		if (gzip && json.length() > 500)
		{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    GZIPOutputStream gzos = new GZIPOutputStream(baos);
		    byte[] theData = json.getBytes();
		    gzos.write(theData, 0, theData.length);
		    gzos.close();
		    theData = baos.toByteArray();
		    out.write("Content-length: " + theData.length + "\r\n");
		    out.write("Content-Encoding: gzip\r\n");
		    out.write("Content-type: text/plain\r\n");
		    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		    out.flush();
		    if (!head)
		    {
			raw.write(theData);
			raw.flush();
		    }
		}
		else
		{
		    out.write("Content-length: " + json.length() + "\r\n");
		    out.write("Content-type: text/plain\r\n");
		    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		    if (!head)
		    out.write(json);
		    out.flush();
		}
	    }
	    else
	    {
		out.write(version);
		out.write(" 200 OK\r\n");
		out.write("Date: ");
		out.write(dateFormat.format(new Date()));
		out.write("\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: 5\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		if (!head)
		    out.write("error");
		out.flush();
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Sends the configuration JSON with its line breaks removed, since reading it line by line
     * drops the terminators.
     */
    private boolean getConfig(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	String json="";
	StringBuffer configbuffer = new StringBuffer();

	try
	{
	    /* Checking for administrative access */
	    if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
		return(false);

	    BufferedReader reader = new BufferedReader(new StringReader(SystemState.JSONConfigGet()));
	    String line;
	    while ((line = reader.readLine()) != null)
		configbuffer.append(line);

	    if (configbuffer != null)
	    {
		json = configbuffer.toString();
		out.write(version);
		out.write(" 200 OK\r\n");
		out.write("Date: ");
		out.write(dateFormat.format(new Date()));
		out.write("\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		if (gzip && json.length() > 500)
		{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    GZIPOutputStream gzos = new GZIPOutputStream(baos);
		    byte[] theData = json.getBytes();
		    gzos.write(theData, 0, theData.length);
		    gzos.close();
		    theData = baos.toByteArray();
		    out.write("Content-length: " + theData.length + "\r\n");
		    out.write("Content-Encoding: gzip\r\n");
		    out.write("Content-type: text/plain\r\n");
		    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		    out.flush();
		    if (!head)
		    {
			raw.write(theData);
			raw.flush();
		    }
		    return(true);
		}
		else
		{
		    out.write("Content-length: " + json.length() + "\r\n");
		    out.write("Content-type: text/plain\r\n");
		    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		    if (!head)
			out.write(json);
		    out.flush();
		}
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Audio queue JSON since a timestamp. A session that fails the level-1 check gets no response,
     * only a delay and a closed connection.
     */
    private boolean getAudioServerQueue(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	long ts;
	int sep;
	String json="";

	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	try { ts = Long.parseLong(query); } catch (Exception e) {ts = 0; }
	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for authorized access */
	    String key = getCookie(cookieheader, "key");
	    // Only the exact result -5 counts as authorized here; this check writes no "authenticate"
	    // answer.
	    if (Access.checkFilesRequest(key, null, addr, secure, 1) != -5)
	    {
		Thread.sleep((long) (Math.random() * 5000));
		return(false);
	    }

	    json = SystemState.JSONAudioServerWebQueueGet(ts);

	    // Date and content-type
	    out.write(version);
	    out.write(" 200 OK\r\n");
	    out.write("Date: ");
	    out.write(dateFormat.format(new Date()));
	    out.write("\r\n");
	    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
	    if (gzip && json.length() > 500)
	    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		byte[] theData = json.getBytes();
		gzos.write(theData, 0, theData.length);
		gzos.close();
		theData = baos.toByteArray();
		out.write("Content-length: " + theData.length + "\r\n");
		out.write("Content-Encoding: gzip\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.flush();
		if (!head)
		{
		    raw.write(theData);
		    raw.flush();
		}
	    }
	    else
	    {
		out.write("Content-length: " + json.length() + "\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		if (!head)
		    out.write(json);
		out.flush();
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Sends the temporary audio file __webaudio_<ts>.wav from the temp directory. A non-numeric ts
     * closes the connection at once. Gzip is applied only if the guessed type starts with text.
     */
    private boolean getAudioServerFile(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	long ts;
	int sep;
	String contentType;

	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	try { ts = Long.parseLong(query); } catch (Exception e) { return(false); }
	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for authorized access */
	    String key = getCookie(cookieheader, "key");
	    if (Access.checkFilesRequest(key, null, addr, secure, 1) != -5)
	    {
		Thread.sleep((long) (Math.random() * 5000));
		return(false);
	    }

	    contentType = util.guessContentTypeFromName(".wav");

	    RaldabexFile theFile = new RaldabexFile(raldabex.TMPDIR, "__webaudio_" + ts + ".wav");

	    byte[] theData = theFile.getBytes();
	    if (theData != null)
	    {
		if (gzip && theData.length > 500 && contentType.startsWith("text"))
		{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    GZIPOutputStream gzos = new GZIPOutputStream(baos);
		    gzos.write(theData, 0, theData.length);
		    gzos.close();
		    theData = baos.toByteArray();
		}
		else
		{
		    gzip = false;
		}

		if (version.startsWith("HTTP"))
		{
		    out.write(version);
		    out.write(" 200 OK\r\n");
		    out.write("Date: ");
		    out.write(dateFormat.format(new Date()));
		    out.write("\r\n");
		    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		    out.write("Content-length: " + theData.length + "\r\n");
		    if (gzip) out.write("Content-Encoding: gzip\r\n");
		    out.write("Content-type: " + contentType + "\r\n\r\n");
		    out.flush();
		}
		if (!head)
		{
		    raw.write(theData);
		    raw.flush();
		}
	    }
	    else
	    {
		StringBuffer so = new StringBuffer();
		so.append("<HTML>\r\n");
		so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
		so.append("</HEAD>\r\n");
		so.append("<BODY>");
		so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
		so.append("</BODY></HTML>\r\n");

		if (version.startsWith("HTTP"))
		{
		    out.write(version);
		    out.write(" 404 File Not Found\r\n");
		    out.write("Date: ");
		    out.write(dateFormat.format(new Date()));
		    out.write("\r\n");
		    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		    out.write("Content-length: " + so.length() + "\r\n");
		    out.write("Content-type: text/html\r\n\r\n");
		}
		out.write(so.toString());
		out.flush();
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Renders a graphic with Graphics.draw2D from "a*b*spec", where the first two fields are
     * integers and the third is URL-decoded, in the format taken from the URL. A null result gets
     * a 404.
     */
    private boolean drawGraphic(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, String format, String query
    )
    {
	String[] sa;
	byte[] theData;

	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for authorized access */
	    String key = getCookie(cookieheader, "key");
	    if (Access.checkFilesRequest(key, null, addr, secure, 1) != -5)
	    {
		Thread.sleep((long) (Math.random() * 5000));
		return(false);
	    }

	    sa = query.split("[*]");
	    theData = Graphics.draw2D(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), URLDecoder.decode(sa[2], "UTF-8"), format);
	    if (theData != null)
	    {
		if (version.startsWith("HTTP"))
		{
		    out.write(version);
		    out.write(" 200 OK\r\n");
		    out.write("Date: ");
		    out.write(dateFormat.format(new Date()));
		    out.write("\r\n");
		    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		    out.write("Content-length: " + theData.length + "\r\n");
		    out.write("Content-type: " + util.guessContentTypeFromName("." + format) + "\r\n\r\n");
		    out.flush();
		}
		if (!head)
		{
		    raw.write(theData);
		    raw.flush();
		}
	    }
	    else
	    {
		StringBuffer so = new StringBuffer();
		so.append("<HTML>\r\n");
		so.append("<HEAD><TITLE>File Not Found</TITLE>\r\n");
		so.append("</HEAD>\r\n");
		so.append("<BODY>");
		so.append("<H1>HTTP Error 404: File Not Found</H1>\r\n");
		so.append("</BODY></HTML>\r\n");

		if (version.startsWith("HTTP"))
		{
		    out.write(version);
		    out.write(" 404 File Not Found\r\n");
		    out.write("Date: ");
		    out.write(dateFormat.format(new Date()));
		    out.write("\r\n");
		    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		    out.write("Content-length: " + so.length() + "\r\n");
		    out.write("Content-type: text/html\r\n\r\n");
		}
		out.write(so.toString());
		out.flush();
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Returns the current local time text from SystemTime to sessions that pass the level-1 check.
     */
    private boolean getSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	String json="";

	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for authorized access */
	    String key = getCookie(cookieheader, "key");
	    if (Access.checkFilesRequest(key, null, addr, secure, 1) != -5)
	    {
		Thread.sleep((long) (Math.random() * 5000));
		return(false);
	    }
	    json = SystemTime.reqCurrentLocalTime();

	    // Date and content-type
	    out.write(version);
	    out.write(" 200 OK\r\n");
	    out.write("Date: ");
	    out.write(dateFormat.format(new Date()));
	    out.write("\r\n");
	    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
	    if (gzip && json.length() > 500)
	    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		byte[] theData = json.getBytes();
		gzos.write(theData, 0, theData.length);
		gzos.close();
		theData = baos.toByteArray();
		out.write("Content-length: " + theData.length + "\r\n");
		out.write("Content-Encoding: gzip\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.flush();
		if (!head)
		{
		    raw.write(theData);
		    raw.flush();
		}
	    }
	    else
	    {
		out.write("Content-length: " + json.length() + "\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		if (!head)
		    out.write(json);
		out.flush();
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Lets an administrator set the clock: "auto" calls SystemTime.execNtpdate, and "a*b*c*d*e"
     * passes five integers to SystemTime.execDate with 0 as the sixth. A change is logged as a
     * security alert, and the answer is ack or error.
     */
    private boolean setSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	boolean error = true;
	int sep;
	String[] sa;

	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	sa = query.split("[*]");

	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for administrative access */
	    if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
		return(false);

	    if (Access.checkAdmin(getCookie(cookieheader, "key")))
	    {
		if (query.equals("auto"))
		{
		    SystemTime.execNtpdate();
		    error = false;
		    raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: AUTO");
		}
		else if (sa.length == 5)
		{
		    if (SystemTime.execDate(Integer.parseInt(sa[0]), Integer.parseInt(sa[1]), Integer.parseInt(sa[2]), Integer.parseInt(sa[3]), Integer.parseInt(sa[4]), 0))
		    {
			error = false;
			raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: " + sa[0] + "/" + sa[1] + "/" + sa[2] + " " + sa[3] + ":" + sa[4]);
		    }
		}
		// Date and content-type
		out.write(version);
		out.write(" 200 OK\r\n");
		out.write("Date: ");
		out.write(dateFormat.format(new Date()));
		out.write("\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: " + (error ? 5 : 3) + "\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.write(error ? "error" : "ack");
		out.flush();
		return(true);
	    }
	    else // Not admin
	    {
		out.write(version);
		out.write(" 200 OK\r\n");
		out.write("Date: ");
		out.write(dateFormat.format(new Date()));
		out.write("\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: 8\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.write("noaccess");
		out.flush();
		return(false);
	    }
	}
	catch (Exception e) {}
	return(false);
    }

    /**
     * Remote-server read of I/O state for "a*ts*password". It requires HTTPS, the configured
     * remote password and, when an address list is set, a client address in it. The body is
     * encoded first, so Content-length counts UTF-8 bytes. Every failure waits ten seconds.
     */
    private boolean rioGet(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	String json="";
	String[] sa;

	try
	{
	    // The limit 3 keeps any '*' inside the password as part of the last field.
	    sa = query.trim().split("[*]", 3);
	    if (secure && sa.length == 3 && sa[2].equals(Configuration.RemoteServerPassword) &&
	    (Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))
	    )
	    {
		// The first field is parsed as a short and the second as a long, and they are passed in
		// the opposite order.
		json = SystemState.JSONRIOGet(Long.parseLong(sa[1]), Short.parseShort(sa[0]));
		// Date and content-type
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
		osw.write(json);
		osw.flush();
		out.write(version);
		out.write(" 200 OK\r\n");
		out.write("Date: ");
		out.write(dateFormat.format(new Date()));
		out.write("\r\n");
		out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
		out.write("Content-length: " + bos.size() + "\r\n");
		out.write("Content-type: text/plain; charset=UTF-8\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.flush();
		raw.write(bos.toByteArray());
		raw.flush();
		return(true);
	    }
	}
	catch (Exception e) {}

	try { Thread.sleep(10000); } catch (Exception e) {}
	return(false);
    }

		
	// Rio Remote Control Web Interface
	
	private boolean rioSet(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Remote-server write. "io*name*value*password" sets an I/O point whose name prefix passes
		// the configured filter, and "key*name*value*password" runs virtualRemote with command
		// name and value. It requires remote control enabled, HTTPS, the password and an allowed
		// address. An io write refused by the filter returns true with nothing written.
		try
		{
			String sa[] = query.trim().split("[*]", 4);
			if (Configuration.RemoteServerControl && secure && sa.length == 4 && sa[3].equals(Configuration.RemoteServerPassword) &&
				(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) 
			{
				if (sa[0].equals("io"))
				{
					String key = URLDecoder.decode(sa[1], "UTF-8");
					// "light.1" checks "light" against the filter. A name without '.' throws and
					// falls into the ten-second delay.
					if (Configuration.RemoteServerIOFilter == null || Configuration.RemoteServerIOFilter.contains(key.substring(0, key.indexOf('.'))))
					{
						String value = URLDecoder.decode(sa[2], "UTF-8");
						SystemState.ioSet(key, value);
						out.write(version); 
						out.write(" 200 OK\r\n");
						out.write("Date: "+dateFormat.format(new Date())+"\r\n");
						out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
						out.write("Content-length: 3\r\n");
						out.write("Content-type: text/plain\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n");
						out.write("\r\n");
						if (!head) out.write("ack");
						out.flush();
					}
				}
				else if (sa[0].equals("key")) 
					virtualRemote(out, addr, secure, null, version, head, sa[2]+"@"+sa[1], true);
				return true;
			}
		}
		catch (Exception e) {}
		try { Thread.sleep(10000); } catch (Exception e) {}
		return false;
	}

	// Download Self Signed Certificate
	
	private boolean getPem(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Offers the self-signed certificate as a raldabex.pem download to sessions that pass the
		// gate, or "error" when none exists.
		try
		{
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			String pem = X509Certificates.getSelfSignedPem();
			if (pem != null) 
			{
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-disposition: attachment; filename=raldabex.pem\r\n");
				out.write("Content-length: "+pem.length()+"\r\n");
				out.write("Content-type: application/x-pem-file\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				if (!head) out.write(pem);
				out.flush();
			}
			else
			{
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: 5\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				if (!head) out.write("error");
				out.flush();
			}
			return true;
		}
		catch (Exception e) {}
		return false;
	}
	
	// Get Log Lines
	
	private boolean getLog(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Sends administrators the last log lines as JSON from "lines*ts". A malformed query falls
		// back to 10 lines and ts 0.
		String json;
		int sep, lines;
		long ts;

		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try
		{
			sep = query.indexOf('*');
			lines = Integer.parseInt(query.substring(0, sep));
			ts = Long.parseLong(query.substring(sep+1));
		}
		catch (Exception e) { ts = 0; lines = 10; }
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			if (Access.checkAdmin(getCookie(cookieheader, "key")))
			{
				json = raldabex.xLogJSONGet(lines, ts);
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				if (gzip && json.length() > 500)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					byte theData[] = json.getBytes();
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
					out.write("Content-length: "+theData.length+"\r\n");
					out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n");
					out.write("\r\n");
					out.flush();
					if (!head) { raw.write(theData); raw.flush(); }
				}
				else
				{
					out.write("Content-length: "+json.length()+"\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n");
					out.write("\r\n");
					if (!head) out.write(json);
					out.flush();
				}
				return true;
			}
			out.write(version); 
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: 8\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n");
			out.write("\r\n");
			out.write("noaccess");
			out.flush();
		}
		catch (Exception e) { return false; }
		return false;
	}

	// Set Log Configuration
	
	private boolean setLog(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Turns verbose, events or user logging on ("1") or off for administrators, from
		// "type*mode". Changing verbose also clears quiet mode, and every change records the
		// request time.
		String type;
		boolean mode, error = false;
		int sep;

		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try
		{
			sep = query.indexOf('*');
			type = query.substring(0, sep);
			mode = query.substring(sep+1).equals("1");
		}
		catch (Exception e) { return false;	}
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			if (Access.checkAdmin(getCookie(cookieheader, "key")))
			{
				if (type.equalsIgnoreCase("verbose"))
				{
					Configuration.quietLog = false;
					Configuration.verboseLog = mode;
					Configuration.xLogRequestTime = System.currentTimeMillis();
					raldabex.messageLog("Log Viewer mode: verbose "+(mode?"enabled":"disabled"));
				}
				else if (type.equalsIgnoreCase("events"))
				{
					Configuration.eventsLog = mode;
					Configuration.xLogRequestTime = System.currentTimeMillis();
					raldabex.messageLog("Log Viewer mode: events "+(mode?"enabled":"disabled"));
				}
				else if (type.equalsIgnoreCase("user"))
				{
					Configuration.userLog = mode;
					Configuration.xLogRequestTime = System.currentTimeMillis();
					raldabex.messageLog("Log Viewer mode: user "+(mode?"enabled":"disabled"));
				}
				else
				{
					error = true;
				}
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				out.write("Content-length: "+(error?5:3)+"\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				out.write(error?"error":"ack");
				out.flush();
				return true;
			}
			out.write(version); 
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: 8\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n");
			out.write("\r\n");
			out.write("noaccess");
			out.flush();
		}
		catch (Exception e) { return false; }
		return false;
	}

	// Get Events and Errors
		
	private boolean getEventsErrors(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Sends administrators the event errors as JSON, filtered by the decoded query, or with
		// null when the URL had no '?'.
		String json;
		
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			if (Access.checkAdmin(getCookie(cookieheader, "key")))
			{
				json = events.eventsErrorsJSONGet(query == null?null:URLDecoder.decode(query, "UTF-8"));
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				if (gzip && json.length() > 500)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					byte theData[] = json.getBytes();
					gzos.write(theData, 0, theData.length);
					gzos.close();
					theData = baos.toByteArray();
					out.write("Content-length: "+theData.length+"\r\n");
					out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n");
					out.write("\r\n");
					out.flush();
					if (!head) { raw.write(theData); raw.flush(); }
				}
				else
				{
					out.write("Content-length: "+json.length()+"\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n");
					out.write("\r\n");
					if (!head) out.write(json);
					out.flush();
				}
				return true;
			}
			out.write(version); 
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: 8\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n");
			out.write("\r\n");
			out.write("noaccess");
			out.flush();
		}
		catch (Exception e) { return false; }
		return false;
	}

	// Get JSON Datalogger
		
	private boolean getDatalogger(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Sends the datalogger JSON selected by the raw query to any session passing the gate.
		String json = "";
		
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			json = DataLogger.JSONStateGet(query);
			out.write(version); 
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			if (gzip && json.length() > 500)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte theData[] = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();
				theData = baos.toByteArray();
				out.write("Content-length: "+theData.length+"\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				out.flush();
				if (!head) { raw.write(theData); raw.flush(); }
			}
			else
			{
				out.write("Content-length: "+json.length()+"\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				if (!head) out.write(json);
				out.flush();
			}
			return true;
		}
		catch (Exception e) { return false; }
	}

	// Get UserScheduler Calendar Contents (Timers Strings List)
	
	private boolean getSchedulerCalendar(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Sends the scheduler calendar since a timestamp to any session passing the gate. A
		// non-numeric timestamp becomes 0.
		String json = "";
		int sep;
		long ts;

		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try { ts = Long.parseLong(query); } catch (Exception e) { ts = 0; }
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			json = UserScheduler.read(ts);
			out.write(version); 
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			if (gzip && json.length() > 500)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);
				byte theData[] = json.getBytes();
				gzos.write(theData, 0, theData.length);
				gzos.close();
				theData = baos.toByteArray();
				out.write("Content-length: "+theData.length+"\r\n");
				out.write("Content-Encoding: gzip\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				out.flush();
				if (!head) { raw.write(theData); raw.flush(); }
			}
			else
			{
				out.write("Content-length: "+json.length()+"\r\n");
				out.write("Content-type: text/plain\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				if (!head) out.write(json);
				out.flush();
			}
			return true;
		}
		catch (Exception e) { return false; }
	}

	// Append UserScheduler Calendar Entry (timer string)
	
	private boolean setSchedulerCalendar(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		// Appends a calendar entry given as comma-separated fields. Fields 3 and 1 form the ACL
		// expression "<field 3>=<field 1>", and the answer is the text returned by
		// UserScheduler.write.
		String[] sa;
		String ret;
		int sep;

		// The suffix is cut only at a dot after the last comma: "a,b.x,c,d.json" gives
		// "a,b.x,c,d".
		if ((sep = query.indexOf('.', query.lastIndexOf(','))) > 0) query = query.substring(0, sep);
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			sa = query.split("[,]");
			if (!aclCheckAndResponse("timer", sa[3]+"="+sa[1], out, cookieheader, version, addr)) 
			{
				return true;
			}
			ret = UserScheduler.write(query);
			out.write(version); 
			out.write(" 200 OK\r\n");
			out.write("Date: "+dateFormat.format(new Date())+"\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
			out.write("Content-length: "+ret.length()+"\r\n");
			out.write("Content-type: text/plain\r\n");
			out.write("Cache-Control: no-store, no-cache\r\n");
			out.write("\r\n");
			if (!head) out.write(ret);
			out.flush();
			return true;
		}
		catch (Exception e) { return false; }
	}
	
	// Fox XT and Contatto Protocol Web Interface

	private boolean fxpXt(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query, int type)
	{
		// Relays a base64 message to a Domino (type 0) or Contatto (type 1) object registered
		// under "servername:password", over HTTPS only. The query is "password&servername&data",
		// and the reply is sent as URL-safe base64. An unknown server or password waits ten
		// seconds and closes; a known one with no reply gets a 503 after ten seconds.
		String[] sa;
		String servername, password;
		byte[] data, response=null;
		boolean authenticated = false;
		Domino server;
		Contatto contatto;

		try
		{
			// Fox XT or Contatto (over FXP)
			if (secure)
			{
				sa = query.trim().split("[&]", 3);
				if (sa.length == 3)
				{
					password = URLDecoder.decode(sa[0], "UTF-8");
					servername = sa[1];
					data = Base64.decodeBase64(sa[2]);
					if (type == 0) // Fox XT
					{
						// The hook key joins the server name and the decoded password, so both
						// must match a registered entry.
						server = (Domino)HTTPServer.DominoHook.get(servername+":"+password);
						if (server != null)
						{
							authenticated = true;
							response = server.writeRawMessage(data);
						}
						else
						{
							authenticated = false;
						}
					}
					else if (type == 1) // Contatto
					{
						contatto = (Contatto)HTTPServer.ContattoHook.get(servername+":"+password);
						if (contatto != null)
						{
							authenticated = true;
							response = contatto.writeRawMessage(data);
						}
						else 
						{
							authenticated = false;
						}
					}
					if (authenticated)
					{
						if (response != null)
						{
							String response64 = Base64.encodeBase64URLSafeString(response);
							out.write(version); 
							out.write(" 200 OK\r\n");
							out.write("Date: "+dateFormat.format(new Date())+"\r\n");
							out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
							out.write("Content-length: "+response64.length()+"\r\n");
							out.write("Content-type: text/plain; charset=UTF-8\r\n");
							out.write("Cache-Control: no-store, no-cache\r\n");
							out.write("\r\n");
							out.write(response64);
							out.flush();
							return true;
						}
						Thread.sleep(10000);
						StringBuffer so = new StringBuffer();
						so.append("<HTML>\r\n");
						so.append("<HEAD><TITLE>Service Unavailable</TITLE>\r\n");
						so.append("</HEAD>\r\n");
						so.append("<BODY>");
						so.append("<H1>HTTP Error 503: Service Unavailable</H1>\r\n");
						so.append("</BODY></HTML>\r\n");
						out.write(version); 
						out.write(" 503 Service Unavailable\r\n");
						out.write("Date: "+dateFormat.format(new Date())+"\r\n");
						out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
						out.write("Content-length: "+so.length()+"\r\n");
						out.write("Content-type: text/html\r\n");
						out.write("\r\n");
						out.write(so.toString());
						out.flush();
						return false;
					}
				}
			}
		}
		catch (Exception e) {}
		try { Thread.sleep(10000); } catch (Exception e) {}
		return false;
	}
	

// Handlers for incoming HTTP requests: wizard upload, cache manifest, file scanning, skin file checks,
// motion events, HTTP call, raw HTTP, PBX call and HA slave release.

//**** DOMINO WIZARD *****

 private boolean dominoWizard(OutputStream raw, Writer out,  File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, int method, boolean head, boolean gzip, byte[] postStream, String query)
  {
   // Installs an uploaded wizard archive. Over HTTPS, a POST "password&servername&put" whose name
   // and password match a Domino hook has its body passed to FileServer.unzip. On success,
   // userCode.registerWWW and SystemState.haFilesChangeNotify are called and the run timestamp is
   // moved, so pinPage no longer answers 304 for older dates. Anything else waits ten seconds and
   // closes the connection.
   String response = null;
   Domino server;
   boolean authenticated = false;

  try
  {
   if (secure)
   {
    String[] sa = query.trim().split("[&]", 3);
    if (sa.length == 3)
    {
     String servername = sa[1];
     String password = URLDecoder.decode(sa[0], "UTF-8");

     if ("put".equals(sa[2]))
     {
      if ((server = (Domino)(HTTPServer.DominoHook.get(servername + ":" + password))) != null)
      {
       authenticated = true;

       // postStream is null when the body was short. Wrapping it then throws inside the try, and
       // the request gets the ten-second delay.
       if (FileServer.unzip(new File("plugins/bdwizard.zip"), new ByteArrayInputStream(postStream)))
       {
        userCode.registerWWW();
        SystemState.haFilesChangeNotify();
        raldabex.messageLog("ALERT: plugins/bdwizard www files changed");
        SystemState.runTimeStampSet(System.currentTimeMillis());
        response = "ok";
       }
       else
        response = "error";
      }
      else
       authenticated = false;

      if (authenticated)
      {
       if (response != null)
       {
        out.write(version);
        out.write(" 200 OK\r\n");
        out.write("Date: "+dateFormat.format(new Date())+"\r\n");
        out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
        out.write("Content-length: "+response.length()+"\r\n");
        out.write("Content-type: text/plain; charset=UTF-8\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        out.write(response);
        out.flush();
        return true;
       }
       else
       {
         Thread.sleep(10000);
         StringBuffer so = new StringBuffer();
         so.append("<HTML>\r\n");
         so.append("<HEAD><TITLE>Service Unavailable</TITLE>\r\n");
         so.append("</HEAD>\r\n");
         so.append("<BODY>");
         so.append("<H1>HTTP Error 503: Service Unavailable</H1>\r\n");
         so.append("</BODY></HTML>\r\n");

         out.write(version);
         out.write(" 503 Service Unavailable\r\n");
         out.write("Date: "+dateFormat.format(new Date())+"\r\n");
         out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
         out.write("Content-length: "+so.length()+"\r\n");
         out.write("Content-type: text/html\r\n\r\n");
         out.write(so.toString());
         out.flush();
         return false;
       }
      }
     }
    }
   }

  }

  catch (Exception e){}

  try
  {
   Thread.sleep(10000);
  }
  catch (Exception e) {}
  return false;
 }

//**** FILE SERVER: CACHE MANIFEST ****

 private boolean manifestFile(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, long ifmodifiedsince, String path)
 {
  // Builds the HTML5 cache manifest for a page path: skin and top-level images from the jar, the
  // web files of the page, its skin and the shared img directory, the top level of www, and
  // matching plugin directories. The run timestamp, at one-second resolution, serves as
  // Last-Modified and decides the 304 answers. A client without a valid session gets an empty
  // manifest dated now.
  String ppath = "www/"+path+"/";
  String skin  = SystemState.getSkin(path);
  String skinpath = "www/"+skin+"/";

  // Rejects page paths such as "../x" that resolve outside www before any file is scanned.
  if (!isWithinDirectory(new File("www"), new File(ppath)))
   return false;

  if (version.startsWith("HTTP"))
  { 
   try
   {
   // Any result other than -1 gives the full manifest.
   int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 0);
    long timestamp;
    StringBuffer so;

    if (check != -1)
    {
     timestamp = SystemState.runTimeStampGet(); 
     // Both times are cut to whole seconds: 123456 ms becomes 123000, matching the precision of
     // the client's If-Modified-Since.
     timestamp = timestamp-timestamp%1000;
     ifmodifiedsince = ifmodifiedsince-ifmodifiedsince%1000;

     // When the client's date is newer than the run timestamp, the timestamp is moved ten seconds
     // past that date and this request gets a 304. The next request carrying the same date then
     // receives a fresh manifest.
     if (timestamp < ifmodifiedsince)
     {
      so = null;
      SystemState.runTimeStampSet(ifmodifiedsince+10000);
     }
     else if (timestamp == ifmodifiedsince)
     so = null;
     else
     {
      so = new StringBuffer("CACHE MANIFEST\r\n\r\n");
             
      HashSet<String> fset = new HashSet<String>();

      File jf = new File("raldabex.jar");
      // Jar entries are included only when raldabex.jar is readable in the working directory.
      if (jf.canRead())
      {      
       JarFile jar = new JarFile(jf, false, ZipFile.OPEN_READ);
       Enumeration<JarEntry> e = jar.entries();

       while (e.hasMoreElements())
       {
        String name = e.nextElement().toString();

        // With skin "dark", "www/dark/btn.png" is added as "/dark/btn.png" and "www/logo.ico" as
        // "/logo.ico". Images deeper in other directories are skipped.
        if (name.startsWith(skinpath))
        {
         if (name.endsWith(".png") || name.endsWith(".gif"))
          fset.add(name.substring(3));
        }
        else
        {
         if (name.substring(4).indexOf('/') == -1)
         {
          if (name.endsWith(".png") || name.endsWith(".ico") || name.endsWith(".gif"))
           fset.add(name.substring(3));
         }
        }
       }
       jar.close();
      }

      // Page, skin and shared img directories are scanned recursively.
      scanFiles("www", null, new File(ppath), fset, true);
      scanFiles("www", null, new File(skinpath), fset, true);
      // Shared images are prefixed with the page path: "www/img/x.png" is listed as
      // "/home/img/x.png" for page "home".
      scanFiles("www", path, new File("www"+File.separator+"img"), fset, true);

      scanFiles("www", null, null, fset, false);

      // Plugin www directories whose path ends in /www/<page> are scanned with their own www
      // directory as the root, so their entries take the same form as the main ones.
      String p, wp = File.separator+"www"+File.separator+path;
      File f;
      Vector<File> plugindirs = RaldabexFile.getPluginsWwwDirs();
      for (int i=0; plugindirs != null && i<plugindirs.size(); ++i)
      {
       if ((p = (f = plugindirs.elementAt(i)).getPath()).endsWith(wp))
       scanFiles(p.substring(0, p.indexOf("www")+3), null, f, fset, true);
      }

      so.append("# Generated by RALDABEX "+"3.5.0 BETA Build 0119"+" - "+Configuration.publicServerName+" - skin:"+skin+" - "+dateFormat.format(new Date(timestamp))+"\r\n\r\n");

      if (!fset.isEmpty())
      {
       so.append("CACHE:\r\n");
       for (Iterator<String> e = fset.iterator(); e.hasNext();)
       {
        String s = e.next();
        // Files under a nocache directory stay out of the CACHE section.
        if (!s.contains("/nocache/"))
        {
         so.append(this.URLEncode(s));
         so.append("\r\n");
        }
       }
      }
      
      // "NETWORK: *" lets the browser fetch anything not listed from the server.
      so.append("\r\nNETWORK:\r\n");
      so.append("*\r\n");
     }
    }
    else
    {
     timestamp = System.currentTimeMillis();
     // The empty manifest still carries a changing date comment, so each response differs from the
     // previous one.
     so = new StringBuffer("CACHE MANIFEST\r\n\r\n");
     so.append("# "+dateFormat.format(new Date(timestamp))+"\r\n\r\n");
     so.append("CACHE:\r\n");
     so.append("\r\nNETWORK:\r\n");
     so.append("*\r\n");
    }
 
    // A null manifest means the client's copy is current, and it gets a 304 dated with its own
    // If-Modified-Since.
    if (so == null)
    {
     out.write(version);
     out.write(" 304 Not Modified\r\n");
     out.write("Date: "+dateFormat.format(new Date())+"\r\n");
     out.write("Last-Modified: "+dateFormat.format(new Date(ifmodifiedsince))+"\r\n");
     out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
     out.write("Cache-Control: no-store, no-cache\r\n\r\n");
     out.flush();
    }
    else
    {
     out.write(version);
     out.write(" 200 OK\r\n");
     out.write("Date: "+dateFormat.format(new Date())+"\r\n");
     out.write("Last-Modified: "+dateFormat.format(new Date(timestamp))+"\r\n");
     out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      
     if (gzip && so.length() > 500)
     {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream gzos = new GZIPOutputStream(baos);
      byte[] theData;
      theData = so.toString().getBytes();
      gzos.write(theData, 0, theData.length);
      gzos.close();
      theData = baos.toByteArray();
       
      out.write("Content-length: "+theData.length+"\r\n");
      out.write("Content-encoding: gzip\r\n");
      out.write("Content-type: text/cache-manifest\r\n");
      out.write("Cache-Control: no-store, no-cache\r\n\r\n");
      out.flush();
      if (!head)
      {
       raw.write(theData);
       raw.flush();
      }
     }
     else
     {      
      out.write("Content-length: "+so.length()+"\r\n");
      out.write("Content-type: text/cache-manifest\r\n");
      out.write("Cache-Control: no-store, no-cache\r\n\r\n");
      if (!head)
      out.write(so.toString());
      out.flush();
     }
    }
    
    return true;
   }
   catch (Exception e)
   {
    return false;
   }
  }
  return false;
 }

 /**
  * Canonical containment test that resolves links and requires a separator after the base, so
  * "www2" is not inside "www". Equal paths count as inside.
  */
 private static boolean isWithinDirectory(File base, File target)
 {
  try
  {
   String b = base.getCanonicalPath();
   String t = target.getCanonicalPath();
   return t.equals(b) || t.startsWith(b + File.separator);
  }
  catch (Exception e) {return false;}
 }

 /**
  * Percent-encodes a manifest path character by character, keeping '/' and writing spaces as %20
  * instead of the '+' that URLEncoder gives. "/my img/a b.png" becomes "/my%20img/a%20b.png".
  */
 private String URLEncode(String s) throws Exception
 {
  StringBuffer sb = new StringBuffer();
  for (int i=0; i<s.length(); ++i)
  {
   char c = s.charAt(i);
   switch (c)
   {
    case '/':
     sb.append(c);
     break;
    case ' ':
     sb.append("%20");
     break;
    default:
     sb.append(URLEncoder.encode(Character.toString(c), "UTF-8"));
   }
  }  
  return sb.toString();   
 }

 /**
  * Recursively collects web-servable files under file, or under root when file is null, into s as
  * URL paths relative to root, optionally prefixed with "/path". With descend false, only the
  * children of the root itself are examined.
  */
 private void scanFiles(String root, String path, File file, HashSet<String> s, boolean descend)
 {
  try
  {
   File f = file == null ? new File(root) : file;
   if (f.isDirectory())
   {
    // Any directory whose path starts with the public directory path is skipped together with its
    // contents.
    if (documentPublicRootDirectoryPath == null || !f.getPath().startsWith(documentPublicRootDirectoryPath))
    {
     if (descend || file == null)
     {
      File[] fa = f.listFiles();
      for (int i=0; i<fa.length; ++i)
       scanFiles(root, path, fa[i], s, descend);
     }
    }
   }
   else if (f.isFile())
   {
    if (this.isSkinWebFile(f))
    {
     // Root "www" and file "www/dark/a.png" give "/dark/a.png"; platform separators are turned
     // into '/'.
     String pathname = f.getPath().substring(root.length()).replace(File.separatorChar,'/');
     if (path != null)
      s.add("/"+path+pathname);
     else
      s.add(pathname);
    }
   }
  }
  catch (Exception e){}
 }

 /**
  * Filter for files a browser may fetch. It refuses hidden names, .hsc and .hsm templates,
  * text_*.txt files, files whose parent path ends in "/code", and index.js.
  */
 private boolean isSkinWebFile(File file)
 {
  try
  {
   String name = file.getName();
   if (name.startsWith(".") || name.endsWith(".hsc") || name.endsWith(".hsm"))
    return false;
   if (name.startsWith("text_") && name.endsWith(".txt"))
    return false;
   if (file.getParent().endsWith("/code"))
    return false;     
   if (name.equals("index.js"))
    return false;	   
   return true;
  }
  catch (Exception e) {return false;}
 }

 /**
  * The same filter applied to a URL path: "/dark/code/x.js" and "/dark/.htaccess" are refused and
  * "/dark/img/a.png" is allowed. A path without '/' throws on substring(0, -1) and is refused.
  */
 private boolean isSkinWebFile(String filename)
 {
  try
  {
   int sepidx = filename.lastIndexOf('/');
   String name = filename.substring(sepidx+1);
   if (name.startsWith(".") || name.endsWith(".hsc") || name.endsWith(".hsm"))
    return false;
   if (name.startsWith("text_") && name.endsWith(".txt"))
    return false;
   if (filename.substring(0, sepidx).endsWith("/code"))
    return false;
   if (name.equals("index.js"))
    return false;	   
   return true;
  }
  catch (Exception e) {return false;}
 }

 /**
  * Returns camera motion events as text for "cam" or "cam*a*n", with a 1-based camera and n an
  * integer. Any other shape closes the connection without an answer.
  */
 private boolean getMotionEvents(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
 {
  String json;
  int sep;

  if ((sep = query.lastIndexOf('.')) > 0) query = query.substring(0, sep);

  try 
  {
   if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
    return false;

   if (!version.startsWith("HTTP"))
    return false;

   String[] sa = query.split("[*]+");
   if (sa.length == 1)
    json = SystemState.CameraEvents(Integer.parseInt(sa[0])-1, null, 0);
   else if (sa.length == 3)
    json = SystemState.CameraEvents(Integer.parseInt(sa[0])-1, sa[1], Integer.parseInt(sa[2]));
   else
    json = null;

   out.write(version);
   out.write(" 200 OK\r\n");
   out.write("Date: "+dateFormat.format(new Date())+"\r\n");
   out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
   out.write("Content-length: "+json.length()+"\r\n");
   out.write("Content-type: text/plain\r\n");
   out.write("Cache-Control: no-store, no-cache\r\n\r\n");
   if (!head)
    out.write(json);
   out.flush();

   return true;
  }
  catch (Exception e){return false;}
 }

//**** HTTPCALL ****

 private void httpCall(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
 {
  // Passes a query from a trusted address to SystemState.httpCallSet and returns its text, or a
  // 404 with "error" when it returns null. Untrusted callers are logged as a security alert and
  // dropped after a random delay.
  try
  { 
   if (!Access.isTrustedIP(addr))
   {
    raldabex.errorLog("SECURITY ALERT: HTTPCALL ORIGIN OUTSIDE OF TRUSTED NETWORK - IP: "+addr.getHostAddress()+" QUERY: "+query);
    Thread.sleep((long)(5000*Math.random()));
    return;
   }

   String ret = SystemState.httpCallSet(addr.getHostAddress(), secure, query);

   if (version.startsWith("HTTP"))
   {
    out.write(version);
    if (ret != null)
    {
     out.write(" 200 OK\r\n");
     out.write("Date: "+dateFormat.format(new Date())+"\r\n");
     out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
     out.write("Content-length: "+ret.length()+"\r\n");
     out.write("Content-type: text/plain\r\n");
     out.write("Cache-Control: no-store, no-cache\r\n\r\n");
     out.write(ret);
    }
    else
    {
     out.write(" 404 File Not Found\r\n");
     out.write("Date: "+dateFormat.format(new Date())+"\r\n");
     out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
     out.write("Content-length: 5\r\n");
     out.write("Content-type: text/plain\r\n");
     out.write("Cache-Control: no-store, no-cache\r\n\r\n");
     out.write("error");
    }
   }
   out.flush();
  }
  catch (Exception e) {}
 }

//**** HTTP RAW ****

 private boolean httpRaw(BufferedOutputStream raw, Writer out, BufferedInputStream in, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
 {
  // Hands a request to the user code's raw HTTP hook after the session gate. The hook writes its
  // own response to raw, and the method is passed as HEAD, GET (no body stream) or POST.
  String httpmethod, userid;

  try
  {
   if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
   {
    // Flushes any "authenticate" answer written by the gate before the connection closes.
    out.flush();
    return false;
   }

   String key = getCookie(cookieheader, "key");
   userid = Access.getUserId(key);

   httpmethod = head ? "HEAD" : ((in == null) ? "GET" : "POST");

   userCode.httpRawEvent(addr.getHostAddress(), secure, version, httpmethod, gzip, query, key, userid, raw, in);

   return true;
  }
  catch (Exception e)
  {
   return false;
  }
 }

//**** PBXCALL ****

 private void pbxCall(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
 {
  // Reports an incoming call from a trusted address. The query is "/caller/called" or
  // "?from=caller&to=called". Each part is URL-decoded and cut at '@', so "from=101%40pbx" gives
  // caller "101". The answer is ack when SystemState.pbxCallSet accepts the call.
  String[] sa;
  String host, caller=null, called=null;
  boolean ret;
  int ati;

  try
  {
   if (!Access.isTrustedIP(addr))
   {
    Thread.sleep((long)(5000*Math.random()));
    return;
   }

   if (query.charAt(0) == '/')
   {  
    StringTokenizer st = new StringTokenizer(query, "/");    

    if (st.countTokens() == 2)
    {
     host = addr.getHostAddress();
     caller = URLDecoder.decode(st.nextToken(),"UTF-8");
     ati = caller.indexOf('@');
     if (ati != -1) caller = caller.substring(0, ati);
     called = URLDecoder.decode(st.nextToken(),"UTF-8");
     ati = called.indexOf('@');
     if (ati != -1) called = called.substring(0, ati);
     ret = SystemState.pbxCallSet(null, host, caller, called);
    }
    else ret = false;
   }
   else if (query.charAt(0) == '?')
   {
    sa = query.substring(1).split("&");
    host = addr.getHostAddress();
    for (int i=0; i<sa.length; ++i)
    {
     // Parameters may come in any order; other parameters are ignored, and both must be present.
     if (sa[i].startsWith("from="))
     {
      caller = URLDecoder.decode(sa[i].substring(5),"UTF-8");
      ati = caller.indexOf('@');
      if (ati != -1) caller = caller.substring(0, ati);
     }
     else if (sa[i].startsWith("to="))
     {
      called = URLDecoder.decode(sa[i].substring(3),"UTF-8");
      ati = called.indexOf('@');
      if (ati != -1) called = called.substring(0, ati);
     }
    }
    if (caller != null && called != null)
     ret = SystemState.pbxCallSet(null, host, caller, called);
    else ret = false;
   }
   else ret = false;

   if (version.startsWith("HTTP"))
   {
    out.write(version);
    out.write(" 200 OK\r\n");
    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
    out.write("Content-length: "+(ret ? 3 : 5)+"\r\n");
    out.write("Content-type: text/plain\r\n");
    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
   }
   out.write(ret ? "ack" : "error");
   out.flush();
  }
  catch (Exception e) {}
 }

//**** HA RELEASE REQUEST ****

 private void haSlaveRelease(Writer out, InetAddress addr, String version, boolean head)
 {
  // Lets the HA master tell this node, while in slave mode (-1), to become inactive. Requests from
  // any other address or in any other mode answer error, and every request is logged with its
  // outcome.
  boolean ack;
  try
  {
   switch (Configuration.haMode)
   {
    case -1: // Slave Mode
     {
      // Compares the configured master address with the client's; a missing configuration throws
      // and counts as refused.
      if (Configuration.haMasterIP.equals(addr))
      {
       SystemState.haActiveStateSet(false);
       ack = true;
      }
      else
       ack = false;
     }
    break;

    case  0:
     ack = false;
     break;

    case  1:
    ack = false;
    break;

    default: ack = false;
   }
  }
  catch (Exception e1) {ack = false;}
    
  raldabex.messageLog("HA: SLAVE RELEASE REQUEST FROM ["+addr.getHostAddress()+"]:"+(ack ? "[OK]" : "[ERROR]"));
    
    
  try
  {
   if (version.startsWith("HTTP"))
   {
    out.write(version);
    out.write(" 200 OK\r\n");
    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
    out.write("Content-length: "+(ack ? 3 : 5)+"\r\n");
    out.write("Content-type: text/plain\r\n");
    out.write("Cache-Control: no-store, no-cache\r\n\r\n");
  }
  out.write(ack ? "ack" : "error");
  out.flush();
 }
 catch (Exception e2) {}
}

  /**
   * Sends the HA peer the variables changed since the timestamp, one per line, ending with
   * ***END***. Only the master (when this node is slave) or the slave (when this node is master)
   * may ask; other clients are logged and dropped after up to five seconds.
   */
  private void haVarsList(OutputStream raw, Writer out, InetAddress addr, String httpversion, boolean head, boolean accept_gzip, String timestamp) {
    long ts;
    boolean authorized;
    try {
      ts = Long.parseLong(timestamp);
    } catch (Exception e) {
      ts = 0;
    }
    // only the HA peer is allowed to request the list
    try {
      switch (Configuration.haMode) {
      case -1:
        authorized = Configuration.haMasterIP.equals(addr);
        break;
      case 1:
        authorized = Configuration.haSlaveIP.equals(addr);
        break;
      default:
        authorized = false;
      }
    } catch (Exception e) {
      authorized = false;
    }
    try {
      if (authorized == false) {
        raldabex.errorLog("HA: VARS LIST REQUEST FROM UNAUTHORIZED SOURCE [" + addr.getHostAddress() + "]");
        Thread.sleep((int)(Math.random() * 5000.0));
        return;
      }
      StringBuffer so = new StringBuffer();
      Vector<String> items = SystemState.haVars(ts);
      for (int i = 0; i < items.size(); i++) {
        so.append(items.elementAt(i));
        so.append("\r\n");
      }
      so.append("***END***\r\n");
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      byte[] theData;
      if (accept_gzip == true && so.length() > 500) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        theData = so.toString().getBytes();
        gzos.write(theData, 0, theData.length);
        gzos.close();
        theData = baos.toByteArray();
        out.write("Content-length: " + theData.length + "\r\n");
        out.write("Content-encoding: gzip\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        out.flush();
        if (head == false) {
          raw.write(theData);
          raw.flush();
        }
      } else {
        out.write("Content-length: " + so.length() + "\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        if (head == false) out.write(so.toString());
        out.flush();
      }
    } catch (Exception e) {
    }
    return;
  }

  /**
   * Sends the HA peer a listing of the working directory: the run timestamp on the first line,
   * then one line per entry with D or F, its timestamp, a space and its name (e.g. "F123
   * www/a.png"), ending with "*0 ***END***". The same peer rule as haVarsList applies.
   */
  private void haFilesList(OutputStream raw, Writer out, InetAddress addr, String httpversion, boolean head, boolean accept_gzip) {
    boolean authorized;
    // only the HA peer is allowed to request the list
    try {
      switch (Configuration.haMode) {
      case -1:
        authorized = Configuration.haMasterIP.equals(addr);
        break;
      case 1:
        authorized = Configuration.haSlaveIP.equals(addr);
        break;
      default:
        authorized = false;
      }
    } catch (Exception e) {
      authorized = false;
    }
    try {
      if (authorized == false) {
        raldabex.errorLog("HA: FILES LIST REQUEST FROM UNAUTHORIZED SOURCE [" + addr.getHostAddress() + "]");
        Thread.sleep((int)(Math.random() * 5000.0));
        return;
      }
      Vector<Boolean> dir = new Vector<Boolean>();
      Vector<String> name = new Vector<String>();
      Vector<Long> timestamp = new Vector<Long>();
      StringBuffer so = new StringBuffer(SystemState.runTimeStampGet() + "\r\n");
      // Collects directory flags, names and timestamps into three parallel vectors that are read
      // back by index below.
      SystemState.haFiles(0, null, new File("."), dir, name, timestamp);
      for (int i = 0; i < name.size(); i++) {
        so.append((dir.elementAt(i)) ? 'D' : 'F');
        so.append(timestamp.elementAt(i));
        so.append(" ");
        so.append(name.elementAt(i));
        so.append("\r\n");
      }
      so.append("*0 ***END***\r\n");
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      byte[] theData;
      if (accept_gzip == true && so.length() > 500) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        theData = so.toString().getBytes();
        gzos.write(theData, 0, theData.length);
        gzos.close();
        theData = baos.toByteArray();
        out.write("Content-length: " + theData.length + "\r\n");
        out.write("Content-encoding: gzip\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        out.flush();
        if (head == false) {
          raw.write(theData);
          raw.flush();
        }
      } else {
        out.write("Content-length: " + so.length() + "\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        if (head == false) out.write(so.toString());
        out.flush();
      }
    } catch (Exception e) {
    }
    return;
  }

  /**
   * Sends one file below the working directory to the HA slave. Directories, unreadable files and
   * paths resolving outside the working directory get no answer and the connection closes.
   */
  private void haFile(OutputStream raw, Writer out, InetAddress addr, String httpversion, boolean head, String filename) {
    boolean authorized;
    // files are served to the HA slave only
    try {
      switch (Configuration.haMode) {
      case 1:
        authorized = Configuration.haSlaveIP.equals(addr);
        break;
      default:
        authorized = false;
      }
    } catch (Exception e) {
      authorized = false;
    }
    try {
      if (authorized == false) {
        raldabex.errorLog("HA: UNAUTHORIZED FILE REQUEST [" + addr.getHostAddress() + "]");
        Thread.sleep((int)(Math.random() * 5000.0));
        return;
      }
      byte[] theData = null;
      String contentType = util.guessContentTypeFromName(filename);
      File theFile = new File(filename);
      // Containment is checked on canonical paths before the file is opened, so ".." segments and
      // links cannot reach outside the working directory.
      if (isInsideBase(new File("."), theFile) && !theFile.isDirectory() && theFile.canRead()) {
        try (DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile)))) {
          theData = new byte[(int)theFile.length()];
          fis.readFully(theData);
        }
      }
      // a file that cannot be served: closed without an answer, as an unauthorized request
      if (theData == null) return;
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      out.write("Content-length: " + theData.length + "\r\n");
      out.write("Content-type: " + contentType + "\r\n");
      out.write("Cache-Control: no-store, no-cache\r\n\r\n");
      out.flush();
      if (head == false) {
        raw.write(theData);
        raw.flush();
      }
    } catch (Exception e) {
    }
    return;
  }

  /**
   * Canonical containment test: true for the base itself or any path below it. A separator is
   * added to the base unless it already ends with one, as a root directory does.
   */
  private static boolean isInsideBase(File base, File f) throws IOException {
    String b = base.getCanonicalPath();
    String p = f.getCanonicalPath();
    if (p.equals(b)) return true;
    return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
  }

  /**
   * Writes a client-supplied message to the web log: the text after the first '.' is URL-decoded
   * and logged. The answer body is an empty line whose two bytes match Content-length 2.
   */
  private boolean webLog(Writer out, InetAddress addr, boolean secure, String cookieheader, String httpversion, boolean head, String data) {
    int sep;
    try {
      if ((sep = data.indexOf('.')) > 0) data = data.substring(sep + 1);
      if (authorizationCheck(out, addr, secure, cookieheader, httpversion, head, 0) == false) return false;
      if (head == true) return false;
      raldabex.webLog(URLDecoder.decode(data,"UTF-8"));
      if (httpversion.startsWith("HTTP") == false) return false;
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      out.write("Content-length: 2\r\n");
      out.write("Content-type: text/plain\r\n");
      out.write("Cache-Control: no-store, no-cache\r\n\r\n");
      out.write("\r\n");
      out.flush();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Sets the password for the system and Samba user "raldabex", then restarts ssh and Samba.
   */
  private boolean setSysPwd(String newpassword) {
    // Accepts 8 to 16 ASCII letters and digits only; any other character rejects the password
    // before a process is started.
    int i, len;
    char c;
    StringBuffer sb;
    String pwd;
    Runtime rt;
    Process proc;
    PrintWriter in;
    BufferedReader err;
    BufferedReader out;
    String[] cmda = {"smbpasswd","-s","raldabex"};
    try {
      len = newpassword.length();
      if (len < 8 || len > 16) return false;
      sb = new StringBuffer();
      // only letters and digits are accepted
      for (i = 0; i < newpassword.length(); i++) {
        if (((c = newpassword.charAt(i)) < 'a' || (c > 'z')) &&
            ((c < 'A') || (c > 'Z')) &&
            ((c < '0') || (c > '9'))) return false;
        sb.append(c);
      }
      pwd = sb.toString();
      rt = Runtime.getRuntime();
      // chpasswd reads "user:password" lines from standard input. Closing the input ends the list
      // before waitFor.
      proc = rt.exec("chpasswd");
      in = new PrintWriter(proc.getOutputStream());
      err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      in.println("raldabex:" + pwd);
      in.flush();
      in.close();
      out.close();
      err.close();
      proc.waitFor();
    } catch (Exception e) {
      return false;
    }
    try {
      // smbpasswd -s reads the new password twice from standard input. A failure here is ignored,
      // and the services are still restarted.
      proc = rt.exec(cmda);
      in = new PrintWriter(proc.getOutputStream());
      err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      in.println(pwd);
      in.println(pwd);
      in.flush();
      in.close();
      out.close();
      err.close();
      proc.waitFor();
    } catch (Exception e) {}
    restartSSH();
    restartSamba();
    return true;
  }

  /**
   * Stops the ssh service, kills any remaining sshd processes and starts the service again, in
   * that order. Each command's output is read to the end before the process is destroyed.
   */
  private void restartSSH() {
    Process proc;
    BufferedReader brerr;
    BufferedReader brout;
    int i;
    String[][] cmda = {{"/etc/init.d/ssh","stop"},{"killall","sshd"},{"/etc/init.d/ssh","start"}};
    try {
      Runtime rt = Runtime.getRuntime();
      for (i = 0; i < cmda.length; i++) {
        proc = rt.exec(cmda[i]);
        brerr = new BufferedReader(new java.io.InputStreamReader(proc.getErrorStream()));
        brout = new BufferedReader(new java.io.InputStreamReader(proc.getInputStream()));
        while (brout.readLine() != null) {}
        proc.destroy();
        brerr.close();
        brout.close();
      }
    } catch (Exception e) {}
  }

  /**
   * Restarts the samba init script in the same way, reading its output to the end first.
   */
  private static void restartSamba() {
    Process proc;
    BufferedReader brerr;
    BufferedReader brout;
    String[] cmda = {"/etc/init.d/samba","restart"};
    try {
      Runtime rt = Runtime.getRuntime();
      proc = rt.exec(cmda);
      brerr = new BufferedReader(new java.io.InputStreamReader(proc.getErrorStream()));
      brout = new BufferedReader(new java.io.InputStreamReader(proc.getInputStream()));
      while (brout.readLine() != null) {}
      proc.destroy();
      brerr.close();
      brout.close();
    } catch (Exception e) {}
  }

  /**
   * Reports disk, memory, load, CPU, time and error figures from SystemStatus as a flat JSON
   * object. Figures are included only for administrators, while network configuration is unlocked
   * and figures exist; otherwise the object is {"systemstatus":{}}.
   */
  private boolean getSystemStatus(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String httpversion, boolean head, boolean accept_gzip) {
    StringBuffer json = new StringBuffer("{\"systemstatus\":{");
    try {
      if (authorizationCheck(out, addr, secure, cookieheader, httpversion, head, 0) == false) return false;
      if (httpversion.startsWith("HTTP") == false) return false;
      String authorization_cookie_key = getCookie(cookieheader, "key");
      // status details are reported to administrators only
      if (Configuration.WebAdminNetworkConfigurationLocked == false && Access.checkAdmin(authorization_cookie_key) == true && SystemStatus.diskFreePercent != null) {
        json.append("\"disk.free.percent\":\"");
        json.append(SystemStatus.diskFreePercent);
        json.append("\",\"memory.used\":\"");
        json.append(SystemStatus.memoryUsed);
        json.append("\",\"memory.free\":\"");
        json.append(SystemStatus.memoryFree);
        json.append("\",\"memory.max\":\"");
        json.append(SystemStatus.memoryMax);
        json.append("\",\"load.avg.1\":\"");
        json.append(SystemStatus.loadAvg1);
        json.append("\",\"load.avg.5\":\"");
        json.append(SystemStatus.loadAvg5);
        json.append("\",\"cpu.usage\":\"");
        json.append(SystemStatus.cpuUsage);
        json.append("\",\"boot.time\":\"");
        json.append(SystemStatus.bootTime);
        json.append("\",\"start.time\":\"");
        json.append(SystemStatus.startTime);
        json.append("\",\"console.errors\":\"");
        json.append(SystemStatus.consoleErrors);
        json.append("\",\"camera.errors\":\"");
        json.append(SystemStatus.cameraErrors);
        json.append("\",\"io.errors\":\"");
        json.append(SystemStatus.ioErrors);
        json.append("\",\"messages\":\"");
        json.append(SystemStatus.messages);
        json.append("\",\"internet.connection\":\"");
        json.append(SystemStatus.internetConnection);
        json.append('"');
      }
      json.append("}}");
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      out.write("Content-length: " + json.length() + "\r\n");
      out.write("Content-type: text/plain\r\n");
      out.write("Cache-Control: no-store, no-cache\r\n\r\n");
      if (head == false) out.write(json.toString());
      out.flush();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
