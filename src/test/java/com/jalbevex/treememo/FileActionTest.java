/*
 * Drives the app's file-picking flows end to end under Robolectric. The flows are: .tre streams
 * picked from a served document provider are copied into the TRE folder, a hash-sum text file is
 * parsed into a report and saved under hash/, and local files are copied into a picked document
 * tree. Each test starts from AppRun.agreed() and registers content with Docs.serve. It then feeds
 * picks through the view or activity and runs the main looper with idle() before reading dialog
 * text or files. The last test checks that only one pick may wait for a result at a time.
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static com.jalbevex.treememo.Docs.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** .tre files imported into TRE/, the hash file report, files copied into a device folder. */
@RunWith(RobolectricTestRunner.class)
public class FileActionTest {

	@Test
	public void pickedTreStreamsAreCopiedIntoTreUnderFreeNames() throws Exception {
		AppRun run = AppRun.agreed();
		Docs.serve(run, "work.tre", "{ 'root': [ { 'item':'work', 'id':'1' } ] }", "home.tre", "{ 'root': [ { 'item':'home', 'id':'1' } ] }",
				"notes.txt", "x");
		// No root exists yet, so the open-root button has not been created; the import itself must
		// create it, as the last assertion checks.
		assertNull(run.view().openRootButton);
		new File(run.storage(), "TRE").mkdirs();
		// An existing TRE/work.tre forces a name clash, so the imported work.tre must land as
		// work(2).tre while "old" stays untouched.
		Files.write(new File(run.storage(), "TRE/work.tre").toPath(), "old".getBytes(UTF_8));
		// notes.txt is not a .tre file, so of three picks only two are copied, which is why the
		// dialog reports count: 2.
		run.view().onFileAction(run.view().ACTION_LIST_FILES, run.app.getPickedFilesWithUri(picked("work.tre", "home.tre", "notes.txt")));
		// The copy result is posted to the main looper, so idle() is needed before the dialog text
		// exists.
		run.idle();
		assertTrue(run.dialogText(), run.dialogText().contains("count: 2"));
		assertEquals("old", read(run.storage() + "TRE/work.tre"));
		assertTrue(read(run.storage() + "TRE/work(2).tre").contains("'work'"));
		assertTrue(read(run.storage() + "TRE/home.tre").contains("'home'"));
		assertFalse(new File(run.storage(), "TRE/notes.txt").exists());
		assertNotNull(run.view().openRootButton);
	}

	@Test
	public void hashReportBehindTheTrialFlagListsDllAndExeLinesAndSavesInHash() throws Exception {
		AppRun run = AppRun.agreed();
		// sums.txt holds, by line index: 0 a .dll line, 1 a blank line, 2 an .EXE line with two
		// spaces, 3 a .txt line, 4 a single word. odd.txt holds only U+FFFD.
		Docs.serve(run, "sums.txt", "1f2e kernel32.dll\n   \n9a8b  setup.EXE\n77aa readme.txt\nlonely\n", "odd.txt", "\ufffd");
		// While isTrialMode is set, the HTML menu has no Hash entry.
		run.tap(run.view().htmlButton);
		assertFalse(run.dialogText().contains("Hash"));
		run.press("닫기(close)");

		run.app.isTrialMode = false;
		run.tap(run.view().htmlButton);
		run.press("Hash 파일 파싱");
		pick(run, "sums.txt");
		String report = run.dialogText();
		assertTrue(report, report.contains("0: kernel32.dll 1f2e\n2:  setup.EXE 9a8b"));
		assertFalse(report.contains("readme"));
		assertTrue(report.contains("* log\n1: no items\n4: unknown form : lonely"));
		run.press("↓ 저 장");
		// Saving writes exactly one file into hash/. Its content starts with the picked file's
		// name, a blank line and the log section, and its name appears in the next dialog.
		File[] saved = new File(run.storage(), "hash").listFiles();
		assertEquals(1, saved.length);
		assertTrue(read(saved[0].getPath()).startsWith("sums.txt\n\n* log"));
		assertTrue(run.dialogText().contains(saved[0].getName()));

		// a file that decodes to a lone replacement character still gets its report
		run.tap(run.view().htmlButton);
		run.press("Hash 파일 파싱");
		pick(run, "odd.txt");
		assertTrue(run.dialogText(), run.dialogText().contains("odd.txt"));
	}

	@Test
	public void pickedFolderReceivesTheNamedFilesAndASummaryIsShown() throws Exception {
		AppRun run = AppRun.agreed();
		// Served with no documents, only the provider folder Docs.dir exists; out is created on
		// disk so the tree URI below resolves to it.
		Docs.serve(run);
		new File(Docs.dir, "out").mkdirs();
		String txt = run.storage() + "TXT/";
		new File(txt).mkdirs();
		Files.write(new File(txt, "a.txt").toPath(), "alpha".getBytes(UTF_8));
		Files.write(new File(txt, "b.txt").toPath(), "beta".getBytes(UTF_8));
		// The first argument is the base folder, and the copies keep names relative to it, here
		// just a.txt and b.txt.
		run.app.pickFolderForCopy(txt, new String[] { txt + "a.txt", txt + "b.txt" });
		// pickFolderForCopy only starts an OPEN_DOCUMENT_TREE request; the copy runs when the
		// result arrives with the same request code.
		ShadowActivity.IntentForResult asked = shadowOf(run.app).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
		run.app.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTH, "out")));
		run.idle();
		assertEquals("alpha", read(Docs.dir + "/out/a.txt"));
		assertEquals("beta", read(Docs.dir + "/out/b.txt"));
		String summary = run.dialogText();
		// The summary gives the total, then one line per copied file in input order.
		assertTrue(summary, summary.contains("성공!!\n복사 성공: 2개\n\n복사 성공: a.txt\n복사 성공: b.txt"));
	}

	@Test
	public void picksAreRefusedWhenMissingOfTheWrongKindOrWhileAnotherPickWaits() throws Exception {
		AppRun run = AppRun.agreed();
		Docs.serve(run, "notes.txt", "x");
		// A null pick list is reported in a dialog rather than silently ignored.
		run.view().onFileAction(run.view().ACTION_LIST_FILES, null);
		run.idle();
		assertTrue(run.dialogText().contains("No file information requested"));
		// A list with only non-.tre files gets a prompt to choose .tre files and copies nothing.
		run.view().onFileAction(run.view().ACTION_LIST_FILES, run.app.getPickedFilesWithUri(picked("notes.txt")));
		run.idle();
		assertTrue(run.dialogText().contains("Please select .tre files"));
		assertFalse(new File(run.storage(), "TRE/notes.txt").exists());

		// one pick at a time: while the TRE pick waits, the HTML pick is refused until the app resumes
		run.tap(run.view().externalOpenButton);
		run.tap(run.view().htmlButton);
		run.press("Open an external tree structure HTML file");
		// The external-open tap left a GET_CONTENT request pending, so the HTML request is refused
		// and starts no activity; hence exactly one started activity below.
		assertTrue(run.dialogText().contains("invalid request code"));
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(run.app).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(run.app).getNextStartedActivityForResult());
		// Pausing and resuming clears the waiting pick, after which the HTML pick starts normally.
		run.controller.pause().resume();
		run.tap(run.view().htmlButton);
		run.press("Open an external tree structure HTML file");
		assertNotNull(shadowOf(run.app).getNextStartedActivityForResult());
	}
}
