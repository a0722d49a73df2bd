package com.raldabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

class RequestProcessor implements Runnable {

   private static Hashtable<String,Integer> uploadTableProgress = new Hashtable<String,Integer>();
   private static Hashtable<String,Integer> uploadTableSize = new Hashtable<String,Integer>();
   
	 private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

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
            String command = (x1>0)?query.substring(0,x1):query,param;
            int sep;
            if ((sep=command.indexOf('.'))>0) command = command.substring(0,sep);
				  int x2;
            if (command.equals("ls")) {
               if ((x2=query.indexOf('*',x1+1))==-1) {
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
				      if ((x2=query.indexOf('*',x1+1))!=-1) {
						      transactionid = key+"_"+java.net.URLDecoder.decode(query.substring(x1+1,x2),"UTF-8");
							    sizedata = "s".equals(java.net.URLDecoder.decode(query.substring(x2+1),"UTF-8"));
						} else {
						      transactionid = key+"_"+java.net.URLDecoder.decode(query.substring(x1+1),"UTF-8");
							    sizedata = false;
						}
				      synchronized (uploadTableProgress) {
					      if (uploadTableProgress.containsKey(transactionid)) {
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

            if (responseBytes==null) {
               out.write(version);
               out.write(" 200 OK\r\n");
               out.write("Date: " + dateFormat.format(new Date()) + "\r\n");
               out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
               out.write("Content-length: "+5+"\r\n");
               out.write("Content-type: text/plain\r\n");
               out.write("Cache-Control: no-store, no-cache\r\n\r\n");
               out.write("error");
               out.flush();
               return false;
            }        
                       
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
   

   private boolean getState(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader,
                                String version, boolean head, boolean gzip, String query) {
      String json = "";
      String clientid=null,page=null,scope=null;
      long ts;
      
      String qa[] = query.split("[\\.]");
        switch (qa.length) {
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


 
}
