package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Builds one AVI (Motion JPEG) at a time from a camera's recorded frames, in the background: the
 * frames recorded from start to end (seconds since the epoch), at the pace they were recorded.
 */
class VideoGenerator {
	static volatile int progress = 0;
	static volatile byte[] file = null;
	// the camera of the video being built or built last, -1 before the first
	static volatile int camera = -1;

	static synchronized void createVideoFromRecFrames(int camera, int frameStart, int frameEnd) {
		progress = 0;
		file = null;
		VideoGenerator.camera = camera;
		new Thread(() -> build(camera, frameStart * 1000L, frameEnd * 1000L + 999)).start();
	}

	/**
	 * The percentage done.
	 */
	static String getProgress() {
		return Integer.toString(progress);
	}

	/**
	 * The finished AVI; null while it is being built or when no frame was recorded in that time.
	 */
	static byte[] getFile() {
		return file;
	}

	private static void build(int camera, long start, long end) {
		try {
			Vector<Long> times = new Vector<Long>();
			for (long t : CameraPoller.recTimes(camera))
				if ((t >= start) && (t <= end))
					times.add(t);
			int n = times.size();
			Vector<byte[]> frames = new Vector<byte[]>();
			int movi = 4;
			for (int i = 0; i < n; i++) {
				frames.add(CameraPoller.recFrame(camera, times.elementAt(i)).data);
				movi += 8 + (frames.lastElement().length + 1) / 2 * 2;
				progress = 90 * (i + 1) / n;
			}
			if (n == 0) {
				progress = 100;
				return;
			}
			BufferedImage first = ImageIO.read(new ByteArrayInputStream(frames.elementAt(0)));
			int w = first.getWidth(), h = first.getHeight();
			int usPerFrame = (int) ((n > 1) ? (times.lastElement() - times.elementAt(0)) * 1000 / (n - 1)
					: Configuration.CamerasRefreshMillis * 1000L);
			ByteBuffer b = ByteBuffer.allocate(12 + 8 + 192 + 8 + movi + 8 + 16 * n).order(ByteOrder.LITTLE_ENDIAN);
			fourcc(b, "RIFF").putInt(b.capacity() - 8);
			fourcc(b, "AVI ");
			fourcc(fourcc(b, "LIST").putInt(192), "hdrl");
			// main header: µs per frame, max bytes/s, padding, flags (has index), frames, initial
			// frames, streams, buffer size, width, height, 4 reserved
			fourcc(b, "avih").putInt(56).putInt(usPerFrame).putInt(0).putInt(0).putInt(0x10).putInt(n).putInt(0).putInt(1)
					.putInt(0).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
			fourcc(fourcc(b, "LIST").putInt(116), "strl");
			// stream header: type, handler, flags, priority, language, initial frames, scale, rate
			// (frames per second = rate/scale), start, length, buffer size, quality, sample size, frame
			fourcc(fourcc(fourcc(b, "strh").putInt(56), "vids"), "MJPG").putInt(0).putShort((short) 0).putShort((short) 0)
					.putInt(0).putInt(usPerFrame).putInt(1000000).putInt(0).putInt(n).putInt(0).putInt(-1).putInt(0)
					.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
			// stream format (BITMAPINFOHEADER): size, width, height, planes, bits, compression, image size, ...
			fourcc(b, "strf").putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
			fourcc(b, "MJPG").putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
			fourcc(fourcc(b, "LIST").putInt(movi), "movi");
			int[] offset = new int[n];
			for (int i = 0; i < n; i++) {
				byte[] f = frames.elementAt(i);
				offset[i] = b.position() - (12 + 8 + 192 + 8);
				fourcc(b, "00dc").putInt(f.length).put(f);
				if ((f.length % 2) == 1)
					b.put((byte) 0);
			}
			fourcc(b, "idx1").putInt(16 * n);
			for (int i = 0; i < n; i++)
				fourcc(b, "00dc").putInt(0x10).putInt(offset[i]).putInt(frames.elementAt(i).length);
			file = b.array();
			progress = 100;
		} catch (Exception e) {
			raldabex.errorLog("Video generator - " + e);
			progress = 100;
		}
	}

	private static ByteBuffer fourcc(ByteBuffer b, String s) {
		return b.put(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}
}
