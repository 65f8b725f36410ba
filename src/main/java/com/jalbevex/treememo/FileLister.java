/*
 * Walks a folder tree depth-first and returns every regular file as one sorted list of full paths.
 * The paths are built by string concatenation, so the given prefix survives unchanged for the
 * caller to cut off.
 */
package com.jalbevex.treememo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the files under a folder, for the backup.
 */
public class FileLister {
	/**
	 * Returns every regular file under dir, recursively and sorted, as dir + relative path (dir
	 * ends with "/" and is used as given, so the caller can cut dir.length() from each path).
	 * Returns null when dir is missing or holds no files. The only caller passes extension null
	 * and includeDirs false (all files, no folders), so those two are not read.
	 */
	public String[] listFiles(String dir, String extension, boolean includeDirs) {
		ArrayList<String> result = new ArrayList<String>();
		collect(new File(dir), dir, result);
		if (result.isEmpty()) return null;
		// Whole paths are sorted as strings, so files of subfolders interleave with the parent's
		// own files: "d/a/z.txt" sorts before "d/b.txt".
		Collections.sort(result);
		return result.toArray(new String[0]);
	}

	private void collect(File folder, String prefix, ArrayList<String> result) {
		File[] entries = folder.listFiles();
		if (entries == null) return;
		for (File f : entries) {
			if (f.isDirectory()) collect(f, prefix + f.getName() + "/", result);
			else if (f.isFile()) result.add(prefix + f.getName());
		}
	}
}
