package stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a Yamaha RX-V AV receiver with a main zone and zones 2 to ZONES (2-4) on
 * 127.0.0.1:port. It answers POST /YamahaRemoteControl/ctrl with compact XML: GET of the system
 * power, party mode and target zones and of each zone's Basic_Status (power, sleep, volume in tenths
 * of dB, -805 to 165 in steps of 5, mute, input, and for the main zone surround, straight and
 * enhancer); PUT of the same values changes them. A value it does not take gets RC="3", a zone it
 * lacks or a request it does not know RC="2".
 *
 * java -cp raldabex.jar stubs.YamahaReceiver PORT [ZONES]
 */
public class YamahaReceiver {
	static final List<String> INPUTS = Arrays.asList("HDMI1", "HDMI2", "HDMI3", "HDMI4", "HDMI5", "AV1", "AV2", "AV3",
			"AV4", "AV5", "AV6", "V-AUX", "AUDIO1", "AUDIO2", "TUNER", "PHONO", "MULTI CH", "iPod", "USB", "NET RADIO",
			"SERVER", "PC");
	static final List<String> PROGRAMS = Arrays.asList("Hall in Munich", "Hall in Vienna", "Chamber", "Cellar Club",
			"The Roxy Theatre", "The Bottom Line", "Sports", "Action Game", "Roleplaying Game", "Music Video", "Standard",
			"Spectacle", "Sci-Fi", "Adventure", "Drama", "Mono Movie", "2ch Stereo", "7ch Stereo", "Surround Decoder");
	static final Pattern AREA = Pattern.compile("cmd=\"(\\w+)\"><(\\w+)>"), LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	static class Zone {
		boolean on, mute;
		String sleep = "Off", input = "TUNER";
		int volume = -500;
	}

	private final Zone[] zones;
	private boolean party, straight, enhancer = true;
	private String program = "Hall in Munich";

	public YamahaReceiver(int port, int zones) throws Exception {
		this.zones = new Zone[zones];
		for (int i = 0; i < zones; i++)
			this.zones[i] = new Zone();
		this.zones[0].on = true;
		this.zones[0].volume = -320;
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		s.createContext("/YamahaRemoteControl/ctrl", x -> {
			byte[] out = answer(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		s.start();
	}

	public static void main(String[] args) throws Exception {
		new YamahaReceiver(Integer.parseInt(args[0]), (args.length > 1) ? Integer.parseInt(args[1]) : 4);
	}

	private static String onOff(boolean b) {
		return b ? "On" : "Off";
	}

	private synchronized String answer(String body) {
		Matcher m = AREA.matcher(body);
		if (!m.find())
			return "<YAMAHA_AV rsp=\"\" RC=\"2\"></YAMAHA_AV>";
		String cmd = m.group(1), area = m.group(2), rc = "2", out = "";
		HashMap<String, String> v = new HashMap<String, String>();
		for (Matcher l = LEAF.matcher(body); l.find();)
			v.put(l.group(1), l.group(2));
		int z = area.equals("Main_Zone") ? 0 : area.matches("Zone_[234]") ? area.charAt(5) - '1' : -1;
		Zone s = ((z >= 0) && (z < zones.length)) ? zones[z] : null;
		boolean any = false;
		for (Zone t : zones)
			any |= t.on;
		if (cmd.equals("GET")) {
			rc = "0";
			if (area.equals("System") && v.containsKey("Power"))
				out = "<System><Power_Control><Power>" + (any ? "On" : "Standby") + "</Power></Power_Control></System>";
			else if (area.equals("System") && v.containsKey("Mode"))
				out = "<System><Party_Mode><Mode>" + onOff(party) + "</Mode></Party_Mode></System>";
			else if (area.equals("System") && v.containsKey("Target_Zone")) {
				// Every zone past the main one is reported as Enable in this stub, and a PUT of
				// Target_Zone is not taken and gets RC="3". A real receiver keeps an Enable or
				// Disable setting for each party target zone, and a PUT can switch it.
				for (int i = 1; i < zones.length; i++)
					out += "<Zone_" + (i + 1) + ">Enable</Zone_" + (i + 1) + ">";
				out = "<System><Party_Mode><Target_Zone>" + out + "</Target_Zone></Party_Mode></System>";
			} else if ((s != null) && v.containsKey("Basic_Status"))
				out = "<" + area + "><Basic_Status><Power_Control><Power>" + (s.on ? "On" : "Standby") + "</Power><Sleep>"
						+ s.sleep + "</Sleep></Power_Control><Volume><Lvl><Val>" + s.volume
						+ "</Val><Exp>1</Exp><Unit>dB</Unit></Lvl><Mute>" + onOff(s.mute) + "</Mute></Volume><Input><Input_Sel>"
						+ s.input + "</Input_Sel></Input>"
						+ ((z == 0) ? "<Surround><Program_Sel><Current><Straight>" + onOff(straight) + "</Straight><Enhancer>"
								+ onOff(enhancer) + "</Enhancer><Sound_Program>" + program
								+ "</Sound_Program></Current></Program_Sel></Surround>" : "")
						+ "</Basic_Status></" + area + ">";
			else
				rc = "2";
		} else if (area.equals("System") || (s != null)) {
			rc = "0";
			String x;
			if (area.equals("System") && (x = v.getOrDefault("Power", "")).matches("On|Standby")) {
				if (x.equals("On"))
					zones[0].on = true;
				else
					for (Zone t : zones)
						t.on = false;
			} else if (area.equals("System") && (x = v.getOrDefault("Mode", "")).matches("On|Off"))
				party = x.equals("On");
			else if (s == null)
				rc = "3";
			else if ((x = v.getOrDefault("Power", "")).matches("On|Standby"))
				s.on = x.equals("On");
			else if ((x = v.getOrDefault("Sleep", "")).matches("Off|(30|60|90|120) min"))
				s.sleep = x;
			else if ((x = v.getOrDefault("Val", "")).matches("-?\\d+") && (Integer.parseInt(x) >= -805)
					&& (Integer.parseInt(x) <= 165) && (Integer.parseInt(x) % 5 == 0))
				s.volume = Integer.parseInt(x);
			else if ((x = v.getOrDefault("Mute", "")).matches("On|Off"))
				s.mute = x.equals("On");
			else if (INPUTS.contains(v.get("Input_Sel")))
				s.input = v.get("Input_Sel");
			else if ((z == 0) && (x = v.getOrDefault("Enhancer", "")).matches("On|Off"))
				enhancer = x.equals("On");
			else if ((z == 0) && (v.getOrDefault("Straight", "").equals("On") || PROGRAMS.contains(v.get("Sound_Program")))) {
				straight = v.getOrDefault("Straight", "").equals("On");
				program = straight ? program : v.get("Sound_Program");
			} else
				rc = "3";
		}
		return "<YAMAHA_AV rsp=\"" + cmd + "\" RC=\"" + rc + "\">" + out + "</YAMAHA_AV>";
	}
}
