/*
 * Covers the tree menu that Back opens, the whiteboard that shows one item's text over the list,
 * and the link button. Rows are tapped through performItemClick, and connectivity is switched with
 * AppRun.online. Activities the app starts are read as the next started Intent from the
 * Robolectric shadow, which is null when nothing was started. Files written by copy and by
 * save-as-text are read back from the TRE and TXT folders.
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The whiteboard, the link button and the tree menu, on a tree opened from the root list. */
@RunWith(RobolectricTestRunner.class)
public class TreeMenuTest {

	/** A tree file as TreeListView.toJson writes it. Rows when opened: 0 root, 1 "[+] fruit" (folded: apple pie, a link), 2 apple tree, 3 banana. */
	static final String TREE = "{ 'root': [  { 'item':'뿌리(Root)', 'id':'1'}, { 'item':'[+] fruit', 'id':'2','child':[ "
			+ "{ 'item':'apple pie', 'id':'3'}, { 'item':'see https://example.com/a', 'id':'4'},]}, "
			+ "{ 'item':'apple tree', 'id':'5'}, { 'item':'banana', 'id':'6'}, ] }";

	/** Taps a row of the tree list. */
	static void row(AppRun run, int pos) {
		ListView lv = run.list();
		// performItemClick needs the attached child, so the position is shifted by the first
		// visible row; this fires the click listener without any touch timing.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		run.idle();
	}

	@Test
	public void whiteboardShowsItemKeepsSizeOffersWordMenuAndClosesOnBack() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		run.online(true);
		row(run, 2);
		run.tap(run.view().clipboardButton);
		TextView board = run.app.findViewById(R.id.tvinsv);
		assertTrue(board.isShown());
		assertEquals("apple tree", board.getText().toString());
		// The board hides the list as INVISIBLE and hides the add and edit buttons while it is
		// shown.
		assertEquals(View.INVISIBLE, run.list().getVisibility());
		assertTrue(run.view().addButton.hidden && run.view().editButton.hidden);

		// the board's own size slider, kept in blfs.dat
		SeekBar slider = null;
		for (View v : run.windowViews()) if (v instanceof SeekBar) slider = (SeekBar) v;
		// Moving the slider by five resizes the board, and blfs.dat then holds that new size.
		slider.setProgress(slider.getProgress() + 5);
		float size = board.getTextSize();
		assertEquals(size, FileUtil.readFloat(run.storage() + "blfs.dat", 0), 0.5f);

		// long press on a selection: the word menu, after two seconds
		Selection.setSelection((Spannable) board.getText(), 6, 10);
		board.performLongClick();
		run.idle();
		assertTrue(run.dialogText().contains("가상 우클릭 메뉴"));
		run.press("단어 복사");
		assertEquals("tree", run.clip());
		run.press("웹 검색");
		Intent search = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("tree", search.getStringExtra("query"));
		run.press("닫기(close)");

		// Back asks, then closes the board and brings the list and buttons back
		run.app.onBackPressed();
		assertTrue(run.dialogText().contains("화이트보드를 닫으시겠습니까?"));
		run.press("닫기(close)");
		assertFalse(board.isShown());
		assertEquals(View.VISIBLE, run.list().getVisibility());
		assertFalse(run.view().addButton.hidden || run.view().editButton.hidden);
	}

	@Test
	public void whiteboardNeedsAnItemAndLeavesSearchArrowsInPlaceWhenClosed() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		run.tap(run.view().clipboardButton); // the root row is focused
		// Only the root row is focused, so the board refuses to open and stays hidden.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Please select an item"));
		assertFalse(run.app.findViewById(R.id.tvinsv).isShown());

		// The search leaves "apple pie" focused, so that is what the board shows.
		SearchTest.search(run, "apple");
		run.tap(run.view().clipboardButton);
		assertEquals("apple pie", ((TextView) run.app.findViewById(R.id.tvinsv)).getText().toString());
		run.app.onBackPressed();
		run.press("닫기(close)");
		assertFalse(run.app.findViewById(R.id.tvinsv).isShown());
		assertTrue(run.view().addButton.hidden);
		// Closing the board leaves search mode on: add stays hidden and the next arrow keeps its
		// place.
		assertTrue(run.view().nextKeywordButton.contains(run.view().nextKeywordButton.left, run.view().nextKeywordButton.top));
	}

	@Test
	public void linkButtonOpensTheUrlOfATypedItemWhenOnline() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		run.online(true);
		run.tap(run.view().addButton);
		run.type("see https://example.com/a");
		run.press("추가");
		assertEquals("see https\uff1a//example.com/a", run.rows().get(4)); // a typed ':' is kept full-width
		row(run, 4);
		run.tap(run.view().linkButton);
		Intent view = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The row stores a full-width colon, but the Intent carries an ASCII one, so the link
		// button turns it back when it reads the URL.
		assertEquals("https://example.com/a", view.getDataString());
	}

	@Test
	public void linkButtonOpensNothingForPlainTextOrOffline() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		run.online(true);
		row(run, 2);
		assertEquals(2, run.view().linkButton.view.state);
		run.tap(run.view().linkButton);
		assertNull(shadowOf(run.app).getNextStartedActivity());

		run.online(false);
		row(run, 1);
		// Row 1 unfolds "fruit", which makes row 3 the link item read from the file.
		row(run, 3);
		run.tap(run.view().linkButton);
		assertNull(shadowOf(run.app).getNextStartedActivity());
		// Offline, the link button starts nothing and shows a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No internet connection"));
	}

	@Test
	public void treeMenuCopiesTheTreeOpensStorageAndClosesTheTree() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		run.app.onBackPressed();
		String menu = run.dialogText();
		for (String entry : new String[] { "memo", "사본 생성", "텍스트 파일로 저장", "HTML 트리 생성", "저장소 열기", "검색(search)", "나무 닫기", "버그 제보" })
			assertTrue(entry + " in " + menu, menu.contains(entry));

		run.press("사본 생성");
		// The copy is identical to the source; a second copy adds "(2)" instead of overwriting the
		// first.
		assertEquals(TREE, read(run.storage() + "TRE/memo - 사본.tre"));
		assertTrue(run.dialogText().contains("memo - 사본"));
		run.press("닫 기");
		run.app.onBackPressed();
		run.press("사본 생성");
		assertEquals(TREE, read(run.storage() + "TRE/memo - 사본(2).tre"));
		run.press("닫 기");

		// open storage: the TXT folder, once save as text has put a file there
		run.app.onBackPressed();
		run.press("텍스트 파일로 저장");
		run.press("저장(save)");
		run.press("닫 기");
		run.app.onBackPressed();
		run.press("저장소 열기");
		run.press("텍스트 파일 저장소");
		assertTrue(run.dialogText().contains("TXT"));
		run.press("memo.txt");
		Intent open = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().endsWith("memo.txt"));
		run.press("닫기(close)");

		// close tree: back to the main screen, where Back offers to quit
		run.app.onBackPressed();
		run.press("나무 닫기");
		// Closing the tree sets the list and the add button to null, so Back then comes from the
		// main screen.
		assertNull(run.list());
		assertNull(run.view().addButton);
		run.app.onBackPressed();

		assertTrue(run.dialogText(), run.dialogText().contains("종료"));
	}
}
