package com.philips.lighting.hue.sdk;

import java.util.List;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

/**
 * Stand-in for the Philips Hue SDK (1.x) listener of the SDK's notifications; see PHHueSDK.
 */
public interface PHSDKListener {
	void onAccessPointsFound(List<PHAccessPoint> accessPoints);

	void onAuthenticationRequired(PHAccessPoint accessPoint);

	void onBridgeConnected(PHBridge bridge);

	void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge);

	void onConnectionResumed(PHBridge bridge);

	void onConnectionLost(PHAccessPoint accessPoint);

	void onError(int code, String message);

	void onParsingErrors(List<PHHueParsingError> parsingErrorsList);
}
