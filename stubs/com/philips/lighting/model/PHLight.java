package com.philips.lighting.model;

/**
 * Stand-in for the Philips Hue SDK (1.x) light: off at full brightness at first; see
 * com.philips.lighting.hue.sdk.PHHueSDK.
 */
public class PHLight {
	private final String identifier;
	private final PHLightState state = new PHLightState();

	PHLight(String identifier) {
		this.identifier = identifier;
		state.setOn(false);
		state.setBrightness(254);
	}

	public String getIdentifier() {
		return identifier;
	}

	public PHLightState getLastKnownLightState() {
		return state;
	}
}
