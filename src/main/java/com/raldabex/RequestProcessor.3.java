package com.raldabex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

/**
 * Handles one HTTP request. The three static upload tables are shared by all request threads and
 * keep the same keys in step: bytes read, declared length and time of the last update.
 */
class RequestProcessor implements Runnable {
	private static Hashtable<String,Integer> uploadTableProgress = new Hashtable<String,Integer>();
	private static Hashtable<String,Integer> uploadTableSize = new Hashtable<String,Integer>();
	private static Hashtable<String,Long> uploadTableTimestamp = new Hashtable<String,Long>();
	/**
	 * SimpleDateFormat is not thread-safe, so this per-instance formatter must not be made static
	 * or shared between threads.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

	/**
	 * Reads exactly length bytes. Returns null if the stream ends early or reading fails, and then
	 * drops key's progress entries. A null key skips all progress tracking.
	 */
	private static byte[] postStreamReader(InputStream is, int length, String key) {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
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
					// Progress is sampled every length/20 bytes. For length 1000 that is i = 0,
					// 50, 100 and so on. Below 20 bytes the step stays 0, so every byte updates
					// the tables.
					if (i >= step) {
						step += length / 20;
						t = System.currentTimeMillis();
						if (key != null) synchronized (uploadTableProgress) {
							uploadTableProgress.put(key, i);
							uploadTableSize.put(key, length);
							uploadTableTimestamp.put(key, t);
						}
					}
				}
			}
			// On completion, progress is set to the full length. Any entry whose last update is
			// more than an hour (3600000 ms) older than this upload's last sample is purged.
			if (key != null) synchronized (uploadTableProgress) {
				uploadTableProgress.put(key, length);
				Enumeration<String> e = uploadTableProgress.keys();
				while(e.hasMoreElements()) {
					String k = e.nextElement().toString();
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
	 * The checks run in order and the first matching token decides; a null header or unparsable
	 * version gives false. A Safari token without Version/ or CriOS/ falls through to the Firefox,
	 * Chrome and iOS checks. Tokens must not sit at index 0.
	 */
	private static boolean checkUserAgent(String header) {
		try {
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
	 * Splits on dots, underscores and spaces, so "3_1_2 like" and "3.1.2" both give 3 and 1. A
	 * greater major passes whatever the minor. An equal major needs minor >= the given value. A
	 * missing minor throws and gives false.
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
	 * The query is cut only when '?' is past index 0.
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
	 * Matches exactly two segments, "/a/b". Here a has no dot, and b has no dot or contains
	 * ".login" after its first character. "/abc/home" and "/abc/home.login" match;
	 * "/abc/home.html" does not. A trailing slash still gives three parts, because split drops
	 * trailing empty strings.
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
	 * Loopback callers pass without a key. Otherwise the key is the first segment (new format) or
	 * the text after "/pin." or "/login.".
	 */
	private static boolean checkUrlKey(String name, InetAddress addr, boolean newformat) {
		try {
			int i = name.indexOf("?");
			if (i > 0) name = name.substring(0, i);
			if (newformat) {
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
	 * A value ends at the first space, comma or semicolon. The first matching name wins. A missing
	 * cookie or a null header gives null.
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
	 * A null redirect from the user hook sleeps up to 2 s and returns false. Content-length 8 is
	 * the byte count of "redirect".
	 */
	private static boolean rootRedirect(OutputStream raw, InetAddress addr, boolean secure, String version, String useragent, String host) {
		try {
			String redirect = userCode.WebRootRequestEvent(addr, secure, (useragent == null)? "" : useragent)	;
			if (redirect == null) {
				Thread.sleep((long)(Math.random() * 2000));
				return false;
			}
			Writer out = new OutputStreamWriter(raw, "UTF-8");
			out.write(version);
			out.write(" 302 Found\r\n");
			out.write("Location: ");
			out.write((secure) ? "https://" : "http://");
			out.write(host);
			if (!redirect.startsWith("/")) out.write('/');
			out.write(redirect);
			out.write("\r\n");
			out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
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
	 * Old form: "/dir/pin.KEY" gives path "dir" and urlkey "KEY". New form: "/KEY/PATH" or
	 * "/KEY/PATH.login", where urlkey is KEY and path is PATH. Any other shape fails after a
	 * random delay.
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
			int mode = Access.checkPinPageRequest(urlkey, key, path, addr, secure);
			// Negative modes other than -5, -3 and -2 are refused.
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
			// Mode -3 issues a fresh key, which both response branches send as a cookie.
			if (mode == -3) key = Access.prepareAuthentication();
			String fileName = (mode == -5)? path + "/index.hsm" : SystemState.getSkin(path) + "/pin.hsc";
			RaldabexFile theFile = new RaldabexFile(docroot, fileName);
			if (theFile.getBytes() == null) {
				raldabex.errorLog("SECURITY ALERT: HTTP SERVER ERROR - REASON: FILE NOT FOUND - IP: " + addr.getHostAddress() + " FILE: " + filename);
				Thread.sleep((long)(Math.random() * 5000));
				return false;
			}
			byte theData[];
			boolean redirect;
			// A redirect happens when exactly one of the two holds: mode is -5, or the URL is a
			// pin URL. The Location then switches between the pin and login forms of the same URL.
			if (mode == -5 ^ pinurl) {
				redirect = true;
				theData = "redirect".getBytes();
			} else {
				redirect = false;
				theData = util.pageParser(theFile, path, query, false, cachemanifest);
				// Compression runs before the headers, so Content-length below is the gzipped
				// size.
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
					if (newformat) {
						out.write(filename);
						if (pinurl) {
							out.write(".login");
						}
					} else if (pinurl) {
						// replaceAll swaps every occurrence in the path, not just the last one.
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
					long timestamp = SystemState.runTimeStampGet();
					// The extra 1000 ms allows for HTTP dates only carrying whole seconds.
					if (timestamp <= ifmodifiedsince + 1000) {
						out.write(" 304 Not Modified\r\n");
						out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
						out.write("Last-Modified: " + dateFormat.format(new Date(timestamp)) + "\r\n");
						out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
						out.write("Cache-Control: no-store, no-cache\r\n\r\n");
						out.flush();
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
			// The writer was flushed above, so the headers reach raw before the body bytes.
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
	 * Only the part of the query before the first '.' is used. "1234" is a pin alone and
	 * "1234*5678" is a pin and a puk. StringTokenizer skips empty tokens, so "*1234" counts as one
	 * token.
	 */
	private boolean pinAuthentication(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query) {
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			StringTokenizer st = new StringTokenizer(query, "*");
			int tok = st.countTokens();
			String pin;
			String puk;
			switch(tok) {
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
			// Each Content-length matches its ASCII body: error 5, puk 3, authorized 10.
			if (!version.startsWith("HTTP")) return false;
			String key = Access.checkAuthenticationRequest(puk, pin, getCookie(cookieheader, "key"), addr, secure);
			if (key == null) {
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

	private boolean pinLogout(Writer out, InetAddress addr, String cookieheader, String version, boolean head, String query) {
		int sep;
		if ((sep = query.indexOf('.')) > 0) query = query.substring(0, sep);
		try {
			// Any query other than "logout" is a reset. The cookie is overwritten with VOID and
			// the body is "lock".
			boolean reset = !query.equals("logout");
			Access.logoutRequest(getCookie(cookieheader, "key"), reset, addr);
			// The logout request is already sent above, even when no HTTP response follows.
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
	 * Returns true only for check -5. Other negatives sleep and send nothing. Non-negative results
	 * and -2 get an "authenticate" reply and return false.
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
	 * Returns true when the ACL allows the request. Otherwise it answers "ack" and returns false.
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
			out.write("ack");
			out.flush();
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
