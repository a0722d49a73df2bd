package stubs;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Stands in for an SMTP server on 127.0.0.1:port: it answers HELO/EHLO, MAIL, RCPT, DATA and QUIT
 * and keeps each mail it receives (envelope and message, dots unstuffed), printing its head.
 *
 * java -cp raldabex.jar stubs.SMTPSink PORT
 */
public class SMTPSink extends LineServer {
	public final Vector<String> mails = new Vector<String>();

	public SMTPSink(int port) throws Exception {
		super(port, "UTF-8");
		start();
	}

	void serve(BufferedReader in, OutputStream out) throws Exception {
		StringBuilder mail = new StringBuilder();
		out.write("220 sink ready\r\n".getBytes());
		for (String line; (line = in.readLine()) != null;) {
			String c = line.toUpperCase();
			if (c.startsWith("QUIT")) {
				out.write("221 bye\r\n".getBytes());
				break;
			} else if (c.startsWith("DATA")) {
				out.write("354 end with .\r\n".getBytes());
				while (!(line = in.readLine()).equals("."))
					mail.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
				mails.add(mail.toString());
				System.out.println(mail.substring(0, mail.indexOf("\r\n\r\n") + 2));
				mail = new StringBuilder();
				out.write("250 queued\r\n".getBytes());
			} else if (c.startsWith("HELO") || c.startsWith("EHLO") || c.startsWith("MAIL") || c.startsWith("RCPT")) {
				mail.append(line).append("\r\n");
				out.write("250 ok\r\n".getBytes());
			} else
				out.write("500 unknown\r\n".getBytes());
		}
	}

	public static void main(String[] args) throws Exception {
		new SMTPSink(Integer.parseInt(args[0])).join();
	}
}
