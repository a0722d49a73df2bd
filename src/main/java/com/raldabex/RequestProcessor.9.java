package com.raldabex;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Each handler writes a whole HTTP response through out for headers and text, and through raw for
 * binary bodies. True means a response was sent; false means the request was refused or failed,
 * sometimes after a "noaccess" reply was already written.
 */
class RequestProcessor implements Runnable {
    /**
     * SimpleDateFormat is not thread-safe, so this field must not be shared between threads; it
     * formats in the JVM's default locale and time zone.
     */
    private java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

    private boolean getIO(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	long ts;
	int sep;
	String json="";

	// Only the text before the first '.' is used, so "1234.json" becomes "1234". A leading '.'
	// gives sep 0, which keeps the whole query and makes parsing fail.
	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	// A missing or non-numeric timestamp becomes 0 instead of rejecting the request.
	try { ts = Long.parseLong(query); } catch (Exception e) {ts = 0; }
	try
	{
	    // A version not starting with "HTTP" ends the request with nothing written.
	    if (!version.startsWith("HTTP"))
		return(false);

	/* Checking for administrative access */
	if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
		return(false);

	// Passing authorizationCheck is not enough here; the "key" cookie must also pass the admin
	// check.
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
	    // Compression is used only when the client accepts gzip and the body is over 500
	    // characters; shorter bodies go out as plain text.
	    if (gzip && json.length() > 500)
	    {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		byte[] theData = json.getBytes();
		gzos.write(theData, 0, theData.length);
		gzos.close();
		theData = baos.toByteArray();
		// The length is the compressed byte count, not the JSON length; for example, 2000
		// characters might shrink to a few hundred bytes.
		out.write("Content-length: " + theData.length + "\r\n");
		out.write("Content-Encoding: gzip\r\n");
		out.write("Content-type: text/plain\r\n");
		out.write("Cache-Control: no-store, no-cache\r\n\r\n");
		out.flush();
		// For HEAD, only headers are sent, still carrying the length of the body that would have
		// followed.
		if (!head)
		{
		    // Headers go through the Writer and must be flushed before raw bytes are written to
		    // the same connection, or the body could arrive ahead of its headers.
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
	    // 8 is the length of "noaccess", which is also sent for HEAD requests.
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
	    // A null topology still gets status 200, with the body "error", and the method returns
	    // true.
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
		// 5 is the length of "error".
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

	    // readLine drops line terminators, so the configuration is joined into one line before it
	    // is measured and sent.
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
	    int check;
	    // Any result other than -5 is refused after a random delay of 0 to just under 5000 ms,
	    // with no response written.
	    if ((check = Access.checkFilesRequest(key, null, addr, secure, 1)) != -5)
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

    private boolean getAudioServerFile(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	long ts;
	int check, sep;
	String contentType;

	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	// Unlike the other handlers, an unparsable timestamp here returns false without writing any
	// response.
	try { ts = Long.parseLong(query); } catch (Exception e) { return(false); }
	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for authorized access */
	    String key = getCookie(cookieheader, "key");
	    if ((check = Access.checkFilesRequest(key, null, addr, secure, 1)) != -5)
	    {
		Thread.sleep((long) (Math.random() * 5000));
		return(false);
	    }

	    contentType = util.guessContentTypeFromName(".wav");

	    // Because ts is a parsed long, the name holds only digits and an optional minus sign; for
	    // example, ts 42 reads "__webaudio_42.wav" from TMPDIR.
	    RaldabexFile theFile = new RaldabexFile(raldabex.TMPDIR, "__webaudio_" + ts + ".wav");

	    byte[] theData = theFile.getBytes();
	    if (theData != null)
	    {
		// Compression applies only to guessed types starting with "text". Otherwise gzip is
		// cleared, so no Content-Encoding header is sent.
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
		// The 404 page is written even for HEAD requests.
		out.write(so.toString());
		out.flush();
	    }
	    return(true);
	}
	catch (Exception e) {}
	return(false);
    }

    private boolean drawGraphic(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, String format, String query
    )
    {
	int check;
	String[] sa;
	byte[] theData;

	try
	{
	    if (!version.startsWith("HTTP"))
		return(false);

	    /* Checking for authorized access */
	    String key = getCookie(cookieheader, "key");
	    if ((check = Access.checkFilesRequest(key, null, addr, secure, 1)) != -5)
	    {
		Thread.sleep((long) (Math.random() * 5000));
		return(false);
	    }

	    // At least three '*'-separated fields are expected; the first two must be integers and the
	    // third is URL-decoded as UTF-8. For example "200*100*abc" passes 200, 100, "abc". Fewer
	    // or non-numeric fields throw and return false with nothing written.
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
	    int check;

	    if ((check = Access.checkFilesRequest(key, null, addr, secure, 1)) != -5)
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

    private boolean setSystemTime(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	boolean error = true;
	int sep;
	String[] sa;

	if ((sep = query.indexOf('.')) > 0)
	  query = query.substring(0, sep);
	// The split happens before the access check; "auto" yields one field, so only the exact word
	// "auto" or exactly five fields is acted on.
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
		    // The alert is logged only after the change call returns, and only for the two
		    // accepted forms.
		    raldabex.messageLog("SECURITY ALERT: WEB ADMIN - DATE/TIME CHANGE: AUTO");
		}
		else if (sa.length == 5)
		{
		    // Each field must parse as an integer, or the exception ends the request with nothing
		    // written; a trailing 0 is always passed as the sixth value.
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
		// The length matches the body: 5 for "error", 3 for "ack".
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

    private boolean rioGet(OutputStream raw, Writer out, InetAddress addr, boolean secure,
	String cookieheader, String version, boolean head, boolean gzip, String query
    )
    {
	String json="";
	String[] sa;

	try
	{
	    // The limit of 3 keeps any '*' after the second one inside the password field; for example
	    // "3*1700*a*b" gives "3", "1700" and "a*b".
	    sa = query.trim().split("[*]", 3);
	    // Access requires a secure connection, an exact password match, and either no address list
	    // or one that contains the caller.
	    if (secure && sa.length == 3 && sa[2].equals(Configuration.RemoteServerPassword) &&
	    (Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))
	    )
	    {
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

	// Every refusal or failure, including bad numbers in the query, waits ten seconds and returns
	// false without writing a response.
	try { Thread.sleep(10000); } catch (Exception e) {}
	return(false);
    }
}
