package com.raldabex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * A web file: REL under the root folder, or else under a plugin's www folder (plugins/NAME/www/REL).
 * A REL that leads out of its folder is not found.
 */
class RaldabexFile {
	final File root;
	private File file = null;

	RaldabexFile(File root, String rel) {
		this.root = root;
		rel = rel.startsWith("/") ? rel.substring(1) : rel;
		Vector<File> bases = new Vector<File>();
		bases.add(root);
		File[] plugins = new File("plugins").listFiles();
		for (int i = 0; (plugins != null) && (i < plugins.length); i++)
			bases.add(new File(plugins[i], "www"));
		for (File b : bases) {
			Path base = b.toPath().toAbsolutePath().normalize(), f = base.resolve(rel).normalize();
			if (f.startsWith(base) && Files.isRegularFile(f)) {
				file = f.toFile();
				return;
			}
		}
	}

	/**
	 * The file's bytes, null when it is missing.
	 */
	byte[] getBytes() {
		try {
			return (file == null) ? null : Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	long lastModified() {
		return (file == null) ? 0 : file.lastModified();
	}

	/**
	 * The plugins' www folders (plugins/NAME/www) and every folder under them.
	 */
	static Vector<File> getPluginsWwwDirs() {
		Vector<File> v = new Vector<File>();
		File[] plugins = new File("plugins").listFiles();
		for (int i = 0; (plugins != null) && (i < plugins.length); i++)
			try (Stream<Path> s = Files.walk(new File(plugins[i], "www").toPath())) {
				s.filter(Files::isDirectory).forEach(d -> v.add(d.toFile()));
			} catch (Exception e) {
			}
		return v;
	}
}
