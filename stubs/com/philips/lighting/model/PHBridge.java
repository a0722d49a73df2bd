package com.philips.lighting.model;

/**
 * Stand-in for the Philips Hue SDK (1.x) bridge: the in-memory bridge and its lights; see
 * com.philips.lighting.hue.sdk.PHHueSDK.
 */
public class PHBridge {
	private final PHBridgeResourcesCache cache;
	private final Runnable lightsChanged;

	public PHBridge(String macAddress, int lights, Runnable lightsChanged) {
		cache = new PHBridgeResourcesCache(macAddress, lights);
		this.lightsChanged = lightsChanged;
	}

	public PHBridgeResourcesCache getResourceCache() {
		return cache;
	}

	/**
	 * Applies the values set in lightState to the light, then reports the change.
	 */
	public void updateLightState(PHLight light, PHLightState lightState) {
		PHLightState state = cache.getLights().get(light.getIdentifier()).getLastKnownLightState();
		if (lightState.isOn() != null)
			state.setOn(lightState.isOn());
		if (lightState.getBrightness() != null)
			state.setBrightness(lightState.getBrightness());
		lightsChanged.run();
	}
}
