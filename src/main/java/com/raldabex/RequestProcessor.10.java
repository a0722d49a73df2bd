package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

@SuppressWarnings("deprecation")
class RequestProcessor implements Runnable
{
	/**
	 * SimpleDateFormat is not thread-safe. This one instance is shared by every method of this
	 * object, which formats the Date header on each response.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
	// Rio Remote Control Web Interface
	
	private boolean rioSet(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
		try
		{
			// The limit of 4 keeps any '*' inside the fourth field, the password. For example
			// "io*lamp.1*on*pw" splits into ["io", "lamp.1", "on", "pw"].
			String sa[] = query.trim().split("[*]", 4);
			// Every condition must hold: remote control is enabled, the connection is secure,
			// there are exactly four fields, the password matches, and the address is allowed. A
			// null address list allows any address.
			if (Configuration.RemoteServerControl && secure && sa.length == 4 && sa[3].equals(Configuration.RemoteServerPassword) &&
				(Configuration.RemoteServerAddress == null || Configuration.RemoteServerAddress.contains(addr))) 
			{
				if (sa[0].equals("io"))
				{
					String key = URLDecoder.decode(sa[1], "UTF-8");
					// The key must contain a '.'. Without one, indexOf gives -1, substring throws,
					// and the request falls through to the delayed false below. Only the part
					// before the first dot is checked against the filter, for example "lamp.1"
					// gives "lamp". A null filter allows every key.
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
		// Every failed check or exception holds the caller for 10 seconds before false is
		// returned, so each rejected attempt costs that long.
		try { Thread.sleep(10000); } catch (Exception e) {}
		return false;
	}

	// Download Self Signed Certificate
	
	private boolean getPem(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
	{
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
				// PEM text is ASCII, so its character count equals its byte count.
				out.write("Content-length: "+pem.length()+"\r\n");
				out.write("Content-type: application/x-pem-file\r\n");
				out.write("Cache-Control: no-store, no-cache\r\n");
				out.write("\r\n");
				if (!head) out.write(pem);
				out.flush();
			}
			else
			{
				// A missing certificate still answers 200, with the 5-byte body "error".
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
		String json;
		int sep, lines;
		long ts;

		// Everything from the first '.' on is dropped, but only when the dot is not the first
		// character. For example "20*1700000000000.json" becomes "20*1700000000000".
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try
		{
			// The expected form is lines*timestamp. A missing '*' makes substring(0, -1) throw.
			// Any parse failure resets both values together to 10 lines from timestamp 0.
			sep = query.indexOf('*');
			lines = Integer.parseInt(query.substring(0, sep));
			ts = Long.parseLong(query.substring(sep+1));
		}
		catch (Exception e) { ts = 0; lines = 10; }
		try
		{
			// When the version does not start with "HTTP", false is returned and nothing is
			// written.
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			// Admin rights are read from the "key" cookie.
			if (Access.checkAdmin(getCookie(cookieheader, "key")))
			{
				json = raldabex.xLogJSONGet(lines, ts);
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				// The body is compressed only when the client accepts gzip and the text is over
				// 500 characters.
				if (gzip && json.length() > 500)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					byte theData[] = json.getBytes();
					gzos.write(theData, 0, theData.length);
					// close() writes the gzip trailer, so the buffer is read only after it.
					gzos.close();
					theData = baos.toByteArray();
					out.write("Content-length: "+theData.length+"\r\n");
					out.write("Content-Encoding: gzip\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n");
					out.write("\r\n");
					// The headers go through the Writer and the body through the raw stream.
					// Flushing here sends the headers first, so they are not queued behind the
					// body.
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
			// A non-admin caller gets 200 with "noaccess", even for HEAD, and the method still
			// returns false.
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
		String type;
		boolean mode, error = false;
		int sep;

		// The expected form is type*mode, and mode is true only for exactly "1". A query without
		// '*' returns false with nothing written.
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
					// Turning verbose on or off always turns quiet logging off.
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
					// An unknown type still answers 200, with the body "error".
					error = true;
				}
				out.write(version); 
				out.write(" 200 OK\r\n");
				out.write("Date: "+dateFormat.format(new Date())+"\r\n");
				out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
				// The length matches the body: 5 for "error" and 3 for "ack".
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
		String json;
		
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			if (Access.checkAdmin(getCookie(cookieheader, "key")))
			{
				// The filter is URL-decoded, and a null query is passed on as null.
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
		String json = "";
		
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			// Only authorizationCheck is applied here. There is no admin-cookie check as there is
			// for logs and events.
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
		String json = "";
		int sep;
		long ts;

		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		// A missing or non-numeric timestamp becomes 0.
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
		String[] sa;
		String ret;
		int sep;

		// The cut starts at the first '.' after the last comma, so dots in earlier fields are
		// kept. For example "x,1.5,y,z.txt" becomes "x,1.5,y,z".
		if ((sep = query.indexOf('.', query.lastIndexOf(','))) > 0) query = query.substring(0, sep);
		try
		{
			if (!version.startsWith("HTTP")) return false;
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0)) return false;
			// At least four comma-separated fields are needed. With fewer, sa[3] throws and false
			// is returned.
			sa = query.split("[,]");
			// The ACL key is field 3, '=', then field 1. A rejected check returns true without
			// writing anything in this method.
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
				// The expected form is password&servername&data. Only the password is URL-decoded,
				// and the data is Base64.
				sa = query.trim().split("[&]", 3);
				if (sa.length == 3)
				{
					password = URLDecoder.decode(sa[0], "UTF-8");
					servername = sa[1];
					data = Base64.decodeBase64(sa[2]);
					// A type other than 0 or 1 leaves authenticated false and ends in the delayed
					// false below.
					if (type == 0) // Fox XT
					{
						// The map key is servername:password, so a wrong name or password both
						// give null.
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
							// The reply uses URL-safe Base64 without padding.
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
						// An authenticated request with no reply waits 10 seconds, then gets 503
						// and false.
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
		// A non-secure connection, a malformed query, a failed lookup or an exception all wait 10
		// seconds and return false without a response.
		try { Thread.sleep(10000); } catch (Exception e) {}
		return false;
	}
	
}
