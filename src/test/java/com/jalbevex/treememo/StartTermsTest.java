/*
 * Checks the first run: with no agreed.dat the app shows the terms dialog instead of a main view,
 * and agreeing writes that file and builds the screen. A fresh AppRun then skips the dialog
 * because the file stays in storage.
 */
package com.jalbevex.treememo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTermsTest {

	@Test
	public void firstRunShowsTermsThenAgreeWritesFlagAndBuildsMainScreen() {
		AppRun run = new AppRun();
		assertNull(run.view());
		assertTrue(run.dialogText().contains("이용약관"));
		run.press("[ 동 의 ]");
		assertTrue(new File(run.storage() + "agreed.dat").exists());
		assertNotNull(run.view());
		assertTrue(run.view().drawList.size() > 1);

		// a later run goes straight to the main screen
		AppRun again = new AppRun();
		assertNotNull(again.view());
	}
}
