package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an Axis IP camera on 127.0.0.1:port (HTTP, Basic authentication when a user is
 * given): any GET answers a 320x240 JPEG it draws with its frame counter and the time, except the
 * PTZ commands /axis-cgi/com/ptz.cgi?FUNCTION=ACTION, which it records and answers "OK".
 *
 * java -cp raldabex.jar stubs.IPCamera PORT [USER PASSWORD]
 */
public class IPCamera {
	public final Vector<String> commands = new Vector<String>();
	final HttpServer server;
	int counter = 0;

	public IPCamera(int port, String user, String password) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			if ((user != null) && !("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes())).equals(auth))
				reply(x, 401, "text/plain", "Unauthorized".getBytes());
			else if (x.getRequestURI().getPath().equals("/axis-cgi/com/ptz.cgi")) {
				commands.add(x.getRequestURI().getQuery());
				System.out.println("command " + x.getRequestURI().getQuery());
				reply(x, 200, "text/plain", "OK".getBytes());
			} else
				reply(x, 200, "image/jpeg", frame());
		});
		server.start();
	}

	synchronized byte[] frame() {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color((counter * 40) % 256, 90, 160));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
		g.drawString("frame " + (++counter), 20, 100);
		g.drawString(new Date().toString().substring(11, 19), 20, 150);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", b);
		} catch (Exception e) {
		}
		return b.toByteArray();
	}

	static void reply(HttpExchange x, int code, String type, byte[] body) throws java.io.IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new IPCamera(Integer.parseInt(args[0]), (args.length > 2) ? args[1] : null, (args.length > 2) ? args[2] : null);
	}
}
