/*
 * Covers the main screen drawn on TreeMemoView's surface, its buttons, the manual dialogs and
 * quitting. Screen content is read by rendering one frame into a Robolectric shadow canvas
 * (drawn), and list rows by walking the window's views (items). launchWithExternal prepares
 * storage as if trees had been opened from outside, then starts a new AppRun that reads it.
 * exitStatus captures System.exit so quitting can be asserted without ending the test JVM.
 */
package com.jalbevex.treememo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The main screen, the manual and quitting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MainScreenTest {

	@Test
	public void mainScreenDrawsItsButtonsAndATouchRunsEach() {
		AppRun run = AppRun.agreed();
		TreeMemoView v = run.view();
		String drawn = drawn(run);
		// Labels are checked by the text actually drawn, so a button that exists but is not
		// painted still fails.
		for (String label : new String[] { "트리 구조 메모장", "뿌리 추가", "메뉴얼(Manual)", "XML열기", "외부 TRE열기" })
			assertTrue(label, drawn.contains(label));
		// With no root and no external list, neither of these two buttons is drawn.
		assertFalse(drawn.contains("(open root)"));
		assertFalse(drawn.contains("(External TRE list)"));

		run.tap(v.manualButton);
		assertTrue(run.dialogText().contains("* 새로운 메모 만들기"));
		run.press("닫기(close)");
		run.tap(v.htmlButton);
		assertTrue(run.dialogText().contains("외부 트리 구조 HTML 파일 열기"));
		run.press("닫기(close)");
		run.tap(v.xmlOpenButton);
		assertTrue(run.dialogText().contains("<i>대분류1</i>"));
		run.press("닫기(close)");
		run.tap(v.externalOpenButton);
		// The external-TRE button starts a GET_CONTENT picker at once, with no dialog first.
		Intent pick = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// the open-root button appears with the first root and opens the root list
		run.addRoot("alpha");
		assertTrue(drawn(run).contains("(open root)"));
		run.tap(v.openRootButton);
		assertEquals(List.of("alpha"), items(run));
	}

	@Test
	public void externalListButtonOnlyWhileTheListCountsEntries() throws Exception {
		AppRun run = launchWithExternal("one.tre", "two.tre");
		String ext = run.storage() + "EXTRE/";
		assertTrue(drawn(run).contains("(External TRE list)"));
		run.tap(run.view().externalListButton);
		assertEquals(List.of("one.tre", "two.tre"), items(run));

		// Removing an entry only drops it from the list. The files in EXTRE/ remain, and the
		// button disappears once the list is empty.
		run.choose("one.tre", "제거(remove)");
		run.press("제거(remove)");
		assertEquals(List.of("two.tre"), items(run));
		assertTrue(drawn(run).contains("(External TRE list)"));
		run.choose("two.tre", "제거(remove)");
		run.press("제거(remove)");
		assertFalse(drawn(run).contains("(External TRE list)"));
		assertTrue(new File(ext + "one.tre").exists() && new File(ext + "two.tre").exists());
	}

	@Test
	public void manualShowsAndOffersTheXmlManualOnceItsDontShowAgainIsChosen() {
		AppRun run = AppRun.agreed();
		run.tap(run.view().manualButton);
		assertTrue(run.dialogText().contains("* 새로운 메모 만들기"));
		assertFalse(run.dialogText().contains("XML열기 메뉴얼"));
		run.press("닫기(close)");
		run.tap(run.view().xmlOpenButton);
		// Choosing not to show the XML manual again is what adds its entry to the main manual.
		run.press("이 메뉴얼 다시 보지 않기");
		run.press("[ 닫 기 ]");
		run.tap(run.view().manualButton);
		run.press("XML열기 메뉴얼");
		assertTrue(run.dialogText().contains("<i>대분류1</i>"));
		// Reached from the main manual, the XML manual no longer offers the don't-show-again
		// choice.
		assertFalse(run.dialogText().contains("이 메뉴얼 다시 보지 않기"));
	}

	@Test
	public void backOnTheMainScreenAsksBeforeQuittingAndTheMenuQuitQuits() {
		AppRun run = AppRun.agreed();
		run.app.onBackPressed();
		assertTrue(run.dialogText().contains("앱을 종료하시겠습니까?"));
		run.press("[ 취 소 ]");
		assertFalse(run.app.isFinishing());
		run.app.onBackPressed();
		// Confirming the quit calls System.exit(0), captured here, and finishes the activity.
		assertEquals(Integer.valueOf(0), exitStatus(() -> run.press("* 종 료 *")));
		assertTrue(run.app.isFinishing());

		// A second app run builds the options menu; its first item quits with status 0 as well.
		AppRun again = new AppRun();
		RoboMenu menu = new RoboMenu(again.app);
		again.app.onCreateOptionsMenu(menu);
		assertEquals("종료(Quit)", menu.getItem(0).getTitle());
		assertEquals(Integer.valueOf(0), exitStatus(() -> again.app.onOptionsItemSelected(menu.getItem(0))));
	}

	/** A later launch after these files were opened from outside, so copied to EXTRE/ and counted in extres.dat. */
	static AppRun launchWithExternal(String... names) throws Exception {
		// The first run only supplies the storage folder. The files and extres.dat are written
		// there before the returned run starts and reads them.
		String dir = AppRun.agreed().storage();
		TreeStore store = new TreeStore(dir, "extres.dat");
		for (String name : names) {
			FileUtil.writeFile(true, "{ 'root': [ { 'item':'x', 'id':'1' } ] }".getBytes(), dir + "EXTRE/", name, 0L);
			// addFile records each path in extres.dat, the count that the external-list button
			// depends on.
			store.addFile(dir + "EXTRE/" + name, true);
		}
		return new AppRun();
	}

	/** The status System.exit was called with while r ran (the exit itself is refused), else null. */
	static Integer exitStatus(Runnable r) {
		Integer[] status = { null };
		// The old manager is restored in finally even when r throws, so later tests get normal
		// exit behavior.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int s) {
				// The status is stored before the exception is thrown, so it is kept whatever
				// becomes of the exception.
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			r.run();
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	/** Text of every label the surface's layers draw in one frame. */
	static String drawn(AppRun run) {
		TreeMemoView v = run.view();
		// The bitmap only gives the canvas the view's size; in LEGACY graphics mode the shadow
		// canvas records each drawText call.
		Canvas c = new Canvas(Bitmap.createBitmap(v.screenWidth, v.screenHeight, Bitmap.Config.ARGB_8888));
		// A RenderThread is built only to call drawItems once for one frame; the thread itself is
		// not started.
		v.new RenderThread(v.getHolder()).drawItems(c);
		ShadowCanvas s = shadowOf(c);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.getTextHistoryCount(); i++) sb.append(s.getDrawnTextEvent(i).text).append('\n');
		// The shadow's description is appended too, so text it records also counts as drawn.
		return sb.toString() + s.getDescription();
	}

	/** The rows of the shown item list (root list or external TRE list). */
	static List<String> items(AppRun run) {
		List<String> out = new ArrayList<>();
		for (View e : run.windowViews())
			if (e instanceof TextView && e.getParent().getParent() instanceof ScrollView && e.isShown())
				out.add(((TextView) e).getText().toString());
		return out;
	}
}
