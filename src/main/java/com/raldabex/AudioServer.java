/*
 * Queues audio requests, either a file or text to speak, and plays them one at a time on a
 * background thread. Each request is routed by its target string to the local speaker, a web
 * download folder, an RTP helper process, or an HTTP POST to a camera. The static file and voice
 * methods check and enqueue into one bounded queue of 32 that all instances share. The run loop
 * drains that queue and also expires old web audio files. Text becomes audio in tts, which builds
 * a command for an external speech tool chosen by raldabex.OS and a target number, and exec runs
 * every external program and waits for it.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs as its own thread, so every playback, synthesis and POST happens on that thread, in queue
 * order.
 */
public class AudioServer extends Thread {

	/**
	 * Set to the current time at the top of each loop pass. Because poll waits at most 60 seconds,
	 * the value advances at least that often while the loop is idle, and less often while an item
	 * is playing.
	 */
	public long heartbeat = 0;

	/**
	 * Shared scratch file for synthesized speech, used by the snom, axis and rovio voice paths and
	 * by speaker playback when tts runs with setting 2. It is null until run sets it, and each
	 * user deletes it after sending.
	 */
	private String TtsWavFile = null;
	/**
	 * Static, so items enqueued through file and voice reach whichever instance runs. add throws
	 * IllegalStateException once 32 items are waiting, which both enqueue methods turn into a log
	 * line.
	 */
	private static ArrayBlockingQueue<AudioItem> queue = new ArrayBlockingQueue<AudioItem>(32);
	private static Vector<String> webQueue = new Vector<String>();

	/**
	 * The running RTP helper process; load replaces it, and it stays null until the first load.
	 */
	private Process rtpProcess = null;

	/* constructor */

	public AudioServer() {}

	/**
	 * Accepts a target that equals "speaker", starts with "web", or contains '@'. It returns the
	 * queue size after adding, or -1 for an unaccepted target, an unreadable file or a full queue.
	 * A target with '@' that is not snom@, axis@ or rovio@ is accepted here, but run dequeues it
	 * without output.
	 */
	public static int file(String where, String filename) {
		if(where.equals("speaker") || where.startsWith("web") || where.indexOf('@') != -1) {
			File f = new File(filename);
			if(f.canRead() == false) {
				raldabex.errorLog("Audio Server error: file not found - entry has been discarded [" + filename + "]");
			} else {
				AudioItem item = new AudioItem(where, f);
				try {
					queue.add(item);
					// The size is read after adding, so a first item in an empty queue returns 1.
					return queue.size();
				} catch(IllegalStateException e) {
					raldabex.errorLog("Audio Server error: the playback queue is full - entry has been discarded");
				}
			}
		}
		return -1;
	}

	/**
	 * Same targets and return values as file, but a null or empty text yields -1. A null voice is
	 * allowed and means the speech tool's default voice.
	 */
	public static int voice(String where, String voice, String text) {
		if((where.equals("speaker") || where.startsWith("web") || where.indexOf('@') != -1) &&
		   ((voice == null || voice.length() > 0) || voice == null) &&
		   (text != null && text.length() > 0)) {
			AudioItem item = new AudioItem(where, voice, text);
			try {
				queue.add(item);
				return queue.size();
			} catch(IllegalStateException e) {
				raldabex.errorLog("Audio Server error: the playback queue is full - entry has been discarded");
			}
		}
		return -1;
	}

	/**
	 * Any exception that escapes, such as a web queue entry whose timestamp does not parse, ends
	 * the loop and the thread after one error log line.
	 */
	public void run() {
		raldabex.messageLog("Audio Server started");
		try{
			// setWritable(true, false) grants write access to all users, not only the owner.
			if(!raldabex.TMPDIR.isDirectory()) {
				raldabex.TMPDIR.mkdir();
				raldabex.TMPDIR.setWritable(true, false);
			}
			// TtsWavFile is set here, before any item is taken, so the voice paths never see it
			// null.
			TtsWavFile = new File(raldabex.TMPDIR, "tts.wav").getPath();

			// Deletes every .wav left in TMPDIR, including web audio from an earlier run. Those
			// files would never expire, because webQueue starts empty.
			File [] fa = raldabex.TMPDIR.listFiles();
			for(int i=0; i<fa.length; i++) {
				if(fa[i].isFile() && fa[i].getName().endsWith(".wav")) {
					fa[i].delete();
				}
			}
			
			while(true) {
				heartbeat = System.currentTimeMillis();
				// Waits up to 60 seconds; on timeout the item is null and only the expiry pass
				// below runs.
				AudioItem item = queue.poll(60, TimeUnit.SECONDS);
				if(item != null) {
					if(item.where.equals("speaker")) {
						switch(item.mode) {
							case 0:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing file [" + item.file.getName() + "] on " + item.where);
								}
								playFile(item.file);
								break;
							case 1:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing text [" + item.text + "] on " + item.where + " using " + (item.voice == null?"default voice":item.voice));
								}
								playVoice(item.where, item.voice, item.text);
								break;
						}
					} else if(item.where.startsWith("web")) {
						switch(item.mode) {
							case 0:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing file [" + item.file.getName() + "] on " + item.where);
								}
								playWebFile(item.where, item.file);
								break;
							case 1:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing text [" + item.text + "] on " + item.where + " using " + (item.voice == null?"default voice":item.voice));
								}
								playWebVoice(item.where, item.voice, item.text);
								break;
						}
					} else if(item.where.startsWith("snom@")) {
						switch(item.mode) {
							case 0:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing file [" + item.file.getName() + "] on " + item.where);
								}
								multicastFile(item.where, item.file);
								break;
							case 1:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing text [" + item.text + "] on " + item.where + " using " + (item.voice == null?"default voice":item.voice));
								}
								multicastVoice(item.where, item.voice, item.text);
								break;
						}
					} else if(item.where.startsWith("axis@")) {
						switch(item.mode) {
							case 0:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing file [" + item.file.getName() + "] on " + item.where);
								}
								axisfile(item.where, item.file);
								break;
							case 1:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing text [" + item.text + "] on " + item.where + " using " + (item.voice == null?"default voice":item.voice));
								}
								axisVoice(item.where, item.voice, item.text);
								break;
						}
					} else if(item.where.startsWith("rovio@")) {
						switch(item.mode) {
							case 0:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing file [" + item.file.getName() + "] on " + item.where);
								}
								roviofile(item.where, item.file);
								break;
							case 1:
								if(Configuration.verboseLog) {
									raldabex.messageLog("Audio Server: playing text [" + item.text + "] on " + item.where + " using " + (item.voice == null?"default voice":item.voice));
								}
								rovioVoice(item.where, item.voice, item.text);
								break;
						}
					}
				}
			
				// drop web audio entries older than 10 minutes
				if(webQueue != null) {
					boolean deleted = false;
					// Walks backwards so that remove(i) shifts only entries already visited.
					for(int i=webQueue.size()-1; i>=0; i--) {
						String element = webQueue.elementAt(i);
						int sep = element.indexOf('@');
						// With entry "5000@x", sep is 4 and "5000" is parsed; an entry without '@'
						// is parsed whole.
						long ts = Long.parseLong(sep == -1?element:element.substring(0, sep));
						if(ts < heartbeat - 600000) {
							new File(raldabex.TMPDIR, "__webaudio_"+ts+".wav").delete();
							webQueue.remove(i);
							deleted = true;
						}
					}
					if(deleted) {
						SystemState.AudioServerWebQueueSet(webQueue);
					}
				}
			}
		}catch (Exception e) {
			raldabex.errorLog("Exception in Audio Server main loop ["+e+"]");
		}
	}
	
	/**
	 * Copies the file to __webaudio_<ts>.wav and records ts, so a later reader can find it by
	 * timestamp.
	 */
	private void playWebFile(String where, File f) {
		long ts = System.currentTimeMillis();
		try {
			if(f.canRead()) {
				fileCopy(f.getPath(), new File(raldabex.TMPDIR, "__webaudio_"+ts+".wav").getPath());
				// For target "web@x" and ts 5000, substring(3) is "@x" and the entry is "5000@x".
				// For a plain "web" target it is just "5000".
				webQueue.add(where.startsWith("web@")?(ts+where.substring(3)):Long.toString(ts));
				SystemState.AudioServerWebQueueSet(webQueue);
			} else {
				raldabex.errorLog("Audio Server error: not found [" + f.getName() + "] on " + where);
			}
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error playing file [" + f.getName() + "] on " + where);
		}
	}
	
	/**
	 * Synthesizes straight into the timestamped web file with target 1. The entry is added only if
	 * the file ended up readable.
	 */
	private void playWebVoice(String where, String voice, String text) {
		long ts = System.currentTimeMillis();
		try {
			File tf = new File(raldabex.TMPDIR, "__webaudio_"+ts+".wav");
			tts(voice, text, tf.getPath(), 1);
			if(tf.canRead()) {
				webQueue.add(where.startsWith("web@")?(ts+where.substring(3)):Long.toString(ts));
				SystemState.AudioServerWebQueueSet(webQueue);
			} else {
				raldabex.errorLog("Audio Server error: error playing voice [" + text + "] on " + where + " using " + (voice == null?"default voice":voice));
			}
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error playing voice [" + text + "] on " + where + " using " + (voice == null?"default voice":voice));
		}
	}

	/**
	 * Passing a null file and target -1 makes tts play the speech itself instead of writing a
	 * file.
	 */
	private void playVoice(String where, String voice, String text) {
		try {
			tts(voice, text, null, -1);
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error playing voice [" + text + "] on " + where + " using " + (voice == null?"default voice":voice));
		}
	}

	/**
	 * Volume and speed are percentages, and 0 means leave the player default. For example, volume
	 * 80 becomes "-v 0.8".
	 */
	private void playFile(File f) {
		Vector<String> cmd = new Vector<String>();
		try {
			// An OS value other than 1 or 2 leaves cmd empty. Runtime.exec then throws on the
			// empty array, and the catch below logs it.
			switch(raldabex.OS) {
				case 1:
					cmd.add("play");
					cmd.add("-q");
					if(Configuration.AudioServerVolume != 0) {
						cmd.add("-v");
						cmd.add(Float.toString((float)(Configuration.AudioServerVolume)/100F));
					}
					cmd.add(f.getCanonicalPath());
					if(Configuration.AudioServerSpeed != 0) {
						cmd.add("speed");	
						cmd.add(Float.toString((float)(Configuration.AudioServerSpeed)/100F));
					}
					break;
				case 2:
					cmd.add("afplay");
					cmd.add(f.getCanonicalPath());
					if(Configuration.AudioServerVolume != 0) {
						cmd.add("-v");
						cmd.add(Float.toString((float)(Configuration.AudioServerVolume)/100F));
					}
					if(Configuration.AudioServerSpeed != 0) {
						cmd.add("-r");
						cmd.add(Float.toString((float)(Configuration.AudioServerSpeed)/100F));
					}
					break;
			}
			exec(cmd.toArray(new String[cmd.size()]));
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error playing file [" + f.getName() + "] on speaker");
		}
	}

	/**
	 * Target form is "snom@host:port". For "snom@host:5004", substring(5, s) is "host" and the
	 * port is 5004. A target without ':' makes s -1 and fails in the parse below.
	 */
	private void multicastFile(String where, File f) {
		try {
			int s = where.indexOf(':');
			int port = Integer.parseInt(where.substring(s+1));
			RTPExecutor(where.substring(5, s), port, f.getPath());
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error multicasting file [" + f.getName() + "] on " + where);
		}
	}

	private void multicastVoice(String where, String voice, String text) {
		try {
			// Target 0 makes tts write its default format into TtsWavFile, with no sox conversion.
			tts(voice, text, TtsWavFile, 0);
			int s = where.indexOf(':');
			int port = Integer.parseInt(where.substring(s+1));
			RTPExecutor(where.substring(5, s), port, TtsWavFile);
			new File(TtsWavFile).delete();
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error multicasting voice [" + text + "] on " + where + " using " + (voice == null?"default voice":voice));
		}
	}

	/**
	 * Resolves "axis@name" either to a configured camera whose URL path contains "axis" after its
	 * first character, or to an I/O server of type 27. It returns without sending if neither
	 * matches. A URL without a port defaults to port 80.
	 */
	private void axisfile(String where, File f) {
		OutputStream out = null;
		InetSocketAddress addr = null;
		Socket s = null;
		try {	
			String name = where.substring(5);
			int cam = Configuration.getCameraIndex(name);
			String user;
			String password;
			if(cam != -1) {
				URL cu = Configuration.CamerasURL.elementAt(cam);
				if(cu.getPath().indexOf("axis") > 0) {
					user = Configuration.CamerasUser.elementAt(cam);
					password = Configuration.CamerasPassword.elementAt(cam);
					addr = new InetSocketAddress(cu.getHost(), (cu.getPort() == -1?80:cu.getPort()));
				} else {
					return;
				}
			} else {
				int io = Configuration.ioServers.indexOf(name);
				if(io != -1 && Configuration.ioServersType.elementAt(io) == 27) {
					user = Configuration.ioServersUser.elementAt(io);
					password = Configuration.ioServersPassword.elementAt(io);
					addr = Configuration.ioServersTCPAddress.elementAt(io);
				} else {
					return;
				}
			}
			// The whole file is read into memory; the int cast bounds its size to what an int can
			// hold.
			RandomAccessFile rf =  new RandomAccessFile(f, "r");
			byte [] b = new byte[(int)f.length()];
			rf.readFully(b);
			rf.close();
			s = new Socket();
			s.connect(addr, 6000);
	 		out = s.getOutputStream();
			out.write("POST /axis-cgi/audio/transmit.cgi HTTP/1.0\r\n".getBytes());
			if(user != null && password != null) {
				out.write(("Authorization: Basic " + util.encodeBase64String(user+":"+password) + "\r\n").getBytes());
			}
			out.write("Content-Type: audio/basic\r\n".getBytes());
			out.write(("Content-Length: "+b.length+"\r\n").getBytes());
			out.write("Connection: Keep-Alive\r\n".getBytes());
			out.write("Cache-Control: no-cache\r\n\r\n".getBytes());
			// Writes two bytes at a time and flushes after each. For 5 bytes the writes are 2, 2
			// and 1.
			for(int i=0, len; i<b.length; i+=len) {
				len = (i + 2 < b.length)?2:(b.length - i);
				out.write(b, i, len);
				out.flush();
			}
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error posting file [" + f.getName() + "] on " + where);
		} finally {
			// out and s are still null when the method returned before connecting, and these empty
			// catches absorb the resulting exception.
			try { out.close(); } catch (Exception e) {}
			try { s.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Target 3 selects the ulaw@8000 output on OS value 2 and plain espeak output on OS value 1.
	 */
	private void axisVoice(String where, String voice, String text) {
		File f = new File(TtsWavFile);
		try {
			tts(voice, text, TtsWavFile, 3);
			axisfile(where, f);
			f.delete();
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error posting voice [" + text + "] on " + where + " using " + (voice == null?"default voice":voice));
		}
	}

	/**
	 * Sends only when "rovio@name" is a configured camera whose URL path contains "GetData".
	 * Otherwise it does nothing, with no log line.
	 */
	private void roviofile(String where, File f) {
		OutputStream out = null;
		InetSocketAddress addr = null;
		Socket s = null;
		try {
			String name = where.substring(6);
			int cam = Configuration.getCameraIndex(name);
			if(cam != -1) {
				URL cu = Configuration.CamerasURL.elementAt(cam);
				if(cu.getPath().indexOf("GetData") > 0) {
					String user = Configuration.CamerasUser.elementAt(cam);
					String password = Configuration.CamerasPassword.elementAt(cam);
					addr = new InetSocketAddress(cu.getHost(), (cu.getPort() == -1?80:cu.getPort()));
					RandomAccessFile rf =  new RandomAccessFile(f, "r");
					byte [] b = new byte[(int)f.length()];
					rf.readFully(b);
					rf.close();
					s = new Socket();
					s.connect(addr, 6000);
	 				out = s.getOutputStream();
					out.write("POST /GetAudio.cgi HTTP/1.0\r\n".getBytes());
					if(user != null && password != null) {
						out.write(("Authorization: Basic " + util.encodeBase64String(user+":"+password) + "\r\n").getBytes());
					}
					out.write("Content-Type: audio/x-wav\r\n".getBytes());
					out.write(("Content-Length: "+b.length+"\r\n\r\n").getBytes());
					// Sends in 64-byte slices; 130 bytes go out as 64, 64 and 2.
					for(int i=0; i<b.length; i+=64) {
						int len = (i + 64 < b.length)?64:(b.length - i);
						out.write(b, i, len);
						out.flush();
					}
				}
			}
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error posting file [" + f.getName() + "] on " + where);
		} finally {
			try { out.close(); } catch (Exception e) {}
			try { s.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Target 2 produces the sox-converted 8 kHz, 16-bit signed little-endian file on OS value 1,
	 * and LEI16@8000 on OS value 2.
	 */
	private void rovioVoice(String where, String voice, String text) {
		File f = new File(TtsWavFile);
		try {
			tts(voice, text, TtsWavFile, 2);
			roviofile(where, f);
			f.delete();
		} catch(Exception e) {
			raldabex.errorLog("Audio Server exception [ "+e+"]: error posting voice [" + text + "] on " + where + " using " + (voice == null?"default voice":voice));
		}
	}

	/**
	 * Synchronized, so two synthesis runs never overlap on this instance. A null filename makes
	 * the speech play at once; otherwise it is written to filename in a format chosen by target.
	 */
	synchronized void tts(String voice, String text, String filename, int target) throws Exception {
		Vector<String> cmd = new Vector<String>();
		switch(raldabex.OS) {
			case 1:
				if(Configuration.AudioServerTTS == 2) {
					cmd.add("acapela");
					if(voice != null) {
						cmd.add(voice);
					}
					if(filename != null) {
						// For targets 2 and 4, the tool writes filename+".wav" first, then sox
						// resamples it into filename and the intermediate file is deleted.
						switch(target) {
							case 2:
							case 4:
								cmd.add(filename+".wav");
								exec(cmd.toArray(new String[cmd.size()]), text);
								String [] sox = new String[]{"sox", filename+".wav", "-r", "8k", "--endian", "little", "-b", "16", "-e", "signed-integer", filename};
								exec(sox);
								new File(filename+".wav").delete();
								return;
							default:
								cmd.add(filename);
								exec(cmd.toArray(new String[cmd.size()]), text);
								return;
						}
					}
					// With no filename, this tool's output always goes through TtsWavFile and is
					// then played with playFile, so it honours the player's volume and speed.
					cmd.add(TtsWavFile);
					exec(cmd.toArray(new String[cmd.size()]), text);
					playFile(new File(TtsWavFile));
					return;
				} else {
					cmd.add("espeak");
					cmd.add("--stdin");
					if(voice != null) {
						cmd.add("-v");
						cmd.add(voice);
					}
					if(Configuration.AudioServerSpeed != 0) {
						cmd.add("-s");
						// Speed scales a base of 160; speed 150 gives "-s 240".
						cmd.add(Integer.toString(160 * Configuration.AudioServerSpeed / 100));
					}
					if(Configuration.AudioServerVolume != 0) {
						cmd.add("-a");
						cmd.add(Integer.toString(Configuration.AudioServerVolume));
					}
					if(filename != null) {
						switch(target) {
							case 2:
								cmd.add("-w");
								cmd.add(filename+".wav");
								exec(cmd.toArray(new String[cmd.size()]), text);
								String [] sox = new String[]{"sox", filename+".wav", "-r", "8k", "--endian", "little", "-b", "16", "-e", "signed-integer", filename};
								exec(sox);
								new File(filename+".wav").delete();
								return;
							default:
								cmd.add("-w");
								cmd.add(filename);
								exec(cmd.toArray(new String[cmd.size()]), text);
								return;
						}
					}
					// With no -w option, espeak speaks directly instead of writing a file.
					exec(cmd.toArray(new String[cmd.size()]), text);
				}
				return;
			// Volume is not applied on this branch, and speed is passed to say unscaled.
			case 2:
				// an optional "user:" prefix on the voice runs say as that user
				if(voice != null) {
					int i = voice.indexOf(":");
					if(i > 0) {
						cmd.add("sudo");
						cmd.add("-u");
						cmd.add(voice.substring(0, i));
						cmd.add("say");
						cmd.add("-v");
						cmd.add(voice.substring(i+1));
					} else {
						cmd.add("say");
						cmd.add("-v");
						cmd.add(voice);
					}
				} else {
					cmd.add("say");
				}
				if(Configuration.AudioServerSpeed != 0) {
					cmd.add("-r");
					cmd.add(Integer.toString(Configuration.AudioServerSpeed));
				}
				if(Configuration.AudioServerQuality != 0) {
					cmd.add("--quality="+Configuration.AudioServerQuality);
				}
				if(filename != null) {
					cmd.add("-o");
					cmd.add(filename);
					// Targets 1, 2 and 4 get 16-bit little-endian PCM at 8000 Hz; every other
					// target, including 0 and 3, gets ulaw at 8000 Hz.
					switch(target) {
						case 1:
						case 2:
						case 4:
							cmd.add("--data-format=LEI16@8000");
							break;
						default:
							cmd.add("--data-format=ulaw@8000");
							break;
					}
				}
				exec(cmd.toArray(new String[cmd.size()]), text);
				return;
		}
	}

	/**
	 * Sends "address port filename" as one line to the helper process, which RTPExecute then waits
	 * on and destroys.
	 */
	private void RTPExecutor(String address, int port, String filename) {
		// Launches this program's own main class with "exec rtp" in a new JVM, and prefers
		// .raldabex.jar on the classpath when that file exists.
		final String [] cmd = new String[]{"java", "-Djava.library.path=.", "-cp", (new File(".raldabex.jar").exists()?".raldabex.jar:.":"raldabex.jar:."), "com.raldabex.raldabex", "exec", "rtp"};
		// On the first call rtpProcess is null, so this throws and the catch loads a helper and
		// retries once. A failed retry is ignored without logging.
		try {
			RTPExecute(address + " " + port + " " + filename);
		} catch (Exception e) {
			try {
				load(cmd);
				RTPExecute(address + " " + port + " " + filename);
			} catch (Exception e2) {}
		}
		// Starts a fresh helper after every send, since RTPExecute destroyed the last one, so the
		// next call finds one already waiting.
		try {
			load(cmd);
		} catch (Exception e) {}
	}

	/* private methods */

	private void fileCopy(String source, String dest) throws Exception {
		// try-with-resources closes both streams even if the transfer throws. A single transferTo
		// call is trusted to copy the whole size.
		try (FileInputStream fin = new FileInputStream(source); FileOutputStream fout = new FileOutputStream(dest)) {
			FileChannel in = fin.getChannel();
			FileChannel out = fout.getChannel();
			in.transferTo(0, in.size(), out);
		}
	}

	/**
	 * Returns only after the child closes stdout and then stderr, which normally means it has
	 * exited, so each playback blocks the queue until it ends.
	 */
	private void exec(String [] cmd) throws Exception {
		final Process proc = Runtime.getRuntime().exec(cmd);
		BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		while (true) {
			if(brout.readLine() == null) {
				break;
			}
		}
		while (true) {
			if(brerr.readLine() == null) {
				break;
			}
		}
		proc.destroy();
		brerr.close();
		brout.close();
	}

	/**
	 * Feeds input as UTF-8 on the child's stdin, then waits like the one-argument exec.
	 */
	private void exec(String [] cmd, String input) throws Exception {
		final Process proc = Runtime.getRuntime().exec(cmd);
		BufferedWriter brin = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), "UTF-8"));
		BufferedReader brerr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		BufferedReader brout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		// stdin is closed right after writing, so a tool reading to end of input, such as espeak
		// --stdin, can finish.
		brin.write(input); brin.flush();
		brin.close();
		while (true) {
			if(brout.readLine() == null) {
				break;
			}
		}
		while (true) {
			if(brerr.readLine() == null) {
				break;
			}
		}
		proc.destroy();
		brerr.close();
		brout.close();
	}

	/**
	 * Destroys any previous helper first; the empty catch covers the null before the first load.
	 */
	private void load(String [] cmd) throws Exception {
		try { rtpProcess.destroy(); } catch (Exception e) {}
		rtpProcess = Runtime.getRuntime().exec(cmd);
	}

	/**
	 * Expects a helper started by load; with a null rtpProcess this throws NullPointerException,
	 * which RTPExecutor relies on.
	 */
	private void RTPExecute(String input) throws Exception {
		BufferedWriter brin = new BufferedWriter(new OutputStreamWriter(rtpProcess.getOutputStream()));
		BufferedReader brerr = new BufferedReader(new InputStreamReader(rtpProcess.getErrorStream()));
		BufferedReader brout = new BufferedReader(new InputStreamReader(rtpProcess.getInputStream()));
		// newLine ends the request so a helper reading one line at a time can act on it.
		brin.write(input); brin.newLine(); brin.flush();
		while (true) {
			if(brout.readLine() == null) {
				break;
			}
		}
		while (true) {
			if(brerr.readLine() == null) {
				break;
			}
		}
		// The helper is destroyed once its output closes, so each helper handles one request.
		rtpProcess.destroy();
		brerr.close();
		brout.close();
		brin.close();
	}
}
