/*
 * Edits a tree opened from the root list. Real touch events on rows tap to select or fold, or are
 * held to open the long-press menu, and AppRun answers the dialogs that the add, edit and delete
 * buttons open. Each change is checked in the visible rows and in the TRE file read back with the
 * app's own parser. The list shows "[-]" on an open parent while the file keeps "[+]", so the row
 * and file checks differ on tags. Text size is read from the first row's title cell and from
 * tlfs.dat.
 */
package com.jalbevex.treememo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tree opened from the root list, its items added, edited, deleted and moved, the list's text size. */
@RunWith(RobolectricTestRunner.class)
public class TreeEditTest {
	/** A tree as the app writes it: 뿌리(Root); [+] Fruits { Apple; [+] Pear { Nashi } }; Notes. */
	static final String PLANTS = " { 'root': [  { 'item':'뿌리(Root)', 'id':'1'}, { 'item':'[+] Fruits', 'id':'2','child':[ { 'item':'Apple', 'id':'3'}, { 'item':'[+] Pear', 'id':'4','child':[ { 'item':'Nashi', 'id':'5'},]},]}, { 'item':'Notes', 'id':'6'}, ] }";

	/** A finger on a list row: a tap, or held past the long-press time. */
	static void touch(AppRun run, int row, boolean hold) {
		ListView list = run.list();
		// getChildAt counts only attached views, so the adapter position is shifted by the first
		// visible one; the row must be on screen or child is null.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling the main looper between down and up decides the gesture: 1000 ms lets the
		// long-press timeout fire, while 50 ms stays under it and reads as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 1000 : 50));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		run.idle();
	}

	/** The tree saved in TRE/name.tre, read back with the app's parser. */
	static FileUtil.TreeNode saved(AppRun run, String name) throws Exception {
		// Parsing the file, not the in-memory tree, checks what the next load would see.
		return run.view().treeList.parseTree(AppRun.read(run.storage() + "TRE/" + name + ".tre"));
	}

	/** Labels of a node's children, in order. */
	static List<String> labels(FileUtil.TreeNode n) {
		List<String> out = new ArrayList<>();
		// A leaf has null children, which yields an empty list.
		for (int i = 0; n.children != null && i < n.children.size(); i++) out.add(n.children.get(i).getText());
		return out;
	}

	@Test
	public void openTreeThenTapsOpenAndFoldItems() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		assertEquals(Arrays.asList("뿌리(Root)", "[+] Fruits", "Notes"), run.rows());
		touch(run, 1, false);
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "Apple", "[+] Pear", "Notes"), run.rows());
		assertEquals(1, run.view().treeList.focusPosition);
		touch(run, 3, false);
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "Apple", "[-] Pear", "Nashi", "Notes"), run.rows());
		// Each tap moves focusPosition to the tapped row, whether it opens or folds it.
		assertEquals(3, run.view().treeList.focusPosition);
		touch(run, 1, false);
		assertEquals(Arrays.asList("뿌리(Root)", "[+] Fruits", "Notes"), run.rows());
	}

	@Test
	public void addPutsTextUnderSelectedItemOrRootAndSaves() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		// The root row starts focused, and an add from there goes to the top level, after Notes.
		run.tap(run.view().addButton); // nothing selected: under the root
		run.type("Todo");
		run.press("추가");
		touch(run, 1, false);
		run.tap(run.view().addButton);
		assertTrue(run.dialogText().contains("Fruits"));
		run.type("Cherry");
		run.press("추가");
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "Apple", "[+] Pear", "Cherry", "Notes", "Todo"), run.rows());
		FileUtil.TreeNode tree = saved(run, "Plants");
		// the file keeps the node's own tag; the list shows [-] for an item it has open
		assertEquals(Arrays.asList("뿌리(Root)", "[+] Fruits", "Notes", "Todo"), labels(tree));
		assertEquals(Arrays.asList("Apple", "[+] Pear", "Cherry"), labels(tree.children.get(1)));
	}

	@Test
	public void editChangesSelectedTextKeepsTagRefusesRootAndSaves() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		run.tap(run.view().editButton);
		// Row 0 is still focused, so edit refuses it with a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Roots are not editable"));
		touch(run, 1, false);
		run.tap(run.view().editButton);
		run.type("Berries");
		run.press("저장");
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Berries", "Apple", "[+] Pear", "Notes"), run.rows());
		assertEquals(Arrays.asList("뿌리(Root)", "[+] Berries", "Notes"), labels(saved(run, "Plants")));
	}

	@Test
	public void deleteRemovesItemWithChildrenAfterConfirmAndSaves() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		touch(run, 1, false);
		touch(run, 3, false);
		run.tap(run.view().deleteButton);
		assertTrue(run.dialogText().contains("Pear"));
		run.press("취소");
		// Cancel leaves all six rows, Pear and Nashi included.
		assertEquals(6, run.rows().size());
		run.tap(run.view().deleteButton);
		run.press("삭제");
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "Apple", "Notes"), run.rows());
		FileUtil.TreeNode tree = saved(run, "Plants");
		assertEquals(Arrays.asList("Apple"), labels(tree.children.get(1)));
		// Nashi (id 5) was deleted together with its parent Pear.
		assertNull(tree.findById(5));
	}

	@Test
	public void longPressMoveThenLongPressTargetMovesItemWithChildren() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		touch(run, 1, false);
		touch(run, 3, true); // Pear
		run.press("이동");
		// After choosing move, the dialog is closed and the move stays pending until a long press
		// on a target, whose dialog names it.
		run.press("닫");
		touch(run, 2, true); // Apple
		assertTrue(run.dialogText().contains("Apple"));
		run.press("이동");
		// Apple becomes a folded parent, so Pear leaves the visible rows.
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "[+] Apple", "Notes"), run.rows());
		FileUtil.TreeNode fruits = saved(run, "Plants").children.get(1);
		assertEquals(Arrays.asList("[+] Apple"), labels(fruits));
		FileUtil.TreeNode pear = fruits.children.get(0).children.get(0);
		assertEquals("[+] Pear", pear.getText());
		assertEquals(Arrays.asList("Nashi"), labels(pear));
	}

	@Test
	public void sliderSetsListTextSizeKeptInTlfs() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		// The row must start at a size other than 50 for the later check to prove a change.
		assertNotEquals(50f, rowSize(run), 0f);
		SeekBar slider = null;
		for (View v : run.windowViews()) if (v instanceof SeekBar) slider = (SeekBar) v;
		// With a 1..100 range, a touch at the middle sets progress 50, which the list uses as its
		// text size and writes to tlfs.dat.
		float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f; // the middle of 1..100
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		run.idle();
		assertEquals(50f, rowSize(run), 0f);
		assertEquals(50f, FileUtil.readFloat(run.storage() + "tlfs.dat", 0), 0f);
		// A fresh AppRun reads tlfs.dat again when the tree is reopened.
		AppRun later = new AppRun();
		later.open("Plants");
		assertEquals(50f, rowSize(later), 0f);
	}

	@Test
	public void blankTextRefusedAndJsonCharactersMadeSafe() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		run.tap(run.view().addButton);
		run.type("  ");
		run.press("추가");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Nothing entered"));
		// The blank text was refused, so there are still three rows.
		assertEquals(3, run.rows().size());
		run.tap(run.view().addButton);
		run.type("it's {[1]}: a+b");
		run.press("추가");
		// Each of ' { [ ] } : + is stored as its full-width form, in the list and the file alike;
		// for example "it's" becomes it＇s.
		String safe = "it\uff07s \uff5b\uff3b1\uff3d\uff5d\uff1a a\uff0bb";
		assertEquals(Arrays.asList("뿌리(Root)", "[+] Fruits", "Notes", safe), run.rows());
		assertEquals(Arrays.asList("뿌리(Root)", "[+] Fruits", "Notes", safe), labels(saved(run, "Plants")));
		touch(run, 3, false);
		run.tap(run.view().editButton);
		run.type("");
		run.press("저장");
		// An empty edit is refused and the row keeps its earlier text.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("No input"));
		assertEquals(safe, run.rows().get(3));
	}

	@Test
	public void tagFollowsChildrenOnAddAndDelete() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		touch(run, 1, false);
		touch(run, 3, false);
		touch(run, 4, false); // Nashi, a leaf
		run.tap(run.view().addButton);
		run.type("Seed");
		run.press("추가");
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "Apple", "[-] Pear", "[+] Nashi", "Notes"), run.rows());
		// Nashi gains a child and a "[+]" tag but stays folded, so focus stays on Nashi's row 4.
		assertEquals(4, run.view().treeList.focusPosition); // the new item's row: Nashi's, while it is folded
		// The focus is on Nashi, so delete removes it with Seed; Pear is left childless, drops its
		// tag, and gets null children in the file.
		run.tap(run.view().deleteButton);
		run.press("삭제");
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "Apple", "Pear", "Notes"), run.rows());
		FileUtil.TreeNode pear = saved(run, "Plants").findById(4);
		assertEquals("Pear", pear.getText());
		assertNull(pear.children);
	}

	@Test
	public void moveRefusesTopLevelItemAndItselfAndRetagsParents() throws Exception {
		AppRun run = AppRun.openTree("Plants", PLANTS);
		touch(run, 1, false);
		touch(run, 3, false);
		touch(run, 5, true); // Notes, a top-level item: not movable
		// A long press on a top-level item opens no dialog at all.
		assertNull(run.dialog());
		touch(run, 4, true); // Nashi
		run.press("이동");
		run.press("닫");
		touch(run, 4, true); // onto itself
		// Row 4 is Nashi again, so this is the pending item being dropped onto itself.
		assertTrue(run.dialogText().contains("Unable to move to self item"));
		// Confirming the refusal keeps the move pending, which is why the next long press on Apple
		// offers it.
		run.press("확");
		touch(run, 2, true); // Apple
		run.press("이동");
		// Pear lost its only child and its tag; Apple got a child and a tag
		assertEquals(Arrays.asList("뿌리(Root)", "[-] Fruits", "[+] Apple", "Pear", "Notes"), run.rows());
		FileUtil.TreeNode apple = saved(run, "Plants").findById(3);
		assertEquals(Arrays.asList("Nashi"), labels(apple));
		// apple.parent is Fruits, whose child at index 1 is Pear, now without children.
		assertNull(apple.parent.children.get(1).children);
	}

	static float rowSize(AppRun run) {
		// Reads the title cell of the first attached row.
		return ((TextView) run.list().getChildAt(0).findViewById(R.id.cellTitle)).getTextSize();
	}
}
