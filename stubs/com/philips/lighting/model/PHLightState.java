package com.philips.lighting.model;

/**
 * Stand-in for the Philips Hue SDK (1.x) light state (on, brightness 1-254; null = not set); see
 * com.philips.lighting.hue.sdk.PHHueSDK.
 */
public class PHLightState {
	private volatile Boolean on;
	private volatile Integer brightness;

	public Boolean isOn() {
		return on;
	}

	public void setOn(Boolean on) {
		this.on = on;
	}

	public Integer getBrightness() {
		return brightness;
	}

	public void setBrightness(Integer brightness) {
		this.brightness = brightness;
	}
}
