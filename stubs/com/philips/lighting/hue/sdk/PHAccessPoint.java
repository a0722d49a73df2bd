package com.philips.lighting.hue.sdk;

/**
 * Stand-in for the Philips Hue SDK (1.x) access point: a bridge found by the search; see PHHueSDK.
 */
public class PHAccessPoint {
	private final String ipAddress, macAddress;
	private String username;

	PHAccessPoint(String ipAddress, String macAddress) {
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
