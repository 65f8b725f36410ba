/*
 * Lists the regular files directly inside one folder as a dialog of buttons, each labelled with
 * the file's size in bytes, followed by one copy-all button. Tapping a file hands it to an
 * external viewer app. Tapping copy-all passes the folder and the full paths to
 * AppContext.pickFolderForCopy. An empty or unreadable folder only raises a toast, and any other
 * failure is printed and swallowed.
 */
package com.jalbevex.treememo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the files of one storage folder, which users cannot reach through other apps. A file
 * opens in a viewer app; "copy all" copies every file to a folder the user picks.
 */
public class FileBrowser {
	private AppContext context;

	public FileBrowser(AppContext _context) {
		context = _context;
	}

	/**
	 * dir ends with "/". Every caller passes pickMode false, filesOnly true and no extensions, so
	 * only that case exists (browse, files only, no filter) and those three are not read.
	 */
	public void open(final String dir, boolean pickMode, boolean filesOnly, String[] extensions) {
		try {
			ArrayList<File> files = new ArrayList<File>();
			// listFiles gives null for a missing folder or an I/O error, and the null check turns
			// that into the no-files toast; subfolders are skipped.
			File[] entries = new File(dir).listFiles();
			if (entries != null) {
				for (File f : entries) {
					if (f.isFile()) files.add(f);
				}
			}
			if (files.isEmpty()) {
				Notifier.getInstance().showToast("저장된 파일이 없습니다\n(No saved files)");
				return;
			}
			// File compares by path string, so the order is case-sensitive: "B.txt" sorts before
			// "a.txt".
			Collections.sort(files);
			View[] views = new View[files.size() + 1];
			// Full paths begin with dir exactly as given: the copy cuts dir.length() from each.
			final String[] paths = new String[files.size()];
			for (int i = 0; i < files.size(); i++) {
				final File file = files.get(i);
				paths[i] = dir + file.getName();
				Button b = new Button(context);
				b.setAllCaps(false);
				b.setText(file.getName() + " (" + file.length() + " bytes)");
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						viewFile(file);
					}
				});
				views[i] = b;
			}
			Button copyAll = new Button(context);
			copyAll.setAllCaps(false);
			copyAll.setText("모두 외부 저장소로 복사\n(Copy all to external storage)");
			copyAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						context.pickFolderForCopy(dir, paths);
					}
					catch (Exception e) {
						Notifier.getInstance().showFailure(e.getMessage());
					}
				}
			});
			views[files.size()] = copyAll;
			// The title is the last path segment, because File drops the trailing "/": "/x/notes/"
			// gives "notes".
			new InfoDialog(context).show(true, 0, new File(dir).getName(), "닫기(close)", null, null, views);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void viewFile(File file) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 24) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(context, "com.jalbevex.treememo", file);
			} else {
				uri = Uri.fromFile(file);
			}
			intent.setDataAndType(uri, FileUtil.getMimeType(file.getName()));
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Notifier.getInstance().showToast("죄송합니다. 이 기기에서 지원하지 않는 기능입니다.\n(Sorry, this feature is not supported by this device)");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
