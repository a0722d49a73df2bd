package com.raldabex;

import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;

class RequestProcessor implements Runnable
{
    private static java.util.HashSet<String> cameraRemoteRequestAuthorizedAddressSet = new java.util.HashSet<String>();
    private java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    
    private boolean getCameraStream(OutputStream raw, Writer out, InetAddress addr, boolean secure, String cookieheader, String version, boolean head, boolean gzip, String query)
    {
        long index;
        int camera;
        long camid;
        String queryid = null;
        int width, height;
        int frameperiod = Configuration.CamerasRefreshMillis;
        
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
                        case 6:
                            frameperiod = Integer.parseInt(sa[5]);		// frame period, then width and height
                        case 5:
                            queryid = sa[0];
                            index = Long.parseLong(sa[1]);
                            camera = Integer.parseInt(sa[2]);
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
                        SystemState.setVideoStreamStatus(sessionid, queryid, camid);
                        long currentcamid, frametimestamp, t, authtimestamp;
                        frametimestamp = authtimestamp = System.currentTimeMillis();		// current time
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
                            if (t > authtimestamp+60000)	// check authorization every 60 seconds
                            {
                                if (!authorizationCheck(out, addr, secure, cookieheader, version, head, 2)) return false;
                                authtimestamp = t;
                            }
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
                
                SystemState.deleteVideoStreamStatus(sessionid, queryid);
                return false;
                
            default:
                return false;
        }
    }
    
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
            
            host = addr.getHostAddress();
            if (trustedpassword.length() == 0 || !trustedpassword.equals(password))	// no trusted password
            {
                if (!secureConnection && !Configuration.HTTPServerLowSecurityEnabled && !addr.isLoopbackAddress())	// check for secure
                {
                    Thread.sleep(10000);	// sleep 10 seconds and fail
                    return false;
                }
                synchronized(cameraRemoteRequestAuthorizedAddressSet)
                {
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
            try {Thread.sleep(10000);} catch (Exception e3) {}	// sleep 10 seconds
        }
        return false;
    }
    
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

}
