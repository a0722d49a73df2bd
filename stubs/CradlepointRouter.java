package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stands in for a Cradlepoint router's SSH command line: an SSH server on 127.0.0.1 with password
 * login that holds the router status as a JSON tree. "get PATH..." prints the value at one path, or
 * one object keyed by path for several; "set PATH JSON" changes the status; "reboot" stops the server
 * for 6 s; any other command is an error. The counters status.wan.stats.in/out count the bytes of the
 * commands received and of the answers sent.
 * java -cp raldabex.jar stubs.CradlepointRouter [port [user [password]]]   (22 admin admin)
 */
public class CradlepointRouter {
	final JSONObject root = new JSONObject(
			"{status:{wan:{connection_state:'connected',stats:{in:0,out:0}},system:{wan_signal_strength:82.5}}}");
	final int port;
	final String user, password;
	SshServer sshd;

	public CradlepointRouter(int port, String user, String password) {
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		new CradlepointRouter(args.length > 0 ? Integer.parseInt(args[0]) : 22, args.length > 1 ? args[1] : "admin",
				args.length > 2 ? args[2] : "admin").listen();
		Thread.currentThread().join();
	}

	public synchronized void listen() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		// the algorithms of the router's SSH server that the driver's client (ganymed-ssh2) speaks
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, List.of(BuiltinDHFactories.dhg14),
				ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
		sshd.setMacFactories(List.of(BuiltinMacs.hmacsha1));
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		sshd.setCommandFactory((channel, command) -> new Exec(command));
		sshd.start();
		System.out.println("Cradlepoint router stand-in on 127.0.0.1:" + port);
	}

	void reboot() throws Exception {
		Thread.sleep(500);
		sshd.stop(true);
		Thread.sleep(6000);
		listen();
	}

	/**
	 * The answer to a command, null when unknown; counts the bytes in and out.
	 */
	synchronized String run(String command) throws Exception {
		System.out.println("Cradlepoint router stand-in: " + command);
		JSONObject stats = root.getJSONObject("status").getJSONObject("wan").getJSONObject("stats");
		stats.put("in", stats.getLong("in") + command.length());
		String s = answer(command);
		if (s != null)
			stats.put("out", stats.getLong("out") + s.length() + 1);
		return s;
	}

	String answer(String command) throws Exception {
		String[] w = command.trim().split("\\s+", 3);
		if (w[0].equals("get") && (w.length == 2))
			return JSONObject.valueToString(at(w[1], false));
		if (w[0].equals("get")) {
			JSONObject o = new JSONObject();
			for (String path : command.trim().substring(4).trim().split("\\s+"))
				o.put(path, JSONObject.wrap(at(path, false)));
			return o.toString();
		}
		if (w[0].equals("set") && (w.length == 3)) {
			String[] p = w[1].replaceAll("^/+|/+$", "").split("/+");
			((JSONObject) at(w[1].substring(0, w[1].lastIndexOf('/')), true)).put(p[p.length - 1],
					new JSONTokener(w[2]).nextValue());
			return "";
		}
		if (command.trim().equals("reboot")) {
			new Thread(() -> {
				try {
					reboot();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			return "";
		}
		return null;
	}

	/**
	 * The status node at a path ("/" the root), null when absent; create makes the missing objects.
	 */
	Object at(String path, boolean create) {
		Object o = root;
		for (String k : path.split("/+"))
			if (k.length() > 0) {
				if (!(o instanceof JSONObject))
					return null;
				if (create && !((JSONObject) o).has(k))
					((JSONObject) o).put(k, new JSONObject());
				o = ((JSONObject) o).opt(k);
			}
		return o;
	}

	class Exec implements Command {
		final String command;
		OutputStream out, err;
		ExitCallback exit;

		Exec(String command) {
			this.command = command;
		}

		public void start(ChannelSession channel, Environment env) {
			new Thread(() -> {
				int code = 0;
				try {
					String s = run(command);
					if (s == null) {
						err.write(("unknown command: " + command + "\n").getBytes("UTF-8"));
						code = 1;
					} else {
						out.write((s + "\n").getBytes("UTF-8"));
					}
					out.flush();
					err.flush();
				} catch (Exception e) {
					code = 2;
				}
				exit.onExit(code);
			}).start();
		}

		public void destroy(ChannelSession channel) {
		}

		public void setInputStream(InputStream in) {
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}
	}
}
