/*
 * Packs a list of files into one cabinet file and unpacks such a file back into a folder.
 * packFiles strips a path prefix from each input and writes a count header, then one record per
 * file: name length, name bytes, data length, data bytes. Once the loop knows how many records
 * were stored, it rewrites the header. restoreFiles walks the same layout from offset 4. Both
 * report progress through small helpers that post text to the UI thread, and both return summary
 * strings with formatted sizes or per-entry failure notes.
 */
package com.jalbevex.treememo;

import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class CabinetExtractor {
	/**
	 * Used only by ProgressTextUpdater to reach runOnUiThread.
	 */
	private AppContext activity;
    
	public CabinetExtractor(AppContext _activity) {
		activity = _activity;
	}
	
	/**
	 * Returns null for a null or all-null array, and the same array when it is empty or has no
	 * nulls. Otherwise it returns a shorter copy in original order, e.g. {"a", null, "b"} becomes
	 * {"a", "b"}. packFiles treats a null result as empty input.
	 */
	private String[] removeNullElements(String[] original) throws Exception {
		if (original == null) return null;
        else if (original.length < 1) return original;
		int i = 0;
		int nullCount = 0;
		int nonNullCount = 0;
        // The first pass counts both kinds so the result array can be sized exactly before
        // copying.
        for (i = 0; i < original.length; i++) {
        	if (original[i] == null) nullCount++;
        	else nonNullCount++;
        }
        if (nullCount < 1) return original;
        if (nonNullCount == 0) return null;
        int j = 0;
        String[] resultArray = new String[nonNullCount];
        for (i = 0; i < original.length; i++) {
        	String e = original[i];
        	if (e == null) continue;
        	resultArray[j] = e;
        	j++;
        }
		return resultArray;
	}

	/**
	 * Decides whether filePath lands inside the folder named by basePath. A basePath ending in a
	 * separator is the folder itself; otherwise its parent is used, so "/sdcard/out/" gives
	 * "/sdcard/out" and "/sdcard/out" gives "/sdcard". Both paths are canonicalized, which
	 * resolves "..", so an entry like "../x" ends outside and yields false.
	 */
	private boolean isInsideFolder(String basePath, String filePath) {
		try {
			File baseDir = basePath.endsWith("/") || basePath.endsWith(File.separator)
				? new File(basePath)
				: new File(basePath).getAbsoluteFile().getParentFile();
			if (baseDir == null) return false;
			String base = baseDir.getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator stops a sibling such as "/sdcard/outer" from matching the
			// base "/sdcard/out".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e) {
			// Any failure to resolve a path counts as outside.
			return false;
		}
	}

	/**
	 * Picks the largest binary unit the size reaches and divides to three significant digits,
	 * truncating. For example, 1536 gives "1.5KB" and 1500000 gives "1.43MB" (1.4305 cut down),
	 * while values under 1024 print as whole bytes. Returns null if formatting throws.
	 */
	private String formatSize(long size) {
		try {
			MathContext mc = new MathContext(3, RoundingMode.DOWN);
			if (size >= 1099511627776L) {
				BigDecimal tb = new BigDecimal(size);
				BigDecimal window = new BigDecimal(1099511627776L);
				return tb.divide(window, mc).toString() + "TB";
			}
			else if (size >= 1073741824L) {
				BigDecimal gb = new BigDecimal(size);
				BigDecimal window = new BigDecimal(1073741824L);
				return gb.divide(window, mc).toString() + "GB";
			}
			else if (size >= 1048576L) {
				BigDecimal mb = new BigDecimal(size);
				BigDecimal window = new BigDecimal(1048576L);
				return mb.divide(window, mc).toString() + "MB";
			}
			else if (size >= 1024L) {
				BigDecimal kb = new BigDecimal(size);
				BigDecimal window = new BigDecimal(1024L);
				return kb.divide(window, mc).toString() + "KB";
			}
			else {
				return size + " Byte(s)";
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Result of packFiles. fileNames is indexed like the null-free input array, and slots for
	 * skipped inputs stay null. summary is set only on success.
	 */
	public class ExtractResult {
		public String[] fileNames;
		public String summary;
	}
	
	/**
	 * Builds the cabinet at outputPath + outputFileName, which are joined without a separator.
	 * removePathLength characters are cut from the front of each source path to form the stored
	 * name, e.g. "/a/b/c.txt" with 5 gives "c.txt"; a length past a path's end makes substring
	 * throw. Empty paths, names that strip to nothing, and files that read as null or zero bytes
	 * are skipped without error. On any write failure the partial file is deleted and the failure
	 * string is thrown.
	 */
	public ExtractResult packFiles(String[] fileNames, int removePathLength, String outputPath, String outputFileName, TextView progressView) throws Exception {
		if (FileUtil.isEmpty(outputPath)) {
			throw new Exception("empty output path");
		}
		if (FileUtil.isEmpty(outputFileName)) {
			throw new Exception("empty output filename");
		}
		fileNames = removeNullElements(fileNames);
		if (fileNames == null) {
			throw new Exception("empty input");
		}
		if (fileNames.length < 1) {
			throw new Exception("empty input");
		}
		// Any earlier file at the target is removed first, since every write below goes to an
		// explicit offset.
		if (FileUtil.exists(outputPath + outputFileName)) {
			FileUtil.deleteFile(outputPath + outputFileName);
		}
		String returnValue = "";
		int writableStart = 0;
		String srcPath = null;
		int writtenFileCount = 0;
		long totalSize = 0;
		boolean writeError = false;
		// header: number of entries, rewritten after the loop with the number actually stored
		returnValue = FileUtil.writeIntToFile(fileNames.length, outputPath, outputFileName, writableStart);
		if (FileUtil.isFailureResult(returnValue)) {
			throw new Exception(returnValue);
		}
		// writableStart is the next free byte offset. Each write advances it by exactly the bytes
		// written, so records stay back to back.
		writableStart += 4;
		
		ProgressTextUpdater progressTextUpdater = null;
		if (progressView != null) {
			progressTextUpdater = new ProgressTextUpdater(progressView, null);
		}
		
        ExtractResult result = new ExtractResult();
        result.fileNames = new String[fileNames.length];
        
		int i = 0;
		writeError = false;
		String outputFileNameWithoutPrefix = null;
		for (i = 0; i < fileNames.length; i++) {
			srcPath = fileNames[i];
			if (srcPath.length() < 1) continue;
			outputFileNameWithoutPrefix = srcPath.substring(removePathLength, srcPath.length());
			if (FileUtil.isEmpty(outputFileNameWithoutPrefix)) continue;
			byte[] fileData = FileUtil.readFileBytes(srcPath, 0, 0);
			if (fileData == null) continue;
			if (fileData.length < 1) continue;
			byte[] fileNameBytes = FileUtil.stringToBytes(outputFileNameWithoutPrefix);
			if (fileNameBytes == null) continue;
			if (fileNameBytes.length < 1) continue;
			// entry: name length, name, data length, data
			returnValue = FileUtil.writeIntToFile(fileNameBytes.length, outputPath, outputFileName, writableStart);
			if (FileUtil.isFailureResult(returnValue)) {
				writeError = true;
				break;
			}
			writableStart += 4;
			returnValue = FileUtil.writeFile(false, fileNameBytes, outputPath, outputFileName, writableStart);
			if (FileUtil.isFailureResult(returnValue)) {
				writeError = true;
				break;
			}
			writableStart += fileNameBytes.length;
			returnValue = FileUtil.writeIntToFile(fileData.length, outputPath, outputFileName, writableStart);
			if (FileUtil.isFailureResult(returnValue)) {
				writeError = true;
				break;
			}
			writableStart += 4;
			returnValue = FileUtil.writeFile(false, fileData, outputPath, outputFileName, writableStart);
			if (FileUtil.isFailureResult(returnValue)) {
				writeError = true;
				break;
			}
			writableStart += fileData.length;
			writtenFileCount += 1;
			totalSize += fileData.length;
            // Recorded at index i only after all four writes for this record succeeded.
            result.fileNames[i] = outputFileNameWithoutPrefix;
            if (progressTextUpdater != null) {
                progressTextUpdater.text = outputFileNameWithoutPrefix + "\n";
            	progressTextUpdater.postText();
            }
		}

		// The header still holds the input count, so it is overwritten at offset 0 with
		// writtenFileCount. For example, 5 inputs with 2 empty files end with a header of 3, and
		// restoreFiles reads only records that exist.
		if (!writeError) {
			returnValue = FileUtil.writeIntToFile(writtenFileCount, outputPath, outputFileName, 0);
			writeError = FileUtil.isFailureResult(returnValue);
		}

		// returnValue holds whichever write failed, including the final header write, and becomes
		// the exception message.
		if (writeError) {
			if (FileUtil.exists(outputPath + outputFileName)) {
				FileUtil.deleteFile(outputPath + outputFileName);
			}
			throw new Exception(returnValue);
		}
		else {
            result.summary =
                "저장 파일 수(Number of saved files): " + writtenFileCount + "개\n" +
                "저장 총 용량(Total size stored): " + formatSize(totalSize);
		}
        return result;
	}
	
	/**
	 * Holds the latest progress text and posts it to the UI thread through the enclosing
	 * extractor's activity. The runnable reads the text field when it runs, not when it is posted,
	 * so a fast loop may show a later name than the one posted. A null view or null text shows
	 * nothing.
	 */
	private class ProgressTextUpdater
	{
		private TextView view;
		public String text;
		public ProgressTextUpdater(TextView _view, String _text) {
			view = _view;
			text = _text;
		}
		public void postText() {
			try {
				if (view == null) return;
				if (text == null) return;
				activity.runOnUiThread(
					new Runnable() {
						public void run() {
							try {
								if (view == null) return;
								if (text == null) return;
								view.setText(text);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole cabinet into memory and recreates each record under targetPath + stored
	 * name. Records whose path resolves outside the folder, or whose write fails, are counted as
	 * failures with a note. Records whose data slice comes back null count in neither total.
	 * Returns the success and failure counts followed by those notes, and throws only for empty
	 * arguments, a missing or empty file, or a count below 1.
	 */
	public String restoreFiles(String fileName, String targetPath, TreeMemoView.TextUpdater progressTextUpdater) throws Exception {
		if (FileUtil.isEmpty(fileName)) {
			throw new Exception("empty cabinet path");
		}
		if (FileUtil.isEmpty(targetPath)) {
			throw new Exception("empty output path");
		}
		if (FileUtil.notExists(fileName)) {
			throw new Exception("not exist cabinet file");
		}
		byte[] cabinetData = FileUtil.readFileBytes(fileName, 0, 0);
		if (cabinetData == null) {
			throw new Exception("empty cabinet file");
		}
		if (cabinetData.length < 1) {
			throw new Exception("empty cabinet file");
		}
		int i = 0;
		String restoredFileName = null;
		// The first 4 bytes hold the entry count written by packFiles.
		int totalFileCount = FileUtil.readIntFromBytes(cabinetData, 0);
		if (totalFileCount < 1) {
			throw new Exception("empty cabinet file");
		}
		String returnValue = null;
        // compareOffset is the read cursor, starting right after the 4-byte count.
        int compareOffset = 4;
        int compareEndOffset = 0;
        int fileNameLength = 0;
        int restoredFileSize = 0;
        int successRestoredFileCount = 0;
        int failedRestoredFileCount = 0;
        String[] fileNameAndParentName = null;
		StringBuilder sbReturnValue = new StringBuilder();
		for (i = 0; i < totalFileCount; i++) {
            fileNameLength = FileUtil.readIntFromBytes(cabinetData, compareOffset);
        	compareOffset += 4;
        	if (fileNameLength > 0) {
                compareEndOffset = compareOffset + fileNameLength;
                byte[] fileNameBytes = FileUtil.subBytes(cabinetData, compareOffset, fileNameLength);
                if (fileNameBytes != null) {
                    compareOffset = compareEndOffset; // == compareOffset + fileNameLength
                }
                restoredFileName = FileUtil.bytesToString(fileNameBytes);
        	}
        	else {
        		restoredFileName = null;
        	}
        	restoredFileSize = FileUtil.readIntFromBytes(cabinetData, compareOffset);
        	compareOffset += 4;
        	byte[] fileData = FileUtil.subBytes(cabinetData, compareOffset, restoredFileSize);
        	// The containment check uses targetPath as its base. With targetPath "/sdcard/out/", a
        	// stored name "../x" resolves to "/sdcard/x" and is refused.
        	if (fileData != null && !isInsideFolder(targetPath, targetPath + restoredFileName)) {
                sbReturnValue.append(
                    "\n\n" +
                    "복원 실패: invalid entry path : " + restoredFileName
                );
                failedRestoredFileCount += 1;
        	}
        	else if (fileData != null) {
                // splitPath's first element is passed to writeFile as the folder and its second as
                // the file name, written from offset 0.
                fileNameAndParentName = FileUtil.splitPath(targetPath + restoredFileName);
                returnValue = FileUtil.writeFile(
                    true,
                    fileData,
                    fileNameAndParentName[0],
                    fileNameAndParentName[1],
                    0L
                );
                if (FileUtil.isSuccess(returnValue)) {
                    successRestoredFileCount += 1;
                }
                else {
                	sbReturnValue.append(
                        "\n\n" +
                        "복원 실패: " + returnValue + " : " + FileUtil.getFileName(restoredFileName)
                    );
                    failedRestoredFileCount += 1;
                }
        	}
        	// The cursor skips the stated data length whether or not the record was written, so
        	// one refused entry does not stop later ones from being read.
        	compareOffset += restoredFileSize;
            // Progress is shown only for records that had a name.
            if (progressTextUpdater != null && restoredFileName != null) {
            	progressTextUpdater.text = restoredFileName + "\n";
            	progressTextUpdater.postTextUpdate();
            }
        }
        return "복원 성공: " + successRestoredFileCount + "개" + "\n" + "복원 실패: " + failedRestoredFileCount + "개" + "\n" +
		"\n" + (sbReturnValue.length() > 0 ? sbReturnValue.toString() : "");
	}
	
}
