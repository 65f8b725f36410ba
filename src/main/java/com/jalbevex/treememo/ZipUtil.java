/*
 * Packs files into a flat zip and extracts a zip under a folder, refusing any entry that would
 * resolve outside it. Both methods copy through an 8 KB buffer and close every stream with
 * try-with-resources.
 */
package com.jalbevex.treememo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip files of the backup. Entry names are UTF-8 (the streams' default), so Korean file names
 * survive.
 */
public class ZipUtil {
	/**
	 * Writes one entry per non-null path, named by the file name alone, so unzip puts every file
	 * directly in its target folder. Overwrites targetZip; a missing source throws.
	 */
	public void zipFiles(String[] paths, String targetZip) throws IOException {
		byte[] buf = new byte[8192];
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetZip)))) {
			for (String path : paths) {
				// Null slots are skipped, so callers may pass an array with unused positions.
				if (path == null) continue;
				File file = new File(path);
				try (InputStream in = new FileInputStream(file)) {
					// Only the file name is used, so two sources with the same name make
					// ZipOutputStream throw on the second entry.
					out.putNextEntry(new ZipEntry(file.getName()));
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
					out.closeEntry();
				}
			}
		}
	}

	/** Extracts into destDir, overwriting. An entry that would land outside destDir throws. */
	public void unzip(String zipPath, String destDir) throws IOException {
		byte[] buf = new byte[8192];
		// The trailing separator stops a sibling such as "dest2" from passing the prefix check
		// meant for "dest".
		String base = new File(destDir).getCanonicalPath() + File.separator;
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				// The canonical path resolves "..", so an entry named "../x" resolves outside base
				// and is refused.
				if (!file.getCanonicalPath().startsWith(base)) throw new IOException("invalid entry path: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Creates the folders of a nested name such as "TRE/a.tre" before the file is
				// opened.
				file.getParentFile().mkdirs();
				// in.read returns -1 at the end of the current entry, which ends the copy loop.
				try (OutputStream out = new FileOutputStream(file)) {
					int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				}
			}
		}
	}
}
