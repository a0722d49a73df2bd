package com.raldabex;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

class RequestProcessor implements Runnable
{	
	private static final Executor exec = Executors.newCachedThreadPool();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
		
	private boolean virtualRemote(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String f, boolean rio)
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
			if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false; //No Authorization	
		}
		if (head==true) return false; //HEAD not allowed
		if (rio==false) 
		{
			//Extraction of userId and sessionId
			String[] qa=f.split("[\\.]");
			switch(qa.length) 
			{ 
			case 2:
			case 3:
			{
				f=qa[0];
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
			if ((sep=f.lastIndexOf('@')) >= 0) 
			{
				String id=URLDecoder.decode(f.substring(0,sep), "UTF-8");
				String rem=URLDecoder.decode(f.substring(sep+1), "UTF-8");
				
				String[] fields=f.substring(0,sep).split("@",-1);
				HashMap <String,String> hfields=null;
				{
					
					//Check if permissions are available for the specified command
					if (rio==false)
					{
						if (!aclCheckAndResponse("io",rem+"="+id,out,cookieheader,version,addr)) return true;
					}
					else if (!acl.allowed(true,"!RIO","io",rem+"="+id)) return true;

					//If name is a variable save it to external variables
					if (rem.startsWith("$")) 
					{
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
						hfields=new HashMap<String,String>();
						for (int i=0; i<fields.length; i+=2) hfields.put(URLDecoder.decode(fields[i], "UTF-8"),URLDecoder.decode(fields[i+1], "UTF-8"));
					}
					String userRet=PluginsWrapper.interceptUserKeys(sessionId, userId, rem, id, hfields);

					if (userRet==null)
					{
						//handle user remote commands
						switch(Configuration.userCommandMode) 
						{ 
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
						if (fields.length==1) pluginRet=userCode.userCommand(sessionId,userId, rem,id);
						else pluginRet=userCode.userSubmit(sessionId, userId, rem, hfields);
						if (pluginRet!=null && (userRet==null || userRet.length()==0)) userRet=pluginRet; 
					}
					else noEvent=true;


					//Handles return value if it begins with "!" or "page:" or is an error 
					if (userRet!=null)
					{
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


	private boolean irTrans(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String f)
	{
		int ret=0;

		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false; //No Authorization	
		if (head==true) return false; //HEAD not allowed

		int sep;
		if ((sep=f.indexOf('.')) > 0) f=f.substring(0,sep);
		try
		{

			int s=f.lastIndexOf('@');
			String command=URLDecoder.decode(f.substring(0,s), "UTF-8");
			String irid=URLDecoder.decode(f.substring(s+1), "UTF-8");
			//Check if permissions are available for the specified command
			if (!aclCheckAndResponse("io",irid+"="+command,out,cookieheader,version,addr)) return true;

			ret=raldabex.irtransCommand(irid,command);
			raldabex.messageLog("WEB IRTRANS ["+irid+"]: "+command+(ret==-1?" [ERROR]":" [OK]"));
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


	private boolean userTimers(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String f)
	{
		int ret=0;

		if (!authorizationCheck(out,addr,secure,cookieheader,version,head,3)) return false; //No Authorization	
		if (head==true) return false; //HEAD not allowed

		int sep;
		if ((sep=f.indexOf('.')) > 0) f=f.substring(0,sep);
		try
		{
			//action*name*times*duration*days
			StringTokenizer st=new StringTokenizer(f, "*");

			
			if (st.countTokens()==5)
			{
				int action=Integer.parseInt(st.nextToken());
				String name=st.nextToken();
				String times=st.nextToken();
				int duration=Integer.parseInt(st.nextToken());
				String days=st.nextToken();
				//Check if permissions are available for the specified command
				if (!aclCheckAndResponse("timer",name+"="+action,out,cookieheader,version,addr)) return true;
			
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
			raldabex.messageLog("WEB TIMER COMMAND ["+f+"]: "+(ret!=0?" [OK]":" [ERROR]"));
			return true;
		}
		catch (Exception e1) 
		{
			return false;
		}

	}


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
			if (isWithinRoot(documentRootDirectory, filename))
			{
				RaldabexFile theFile = new RaldabexFile(documentRootDirectory, filename);
				theData=theFile.getBytes();
			}
			if (theData!=null) 
			{				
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
					out.write("Content-length: "+(13+frame.mimetype.length()+data64.length)+"\r\n");
					out.write("Content-type: text/plain\r\n");
					out.write("Cache-Control: no-store, no-cache\r\n\r\n");
					out.flush();
					if (!head)
					{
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


}
