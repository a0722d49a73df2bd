package stubs;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Stands in for an IR gateway's ASCII interface (IRTrans server) on 127.0.0.1:port: after "ASCI" a
 * line "Asnd REMOTE,COMMAND" is answered "**NNNNN RESULT OK" (NNNNN the reply's length) when it holds
 * that remote and command, else with a RESULT ERROR line; each command sent is printed.
 *
 * java -cp raldabex.jar stubs.IRGateway PORT REMOTE,COMMAND ...
 */
public class IRGateway extends LineServer {
	final HashSet<String> codes;

	public IRGateway(int port, String... codes) throws Exception {
		super(port, "ISO-8859-1");
		this.codes = new HashSet<String>(Arrays.asList(codes));
		start();
	}

	void serve(BufferedReader in, OutputStream out) throws Exception {
		char[] mode = new char[4];
		if ((in.read(mode) != 4) || !new String(mode).equals("ASCI"))
			return;
		for (String line; (line = in.readLine()) != null;) {
			String r;
			if (!line.startsWith("Asnd "))
				r = "RESULT ERROR: unknown command";
			else if (codes.contains(line.substring(5).trim())) {
				r = "RESULT OK";
				System.out.println(line.substring(5).trim());
			} else
				r = "RESULT ERROR: " + line.substring(5).trim() + " not found";
			out.write(String.format("**%05d %s\n", r.length() + 9, r).getBytes("ISO-8859-1"));
		}
	}

	public static void main(String[] args) throws Exception {
		new IRGateway(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).join();
	}
}
