/*
 * Keeps the list of external TRE paths in memory and mirrors it in one file, using the format
 * described below. The constructor loads the file once, addFile appends and optionally saves, load
 * re-reads the file and hands the entries out as a FileUtil.StringBag, and remove saves after each
 * removal. release empties memory only. Every public method is synchronized on the instance, so
 * list changes and whole-file rewrites never interleave.
 */
package com.jalbevex.treememo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The list of imported external TRE files, kept in one file: an int count (big-endian, the byte
 * order of FileUtil.readInt, which reads the count at offset 0), then per entry an int byte length
 * and the UTF-8 bytes of the path. The list is loaded at construction and the whole file is
 * rewritten on each change.
 */
public class TreeStore {
	/**
	 * Joined with no separator added, so dir must already end with one.
	 */
	private String filePath;
	private ArrayList<String> paths;

	public TreeStore(String dir, String name) {
		filePath = dir + name;
		// read gives null both for a missing file and for one it cannot parse, so a damaged list
		// starts empty and the next write replaces it.
		paths = read();
		if (paths == null) paths = new ArrayList<String>();
	}

	/** Empty paths and paths already listed are ignored. */
	public synchronized void addFile(String path, boolean save) {
		if (FileUtil.isEmpty(path) || paths.contains(path)) return;
		paths.add(path);
		// With save false the new entry lives only in memory until a later write rewrites the
		// whole list.
		if (save) write();
	}

	/**
	 * Re-reads the file. Returns null when it is missing, unreadable or empty. Entries whose file
	 * is gone are kept.
	 */
	public synchronized FileUtil.StringBag load() {
		ArrayList<String> saved = read();
		paths = saved != null ? saved : new ArrayList<String>();
		// An empty list gives null, the same result as a missing file.
		if (paths.isEmpty()) return null;
		FileUtil.StringBag bag = new FileUtil.StringBag();
		for (String p : paths) bag.add(p);
		return bag;
	}

	/** Removes the list entry only, never the file. True when an entry went and the list was written. */
	public synchronized boolean remove(String path) {
		// Short-circuit: the file is rewritten only when an entry was actually removed. If the
		// write fails, false comes back but the entry stays gone from memory.
		return paths.remove(path) && write();
	}

	/**
	 * The file is left untouched, so a later load brings the entries back.
	 */
	public synchronized void release() {
		paths.clear();
	}

	private ArrayList<String> read() {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)))) {
			ArrayList<String> list = new ArrayList<String>();
			// A truncated file makes readInt or readFully throw EOFException, which the second
			// catch turns into null.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				// A negative length throws NegativeArraySizeException, which the same catch
				// handles.
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				list.add(new String(bytes, StandardCharsets.UTF_8));
			}
			return list;
		}
		catch (FileNotFoundException e) {
			return null;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// Written to a temporary file first, then renamed over the list.
	private boolean write() {
		File tmp = new File(filePath + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeInt(paths.size());
			for (String p : paths) {
				byte[] bytes = p.getBytes(StandardCharsets.UTF_8);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The rename's result is the method's result, so a failed rename reports false even though
		// the temporary file was written.
		return tmp.renameTo(new File(filePath));
	}
}
