package com.raldabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one camera's frame from its URL every CamerasRefreshMillis (Basic authentication when a
 * user is set) and keeps the last one; while a motion recording runs, it also saves each frame as
 * TMPDIR/cameraN/<millis>.jpg, where the recorded frames are read back by time.
 */
class CameraPoller extends Thread {
	static CameraFrame[] frames = new CameraFrame[0];
	static long[] recordingUntil = new long[0];
	static Vector<MotionEvent> events = new Vector<MotionEvent>();
	final int camera;

	static class MotionEvent {
		int camera;
		long start, end;
		String zone, reason;
	}

	CameraPoller(int camera) {
		this.camera = camera;
		setName("CameraPoller " + Configuration.getCameraName(camera));
		setDaemon(true);
	}

	static void startAll() {
		frames = new CameraFrame[Configuration.CamerasName.size()];
		recordingUntil = new long[frames.length];
		for (int i = 0; i < frames.length; i++)
			new CameraPoller(i).start();
	}

	public void run() {
		boolean failed = false;
		while (!SystemState.exitRequest) {
			long t = System.currentTimeMillis();
			try {
				HttpURLConnection c = open(camera, null);
				byte[] data;
				try (InputStream in = c.getInputStream()) {
					data = in.readAllBytes();
				}
				frames[camera] = new CameraFrame(data, c.getContentType() == null ? "image/jpeg" : c.getContentType(), Long.toString(t));
				if (t <= recordingUntil[camera]) {
					recordingDir(camera).mkdirs();
					Files.write(new File(recordingDir(camera), t + ".jpg").toPath(), data);
				}
				if (failed)
					raldabex.messageLog("Camera " + Configuration.getCameraName(camera) + " - frames again");
				failed = false;
			} catch (Exception e) {
				frames[camera] = null;
				if (!failed)
					raldabex.errorLog("Camera " + Configuration.getCameraName(camera) + " - " + e);
				failed = true;
			}
			try {
				Thread.sleep(Math.max(10, t + Configuration.CamerasRefreshMillis - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A GET to the camera's URL, or to the path (with query) on the camera's host when one is given.
	 */
	static HttpURLConnection open(int camera, String path) throws Exception {
		URL u = Configuration.CamerasURL.elementAt(camera);
		HttpURLConnection c = (HttpURLConnection) (path == null ? u : new URL(u, path)).openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(10000);
		String user = Configuration.CamerasUser.elementAt(camera), password = Configuration.CamerasPassword.elementAt(camera);
		if ((user != null) && (password != null))
			c.setRequestProperty("Authorization", "Basic " + util.encodeBase64String(user + ":" + password));
		return c;
	}

	static CameraFrame get(int camera, int width, int height) {
		return ((camera < 0) || (camera >= frames.length)) ? null : scale(frames[camera], width, height);
	}

	/**
	 * The frame as a JPEG of that size; a size of 0 keeps the aspect ratio, 0x0 the frame itself.
	 */
	static CameraFrame scale(CameraFrame f, int width, int height) {
		if ((f == null) || ((width <= 0) && (height <= 0)))
			return f;
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(f.data));
			if (width <= 0)
				width = height * src.getWidth() / src.getHeight();
			if (height <= 0)
				height = width * src.getHeight() / src.getWidth();
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			draw(img, src, 0, 0, width, height);
			return new CameraFrame(jpeg(img), "image/jpeg", f.date);
		} catch (Exception e) {
			return null;
		}
	}

	static void draw(BufferedImage img, BufferedImage src, int x, int y, int width, int height) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, x, y, width, height, null);
		g.dispose();
	}

	static byte[] jpeg(BufferedImage img) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}

	/**
	 * The grid's cameras in one image, tiled in rows and columns at the size of its first frame;
	 * a camera without a frame stays black. Null when none has a frame.
	 */
	static CameraFrame gridGet(int grid, int width, int height) {
		if ((grid < 0) || (grid >= Configuration.CameraGridCameras.size()))
			return null;
		int[] cams = Configuration.CameraGridCameras.elementAt(grid);
		int cols = (int) Math.ceil(Math.sqrt(cams.length)), rows = (cams.length + cols - 1) / cols;
		BufferedImage img = null;
		try {
			for (int i = 0; i < cams.length; i++) {
				CameraFrame f = get(cams[i], 0, 0);
				if (f == null)
					continue;
				BufferedImage src = ImageIO.read(new ByteArrayInputStream(f.data));
				if (img == null)
					img = new BufferedImage(src.getWidth() * cols, src.getHeight() * rows, BufferedImage.TYPE_INT_RGB);
				int w = img.getWidth() / cols, h = img.getHeight() / rows;
				draw(img, src, (i % cols) * w, (i / cols) * h, w, h);
			}
			return (img == null) ? null
					: scale(new CameraFrame(jpeg(img), "image/jpeg", Long.toString(System.currentTimeMillis())), width, height);
		} catch (Exception e) {
			return null;
		}
	}

	static File recordingDir(int camera) {
		return new File(raldabex.TMPDIR, "camera" + (camera + 1));
	}

	/**
	 * Starts a recording of the camera for that many seconds, or extends the one running, and
	 * records the motion event.
	 */
	static synchronized void recTrigger(String name, String zone, int camera, String reason, int seconds) {
		long now = System.currentTimeMillis();
		MotionEvent last = null;
		for (MotionEvent e : events)
			if (e.camera == camera)
				last = e;
		if ((last != null) && (recordingUntil[camera] >= now))
			last.end = now + seconds * 1000L;
		else {
			last = new MotionEvent();
			last.camera = camera;
			last.start = now;
			last.end = now + seconds * 1000L;
			last.zone = (zone == null) ? "" : zone;
			last.reason = reason;
			events.add(last);
		}
		recordingUntil[camera] = last.end;
		raldabex.messageLog("Camera " + name + " recording " + seconds + " s - " + reason + " " + last.zone);
	}

	/**
	 * The times of the camera's recorded frames, in order.
	 */
	static long[] recTimes(int camera) {
		String[] names = recordingDir(camera).list();
		if ((names == null) || (camera < 0) || (camera >= frames.length))
			return new long[0];
		long[] t = new long[names.length];
		for (int i = 0; i < names.length; i++)
			t[i] = Long.parseLong(names[i].substring(0, names[i].indexOf('.')));
		Arrays.sort(t);
		return t;
	}

	static CameraFrame recFrame(int camera, long time) throws Exception {
		return new CameraFrame(Files.readAllBytes(new File(recordingDir(camera), time + ".jpg").toPath()), "image/jpeg",
				Long.toString(time));
	}

	/**
	 * The recorded frame nearest to that time; null when the camera has none.
	 */
	static CameraFrame recGet(int camera, long millis, int width, int height) {
		long best = -1;
		for (long t : recTimes(camera))
			if ((best < 0) || (Math.abs(t - millis) < Math.abs(best - millis)))
				best = t;
		try {
			return (best < 0) ? null : scale(recFrame(camera, best), width, height);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The camera's motion events, newest first, as a JSON list of {start, end, zone, reason}; only
	 * those of a zone when one is given, at most count when count > 0.
	 */
	static String events(int camera, String zone, int count) {
		JSONArray a = new JSONArray();
		for (int i = events.size() - 1; (i >= 0) && ((count <= 0) || (a.length() < count)); i--) {
			MotionEvent e = events.elementAt(i);
			if ((e.camera == camera) && ((zone == null) || zone.equals(e.zone)))
				a.put(new JSONObject().put("start", e.start).put("end", e.end).put("zone", e.zone).put("reason", e.reason));
		}
		return util.asciiJSON(a);
	}
}
