package com.philips.lighting.hue.sdk;

import java.util.HashSet;
import java.util.List;

import com.philips.lighting.model.PHBridge;

/**
 * Stands in for the Philips Hue SDK 1.x (com.philips.lighting.*, not served by any registry): only
 * the members BridgeListener and drivers.hue.Driver call, working on one in-memory bridge (IP
 * 127.0.0.1, MAC 00:17:88:00:00:01, lights 1-3, off at full brightness) that keeps its light states.
 * The search finds that bridge; connect asks for authentication until the username is whitelisted;
 * the bridge's link button counts as pressed at the first push-link request, which whitelists the
 * username and connects. With the heartbeat on, each light update is reported through
 * onCacheUpdated with LIGHTS_CACHE_UPDATED. Callbacks come on the SDK's notification thread.
 */
public class PHHueSDK {
	public static final byte SEARCH_BRIDGE = 1;
	public static final long HB_INTERVAL = 10000;
	static final String IP = "127.0.0.1", MAC = "00:17:88:00:00:01";
	private static final PHHueSDK INSTANCE = new PHHueSDK();
	private final PHNotificationManager notificationManager = new PHNotificationManager();
	private final HashSet<String> whitelist = new HashSet<String>();
	private volatile boolean connected = false, heartbeat = false;
	private final PHBridge bridge = new PHBridge(MAC, 3, this::lightsChanged);

	public static PHHueSDK getInstance() {
		return INSTANCE;
	}

	public PHNotificationManager getNotificationManager() {
		return notificationManager;
	}

	public Object getSDKService(byte service) {
		return (service == SEARCH_BRIDGE) ? new PHBridgeSearchManager(this) : null;
	}

	public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
		return connected && accessPoint.getMacAddress().equals(MAC);
	}

	public synchronized void connect(PHAccessPoint accessPoint) {
		if (whitelist.contains(accessPoint.getUsername())) {
			connected = true;
			notificationManager.notify(l -> l.onBridgeConnected(bridge));
		} else
			notificationManager.notify(l -> l.onAuthenticationRequired(accessPoint));
	}

	public synchronized void startPushlinkAuthentication(PHAccessPoint accessPoint) {
		whitelist.add(accessPoint.getUsername());
		connect(accessPoint);
	}

	public void enableHeartbeat(PHBridge bridge, long interval) {
		heartbeat = true;
		lightsChanged();
	}

	public void disconnect(PHBridge bridge) {
		connected = heartbeat = false;
	}

	private void lightsChanged() {
		if (heartbeat)
			notificationManager.notify(l -> l.onCacheUpdated(List.of(PHMessageType.LIGHTS_CACHE_UPDATED), bridge));
	}
}
