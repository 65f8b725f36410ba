/*
 * A test ContentProvider that stands in for both the document provider and MediaStore: every URI
 * maps to a file under the static dir. serve resets dir, writes the given files and registers the
 * provider under both authorities. query reports only a display name, openFile opens the mapped
 * file, call answers document creation, and insert and update record their values for assertions.
 * picked, answer and pick fake the picker's reply by calling onActivityResult directly.
 */
package com.jalbevex.treememo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** The device's documents and MediaStore: a document (id "a/b", or a name inserted) is the file of that path under dir. */
public class Docs extends ContentProvider {
	static final String AUTH = "test.docs";
	/**
	 * Static because Robolectric constructs the provider instances itself; serve sets it before
	 * any of them run.
	 */
	static File dir;
	/**
	 * Copies of the last values inserted and updated, for tests to inspect.
	 */
	static ContentValues inserted, updated;

	public boolean onCreate() {
		return true;
	}

	static File file(Uri uri) {
		// buildDocumentUri encodes the id as one path segment, so the id "a/b" decodes here to
		// "a/b" and maps to dir/a/b.
		return new File(dir, uri.getLastPathSegment());
	}

	public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		// One row holding only the display name, whatever projection was asked for.
		cursor.addRow(new Object[] { file(uri).getName() });
		return cursor;
	}

	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseMode turns mode strings such as "r" or "w" into ParcelFileDescriptor flags.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	/** DocumentsContract.createDocument's call. */
	public Bundle call(String method, String arg, Bundle in) {
		Uri parent = in.getParcelable("uri", Uri.class);
		// The new id is the parent's id plus the display name: parent "out" and name "a.txt" give
		// "out/a.txt", which is the file dir/out/a.txt.
		String id = DocumentsContract.getDocumentId(parent) + "/" + in.getString(OpenableColumns.DISPLAY_NAME);
		Bundle out = new Bundle();
		out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
		return out;
	}

	public Uri insert(Uri uri, ContentValues v) {
		inserted = new ContentValues(v);
		// The returned URI ends in the display name, so later writes through it land in dir/name.
		return Uri.withAppendedPath(uri, v.getAsString(OpenableColumns.DISPLAY_NAME));
	}

	public int update(Uri uri, ContentValues v, String s, String[] a) {
		updated = new ContentValues(v);
		// Always reports one row changed.
		return 1;
	}

	public String getType(Uri uri) {
		return null;
	}

	public int delete(Uri uri, String s, String[] a) {
		return 0;
	}

	/** Serves a fresh folder of the app's cache, holding the given name/text pairs, as AUTH and as MediaStore. */
	static void serve(AppRun run, String... files) throws IOException {
		dir = new File(run.app.getCacheDir(), "docs");
		dir.mkdirs();
		// Arguments go in name and text pairs; an odd count throws on the missing text.
		for (int i = 0; i < files.length; i += 2) Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(UTF_8));
		Robolectric.setupContentProvider(Docs.class, AUTH);
		Robolectric.setupContentProvider(Docs.class, "media");
	}

	/** The picked documents as the picker's result intent: one in data, several in ClipData. */
	static Intent picked(String... names) {
		// The first name goes in data; ClipData is added only when there are several names, and
		// its first item repeats the data URI.
		Intent data = new Intent().setData(DocumentsContract.buildDocumentUri(AUTH, names[0]));
		if (names.length > 1) {
			ClipData clip = ClipData.newRawUri("", data.getData());
			for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(AUTH, names[i])));
			data.setClipData(clip);
		}
		return data;
	}

	/** Answers the picker the app started last, asked for action, with the named documents; returns the request. */
	static Intent answer(AppRun run, String action, String... names) {
		// Consumes the latest started-for-result entry and checks its action before replying.
		ShadowActivity.IntentForResult asked = shadowOf(run.app).getNextStartedActivityForResult();
		assertEquals(action, asked.intent.getAction());
		// Replies with RESULT_OK and the picked documents, as the picker would.
		run.app.onActivityResult(asked.requestCode, Activity.RESULT_OK, picked(names));
		return asked.intent;
	}

	/** Answers the content picker the app started last with the named documents, then waits. */
	static void pick(AppRun run, String... names) {
		answer(run, Intent.ACTION_GET_CONTENT, names);
		run.idle();
	}
}
