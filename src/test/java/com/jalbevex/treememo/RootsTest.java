/*
 * Covers root trees stored as TRE/<name>.tre: creating one by name or by time, and the root list's
 * open, rename and delete. It also checks the tree menu's contact entry, when the open-root button
 * exists, the notice shown on some openings of the list, and where a new root goes after an
 * external tree was open. names() lists TRE/ sorted so that file sets compare as lists.
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static com.jalbevex.treememo.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Creating a root, the root list, and the contact entry of the tree menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RootsTest {

	@Test
	public void createRootNamesItByTextOrTimeAndRefusesATakenName() throws Exception {
		AppRun run = AppRun.agreed();
		run.addRoot("alpha");
		// A new root file holds a root array with a single item, the root node.
		JSONArray root = new JSONObject(read(run.storage() + "TRE/alpha.tre")).getJSONArray("root");
		assertEquals(1, root.length());
		assertEquals("뿌리(Root)", root.getJSONObject(0).getString("item"));

		run.addRoot("");
		// An empty name falls back to a timestamp of 8 digits, an underscore and 6 digits; digits
		// sort before "alpha", so it comes first.
		assertTrue(names(run).get(0).matches("\\d{8}_\\d{6}\\.tre"));

		String alpha = read(run.storage() + "TRE/alpha.tre");
		run.addRoot("alpha");
		// A taken name is refused with a toast, and the existing file keeps its exact content.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("이미 같은 이름의 뿌리가 있습니다"));
		assertEquals(alpha, read(run.storage() + "TRE/alpha.tre"));
		// the name dialog is shown again and takes another name
		run.type("beta");
		run.press("저장(Save)");
		// There are now three files: the timestamp one, alpha.tre and beta.tre.
		assertEquals(3, names(run).size());
		assertTrue(names(run).contains("beta.tre"));
	}

	@Test
	public void rootListOpensRenamesUnlessTakenAndDeletesOnConfirm() {
		AppRun run = AppRun.agreed();
		run.addRoot("alpha");
		run.addRoot("beta");
		run.tap(run.view().openRootButton);
		assertEquals(List.of("alpha", "beta"), items(run));

		run.choose("beta", "이름 변경(rename)");
		run.type("alpha");
		run.press("저장(save)");
		// Renaming to a taken name is refused just as creating one is, and both files keep their
		// names.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("이미 같은 이름의 뿌리가 있습니다"));
		assertEquals(List.of("alpha.tre", "beta.tre"), names(run));

		run.choose("beta", "이름 변경(rename)");
		run.type("gamma");
		run.press("저장(save)");
		assertEquals(List.of("alpha.tre", "gamma.tre"), names(run));
		assertEquals(List.of("alpha", "gamma"), items(run));

		run.choose("gamma", "삭제(delete)");
		// Delete asks for confirmation first, and cancel keeps the file.
		assertTrue(run.dialogText().contains("gamma\n를 정말로 삭제할까요?"));
		run.press("취소(cancel)");
		assertEquals(List.of("alpha.tre", "gamma.tre"), names(run));
		run.choose("gamma", "삭제(delete)");
		run.press("삭제(delete)");
		assertEquals(List.of("alpha.tre"), names(run));
		assertEquals(List.of("alpha"), items(run));

		run.choose("alpha", "열기(open)");
		// Opening a root closes the list and shows its tree, whose first row is the root item.
		assertEquals(List.of(), items(run));
		assertEquals("뿌리(Root)", run.row(0));
	}

	@Test
	public void reportABugFromTheTreeMenuShowsAndCopiesTheAddress() {
		AppRun run = AppRun.agreed();
		run.addRoot("alpha");
		run.open("alpha");
		run.app.onBackPressed();
		// Back inside a tree opens the tree menu; copy puts the shown address on the clipboard.
		run.press("(Report a bug)");
		assertTrue(run.dialogText().contains("e-mail:\ncontact@mail.example"));
		run.press("(copy)");
		assertEquals("contact@mail.example", run.clip());
	}

	@Test
	public void deletingTheLastRootTakesAwayTheOpenRootButton() {
		AppRun run = AppRun.agreed();
		run.addRoot("alpha");
		run.tap(run.view().openRootButton);
		run.choose("alpha", "삭제(delete)");
		run.press("삭제(delete)");
		assertEquals(List.of(), names(run));
		// With the last root gone, a toast says so, and openRootButton is set back to null rather
		// than only hidden.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("(There is no root)"));
		assertFalse(drawn(run).contains("(open root)"));
		assertNull(run.view().openRootButton);
	}

	@Test
	public void everyThirdOpenRootReadsTheListBehindTheWaitNoticeWhileOnline() {
		AppRun run = AppRun.agreed();
		run.addRoot("alpha");
		run.addRoot("beta");
		// taps 1, 2, 4, 5 open the list at once; 3 and 6 only behind the wait notice, which needs the internet
		for (int i = 1; i <= 6; i++) {
			if (i == 4) run.online(true);
			run.tap(run.view().openRootButton);
			// Offline, the third tap shows only a failure notice and no list; confirming dismisses
			// the notice without opening the list.
			if (i == 3) {
				assertTrue(run.dialogText().contains("광고 송출 실패(fail ad)"));
				assertEquals(List.of(), items(run));
				run.press("확인(confirm)");
				continue;
			}
			assertEquals(List.of("alpha", "beta"), items(run));
			run.app.onBackPressed(); // closes the list
		}
		// Only the sixth tap, made online, can have shown the notice dialog, and the list still
		// opened after it.
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> "잠시 후 광고(AD after a while)".equals(shadowOf(d).getTitle().toString())));
	}

	@Test
	public void aRootMadeAfterAnExternalTreeWasOpenGoesToTre() throws Exception {
		AppRun run = launchWithExternal("ext.tre");
		run.online(true);
		run.tap(run.view().externalListButton);
		run.choose("ext.tre", "열기(open)");
		// attached is true once the external tree is on screen.
		assertTrue(run.view().treeList.attached);
		run.app.onBackPressed();
		run.press("(Close Tree)");
		// After the external tree is closed, a new root still goes into TRE/.
		run.addRoot("delta");
		assertEquals(List.of("delta.tre"), names(run));
	}

	static List<String> names(AppRun run) {
		// File.list returns null when TRE/ does not exist yet, and that is mapped to an empty
		// list.
		String[] n = new File(run.storage() + "TRE/").list();
		if (n == null) return List.of();
		Arrays.sort(n);
		return Arrays.asList(n);
	}
}
