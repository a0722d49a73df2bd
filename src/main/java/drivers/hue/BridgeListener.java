/*
 * Routes bridge SDK callbacks to Driver instances keyed by lowercase bridge MAC address, through
 * one shared listener instance. A driver registered without a MAC sits under the null key and is
 * matched to any access point found that has no entry of its own. register comes first;
 * onAccessPointsFound sets a username and connects; onAuthenticationRequired starts push-link
 * pairing; onBridgeConnected hands the bridge to the driver; onCacheUpdated refreshes lights.
 * Connection lost and resumed callbacks set and clear the driver's quit flag.
 */
package drivers.hue;

import com.raldabex.Configuration;
import com.raldabex.user;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHMessageType;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeListener implements PHSDKListener {
	
	static final BridgeListener INSTANCE=new BridgeListener();
	/**
	 * HashMap allows one null key, used for a driver registered without a MAC; callbacks that
	 * arrive for an unregistered MAC are ignored.
	 */
	private static final Map<String,Driver> registered=Collections.synchronizedMap(new HashMap<String,Driver>());
	
	public synchronized void register(Driver driver,String macAddress) {
		// Registering again with the same MAC, or again without one, replaces the earlier driver.
		if (macAddress!=null) registered.put(macAddress.toLowerCase(),driver);
		else registered.put(null,driver);
	}
	
	public synchronized void unregister(PHBridge bridge) {
		// Only the MAC entry is removed; a null-key entry stays and can match later access points.
		registered.remove(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
	}
	
	private String getUsername(Driver driver) {
		// Lowercase driver name padded with X or cut to exactly 20 characters, e.g. "lamp" becomes
		// "lamp" followed by 16 X.
		StringBuilder username=new StringBuilder(driver.getName().toLowerCase());
		while (username.length()<20) username.append("X");
		return username.substring(0,20);
	}
	
	/**
	 * Called when a new access point if available (network scan)
	 */
	@Override
	public synchronized void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
		for (PHAccessPoint accessPoint:accessPoints) {
			String mac=accessPoint.getMacAddress().toLowerCase();
			Driver driver=registered.get(mac);
			if (driver==null) {
				driver=registered.get(null);
				// The null-key entry is copied, not moved, so several unmatched access points can
				// map to the same driver.
				if (driver!=null) registered.put(mac,driver);
			}
			// Drivers that already hold a bridge are skipped, so a repeated scan does not
			// reconnect them.
			if ((driver!=null) && (driver.getBridge()==null)) {
				accessPoint.setUsername(getUsername(driver));
				PHHueSDK phHueSDK=driver.getPhHueSDK();
				if (!phHueSDK.isAccessPointConnected(accessPoint)) {
					driver.messageLog("Connecting to AP '"+accessPoint.getMacAddress()+"'...");
					try {
		            	phHueSDK.connect(accessPoint);
					} catch (Exception e) {
						driver.errorLog("Connection error: "+e.getLocalizedMessage());
					}
				}
			}
		}
	}
	
	/**
	 * Called when Bridge needs to be authenticated
	 */
	@Override
	public void onAuthenticationRequired(PHAccessPoint accessPoint) {
		Driver driver=registered.get(accessPoint.getMacAddress().toLowerCase());
		if (driver!=null) {
    		if (Configuration.verboseLog) driver.messageLog("Authentication Required on AP - MAC: "+accessPoint.getMacAddress()+", IP: "+accessPoint.getIpAddress()+", User: "+accessPoint.getUsername());
			driver.getPhHueSDK().startPushlinkAuthentication(accessPoint);
			// Reports the pending push-link pairing on I/O "authentication".
			driver.ioWrite(true,"authentication","1");
		}
	}
	
	/**
	 * Hands the connected bridge to the registered driver (setBridge).
	 */
	@Override
	public void onBridgeConnected(PHBridge bridge) {
		Driver driver=registered.get(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
		if (driver!=null) driver.setBridge(bridge);
	}
	
	/**
	 * Updates the lights state on LIGHTS_CACHE_UPDATED notifications.
	 */
	@Override
	public void onCacheUpdated(List<Integer> cacheNotificationsList,PHBridge bridge) {
		Driver driver=registered.get(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
		if (driver!=null) {
			if (Configuration.verboseLog) driver.messageLog("Cache Update");
			// Other notification types only log when verbose logging is on.
			if (cacheNotificationsList.contains(PHMessageType.LIGHTS_CACHE_UPDATED)) driver.updateLightsState();
		}
	}
	
	@Override
	public void onConnectionResumed(PHBridge bridge) {
		Driver driver=registered.get(bridge.getResourceCache().getBridgeConfiguration().getMacAddress().toLowerCase());
		if (driver!=null) {
			// Reattaches the bridge before clearing quit, which onConnectionLost set.
			driver.setBridge(bridge);
			driver.quit=false;
		}
	}
	
	@Override
	public void onConnectionLost(PHAccessPoint accessPoint) {
		Driver driver=registered.get(accessPoint.getMacAddress().toLowerCase());
		if (driver!=null) {
			driver.errorLog("Connection lost");
			driver.quit=true;
		}
	}
	
	@Override
	public void onError(int code,String message) {
		// SDK errors are logged only with verbose logging and otherwise dropped.
		if (Configuration.verboseLog) user.errorLog("Hue driver Warning - Listner error: "+code+" - "+message);
	}
	
	@Override
	public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
		if (Configuration.verboseLog) user.messageLog("Hue driver Warning - Parsing Errors");
	}
}
