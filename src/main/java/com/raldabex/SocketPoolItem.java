package com.raldabex;

import java.net.Socket;

/**
 * An accepted connection waiting for a RequestProcessor, and the listener it came from.
 */
class SocketPoolItem {
	final Socket socket;
	final boolean secure;

	SocketPoolItem(Socket socket, boolean secure) {
		this.socket = socket;
		this.secure = secure;
	}
}
