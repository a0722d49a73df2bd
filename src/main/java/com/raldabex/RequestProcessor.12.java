package com.raldabex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Writes response headers through the Writer and binary bodies through the raw stream of the same
 * connection.
 */
class RequestProcessor implements Runnable {

  /**
   * SimpleDateFormat is not thread-safe, so this stays an instance field and is never shared
   * across threads.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

  /**
   * Sends the HA variable list from haVars(timestamp) to the HA peer, one item per CRLF line.
   */
  private void haVarsList(OutputStream raw, Writer out, InetAddress addr, String httpversion, boolean head, boolean accept_gzip, String timestamp) {
    long ts;
    boolean ret;
    try {
      // A missing or non-numeric timestamp becomes 0 and is still passed to haVars.
      ts = Long.parseLong(timestamp);
    } catch (Exception e) {
      ts = 0;
    }
    // only the HA peer is allowed to request the list
    try {
      // Mode -1 accepts only the master address and mode 1 only the slave address. Any other mode
      // refuses.
      switch (Configuration.haMode) {
      case -1:
        ret = (Configuration.haMasterIP.equals(addr)) ? true : false;
        break;
      case 1:
        ret = (Configuration.haSlaveIP.equals(addr)) ? true : false;
        break;
      default:
        ret = false;
      }
    } catch (Exception e) {
      // An unset peer address makes equals throw, and that is treated as a refusal.
      ret = false;
    }
    try {
      if (ret == false) {
        raldabex.errorLog(new StringBuilder().append("HA: VARS LIST REQUEST FROM UNAUTHORIZED SOURCE [").append(addr.getHostAddress()).append("]").toString());
        // Waits from 0 to just under 5000 ms, then returns without writing any response.
        Thread.sleep((int)(Math.random() * 5000.0));
        return;
      }
      StringBuffer so = new StringBuffer();
      Vector<String> items = SystemState.haVars(ts);
      for (int i = 0; i < items.size(); i++) {
        so.append(items.elementAt(i));
        so.append("\r\n");
      }
      // The fixed last line lets the peer tell a complete list from a cut-off one.
      so.append("***END***\r\n");
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      byte[] theData;
      // Bodies of 500 characters or fewer go uncompressed even when the client accepts gzip.
      if (accept_gzip == true && so.length() > 500) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        theData = so.toString().getBytes();
        gzos.write(theData, 0, theData.length);
        gzos.close();
        theData = baos.toByteArray();
        out.write(new StringBuilder().append("Content-length: ").append(theData.length).append("\r\n").toString());
        out.write("Content-encoding: gzip\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        // The Writer must be flushed before raw bytes are written, or buffered headers could reach
        // the socket after the gzip body.
        out.flush();
        if (head == false) {
          raw.write(theData);
          raw.flush();
        }
      } else {
        out.write(new StringBuilder().append("Content-length: ").append(so.length()).append("\r\n").toString());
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
   * Sends the HA peer a listing of the working directory tree.
   */
  private void haFilesList(OutputStream raw, Writer out, InetAddress addr, String httpversion, boolean head, boolean accept_gzip) {
    boolean ret;
    // only the HA peer is allowed to request the list
    try {
      switch (Configuration.haMode) {
      case -1:
        ret = (Configuration.haMasterIP.equals(addr)) ? true : false;
        break;
      case 1:
        ret = (Configuration.haSlaveIP.equals(addr)) ? true : false;
        break;
      default:
        ret = false;
      }
    } catch (Exception e) {
      ret = false;
    }
    try {
      if (ret == false) {
        raldabex.errorLog(new StringBuilder().append("HA: FILES LIST REQUEST FROM UNAUTHORIZED SOURCE [").append(addr.getHostAddress()).append("]").toString());
        Thread.sleep((int)(Math.random() * 5000.0));
        return;
      }
      Vector<Boolean> dir = new Vector<Boolean>();
      Vector<String> name = new Vector<String>();
      Vector<Long> timestamp = new Vector<Long>();
      // The first line is the run timestamp, before any entries.
      StringBuffer so = new StringBuffer(new StringBuilder().append(SystemState.runTimeStampGet()).append("\r\n").toString());
      SystemState.haFiles(0, null, new File("."), dir, name, timestamp);
      for (int i = 0; i < name.size(); i++) {
        // Each entry line is 'D' or 'F', the timestamp, a space and the name, for example "F123
        // conf.txt".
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
        out.write(new StringBuilder().append("Content-length: ").append(theData.length).append("\r\n").toString());
        out.write("Content-encoding: gzip\r\n");
        out.write("Content-type: text/plain\r\n");
        out.write("Cache-Control: no-store, no-cache\r\n\r\n");
        out.flush();
        if (head == false) {
          raw.write(theData);
          raw.flush();
        }
      } else {
        out.write(new StringBuilder().append("Content-length: ").append(so.length()).append("\r\n").toString());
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
   * Sends one file under the working directory, and only to the HA slave.
   */
  private void haFile(OutputStream raw, Writer out, InetAddress addr, String httpversion, boolean head, String data) {
    boolean ret;
    // files are served to the HA slave only
    try {
      switch (Configuration.haMode) {
      case 1:
        ret = (Configuration.haSlaveIP.equals(addr)) ? true : false;
        break;
      default:
        ret = false;
      }
    } catch (Exception e) {
      ret = false;
    }
    try {
      if (ret == false) {
        raldabex.errorLog(new StringBuilder().append("HA: UNAUTHORIZED FILE REQUEST [").append(addr.getHostAddress()).append("]").toString());
        Thread.sleep((int)(Math.random() * 5000.0));
        return;
      }
      byte[] theData = null;
      String contentType = util.guessContentTypeFromName(data);
      File theFile = new File(data);
      // A file is read only if its canonical path lies within the working directory, it is not a
      // directory, and it is readable.
      if (isInsideBase(new File("."), theFile) && !theFile.isDirectory() && theFile.canRead()) {
        DataInputStream fis = new DataInputStream(new BufferedInputStream(new FileInputStream(theFile)));
        // The whole file is held in memory, and its length is narrowed to int.
        theData = new byte[(int)theFile.length()];
        fis.readFully(theData);
        fis.close();
      }
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      out.write(new StringBuilder().append("Content-length: ").append(theData.length).append("\r\n").toString());
      out.write(new StringBuilder().append("Content-type: ").append(contentType).append("\r\n").toString());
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
   * Tells whether f is base itself or lies beneath it.
   */
  private static boolean isInsideBase(File base, File f) throws IOException {
    String b = base.getCanonicalPath();
    // Canonical paths resolve "." and ".." segments and symbolic links, so a name like "../x" is
    // judged by where it really points.
    String p = f.getCanonicalPath();
    // The base itself counts as inside; haFile still refuses it because it is a directory.
    if (p.equals(b)) return true;
    // Adding the separator stops a sibling that shares the prefix from matching: with base
    // "/opt/app", "/opt/apps/x" starts with "/opt/app" but not with "/opt/app/". A base that
    // already ends in a separator, such as a root, is used as is.
    return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
  }

  private boolean webLog(Writer out, InetAddress addr, boolean secure, String cookieheader, String httpversion, boolean head, String data) {
    int sep;
    try {
      // Drops everything up to and including the first '.', but only when the dot is not at index
      // 0. For example, "x.a%20b" is logged as "a b".
      if ((sep = data.indexOf('.')) > 0) data = data.substring(sep + 1);
      if (authorizationCheck(out, addr, secure, cookieheader, httpversion, head, 0) == false) return false;
      // HEAD requests are authorized but log nothing and get no body.
      if (head == true) return false;
      raldabex.webLog(URLDecoder.decode(data,"UTF-8"));
      // The message is already logged; a request without an HTTP version gets no response written.
      if (httpversion.startsWith("HTTP") == false) return false;
      out.write(httpversion);
      out.write(" 200 OK\r\n");
      out.write(new StringBuilder().append("Date: ").append(dateFormat.format(new Date())).append("\r\n").toString());
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      // The body is the two characters CRLF, which matches this length.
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
      // The accepted length is 8 to 16 characters inclusive.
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
      // chpasswd reads "user:password" lines on standard input.
      proc = rt.exec("chpasswd");
      in = new PrintWriter(proc.getOutputStream());
      err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
      out = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      in.println(new StringBuilder().append("raldabex:").append(pwd).toString());
      in.flush();
      in.close();
      out.close();
      err.close();
      // Only an exception makes this method return false; neither command's exit status is read.
      proc.waitFor();
    } catch (Exception e) {
      return false;
    }
    try {
      // With -s, smbpasswd reads the new password twice from standard input, hence the two println
      // calls.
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
    // The restarts run even if the smbpasswd step threw.
    restartSSH();
    restartSamba();
    return true;
  }

  private void restartSSH() {
    Process proc;
    BufferedReader brerr;
    BufferedReader brout;
    int i;
    // The commands run in order: stop the service, kill any sshd left running, then start it.
    String[][] cmda = {{"/etc/init.d/ssh","stop"},{"killall","sshd"},{"/etc/init.d/ssh","start"}};
    try {
      Runtime rt = Runtime.getRuntime();
      for (i = 0; i < cmda.length; i++) {
        proc = rt.exec(cmda[i]);
        brerr = new BufferedReader(new java.io.InputStreamReader(proc.getErrorStream()));
        brout = new BufferedReader(new java.io.InputStreamReader(proc.getInputStream()));
        // Reading standard output to end of stream waits for the command to finish before destroy
        // is called.
        while (brout.readLine() != null) {}
        proc.destroy();
        brerr.close();
        brout.close();
      }
    } catch (Exception e) {}
  }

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

  private boolean getSystemStatus(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String httpversion, boolean head, boolean accept_gzip) {
    StringBuffer json = new StringBuffer("{\"systemstatus\":{");
    try {
      if (authorizationCheck(out, addr, secure, cookieheader, httpversion, head, 0) == false) return false;
      // A request without an HTTP version gets no response.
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
      out.write(new StringBuilder().append("Date: ").append(dateFormat.format(new Date())).append("\r\n").toString());
      out.write("Server: RALDABEX/3.5.0 BETA Build 0119\r\n");
      out.write(new StringBuilder().append("Content-length: ").append(json.length()).append("\r\n").toString());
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
