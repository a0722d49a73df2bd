package stubs;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stands in for a music server's command line (Logitech Media Server CLI) on 127.0.0.1:port: each
 * line of URL-encoded terms is echoed back URL-encoded, as the server does; a "PLAYERID button
 * BUTTON" line is kept as a press of that player and printed.
 *
 * java -cp raldabex.jar stubs.MusicServer PORT
 */
public class MusicServer extends LineServer {
	// player id -> the buttons pressed, in order
	public final Hashtable<String, Vector<String>> presses = new Hashtable<String, Vector<String>>();

	public MusicServer(int port) throws Exception {
		super(port, "UTF-8");
		start();
	}

	void serve(BufferedReader in, OutputStream out) throws Exception {
		for (String line; (line = in.readLine()) != null;) {
			String[] t = line.trim().split(" ");
			StringBuilder echo = new StringBuilder();
			for (int i = 0; i < t.length; i++) {
				t[i] = URLDecoder.decode(t[i], "UTF-8");
				echo.append(i > 0 ? " " : "").append(URLEncoder.encode(t[i], "UTF-8").replace("+", "%20"));
			}
			if ((t.length == 3) && t[1].equals("button")) {
				presses.computeIfAbsent(t[0], k -> new Vector<String>()).add(t[2]);
				System.out.println(t[0] + " button " + t[2]);
			}
			out.write((echo + "\n").getBytes("UTF-8"));
		}
	}

	public static void main(String[] args) throws Exception {
		new MusicServer(Integer.parseInt(args[0])).join();
	}
}
