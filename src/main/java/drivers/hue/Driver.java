package drivers.hue;

import java.util.HashMap;

import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.raldabex.driverBase;

/**
 * Philips Hue bridge: finds the bridge with the MAC address of the setup variable "mac" (or the first
 * one found), connects after the push-link, publishes light.ID (on/off) and light.ID.brightness
 * (percent), and sets a light on the commands light.ID=on, off or N%.
 */
public class Driver extends driverBase {
	public static final int COMMANDSQUEUESIZE = 32;
	// a bridge not connected within the push-link window is taken as not there
	private static final long CONNECT_MILLIS = 30000;
	private static final PHHueSDK phHueSDK = PHHueSDK.getInstance();
	static {
		phHueSDK.getNotificationManager().registerSDKListener(BridgeListener.INSTANCE);
	}
	private volatile PHBridge bridge = null;
	private String mac = null;
	private long started = 0;

	public boolean init(String devicename, HashMap<String, String> setupVariables) {
		super.init(devicename);
		mac = setupVariables.get("mac");
		started = System.currentTimeMillis();
		BridgeListener.INSTANCE.register(this, mac);
		((PHBridgeSearchManager) phHueSDK.getSDKService(PHHueSDK.SEARCH_BRIDGE)).search(true, true);
		return true;
	}

	public boolean loop() {
		sleep(1000);
		if ((bridge != null) || (System.currentTimeMillis() - started < CONNECT_MILLIS))
			return true;
		errorLog("No bridge connected" + (mac == null ? "" : " with MAC " + mac));
		return false;
	}

	public boolean end() {
		if (bridge != null) {
			BridgeListener.INSTANCE.unregister(bridge);
			phHueSDK.disconnect(bridge);
			bridge = null;
		}
		return true;
	}

	public void command(String ioname, String iovalue) {
		PHBridge b = bridge;
		PHLight light = ((b == null) || !ioname.startsWith("light.")) ? null
				: b.getResourceCache().getLights().get(ioname.substring(6));
		PHLightState state = new PHLightState();
		if ((light != null) && iovalue.endsWith("%")) {
			int percent = Integer.parseInt(iovalue.substring(0, iovalue.length() - 1).trim());
			state.setOn(percent > 0);
			if (percent > 0)
				state.setBrightness(Math.min(254, Math.round(percent * 2.54f)));
		} else if ((light != null) && (iovalue.equalsIgnoreCase("on") || iovalue.equalsIgnoreCase("off")))
			state.setOn(iovalue.equalsIgnoreCase("on"));
		else {
			errorLog("Command not done: " + ioname + "=" + iovalue + (b == null ? " (not connected)" : ""));
			return;
		}
		b.updateLightState(light, state);
	}

	public PHBridge getBridge() {
		return bridge;
	}

	public PHHueSDK getPhHueSDK() {
		return phHueSDK;
	}

	/**
	 * The bridge is connected: authentication done, light updates on.
	 */
	public void setBridge(PHBridge bridge) {
		this.bridge = bridge;
		ioWrite("authentication", "0");
		messageLog("Connected to bridge " + bridge.getResourceCache().getBridgeConfiguration().getMacAddress());
		phHueSDK.enableHeartbeat(bridge, PHHueSDK.HB_INTERVAL);
	}

	public void updateLightsState() {
		for (PHLight light : bridge.getResourceCache().getLights().values()) {
			PHLightState state = light.getLastKnownLightState();
			ioWrite("light." + light.getIdentifier(), state.isOn() ? "on" : "off");
			ioWrite("light." + light.getIdentifier() + ".brightness",
					String.valueOf(Math.round(state.getBrightness() / 2.54f)));
		}
	}
}
