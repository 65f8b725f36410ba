/*
 * Static helpers shared across the app: byte-level reads and writes at given offsets, path and
 * name splitting, text tests and formatting, URL detection in item text, and small environment
 * queries. Writers report through a String that is null on success, and readers report failure
 * through null or -1, so callers test results instead of catching exceptions. The nested types
 * carry callbacks and data between the UI thread, the main looper and one shared worker thread,
 * with ArgList as the common argument and list container. TreeNode is the in-memory tree, and
 * refreshIndex must be called on its root after any structural change to renumber it.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers for files, names and text. Writers return null on success and a readable, never
 * blank message on failure. Numbers in files are big-endian, text is UTF-8, and all file content
 * I/O is serialized on one lock, since trees are saved from worker threads. Nothing throws.
 */
public final class FileUtil {
	public static boolean enableFeature = true;
	/**
	 * Every read and write of file content takes this monitor. Java monitors are reentrant, so
	 * copyFile and renameFile can call the readers and writers while already holding it.
	 */
	private static final Object IO_LOCK = new Object();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// ---- result strings

	static boolean isSuccess(String result) {
		// Null, "" and whitespace-only all count as success, so a writer must never return a blank
		// failure message.
		return !hasText(result);
	}

	static boolean isFailureResult(String result) {
		return hasText(result);
	}

	private static String failure(String op, String name, Exception e) {
		String d = e.getMessage();
		// When the exception's message is blank its class name is used, e.g. "write failed:
		// FileNotFoundException : a.dat".
		return op + ": " + (hasText(d) ? d : e.getClass().getSimpleName()) + " : " + name;
	}

	private static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- writers

	/**
	 * Writes data at offset into dir/name, creating the folders. With replace the file ends right
	 * after data (bytes before offset are kept); without it the bytes after data are kept too.
	 */
	static String writeFile(boolean replace, byte[] data, String dir, String name, long offset) {
		if (data == null) return "no data";
		if (isEmpty(dir) || isEmpty(name)) return "invalid path";
		if (offset < 0) return "offset < 0";
		synchronized (IO_LOCK) {
			RandomAccessFile raf = null;
			try {
				File f = new File(dir, name), p = f.getParentFile();
				// mkdirs also returns false when another thread created the folder first, so
				// isDirectory is checked again before reporting failure.
				if (p != null && !p.isDirectory() && !p.mkdirs() && !p.isDirectory()) return "folder not created : " + p;
				raf = new RandomAccessFile(f, "rw");
				// Cutting the file to offset first drops the old tail, and a file shorter than
				// offset is grown to it; e.g. writeByte at offset 2 on a 10-byte file leaves it 3
				// bytes long.
				if (replace) raf.setLength(offset);
				raf.seek(offset);
				raf.write(data);
				return null;
			} catch (Exception e) {
				return failure("write failed", name, e);
			} finally {
				close(raf);
			}
		}
	}

	static String writeIntToFile(int value, String dir, String name, long offset) {
		// replace false keeps the rest of the file, so this overwrites a 4-byte big-endian field
		// in place; writing at offset 4 in a 12-byte file leaves the length at 12.
		return writeFile(false, ByteBuffer.allocate(4).putInt(value).array(), dir, name, offset);
	}

	static String writeByte(byte value, String dir, String name, long offset) {
		return writeFile(true, new byte[] { value }, dir, name, offset);
	}

	/** Float only: readFloat reads the value back (an int written as int bits would read as ~1e-44). */
	static String saveValue(float value, String dir, String name, long offset) {
		return writeFile(true, ByteBuffer.allocate(4).putFloat(value).array(), dir, name, offset);
	}

	// ---- readers

	/** length <= 0 reads to the end. Null when the file can't be read; empty past the end. */
	static byte[] readFileBytes(String path, long offset, int length) {
		if (isEmpty(path) || offset < 0) return null;
		synchronized (IO_LOCK) {
			RandomAccessFile raf = null;
			try {
				File f = new File(path);
				if (!f.isFile()) return null;
				raf = new RandomAccessFile(f, "r");
				// Reading past the end makes avail 0, so an empty array comes back; a 10-byte file
				// read at offset 8 for 4 bytes returns 2 bytes.
				long avail = Math.max(0, raf.length() - offset);
				byte[] b = new byte[(int) (length > 0 ? Math.min(length, avail) : avail)];
				raf.seek(offset);
				raf.readFully(b);
				return b;
			} catch (Exception e) {
				return null;
			} finally {
				close(raf);
			}
		}
	}

	static int readInt(String path, long offset) {
		// A short read, such as those 2 bytes, gives -1 from readIntFromBytes, and so does a
		// missing file.
		return readIntFromBytes(readFileBytes(path, offset, 4), 0);
	}

	static float readFloat(String path, long offset) {
		byte[] b = readFileBytes(path, offset, 4);
		if (b == null || b.length < 4) return -1f;
		float f = ByteBuffer.wrap(b).getFloat();
		// NaN and infinities are reported as -1, the same as a missing value.
		return Float.isNaN(f) || Float.isInfinite(f) ? -1f : f;
	}

	/** The unsigned byte at offset, or -1. */
	static int readByte(String path, long offset) {
		byte[] b = readFileBytes(path, offset, 1);
		return b == null || b.length < 1 ? -1 : b[0] & 0xFF;
	}

	static int readIntFromBytes(byte[] data, int offset) {
		// offset + 4L is computed in long, so an offset near Integer.MAX_VALUE can't wrap around
		// and pass the bound check.
		if (data == null || offset < 0 || offset + 4L > data.length) return -1;
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}

	static byte[] subBytes(byte[] data, int offset, int length) {
		if (data == null || offset < 0 || length < 1 || (long) offset + length > data.length) return null;
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	// ---- backup scramble (file format of backup_treememo_jalbevex.dat): in place, inverse pair

	static void scrambleBytes(byte[] data) {
		// Each byte is rotated left by 3 bits, then XORed with a key byte that depends only on its
		// index; e.g. 0x01 at index 0 becomes 0x08, and 0x08 ^ 0xA7 gives 0xAF.
		for (int i = 0; data != null && i < data.length; i++) {
			int v = data[i] & 0xFF;
			v = ((v << 3) | (v >>> 5)) & 0xFF;
			data[i] = (byte) (v ^ ((i * 31 + 0xA7) & 0xFF));
		}
	}

	static void unscrambleBytes(byte[] data) {
		for (int i = 0; data != null && i < data.length; i++) {
			// Reverses scrambleBytes step by step: the index key is XORed off first, then the byte
			// is rotated right by 3, so 0xAF at index 0 gives 0x08 and then 0x01. Because the key
			// depends on the index, a buffer must start at the same position it had when
			// scrambled.
			int v = (data[i] & 0xFF) ^ ((i * 31 + 0xA7) & 0xFF);
			data[i] = (byte) (((v >>> 3) | (v << 5)) & 0xFF);
		}
	}

	// ---- file system

	static boolean exists(String path) {
		return isNotEmpty(path) && new File(path).exists();
	}

	static boolean notExists(String path) {
		return !exists(path);
	}

	static boolean deleteFile(String path) {
		if (isEmpty(path)) return false;
		synchronized (IO_LOCK) {
			File f = new File(path);
			// The exists check makes a missing file report false; File.delete also fails on a
			// folder that is not empty.
			return f.exists() && f.delete();
		}
	}

	static String copyFile(String srcPath, String destDir, String destName) {
		synchronized (IO_LOCK) {
			if (!exists(srcPath)) return "source not found : " + srcPath;
			byte[] b = readFileBytes(srcPath, 0, 0);
			// The whole source is held in memory and the target is replaced, so the copy ends with
			// exactly the source's bytes.
			return b == null ? "read failed : " + srcPath : writeFile(true, b, destDir, destName, 0);
		}
	}

	static String renameFile(String fromPath, String toPath, boolean replace) {
		if (isEmpty(fromPath) || isEmpty(toPath)) return "invalid path";
		synchronized (IO_LOCK) {
			File from = new File(fromPath), to = new File(toPath), p = to.getParentFile();
			if (!from.exists()) return "source not found : " + fromPath;
			if (to.exists() && !replace) return "target exists : " + toPath;
			if (to.exists() && !to.delete()) return "delete failed : " + toPath;
			if (p != null) p.mkdirs();
			// renameTo can fail, for example across storage volumes. The fallback copies the file
			// and deletes the source only after the copy succeeded, so a failed copy leaves the
			// source in place.
			if (from.renameTo(to)) return null;
			String r = copyFile(fromPath, to.getParent(), to.getName());
			if (r == null) from.delete();
			return r;
		}
	}

	/**
	 * Names of the regular files in dir ending in "." + ext, with that ending removed; null when
	 * there are none. With dir null, ext is a pattern "dir/*.ext" as built by withExtension.
	 */
	static String[] listFiles(String dir, String ext) {
		if (dir == null && ext != null) {
			int i = ext.lastIndexOf('/') + 1;
			dir = ext.substring(0, i);
			ext = getExtension(ext.substring(i));
		}
		File[] files = isEmpty(dir) ? null : new File(dir).listFiles();
		if (files == null) return null;
		// An empty ext makes the suffix "", which matches every file and leaves the names whole.
		String suffix = isEmpty(ext) ? "" : "." + ext;
		List<String> names = new ArrayList<>();
		for (File f : files) {
			String n = f.getName();
			if (f.isFile() && n.endsWith(suffix)) names.add(n.substring(0, n.length() - suffix.length()));
		}
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}

	static String withExtension(String dir, String ext) {
		return dir == null ? null : dir + (dir.endsWith("/") ? "" : "/") + "*." + ext;
	}

	/** In place, ignoring case; nulls last. */
	static void sortNames(String[] names) {
		if (names != null) Arrays.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// A null compares greater than any string, which moves nulls to the end.
				if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1;
				int c = String.CASE_INSENSITIVE_ORDER.compare(a, b);
				// Names that differ only in case fall back to the case-sensitive order, so "A"
				// always comes before "a" and the result does not depend on input order.
				return c != 0 ? c : a.compareTo(b);
			}
		});
	}

	/** Drops null elements; null when all are null, the same array when none is. */
	static String[] compactNames(String[] names) {
		if (names == null) return null;
		List<String> l = new ArrayList<>();
		for (String s : names) if (s != null) l.add(s);
		// When nothing was dropped the caller gets back its own array, not a copy.
		return l.size() == names.length ? names : l.isEmpty() ? null : l.toArray(new String[0]);
	}

	/** The first free name of fileName, "a - 사본.x", "a - 사본(2).x", … (asCopy) or "a(2).x", "a(3).x", …. */
	static String uniqueName(String dir, String fileName, boolean asCopy) {
		// dir is joined directly to the name, so it must end with a separator.
		if (!exists(dir + fileName)) return fileName;
		String b = getBaseName(fileName) + (asCopy ? " - 사본" : ""), x = getExtension(fileName);
		if (!x.isEmpty()) x = "." + x;
		String n = asCopy ? b + x : null;
		// Without asCopy, n starts as null, so the first pass builds "(2)": "a.txt" gives
		// "a(2).txt", then "a(3).txt" while those exist. With asCopy, "a - 사본.txt" is tried before
		// "a - 사본(2).txt".
		for (int i = 2; n == null || exists(dir + n); i++) n = b + "(" + i + ")" + x;
		return n;
	}

	// ---- paths and names ('/' or '\\' separators; folders end with the separator)

	private static int lastSeparator(String p) {
		// Returns -1 when there is no separator; callers add 1 to reach 0, so a bare name has the
		// folder "".
		return Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
	}

	static String[] splitPath(String fullPath) {
		if (isEmpty(fullPath)) return null;
		int i = lastSeparator(fullPath) + 1;
		// e.g. "notes/a.tre" gives {"notes/", "a.tre"} and "a.tre" gives {"", "a.tre"}.
		return new String[] { fullPath.substring(0, i), fullPath.substring(i) };
	}

	static String dirOf(String path) {
		return path == null ? null : path.substring(0, lastSeparator(path) + 1);
	}

	static String getFileName(String path) {
		return path == null ? null : path.substring(lastSeparator(path) + 1);
	}

	static String getBaseName(String path) {
		String n = getFileName(path);
		int i = n == null ? -1 : n.lastIndexOf('.');
		// Only the last dot splits the name: "a.tar.gz" gives "a.tar" and ".x" gives "".
		return i < 0 ? n : n.substring(0, i);
	}

	/** Without the dot; "" when there is none. */
	static String getExtension(String path) {
		String n = getFileName(path);
		int i = n == null ? -1 : n.lastIndexOf('.');
		return i < 0 ? "" : n.substring(i + 1);
	}

	/** A file name or a MIME type from getMimeType ("text/html", "application/tre") ends in ext. */
	static boolean hasExtension(String nameOrMime, String ext) {
		if (isEmpty(nameOrMime) || isEmpty(ext)) return false;
		String s = nameOrMime.toLowerCase(Locale.ROOT), e = ext.toLowerCase(Locale.ROOT);
		// "/x-" covers subtypes with the x- prefix, and "/" matches the "application/" + ext
		// fallback that getMimeType returns for unknown extensions.
		return s.endsWith("." + e) || s.endsWith("/" + e) || s.endsWith("/x-" + e);
	}

	/** The platform's type for the extension, else "application/" + extension. */
	static String getMimeType(String fileName) {
		String ext = getExtension(fileName).toLowerCase(Locale.ROOT);
		if (ext.isEmpty()) return "application/octet-stream";
		String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return m != null ? m : "application/" + ext;
	}

	// ---- text

	static byte[] stringToBytes(String s) {
		return s == null ? null : s.getBytes(UTF8);
	}

	/** UTF-8 without a leading BOM; malformed bytes become U+FFFD. */
	static String bytesToString(byte[] b) {
		if (b == null) return null;
		String s = new String(b, UTF8);
		// A UTF-8 BOM decodes to U+FEFF as the first char, which is dropped so it never reaches
		// labels or comparisons.
		return s.startsWith("\uFEFF") ? s.substring(1) : s;
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Null or only whitespace (isWhitespace). */
	static boolean isBlank(String s) {
		// A null string runs no loop passes, so null counts as blank.
		for (int i = 0; s != null && i < s.length(); i++) if (!isWhitespace(s.charAt(i))) return false;
		return true;
	}

	static boolean hasText(String s) {
		return !isBlank(s);
	}

	static boolean isMatch(String a, String b) {
		return a != null && b != null && a.equalsIgnoreCase(b);
	}

	static boolean isMessageMatch(String message, String expected) {
		return message != null && isNotEmpty(expected) && message.contains(expected);
	}

	static boolean matchesAt(String text, int offset, String pattern) {
		return text != null && isNotEmpty(pattern) && offset >= 0 && text.startsWith(pattern, offset);
	}

	/** The text between the first start at or after from and the next end; null if none. */
	static String substringBetween(String text, int from, String start, String end) {
		if (isEmpty(text) || isEmpty(start) || isEmpty(end)) return null;
		// from is clamped into the text: a negative value starts at 0, and a value past the end
		// starts at the last char.
		int s = text.indexOf(start, Math.max(0, Math.min(from, text.length() - 1)));
		if (s < 0) return null;
		s += start.length();
		int e = text.indexOf(end, s);
		// e.g. "x[a]y" with "[" and "]" gives "a"; a missing end gives null even when start was
		// found.
		return e < 0 ? null : text.substring(s, e);
	}

	/** Case-insensitive, ignoring the "[+] " / "[-] " marker. */
	static boolean matchesKeyword(String text, String keyword) {
		if (isEmpty(text) || isEmpty(keyword)) return false;
		return stripTag(text).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
	}

	/** At most max code points, then "..."; null gives "". */
	static String truncate(String s, int max) {
		if (s == null) return "";
		if (s.codePointCount(0, s.length()) <= max) return s;
		// Counting code points keeps a surrogate pair whole; max 3 on "abcdef" gives "abc...".
		return s.substring(0, s.offsetByCodePoints(0, Math.max(0, max))) + "...";
	}

	/** Empty lines are null elements; null or "" gives an empty array. */
	static String[] splitLines(String s) {
		if (isEmpty(s)) return new String[0];
		// String.split drops trailing empty strings, so "a\n\n" gives {"a"} while "a\n\nb" gives
		// {"a", null, "b"}.
		String[] lines = s.split("\r\n|\r|\n");
		for (int i = 0; i < lines.length; i++) if (lines[i].isEmpty()) lines[i] = null;
		return lines;
	}

	static boolean isWhitespace(char c) {
		// isSpaceChar adds no-break spaces such as U+00A0, which Character.isWhitespace excludes.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/** -1 (never an id) when s is not a number. */
	static int parseNodeId(String s) {
		try {
			// A null s throws inside the try and also gives -1; surrounding spaces are trimmed, so
			// " 12 " gives 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	// ---- tree item markers "[+] " / "[-] "

	static boolean isTagged(String s) {
		// Only the exact four-character prefix counts: "[+] x" is tagged, but "[+]x" and "[*] x"
		// are not.
		return s != null && s.length() >= 4 && s.charAt(0) == '[' && (s.charAt(1) == '+' || s.charAt(1) == '-')
				&& s.charAt(2) == ']' && s.charAt(3) == ' ';
	}

	static String stripTag(String s) {
		return isTagged(s) ? s.substring(4) : s;
	}

	/** Replaces the first from among the first limit chars with to. */
	static String replaceFlag(String s, char from, char to, int limit) {
		int i = s == null ? -1 : s.indexOf(from);
		// The limit protects matching chars in the label text: replaceFlag("[+] a+b", '+', '-', 4)
		// gives "[-] a+b", and a text whose first '+' lies at or past index 4 comes back
		// unchanged.
		return i >= 0 && i < limit ? s.substring(0, i) + to + s.substring(i + 1) : s;
	}

	// ---- URLs and HTML (the rule of TreeMemoView.containsUrl / linkifyText)

	static boolean isUrlBoundary(char c) {
		// ASCII punctuation not in this list, such as '.', '/', '?', '&' and ':', stays inside a
		// URL.
		if (c <= ' ' || c == 0x7F || isWhitespace(c) || "\"'<>()[]{}`".indexOf(c) >= 0) return true;
		if (c < 0x80) return false;
		// Non-ASCII punctuation, such as full-width brackets or an ideographic full stop, ends a
		// URL.
		switch (Character.getType(c)) {
			case Character.START_PUNCTUATION: case Character.END_PUNCTUATION: case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION: case Character.OTHER_PUNCTUATION: case Character.DASH_PUNCTUATION:
				return true;
			default:
				return false;
		}
	}

	/** Where the first URL starts: at index 0, or right after a boundary char at index 1 or later. */
	private static int urlStart(String t) {
		// Typed item text holds ':' as the full-width colon (TreeMemoView.replaceInvalidChars).
		if (t != null) t = t.replace('\uFF1A', ':');
		for (int i = 0; t != null && i < t.length(); i++) {
			int p = i == 0 ? 0 : i + 1;
			if ((i == 0 || isUrlBoundary(t.charAt(i))) && (t.startsWith("http://", p) || t.startsWith("https://", p))) return p;
		}
		return -1;
	}

	static boolean isUrl(String text) {
		return urlStart(text) >= 0;
	}

	/** The first URL, up to the next boundary char; null if none. */
	static String extractUrl(String text) {
		int s = urlStart(text), e = s;
		if (s < 0) return null;
		// Replacing one char with one char keeps every index, so s from urlStart stays valid in
		// this text, and the returned URL holds ':' even where the full-width colon was typed.
		text = text.replace('\uFF1A', ':');
		while (e < text.length() && !isUrlBoundary(text.charAt(e))) e++;
		return text.substring(s, e);
	}

	/** s trimmed if it is an http(s) address, else null. */
	static String toWebUrl(String s) {
		String t = s == null ? "" : s.trim();
		// Unlike extractUrl, only an address at the very start counts, and everything after it is
		// kept, inner spaces included.
		return t.startsWith("http://") || t.startsWith("https://") ? t : null;
	}

	static boolean needsEscape(String s) {
		for (int i = 0; s != null && i < s.length(); i++) if ("&<>\"'".indexOf(s.charAt(i)) >= 0) return true;
		return false;
	}

	static String escapeHtml(String s) {
		if (s == null) return null;
		// A single pass over the input means the '&' of an inserted entity is never escaped again.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Local time, safe in file names. */
	static String getTimestamp() {
		// The fixed Locale.US keeps ASCII digits whatever the device language, and the 15-char
		// result sorts in time order within one time zone.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	// ---- environment

	static boolean isNetworkAvailable(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetwork exists only from API 23, so older releases use NetworkInfo; a
			// missing permission or service throws into the catch and reads as offline.
			if (Build.VERSION.SDK_INT >= 23) {
				NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
				return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			}
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** "Manufacturer Model", or just the model when it already names the maker; null if both are empty. */
	static String getDeviceModel() {
		String man = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER, model = Build.MODEL == null ? "" : Build.MODEL;
		if (man.isEmpty() && model.isEmpty()) return null;
		// An empty manufacturer matches every model, so only the model comes back; "abc" with "abc
		// One" and "abc" with "One" both give "Abc One".
		if (model.toLowerCase(Locale.ROOT).startsWith(man.toLowerCase(Locale.ROOT))) return capitalize(model);
		return capitalize(man) + " " + model;
	}

	private static String capitalize(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	static void logError(Throwable t) {
		if (t != null) Log.e("TreeMemo", String.valueOf(t.getMessage()), t);
	}

	/** The full stack trace (Log.getStackTraceString hides UnknownHostException traces). */
	static String getExceptionTraceString(Throwable t) {
		if (t == null) return null;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// ---- EditText

	static String textOf(EditText e) {
		// The text is trimmed, so a field holding only spaces reads as "".
		return e == null || e.getText() == null ? "" : e.getText().toString().trim();
	}

	static void selectAll(EditText e) {
		if (e == null) return;
		// setSelectAllOnFocus makes later focus gains select everything as well, not only this
		// call.
		e.setSelectAllOnFocus(true);
		e.selectAll();
	}

	/** Keeps the text and puts the cursor at its end. */
	static void resetInput(EditText e) {
		if (e != null) e.setSelection(e.length());
	}


	// ---- nested types

	/**
	 * Growable list used both as argument slots and as a walkable list. get() out of range gives
	 * null; put() pads with nulls up to the slot. Synchronized, since the render thread walks the
	 * layer lists while the UI thread changes them.
	 */
	public static class ArgList<T> {
		/**
		 * Reached only through the synchronized methods below, so each call sees the list as a
		 * whole.
		 */
		private final ArrayList<T> items = new ArrayList<T>();

		public synchronized T get(int i) {
			return (i >= 0 && i < items.size()) ? items.get(i) : null;
		}

		public synchronized void put(int i, T v) {
			while (items.size() <= i) items.add(null);
			items.set(i, v);
		}

		public synchronized void insert(int i, T v) {
			items.add(i, v);
		}

		public synchronized void add(T v) {
			items.add(v);
		}

		public synchronized boolean remove(Object o) {
			// Removes the first element equal to o; an Integer argument still matches by value,
			// never by position.
			return items.remove(o);
		}

		public synchronized void clear() {
			items.clear();
		}

		public synchronized int size() {
			return items.size();
		}

		/** Returns the element at q.index and advances it; null (cursor -1) past the end. */
		public synchronized T next(EventQueue q) {
			// Trace on a 3-element list: index 2 returns element 2, sets cursor 2 and index 3; the
			// next call returns null with cursor -1 and index still 3, so the walk stays at its
			// end until index is reset.
			if (q.index < items.size()) {
				q.cursor = q.index;
				return items.get(q.index++);
			}
			q.cursor = -1;
			return null;
		}

		/** A copy holding the same elements, or null when empty. This list is left unchanged. */
		public synchronized ArgList<T> takeAll() {
			if (items.isEmpty()) return null;
			ArgList<T> copy = new ArgList<T>();
			// Only the list is copied; both lists share the elements.
			copy.items.addAll(items);
			return copy;
		}

		public int startIndex() {
			return 0;
		}
	}

	/** Cursor for ArgList.next: index is the next slot to read, cursor the slot read last. */
	public static class EventQueue {
		public int index = 0;
		public int cursor = -1;
	}

	public interface ActionListener {
		void onTouchEvent(ArgList<Object> args);
	}

	public interface ClickCallback {
		void onClick(ArgList<Object> args);
	}

	/** Runs listener with args on the calling thread. */
	public static class ActionHandler {
		public ActionListener listener;
		public ArgList<Object> args;

		public void handle() {
			// args may be null and is passed to the listener as it is.
			if (listener != null) listener.onTouchEvent(args);
		}
	}

	/** Ordered text lines: button labels and name lists. */
	public static class StringBag {
		private final ArrayList<String> lines = new ArrayList<String>();

		public StringBag() {
		}

		public StringBag(String line0) {
			lines.add(line0);
		}

		public synchronized void set(int i, String s) {
			while (lines.size() <= i) lines.add("");
			lines.set(i, s);
		}

		public synchronized void add(String s) {
			lines.add(s);
		}

		public synchronized int size() {
			return lines.size();
		}

		public synchronized String toText() {
			// There is no trailing newline: {"a", "b"} gives "a\nb".
			return TextUtils.join("\n", lines);
		}

		/** A copy of the lines, or null when there are none. */
		public synchronized String[] toArray() {
			return lines.isEmpty() ? null : lines.toArray(new String[0]);
		}
	}

	/** One picked document; AppContext fills the fields. The receiver closes stream. */
	public static class FileEntry {
		public Uri uri;
		public String name;
		public String mimeType;
		public InputStream stream;
	}

	/** Background job: run() queues handler on one serial worker thread shared by all tasks. */
	public static class UiTask {
		/**
		 * A single-thread executor runs queued handlers one at a time in submission order, so a
		 * slow task delays every later one.
		 */
		private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
		public ActionHandler handler;

		public UiTask() {
			handler = new ActionHandler();
			handler.args = new ArgList<Object>();
		}

		public UiTask(Object arg) {
			this();
			handler.args.put(0, arg);
		}

		public void run() {
			// The handler field is read when the job runs, not when run() is called, so replacing
			// it in between changes what runs.
			WORKER.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (handler != null) handler.handle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/** One-shot callback with args, posted to the main looper after the delay. */
	public static class DelayedTask {
		public ArgList<Object> args;
		public ClickCallback callback;

		public void run(long delayMs) {
			// Both fields are read when the delay ends; a posted run is never withdrawn.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (callback != null) callback.onClick(args);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, delayMs);
		}
	}

	/**
	 * A button for a dialog body. Slot 0 of handler.args holds the constructor's arg; a click runs
	 * whatever handler is set at that time and dismisses nothing.
	 */
	public static class DialogBuilder {
		public View view;
		public ActionHandler handler;
		private final Context context;
		private final String label;

		public DialogBuilder(Object arg, String label, Context ctx) {
			this.context = ctx;
			this.label = label;
			handler = new ActionHandler();
			handler.args = new ArgList<Object>();
			handler.args.put(0, arg);
			// build runs once here with the default handler, which can be replaced later because a
			// click reads the field.
			build();
		}

		public DialogBuilder(Context ctx, String label) {
			this(null, label, ctx);
		}

		public void build() {
			// A view that already exists is kept, so calling build again adds no second button.
			if (view != null) return;
			Button button = new Button(context);
			button.setText(label);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (handler != null) handler.handle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			view = button;
		}
	}

	/** One-line text prompt. OK passes the typed text (never null) in slot 0; cancel calls nothing. */
	public static class InputDialog {
		public ClickCallback callback;
		private final Context context;

		public InputDialog(Context ctx) {
			this.context = ctx;
		}

		public void show(String title, String message, String okText, String cancelText) {
			final EditText input = new EditText(context);
			input.setSingleLine(true);
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(okText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (callback != null) {
								ArgList<Object> args = new ArgList<Object>();
								// The EditText's text is never null here, so slot 0 always holds a
								// String, possibly "".
								args.put(0, input.getText().toString());
								callback.onClick(args);
							}
						}
					})
					.setNegativeButton(cancelText, null)
					.show();
		}
	}

	/**
	 * Scrollable list window of names on the main layout. Clicking row i puts Integer i in slot 0
	 * of actionHandler.args, keeping the other slots, and runs it. UI thread only.
	 */
	public static class ItemNodeList {
		public ActionHandler actionHandler;
		private RelativeLayout layout;
		private final int width, height;
		private ScrollView window;
		private LinearLayout rows;
		private int selectedIndex = -1;

		/** anchor is the button that opened the list. */
		public ItemNodeList(RelativeLayout layout, PageRenderer.PageLayer anchor, int width, int height) {
			this.layout = layout;
			this.width = width;
			this.height = height;
		}

		/** -1 highlights no row. */
		public void setSelectedIndex(int i) {
			// The index is stored even before any rows exist, so display applies it to the rows it
			// builds.
			selectedIndex = i;
			if (rows == null) return;
			for (int k = 0; k < rows.getChildCount(); k++) {
				// Only the selected row gets the translucent highlight, and every other row is
				// reset, which clears an earlier selection.
				rows.getChildAt(k).setBackgroundColor(k == i ? 0x40000000 : Color.TRANSPARENT);
			}
		}

		/** Shows one row per name at (x, y), replacing earlier rows. */
		public void display(float x, int y, String[] names, boolean open, int backgroundResId) {
			if (layout == null) return;
			Context ctx = layout.getContext();
			// The window and its row container are created on the first display and reused after
			// that, so repeated calls move and refill one view instead of stacking new ones.
			if (window == null) {
				window = new ScrollView(ctx);
				rows = new LinearLayout(ctx);
				rows.setOrientation(LinearLayout.VERTICAL);
				window.addView(rows);
				layout.addView(window, new RelativeLayout.LayoutParams(width, height));
			}
			window.setBackgroundResource(backgroundResId);
			window.setX(x);
			window.setY(y);
			// With open false the window is hidden, but its rows are rebuilt all the same.
			window.setVisibility(open ? View.VISIBLE : View.GONE);
			rows.removeAllViews();
			// Sizes scale with the window width: a width of 440 gives 11 px padding and 20 px
			// text.
			int pad = width / 40;
			for (int i = 0; i < names.length; i++) {
				// i changes on every pass, so each listener captures this per-row copy.
				final int row = i;
				TextView item = new TextView(ctx);
				item.setText(names[i]);
				item.setTextColor(Color.BLACK);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 22f);
				item.setPadding(pad, pad, pad, pad);
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without a handler a click neither highlights the row nor runs anything.
						if (actionHandler == null) return;
						setSelectedIndex(row);
						if (actionHandler.args == null) actionHandler.args = new ArgList<Object>();
						actionHandler.args.put(0, Integer.valueOf(row));
						actionHandler.handle();
					}
				});
				rows.addView(item);
			}
			setSelectedIndex(selectedIndex);
		}

		/** Removes the window; safe to repeat. */
		public void release() {
			if (window != null) {
				layout.removeView(window);
				window = null;
				rows = null;
			}
			// After release, display returns at once because layout is null.
			layout = null;
			actionHandler = null;
		}
	}

	/**
	 * Text-size slider added to the layout. Each user change puts the value (Integer, 1..max) in
	 * slot 0 of actionHandler.args and runs it.
	 */
	public static class AnimatedPopup {
		public ActionHandler actionHandler;
		private RelativeLayout layout;
		private SeekBar slider;

		public AnimatedPopup(Activity act, RelativeLayout layout, int width, int height, int max) {
			this.layout = layout;
			slider = new SeekBar(act);
			slider.setMax(max);
			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// fromUser filters out programmatic setProgress calls, so only the user's
					// drags run the handler.
					if (!fromUser || actionHandler == null) return;
					if (actionHandler.args == null) actionHandler.args = new ArgList<Object>();
					// 0 would make the text invisible, so the smallest value is 1.
					actionHandler.args.put(0, Integer.valueOf(Math.max(progress, 1)));
					actionHandler.handle();
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			layout.addView(slider, new RelativeLayout.LayoutParams(width, height));
		}

		public void setOffset(float x, float y) {
			slider.setX(x);
			slider.setY(y);
		}

		/** Inset of the track from both ends, in px. */
		public void setSpacing(int px) {
			slider.setPadding(px, 0, px, 0);
		}

		public void show() {
			slider.setVisibility(View.VISIBLE);
		}

		public void hide() {
			// INVISIBLE keeps the slider's space in the layout, unlike GONE.
			slider.setVisibility(View.INVISIBLE);
		}

		public void release() {
			if (slider != null) {
				layout.removeView(slider);
				slider = null;
			}
			layout = null;
			actionHandler = null;
		}
	}

	/**
	 * Tree model. The root (parent null, label null, index 0) is not shown; its children are the
	 * top-level rows, the first being the placeholder. index is the preorder number over the whole
	 * tree, the same as the JSON 'id'. A row is a visible node: not the root, nothing on its path
	 * hidden, every ancestor below the root expanded. children is null when there are none.
	 */
	public static class TreeNode {
		public String label;
		public TreeNode parent;
		public ArgList<TreeNode> children;
		public int index;
		public int depth;
		public boolean expanded;
		public boolean hidden;
		public boolean modified;
		public boolean isRoot;

		/** Appends a child holding text, not yet numbered. Null text adds nothing. */
		public TreeNode addChild(String text) {
			// Callers must check the result, since null text returns null.
			if (text == null) return null;
			TreeNode child = new TreeNode();
			child.label = text;
			child.parent = this;
			// index stays 0 until refreshIndex renumbers the tree.
			child.depth = depth + 1;
			if (children == null) children = new ArgList<TreeNode>();
			children.add(child);
			return child;
		}

		public String getText() {
			return label;
		}

		public void setText(String text) {
			label = text;
		}

		public void insertText(String s, int at) {
			if (label == null) {
				label = s;
				return;
			}
			// at is clamped: -5 inserts at the start, and a value past the end appends.
			at = Math.max(0, Math.min(at, label.length()));
			label = label.substring(0, at) + s + label.substring(at);
		}

		/** The first node in preorder from here whose index is id, or null. */
		public TreeNode findById(int id) {
			// Hidden subtrees are numbered -1, so their nodes are never found by id; the search
			// walks the whole tree in preorder.
			if (id < 0) return null;
			if (index == id) return this;
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					TreeNode found = children.get(i).findById(id);
					if (found != null) return found;
				}
			}
			return null;
		}

		private void addRows(List<TreeNode> rows) {
			if (children == null) return;
			for (int i = 0; i < children.size(); i++) {
				TreeNode c = children.get(i);
				if (c.hidden) continue;
				rows.add(c);
				// Children of a collapsed or hidden node are never added, so only rows on screen
				// are listed.
				if (c.expanded) c.addRows(rows);
			}
		}

		/** On the root: 0 gives the root, n >= 1 the node shown at list row n - 1. */
		public TreeNode getNodeAt(int n) {
			if (n == 0) return this;
			List<TreeNode> rows = new ArrayList<TreeNode>();
			addRows(rows);
			// Trace: top-level A (expanded, with child A1) and B give rows [A, A1, B];
			// getNodeAt(2) returns A1 and getNodeAt(4) returns null.
			return (n > 0 && n <= rows.size()) ? rows.get(n - 1) : null;
		}

		/** This node's list row; a node not shown gives the row of its nearest shown ancestor. */
		public int getPosition() {
			TreeNode root = this;
			while (root.parent != null) root = root.parent;
			List<TreeNode> rows = new ArrayList<TreeNode>();
			root.addRows(rows);
			// Rows count from 0, so in that tree A1 gives 1 and getNodeAt(getPosition() + 1)
			// returns a shown node itself. A child of a collapsed node gives its parent's row, and
			// the root gives 0.
			for (TreeNode n = this; n != null; n = n.parent) {
				int row = rows.indexOf(n);
				if (row >= 0) return row;
			}
			return 0;
		}

		/**
		 * Call on the root after a structural change: drops children that no longer point back
		 * here (delete only clears the parent), and renumbers index (preorder, this = 0) and
		 * depth. Like the JSON writer, a hidden node takes a number and its subtree gets -1.
		 */
		public void refreshIndex() {
			renumber(0, true);
		}

		private int renumber(int next, boolean counted) {
			if (children != null) {
				ArgList<TreeNode> kept = new ArgList<TreeNode>();
				for (int i = 0; i < children.size(); i++) {
					TreeNode c = children.get(i);
					// A deleted node only loses its parent link, so it is dropped here once its
					// parent pointer no longer points at this node.
					if (c.parent == this) kept.add(c);
				}
				children = kept.size() > 0 ? kept : null;
			}
			// Trace: root 0, hidden A 1 with its children A1 and A2 at -1, then B 2; the hidden
			// node takes a number, but its children don't advance next.
			index = counted ? next++ : -1;
			// Depth comes from the parent's depth, which is already updated because a parent is
			// renumbered before its children.
			depth = (parent == null) ? 0 : parent.depth + 1;
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					next = children.get(i).renumber(next, counted && !hidden);
				}
			}
			return next;
		}

		/** The ancestors below the root, top-level first and parent last, appended to out. */
		public ArgList<TreeNode> ancestors(ArgList<TreeNode> out) {
			if (out == null) out = new ArgList<TreeNode>();
			// The root is left out: a top-level node yields an empty list, and A1 yields [A].
			if (parent != null && parent.parent != null) {
				parent.ancestors(out);
				out.add(parent);
			}
			return out;
		}

		/** True when this node is its parent's only child. */
		public boolean isNested() {
			return parent != null && parent.children != null && parent.children.size() == 1;
		}

		/**
		 * One line per labelled node in preorder, each level one tab deeper than indent; the
		 * root's children start at indent. Null when no line was written.
		 */
		public StringBuilder toText(StringBuilder out, int indent, boolean withTags) {
			if (out == null) out = new StringBuilder();
			int start = out.length();
			appendLines(out, indent, withTags);
			// Returns null rather than out when nothing was added, even when out was passed in.
			return out.length() > start ? out : null;
		}

		private void appendLines(StringBuilder out, int indent, boolean withTags) {
			if (label != null) {
				// A labelled node writes its line at indent and its children one tab deeper; the
				// unlabelled root uses no level, so its children start at indent.
				appendLine(out, label, indent++, withTags);
			}
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					children.get(i).appendLines(out, indent, withTags);
				}
			}
		}

		/** The labels from the top-level ancestor down to this node, one level per line. Null on the root. */
		public StringBuilder buildPathText(StringBuilder out, int indent, boolean withTags) {
			if (parent == null) return null;
			if (out == null) out = new StringBuilder();
			ArgList<TreeNode> path = ancestors(null);
			path.add(this);
			for (int k = 0; k < path.size(); k++) {
				// e.g. A1 under A with indent 0 gives "A\n\tA1\n".
				appendLine(out, path.get(k).label, indent + k, withTags);
			}
			return out;
		}

		private static void appendLine(StringBuilder out, String text, int tabs, boolean withTags) {
			for (int i = 0; i < tabs; i++) out.append('\t');
			// withTags false drops the "[+] " or "[-] " marker.
			out.append(withTags ? text : FileUtil.stripTag(text)).append('\n');
		}

		/** Deep copy of this subtree; the copy has no parent. */
		public TreeNode copy() {
			TreeNode c = new TreeNode();
			c.label = label;
			// index and depth keep the source's values until refreshIndex runs on the tree the
			// copy joins.
			c.index = index;
			c.depth = depth;
			c.expanded = expanded;
			c.hidden = hidden;
			c.modified = modified;
			c.isRoot = isRoot;
			if (children != null) {
				c.children = new ArgList<TreeNode>();
				for (int i = 0; i < children.size(); i++) {
					TreeNode child = children.get(i).copy();
					child.parent = c;
					c.children.add(child);
				}
			}
			return c;
		}

		public void release() {
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					children.get(i).release();
				}
				// Each child list is cleared after its children are released, so no node keeps
				// references into the tree.
				children.clear();
			}
			children = null;
			parent = null;
			label = null;
		}
	}
}
