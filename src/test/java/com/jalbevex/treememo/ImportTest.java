/*
 * Exercises importing trees from XML and HTML. In the XML, <i> is an item and <c> holds the
 * children of the item before it. After the tree opens, back leads to a menu that saves it as
 * TRE/<name>_fromXML.tre, choosing a free name if that is taken. The HTML menu lists files in
 * HTML/, deletes one only after its checkbox is ticked, and opens a picked HTML list as a tree. A
 * non-HTML pick opens only after a caution dialog.
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static com.jalbevex.treememo.Docs.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** A picked XML file of <i>/<c> tags and a picked HTML tree file opened as trees; the stored HTML files. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	@Test
	public void xmlOpenShowsTheManualUntilTurnedOffThenImportsAPickedFileSavedFromTheTreeMenu() throws Exception {
		AppRun run = AppRun.agreed();
		// Traced nesting: Apple and Pear are children of Fruit, and Seed is a child of Pear. Only
		// the top-level Fruit and Tools show as rows, and Fruit gets [+] because it has children.
		Docs.serve(run, "plan.xml", "<i>Fruit</i>\n<c>\n\t<i>Apple</i>\n\t<i>Pear</i>\n\t<c><i>Seed</i></c></c>\n<i>Tools</i>\n");
		run.tap(run.view().xmlOpenButton);
		assertTrue(run.dialogText().contains("<i>대분류1</i>"));
		run.press("Don't look at this manual again");
		// Turning the manual off writes a single byte 1 to dlaxm.dat.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(run.storage(), "dlaxm.dat").toPath()));
		assertTrue(run.dialogText().contains("Success!"));
		run.press("닫 기");

		// With that flag set, the XML button goes straight to the picker.
		run.tap(run.view().xmlOpenButton);
		pick(run, "plan.xml");
		assertEquals(Arrays.asList("뿌리(root)", "[+] Fruit", "Tools"), run.rows());
		run.app.onBackPressed();
		run.idle();
		run.press("Save and register XML as TRE");
		String saved = read(run.storage() + "TRE/plan_fromXML.tre");
		// Ids are given depth-first from 2, after the root. Every item with children, Pear
		// included, gets the [+] prefix in the saved file.
		assertTrue(saved, saved.contains("'[+] Fruit', 'id':'2','child':[ { 'item':'Apple', 'id':'3'}, { 'item':'[+] Pear', 'id':'4','child':[ { 'item':'Seed', 'id':'5'},]},]}, { 'item':'Tools'"));
		assertTrue(run.dialogText().contains("plan_fromXML"));
	}

	@Test
	public void htmlFilesAreListedDeletedOnlyWhenTickedAndAPickedHtmlTreeOpens() throws Exception {
		AppRun run = AppRun.agreed();
		Docs.serve(run, "books.html", "<ul><li><input type=\"checkbox\" id=\"c1\"><label for=\"c1\">Books</label><ul>"
				+ "<li>Novel</li><li><a href=\"https://example.com/\">Shop</a></li></ul></li></ul>");
		File html = new File(run.storage(), "HTML");
		html.mkdirs();
		Files.write(new File(html, "a.HTML").toPath(), "<ul></ul>".getBytes(UTF_8));
		Files.write(new File(html, "b.HTML").toPath(), "<ul></ul>".getBytes(UTF_8));
		run.tap(run.view().htmlButton);
		assertTrue(run.dialogText().contains("a.HTML") && run.dialogText().contains("b.HTML"));
		run.press("b.HTML");
		run.press("삭제(delete)");
		// Pressed a second time with the confirm box unticked, delete becomes an undelete, and the
		// file stays.
		run.press("삭제(delete)");
		assertTrue(run.dialogText().contains("삭제 취소(Undelete)"));
		assertTrue(new File(html, "b.HTML").exists());
		run.press("닫 기");

		run.tap(run.view().htmlButton);
		run.press("b.HTML");
		run.press("삭제(delete)");
		// Ticking every CheckBox in the dialog confirms the deletion.
		for (View v : run.dialogViews())
			if (v instanceof CheckBox) v.performClick();
		run.press("삭제(delete)");
		assertFalse(new File(html, "b.HTML").exists());
		assertTrue(new File(html, "a.HTML").exists());
		assertTrue(run.dialogText().contains("a.HTML") && !run.dialogText().contains("b.HTML"));

		run.press("Open an external tree structure HTML file");
		pick(run, "books.html");
		// A checkbox-and-label item becomes its label text, and a link becomes "text → href".
		assertEquals(Arrays.asList("Books", "Novel", "Shop → https://example.com/"), run.rows());
	}

	@Test
	public void aNonHtmlPickIsOpenedOnlyPastACautionAndAReimportedXmlTakesAFreeName() throws Exception {
		AppRun run = AppRun.agreed();
		Docs.serve(run, "list.txt", "<ul><li>Milk</li><li>Eggs</li></ul>", "plan.xml", "<i>Fruit</i>", "ext.tre",
				ExternalTreTest.tree("Ext", "x"));
		run.tap(run.view().htmlButton);
		run.press("Open an external tree structure HTML file");
		pick(run, "list.txt");
		// A .txt pick only shows a caution and opens nothing until "Open selected file" is
		// pressed; the content is still parsed as an HTML list.
		assertTrue(run.dialogText().contains("Only HTML format file can be selected"));
		assertNull(run.view().treeList);
		run.press("Open selected file");
		assertEquals(Arrays.asList("뿌리(root)", "Milk", "Eggs"), run.rows());
		ExternalTreTest.closeTree(run);

		// after an external tree was open, an imported XML still goes into TRE/, under a free name
		run.online(true);
		ExternalTreTest.openExternal(run, "ext.tre");
		ExternalTreTest.closeTree(run);
		File taken = new File(run.storage(), "TRE/plan_fromXML.tre");
		taken.getParentFile().mkdirs();
		// plan_fromXML.tre already exists, so the save must keep "old" and choose plan_fromXML_
		// followed by digits.
		Files.write(taken.toPath(), "old".getBytes(UTF_8));
		run.tap(run.view().xmlOpenButton);
		// The manual was not turned off in this run, so the manual opens first and "select xml"
		// goes on to the picker.
		run.press("select xml");
		pick(run, "plan.xml");
		run.app.onBackPressed();
		run.idle();
		run.press("Save and register XML as TRE");
		assertEquals("old", read(taken.getPath()));
		// listFiles returns names without the .tre extension, as the comparison with plan_fromXML
		// relies on.
		String[] trees = FileUtil.listFiles(run.storage() + "TRE/", "tre");
		assertEquals(2, trees.length);
		String fresh = trees[0].equals("plan_fromXML") ? trees[1] : trees[0];
		assertTrue(fresh, fresh.matches("plan_fromXML_\\d+"));
		assertTrue(run.dialogText().contains(fresh));
	}
}
