package com.raldabex;

import java.io.BufferedOutputStream;
import java.io.Writer;
import java.net.InetAddress;

/**
 * Answers /axis-cgi requests as an Axis camera would, from the frames of the configured cameras:
 * jpg/image.cgi (one JPEG) and mjpg/video.cgi (a Motion JPEG stream), with the parameters camera
 * (1-based, default 1), resolution (WxH) and fps. Served to trusted addresses (Access.isTrustedIP),
 * or to all when HTTPServerLowSecurityEnabled.
 */
class AxisDecoder {
	static void axisStreamEmulator(BufferedOutputStream raw, Writer out, InetAddress addr, String filename) {
		if (!Configuration.HTTPServerLowSecurityEnabled && !Access.isTrustedIP(addr))
			return;
		int q = filename.indexOf('?');
		String path = (q < 0) ? filename : filename.substring(0, q);
		int camera = 0, width = 0, height = 0, period = Configuration.CamerasRefreshMillis;
		try {
			for (String p : (q < 0) ? new String[0] : filename.substring(q + 1).split("&")) {
				String v = p.substring(p.indexOf('=') + 1);
				if (p.startsWith("camera="))
					camera = Integer.parseInt(v) - 1;
				else if (p.startsWith("resolution=")) {
					width = Integer.parseInt(v.substring(0, v.indexOf('x')));
					height = Integer.parseInt(v.substring(v.indexOf('x') + 1));
				} else if (p.startsWith("fps=") && (Integer.parseInt(v) > 0))
					period = Math.max(1000 / Integer.parseInt(v), Configuration.CamerasRefreshMillis);
			}
			CameraFrame frame = SystemState.cameraGet(camera, width, height);
			boolean video = path.equals("/axis-cgi/mjpg/video.cgi");
			if ((frame == null) || (!video && !path.equals("/axis-cgi/jpg/image.cgi"))) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n\r\nNot Found");
				out.flush();
				return;
			}
			if (!video) {
				out.write("HTTP/1.0 200 OK\r\nContent-Type: " + frame.mimetype + "\r\nContent-Length: " + frame.data.length + "\r\n\r\n");
				out.flush();
				raw.write(frame.data);
				raw.flush();
				return;
			}
			out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=myboundary\r\n\r\n");
			while (frame != null) {
				out.write("--myboundary\r\nContent-Type: " + frame.mimetype + "\r\nContent-Length: " + frame.data.length + "\r\n\r\n");
				out.flush();
				raw.write(frame.data);
				raw.write("\r\n".getBytes());
				raw.flush();
				Thread.sleep(period);
				frame = SystemState.cameraGet(camera, width, height);
			}
		} catch (Exception e) {
			// a bad parameter or a client gone: the connection closes
		}
	}
}
