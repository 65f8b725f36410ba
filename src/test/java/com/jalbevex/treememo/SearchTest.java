/*
 * Drives the tree screen's search through AppRun, then checks which row is selected and what the
 * hit counter shows. The tree has three items containing "apple" at different fold depths and one
 * "banana". This lets the arrows be checked for wrapping in both directions, and a single hit be
 * checked for ending search mode at once.
 */
package com.jalbevex.treememo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search from the tree menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** "apple" is in "apple pie" two folded levels down, in a folded "pineapple" and in "apple tree"; "banana" once. */
	static final String TREE = "{ 'root': [  { 'item':'뿌리(Root)', 'id':'1'}, { 'item':'[+] fruit', 'id':'2','child':[ "
			+ "{ 'item':'[+] baked', 'id':'3','child':[ { 'item':'apple pie', 'id':'4'},]}, { 'item':'pineapple', 'id':'5'},]}, "
			+ "{ 'item':'apple tree', 'id':'6'}, { 'item':'banana', 'id':'7'}, ] }";

	/**
	 * Back comes first because the search entry is in the tree menu that Back opens; confirming
	 * closes that menu again.
	 */
	static void search(AppRun run, String word) {
		run.app.onBackPressed();
		run.press("검색(search)");
		run.type(word);
		run.press("[ 검 색 ]");
	}

	/** The text the list shows on the selected row. */
	static String selected(AppRun run) {
		// focusPosition counts visible rows, so this reads the text as the list is currently
		// unfolded.
		return run.row(run.view().treeList.focusPosition);
	}

	static String counter(AppRun run) {
		// The first label entry holds the "n/total" counter text.
		return run.view().nextKeywordButton.label.toArray()[0];
	}

	@Test
	public void arrowsStepThroughHitsWrappingUntilSearchEnds() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		search(run, "apple");
		TreeMemoView m = run.view();
		assertEquals("apple pie", selected(run)); // its folded parents were opened
		assertEquals("1/3", counter(run));
		assertTrue(m.addButton.hidden && m.deleteButton.hidden && m.editButton.hidden);

		run.tap(m.nextKeywordButton);
		assertEquals("pineapple", selected(run));
		run.tap(m.nextKeywordButton);
		assertEquals("apple tree", selected(run));
		assertEquals("3/3", counter(run));
		// Next from the last hit wraps to the first, 3/3 to 1/3, and Back from the first wraps to
		// the last.
		run.tap(m.nextKeywordButton);
		assertEquals("apple pie", selected(run));
		assertEquals("1/3", counter(run));
		run.tap(m.backKeywordButton);
		assertEquals("apple tree", selected(run));
		assertEquals("3/3", counter(run));

		run.app.onBackPressed();
		run.press("검색 종료(End search)");
		// Ending search sets both arrow buttons to null rather than hiding them, and shows the
		// edit buttons again.
		assertNull(m.nextKeywordButton);
		assertNull(m.backKeywordButton);
		assertFalse(m.addButton.hidden || m.deleteButton.hidden || m.editButton.hidden);
	}

	@Test
	public void emptyMissingAndSingleHitSearchesLeaveNoSearchMode() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		search(run, "");
		assertEquals("아무것도 입력되지 않았습니다", ShadowToast.getTextOfLatestToast());
		search(run, "kiwi");
		assertEquals("단어를 찾지 못했습니다", ShadowToast.getTextOfLatestToast());
		assertNull(run.view().nextKeywordButton);

		// one hit: the list jumps to it and search mode ends at once
		search(run, "banana");
		assertEquals("banana", selected(run));
		assertNull(run.view().nextKeywordButton);
		assertFalse(run.view().addButton.hidden);
		run.app.onBackPressed();
		assertTrue(run.dialogText().contains("검색(search)"));
	}
}
