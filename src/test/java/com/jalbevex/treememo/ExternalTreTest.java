/*
 * External TRE files chosen through the picker: each is copied into EXTRE/, its path is registered
 * in extres.dat (a TreeStore file, whose first int is the entry count), and it opens after an ad
 * notice. The external list can then reopen an entry or remove it, which drops the registration
 * but keeps the copy. The second test shows that being offline, picking a non-TRE file or picking
 * the same file again adds nothing to the list.
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static com.jalbevex.treememo.Docs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Picked .tre files copied into EXTRE/, registered in extres.dat and opened; the external TRE list. */
@RunWith(RobolectricTestRunner.class)
public class ExternalTreTest {
	static String tree(String name, String child) {
		// Single-quoted JSON: one "[+]"-marked top item with one child.
		return "{ 'root': [ { 'item':'[+] " + name + "', 'id':'1', 'child':[ { 'item':'" + child + "', 'id':'2' } ] } ] }";
	}

	/** External TRE open, pick the document, wait out the notice. */
	static void openExternal(AppRun run, String name) {
		run.tap(run.view().externalOpenButton);
		pick(run, name);
	}

	/** Back, tree menu, close tree. */
	static void closeTree(AppRun run) {
		run.app.onBackPressed();
		run.idle();
		run.press("Close Tree");
	}

	/** The row of the external TRE list showing name, or null. */
	static View listed(AppRun run, String name) {
		for (View v : run.windowViews())
			if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) return v;
		return null;
	}

	@Test
	public void pickedTreIsCopiedRegisteredAndOpenedAndTheListReopensOrRemovesIt() throws Exception {
		AppRun run = AppRun.agreed();
		Docs.serve(run, "work.tre", tree("Work", "report"), "home.tre", tree("Home", "garden"));
		run.online(true);
		// The list button is absent until something has been registered.
		assertNull(run.view().externalListButton);
		run.tap(run.view().externalOpenButton);
		answer(run, Intent.ACTION_GET_CONTENT, "work.tre");
		// Only the main looper is drained, not the full idle, so the ad notice is still showing
		// and the tree is not yet open.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(run.dialogText().contains("잠시 후 광고(AD after a while)"));
		assertNull(run.view().treeList);
		run.idle();
		assertNull(run.dialog());
		assertEquals(Arrays.asList("[+] Work"), run.rows());
		assertEquals(tree("Work", "report"), read(run.storage() + "EXTRE/work.tre"));
		closeTree(run);
		openExternal(run, "home.tre");
		assertEquals(Arrays.asList("[+] Home"), run.rows());
		closeTree(run);
		// Both picks are registered, so the count is two.
		assertEquals(2, FileUtil.readInt(run.storage() + "extres.dat", 0));

		run.tap(run.view().externalListButton);
		run.choose("work.tre", "열기(open)");
		assertEquals(Arrays.asList("[+] Work"), run.rows());
		assertEquals("work.tre", run.view().currentFileName);
		closeTree(run);

		run.tap(run.view().externalListButton);
		run.choose("home.tre", "제거(remove)");
		// The confirmation names the stored copy's path.
		assertTrue(run.dialogText().contains("EXTRE/home.tre"));
		run.press("제거(remove)");
		assertEquals(1, FileUtil.readInt(run.storage() + "extres.dat", 0));
		// Removing only drops the registration; the copy in EXTRE stays.
		assertTrue(new File(run.storage(), "EXTRE/home.tre").exists());
		assertNotNull(listed(run, "work.tre"));
		assertNull(listed(run, "home.tre"));
	}

	@Test
	public void offlineWrongTypeOrRepeatedPicksRegisterNothingNew() throws Exception {
		AppRun run = AppRun.agreed();
		Docs.serve(run, "work.tre", tree("Work", "report"), "notes.txt", "x");
		openExternal(run, "work.tre");
		// Offline the ad fails and no copy is made.
		assertTrue(run.dialogText().contains("광고 송출 실패(fail ad)"));
		assertFalse(new File(run.storage(), "EXTRE/work.tre").exists());

		run.online(true);
		openExternal(run, "notes.txt");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Only .TRE files can be opened"));
		assertFalse(new File(run.storage(), "EXTRE/notes.txt").exists());

		openExternal(run, "work.tre");
		closeTree(run);
		openExternal(run, "work.tre");
		assertEquals(Arrays.asList("[+] Work"), run.rows());
		// The repeated pick opens the tree again, but TreeStore.addFile ignores the duplicate
		// path, so the count stays one.
		assertEquals(1, FileUtil.readInt(run.storage() + "extres.dat", 0));
	}
}
