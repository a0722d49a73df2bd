package com.raldabex;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web admin's file manager (/x/files). Paths are relative to the working folder ("" is the
 * working folder itself). copy, move and duplicate answer 1 when done, 0 on an error, -1 when a
 * target exists (and overwrite is off), -2 when a source would go onto itself, -3 when the target's
 * disk has too little room.
 */
public class FileServer {

	private static File file(File f) {
		return f.getPath().isEmpty() ? new File(".") : f;
	}

	/**
	 * JSON array of the folder's entries, {"name","dir","size","ts"} (ts: last modified, ms), with the
	 * entries of its subfolders depth levels down (names relative to path); "error" for no folder.
	 */
	static String ls(String path, int depth) {
		File d = file(new File(path));
		if (!d.isDirectory())
			return "error";
		JSONArray a = new JSONArray();
		list(d, "", depth, a);
		return util.asciiJSON(a);
	}

	private static void list(File d, String prefix, int depth, JSONArray a) {
		File[] l = d.listFiles();
		if (l == null)
			return;
		Arrays.sort(l);
		for (File f : l) {
			a.put(new JSONObject().put("name", prefix + f.getName()).put("dir", f.isDirectory()).put("size", f.length())
					.put("ts", f.lastModified()));
			if (f.isDirectory() && (depth > 0))
				list(f, prefix + f.getName() + "/", depth - 1, a);
		}
	}

	/**
	 * The text of the file (UTF-8), only its last lines when lines > 0; "error" when unreadable.
	 */
	static String open(String path, int lines) {
		try {
			String s = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
			if (lines <= 0)
				return s;
			String[] l = s.split("\r?\n");
			return String.join("\n", Arrays.copyOfRange(l, Math.max(0, l.length - lines), l.length)) + "\n";
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * The bytes of a file, or a zip of a folder (entries relative to it); null on an error.
	 */
	static byte[] byteOpen(String path) {
		try {
			File f = file(new File(path));
			if (f.isFile())
				return Files.readAllBytes(f.toPath());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			zip(f, null, b);
			return b.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static void zip(File dir, FileFilter filter, OutputStream out) throws IOException {
		if (!dir.isDirectory())
			throw new IOException("not a folder: " + dir);
		ZipOutputStream z = new ZipOutputStream(out);
		Path base = dir.toPath();
		try (Stream<Path> s = Files.walk(base)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				if (p.equals(base) || ((filter != null) && !filter.accept(p.toFile())))
					continue;
				String name = base.relativize(p).toString().replace(File.separatorChar, '/');
				boolean isDir = Files.isDirectory(p);
				z.putNextEntry(new ZipEntry(isDir ? name + "/" : name));
				if (!isDir)
					Files.copy(p, z);
			}
		}
		z.finish();
	}

	/**
	 * The size of what byteOpen gives: a file's length, or the size of the folder's zip (only the
	 * files the filter accepts; null = all); -1 on an error.
	 */
	static long zipSize(File f, FileFilter filter) {
		f = file(f);
		if (f.isFile())
			return f.length();
		long[] n = { 0 };
		try {
			zip(f, filter, new OutputStream() {
				public void write(int b) {
					n[0]++;
				}

				public void write(byte[] b, int off, int len) {
					n[0] += len;
				}
			});
			return n[0];
		} catch (Exception e) {
			return -1;
		}
	}

	static boolean delete(String[] paths) {
		return delete(paths, false);
	}

	/**
	 * Deletes each file or folder (with all it holds when recursive, else only empty ones); true
	 * when all are gone.
	 */
	static boolean delete(String[] paths, boolean recursive) {
		boolean ok = paths.length > 0;
		for (String p : paths)
			ok &= delete(new File(p), recursive);
		return ok;
	}

	private static boolean delete(File f, boolean recursive) {
		// a link to a folder goes, not what it points to
		File[] l = (recursive && !Files.isSymbolicLink(f.toPath())) ? f.listFiles() : null;
		for (int i = 0; (l != null) && (i < l.length); i++)
			delete(l[i], true);
		return f.delete();
	}

	static boolean mkdir(String path) {
		return new File(path).mkdirs();
	}

	static long upload(String path, String data) {
		return upload(path, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the file (replacing it); its size, or -1 on an error.
	 */
	static long upload(String path, byte[] data) {
		try {
			Files.write(new File(path).toPath(), data);
			return data.length;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Renames a file or folder, replacing a file of the new name.
	 */
	static boolean rename(String from, String to) {
		try {
			Files.move(new File(from).toPath(), new File(to).toPath(), REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Copies each file or folder into the folder to (codes above).
	 */
	static int copy(String[] from, String to, boolean overwrite) {
		return transfer(from, to, overwrite, false);
	}

	/**
	 * Moves each file or folder into the folder to (codes above, no -3).
	 */
	static int move(String[] from, String to, boolean overwrite) {
		return transfer(from, to, overwrite, true);
	}

	/**
	 * Copies the file or folder next to itself under the name toName (codes above).
	 */
	static int duplicate(String fromPath, String toName) {
		File s = new File(fromPath);
		File t = new File(s.getAbsoluteFile().getParentFile(), toName);
		try {
			int c = check(s, t, false);
			if (c != 1)
				return c;
			if (size(s) > t.getParentFile().getUsableSpace())
				return -3;
			copyTree(s.toPath(), t.toPath());
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	private static int transfer(String[] from, String to, boolean overwrite, boolean move) {
		File dir = file(new File(to));
		try {
			if (!dir.isDirectory())
				return 0;
			long size = 0;
			for (String f : from) {
				int c = check(new File(f), new File(dir, new File(f).getName()), overwrite);
				if (c != 1)
					return c;
				size += size(new File(f));
			}
			if (!move && (size > dir.getUsableSpace()))
				return -3;
			for (String f : from) {
				Path s = new File(f).toPath(), t = new File(dir, new File(f).getName()).toPath();
				if (!move)
					copyTree(s, t);
				else
					try {
						Files.move(s, t, REPLACE_EXISTING);
					} catch (IOException e) {
						// another disk, or onto a folder that is not empty: copy, then delete
						copyTree(s, t);
						delete(s.toFile(), true);
					}
			}
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	// 1 when s may go to t, else the code above
	private static int check(File s, File t, boolean overwrite) throws IOException {
		if (!s.exists())
			return 0;
		if (t.getCanonicalFile().toPath().startsWith(s.getCanonicalFile().toPath()))
			return -2;
		return (t.exists() && !overwrite) ? -1 : 1;
	}

	private static long size(File f) throws IOException {
		try (Stream<Path> s = Files.walk(f.toPath())) {
			return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}

	private static void copyTree(Path s, Path t) throws IOException {
		if (!Files.isDirectory(s)) {
			Files.copy(s, t, REPLACE_EXISTING);
			return;
		}
		Files.createDirectories(t);
		try (Stream<Path> l = Files.list(s)) {
			for (Path c : (Iterable<Path>) l::iterator)
				copyTree(c, t.resolve(c.getFileName().toString()));
		}
	}

	/**
	 * With one path and ts -1: its last-modified time (null when it is missing). Otherwise a line
	 * "TIME PATH" for each path whose last-modified time (0 = missing) is not the one given.
	 */
	static String modified(String[] paths, long[] ts) {
		if ((paths.length == 1) && (ts[0] == -1))
			return new File(paths[0]).exists() ? Long.toString(new File(paths[0]).lastModified()) : null;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			long m = new File(paths[i]).lastModified();
			if (m != ts[i])
				b.append(m).append(' ').append(paths[i]).append('\n');
		}
		return b.toString();
	}

	/**
	 * Unpacks the zip (e.g. plugins/bdwizard.zip as uploaded) into the folder named like target
	 * without ".zip" (plugins/bdwizard), replacing files of the same names; false on an error, an
	 * empty zip or an entry outside that folder.
	 */
	static boolean unzip(File target, InputStream zip) {
		Path base = new File(target.getPath().replaceFirst("\\.zip$", "")).getAbsoluteFile().toPath().normalize();
		int n = 0;
		try (ZipInputStream z = new ZipInputStream(zip)) {
			Files.createDirectories(base);
			for (ZipEntry e; (e = z.getNextEntry()) != null; n++) {
				Path p = base.resolve(e.getName()).normalize();
				if (!p.startsWith(base))
					return false;
				if (e.isDirectory())
					Files.createDirectories(p);
				else {
					Files.createDirectories(p.getParent());
					Files.copy(z, p, REPLACE_EXISTING);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return n > 0;
	}
}
