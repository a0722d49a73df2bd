package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stand-in for the Philips Hue SDK (1.x) notification manager: calls the listeners on the SDK's
 * notification thread; see PHHueSDK.
 */
public class PHNotificationManager {
	private final List<PHSDKListener> listeners = new CopyOnWriteArrayList<PHSDKListener>();
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Hue SDK notifications");
		t.setDaemon(true);
		return t;
	});

	public void registerSDKListener(PHSDKListener listener) {
		listeners.add(listener);
	}

	void notify(Consumer<PHSDKListener> call) {
		thread.execute(() -> listeners.forEach(call));
	}
}
