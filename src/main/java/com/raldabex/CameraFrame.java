package com.raldabex;

/**
 * One camera image: its bytes, their mimetype and the capture time (milliseconds since the epoch, as
 * text: the frame id that the web UI gets in its frametime cookie and sends back to mail a frame).
 */
class CameraFrame {
	byte[] data;
	String mimetype;
	String date;

	CameraFrame(byte[] data, String mimetype, String date) {
		this.data = data;
		this.mimetype = mimetype;
		this.date = date;
	}
}
