package com.philips.lighting.model;

/**
 * Stand-in for the Philips Hue SDK (1.x) bridge configuration; see com.philips.lighting.hue.sdk.PHHueSDK.
 */
public class PHBridgeConfiguration {
	private final String macAddress;

	PHBridgeConfiguration(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
