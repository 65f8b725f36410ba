/*
 * Checks FileUtil's file primitives, CabinetExtractor pack and restore, ZipUtil.unzip and the
 * ArgList/EventQueue helpers directly, without the UI. Writers share one convention: null means
 * success, and a non-blank string is the failure message, read through isFailureResult and
 * isSuccess. Small value files are read back by readers that give -1 for a missing file or a
 * too-short read. Cabinet restore and unzip both refuse entries whose path leaves the target
 * folder. Every test works in fresh folders from the TemporaryFolder rule, obtained through dir().
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writersReturnNullOnSuccessAndANonBlankMessageOnFailure() throws Exception {
		String d = dir(), sub = d + "x/y/";
		// The boolean chooses truncation. With false, "ZZ" is written in place at offset 2 over
		// "abcdef", giving "abZZef". Missing parent folders x/y are created by the first call.
		assertNull(FileUtil.writeFile(true, "abcdef".getBytes(UTF_8), sub, "f.bin", 0));
		assertNull(FileUtil.writeFile(false, "ZZ".getBytes(UTF_8), sub, "f.bin", 2));
		assertEquals("abZZef", read(sub + "f.bin"));
		// A truncating write at offset 1 keeps only the bytes before it: "abZZef" becomes "a" +
		// "Q" = "aQ".
		assertNull(FileUtil.writeFile(true, "Q".getBytes(UTF_8), sub, "f.bin", 1));
		assertEquals("aQ", read(sub + "f.bin"));
		assertNull(FileUtil.copyFile(sub + "f.bin", d, "g.bin"));
		assertNull(FileUtil.renameFile(d + "g.bin", d + "h.bin", false));
		assertEquals("aQ", read(d + "h.bin"));

		// Each of these fails: null data, an empty file name, a negative offset, a parent path
		// that is a file, a missing copy source, and a rename onto an existing target.
		String[] failures = {
				FileUtil.writeFile(true, null, d, "none.bin", 0),
				FileUtil.writeFile(true, new byte[1], d, "", 0),
				FileUtil.writeFile(true, new byte[1], d, "none.bin", -1),
				FileUtil.writeFile(true, new byte[1], sub + "f.bin/", "under-a-file", 0),
				FileUtil.copyFile(d + "missing", d, "none.bin"),
				FileUtil.renameFile(d + "h.bin", sub + "f.bin", false) };
		for (String r : failures) {
			assertTrue(r, FileUtil.isFailureResult(r));
			assertFalse(r, FileUtil.isSuccess(r));
		}
		// No failing call left a partial none.bin, and the refused rename kept h.bin as it was.
		assertFalse(new File(d, "none.bin").exists());
		assertEquals("aQ", read(d + "h.bin"));
		// A whitespace-only result counts as success, so only non-blank text means failure.
		assertTrue(FileUtil.isSuccess(" \n"));
	}

	@Test
	public void flagFilesHoldExactlyTheirValueAndReadersGiveMinusOneWhenMissing() throws Exception {
		String d = dir();
		// Five bytes are already present, so writeByte must truncate for the file to hold exactly
		// one byte.
		Files.write(new File(d, "dlaxm.dat").toPath(), new byte[] { 9, 9, 9, 9, 9 });
		assertNull(FileUtil.writeByte((byte) 1, d, "dlaxm.dat", 0));
		assertEquals(1, new File(d, "dlaxm.dat").length());
		assertEquals(1, FileUtil.readByte(d + "dlaxm.dat", 0));
		// readByte returns the byte unsigned, so 0xFF reads back as 255 and -1 stays free to mean
		// missing.
		FileUtil.writeByte((byte) 0xFF, d, "dlaxm.dat", 0);
		assertEquals(255, FileUtil.readByte(d + "dlaxm.dat", 0));

		// saveValue stores a 4-byte float; 17 reads back as 17f.
		assertNull(FileUtil.saveValue(17, d, "tlfs.dat", 0));
		assertEquals(4, new File(d, "tlfs.dat").length());
		assertEquals(17f, FileUtil.readFloat(d + "tlfs.dat", 0), 0f);
		// readFloat maps a stored NaN to the same -1 it gives for a missing file.
		FileUtil.writeIntToFile(0x7FC00000, d, "tlfs.dat", 0); // NaN bits
		assertEquals(-1f, FileUtil.readFloat(d + "tlfs.dat", 0), 0f);

		assertNull(FileUtil.writeIntToFile(3, d, "extres.dat", 0));
		// Ints are stored big-endian, as DataOutputStream writes them: 3 becomes 00 00 00 03.
		assertArrayEquals(new byte[] { 0, 0, 0, 3 }, Files.readAllBytes(new File(d, "extres.dat").toPath()));
		assertEquals(3, FileUtil.readInt(d + "extres.dat", 0));
		// Offset 1 leaves only three bytes, too few for an int, so -1 is returned.
		assertEquals(-1, FileUtil.readInt(d + "extres.dat", 1));
		assertEquals(-1, FileUtil.readInt(d + "missing.dat", 0));
		assertEquals(-1, FileUtil.readByte(d + "missing.dat", 0));
		assertEquals(-1f, FileUtil.readFloat(d + "missing.dat", 0), 0f);
	}

	@Test
	public void cabinetAndScrambleRoundTripAndEntriesOutsideTheTargetAreRefused() throws Exception {
		String src = dir(), out = dir();
		new File(src, "TRE").mkdirs();
		Files.write(new File(src, "TRE/장보기.tre").toPath(), "{ 'root': [ { 'item':'뿌리', 'id':'1' } ] }".getBytes(UTF_8));
		Files.write(new File(src, "agreed.dat").toPath(), new byte[] { 1 });
		Files.write(new File(src, "empty.txt").toPath(), new byte[0]);
		// Every CabinetExtractor call here, constructor included, passes null as its last
		// argument.
		CabinetExtractor cabinet = new CabinetExtractor(null);
		// The null path is skipped and empty.txt is not packed, so the summary counts 2.
		// src.length() is the prefix cut from each path, giving the entry names TRE/장보기.tre and
		// agreed.dat.
		CabinetExtractor.ExtractResult made = cabinet.packFiles(
				new String[] { src + "TRE/장보기.tre", null, src + "empty.txt", src + "agreed.dat" }, src.length(), src, "c.scb", null);
		assertTrue(made.summary, made.summary.contains("2개"));

		byte[] cab = Files.readAllBytes(new File(src, "c.scb").toPath()), plain = cab.clone();
		// scrambleBytes changes the array in place and keeps its length; unscrambleBytes restores
		// it exactly.
		FileUtil.scrambleBytes(cab);
		assertEquals(plain.length, cab.length);
		assertFalse(Arrays.equals(plain, cab));
		FileUtil.unscrambleBytes(cab);
		assertArrayEquals(plain, cab);

		// Restore recreates the relative TRE/ folder under out and keeps the Korean file name
		// unchanged.
		String report = cabinet.restoreFiles(src + "c.scb", out, null);
		assertTrue(report, report.startsWith("복원 성공: 2개\n복원 실패: 0개"));
		assertEquals(read(src + "TRE/장보기.tre"), read(out + "TRE/장보기.tre"));
		assertEquals(1, new File(out, "agreed.dat").length());
		assertFalse(new File(out, "empty.txt").exists());

		// a crafted cabinet: the entry leading out of the target is refused, the next one restored
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Layout as written here: an int entry count, then for each entry an int name length, the
		// name bytes, an int data length and the data.
		DataOutputStream w = new DataOutputStream(bytes);
		w.writeInt(2);
		for (String entry : new String[] { "../evil.txt", "ok.txt" }) {
			w.writeInt(entry.length());
			w.writeBytes(entry);
			w.writeInt(1);
			w.writeByte('x');
		}
		Files.write(new File(src, "evil.scb").toPath(), bytes.toByteArray());
		report = cabinet.restoreFiles(src + "evil.scb", out, null);
		// A refused entry counts as one failure without stopping the restore, so ok.txt after it
		// is still written.
		assertTrue(report, report.startsWith("복원 성공: 1개\n복원 실패: 1개") && report.contains("invalid entry path : ../evil.txt"));
		// ../evil.txt would resolve into out's parent folder.
		assertFalse(new File(out).getParentFile().toPath().resolve("evil.txt").toFile().exists());
		assertEquals("x", read(out + "ok.txt"));

		// A missing cabinet throws with a fixed message instead of returning a report.
		try {
			cabinet.restoreFiles(src + "missing.scb", out, null);
			fail();
		} catch (Exception e) {
			assertEquals("not exist cabinet file", e.getMessage());
		}
		try {
			// A list with no usable path throws "empty input".
			cabinet.packFiles(new String[] { null }, 0, src, "d.scb", null);
			fail();
		} catch (Exception e) {
			assertEquals("empty input", e.getMessage());
		}
	}

	@Test
	public void argListSlotsPadWithNullsAndWalkInOrder() {
		// ArgList is indexed by slot: a put past the end pads with nulls, and a get out of range
		// returns null instead of throwing.
		FileUtil.ArgList<Object> args = new FileUtil.ArgList<>();
		args.put(2, "c");
		assertEquals(3, args.size());
		assertNull(args.get(0));
		assertNull(args.get(3));
		assertNull(args.get(-1));
		args.put(0, "a");
		// Putting into a filled slot replaces its value, so the size stays 3.
		args.put(0, "A");
		assertEquals(3, args.size());

		// takeAll returns a separate list, so clearing args leaves copy intact; on an empty list
		// it returns null.
		FileUtil.ArgList<Object> copy = args.takeAll();
		args.clear();
		assertEquals("c", copy.get(2));
		assertNull(args.takeAll());

		// next walks the slots in order through the queue's cursor, which holds the index last
		// returned. The first call gives "A" at 0, the second takes slot 1, and the third gives
		// "c". Past the end, next returns null and sets cursor to -1.
		FileUtil.EventQueue q = new FileUtil.EventQueue();
		assertEquals("A", copy.next(q));
		assertEquals(0, q.cursor);
		copy.next(q);
		assertEquals("c", copy.next(q));
		assertNull(copy.next(q));
		assertEquals(-1, q.cursor);
	}

	@Test
	public void unzipRefusesAnEntryLeavingTheFolderEvenIntoASiblingWithTheSamePrefix() throws Exception {
		String d = dir();
		File zip = new File(d, "evil.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../to2/escape.txt" lands in d/to2, whose path starts with the target d/to, so only
			// a check on whole path components refuses it.
			for (String name : new String[] { "ok/a.txt", "../to2/escape.txt" }) {
				z.putNextEntry(new ZipEntry(name));
				z.write('x');
				z.closeEntry();
			}
		}
		// unzip throws an IOException naming the bad entry; the entry before it is already
		// extracted.
		try {
			new ZipUtil().unzip(zip.getPath(), d + "to/");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("../to2/escape.txt"));
		}
		assertEquals("x", read(d + "to/ok/a.txt"));
		assertFalse(new File(d, "to2/escape.txt").exists());
	}

	/**
	 * Each call makes a new empty folder and returns its path with a trailing slash, so callers
	 * append file names directly.
	 */
	String dir() throws IOException {
		return tmp.newFolder().getPath() + "/";
	}
}
