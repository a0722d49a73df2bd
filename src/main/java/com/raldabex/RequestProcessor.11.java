package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

// Handlers for incoming HTTP requests: wizard upload, cache manifest, file scanning, skin file checks,
// motion events, HTTP call, raw HTTP, PBX call and HA slave release.
class RequestProcessor implements Runnable
{
 /**
  * SimpleDateFormat is not thread-safe, so this instance must not be shared across threads.
  */
 private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
 /**
  * While null, no directory is skipped during file scans.
  */
 private static String documentPublicRootDirectoryPath;

//**** DOMINO WIZARD *****

 private boolean dominoWizard(OutputStream raw, Writer out,  File documentRootDirectory, InetAddress addr, boolean secure, String cookieheader, String version, int method, boolean head, boolean gzip, byte[] postStream, String query)
  {
   String response = null;
   Domino server;
   boolean authenticated = false;

  try
  {
   // Plain connections, bad queries and unknown keys all fall through to the 10 s wait below and
   // return false.
   if (secure)
   {
    // The query is "password&servername&put". Only the password is URL-decoded, and the lookup key
    // is "servername:password".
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

       if (FileServer.unzip(new File("plugins/bdwizard.zip"), new ByteArrayInputStream(postStream)))
       {
        userCode.registerWWW();
        SystemState.haFilesChangeNotify();
        raldabex.messageLog("ALERT: plugins/bdwizard www files changed");
        // Moving the run stamp forward makes manifestFile build a new manifest, so clients fetch
        // the changed wizard files.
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
  String ppath = "www/"+path+"/";
  String skin  = SystemState.getSkin(path);
  String skinpath = "www/"+skin+"/";

  if (!isWithinDirectory(new File("www"), new File(ppath)))
   return false;

  if (version.startsWith("HTTP"))
  { 
   try
   {
   int check = Access.checkFilesRequest(getCookie(cookieheader, "key"), null, addr, secure, 0);
    long timestamp;
    StringBuffer so;

    if (check != -1)
    {
     timestamp = SystemState.runTimeStampGet(); 
     // HTTP dates carry whole seconds only, so both stamps are cut to the second before comparing;
     // 12345 ms and 12999 ms both become 12000 and 12000.
     timestamp = timestamp-timestamp%1000;
     ifmodifiedsince = ifmodifiedsince-ifmodifiedsince%1000;

     // If the client's date is later than the server stamp, it gets a 304 now, and the stamp is
     // moved 10 s past the client's date so the next request builds a fresh manifest with a newer
     // Last-Modified.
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
      if (jf.canRead())
      {      
       JarFile jar = new JarFile(jf, false, ZipFile.OPEN_READ);
       Enumeration<JarEntry> e = jar.entries();

       while (e.hasMoreElements())
       {
        String name = e.nextElement().toString();

        if (name.startsWith(skinpath))
        {
         // substring(3) drops "www" and keeps the leading '/', so "www/s/a.png" becomes
         // "/s/a.png".
         if (name.endsWith(".png") || name.endsWith(".gif"))
          fset.add(name.substring(3));
        }
        else
        {
         // Outside the skin, only entries with no '/' after the fourth character count, such as
         // files directly under "www/".
         if (name.substring(4).indexOf('/') == -1)
         {
          if (name.endsWith(".png") || name.endsWith(".ico") || name.endsWith(".gif"))
           fset.add(name.substring(3));
         }
        }
       }
       jar.close();
      }

      scanFiles("www", null, new File(ppath), fset, true);
      scanFiles("www", null, new File(skinpath), fset, true);
      scanFiles("www", path, new File("www"+File.separator+"img"), fset, true);

      // With no file and no descend, only the direct children of root are visited, so only
      // top-level files of www are added.
      scanFiles("www", null, null, fset, false);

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
        // Paths with a "/nocache/" segment stay out of the CACHE section but still load through
        // NETWORK "*".
        if (!s.contains("/nocache/"))
        {
         so.append(this.URLEncode(s));
         so.append("\r\n");
        }
       }
      }
      
      so.append("\r\nNETWORK:\r\n");
      so.append("*\r\n");
     }
    }
    else
    {
     timestamp = System.currentTimeMillis();
     so = new StringBuffer("CACHE MANIFEST\r\n\r\n");
     so.append("# "+dateFormat.format(new Date(timestamp))+"\r\n\r\n");
     so.append("CACHE:\r\n");
     so.append("\r\nNETWORK:\r\n");
     so.append("*\r\n");
    }
 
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
      
     // Compression is used only when the client accepts gzip and the text is over 500 chars.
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
      // The headers written through out are flushed before the body bytes go through raw, so they
      // reach the client first.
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

 private static boolean isWithinDirectory(File base, File target)
 {
  try
  {
   String b = base.getCanonicalPath();
   String t = target.getCanonicalPath();
   // Canonical paths resolve ".." and links. The separator suffix keeps "www2" from passing as
   // inside "www".
   return t.equals(b) || t.startsWith(b + File.separator);
  }
  catch (Exception e) {return false;}
 }

 /**
  * Keeps '/' so path segments survive. Encodes a space as %20 rather than URLEncoder's '+'. Every
  * other character goes through URLEncoder one at a time.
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

 private void scanFiles(String root, String path, File file, HashSet<String> s, boolean descend)
 {
  try
  {
   File f = file == null ? new File(root) : file;
   if (f.isDirectory())
   {
    // Directories under the public document root are never listed. While that path is null,
    // nothing is excluded.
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
     // The entry is made relative to root, keeps its leading '/', and always uses '/'. With root
     // "www", path "p" and file www/img/a.png, this adds "/p/img/a.png".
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
  * A web file here is any file that is not a dotfile, .hsc, .hsm, text_*.txt, index.js, or inside
  * a directory ending in "/code". The String overload applies the same rules.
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
   // A name with no '/' makes substring throw, so it is reported as not a web file.
   if (filename.substring(0, sepidx).endsWith("/code"))
    return false;
   if (name.equals("index.js"))
    return false;	   
   return true;
  }
  catch (Exception e) {return false;}
 }

 private boolean getMotionEvents(Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, String query)
 {
  String json;
  int sep;

  // A suffix after the last '.' is dropped, for example "2.json" becomes "2". A '.' at index 0 is
  // kept.
  if ((sep = query.lastIndexOf('.')) > 0) query = query.substring(0, sep);

  try 
  {
   if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
    return false;

   if (!version.startsWith("HTTP"))
    return false;

   // Fields are split on runs of '*'. The first is a 1-based camera number, passed on as 0-based.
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
  try
  { 
   // Callers outside the trusted network are logged and get no response after a random wait of 0
   // to 5 s.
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
  String httpmethod, userid;

  try
  {
   if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 0))
   {
    out.flush();
    return false;
   }

   String key = getCookie(cookieheader, "key");
   userid = Access.getUserId(key);

   // HEAD stays HEAD. With no input stream the request is treated as GET, otherwise as POST.
   httpmethod = head ? "HEAD" : ((in == null) ? "GET" : "POST");

   // User code writes the whole response through raw. Nothing is written here on success.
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

   // Two forms are accepted: "/caller/called", or "?from=...&to=..." in any order.
   if (query.charAt(0) == '/')
   {  
    StringTokenizer st = new StringTokenizer(query, "/");    

    if (st.countTokens() == 2)
    {
     host = addr.getHostAddress();
     caller = URLDecoder.decode(st.nextToken(),"UTF-8");
     ati = caller.indexOf('@');
     // Anything from '@' on is dropped, so "101@host" becomes "101".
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

   // A request without an HTTP version gets the bare body with no status line or headers.
   if (version.startsWith("HTTP"))
   {
    out.write(version);
    out.write(" 200 OK\r\n");
    out.write("Date: "+dateFormat.format(new Date())+"\r\n");
    out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
    // 3 and 5 are the lengths of "ack" and "error".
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
  boolean ack;
  try
  {
   // The release is acknowledged only in slave mode (-1) and only from the configured master
   // address. Every other case answers "error".
   switch (Configuration.haMode)
   {
    case -1: // Slave Mode
     {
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
    
  // Every request is logged, whether or not it is acknowledged.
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
}
