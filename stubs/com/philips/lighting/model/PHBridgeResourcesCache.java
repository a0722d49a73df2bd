/*
 * Holds the bridge configuration and the lights keyed "1" up to the given count.
 */
package com.philips.lighting.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Philips Hue SDK (1.x) bridge resources cache; see
 * com.philips.lighting.hue.sdk.PHHueSDK.
 */
public class PHBridgeResourcesCache {
	private final PHBridgeConfiguration configuration;
	private final Map<String, PHLight> lights = new TreeMap<String, PHLight>();

	PHBridgeResourcesCache(String macAddress, int lights) {
		configuration = new PHBridgeConfiguration(macAddress);
		for (int i = 1; i <= lights; i++)
			this.lights.put(String.valueOf(i), new PHLight(String.valueOf(i)));
	}

	public PHBridgeConfiguration getBridgeConfiguration() {
		return configuration;
	}

	public Map<String, PHLight> getLights() {
		return lights;
	}
}
