package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * Handlers for web admin requests. Each one checks authorization, writes its reply on out, and
 * sends binary bodies on raw after flushing out. Each returns false when authorization fails or an
 * exception occurs.
 */
class RequestProcessor implements Runnable {
	
	/**
	 * SimpleDateFormat is not thread-safe, so this instance must stay confined to one thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

	/**
	 * True only when relative, resolved against the normalized absolute root, is still under the
	 * root after normalization. A null root means the working directory, and any path error gives
	 * false. Example: root /www with "a/../../etc" normalizes to /etc and is rejected.
	 */
	private static boolean withinRoot(File root, String relative) {
		try {
			Path base = (root == null ? new File("") : root).toPath().toAbsolutePath().normalize();
			return base.resolve(relative).normalize().startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}
    
	private boolean getUsers(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String json = "";
		int sep;
		
		// remove file extension, if it exists
		if ((sep = query.indexOf(0x2E)) > 0)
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
				// Closing the gzip stream writes its trailer, so reading baos before the close
				// gives an incomplete stream.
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
				// Headers go through the Writer and the body through raw. The Writer must be
				// flushed first, or the body could reach the socket ahead of the headers.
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
		String ret;
		NetworkConfiguration net = null;
		int sep;
		
		// remove file extension if any exists
		if ((sep = query.lastIndexOf(0x2E)) > 0)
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
			// The PUK change is tested before the admin check. Any user who passes the level-3
			// check may make it, and only for the user tied to the key cookie.
			if (sa[0].equals("puk") && sa.length == 3) {
				String uid = Access.getUserId(key);
				// security alert message
		        ret = Access.modifyUserPuk(uid, sa[1], sa[2]);
		        raldabex.messageLog("SECURITY ALERT: WEB ADMIN - USER [" + uid + "] " + " PUK SELF MODIFIED [" + ret + "]");
		        
			} else if (Access.checkAdmin(key)) {
				// command handling from here on requires administrative access
				
				if (sa.length > 1) {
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
							String[] pages = new String[3];
							for (int i = 0; i < 3; i++)
								pages[i] = (sa[6 + i].equals("null"))? "": sa[6 + i];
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
							// Clearing net skips the restart below.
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
					// Services are started again even when writing the files fails, so the network
					// is not left stopped.
					net.startNetwork(serviceModel);
					// security alert message
					raldabex.errorLog("SECURITY ALERT: WEB ADMIN - CONFIGURATION UPDATE ERROR");
				}
			}
			return true;
		} catch (Exception e) { }
		return false;
	}	

	private boolean raldabexKill(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query) {
		String ret;
		int sep;
		
		if ((sep = query.indexOf(0x2E)) > 0)
			query = query.substring(sep + 1);	
		
		try {
			// catch invalid or expired connections
			if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 3))
				return false;

			String key = getCookie(cookieheader,"key");
			if (Access.checkAdmin(key)) {
				raldabex.messageLog("SECURITY ALERT: MANAGER - RALDABEX SERVER KILLED AND RESTARTED");
				// Only a flag is set here, and the reply is still written below.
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
				if ((sep = query.indexOf(0x2E)) > 0)
					query = query.substring(0, sep);
				
				// Pairs are split at "=", and an entry without exactly one "=" is ignored.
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
					// The length 5 matches the "error" body.
					out.write("Content-length: 5\r\n");
					out.write("Content-type: text/plain\r\n");
		            out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.write("error");
					
					out.flush();
					// A reply has been written, yet false is returned. The same holds for the
					// "noaccess" reply below.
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
		boolean[] tagMatch = new boolean[tagItems.length];
		int tagIndex = 0;
		boolean indexIncrementFlag = false;
		boolean objectsFlag = false;
		boolean commentFlag = false;
		boolean matchingFlag;
		String objId = null;
		boolean objFlag = false;
		StringBuffer dataBuffer = new StringBuffer();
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
				if ((sep = query.indexOf(0x2E)) > 0)
					query = query.substring(0, sep);
				
				// read the dictionary file
				if (withinRoot(documentRootDirectory, query + "/code/dictionary.xml")) {
					RaldabexFile theFile = new RaldabexFile(documentRootDirectory, query + "/code/dictionary.xml");
					theData = theFile.getBytes();
				} else theData = null;
				RaldabexFile hscFile;
				if (theData != null) {
					for (int i = 0; i < theData.length; i++) {
						byte b = theData[i];

						// check for ID token
						if (!objFlag) {

							// match xml tags against a fragment contained within the tag array
							matchingFlag = false;
							// Matcher for the fragments in tagItems. tagIndex is the position
							// reached inside a fragment, and tagMatch marks the fragments whose
							// earlier characters all matched. At tagIndex 0 every fragment is
							// tried; after that, only the marked ones are. Example: after "<!"
							// only "<!--" and "<![CDATA[]]>" are still marked, and a following "-"
							// leaves just the comment fragment.
							for (int x = 0; x < tagItems.length; x++) {
								// check against tagItems pointed to by tagIndex value
								if ((tagIndex != 0 && !tagMatch[x]) || tagItems[x].length() <= tagIndex || b != tagItems[x].charAt(tagIndex)) {
									// no match for this item, test against others
									tagMatch[x] = false;
								} else {
									matchingFlag = true;
									if (tagIndex == tagItems[x].length() - 1) {
										// end of tag search reached - a match has occurred - get tagIndex to
										// increment no more, clean out the buffer
										indexIncrementFlag = false;
										tagIndex = 0;
										// While a comment is open, every completed fragment except
										// "-->" is ignored. So tags inside comments are never
										// acted on, and comment bytes never reach the output.
										if (commentFlag) {
											if (x == 2) commentFlag = false;
											break;
										}
										switch(x) {
											case 0:
												// Only after the objects start tag does a CDATA
												// placeholder get filled.
												objectsFlag = true;
												tagBuffer.append((char)b);
												dataBuffer.append(tagBuffer);
												tagBuffer = new StringBuffer();
												break;
											case 1:
												commentFlag = true;
												tagBuffer = new StringBuffer();
												break;
											case 2:
												commentFlag = false;
												tagBuffer = new StringBuffer();
												break;
											case 3:
												objFlag = true;
												tagBuffer.append((char)b);
												dataBuffer.append(tagBuffer);
												tagBuffer = new StringBuffer();
												break;
											// The empty CDATA placeholder is replaced with the
											// bytes of <query>/<objId>.hsc, where objId is the
											// last id read from an obj tag. Before the objects
											// section the placeholder is copied through unchanged.
											// Example: after <obj id="lamp"> the placeholder
											// becomes the contents of lamp.hsc wrapped in CDATA.
											case 4:
												if (objectsFlag) {
													if (withinRoot(documentRootDirectory, query + "/" + objId + ".hsc")) {
														hscFile = new RaldabexFile(documentRootDirectory, query + "/" + objId + ".hsc");
														hscData = hscFile.getBytes();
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
							// A byte that continues no fragment flushes any partly matched
							// fragment to the output, followed by the byte itself. Inside a
							// comment both are dropped.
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
								// The index moves on once per byte, after every fragment has been
								// tested at the same position. Moving it inside the loop would
								// test later fragments one character ahead.
								tagIndex++;
								// add character to tagBuffer
								if (!commentFlag) tagBuffer.append((char)b);
							}
							
						} else {
							// check to see if terminator is found within the sequence
							if ((char)b == '"') {
								// the object id is complete
								objFlag = false;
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
					theData = new byte[dataBuffer.length()];
					// Bytes were stored as sign-extended chars, and casting back keeps the low
					// eight bits, so every byte round-trips unchanged. Example: 0xC3 becomes char
					// 0xFFC3 and returns as 0xC3.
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

}
