package com.raldabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The RTP helper that AudioServer launches ("exec rtp"): reads one line "address port filename" on
 * standard input and sends the file there as RTP, G.711 u-law (PT 0), 8 kHz, 160 bytes every 20 ms.
 */
class RTPSender {
	static void send() throws Exception {
		String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
		if (line == null)
			return;
		String[] a = line.split(" ", 3);
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(a[2]));
		if (!in.getFormat().getEncoding().equals(AudioFormat.Encoding.ULAW))
			in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW,
					AudioSystem.getAudioInputStream(new AudioFormat(8000, 16, 1, true, false), in));
		byte[] audio = in.readAllBytes();
		InetSocketAddress to = new InetSocketAddress(a[0], Integer.parseInt(a[1]));
		DatagramSocket s = new DatagramSocket();
		int ssrc = new Random().nextInt();
		long start = System.currentTimeMillis();
		for (int n = 0; n * 160 < audio.length; n++) {
			ByteBuffer p = ByteBuffer.allocate(172);
			p.put((byte) 0x80).put((byte) 0).putShort((short) n).putInt(n * 160).putInt(ssrc);
			p.put(audio, n * 160, Math.min(160, audio.length - n * 160));
			while (p.hasRemaining())
				p.put((byte) 0xFF); // u-law silence fills the last packet
			s.send(new DatagramPacket(p.array(), 172, to));
			long wait = start + (n + 1) * 20 - System.currentTimeMillis();
			if (wait > 0)
				Thread.sleep(wait);
		}
		s.close();
	}
}
