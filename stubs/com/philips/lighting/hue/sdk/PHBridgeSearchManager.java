package com.philips.lighting.hue.sdk;

import java.util.List;

/**
 * Stand-in for the Philips Hue SDK (1.x) bridge search: finds the in-memory bridge; see PHHueSDK.
 */
public class PHBridgeSearchManager {
	private final PHHueSDK sdk;

	PHBridgeSearchManager(PHHueSDK sdk) {
		this.sdk = sdk;
	}

	public void search(boolean isUpnpSearch, boolean isPortalSearch) {
		PHAccessPoint accessPoint = new PHAccessPoint(PHHueSDK.IP, PHHueSDK.MAC);
		sdk.getNotificationManager().notify(l -> l.onAccessPointsFound(List.of(accessPoint)));
	}
}
