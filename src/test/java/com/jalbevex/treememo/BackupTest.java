/*
 * Backup and restore through the manage menu, with Docs standing in for the document picker and
 * storage. backup makes two roots, creates the backup and saves the zip to a picked document. The
 * first test opens that zip, checks the link page and the scrambled cabinet, and compares each
 * tree with its cabinet entry. The second deletes the trees, starts a fresh run and restores from
 * the zip, then from the .dat alone, and sees any other kind of file refused.
 */
package com.jalbevex.treememo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * The two entry names the backup zip must hold.
	 */
	static final String DAT = "backup_treememo_jalbevex.dat", LINK = "트리메모 앱 다운로드 링크.html";

	@Test
	public void backupPacksUserFilesScrambledIntoAZipSavedThroughThePicker() throws Exception {
		AppRun run = AppRun.agreed();
		// An empty file in storage must not reach the backup, which is why the zip holds exactly
		// two entries.
		assertTrue(new File(run.storage(), "empty.txt").createNewFile()); // skipped: nothing to store
		Map<String, byte[]> zip = unzip(backup(run));
		assertEquals(2, zip.size());
		assertTrue(new String(zip.get(LINK), UTF_8).contains("<a href="));
		byte[] cab = zip.get(DAT);
		// Before unscrambling, no plain "TRE/" path may be visible in the cabinet.
		assertFalse(new String(cab, UTF_8).contains("TRE/"));
		// Works in place: cab itself is parsed afterwards.
		FileUtil.unscrambleBytes(cab);
		Map<String, byte[]> files = readCabinet(cab);
		// The cabinet's first int is its entry count, which must match the entries parsed.
		assertEquals(files.size(), FileUtil.readIntFromBytes(cab, 0));
		for (String tree : new String[] { "TRE/장보기.tre", "TRE/work.tre" })
			assertArrayEquals(tree, read(new File(run.storage(), tree)), files.get(tree));
		assertTrue(files.containsKey("agreed.dat"));
		// The backup's temporary files must be gone from storage afterwards.
		for (String temp : new String[] { "backup.scb", DAT, LINK })
			assertFalse(temp, new File(run.storage(), temp).exists());
	}

	@Test
	public void restoreReadsTheBackupZipOrDatBackIntoStorageAndRefreshesTheRoots() throws Exception {
		AppRun made = AppRun.agreed();
		File zip = backup(made);
		File shop = new File(made.storage(), "TRE/장보기.tre"), work = new File(made.storage(), "TRE/work.tre");
		byte[] shopTree = read(shop);
		assertTrue(shop.delete() && work.delete());

		// A fresh run over the same storage: the open-root button is null before the restore and
		// present after it, showing that the roots came back.
		AppRun run = new AppRun();
		assertNull(run.view().openRootButton);
		restore(run, zip.getName());
		assertTrue(run.dialogText(), run.dialogText().contains("복원 실패: 0개"));
		assertArrayEquals(shopTree, read(shop));
		assertTrue(work.exists());
		assertNotNull(run.view().openRootButton);
		assertFalse(new File(run.storage(), "restore.zip").exists());

		// the scrambled .dat alone restores too; another kind of file is refused
		Files.write(new File(Docs.dir, DAT).toPath(), unzip(zip).get(DAT));
		assertTrue(work.delete());
		restore(run, DAT);
		assertTrue(work.exists());
		Files.write(new File(Docs.dir, "notes.txt").toPath(), "x".getBytes(UTF_8));
		restore(run, "notes.txt");
		assertTrue(run.dialogText().contains(".zip 또는 .dat 파일만 선택 가능"));
	}

	/** Makes two roots, then backs up through Back, manage menu, and saves the zip into the store. */
	static File backup(AppRun run) throws IOException {
		Docs.serve(run);
		run.addRoot("장보기");
		run.addRoot("work");
		manageMenu(run, "사용자 생성 데이터 백업");
		assertTrue(run.dialogText().contains("백업 파일 생성 완료"));
		run.press("백업 파일 저장");
		// answer returns the request, so the suggested file name can be checked.
		Intent asked = Docs.answer(run, Intent.ACTION_CREATE_DOCUMENT, "saved.zip");
		run.idle();
		assertEquals("backup_treememo_jalbevex.zip", asked.getStringExtra(Intent.EXTRA_TITLE));
		assertTrue(run.dialogText().contains("Success: Saved"));
		return new File(Docs.dir, "saved.zip");
	}

	/** Manage menu, restore, pick the store's file name. */
	static void restore(AppRun run, String name) {
		manageMenu(run, "사용자 생성 데이터 복원");
		run.press("백업 파일 선택");
		Docs.pick(run, name);
	}

	static void manageMenu(AppRun run, String entry) {
		// Back on the main screen opens the menu dialog holding the manage-menu button.
		run.app.onBackPressed();
		run.idle();
		run.press("관리메뉴");
		run.press(entry);
	}

	static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	static Map<String, byte[]> unzip(File zip) throws IOException {
		Map<String, byte[]> out = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) out.put(e.getName(), in.readAllBytes());
		}
		return out;
	}

	/** The cabinet: count, then per entry name length, name, data length, data (big-endian ints). */
	static Map<String, byte[]> readCabinet(byte[] cab) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cab));
		Map<String, byte[]> out = new HashMap<>();
		// Stops at the stated count or when the bytes run out; the check after the loop then fails
		// if trailing bytes remain.
		for (int n = in.readInt(); n > 0 && in.available() > 0; n--) {
			byte[] name = new byte[in.readInt()], data;
			in.readFully(name);
			in.readFully(data = new byte[in.readInt()]);
			out.put(new String(name, UTF_8), data);
		}
		assertEquals(0, in.available());
		return out;
	}
}
