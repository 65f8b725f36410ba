/*
 * Calls the public entry points of the activity and its helpers directly, then checks the intents,
 * broadcasts, toasts and dialogs they produce. The calls cover image viewing through the app's
 * FileProvider, opening a URL, web search online and offline, and media scanning. They also cover
 * saving to the gallery through Docs' provider, copying files into a DocumentFile folder, and
 * reading plain text from the clipboard. The online state is switched with run.online, and posted
 * feedback needs run.idle before it can be read.
 */
package com.jalbevex.treememo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void activityCallsStartTheViewerBrowserSearchAndMediaScanner() throws Exception {
		AppRun run = AppRun.agreed();
		ShadowActivity shadow = shadowOf(run.app);
		File png = new File(run.storage(), "pic.png");
		Files.write(png.toPath(), new byte[] { 1, 2, 3 });

		// the image opens in a viewer through the app's FileProvider, which serves the file
		run.app.openImageFile(png.getPath());
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals("com.jalbevex.treememo", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the granted URI back through the content resolver shows the provider maps it to
		// the same file.
		try (InputStream in = run.app.getContentResolver().openInputStream(view.getData())) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}

		run.app.openUrl("https://example.com/a?b=1");
		view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/a?b=1"), view.getData());

		// web search: online with words, online without words (a toast), offline (a dialog)
		run.online(true);
		run.app.webSearch("나무 memo");
		Intent search = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("나무 memo", search.getStringExtra(SearchManager.QUERY));
		// An empty query starts nothing; the toast is posted, hence idle().
		run.app.webSearch("");
		run.idle();
		assertNull(shadow.getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("검색할 단어가 입력되지 않았습니다"));
		// Offline, no search intent is sent, and a dialog explains why.
		run.online(false);
		run.app.webSearch("나무");
		run.idle();
		assertNull(shadow.getNextStartedActivity());
		assertTrue(run.dialogText().contains("인터넷에 연결되어 있지 않습니다"));

		// the media scanner hears of a file path, and of no empty one
		run.app.scanMediaFile(png.getPath());
		run.app.scanMediaFile("");
		List<Intent> sent = shadow.getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
		assertEquals(Uri.parse("file://" + png.getPath()), sent.get(0).getData());

		// a device without a viewer: a toast says so
		shadowOf(run.app.getApplication()).checkActivities(true);
		run.app.openImageFile(png.getPath());
		run.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("this feature is not supported"));
		shadowOf(run.app.getApplication()).checkActivities(false); // the flag outlives the test
	}

	@Test
	public void exporterSavesPictureToGalleryCopiesFilesToADocumentFolderAndClipboardReadsFirstText() throws Exception {
		AppRun run = AppRun.agreed();
		FileExporter exporter = new FileExporter(run.app);

		Docs.serve(run);
		Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		// The picture goes through Docs' provider: the display name gets .png, and is_pending is
		// set to 0 by a later update.
		exporter.saveBitmapToGallery(bmp, "photo");
		assertEquals("photo.png", Docs.inserted.getAsString("_display_name"));
		assertEquals(Integer.valueOf(0), Docs.updated.getAsInteger("is_pending"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		// The stored file must equal a PNG encoding of the same bitmap at quality 100.
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(Docs.dir, "photo.png").toPath()));

		String s = run.storage();
		new File(s, "TXT").mkdirs();
		Files.write(new File(s, "TXT/a.txt").toPath(), "가나".getBytes(UTF_8));
		Files.write(new File(s, "agreed2.dat").toPath(), new byte[] { 1 });
		File folder = new File(run.app.getCacheDir(), "picked");
		folder.mkdirs();
		// Report names are relative to s (TXT/a.txt), while the copy lands flat in the folder as
		// a.txt. The empty entry and the missing gone.txt are the two failures.
		String report = exporter.copyFilesToDocument(DocumentFile.fromFile(folder), s,
				new String[] { s + "TXT/a.txt", s + "agreed2.dat", "", s + "gone.txt" });
		assertTrue(report, report.startsWith("성공: 2개, 실패: 2개\n"));
		assertTrue(report, report.contains("복사 성공: TXT/a.txt") && report.contains("복사 실패: 파일 없음: gone.txt"));
		assertEquals("가나", AppRun.read(folder + "/a.txt"));

		ClipboardHelper clip = new ClipboardHelper(run.app);
		ClipboardManager cm = (ClipboardManager) run.app.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newRawUri("pic", Uri.fromFile(folder)));
		// A clip whose first item is a URI yields null, not the URI's text.
		assertNull(clip.getClipboardText());
		ClipData two = ClipData.newPlainText("L", "첫째");
		two.addItem(new ClipData.Item("둘째"));
		cm.setPrimaryClip(two);
		// With several items, only the first item's text is returned.
		assertEquals("첫째", clip.getClipboardText());
	}
}
