/*
 * Tree-menu exports of TreeMenuTest.TREE opened as "memo". saveText and htmlDialog walk the menu
 * from Back. The tests check the written text and HTML, that a second save takes a suffixed free
 * name instead of overwriting, that the copied source equals the file, that the HTML reopens as a
 * tree, and that a name of 65 characters is refused.
 */
package com.jalbevex.treememo;

import static com.jalbevex.treememo.AppRun.read;
import static com.jalbevex.treememo.TreeMenuTest.TREE;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The tree menu's text and HTML exports. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	static void saveText(AppRun run) {
		// Back with a tree open shows the tree menu.
		run.app.onBackPressed();
		run.press("텍스트 파일로 저장");
		assertTrue(run.dialogText().contains("텍스트 파일로 저장하시겠습니까"));
		run.press("저장(save)");
	}

	/** Tree menu, HTML tree, the options (left as they are), then the file name dialog. */
	static void htmlDialog(AppRun run) {
		run.app.onBackPressed();
		run.press("HTML 트리 생성");
		run.press("HTML 트리 만들기");
	}

	@Test
	public void saveAsTextWritesIndentedTreeUnderAFreeNameAndOffersItsFolder() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		saveText(run);
		// One line per item, with depth shown as tabs: fruit's children are indented one tab under
		// it.
		String text = "뿌리(Root)\nfruit\n\tapple pie\n\tsee https://example.com/a\napple tree\nbanana\n";
		assertEquals(text, read(run.storage() + "TXT/memo.txt"));
		assertTrue(run.dialogText().contains("memo.txt"));
		run.press("저장 폴더 열기");
		assertTrue(run.dialogText().contains("memo.txt"));
		run.press("닫기(close)");

		saveText(run);
		// The first file is kept and the second save goes under the " - 사본" suffix.
		assertEquals(text, read(run.storage() + "TXT/memo - 사본.txt"));
		assertTrue(run.dialogText().contains("memo - 사본.txt"));
	}

	@Test
	public void htmlTreeWritesFoldingListsWithLinksOrCopiesTheSource() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		htmlDialog(run);
		run.press("HTML 파일 생성");
		String html = read(run.storage() + "HTML/memo.HTML");
		// Each folding item becomes a checkbox, a label and a nested list; a checked box hides its
		// list by the CSS rule asserted below.
		assertTrue(html.contains("<input type=\"checkbox\" id=\"1\" checked=\"checked\">\n\t<label for=\"1\"> fruit</label>\n<ul>\n"
				+ "\t<li>apple pie</li>\n\t<li>see <a href=\"https://example.com/a\" target=\"_blank\"> https://example.com/a</a></li>\n</ul>"));
		assertTrue(html.contains("<label for=\"0\"> memo</label>")); // the tree's name for the unnamed top
		assertTrue(html.contains(".tree input[type=\"checkbox\"]:checked~ul {\n\tdisplay: none;"));
		assertTrue(run.dialogText().contains("memo.HTML"));

		htmlDialog(run);
		run.press("HTML 파일 생성");
		// A second generation writes identical content under the suffixed name.
		assertEquals(html, read(run.storage() + "HTML/memo - 사본.HTML"));

		htmlDialog(run);
		run.press("HTML 소스 코드 복사");
		// The clipboard holds exactly the source that was written to the file.
		assertEquals(html, run.clip());
		assertTrue(run.dialogText().contains("소스 코드가 복사되었습니다"));

		// the page opened again through the HTML button shows the folder with one tag
		ExternalTreTest.closeTree(run);
		// Serves the generated page as a document and opens it through the HTML button, so the
		// tree is read back from its own export.
		Docs.serve(run, "memo.HTML", html);
		run.tap(run.view().htmlButton);
		run.press("Open an external tree structure HTML file");
		Docs.pick(run, "memo.HTML");
		assertEquals(Arrays.asList("memo", "[+]  fruit", "apple tree", "banana"), run.rows());
	}

	@Test
	public void htmlFileTakesTheGivenNameAndRefusesOneTooLong() throws Exception {
		AppRun run = AppRun.openTree("memo", TREE);
		htmlDialog(run);
		run.type("notes");
		run.press("HTML 파일 생성");
		assertTrue(new File(run.storage() + "HTML/notes.HTML").exists());

		// 65 copies of 'n'.
		String longName = new String(new char[65]).replace('\0', 'n');
		htmlDialog(run);
		run.type(longName);
		run.press("HTML 파일 생성");
		// The refusal names the length, and no file is written.
		assertTrue(run.dialogText().contains("65자"));
		assertFalse(new File(run.storage() + "HTML/" + longName + ".HTML").exists());
	}
}
