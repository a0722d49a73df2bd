package com.raldabex;

import java.io.File;

/**
 * One item of the audio queue: a file (mode 0) or a text to speak (mode 1), and where to play it.
 */
class AudioItem {
	final String where;
	final int mode;
	final File file;
	final String voice;
	final String text;

	AudioItem(String where, File file) {
		this.where = where;
		this.mode = 0;
		this.file = file;
		this.voice = null;
		this.text = null;
	}

	AudioItem(String where, String voice, String text) {
		this.where = where;
		this.mode = 1;
		this.file = null;
		this.voice = voice;
		this.text = text;
	}
}
