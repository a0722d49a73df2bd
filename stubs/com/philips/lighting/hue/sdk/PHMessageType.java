package com.philips.lighting.hue.sdk;

/**
 * Stand-in for the Philips Hue SDK (1.x) notification codes; see PHHueSDK.
 */
public class PHMessageType {
	public static final int LIGHTS_CACHE_UPDATED = 1;
}
