/*
 * Hosts the tree-memo app on a SurfaceView. A RenderThread repeatedly locks the surface and draws
 * the PageLayers in drawList, while onTouchEvent finds the first layer in touchList under the
 * finger and fires its press or release handler. The constructor builds the background layer, and
 * buildMainMenu adds the start-screen buttons and creates the RenderThread that surfaceCreated or
 * startRendering starts. loadTree reads a tree from a stored .tre file, an external .tre stream,
 * an XML file (buildXmlTree) or an HTML list (buildListTree), leaving the text in treeText and the
 * nodes in dataTree; the add, delete, edit, move and search handlers change these and write back
 * to basePath plus currentFileName. The dialog, adDialog and wait fields each hold one InfoDialog,
 * dismissed before it is replaced, and further helpers handle backup, restore, text and HTML
 * export and the external file list.
 */
package com.jalbevex.treememo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import com.jalbevex.treememo.FileUtil.ActionHandler;
import com.jalbevex.treememo.FileUtil.ActionListener;
import com.jalbevex.treememo.FileUtil.ArgList;
import com.jalbevex.treememo.FileUtil.DialogBuilder;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Plain holder of a line, a start offset and a length; rangeList is typed to hold these
	 * records.
	 */
	class TextRange {
		int line;
		int length;
		int start;
	}

	/**
	 * File name, with its .tre extension, inside basePath that every background save writes to. It
	 * is set when a tree is opened, imported or copied in.
	 */
	String currentFileName;
	/**
	 * Set by loadTree from parseTree, buildXmlTree or buildListTree. The add, move and edit
	 * handlers change it in place, and releaseViews releases it and sets it to null.
	 */
	FileUtil.TreeNode dataTree; // 트리 노드 데이터
	String currentKey;
	FileUtil.TreeNode selectedNode;
	// Raw tree data that the search scans for 'item' and 'id' entries
	String treeText;
	float currentScale;
	/**
	 * Node chosen in the first long-press Move step. While it is non-null, the next long press
	 * offers to move it under the pressed node; it is cleared after the move and by releaseViews.
	 */
	FileUtil.TreeNode movingNode;
	PageRenderer.PageLayer addButton;
	PageRenderer.PageLayer addRootButton;
	/**
	 * Position in searchResults of the hit on screen. The arrow buttons step it with wraparound,
	 * and clearSearch and a new search reset it to 0.
	 */
	int currentIndex;
	InfoDialog progressDialog;
	/**
	 * Tree-list text size. It is read from tlfs.dat at start, replaced by 2% of the screen height
	 * in loadTree when it is 0, and saved again whenever the list slider changes.
	 */
	float listFontSize;
	PageRenderer.PageLayer deleteButton;
	PageRenderer.PageLayer backKeywordButton;
	/**
	 * getBookId returns this when it has text and a fixed fallback otherwise; the manual prints
	 * the result in its contact block.
	 */
	String bookId;
	String searchText;
	PageRenderer.PageLayer xmlOpenButton;
	PageRenderer.PageLayer clipboardButton;
	PageRenderer.PageLayer buttonFactory2;
	PageRenderer.PageLayer bgLayer;
	PageRenderer.PageLayer pageLabel;
	/**
	 * True after loadTree built dataTree straight from XML or HTML. In that case loadTree skips
	 * parseTree and showMenu adds the button that writes the imported tree to a .tre file.
	 */
	boolean fromImport;
	PageRenderer.PageLayer saveButton;
	PageRenderer.PageLayer nextKeywordButton;
	PageRenderer.PageLayer showClipboardButton;
	PageRenderer.PageLayer showListButton;
	PageRenderer.PageLayer showKeywordButton;
	/**
	 * Web address taken from the selected item by checkLinkUrl. linkButton's release handler opens
	 * it only when it has text and the button is not in state 2.
	 */
	String linkUrl;
	int rangeIndex;
	FileUtil.ArgList<TextRange> rangeList;
	/**
	 * Holds the one open dialog (main menu, manual, add or edit). Handlers set it to null after
	 * dismissing, so later handlers and showMenu see it as closed.
	 */
	InfoDialog dialog;
	/**
	 * Progress dialog for the external copy, backup and restore tasks; each of these dismisses it
	 * when its work ends.
	 */
	InfoDialog wait;

	/**
	 * Loop condition of RenderThread.run. halt clears it so the thread ends, and startRendering
	 * sets it again before a new thread is made.
	 */
	boolean isVisible = true;
	/**
	 * First delay of the delayed open chains in onFileAction and showFileList; the second step
	 * always waits a fixed 2000 ms after it.
	 */
	long timeoutMillis = 2000L;

	/**
	 * Request codes handed to the file picker and compared against the code passed to
	 * onFileAction. They must stay distinct so that each picker result can be matched to its
	 * action.
	 */
	int ACTION_OPEN_HTML = 35270;
	int ACTION_OPEN_XML = 35271;
	int ACTION_OPEN_TRE = 35272;
	int ACTION_LIST_FILES = 35273;
	int ACTION_ANALYZE = 35274;

	/**
	 * Holder of this view's surface. It is also the lock that drawing, touch routing and the layer
	 * re-sorting synchronize on, so a frame is never drawn from a list that is being rebuilt.
	 */
	private SurfaceHolder surfaceHolder;

	/**
	 * Shared singleton used here for the storage path, screen size, toasts, failure dialogs and
	 * the file exporter.
	 */
	Notifier notifier;

	int screenWidth;
	int screenHeight;

	/**
	 * Activity wrapper passed in by the caller. It supplies layouts, file pickers, the keyboard,
	 * the animator and the UI thread.
	 */
	AppContext context;

	/**
	 * Reusable cursors for walking drawList and touchList; each walk sets index back to 0 before
	 * it starts.
	 */
	FileUtil.EventQueue drawCursor;
	FileUtil.EventQueue touchCursor;
	/**
	 * Layer lists in drawing order and in touch-test order. onTouchEvent stops at the first layer
	 * that contains the point, so the order decides which overlapping layer gets a touch.
	 */
	FileUtil.ArgList<PageRenderer.PageLayer> drawList;
	FileUtil.ArgList<PageRenderer.PageLayer> touchList;

	ViewFactory viewFactory;

	RelativeLayout topLayout;
	ScrollView scrollView;
	TextView infoText;

	/**
	 * Played on every ACTION_DOWN before any hit test.
	 */
	SoundPlayer tickSound;

	/**
	 * Full-screen layer made first. It carries the title label and acts as the factory for every
	 * button through createButton.
	 */
	PageRenderer.PageLayer backgroundLayer;

	/**
	 * Measures the display, publishes the size to the notifier, loads the tick sound and builds
	 * the background layer; buttons come later in buildMainMenu. An exception is printed and
	 * leaves the view partly set up.
	 */
	public TreeMemoView(Context context, AppContext ap)
	{
	    super(context);

		try {
			this.surfaceHolder = this.getHolder();
			// Registers this view for the surface callbacks that start and stop the render thread.
			this.surfaceHolder.addCallback(this);

			notifier = Notifier.getInstance();
			notifier.resources = context.getResources();

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display dis = wm.getDefaultDisplay();
			Point size = new Point();
			dis.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			notifier.screenWidth = screenWidth;
			notifier.screenHeight = screenHeight;

			// Set only after both screenWidth and screenHeight are stored on the notifier.
			notifier.sizeReady = true;

			this.context = ap;

			drawCursor = new FileUtil.EventQueue();
			touchCursor = new FileUtil.EventQueue();
			drawList = new FileUtil.ArgList<PageRenderer.PageLayer>();
			touchList = new FileUtil.ArgList<PageRenderer.PageLayer>();

			viewFactory = new ViewFactory(this.context);

			topLayout = this.context.findViewById(R.id.toplayout);
			scrollView = this.context.findViewById(R.id.scrollview);
			infoText = this.context.findViewById(R.id.tvinsv);
			tickSound = new SoundPlayer();
			tickSound.load(R.raw.tick, false, false);

			backgroundLayer = new PageRenderer.PageLayer(R.drawable.bg, screenWidth, screenHeight);
			backgroundLayer.attach(drawList, touchList);
			backgroundLayer.depth = 10;
			backgroundLayer.setOutline(4.0f, Color.WHITE);

			backgroundLayer.label = new FileUtil.StringBag("트리 구조 메모장");
			backgroundLayer.label.set(1, "(Tree structure notepad)");
			backgroundLayer.label.set(2, "ver1.16");
			// Positions the title block at 8% across and 15% down, for example 86 and 288 pixels
			// on a 1080 by 1920 screen.
			backgroundLayer.x = percentOf(screenWidth, 8);
			backgroundLayer.y = percentOf(screenHeight, 15);

			drawList.add(backgroundLayer);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Shows help for the <i>/<c> XML format. With withFirstTime true it also shows a button that
	 * writes 1 into dlaxm.dat, so the XML open button goes straight to the picker later. The
	 * dialog's second button closes it and opens the XML picker.
	 */
	void showManual(boolean withFirstTime) {

		try {

			InfoDialog oldDialog = dialog;
			if (oldDialog != null) {
				oldDialog.dismiss();
				dialog = null;
			}

			// Kept in the shared field so the close-for-good button and the picker handler can
			// dismiss this exact dialog.
			dialog = new InfoDialog(context);

			// Two slots: the optional close-for-good button, then the text. Without the button the
			// text takes slot 0 and slot 1 stays empty.
			View[] views = new View[2];
			int index = 0;

			if (withFirstTime) {
				Button closeBtn = viewFactory.createButton("이 메뉴얼 다시 보지 않기\n(Don't look at this manual again)");
				closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (TreeMemoView.this.dialog != null) {
								TreeMemoView.this.dialog.dismiss();
								TreeMemoView.this.dialog = null;
							}

							// Writes byte 1 at offset 0 of dlaxm.dat in storage. The XML open
							// button and showManual() read this same byte to decide whether the
							// format help has been accepted.
							String rv = FileUtil.writeByte((byte) 1, TreeMemoView.this.notifier.storagePath, "dlaxm.dat", 0);
							if (FileUtil.isSuccess(rv))
								TreeMemoView.this.notifier.showDialog("성공!\n이곳에서 메뉴얼이 다시 뜨지 않도록 처리했습니다.\n이 메뉴얼을 다시 보려면 첫 화면의 메뉴얼을 참조하십시오.\n(Success!\nThis is where the manual does not appear again.\nTo view this manual again, refer to the manual on the first screen.)");
							else TreeMemoView.this.notifier.showFailure(rv);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				views[0] = closeBtn;
				index = 1;
			}

			// The text fills whichever slot index points at: 1 after the button, 0 otherwise.
			views[index] = viewFactory.createTextView(
				"[ English explanation is at the bottom ]\n" +
						"\n" +
						"트리 구조로 된 XML 형식을 갖춘 파일을 선택하세요.\n" +
						"\n" +
						"* 트리로 읽어드릴 수 있는 XML 형식:\n" +
						"\n" +
						"항목과 하위 항목이 <i>, <c> 태그로 둘러싸여진 형식\n" +
						"\n" +
						"<i> 태그 : i는 item의 첫 글자로 항목을 나타냅니다.\n" +
						"<c> 태그 : c는 child의 첫 글자로 하위 항목을 나타냅니다.\n" +
						"\n" +
						"* 예시 트리 구조\n" +
						"\n" +
						"뿌리-- 대분류1\n" +
						"       |\n" +
						"       L 대분류2-- 중분류1-- 소분류1\n" +
						"       |            |\n" +
						"       |            L  중분류2\n" +
						"       |\n" +
						"       L 대분류3\n" +
						"\n" +
						"위와 같은 트리 구조를 XML 형식으로 표현하면 다음과 같습니다.\n" +
						"\n" +
						"<i>대분류1</i>\n" +
						"\n" +
						"<i>대분류2</i>\n" +
						"\t<c>\n" +
						"\t\t<i>중분류1</i>\n" +
						"\t\t\t<c>\n" +
						"\t\t\t\t<i>소분류1</i>\n" +
						"\t\t\t</c>\n" +
						"\t\t<i>중분류2</i>\n" +
						"\t</c>\n" +
						"\n" +
						"<i>대분류3</i>\n" +
						"\n" +
						"위처럼 트리 구조를 XML 형식으로 작성하고 텍스트 파일로 저장하면 이곳에서 해당 파일을 선택하여 트리로 읽어드린 후 작업을 수행할 수 있습니다.\n" +
						"항목은 <i> 태그로 감싸고 해당 항목에 하위 항목이 존재할 경우 다음 줄에 하위 항목 모두를 <c> 태그로 감싸면 되는 간단한 구조입니다.\n" +
						"\n" +
						"Choose a file with a tree structured XML format.\n" +
						"\n" +
						"* XML format that can be read as a tree:\n" +
						"\n" +
						"The format in which the item and sub-item are surrounded by <i> and <c> tags.\n" +
						"\n" +
						"<i> tag: i represents the item as the first letter of the item.\n" +
						"<c> tag: c represents child items with the first letter of child.\n" +
						"\n" +
						"* Example tree structure\n" +
						"\n" +
						"Root-- Major1\n" +
						"       |\n" +
						"       L Major2-- Medium1-- Small1\n" +
						"       |            |\n" +
						"       |            L  Medium2\n" +
						"       |\n" +
						"       L Major3\n" +
						"\n" +
						"If the above tree structure is expressed in XML format, it is as follows.\n" +
						"\n" +
						"<i>Major1</i>\n" +
						"\n" +
						"<i>Major2</i>\n" +
						"\t<c>\n" +
						"\t\t<i>Medium1</i>\n" +
						"\t\t\t<c>\n" +
						"\t\t\t\t<i>Small1</i>\n" +
						"\t\t\t</c>\n" +
						"\t\t<i>Medium2</i>\n" +
						"\t</c>\n" +
						"\n" +
						"<i>Major3</i>\n" +
						"\n" +
						"If you write the tree structure in XML format as above and save it as a text file, you can select the file from here and read it into the tree to perform the operation.\n" +
						"An item is wrapped with an <i> tag, and if there are sub-items in the item, all sub-items can be wrapped with <c> tags on the next line.");

			// Paired with the second label passed to show below, the XML file selection; the close
			// label needs no handler.
			dialog.secondButtonAction = new FileUtil.ActionHandler();
			dialog.secondButtonAction.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> al) {
					try {
						if (TreeMemoView.this.dialog != null) {
							TreeMemoView.this.dialog.dismiss();
							TreeMemoView.this.dialog = null;
						}

						// The picked file comes back through onFileAction with ACTION_OPEN_XML,
						// which passes it to loadTree as xmlFile.
						TreeMemoView.this.context.requestFilePick(TreeMemoView.this.ACTION_OPEN_XML, false);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// Shows the help with close and select-XML labels.
			dialog.show(false, 0, null, "닫기(close)", "XML파일선택(select xml)", null, views);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies every picked .tre entry into storage TRE/, numbering names that already exist, then
	 * lists the saved names and refreshes the open-root button. Entries that are null, have no
	 * stream, are not .tre or cannot be read are skipped. When nothing was saved, a failure asks
	 * for .tre files.
	 */
	void loadTreeFiles(FileUtil.FileEntry[] entries) {

		try {

			if (entries != null && entries.length > 0) {
				FileUtil.StringBag savedNames = null;
				for (int loop = 0; loop < entries.length; loop++) {
					FileUtil.FileEntry entry = entries[loop];
					if (entry != null && entry.stream != null && FileUtil.isMatch(FileUtil.getExtension(entries[loop].name), "tre")) {

						// readStreamBytes returns null when reading fails, and such an entry is
						// skipped.
						byte[] bytes = readStreamBytes(entries[loop].stream);
						if (bytes != null) {
							// A nameless entry gets noname_<timestamp>.tre before numbering, so it
							// can still be stored.
							if (FileUtil.isEmpty(entries[loop].name))
								entries[loop].name = "noname_" + FileUtil.getTimestamp() + ".tre";

							// Keeps the name when it is free in TRE/, else returns the first free
							// name(2).tre, name(3).tre and so on.
							String fn = makeNumberedName(notifier.storagePath + "TRE/", entries[loop].name);
							if (FileUtil.isEmpty(fn))
								fn = "noname_" + FileUtil.getTimestamp() + ".tre";

							// A name is collected only when the write succeeds, so the count below
							// is the number of files actually stored.
							if (FileUtil.isSuccess(FileUtil.writeFile(true, bytes, notifier.storagePath + "TRE/", fn, 0L))) {
								// savedNames is created only on the first successful save, so null here
								// means no file was stored.
								if (savedNames == null) savedNames = new FileUtil.StringBag();
								if (savedNames != null) savedNames.add(fn);
							}
						}
					}
				}

				if (savedNames != null) {
					int succCnt = savedNames.size();
					if (succCnt > 0) {
						// TRE/ now has files, so the open-root button is created if missing; false
						// suppresses the no-root toast.
						refreshRootButton(false);
						String succ = savedNames.toText();

						notifier.showDialog("성공: 복원했습니다(Success: restored)\ncount: " + succCnt + "개\n\n" + succ);

						// Closes whatever dialog the shared field holds, such as one that led to
						// this import.
						InfoDialog oldDialog = dialog;
						if (oldDialog != null) {
							oldDialog.dismiss();
							dialog = null;
						}
						return;
					}
				}
			}

			// Reached when no entries were given or none could be stored.
			notifier.showFailure(".tre 파일을 선택해 주세요\n(Please select .tre files)");

		} catch (Exception e) {
			String message = e.getMessage();
			e.printStackTrace();
			notifier.showDialog(message);
		}
	}

	/**
	 * Null-tolerant read of a handler argument. It returns null for a missing list, or when get
	 * throws for a bad position, so handlers can cast the result and check it for null.
	 */
	Object getItemAt(FileUtil.ArgList<Object> al, int pos) {
		if (al == null) return null;
		try {
			return al.get(pos);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks the activity's animator to refresh. It does nothing until an animator exists.
	 */
	void refreshAd() {

		try {

			if (context.memoAnimator == null) return;
			context.memoAnimator.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Skips one or two leading replacement characters and drops NUL characters.
	String cleanDecodedText(String s) {
		if (s == null) return s;
		int length = s.length();
		int start = 1;
		if (length < 1) return s;
		if (s.charAt(0) == '\ufffd') {
			if (length > 1 && s.charAt(1) == '\ufffd') start = 2;
		} else {
			start = 0;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < length; i++) {
			char ch = s.charAt(i);
			if (ch != '\0') builder.append(ch);
		}
		return builder.toString();
	}

	// Splits a line into its first word and the rest up to the line break;
	// returns only the parts that have text, or null when none has.
	String[] splitFirstWord(String s) throws Exception {
		if (s == null) return null;
		int length = s.length();
		if (length < 1) return null;
		String[] parts = new String[2];
		StringBuilder builder = new StringBuilder();
		int i;
		// Skips leading whitespace. For "  hash1 lib.dll" the word loop collects "hash1" and the
		// rest loop returns "lib.dll".
		for (i = 0; i < length && FileUtil.isWhitespace(s.charAt(i)); i++) {}
		for (; i < length; i++) {
			char ch = s.charAt(i);
			if (FileUtil.isWhitespace(ch)) {
				int len = builder.length();
				if (len > 0) {
					parts[0] = builder.toString();
					builder.delete(0, len);
					// Steps past the one whitespace that ended the word; any further spaces stay
					// at the front of the rest.
					i++;
					break;
				}
			} else {
				builder.append(ch);
			}
		}
		// Collects the rest up to the first CR or LF.
		for (; i < length; i++) {
			char ch = s.charAt(i);
			if (isLineBreak(ch)) break;
			builder.append(ch);
		}
		int len = builder.length();
		if (len > 0) {
			parts[1] = builder.toString();
			builder.delete(0, len);
		}
		// Counts the parts that have text. Two returns both, one returns a one-element array and
		// none returns null, so callers tell a lone word by length 1.
		int count = FileUtil.hasText(parts[0]) ? 1 : 0;
		if (FileUtil.hasText(parts[1])) count++;
		if (count == 2) return parts;
		if (count == 1) {
			if (FileUtil.hasText(parts[0])) return new String[]{parts[0]};
			if (FileUtil.hasText(parts[1])) return new String[]{parts[1]};
		}
		return null;
	}

	/**
	 * True when s has text and matches at least one candidate with text by FileUtil.isMatch. Empty
	 * s, empty candidates or an exception give false.
	 */
	boolean matchesAny(String s, String[] candidates) {
		try {
			if (FileUtil.isEmpty(s)) return false;
			if (isEmpty(candidates)) return false;
			for (int i = 0; i < candidates.length; i++) {
				if (FileUtil.hasText(candidates[i]) && FileUtil.isMatch(s, candidates[i])) return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Always returns null so a caller can clear its field in one step: dlg = dismissPopup(dlg).
	 */
	InfoDialog dismissPopup(InfoDialog dlg) {
		if (dlg != null) {
			try {
				dlg.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}


// ---- file-pick dispatch ----
    InfoDialog adDialog;
    /**
     * Caption dialog shown while showAnalysisReport works. reset dismisses it and returns null,
     * and that null is stored back here.
     */
    TextMessage progress;
    
    /**
     * Reads the picked file as text and splits each line into a first word and a rest. Lines whose
     * rest has an extension that FileUtil.isMatch pairs with DLL or EXE are listed; lines with no
     * word or only one are noted in a log section. The report is shown in a dialog with a button
     * that saves it.
     */
    void showAnalysisReport(final FileUtil.FileEntry data) {
    	try {
    		if (this.progress != null)
    			this.progress.reset();
        	this.progress = new TextMessage("wait. working...", false);
    		
    		// The work runs as a UiTask listener, and args slot 0 carries the file entry into it.
    		FileUtil.UiTask task = new FileUtil.UiTask();
    		
    		task.handler.args = new FileUtil.ArgList<Object>();
    		task.handler.args.put(0, data);
											
			task.handler.listener = new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						// Same entry that slot 0 received above.
						FileUtil.FileEntry data = (FileUtil.FileEntry) getItemAt(args, 0);
						byte[] bytes = readStreamBytes(data.stream);
						
						String txt = FileUtil.bytesToString(bytes);
						// Removes the leading replacement characters and the NUL characters before
						// the text is split into lines.
						txt = TreeMemoView.this.cleanDecodedText(txt);

						// Each line is numbered by its position, and that number appears in both
						// the log and the match list.
						String[] lines = FileUtil.splitLines(txt);
						String[] tags = new String[]{ "DLL", "EXE" };
						StringBuilder res = new StringBuilder();
						StringBuilder matched = new StringBuilder();

						for (int i = 0; i < lines.length; i++) {
							String line = lines[i];
							if (line == null) continue;
							
							String[] parts = TreeMemoView.this.splitFirstWord(line);
							if (TreeMemoView.this.isEmpty(parts))
								res.append("\n" + i + ": no items");
							else if (parts.length == 2) {
								// The extension of the rest is tested against the tags. For
								// "abc123 LIB.DLL" the tag is DLL and the line is listed as "i:
								// LIB.DLL abc123".
								String tag = FileUtil.getExtension(parts[1]);
								if (TreeMemoView.this.matchesAny(tag, tags))
									matched.append("\n" + i + ": " + parts[1] + " " + parts[0]);
							} else
								res.append("\n" + i + ": unknown form : " + parts[0]);
						}
						
						StringBuilder sb = new StringBuilder();
						sb.append(data.name + "\n");
						// The log section is added only when at least one line had no word or only
						// one.
						if (res.length() > 0)
							sb.append("\n* log" + res.toString() + "\n\n");
						sb.append(matched.toString());
						
						InfoDialog dialog = new InfoDialog(TreeMemoView.this.context);
						
						// The report text becomes args slot 0 of the builder's handler, which the
						// save handler reads back.
						FileUtil.DialogBuilder b = new FileUtil.DialogBuilder(sb.toString(), "\u2193 \uc800 \uc7a5", TreeMemoView.this.context);
						b.handler.listener = new FileUtil.ActionListener() {

							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> args) {
								try {
									byte[] bytes = FileUtil.stringToBytes((String) getItemAt(args, 0));
									// A timestamped .txt name in hash/ keeps earlier reports.
									String destName = FileUtil.getTimestamp() + ".txt";
									String result = FileUtil.writeFile(true, bytes, TreeMemoView.this.notifier.storagePath + "hash/", destName, 0L);
									if (FileUtil.isSuccess(result))
										TreeMemoView.this.notifier.showDialog("\uc800\uc7a5 \uc131\uacf5!\n\n" + destName);
									else
										TreeMemoView.this.notifier.showFailure(result);
								} catch (Exception ex) {
									TreeMemoView.this.reportError(ex);
								}
							}
							
						};

						// The report appears under the save button as a separate text view.
						dialog.show(true, 0, null, "[ \ub2eb \uae30 ]", null, null, new View[]{ b.view, TreeMemoView.this.viewFactory.createTextView(true, sb.toString()), null });
					} catch (Exception ex) {
						TreeMemoView.this.reportError(ex);
					} finally {
						// Runs on success and failure alike, so the caption dialog is closed
						// either way.
						if (TreeMemoView.this.progress != null)
							TreeMemoView.this.progress = TreeMemoView.this.progress.reset();
					}
				}
			};
										
			task.run();
    	} catch (Exception e) {
    		reportError(e);
    	}
	}
	
	/**
	 * Copies the named files under rootPath into the document tree at uri through the shared
	 * exporter. A no-button wait dialog shows progress, and the exporter's result text is shown
	 * afterwards in a selectable dialog.
	 */
	public void copyToExternalStorage(Uri uri, String rootPath, String[] names) {
    	try {
    		// An earlier wait dialog is closed so only one stays in the field.
    		if (this.wait != null)
    			this.wait.dismiss();
        	this.wait = new InfoDialog(this.context);
        	View label = this.viewFactory.createTextView("\ud30c\uc77c\uc744 \uc678\ubd80 \uc800\uc7a5\uc18c\ub85c \ubcf5\uc0ac \uc911...");
        	// Empty view that the TextUpdater below fills with progress while the copy runs.
        	TextView msg = this.viewFactory.createTextView("");
        	// The wait dialog has no buttons; only the finally block below closes it.
        	this.wait.show(false, 0, null, null, null, null, new View[]{ label, msg });
        	
    		FileUtil.UiTask task = new FileUtil.UiTask();
    		
    		task.handler.args = new FileUtil.ArgList<Object>();
    		// Slots 0 to 3 carry the uri, root path, names and progress view into the task.
    		task.handler.args.put(0, uri);
    		task.handler.args.put(1, rootPath);
    		task.handler.args.put(2, names);
    		task.handler.args.put(3, msg);
    		
			task.handler.listener = new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						Uri uri = (Uri) getItemAt(args, 0);
						String rootPath = (String) getItemAt(args, 1);
						String[] names = (String[]) getItemAt(args, 2);
						TextView msg = (TextView) getItemAt(args, 3);
						
						TextUpdater updater = new TextUpdater(msg, null);
						// The exporter is created once and kept on the shared notifier for later
						// copies.
						if (TreeMemoView.this.notifier.exporter == null)
				        	TreeMemoView.this.notifier.exporter = new FileExporter(TreeMemoView.this.context);
						// Returns the text the result dialog shows.
						String result = TreeMemoView.this.notifier.exporter.copyFilesToTree(rootPath, names, uri, updater);
						InfoDialog dialog = new InfoDialog(TreeMemoView.this.context);
						TextView tv = TreeMemoView.this.viewFactory.createTextView(result);
						tv.setTextIsSelectable(true);
						// Selectable text lets the user copy the result.
						dialog.show(true, 0, "\ubcf5\uc0ac \uc644\ub8cc", "( \ub2eb \uae30 )", null, null, new View[]{ tv });
					} catch (Exception ex) {
						TreeMemoView.this.reportError(ex);
					} finally {
						// Runs whether the copy succeeded or threw.
						if (TreeMemoView.this.wait != null) {
							TreeMemoView.this.wait.dismiss();
				    		TreeMemoView.this.wait = null;
						}
					}
				}
			};
										
			task.run();
    	} catch (Exception e) {
    		reportError(e);
    	}
	}

    /**
     * Routes a picker result by request code: XML and HTML go to loadTree, a file list to
     * loadTreeFiles, a .tre to the delayed ad-then-open chain, and ACTION_ANALYZE to
     * showAnalysisReport. Only ACTION_LIST_FILES uses more than the first entry, and an unknown
     * code does nothing.
     */
    public void onFileAction(int code, FileUtil.FileEntry[] data) {
    	try {
			// Three checks give the same failure for a null array, an empty array and a null first
			// entry, so the branches below can dereference data[0].
			if (data == null)
				this.notifier.showFailure("\uc694\uccad\ud55c \ud30c\uc77c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(No file information requested)");
			else if (data.length < 1)
				this.notifier.showFailure("\uc694\uccad\ud55c \ud30c\uc77c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(No file information requested)");
			else if (data[0] == null)
				this.notifier.showFailure("\uc694\uccad\ud55c \ud30c\uc77c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(No file information requested)");
			else if (this.ACTION_OPEN_XML == code)
    			loadTree(null, null, data[0], null, false);
    		else if (this.ACTION_OPEN_HTML == code) {
				// HTML is judged by the mime type. Anything else gets a caution dialog whose
				// button opens the file anyway.
				if (FileUtil.hasExtension(data[0].mimeType, "htm") || FileUtil.hasExtension(data[0].mimeType, "html"))
					loadTree(null, null, null, data[0], false);
				else {
		        	// Caution dialog: slot 0 explains, slot 1 is the open-anyway button.
		        	InfoDialog dialog = new InfoDialog(this.context);
		        	View[] views = new View[2];
		        	views[0] = this.viewFactory.createTextView("\uc120\ud0dd \ud30c\uc77c: " + data[0].name + "\n\ud0c0\uc785: " + data[0].mimeType + "\nHTML \ud615\uc2dd\uc758 \ud30c\uc77c\ub9cc \uc120\ud0dd \uac00\ub2a5\ud569\ub2c8\ub2e4.\n(Only HTML format file can be selected)\n\nHTML \ud30c\uc77c\uc744 \uc120\ud0dd\ud55c \uac83\uc774 \ud655\uc2e4\ud558\ub2e4\uba74 \uc774 \uba54\uc2dc\uc9c0\ub97c \ubb34\uc2dc\ud558\uace0 \uc544\ub798 \"\uc120\ud0dd \ud30c\uc77c \uc5f4\uae30 \ubc84\ud2bc\"\uc744 \ub20c\ub7ec\uc11c \uacc4\uc18d \uc9c4\ud589\ud569\ub2c8\ub2e4.");
		        	// DialogBuilder puts the dialog in args slot 0 and the entry is added at slot
		        	// 1, so the handler can close the caution and then open the file.
		        	FileUtil.DialogBuilder b = new FileUtil.DialogBuilder(dialog, "\uc120\ud0dd \ud30c\uc77c \uc5f4\uae30\n(Open selected file)", this.context);
		        	b.handler.args.put(1, data[0]);
		        	b.handler.listener = new FileUtil.ActionListener() {

								@Override
								public void onTouchEvent(FileUtil.ArgList<Object> args) {
									try {
										InfoDialog dialog = (InfoDialog) getItemAt(args, 0);
										FileUtil.FileEntry entry = (FileUtil.FileEntry) getItemAt(args, 1);
										dismissPopup(dialog);
										loadTree(null, null, null, entry, false);
									} catch (Exception e) {
										reportError(e);
									}
								}
        					};
		        	views[1] = b.view;
		        	dialog.show(true, 0, "\uc8fc\uc758(Caution)", "\ub2eb\uae30(close)", null, null, views);
				}
    		} else if (this.ACTION_LIST_FILES == code)
    			loadTreeFiles(data);
    		else if (this.ACTION_OPEN_TRE == code) {
				// checkAdAvailable shows its own offline alert and returns false, so this branch
				// then stops without opening the file.
				if (FileUtil.hasExtension(data[0].mimeType, "tre")) {
					if (this.checkAdAvailable()) {
						// Closes any earlier notice so only one stays referenced in adDialog.
						if (this.adDialog != null)
							this.adDialog.dismiss();
						// adDialog is the wait dialog shown before a TRE file opens or the root
						// list loads. Its showAction starts the delayed chain, and the chain's
						// last step dismisses it.
						this.adDialog = new InfoDialog(this.context);
						
						View[] views = new View[]{ this.viewFactory.createTextView("TRE \ud30c\uc77c\uc744 \uc77d\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624...\n(Reading a file. Please wait...)\n") };
						
						this.adDialog.showAction = new FileUtil.ActionHandler();
						this.adDialog.showAction.args = new FileUtil.ArgList<Object>();
						// The picked entry rides in slot 0 through both delayed steps.
						this.adDialog.showAction.args.put(0, data[0]);
											
						// two delayed steps: start the animator, then close the dialog and load the file
						this.adDialog.showAction.listener = new FileUtil.ActionListener() {

							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> args) {
								try {
									FileUtil.FileEntry d = (FileUtil.FileEntry) args.get(0);

									// First delayed step: after timeoutMillis it starts the
									// animator if none exists, schedules the open and refreshes
									// the ad.
									FileUtil.DelayedTask ad = new FileUtil.DelayedTask();
									ad.args = new FileUtil.ArgList<Object>();
									ad.args.put(0, d);

									ad.callback = new FileUtil.ClickCallback() {

										@Override
										public void onClick(FileUtil.ArgList<Object> args) {
											try {
												FileUtil.FileEntry data = (FileUtil.FileEntry) getItemAt(args, 0);

												// Started only when neither checkAdAvailable nor an
												// earlier step has made one.
												if (TreeMemoView.this.context.memoAnimator == null)
									    			TreeMemoView.this.context.startMemoAnimator();
												
												FileUtil.DelayedTask ad = new FileUtil.DelayedTask();
												ad.args = new FileUtil.ArgList<Object>();
												ad.args.put(0, data);

												ad.callback = new FileUtil.ClickCallback() {

													@Override
													public void onClick(FileUtil.ArgList<Object> args) {
														try {
															// The wait dialog is closed just before the file
															// loads.
															if (TreeMemoView.this.adDialog != null) {
																TreeMemoView.this.adDialog.dismiss();
																TreeMemoView.this.adDialog = null;
															}
															FileUtil.FileEntry data = (FileUtil.FileEntry) getItemAt(args, 0);
															// loadTreeFile passes the entry as externalTre with
															// copied true, so loadTree stores it under EXTRE/
															// and records it the first time.
															loadTreeFile(data);
        												} catch (Exception e) {
        													e.printStackTrace();
        												}
													}

												};

												ad.run(2000L);
						    					
						    					TreeMemoView.this.refreshAd();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									};

									// The first wait, measured from when the dialog appears.
									ad.run(timeoutMillis);
        						} catch (Exception e) {
									e.printStackTrace();
        						}
							}
        					
        				};
    				    		  		
						// The listener above is the dialog's showAction, so it runs once the
						// dialog has appeared. From then, the file loads after timeoutMillis
						// plus another 2000 ms, about 4000 ms with the default of 2000.
						this.adDialog.show(false, 0, "\uc7a0\uc2dc \ud6c4 \uad11\uace0(AD after a while)", null, null, null, views);
					}
				} else
					this.notifier.showToast("\uc2e4\ud328: .TRE \ud30c\uc77c\ub9cc \uc5f4 \uc218 \uc788\uc2b5\ub2c8\ub2e4\n(Failed: Only .TRE files can be opened)");
    		} else if (this.ACTION_ANALYZE == code)
    			showAnalysisReport(data[0]);
		} catch (Exception e) {
			// Any failure in routing is shown as a failure message.
			this.reportError(e);
		}
	}

	/**
	 * Shows the exception's message as a failure, or generic code 9999 when it has none, and
	 * prints the stack trace. A null exception does nothing.
	 */
	void reportError(Exception e) {
		try {
			if (e != null) {
				String msg = e.getMessage();
				if (msg != null)
					notifier.showFailure(msg);
				else
					notifier.showUnknownError(9999);
				e.printStackTrace();
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Returns the names of plain files directly in path, or null when path is blank, is not a
	 * directory, cannot be listed or holds no files. Files are counted first so the array has no
	 * empty slots: 3 files and 2 subfolders give 3 names.
	 */
	String[] listFileNames(String path) {
		if (FileUtil.isBlank(path)) return null;
		
		try {
			File root = new File(path);
			// A missing folder returns null just like an empty one.
			if (!root.isDirectory()) return null;
			File[] files = root.listFiles();
			if (files == null) return null;
			
			int ct = 0;
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f != null)
					if (f.isFile())
						ct++;
			}
			if (ct < 1) return null;

			String[] names = new String[ct];
			int k = 0;

			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f != null)
					if (f.isFile()) {
						names[k] = files[i].getName();
						k++;
					}
			}

			return names;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


// ---- main screen build ----
	String basePath;

	PageRenderer.PageLayer htmlButton;

	/**
	 * Whiteboard text size. It is read from blfs.dat, replaced by 2% of the screen height in
	 * loadTree when it is 0, and saved as an int when the whiteboard slider moves.
	 */
	float boardFontSize;

	/**
	 * Lists the files stored in HTML/, each opening a delete flow. Above them are a button that
	 * picks an external HTML file to import and, outside trial mode, a button that picks a file
	 * for showAnalysisReport. After a confirmed delete the list closes and this method builds it
	 * again.
	 */
	void showHtmlFileDialog()
	{
		try
		{
			String[] fileList = listFileNames( notifier.storagePath + "HTML/");

			int sn;

			if(fileList != null)
				sn = fileList.length;
			else
				sn = 0;

			InfoDialog infoDialog = new InfoDialog(context);

			// sn file rows plus the import button and the optional analysis button; in trial mode
			// the last slot stays empty.
			View[] viewList = new View[sn + 2];

			int index = 0;

			if(context.isTrialMode == false)
			{
				// The handler is replaced right after build, so the null first argument is never
				// read; the picked file returns through onFileAction as ACTION_ANALYZE.
				FileUtil.DialogBuilder builder = new FileUtil.DialogBuilder(null, "Hash 파일 파싱", context);
				builder.build();
				builder.handler = new FileUtil.ActionHandler();
				builder.handler.listener = new FileUtil.ActionListener() {
					@Override
					public void onTouchEvent(FileUtil.ArgList<Object> param0)
					{
						try
						{
							// The file returns through onFileAction with ACTION_ANALYZE.
							context.requestFilePick(ACTION_ANALYZE,false);
						}
						catch(Exception f)
						{
							reportError(f);
						}
					}
				};
				viewList[index] = builder.view;
				index++;
			}

			FileUtil.DialogBuilder builder = new FileUtil.DialogBuilder(context, "외부 트리 구조 HTML 파일 열기\n(Open an external tree structure HTML file)");
			builder.build();
			builder.handler = new FileUtil.ActionHandler();
			builder.handler.args = new FileUtil.ArgList<>();
			// The list dialog goes into slot 0 so the handler can close it before the picker
			// opens.
			builder.handler.args.put(0, infoDialog);
	
			builder.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> param0)
				{
					try
					{
						InfoDialog listDialog = (InfoDialog)param0.get(0);

						if(listDialog != null)
						{
							// Closes the list so it is not left behind the picker.
							listDialog.dismiss();
						}
	
						// The HTML file returns through onFileAction, which checks its mime type.
						context.requestFilePick(ACTION_OPEN_HTML,false);
					}
					catch(Exception f)
					{
						f.printStackTrace();
					}
				}
			};

			viewList[index] = builder.view;
			index++;
			
			// one entry per stored HTML file; tapping it offers deletion
			for(int n=0;n < sn;n++, index++)
			{
				String fileName = fileList[n];

				builder = new FileUtil.DialogBuilder( context, fileName);
				builder.build();
				builder.handler = new FileUtil.ActionHandler();
				builder.handler.args = new FileUtil.ArgList<>();
				builder.handler.args.put(0, fileName);			
				builder.handler.args.put(1, infoDialog);

				builder.handler.listener = new FileUtil.ActionListener() {
					@Override
					public void onTouchEvent(FileUtil.ArgList<Object> param0)
					{
						try
						{
							String	fileName = (String)param0.get(0);
							InfoDialog listDialog = (InfoDialog)param0.get(1);

							// First dialog: shows the chosen name and offers delete or close.
							InfoDialog a = new InfoDialog( context);

							View[] localViewList = new View[] {viewFactory.createTextView("* 선택된 파일(selected file):\n\n" + fileName)};

							// The delete label is the first button, so this handler opens the
							// final confirmation.
							a.firstButtonAction = new FileUtil.ActionHandler();
							a.firstButtonAction.args = new FileUtil.ArgList<>();
							a.firstButtonAction.args.put(0, fileName);			
							a.firstButtonAction.args.put(1, listDialog);			
						
							a.firstButtonAction.listener = new FileUtil.ActionListener() {
								@Override
								public void onTouchEvent(FileUtil.ArgList<Object> param1)
								{
									try
									{
										String fileName1 = (String)param1.get(0);
										// Slot 1 of this step holds the list dialog, passed on so
										// it can be closed after a delete.
										InfoDialog dialog = (InfoDialog)param1.get(1);

										InfoDialog b = new InfoDialog(context);

										View[] localViewList1 = new View[] {
											viewFactory.createTextView("* 삭제 대상 파일\n(Delete Destination File):\n\n" + fileName1 + "\n"),
											viewFactory.createCheckBox("삭제 결정(Confirm)")
											};
										b.secondButtonAction = new FileUtil.ActionHandler();
										// Slot 0 gets the confirm CheckBox (set last); the handler below
										// reads it there and treats a null as a failed delete.
										b.secondButtonAction.args = new FileUtil.ArgList<>();
										b.secondButtonAction.args.put(1, fileName1);
										b.secondButtonAction.args.put(2, dialog);
										b.secondButtonAction.args.put(0, localViewList1[1]);

										b.secondButtonAction.listener = new FileUtil.ActionListener() {
											@Override
											public void onTouchEvent(FileUtil.ArgList<Object> param2)
											{
												try
												{
													CheckBox cb = (CheckBox)param2.get(0);

													if(cb != null)
													{
														// Nothing is deleted unless the Confirm box is
														// ticked; an unticked box only explains how to
														// proceed.
														if(cb.isChecked())
														{
															String fileName2 = (String)param2.get(1);

															String path = notifier.storagePath + "HTML/";

															// The path is rebuilt from storage HTML/ and the
															// name, the same folder listFileNames read.
															boolean success = FileUtil.deleteFile(path +fileName2);
											
															if(success)
															{
																InfoDialog listDialog = (InfoDialog)param2.get(2);
																if(listDialog != null)
																	listDialog.dismiss();

																notifier.showToast("성공: 삭제\n(Success: deleted)");

																// Reopens the list so the deleted file's row is
																// gone.
																showHtmlFileDialog();
															}
															else
															{
																// A failed delete and a missing check box both
																// report code 5239.
																notifier.showUnknownError(5239,"삭제 실패");
															}
														}
														else
														{
															notifier.showDialog("삭제 취소(Undelete)\n\n삭제하시려면 삭제 결정 체크 박스에 체크 후 삭제를 진행해 주십시오.\n(If you want to delete it, please check the delete decision check box and proceed with the delete.)");
														}
													}
													else
													{
														notifier.showUnknownError(5239,"삭제 실패");
													}
												}
												catch(Exception g)
												{
													g.printStackTrace();
												}
											}
										};
										
										b.show(false,0,"최종 확인(Final Confirmation)","취소(cancel)","삭제(delete)",null,localViewList1);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}	
								}
							};

							a.show(false,0,null,"삭제(delete)",null,"닫기(close)",localViewList);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}	
					}
				};

				viewList[index] = builder.view;
			}

			// One close button; every action lives in the builder rows.
			infoDialog.show(false,0,null,"닫기(close)",null,null, viewList);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the network is available, creating and preparing the animator on first
	 * need. When offline it shows an alert and returns false; if anything throws it returns true.
	 */
	boolean checkAdAvailable()
	{
		try
		{
			boolean ok;

			// Uses the notifier's context for the network check.
			if(FileUtil.isNetworkAvailable(notifier.context) == true)
			{
				ok = true;

				if(context.memoAnimator == null)
				{
					// Created on the first online check and reused afterwards.
					context.memoAnimator = new MemoAnimator(context, context.mainLayout, context.isTrialMode == false);
					context.memoAnimator.prepare();
					context.memoAnimator.setOffset(0);
				}
			}
			else
			{
				// The alert tells the user to connect and retry; the caller then aborts.
				new AlertDialogHelper( notifier.context).showAlertDialog(true,"광고 송출 실패(fail ad)","인터넷 연결 끊김, 와이파이(Wifi) 또는 인터넷 연결 후 다시 시도해 주세요\n(Disconnected internet, connect to Wifi or internet and try again)","확인(confirm)");
				ok = false;
			}

			return(ok);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return(true);
	}
	

	PageRenderer.PageLayer manualButton;

	PageRenderer.PageLayer externalOpenButton;

	/**
	 * Opens a picked external .tre entry, marking it as one to copy into EXTRE/.
	 */
	void loadTreeFile(FileUtil.FileEntry entry)
	{
		try
		{
			loadTree(null ,entry, null,null, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the start screen: add-root, open-root (through refreshRootButton), manual, XML open,
	 * external TRE open, external list and HTML buttons, most placed relative to another. It then
	 * reads the saved font sizes, marks the first run, re-sorts the layer lists and creates the
	 * RenderThread, which must exist before surfaceCreated can start it.
	 */
	public void buildMainMenu()
	{
		try
		{
			// 40% wide and 10% tall, at 50% across and 65% down; on 1080 by 1920 that is 432 by
			// 192 pixels at 540, 1248.
			addRootButton = backgroundLayer.createButton(	R.drawable.btn_addroot,percentOf(screenWidth,40), percentOf(screenHeight,10),2);
			addRootButton.setPosition(percentOf(screenWidth,50), percentOf(screenHeight,65));

			// White 4-pixel outline, like the other start buttons.
			addRootButton.setOutline(4,Color.WHITE);

			// Two-line label: Korean first, English in slot 1.
			addRootButton.label = new FileUtil.StringBag("뿌리 추가");
			addRootButton.label.set(1,"(Add Root)");
			addRootButton.updateLabel();

			addRootButton.setOnClickListener(new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> arg) {
					try
					{
						// Returns the button to frame 0 once it has been touched.
						addRootButton.view.setState(0);

						showCreateRootDialog();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				});

			// Set before the buttons whose handlers build paths from it; refreshRootButton sets
			// the same value.
			basePath = notifier.storagePath + "TRE/";
			
			refreshRootButton(false);
			
			// The manual button copies add-root's size, and the next buttons copy the manual's, so
			// all start buttons match.
			manualButton = backgroundLayer.createButton(	R.drawable.manual,addRootButton.getLayerWidth(), addRootButton.getLayerHeight(),2);
			// Places the manual button left of add-root.
			addRootButton.placeLeftOf(	manualButton);
			manualButton.setOutline(4,Color.WHITE);
			manualButton.label = new FileUtil.StringBag("메뉴얼(Manual)");
			
			// Moves the button up by its label's height.
			manualButton.top -= manualButton.getLabelHeight();

			manualButton.setOnClickListener(new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						if(( manualButton != null) && (manualButton.view != null))
							manualButton.view.setState(0);

						showManual();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				});
			
			xmlOpenButton = backgroundLayer.createButton(	R.drawable.btn_folder_red,manualButton.getLayerWidth(), manualButton.getLayerHeight(),2);
			// Stacks the XML button above the manual button.
			manualButton.placeAbove(xmlOpenButton);
			xmlOpenButton.setOutline(3.5f,Color.WHITE);
			xmlOpenButton.label = new FileUtil.StringBag("XML열기");
			// Compact label layout for the one-line caption.
			xmlOpenButton.updateLabelCompact();
			
  
			xmlOpenButton.setOnClickListener(new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						xmlOpenButton.view.setState(0);

						// the manual must have been accepted (flag file holds 1) before XML can be opened
						if(FileUtil.exists(notifier.storagePath + "dlaxm.dat")
							&& FileUtil.readByte(notifier.storagePath + "dlaxm.dat",0) == 1)
							context.requestFilePick( ACTION_OPEN_XML,false);
						else
							showManual(true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					}
				});

			externalOpenButton = backgroundLayer.createButton(	R.drawable.btn_folder,manualButton.getLayerWidth(),manualButton.getLayerHeight(),2);
			// Stacks the external-open button below the manual button.
			manualButton.placeBelow(	externalOpenButton);
			externalOpenButton.setOutline(3.5f,Color.WHITE);
			externalOpenButton.label = new FileUtil.StringBag("외부 TRE열기");
			
			externalOpenButton.top -= externalOpenButton.getLabelHeight();

			externalOpenButton.setOnClickListener(new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						externalOpenButton.view.setState(0);

						// The picked file returns through onFileAction with ACTION_OPEN_TRE.
						context.requestFilePick(ACTION_OPEN_TRE,false);
					}
					catch(Exception e)
					{
						reportError(e);
					}
					}
				});
			
			
			// Adds the external list button only when extres.dat records at least one file.
			refreshExternalListButton();
		
			// Half as wide as the manual button, at 3% across and 65% down.
			htmlButton = backgroundLayer.createIconButton(R.drawable.btn_html,manualButton.getLayerWidth() / 2,manualButton.getLayerHeight());
			htmlButton.setPosition(percentOf(screenWidth,3),percentOf(screenHeight,65));
			
			htmlButton.setOnClickListener(new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try
					{
						// Builds a fresh list of stored HTML files on each press.
						showHtmlFileDialog();						
					}
					catch(Exception e)
					{
						reportError(e);
					}
					}
				});
			
			
			// A stored negative size is clamped to 0, which loadTree then replaces with the
			// default.
			if(FileUtil.exists(notifier.storagePath + "tlfs.dat"))
			{
				// Float at offset 0 of tlfs.dat.
				listFontSize = FileUtil.readFloat(notifier.storagePath + "tlfs.dat",0);

				if(listFontSize < 0)
					listFontSize = 0;
			}

			if(FileUtil.exists(notifier.storagePath + "blfs.dat"))
			{
				boardFontSize = FileUtil.readFloat(notifier.storagePath + "blfs.dat",0);

				if(boardFontSize < 0)
					boardFontSize = 0;
			}

			// Creates the first-run marker only when it is missing.
			if(FileUtil.exists(notifier.storagePath + "firstrun.dat") == false)
			{
				FileUtil.writeByte( (byte)1, notifier.storagePath, "firstrun.dat",0);
			}
			
			// The layers are pruned before the render thread is created, which is the last step of
			// the build.
			pruneDrawLayers();
			// The touch list is re-sorted the same way as the draw list.
			pruneTouchLayers();
			
			// Created but not started; surfaceCreated starts it once the surface exists.
			renderThread = new RenderThread(surfaceHolder);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	// read the data from inputstream, return the bytes array. if any exception happens in parsing , return null

	byte[] readStreamBytes(InputStream stream)
	{
		if(stream != null)
		{
			try
			{
				ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

				// Reads in 1 KB chunks until read returns -1. A 2,500-byte stream takes at least
				// three reads, for example 1024, 1024 and 452 bytes.
				byte[] buffer = new byte[1024];

				while(true)
				{
					// read may return fewer bytes than the buffer holds; only n bytes are copied.
					int n = stream.read(buffer);

					if(n > -1)
					{
						byteOutStream.write(buffer,0,n);
					}
					else
						break;
				}

				byteOutStream.flush();
				byte[] data = byteOutStream.toByteArray();

				return(data);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return(null);
	}

// ---- contact and backup/restore ----
	void showContactDialog() {
		try {
			// Shows the contact e-mail as a linked text and a button that copies the same address
			// to the clipboard.
			InfoDialog dialog = new InfoDialog(context);
			View[] views = new View[2];
			views[0] = viewFactory.createTextView("문의사항 및 버그 제보 이메일 주소\ne-mail:\ncontact@mail.example", Linkify.EMAIL_ADDRESSES);
			FileUtil.DialogBuilder copyButton = new FileUtil.DialogBuilder(null, "↑ 이메일 주소 복사(copy)", context);
			copyButton.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						// Same address as the text above.
						new ClipboardHelper(context).copyToClipboard("contact@mail.example");
						notifier.showToast("복사 성공: contact@mail.example");
					} catch (Exception e) {
						reportError(e);
					}
				}
			};
			views[1] = copyButton.view;
			dialog.show(false, 0, null, "닫기(close)", null, null, views);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the contact dialog; errors are only printed.
	 */
	public void showContactInfo() {
		try {
			showContactDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a small UTF-8 HTML page of store download links into storage, only when the file is
	 * missing, and returns its name. startBackup zips it together with the backup data.
	 */
	String writeDownloadLinkHtml(String fileName) throws Exception {
		if (FileUtil.notExists(notifier.storagePath + fileName)) {
			byte[] bArr = FileUtil.stringToBytes("<html><head><meta charset=\"utf-8\"></head><body>트리메모 앱 다운로드<br/>" + "<a href=\"https://play.google.com/store/apps/details?id=com.jalbevex.treememo\">구글Play스토어</a><br/>" + "<a href=\"https://m.onestore.co.kr/mobilepoc/apps/appsDetail.omp?prodId=0000750737\">원스토어</a></body></html>");
			// The write result is not checked.
			FileUtil.writeFile(true, bArr, notifier.storagePath, fileName, 0);
		}
		return fileName;
	}

	/**
	 * Backs up the storage folder in two UiTasks. The first shows the wait dialog; the second
	 * deletes old outputs, packs all listed files into backup.scb, scrambles its bytes into
	 * backup_treememo_jalbevex.dat and zips that with the download page. It then offers to save
	 * the zip through the exporter. The close button deletes the zip, and the wait dialog is
	 * dismissed whatever happens.
	 */
	void startBackup() throws Exception {
		TextView progress = viewFactory.createTextView(null);
		// 작업 중임을 표시
		FileUtil.UiTask refreshTask = new FileUtil.UiTask(progress);
		refreshTask.handler.listener = new FileUtil.ActionListener() {
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> args) {
				try {
					TextView progress = (TextView) getItemAt(args, 0);
					// replaceDialog dismisses any earlier wait dialog and returns a new one.
					wait = replaceDialog(wait);
					View[] views = new View[2];
					views[0] = viewFactory.createTextView("백업 중...");
					views[1] = progress;
					wait.show(false, 0, null, null, null, null, views);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		// The wait dialog is shown before the backup task is set up and run.
		refreshTask.run();
		FileUtil.UiTask backupTask = (new FileUtil.UiTask(progress));
		backupTask.handler.listener = new FileUtil.ActionListener() {
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> args) {
				try {
					TextView progress = (TextView) getItemAt(args, 0);
					// Outputs from an earlier run are removed first so the listing below does not
					// pack them into the new backup.
					if (FileUtil.exists(notifier.storagePath + "트리메모 앱 다운로드 링크.html"))
						FileUtil.deleteFile(notifier.storagePath + "트리메모 앱 다운로드 링크.html");
					if (FileUtil.exists(notifier.storagePath + "backup.scb"))
						FileUtil.deleteFile(notifier.storagePath + "backup.scb");
					if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.dat"))
						FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.dat");
					if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.zip"))
						FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.zip");
					byte[] cabBuf;
					FileLister tabulateAppDirsAndFiles = new FileLister();

					String backupStoragePath = notifier.storagePath;
					// Lists what lies under storage; an empty listing stops the backup with a
					// message.
					String[] dirsWithFiles = tabulateAppDirsAndFiles.listFiles(backupStoragePath, null, false);// 내부 데이터 백업 (zip/dat)
					// Thrown messages end in the catch below, which reports them.
					if (isEmpty(dirsWithFiles)) throw new Exception("백업할 데이터가 없습니다");
					CabinetExtractor cabinetExtractor = new CabinetExtractor(context);
					cabinetExtractor.packFiles(dirsWithFiles, backupStoragePath.length(), notifier.storagePath, "backup.scb", progress);
					// The packer's result is judged only by whether the file exists afterwards.
					if (FileUtil.notExists(notifier.storagePath + "backup.scb"))
						throw new Exception("fail: make cabinet file");
					(new TextUpdater(progress, "마무리 중...\n")).postTextUpdate();
					// The cabinet is read back into memory and the file is removed; only its
					// scrambled copy is written out.
					if ((cabBuf = FileUtil.readFileBytes(notifier.storagePath + "backup.scb", 0, 0)) == null)
						throw new Exception("fail: make cabinet file");
					if (FileUtil.exists(notifier.storagePath + "backup.scb"))
						FileUtil.deleteFile(notifier.storagePath + "backup.scb");
					// Scrambles cabBuf in place, since the call's result is not used;
					// restoreBackup reverses it with unscrambleBytes before extracting.
					FileUtil.scrambleBytes(cabBuf);
					// An empty result means success; text is the failure, thrown in the else
					// branch.
					String exceptionStr = FileUtil.writeFile(true, cabBuf, notifier.storagePath, "backup_treememo_jalbevex.dat", 0);
					// writeFile returns empty text on success, so text here means failure and
					// becomes the thrown message.
					if (!FileUtil.hasText(exceptionStr)) {
						// "트리메모 앱 다운로드 링크.html" 생성
						writeDownloadLinkHtml("트리메모 앱 다운로드 링크.html");
						// backup_treememo_jalbevex.dat 와 1개 파일을 압축 
						ZipUtil compressTreeMemo = new ZipUtil();
						String[] filePaths = new String[2];
						filePaths[0] = notifier.storagePath + "backup_treememo_jalbevex.dat";
						filePaths[1] = notifier.storagePath + "트리메모 앱 다운로드 링크.html";
						String targetFilePath = notifier.storagePath + "backup_treememo_jalbevex.zip";
						// The zip holds the scrambled data and the link page; both sources are
						// deleted afterwards.
						compressTreeMemo.zipFiles(filePaths, targetFilePath);
						// Only the zip stays in storage after this.
						if (FileUtil.exists(filePaths[0]))
							FileUtil.deleteFile(filePaths[0]);
						if (FileUtil.exists(filePaths[1]))
							FileUtil.deleteFile(filePaths[1]);
						InfoDialog prompt = new InfoDialog(context);
						View[] views = new View[1];
						// Its handler starts a document-create request for the zip.
						FileUtil.DialogBuilder saveButton = new FileUtil.DialogBuilder(null, "백업 파일 저장", context);
						saveButton.handler.listener = new FileUtil.ActionListener() {
							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> args) {
								try {
									// bound to this activity: one kept from an earlier activity would start the picker there
									notifier.exporter = new FileExporter(context);
									// Hands the stored zip to the exporter to save outside the
									// app.
									notifier.exporter.createDocument(notifier.storagePath, "backup_treememo_jalbevex.zip");
								} catch (Exception e) {
									reportError(e);
								}
							}
						};
						views[0] = saveButton.view;
						// The first button closes the dialog, and this handler deletes the zip at
						// that point.
						prompt.firstButtonAction = new FileUtil.ActionHandler();
						prompt.firstButtonAction.listener = new FileUtil.ActionListener() {
							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> args) {
								try {
									if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.zip"))
										FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.zip");
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						};
						// Shows the result with one close label; the save button sits in the view
						// list.
						prompt.show(true, 0, "백업 파일 생성 완료", "[ 닫 기 ]", null, null, views);
					} else {
						throw new Exception(exceptionStr);
					}
				} catch (Exception ex) {
					reportError(ex);
				} finally {
					// Dismisses the wait dialog on every path and stores the returned null.
					wait = dismissPopup(wait);
				}
			}
		};
		backupTask.run();
	}

	/**
	 * Shows the restore menu with a button that launches the activity's file picker.
	 */
	void showRestoreFileChooser() throws Exception {
		InfoDialog dialog = new InfoDialog(context);
		View[] views = new View[2];
		views[0] = viewFactory.createTextView("백업 파일\n" + "backup_treememo_jalbevex.zip 또는\n" + "backup_treememo_jalbevex.dat 선택");
		FileUtil.DialogBuilder chooseButton = new FileUtil.DialogBuilder(null, "백업 파일 선택", context);
		chooseButton.handler.listener = new FileUtil.ActionListener() {
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> args) {
				try {
					// The activity handles the picker result.
					context.launchFilePicker();
				} catch (Exception e) {
					reportError(e);
				}
			}
		};
		views[1] = chooseButton.view;
		dialog.show(false, 0, "복원 메뉴", "[ 닫 기 ]", null, null, views);
	}

	/**
	 * Restores from the first picked entry. When nothing usable was picked, the cancel message is
	 * shown; when picking threw, its message is shown and then the same cancel message.
	 */
	public void onRestoreFilePicked(FileUtil.FileEntry[] entries) {
		try {
			if (entries != null && entries.length > 0) {
				FileUtil.FileEntry entry = entries[0];
				if (entry != null) {
					// Returns early so the cancel message below is skipped.
					restoreBackup(entry);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifier.showFailure(e.getMessage());
		}
		notifier.showDialog("취소: 백업 파일 미선택");
	}

	/**
	 * Reverses startBackup. A .zip is written to restore.zip and unzipped so
	 * backup_treememo_jalbevex.dat can be read; a .dat is used as read; other extensions throw.
	 * The bytes are unscrambled, written back as the .dat and extracted by CabinetExtractor into
	 * storage, then the root button and a summary dialog are refreshed. Temporary files are
	 * deleted after success, and the wait dialog closes on every path.
	 */
	void restoreBackup(FileUtil.FileEntry entry) {
		try {
			final TextView progress = viewFactory.createTextView(null);
			// 로직 수행 중임을 표시
			FileUtil.UiTask refreshTask = new FileUtil.UiTask(progress);
			refreshTask.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						TextView progress = (TextView) getItemAt(args, 0);
						wait = replaceDialog(wait);
						View[] views = new View[2];
						views[0] = viewFactory.createTextView("백업 파일 읽는 중...");
						views[1] = progress;
						wait.show(false, 0, null, null, null, null, views);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			refreshTask.run();
			// 백업 파일 읽기
			FileUtil.UiTask openTask = new FileUtil.UiTask(entry);
			// UiTask puts the entry in slot 0; the progress view goes into slot 1.
			openTask.handler.args.put(1, progress);
			openTask.handler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						FileUtil.FileEntry entry = (FileUtil.FileEntry) getItemAt(args, 0);
						TextView progress = (TextView) getItemAt(args, 1);
						String filename = entry.name;
						String extension = FileUtil.getExtension(entry.name);
						// Null means the stream could not be read, reported as code 3425.
						byte[] cabBuf = readStreamBytes(entry.stream);
						if (cabBuf == null) {
							notifier.showUnknownError(3425);
						} else {
							// Leftovers from an earlier restore are removed so the existence check
							// after unzipping only sees a file from this zip.
							if (FileUtil.exists(notifier.storagePath + "restore.zip")) {
								FileUtil.deleteFile(notifier.storagePath + "restore.zip");
							}
							if (FileUtil.exists(notifier.storagePath + "backup_treememo_jalbevex.dat")) {
								FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.dat");
							}
							// The extension comes from the picked entry's name.
							if (FileUtil.hasExtension(filename, "zip")) {
								// 사용자에게 전달 받은 파일을 안드로이드 내부 권한의 공간에 저장하자. 
								// 압축 해제는 일단 압축 파일을 저장하고 수행하도록 하자.
								String exceptionStr = FileUtil.writeFile(true, cabBuf, notifier.storagePath, "restore.zip", 0);
								if (FileUtil.hasText(exceptionStr))
									throw new Exception(exceptionStr);
								ZipUtil oRestore = new ZipUtil();
								// Unpacks into storage, where the .dat is expected to appear.
								oRestore.unzip(
										notifier.storagePath + "restore.zip", notifier.storagePath);
								// A zip without the .dat is refused as a wrong backup file.
								if (FileUtil.notExists(notifier.storagePath + "backup_treememo_jalbevex.dat"))
									throw new Exception("잘못된 백업 파일");
								cabBuf = FileUtil.readFileBytes(notifier.storagePath + "backup_treememo_jalbevex.dat", 0, 0);
								if (cabBuf == null)
									throw new Exception("잘못된 백업 파일");
							} else if (FileUtil.hasExtension(filename, "dat")) {
								;// 이미 안드로이드 내부 권한 공간으로 backup_treememo_jalbevex.dat 읽었음
							} else {
								throw new Exception(".zip 또는 .dat 파일만 선택 가능");
							}
							// Both branches reach here with scrambled bytes in cabBuf, which are
							// restored in place.
							FileUtil.unscrambleBytes(cabBuf);
							String exceptionStr = FileUtil.writeFile(true, cabBuf, notifier.storagePath, "backup_treememo_jalbevex.dat", 0);
							// 압축풀이 준비 완료. 
							if (!FileUtil.hasText(exceptionStr)) {
								TextUpdater updater = new TextUpdater(progress, "복원 중...\n");
								updater.postTextUpdate();
								// dat -> cab -> filesAndDirs ...
								CabinetExtractor cabinetExtractor = new CabinetExtractor(context);
								// Extracts into storage and returns a summary that the result
								// dialog shows.
								String summary = cabinetExtractor.restoreFiles(notifier.storagePath + "backup_treememo_jalbevex.dat", notifier.storagePath, updater);
								// Restored .tre files may now exist, so the open-root button is
								// refreshed.
								refreshRootButton(false);
								View[] views = new View[1];
								views[0] = viewFactory.createTextView(summary);
								(new InfoDialog(context)).show(true, 0, "복원 완료", "[ 닫 기 ]", null, null, views);
								// Temporary files are removed only after a successful restore.
								FileUtil.deleteFile(notifier.storagePath + "backup_treememo_jalbevex.dat");
								FileUtil.deleteFile(notifier.storagePath + "restore.zip");
							} else {
								throw new Exception(exceptionStr);
							}
						}
					} catch (Exception ex) {
						reportError(ex);
					} finally {
						// Dismisses the wait dialog on every path.
						wait = dismissPopup(wait);
					}
				}
			};
			openTask.run();
		} catch (Exception e) {
			reportError(e);
		}
	}

// ---- app menus ----
	void showBackupMenu() throws Exception{
		
		// Management menu with backup and restore buttons. Restore closes this menu before opening
		// the chooser; backup leaves it open.
		InfoDialog popupInfo = new InfoDialog(context);
		
		View[] array3 = new View[2];
		
		FileUtil.DialogBuilder btnBackup = new FileUtil.DialogBuilder(null, "사용자 생성 데이터 백업",context);
		btnBackup.handler.listener = new FileUtil.ActionListener() {
			
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> args) {
				try{
					//* 백업 기능 *
					startBackup();
				}
				catch(Exception e){
					reportError(e);
				}
			}
			
		};
	
		array3[0] = btnBackup.view;
		
		// popupInfo goes into args slot 0 so the handler can dismiss it.
		FileUtil.DialogBuilder btnRestore= new FileUtil.DialogBuilder(popupInfo, "사용자 생성 데이터 복원",context);
		btnRestore.handler.listener = new FileUtil.ActionListener() {
			
			@Override
			public void onTouchEvent(FileUtil.ArgList<Object> args) {
				try{
					InfoDialog parentPopupInfo = (InfoDialog)getItemAt(args,0);
					// dismissPopup's null result is not needed here.
					dismissPopup(parentPopupInfo);
					
					//* 복원 기능 *
					showRestoreFileChooser();
				}
				catch(Exception e){
					reportError(e);
				}
			}
			
		};
	
		array3[1] = btnRestore.view;
		
		popupInfo.show(false,0, "관리메뉴", "[ 닫 기 ]", null, null, array3);
	}
	
	/**
	 * Exit menu: the first button exits the app and the second cancels. An embedded button closes
	 * this dialog and opens the management menu.
	 */
	public void showMainMenu(){
	
		try{
			final InfoDialog popupInfo = new InfoDialog(context);
			View[] array2 = new View[2];
			
			LinearLayout layManage = new LinearLayout(context);
			FileUtil.DialogBuilder btnManage = new FileUtil.DialogBuilder(popupInfo, "관리메뉴",context);
			btnManage.handler.listener = new FileUtil.ActionListener() {
				
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try{
						InfoDialog parentPopupInfo = (InfoDialog)getItemAt(args,0);
						dismissPopup(parentPopupInfo);
						
						//* 관리 기능 *
						showBackupMenu();
					}
					catch(Exception e){
						reportError(e);
					}
				}
			};
		
			layManage.addView(btnManage.view);
			array2[0] = layManage;
			
			array2[1] = viewFactory.createTextView("앱을 종료하시겠습니까?");
			
			popupInfo.firstButtonAction = new FileUtil.ActionHandler();
			popupInfo.firstButtonAction.listener = new FileUtil.ActionListener(){

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					// Exits without a further prompt.
					context.exitApp();
				}
			};
			
			// Shows the exit menu with its exit and cancel labels.
			popupInfo.show(false,0, "앱종료 메뉴", "* 종 료 *", "[ 취 소 ]", null, array2);
		
		}
		catch(Exception e){
			reportError(e);
		}
	}

// ---- general manual ----
/**
 * Surface-backed view that also hosts helper dialogs through the shared InfoDialog field, which
 * holds at most one dialog at a time.
 */
	void showManual(){ 
		try {			
			// The contact block prints this value as its phone line.
			String bookId = getBookId();
			// The previous dialog is reset and the field cleared before a new one is built, so
			// repeated calls never leave two InfoDialog instances referenced here.
			InfoDialog old = dialog;
			if(old!=null){
				old.dismiss();
				dialog = null;
			}
			dialog = new InfoDialog(context); 
			View[] dlv = new View[2];
			boolean exists = FileUtil.exists(notifier.storagePath+"dlaxm.dat");
			// the manual text goes after the XML button when that button is shown, else into the first slot
			int textIndex = 1;
			// The && short-circuits, so readByte only touches dlaxm.dat after exists() has
			// confirmed it, and the XML button appears only when the stored value is exactly 1.
			if(exists && FileUtil.readByte(notifier.storagePath+"dlaxm.dat",0)==1){ 
				Button b = viewFactory.createButton("XML열기 메뉴얼\n(XML Open Manual)");
				b.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Any exception from showManual is caught and printed inside the click
						// handler, so it never leaves onClick and reaches the UI thread's event
						// loop.
						try{
							TreeMemoView.this.showManual(false);
						}catch(Exception e ){e.printStackTrace();}
					}				
				});
				dlv[0] = b;
			} else {
				textIndex = 0;
			}
			// Korean text first, English after, with e-mail addresses made clickable.
			TextView manualText = viewFactory.createTextView(
					"[ English manual is at the bottom ]\n\n"+
					"* 문의사항(Questions)\n" +
					"-email:support@memo-help.example\n"+
					"-phone:"+bookId+"\n\n" +
					"* 새로운 메모 만들기\n" +
					"뿌리 추가 버튼을 누르고 메모의 이름을 정합니다.\n"+
					"메모의 이름을 정하고 저장을 하면 뿌리 추가 버튼 우측에 숲 모양의 버튼이 생깁니다.\n"+
					"숲 버튼을 누르면 메모의 목록이 나오고 목록에서 방금 만든 메모를 누릅니다.\n"+
					"메모를 누르면 나오는 메뉴에서 열기 메뉴로 들어가면 맨 위에 뿌리라는 항목이 1개 있는 리스트가 화면에 나타납니다.\n"+
					"뿌리는 가장 상위의 기본이 되는 항목이고 편집을 할 수 없습니다.\n"+
					"뿌리를 제외한 모든 항목은 편집이 가능합니다.\n"+
					"뿌리에는 하위 항목(가지)만 추가할 수 있습니다.\n"+
					"뿌리 항목을 직접 선택하거나 아무 항목도 선택하지 않을 시 뿌리 항목이 선택된 것으로 간주합니다.\n"+
					"그럼 뿌리 항목을 선택하거나 또는 아무 항목도 선택하지 않은 상태, 즉, 뿌리 항목이 선택된 상태에서 좌측 하단에 가지 모양의 버튼을 누릅니다.\n"+
					"가지 버튼은 이전에 선택된 항목에 하위 항목을 추가하는 메뉴입니다.\n"+
					"메모할 내용을 입력하고 추가를 누릅니다.\n"+
					"그럼 뿌리 항목 하위에 방금 입력한 메모가 추가됩니다.\n"+
					"방금 새로 생긴 메모를 누르고 가지 버튼을 누르면 방금 새로 만든 메모에 하위 항목을 추가할 수 있습니다.\n"+
					"또는 동등한 레벨의 항목을 하나 더 만들려면 다시 뿌리 항목을 선택하고 가지 버튼으로 항목을 추가하면 됩니다.\n"+
					"하위에 항목이 있는 메모는 메모 맨 앞에 [+] 가 추가됩니다.\n"+
					"이 항목을 누르면 숨어있던 하위 항목이 열리고 메모 맨 앞이 [-]로 변경됩니다.\n"+
					"즉, [+]는 하위에 항목을 가지고 있으나 숨어서 보이지 않는 상태이고 [-]는 하위 항목이 모두 표시되고 있는 상태입니다.\n"+
					"해당 항목을 다시 누르면 [+], [-] 가 계속 반전되어 상태가 변화됩니다.\n"+

					"\n" +
					"* 글씨 크기 변경하기\n" +
					"리스트 바로 밑에 수평으로 조절 가능한 스크롤바가 있습니다.\n" +
					"이 스크롤바를 왼쪽으로 조절하면 글씨가 작아지고 오른쪽으로 조절하면 글씨가 커집니다.\n"+
					"\n" +
					"* 메모 삭제하기\n" +
					"삭제할 항목을 선택하고 가지가 가위로 잘리고 있는 그림의 버튼을 선택합니다.\n" +
					"그리고 삭제 메뉴를 눌러서 삭제하면 됩니다.\n" +
					"이곳에서 삭제되면 다시 복구가 불가능하니 신중하게 판단 후 삭제 메뉴를 사용합니다.\n" +
					"만약 삭제되는 항목이 하위 항목을 가지고 있으면 하위 항목들도 모두 삭제됩니다.\n" +
					"하위 항목이 없는 항목은 해당 항목만 삭제됩니다.\n" +
					"만약 뿌리를 선택하고 삭제를 하게 되면 모든 항목이 삭제되니 삭제 전에 나오는 메시지에서 선택된 항목을 잘 확인 후 삭제해야 됩니다.\n"+
					"뿌리를 선택할 경우 모든 데이터라고 나오고 특정 항목을 선택할 경우 선택된 항목의 내용만 나옵니다.\n"+
					"\n" +
					"* 메모 편집하기\n" +
					"이미 추가한 메모의 내용을 변경하고 싶을 때는 편집할 항목을 선택 후 종이에 연필로 글씨를 쓰고 있는 그림의 버튼을 누릅니다.\n"+
					"버튼을 누르면 편집창이 뜨는데 편집창에서 새로운 내용으로 변경하고 저장을 누르면 됩니다.\n"+
					"\n" +
					"* 항목 이동하기\n" +
					"이동할 항목을 길게 누른 후 이동 메뉴를 선택합니다. " +
					"그리고 목적지 항목을 길게 누른 후 이동 메뉴를 선택합니다.\n"+

					"\n" +
					"* 메모 글 부분 선택 및 복사\n" +
					"리스트에서 특정 항목 선택 후 하단 클립보드 그림의 버튼을 누릅니다.\n"+
					"그러면 선택한 항목의 내용이 화이트보드에 나타납니다.\n"+
					"화이트보드에서는 글을 선택할 수 있습니다.\n"+
					"특정 단어를 조금 길게 누르고 있다가 손을 떼면 가상 우 클릭 메뉴가 나타납니다.\n"+
					"선택한 단어가 원하는 단어가 아닐 경우 편집합니다.\n"+
					"단어 복사 메뉴를 누르면 해당 단어가 클립보드에 복사되고 다른 곳에 붙여넣기하여 사용할 수 있습니다.\n"+

					"\n" +
					"* 그동한 메모한 내용에서 특정 단어 찾기\n" +
					"메모의 리스트 화면에서 휴대폰의 뒤로 가기 버튼을 누르면 나무를 닫을 수 있는 메시지 창이 나타납니다.\n"+
					"검색 메뉴로 들어가 찾을 단어를 입력 후 검색을 누릅니다.\n"+
					"검색된 단어가 2개 이상일 경우 검색 모드로 들어가고 하단에 검색된 단어로 이동할 수 있는 좌, 우 화살표 버튼이 생깁니다.\n"+
					"검색 모드를 끝내려면 휴대폰의 뒤로 가기 버튼을 누르고 검색 끝 메뉴를 누릅니다.\n"+
					"검색된 단어가 1개일 경우 검색 모드가 바로 종료되고 다른 작업을 할 수 있습니다.\n"+

					"\n\n-끝-"+  
	
					"\n\n* Create new notes\n" +
					"Click the Add Root button and name your note.\n"+
					"After naming and saving the note, you will see a forest-shaped button to the right of the Add Root button.\n"+
					"Pressing the forest button brings up a list of notes and taps the note you just created from the list.\n"+
					"When you enter the Open menu from the menu that appears when you press a memo, a list with one item named Root appears on the screen.\n"+
					"The root is the most basic item and cannot be edited.\n"+
					"All items except roots are editable.\n"+
					"Only sub-items (branches) can be added to the root.\n"+
					"The root item is considered to be selected if the root item is selected directly or if nothing is selected.\n"+
					"Then select the root item or no item is selected, that is, when the root item is selected, press the branch-shaped button at the bottom left.\n"+
					"The Eggplant button is a menu that adds sub-items to the previously selected item.\n"+
					"Enter what you want to take note of and tap Add.\n"+
					"Then the memo just entered is added under the root item.\n"+
					"You can add a sub-item to the note you just created by tapping the note you just created and tapping the Go button.\n"+
					"Or, if you want to create another item of equal level, just select the root item again and add the item with the branch button.\n"+
					"Notes with items underneath are appended with [+] at the beginning of the note.\n"+
					"Clicking this item opens the hidden sub-item and changes the front of the memo to [-].\n"+
					"That is, [+] has an item under it, but it is hidden and invisible, and [-] is a state where all the child items are displayed.\n"+
					"If you press the corresponding item again, [+] and [-] are inverted to change the status.\n"+

					"\n" +
					"* Change font size\n" +
					"Just below the list is a horizontally adjustable scroll bar.\n" +
					"Adjusting this scroll bar to the left makes the text smaller and adjusting it to the right increases the text.\n"+
					"\n" +
					"* Deleting notes\n" +
					"Select the item to be deleted and click the button of the picture whose branch is cut with scissors.\n" +
					"Then click the Delete menu to delete it.\n" +
					"Once deleted from here, recovery is impossible, so use the delete menu after judging carefully.\n" +
					"If the item to be deleted has child items, all child items are also deleted.\n" +
					"Items without sub-items are deleted only.\n" +
					"If you select the root and delete it, all items will be deleted, so check the selected item in the message before deletion and delete it.\n"+
					"If you select the root, all data is displayed. If you select a specific item, only the content of the selected item is displayed.\n"+
					"\n" +
					"* Editing notes\n" +
					"If you want to change the content of a note you have already added, select the item you want to edit and press the button of the picture you are writing in pencil on paper.\n"+
					"Pressing the button brings up an edit window. You can change it to new content in the edit window and click Save.\n"+
					"\n" +
					"* To move item\n" +
					"Touch and hold the item you want to move, and then select the Move menu. Then press and hold the destination item and select the Move menu.\n"+
					"\n" +
					"* Select and copy part of memo text\n" +
					"After selecting a specific item from the list, click the button on the bottom clipboard picture.\n"+
					"The content of the selected item will then appear on the whiteboard.\n"+
					"You can select text on the whiteboard.\n"+
					"Press and hold a specific word and release it, then a virtual right-click menu appears.\n"+
					"If the selected word is not the desired word, edit it.\n"+
					"When you click the word copy menu, the word is copied to the clipboard and can be used by pasting it elsewhere.\n"+
					"\n" +
					"* Find a specific word in the memo\n" +
					"If you press the back button of the phone on the list screen of the memo, a message window appears to close the tree.\n" +
					"Enter the search menu, enter the word you want to find and press Search.\n"+
					"If there is more than one searched word, you will enter the search mode and there will be a left and right arrow button to move to the searched word at the bottom.\n"+
					"To exit search mode, tap the phone's Back button and tap the end search menu.\n"+
					"If there is only one word found, the search mode ends immediately and you can do other things.\n"+
					"\n-End-",
					Linkify.EMAIL_ADDRESSES
			);
			// One-pixel black shadow behind the text.
			manualText.setShadowLayer(1, 1, 1, Color.BLACK);
			dlv[textIndex] = manualText;
			dialog.show(false, 0,"메뉴얼(Manual)","닫기(close)",null,null,dlv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

// ---- parsing and filename helpers ----
    /**
     * Shared cursor for the recursive parsers: offset is the scan position in the source text and
     * index is the next node index to hand out; nested calls advance it so the caller resumes after
     * the nested block.
     */
    class ParseCursor {
    	int index;
    	int offset;
    }

    /**
     * Returns text with every to_remove character taken out; a first scan returns the string as is
     * when none occurs. parseXmlItems uses it to drop apostrophes, so "it's" becomes "its".
     */
    String removeChar(String text, char to_remove) {
    	try {
	        if(FileUtil.isEmpty(text)) {
	        	return text;
	        }
	        
	        int length = text.length();
	        
	        boolean bFound = false;
	        for(int i = 0; i < length; ++i) {
	        	char ch = text.charAt(i);
	        	
	        	if(ch == to_remove) {
	        		bFound = true;
	        		break;
	        	}
	        }
	        
	        if(bFound) {
	        	StringBuilder sb = new StringBuilder();
	        	
	        	char ch;
	        	for(int i = 0; i < length; ++i) {
	        		ch = text.charAt(i);
	        		
	        		if(ch != to_remove) {
	        			sb.append(ch);
	        		}
	        	}
	        	
	        	text = sb.toString();
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return text;
    }
    
    /**
     * Returns text from offset up to, but not including, the first place any delimiter starts, or
     * to the end. Empty text or an offset past the end gives null. For ("ab</li>c", 0, {"</li>"})
     * it returns "ab".
     */
    String substringUntilAny(String text, int offset, String[] delimiters) {
    	try {
	        if(!FileUtil.isNotEmpty(text) || offset >= text.length()) {
	        	return null;
	        }
	        
	        StringBuilder sb = new StringBuilder();
	    	int length = text.length();
	        
	        for(int i = offset; i < length; ++i) {
	        	if(delimiters != null) {
	        		boolean bBreak = false;
		        	for(int j = 0; j < delimiters.length; ++j) {
		        		if(FileUtil.matchesAt(text, i, delimiters[j])) {
		        			bBreak = true;
		        			break;
		        		}
		        	}
		        	
		        	if(bBreak) {
		        		break;
		        	}
	        	}
				
				sb.append(text.charAt(i));
	        }
	        
	        return sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Finds startTag at or after offset, skips to just past the next '>', and returns everything
     * up to endTag or the end. From '<label for="1">Docs</label>' it returns "Docs"; a missing
     * start tag or '>' gives null.
     */
    String extractElementText(String text, int offset, String startTag, String endTag) {
    	try {
	        if(!FileUtil.isNotEmpty(text) || !FileUtil.isNotEmpty(startTag) || !FileUtil.isNotEmpty(endTag)) {
	        	return null;
	        }
	        
	        int length = text.length();
	        
	        if(offset >= length) {
	        	return null;
	        }
	        
	        boolean bFound = false;
	        
	        for(int i = offset; i < length; ++i) {
	        	if(FileUtil.matchesAt(text, i, startTag)) {
	        		i += startTag.length();
	        		offset = i;
	        		bFound = true;
	        		break;
	        	}
	        }
	        
	        if(!bFound) {
	        	return null;
	        }
	        
	        bFound = false;
	        
	        for(int i = offset; i < length; ++i) {
	        	char ch = text.charAt(i);
	        	if(ch == '>') {
	        		i += 1;
	        		offset = i;
	        		bFound = true;
	        		break;
	        	}
	        }
	        
	        if(!bFound) {
	        	return null;
	        }
	        
	        StringBuilder sb = new StringBuilder();
	        
	        for(int i = offset; i < length; ++i) {
	        	if(FileUtil.matchesAt(text, i, endTag)) {
	        		break;
	        	}
	        	
	        	char ch = text.charAt(i);
	        	
	        	sb.append(ch);
	        }
	        
	        return sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * First index at or after offset where matchingText starts, or -1 for an empty pattern, null
     * text, an offset past the end or no match.
     */
    int indexOfFrom(String text, int offset, String matchingText) {
    	try {
	        if(!FileUtil.isNotEmpty(matchingText)) {
	        	return -1;
	        }
	        
	        if(text == null) {
	        	return -1;
	        }
	        
	        int length = text.length();
	        
	        if(offset >= length) {
	        	return -1;
	        }
	        
	        for(int i = offset; i < length; ++i) {
	        	if(FileUtil.matchesAt(text, i, matchingText)) {
	        		return i;
	        	}
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        return -1;
    }
    
    /**
     * Drops a run of leading digits, so "12Notes" gives "Notes". Text that does not start with a
     * digit comes back unchanged, and all-digit text becomes empty.
     */
    String stripLeadingNumber(String text) {
    	if(text == null) {
    		return text;
    	}
    	
    	try {
	        int length = text.length();
	        
	        if(length <= 0) {
	        	return text;
	        }
	        
	        char ch = text.charAt(0);
	        if(!FileUtil.isDigit(ch)) {
	        	return text;
	        }
	        
	        int i = 1;
	        for(; i < length; ++i) {
	        	ch = text.charAt(i);
	        	
	        	if(!FileUtil.isDigit(ch)) {
	        		break;
	        	}
	        }
	        
	        StringBuilder sb = new StringBuilder();
	        for(; i < length; ++i) {
	        	ch = text.charAt(i);
	        	sb.append(ch);
	        }
	        
	        text = sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        return text;
    }
    
    /**
     * equals that treats null on either side as a mismatch.
     */
    boolean isSameText(String str1, String str2) {
    	if(str1 == null || str2 == null) {
    		return false;
    	}
    	
    	try {
	        if(str1.equals(str2)) {
	        	return true;
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
        return false;
    }
    
    // Replaces each <a href=...>title</a> with "title → link" (or just the link when both are equal)
    String extractAnchorText(String html, int openindex) {
    	if(html == null) {
    		return html;
    	}
    	
    	try {
	        int len = html.length();
	        
	        if(openindex >= len) {
	        	return html;
	        }
	
	        StringBuilder sb = new StringBuilder();
	        StringBuilder link = null;
	        StringBuilder title = null;
	        
	        boolean bLink = false;
	        boolean bTitle = false;
	        for(int i = openindex; i < len; ++i) {
		        char ch = html.charAt(i);
		        
		        // After the prefix and an optional quote, i is moved back one so the loop's ++i
		        // lands on the first link character.
		        if(FileUtil.matchesAt(html, i, "<a href=")) {
		        	i += "<a href=".length();
			        
			        if(html.charAt(i) == '"') {
			        	i += 1;
			        }
		        	
		        	i -= 1;
		        	
		        	bLink = true;
		        	continue;
		        }
		        
		        if(bLink) {
			        // A quote followed by '>', or a bare '>', ends the link and starts the title.
			        if(ch == '>' || ch == '"') {
			        	if(ch == '"') {
			        		char next = html.charAt(i + 1);
			        		
			        		if(next != '>') {
			        			if(link == null) {
			        				link = new StringBuilder();
			        			}
			        			
			        			link.append(next);
			        			continue;
			        		}
			        		
			        		i += 1;
			        	} else if(ch != '>') {
		        			if(link == null) {
		        				link = new StringBuilder();
		        			}
		        			
		        			link.append(ch);
		        			continue;
				        }
			        	
		        		bLink = false;
		        		bTitle = true;
			        } else {
	        			if(link == null) {
	        				link = new StringBuilder();
	        			}
	        			
	        			link.append(ch);
			        }
		        } else if(bTitle) {
		        	// At </a> the title, with leading digits stripped, and the link are written as
		        	// "title → link", or just the link when they match. For '<a
		        	// href="doc">1Doc</a>' that gives "Doc → doc". Both buffers are then emptied
		        	// for the next anchor.
		        	if(FileUtil.matchesAt(html, i, "</a>")) {
			        	i += "</a>".length();
	        			if(title != null) {
				        	String title2 = stripLeadingNumber(title.toString());
				        	String link2 = link.toString();
				        	
				        	if(isSameText(title2, link2)) {
				        		sb.append(link2);
				        	} else {
				        		sb.append(title2 + " → " + link2);
				        	}
	        			}
		        		
		        		if(link != null) {
		        			link.delete(0, link.length());
		        		}
		        		
		        		if(title != null) {
		        			title.delete(0, title.length());
		        		}
		        		
			        	// Steps back one so the loop's ++i lands just after </a>.
			        	i -= 1;
		        		bTitle = false;
		        	} else {
	        			if(title == null) {
	        				title = new StringBuilder();
	        			}
	        			
	        			title.append(ch);
		        	}
		        } else {
		        	sb.append(ch);
		        }
	        }
	        html = sb.toString();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return html;
    }
    
    /**
     * Walks the HTML from parser.offset. Each <li> becomes a folder node when its text holds a
     * checkbox followed by a label, or a leaf holding the anchor-rewritten item text. A folder
     * recurses with itself as parent; a </ul> at this level returns to the caller. Indices come
     * from parser.index in document order.
     */
    ParseCursor parseListItems(String html, ParseCursor parser, int length, FileUtil.TreeNode currentParentNode) {
    	try {
	        String[] terminators = null;
	        
	        while(parser.offset < length) {
	        	if(FileUtil.matchesAt(html, parser.offset, "<li>")) {
	        		parser.offset += "<li>".length();
	        		
	        		if(terminators == null) {
	        			terminators = new String[] {"</li>", "</label>"};
	        		}
	        		
	        		// Cuts at </label> as well, so a folder item's nested list is left for the
	        		// recursive call to read.
	        		String item = substringUntilAny(html, parser.offset, terminators);
	        		
	        		int checkboxIndex = indexOfFrom(item, 0, "<input type=\"checkbox\"");
	        		
	        		int labelIndex = -1;
	        		String folder = null;
	        		
	        		if(checkboxIndex >= 0) {
	        			labelIndex = indexOfFrom(item, checkboxIndex, "<label");
	        			
	        			if(labelIndex >= 0) {
	        				folder = extractElementText(item, labelIndex, "<label", "</label>");
	        			}
	        		}
	        		
	        		if(FileUtil.isNotEmpty(folder)) {
	        			folder = extractAnchorText(folder, 0);
	        			
	        			if(FileUtil.isNotEmpty(folder)) {
		        			// Index 0 only happens on the first folder from buildListTree: it
		        			// renames the placeholder child instead of adding one, and numbering
		        			// goes on at 2 because index 0 and 1 are taken by the root and the
		        			// placeholder.
		        			if(parser.index == 0) {
		        				currentParentNode.children.get(0).setText(folder);
		        				
		        				parser.index = 2;
		        			} else {
		        				FileUtil.TreeNode folderNode = currentParentNode.addChild(folder);
		        				folderNode.index = parser.index++;
		        				
		        				if(folderNode != null) {
		        					folderNode.insertText("[+] ", 0);
		        					
		        					// The nested call shares the cursor, so on return the offset
		        					// is past the folder's </ul>.
		        					parser = parseListItems(html, parser, length, folderNode);
		        				}
		        			}
	        			}
	        		} else {
	        			String content = extractAnchorText(item, 0);
	        			FileUtil.TreeNode itemNode = currentParentNode.addChild(content);
        				itemNode.index = parser.index++;
	        		}
	        	} else if(FileUtil.matchesAt(html, parser.offset, "</ul>")) {
	        		parser.offset += "</ul>".length();
	        		
	        		return parser;
	        	}
	        	
	        	// Advances one character per pass; only <li> and </ul> are acted on.
	        	parser.offset += 1;
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return parser;
    }
    
    /**
     * Builds a tree from nested <li>, <label> and <ul> lists like those buildHtml writes: a root
     * with a placeholder first child, filled by parseListItems. Empty input returns null.
     */
    FileUtil.TreeNode buildListTree(String html) {
    	try {
	        if(!FileUtil.isNotEmpty(html)) {
	        	return null;
	        }
	        
	        FileUtil.TreeNode node = new FileUtil.TreeNode();
	        // Marks the top node as the root.
	        node.isRoot = true;
	        
	        int length = html.length();
	        
	        // The root and its placeholder take index 0 and 1; the cursor starts at index 0 so
	        // the first folder label renames this placeholder.
	        FileUtil.TreeNode parentNode = node.addChild("\ubfcc\ub9ac(root)");
			// The root takes index 0 and the placeholder index 1.
			node.index = 0;
			parentNode.index = 1;
	        
	        ParseCursor parser = new ParseCursor();
	        // The cursor's return value is not needed; the nodes are attached to node directly.
	        parseListItems(html, parser, length, node);
	        
	        return node;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * Reads each <i>name</i> as a child of currentParentNode; a <c> block after an item becomes
     * that item's children through recursion, and </c> ends the level. From buildXmlTree,
     * "<i>A</i><c><i>B</i></c><i>C</i>" gives A (marked [+]) with child B, then C, numbered 2, 3
     * and 4. A <c> before any item is skipped.
     */
    ParseCursor parseXmlItems(String xml, ParseCursor parser, int length, FileUtil.TreeNode currentParentNode) {
    	FileUtil.TreeNode node = null;
    	
    	try {
	        while(parser.offset < length) {
	        	if(FileUtil.matchesAt(xml, parser.offset, "<i>")) {
	        		// substringBetween reads the name without moving the offset; the per-character
	        		// advance below then walks over the tag.
	        		String name = FileUtil.substringBetween(xml, parser.offset, "<i>", "</i>");
	        		
	        		if(FileUtil.isNotEmpty(name)) {
	        			name = removeChar(name, '\'');

	        			node = currentParentNode.addChild(name);
	        			node.index = parser.index++;
	        		}
	        	} else if(FileUtil.matchesAt(xml, parser.offset, "<c>")) {
	        		parser.offset += "<c>".length();
	        		
	        		if(node != null) {
	        			// Marks the item as having children before they are read.
	        			node.insertText("[+] ", 0);
	        			
	        			parser = parseXmlItems(xml, parser, length, node);
	        			// The nested level returns just past its "</c>"; no character is skipped.
	        			continue;
	        		}
	        	} else if(FileUtil.matchesAt(xml, parser.offset, "</c>")) {
	        		// Returns just past </c> so the caller resumes on the next item.
	        		parser.offset += "</c>".length();
	        		
	        		return parser;
	        	}

        		parser.offset += 1;
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return parser;
    }
    
    /**
     * Builds a root with a placeholder child at index 1 and attaches the parsed items to the root.
     * Empty input returns null.
     */
    FileUtil.TreeNode buildXmlTree(String xml) {
    	try {
	        if(FileUtil.isEmpty(xml)) {
	        	return null;
	        }
	        
	        FileUtil.TreeNode root = new FileUtil.TreeNode();
	        root.isRoot = true;
	        
	        int length = xml.length();
	        
	        FileUtil.TreeNode firstNode = root.addChild("\ubfcc\ub9ac(root)");
	        root.index = 0;
	        firstNode.index = 1;
	
	        ParseCursor parser = new ParseCursor();
	        parser.offset = 0;
	        // Starting at 2 keeps the placeholder's name and the index 0 and 1 of the root and
	        // placeholder.
	        parser.index = 2;
	        // Items are added under the root itself, beside the placeholder.
	        parseXmlItems(xml, parser, length, root);
	        
	        return root;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * Replaces each character that isSpecialChar accepts with its full-width form, so typed text
     * does not add these characters to the quoted tree text. For example "a:b" gets a full-width
     * colon. Text without them returns unchanged, and null stays null.
     */
    String replaceInvalidChars(String str) throws Exception {
        if (str == null) {
			return null;
		}
        
        int strlen = str.length();
        
        if (strlen < 1) {
			return str;
		}
        
        boolean bFound = false;
        
        char ch;
        // A first scan avoids building a copy when nothing needs replacing.
        for(int i = 0; i < strlen; ++i) {
        	ch = str.charAt(i);
        	
        	if(isSpecialChar(ch)) {
        		bFound = true;
        		break;
        	}
        }
        
        if(bFound) {
            StringBuilder strbuf = new StringBuilder();
            
            for(int i = 0; i < strlen; ++i) {
            	ch = str.charAt(i);
            	
            	if(isSpecialChar(ch)) {
            		ch = toFullWidth(ch);
            	}

            	strbuf.append(ch);
            }
            
            str = strbuf.toString();
        }
        
        return str;
    }
    
    /**
     * Derives linkUrl from an item's text. linkButton is set to state 0 when a web address results
     * and to state 2 otherwise. linkButton must already exist, which loadTree ensures.
     */
    void checkLinkUrl(String text) {
    	try {
	    	// Cleared first so that an empty text or one without a link leaves linkUrl null with status
	    	// 2.
	    	linkUrl = null;
	    	
	        if(!FileUtil.isNotEmpty(text)) {
	        	linkButton.view.setState(2);
	        	return;
	        }
	        
	    	if(FileUtil.isUrl(text)) {
	    		// When the text is judged a URL, only the URL part is kept.
	    		text = FileUtil.extractUrl(text);
	    	}
	    	
	    	// toWebUrl decides whether the text becomes a usable address; empty means no link.
	    	linkUrl = FileUtil.toWebUrl(text);
	    	
	    	if(FileUtil.isNotEmpty(linkUrl)) {
	        	linkButton.view.setState(0);
	    	} else {
	    		linkButton.view.setState(2);
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns baseName when it is free in dirName; otherwise it tries name_<millis>.ext, reading
     * the clock again until a free name turns up. Empty inputs come back unchanged.
     */
    String makeUniqueFileName(String dirName, String baseName) {
    	try {
	        if(FileUtil.isEmpty(dirName)) {
	        	return baseName;
	        }
	        
	        if(FileUtil.isEmpty(baseName)) {
	        	return baseName;
	        }
	        
	        if(!FileUtil.exists(dirName + baseName)) {
	        	return baseName;
	        }
	        
	        String name = FileUtil.getBaseName(baseName);
	        
	        String postfix = FileUtil.getExtension(baseName);
	
	        while(true) {
	        	// Each pass reads the current time, so a clash is retried with a later value.
	        	String newName = name + "_" + System.currentTimeMillis() + "." + postfix;
	        	
	            if(!FileUtil.exists(dirName + newName)) {
	            	return newName;
	            }
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * With isCopy it tries the name, then "name - 사본.ext", then "name - 사본(2).ext", (3) and so on.
     * Without it, the name is followed by name(2).ext, name(3).ext and so on.
     */
    String makeUniqueCopyName(String dirName, String fileName, boolean isCopy) {
    	try {
	        if(isCopy) {
	            if(!FileUtil.exists(dirName + fileName)) {
	            	return fileName;
	            }
	            
	            String postFix = FileUtil.getExtension(fileName);
	            String baseName = FileUtil.getBaseName(fileName);
	            
	            // Korean copy suffix added before the extension.
	            baseName += " - 사본";
	            
	            if(!FileUtil.exists(dirName + baseName + "." + postFix)) {
	            	return baseName + "." + postFix;
	            } else {
	            	// Counts up from 2 until a free name is found.
	            	for(int i = 2; i > 0; ++i) {
	            		fileName = baseName + "(" + i + ")." + postFix;
	
	            		if(!FileUtil.exists(dirName + fileName)) {
	            			return fileName;
	            		}
	            	}
	            }
	        } else {
	            if(!FileUtil.exists(dirName + fileName)) {
	            	return fileName;
	            }
	            
	            String postFix = FileUtil.getExtension(fileName);
	            String baseName = FileUtil.getBaseName(fileName);
	            
	            for(int i = 2; i > 0; ++i) {
	        		fileName = baseName + "(" + i + ")." + postFix;
	
	        		if(!FileUtil.exists(dirName + fileName)) {
	        			return fileName;
	        		}
	            }
	        }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
        return null;
    }
    
    /**
     * Writes the current treeText to basePath plus currentFileName on a new thread, so edits
     * return at once. The write result is not checked.
     */
    void startSaveTask() {
    	try {
	        Thread thread = new Thread() {
	        	
				@Override
				public void run() {
					try {
						FileUtil.writeFile(true, FileUtil.stringToBytes(treeText), basePath, currentFileName, 0L);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Saves treeText as "<name> - 사본.ext" on a background thread, numbering it (2), (3) and so on
     * when taken, then reports the new tree's name.
     */
    void startSaveCopyTask() {
    	try {
	        Thread thread = new Thread() {
	        	
				@Override
				public void run() {
					try {
				    	String extension = FileUtil.getExtension(currentFileName);
				    	String fileName = FileUtil.getBaseName(currentFileName) + " - 사본";
				    	
				    	// false selects plain numbering, since the copy suffix is already in the
				    	// name.
				    	fileName = makeUniqueCopyName(basePath, fileName + "." + extension, false);
				    	
						String result = FileUtil.writeFile(true, FileUtil.stringToBytes(treeText), basePath, fileName, 0L);
						
						// A success shows the base name without extension; a failure shows
						// writeFile's result text.
						if(FileUtil.isSuccess(result)) {
							String name = FileUtil.getBaseName(fileName);
							
							notifier.showDialog("성공: 저장\n(Success: saved)\n\n* 생성한 트리의 이름\n(Name of the tree created):\n\n" + name);
						} else {
							notifier.showFailure(result);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Keeps fileName when it is free, else returns the first free name(i).ext from i = 2. With
     * a.tre and a(2).tre present it returns a(3).tre.
     */
    String makeNumberedName(String basePath, String fileName) {
        if(FileUtil.exists(basePath + fileName)) {
            
        	String baseName = FileUtil.getBaseName(fileName);
        	String extension = FileUtil.getExtension(fileName);
        	
                // No upper limit; the loop ends when a free name is found.
                for(int i = 2;; ++i) {
                    String newName = baseName + "(" + i + ")." + extension;
                    if(!FileUtil.exists(basePath + newName)) {
                        return newName;
                    }
                }
        }
        
        return fileName;
    }

// ---- tree screen ----
/**
 * 트리 메모 화면 뷰.
 * 트리 리스트(TreeListView)와 추가/삭제/편집/본문/웹 링크 버튼을 구성한다.
 */
    // 리스트/버튼 컴포넌트
    TreeListView treeList;        // 메인 트리 리스트 뷰
    PageRenderer.PageLayer editButton;        // "편집" 버튼 (2프레임)
    PageRenderer.PageLayer linkButton;        // 웹 링크 버튼 (3프레임)

    // 본문 패널
    MenuPanel whiteboard;      // 선택된 항목의 내용을 보여주는 패널

    // 데이터
    String baseName;        // 파일명
    TreeStore extResStore;  // 복사된 외부 리소스 목록 (extres.dat)

    /** 트리 데이터를 불러오고 리스트와 버튼을 구성하는 메서드. */
    void loadTree(String filePath, FileUtil.FileEntry externalTre, FileUtil.FileEntry xmlFile, FileUtil.FileEntry htmlFile, boolean copied) {
        // Callers pass one source, and the sources are tried in the order filePath, externalTre,
        // xmlFile, htmlFile. The first call builds treeList and its callbacks, and later calls
        // reattach it. The text ends in treeText, the list is rebuilt from it, dataTree is parsed
        // unless the tree was imported, and the add, delete, edit, clipboard and link buttons are
        // created each time.
        try {
            // 기존 노드 리스트가 있으면 해제
            if (rootList != null) {
                // A root list still on screen is removed before the tree shows.
                rootList.release();
                rootList = null;
            }

            // treeList가 null일 때만 생성 (null이 아닐 때는 재사용)
            if (treeList == null) {
                // Created only once; the callbacks set here stay with it across trees.
                treeList = new TreeListView(context, context.mainLayout, screenWidth, percentOf(screenHeight, 70), percentOf(screenHeight, 10), true);
                treeList.changeCallback = new FileUtil.ClickCallback() {

                    @Override
                    public void onClick(FileUtil.ArgList<Object> args) {
                        try {
                            // Keeps the size for the next tree and saves it to tlfs.dat.
                            listFontSize = treeList.sliderValue;
                            FileUtil.saveValue(treeList.sliderValue, notifier.storagePath, "tlfs.dat", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                treeList.itemClickCallback = new FileUtil.ClickCallback() {
                    @Override
                    public void onClick(FileUtil.ArgList<Object> args) {
                        try {
                            String clickedText = treeList.getCurrentItem();
                            // Every tap updates the link button from the tapped item's text.
                            checkLinkUrl(clickedText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Long press runs a two-step move: the first picks the node, the second picks the
                // new parent.
                treeList.longPressHandler = new FileUtil.ActionHandler();
                treeList.longPressHandler.listener = new FileUtil.ActionListener() {
                    @Override
                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                        try {
                            // [0] Integer: 인덱스
                            int index = (int) args.get(0);
                            // getNodeAt()에는 index+1을 넘김
                            FileUtil.TreeNode selectedNode = dataTree.getNodeAt(index + 1);
                            // A row with no node does nothing.
                            if (selectedNode == null) return;
                            // 아이템이 선택된 상태라면 (이동할 곳을 선택하는 경우)
                            if (movingNode != null) {
                                // The pressed row is compared with the moving node's row to refuse a
                                // move of a node onto itself.
                                if (index == movingNode.getPosition()) {
                                    // 자기 자신
                                    notifier.showFailure("자기 자신의 항목으로 이동할 수 없습니다.\n다른 항목을 선택해 주십시오.\n(Unable to move to self item.\nPlease select a different item.)");
                                    return;
                                }

                                // Confirmation dialog for the second step of the move.
                                InfoDialog dlg = new InfoDialog(context);
                                // [0] View: 텍스트 뷰
                                String message = "* 이동할 항목(Item to move):\n" + movingNode.getText() + "\n\n→\n\n[ " + selectedNode.getText() + " ]\n항목의 하위 항목으로 이동합니다\n(Move to the sub-item of the item)";
                                View[] arr = new View[]{ viewFactory.createTextView(message) };
                                dlg.secondButtonAction = new FileUtil.ActionHandler();
                                // [0] TreeNode: 타겟 노드
                                dlg.secondButtonAction.args = new FileUtil.ArgList<>();
                                dlg.secondButtonAction.args.put(0, selectedNode);
                                dlg.secondButtonAction.listener = new FileUtil.ActionListener() {
                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            FileUtil.TreeNode targetNode = (FileUtil.TreeNode) args.get(0);
                                            if (targetNode != null) {
                                                if (movingNode != null) {
                                                    // 깊이 1의 항목이면 그 부모를 타겟으로 사용
                                                    if (targetNode.depth == 1 && targetNode.parent != null) {
                                                        targetNode = targetNode.parent;
                                                    }
                                                    // A target without children gets a list and the [+]
                                                    // marker before the node is added.
                                                    if (targetNode.children == null) {
                                                        targetNode.children = new FileUtil.ArgList<>();
                                                        targetNode.setText("[+] " + targetNode.getText()); // 부모 노드면 태그 넣기
                                                    }
                                                    // The node is added to the new parent before it is
                                                    // removed from the old one.
                                                    targetNode.children.add(movingNode);
                                                    // 기존 부모로부터 분리
                                                    if (movingNode.parent != null) {
                                                        // 기존 부모가 있으면 부모 측에서 삭제
                                                        if (movingNode.parent.children != null) {
                                                            // An old parent left with no children loses its list
                                                            // and its marker.
                                                            movingNode.parent.children.remove(movingNode);
                                                            if (movingNode.parent.children.size() < 1) {
                                                                // 기존 부모의 자식 리스트가 비면 해제하고 태그 제거
                                                                movingNode.parent.children.clear();
                                                                movingNode.parent.children = null;
                                                                movingNode.parent.setText(FileUtil.stripTag(movingNode.parent.getText()));
                                                            }
                                                        }
                                                    }
                                                    // 신규 부모 설정
                                                    movingNode.parent = targetNode;
                                                    // refreshIndex renumbers the tree, toJson rebuilds
                                                    // treeText and loadTree redraws the list; the file
                                                    // is then saved on a background thread.
                                                    dataTree.refreshIndex();
                                                    treeText = treeList.toJson(dataTree);
                                                    // UI 갱신
                                                    treeList.loadTree(treeText);
                                                    // Ends the move mode.
                                                    movingNode = null;

                                                    notifier.showToast("성공: 이동 완료\n(Success: Move completed)");
                                                    // Saves the moved tree on a background thread.
                                                    startSaveTask();
                                                } else {
                                                    notifier.showUnknownError(3923);
                                                }
                                            } else {
                                                notifier.showUnknownError(3924);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                dlg.show(false, 0, null, "닫기(close)", "이동(move)", null, arr);
                            } else {
                                // Depth-1 nodes are never offered for moving.
                                if (selectedNode.depth == 1) return;
                                // 아이템이 선택되지 않은 상태라면 (이동할 아이템을 선택하는 경우)
                                InfoDialog dlg = new InfoDialog(context);
                                // [0] View: 텍스트 뷰
                                String itemText = FileUtil.stripTag(selectedNode.getText());
                                String message = "* 선택한 항목(selected item):\n\n" + itemText + "\n\n* 주의사항(Precautions)\n항목 이동 시 해당 항목에 하위 항목이 존재할 경우 모든 하위 항목이 같이 이동됩니다\n(When moving an item, if there are sub-items in the item, all sub-items are moved together.)";
                                View[] arr = new View[2];
                                arr[0] = viewFactory.createTextView(message);
                                dlg.secondButtonAction = new FileUtil.ActionHandler();
                                // [0] TreeNode: 타겟 노드
                                dlg.secondButtonAction.args = new FileUtil.ArgList<>();
                                dlg.secondButtonAction.args.put(0, selectedNode);
                                dlg.secondButtonAction.listener = new FileUtil.ActionListener() {
                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            FileUtil.TreeNode targetNode = (FileUtil.TreeNode) args.get(0);
                                            // 이동할 아이템을 선택함
                                            movingNode = targetNode;
                                            // The chosen node is kept in movingNode until the next
                                            // long press.
                                            if (movingNode != null) {
                                                notifier.showDialog("* 이동해야 할 항목 선택 후 롱 터치 메뉴를 다시 띄워주세요\n(Select the item to be moved and bring up the long touch menu again)");
                                            } else {
                                                notifier.showUnknownError(1948);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                dlg.show(false, 0, "롱 터치 메뉴(Long Touch Menu)", "닫기(close)", "이동(move)", null, arr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else {
                // Reuse path: the list is attached again and shown if it was hidden.
                treeList.attach();
                if (treeList.listHidden) treeList.showList();
            }

            // 0 means no saved size, so 2% of the screen height is used; on a 1920-pixel screen
            // that is 38.
            if (listFontSize == 0) listFontSize = percentOf(screenHeight, 2);
            if (boardFontSize == 0) boardFontSize = percentOf(screenHeight, 2);
            fromImport = false;
            // Imports are saved into TRE/, also after an opened external tree left basePath on EXTRE/.
            basePath = notifier.storagePath + "TRE/";
            // 파일 경로가 있는 경우 (기존 파일 열기)
            if (FileUtil.isNotEmpty(filePath)) {
                // basePath becomes the opened file's folder, so saves go back beside it.
                baseName = FileUtil.getBaseName(filePath);
                basePath = FileUtil.dirOf(filePath);
                byte[] raw = FileUtil.readFileBytes(filePath, 0, 0);
                // From here on treeText holds the whole file text.
                treeText = FileUtil.bytesToString(raw);
            } else if (externalTre != null) {
                // When copied is false this branch reads nothing, and treeText is left
                // unchanged.
                if (copied) {
                    // target dir : EXTRE
                    basePath = notifier.storagePath + "EXTRE/";
                    baseName = FileUtil.getBaseName(externalTre.name);
                    // Saves of an external tree go to EXTRE/ under its own name.
                    currentFileName = externalTre.name;
                    // Only a first open of this name copies the stream into EXTRE/ and records it
                    // in extResStore; opening the same name again reads the stream without
                    // copying.
                    byte[] content = readStreamBytes(externalTre.stream);
                    // 새 파일이면 복사 후 목록에 등록
                    if (FileUtil.notExists(basePath + externalTre.name)
                            && FileUtil.isSuccess(FileUtil.writeFile(true, content, basePath, externalTre.name, 0L))) {
                        if (extResStore == null) {
                            // 첫 번째 파일인 경우 store 생성
                            extResStore = new TreeStore(notifier.storagePath, "extres.dat");
                            // 첫 파일등록
                            extResStore.addFile(basePath + externalTre.name, true);
                        } else {
                            // 항목 추가
                            extResStore.addFile(basePath + externalTre.name, true);
                        }
                        // UI 갱신
                        refreshExternalListButton();
                    }
                    // The stream's text becomes the tree even when the copy was skipped.
                    treeText = FileUtil.bytesToString(content);
                }
            } else if (xmlFile != null) {
                // 가져오기된 파일의 파일명은 <원본>_fromXML.tre
                baseName = FileUtil.getBaseName(xmlFile.name);
                currentFileName = baseName + "_fromXML.tre";
                // 현재 폴더에서 겹치지 않는 파일명 생성
                currentFileName = makeUniqueFileName(basePath, currentFileName);
                // A null name stops the load with code 3892.
                if (currentFileName == null) {
                    notifier.showFailure("오류 코드 : 3892 : 정의되지 않은 오류\n(Error code: 3892 : undefined error)");
                    return;
                }
                byte[] raw = readStreamBytes(xmlFile.stream);
                String contents = FileUtil.bytesToString(raw);
                // XML import builds dataTree directly and toJson then serializes it. treeList must
                // already exist, which the block above ensures.
                dataTree = buildXmlTree(contents);
                // treeText now holds the serialized imported tree, in the same form
                // treeList.loadTree reads after edits.
                treeText = treeList.toJson(dataTree);
                // 가져온 트리는 아래에서 다시 파싱하지 않음
                fromImport = true;
            } else if (htmlFile != null) {
                // 가져오기된 파일의 파일명은 <원본>_fromHTML.tre
                currentFileName = FileUtil.getBaseName(htmlFile.name);
                currentFileName += "_fromHTML.tre";
                // 현재 폴더에서 겹치지 않는 파일명 생성
                currentFileName = makeUniqueFileName(basePath, currentFileName);
                if (currentFileName == null) {
                    notifier.showFailure("오류 코드 : 3893 : 정의되지 않은 오류\n(Error code: 3893 : undefined error)");
                    return;
                }
                byte[] raw = readStreamBytes(htmlFile.stream);
                String contents = FileUtil.bytesToString(raw);
                // HTML import goes the same way through buildListTree.
                dataTree = buildListTree(contents);
                treeText = treeList.toJson(dataTree);
                // 가져온 트리는 아래에서 다시 파싱하지 않음
                fromImport = true;
            }

            // TreeListView에 데이터 로드
            treeList.loadTreeSilently(treeText);
            // 리스트뷰 생성
            treeList.buildList(listFontSize);
            // Opened files are parsed from treeText; imports already have dataTree and keep it.
            if (!fromImport) dataTree = treeList.parseTree(treeText);
            if (dataTree == null) {
                notifier.showFailure("오류 코드 : 9234 : 정의되지 않은 오류\n(Error code: 9234 : undefined error)");
                return;
            }
            // The list gets the same tree the handlers change.
            treeList.rootNode = dataTree;
            // 화면 하단에 추가 버튼 생성
            addButton = backgroundLayer.createButton(R.drawable.btn_branch, percentOf(screenWidth, 30), percentOf(screenHeight, 10), 2);
            // 왼쪽 아래부터 채우기
            addButton.setPosition(percentOf(screenWidth, 5), percentOf(screenHeight, 85));
            addButton.setOnClickListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        addButton.view.setState(0);
                        // 현재 선택된 위치를 기준으로 다이얼로그 오픈
                        String itemText = treeList.getItemText(treeList.focusPosition);
                        // Tagged text loses its [+] or [-] marker and is cut to 10 characters for
                        // the prompt.
                        itemText = FileUtil.stripTag(itemText);
                        itemText = FileUtil.truncate(itemText, 10);
                        // add 다이얼로그 보여주기
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        dialog = new InfoDialog(context);
                        // [0] View: 텍스트 뷰, [1] EditText: 입력 칸
                        String message = "* 선택된 항목(Selected item):\n" + itemText + "\n\n* 항목에 추가할 내용을 입력해 주세요\n(Please enter the content to add to the item)";
                        View[] arr = new View[]{
                                viewFactory.createTextView(message),
                                viewFactory.createEditText(" [ 입력 칸(Input field) ]"),
                        };
                        // Kept so the on-show handler can focus it.
                        EditText content = (EditText) arr[1];
                        dialog.firstButtonAction = new FileUtil.ActionHandler();
                        dialog.firstButtonAction.listener = new FileUtil.ActionListener() {

                            @Override
                            public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                try {
                                    // [0] String: 내용 입력값
                                    String text = (String) getItemAt(args, 0);
                                    if (FileUtil.isBlank(text)) {
                                        notifier.showToast("실패: 텍스트를 입력해 주십시오\n(Failure: Nothing entered)");
                                    } else {
                                        try {
                                            // Typed special characters are made full-width before
                                            // they enter the tree text.
                                            text = replaceInvalidChars(text);
                                            int selectedPos = treeList.focusPosition;
                                            // Row 0 picks node 0, the top root; any other row n
                                            // picks node n + 1, so row 3 reads node 4.
                                            if (selectedPos > 0) selectedPos++;
                                            // The new item goes under this node.
                                            FileUtil.TreeNode selectedNode = dataTree.getNodeAt(selectedPos);
                                            if (selectedNode != null) {
                                                // 플래그 붙이기 (루트가 아닐때만)
                                                if (!FileUtil.isTagged(selectedNode.getText()) && selectedPos > 0) {
                                                    // Marks a parent with [+] when it gets its first
                                                    // child; the top root (position 0) never gets a
                                                    // marker.
                                                    selectedNode.insertText("[+] ", 0);
                                                }
                                                FileUtil.TreeNode newNode = selectedNode.addChild(text);
                                                selectedNode.modified = true;
                                                dataTree.refreshIndex();
                                                // The tree is serialized again and the list reloaded
                                                // from the new text.
                                                treeText = treeList.toJson(dataTree);
                                                // UI 갱신
                                                treeList.loadTree(treeText);
                                                notifier.showToast("성공: 추가\n(Success: added)");
                                                startSaveTask();
                                                // Selects the new node after a 500 ms delay.
                                                treeList.selectPosition(selectedPos, 500L, newNode);
                                            } else {
                                                notifier.showFailure("오류 코드: 2934 : 정의되지 않은 오류\n(Error code: 2934: undefined error)");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            notifier.showErrorDetail(7283, e);
                                        }
                                    }
                                } catch (Exception e) {
                                    reportError(e);
                                }
                            }
                        };
                        dialog.showAction = new FileUtil.ActionHandler();
                        dialog.showAction.args = new FileUtil.ArgList<>();
                        // The on-show handler receives the input field so it can show the soft
                        // keyboard for it.
                        dialog.showAction.args.put(0, content);
                        dialog.showAction.listener = new FileUtil.ActionListener() {

                            @Override
                            public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                try {
                                    // [0] EditText: 입력 필드 (소프트키보드 표시용)
                                    EditText text = (EditText) args.get(0);
                                    context.showSoftKeyboard(text);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // Add is the first button and cancel the second.
                        dialog.show(false, 0, null, "추가(Add)", "취소(cancel)", null, arr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 절삭 아이콘
            deleteButton = backgroundLayer.createButton(R.drawable.btn_cutbranch, addButton.getLayerWidth(), addButton.getLayerHeight(), 2);
            // Placed to the right of the add button.
            addButton.placeAfter(deleteButton, true);
            deleteButton.setOnClickListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // 삭제 버튼 클릭 시 현재 선택된 항목 삭제
                        deleteButton.view.setState(0);
                        // TreeListView의 focusPosition을 기준으로 아이템 선택 (추가와 동일한 방식)
                        int selectedPosition = treeList.focusPosition;
                        // Same row-to-node mapping as the add handler.
                        if (selectedPosition > 0) selectedPosition++;
                        FileUtil.TreeNode selectedNode = dataTree.getNodeAt(selectedPosition);
                        if (selectedNode != null) {
                            final FileUtil.TreeNode target = selectedNode;
                            String parentPath = null;
                            // Row 0 is the top root, so the confirmation calls it all data instead
                            // of showing a path.
                            if (selectedPosition > 0) {
                                // Path text of the selected item, shown in the confirmation.
                                StringBuilder pathBuf = selectedNode.buildPathText(null, 0, false);
                                parentPath = (pathBuf != null) ? pathBuf.toString() : null;
                            }
                            String msg2;
                            if (parentPath == null) msg2 = "뿌리(=모든 데이터)\nRoot (= all data)";
                            else msg2 = parentPath;
                            AlertDialogHelper alert = new AlertDialogHelper(context);
                            alert.positiveListener = new ClickListenerHolder();
                            alert.positiveListener.callback = new ClickListenerHolder.Callback() {
                                @Override
                                public void onEvent() {
                                    try {
                                        // 부모에 붙은 "[+] ", "[-] " 플래그 처리
                                        if (target.isNested()) {
                                            if (target.parent != null) {
                                                String itemText = target.parent.getText();
                                                if (FileUtil.isTagged(itemText)) {
                                                    // 부모의 플래그 제거
                                                    String str = FileUtil.stripTag(itemText);
                                                    target.parent.setText(str);
                                                }
                                            }
                                        }
                                        target.parent = null;
                                        dataTree.refreshIndex();
                                        treeText = treeList.toJson(dataTree);
                                        // UI 갱신
                                        treeList.loadTree(treeText);
                                        notifier.showToast("성공: 삭제\n(Success: deleted)");
                                        // 파일 저장
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    byte[] content = FileUtil.stringToBytes(treeText);
                                                    FileUtil.writeFile(true, content, basePath, currentFileName, 0L);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        thread.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // Delete confirmation with positive delete and negative cancel labels.
                            alert.show(false, 0, "삭제 최종 확인(Confirm final deletion)", "* 현재 선택된 항목과 그에 속해있는 모든 데이터가 삭제됩니다. 여기서 항목을 삭제하면 이후에 되돌릴 수 없습니다. 신중하게 선택해 주세요.\n(The currently selected item and all data belonging to it are deleted. Deleting an item here is irreversible. Please choose carefully.)\n\n* 선택된 항목의 내용(Content of selected item):\n" + msg2, "삭제(delete)", "취소(cancel)");
                        } else {
                            notifier.showFailure("오류 코드 : 3293 : 정의되지 않은 오류\n(Error code: 3293: undefined error)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifier.showErrorDetail(5293, e);
                    }
                }
            });
            // 아이콘 수정
            editButton = backgroundLayer.createButton(R.drawable.btn_edit, deleteButton.getLayerWidth(), deleteButton.getLayerHeight(), 2);
            deleteButton.placeAfter(editButton, true);
            editButton.setOnClickListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        editButton.view.setState(0);
                        // 편집 시작
                        int selectedPos = treeList.focusPosition;
                        // Row 0 is the top root and is never edited; any other row maps to node
                        // row + 1.
                        if (selectedPos > 0) {
                            // Looks up the node for the selected row.
                            FileUtil.TreeNode selectedNode = dataTree.getNodeAt(selectedPos + 1);
                            if (selectedNode != null) {
                                String itemText = selectedNode.getText();
                                if (FileUtil.isTagged(itemText)) itemText = FileUtil.stripTag(itemText);
                                // 다이얼로그 출력
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                dialog = new InfoDialog(context);
                                // [0] EditText: 편집 입력 필드
                                View[] arr = new View[]{
                                        viewFactory.createEditText(" [ 편집 내용 입력 칸\n(Edit content input field) ]"),
                                };
                                EditText editText = (EditText) arr[0];
                                // The field starts with the current text, its marker removed.
                                editText.setText(itemText);
                                dialog.firstButtonAction = new FileUtil.ActionHandler();
                                // 편집 확인 핸들러
                                dialog.firstButtonAction.listener = new FileUtil.ActionListener() {

                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            // [0] String: 편집된 텍스트
                                            String text = (String) getItemAt(args, 0);
                                            if (FileUtil.isBlank(text)) {
                                                notifier.showToast("실패: 입력된 내용이 없습니다\n(Failed: No input)");
                                            } else {
                                                text = replaceInvalidChars(text);
                                                // selectedNode is the node captured when the edit
                                                // button was pressed.
                                                String oldText = selectedNode.getText();
                                                StringBuilder buf = new StringBuilder();
                                                // 원본에 플래그 붙어있으면 복원 부착
                                                if (FileUtil.isTagged(oldText)) {
                                                    // Character 1 of tagged text is the sign inside the
                                                    // brackets, '+' in "[+] A", so the marker survives
                                                    // the edit.
                                                    char c = oldText.charAt(1);
                                                    if (c == '+') buf.append("[+] ");
                                                    else if (c == '-') buf.append("[-] ");
                                                }
                                                buf.append(text);
                                                // Only the text changes, so the tree needs no
                                                // renumbering.
                                                selectedNode.setText(buf.toString());
                                                treeText = treeList.toJson(dataTree);
                                                // UI 갱신
                                                treeList.loadTree(treeText);
                                                notifier.showToast("성공: 수정\n(Success: Edited)");
                                                // 파일 저장
                                                Thread thread = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            byte[] content = FileUtil.stringToBytes(treeText);
                                                            FileUtil.writeFile(true, content, basePath, currentFileName, 0L);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                thread.start();
                                            }
                                        } catch (Exception e) {
                                            reportError(e);
                                        }
                                    }
                                };
                                dialog.showAction = new FileUtil.ActionHandler();
                                dialog.showAction.args = new FileUtil.ArgList<>();
                                // [0] EditText: 입력 필드 (리셋/표시용)
                                dialog.showAction.args.put(0, editText);
                                dialog.showAction.listener = new FileUtil.ActionListener() {

                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            EditText edit = (EditText) args.get(0);
                                            // When the dialog appears, resetInput puts the cursor at the end
                                            // of the pre-filled text and the keyboard is shown for it.
                                            FileUtil.resetInput(edit);
                                            context.showSoftKeyboard(edit);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // Save is the first button and cancel the second.
                                dialog.show(false, 0, "편집(Edit)", "저장(save)", "취소(cancel)", null, arr);
                            } else {
                                notifier.showFailure("오류 코드 : 3502 : 정의되지 않은 오류\n(Error code: 3502: Undefined error)");
                            }
                        } else {
                            notifier.showToast("실패: 뿌리는 편집할 수 없습니다\n(Fail: Roots are not editable)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifier.showErrorDetail(6283, e);
                    }
                }
            });
            clipboardButton = backgroundLayer.createButton(R.drawable.btn_clipboard, editButton.getLayerWidth(), editButton.getLayerHeight(), 2);
            editButton.placeAfter(clipboardButton, true);
            clipboardButton.setOnClickListener(new FileUtil.ActionListener() {

                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        clipboardButton.view.setState(0);
                        // A second press while the whiteboard is open asks whether to close it.
                        if (whiteboard != null) {
                            showCloseDialog();
                        } else { // 트리메모 본문 띄우기
                            int selectedPos = treeList.focusPosition;
                            // Row 0 is the top root and has no content to show.
                            if (selectedPos < 1) {
                                notifier.showToast("항목을 선택해 주세요\n(Please select an item)");
                                return;
                            }
                            whiteboard = new MenuPanel(surfaceHolder, context, context.mainLayout, topLayout, scrollView, infoText);
                            whiteboard.placeLeft(0, percentOf(screenHeight, 10));
                            whiteboard.showSlider(percentOf(screenHeight, 68), boardFontSize, Color.BLACK, true, R.drawable.whiteboard, clipboardButton);
                            whiteboard.sliderCallback = new FileUtil.ClickCallback() {
                                @Override
                                public void onClick(FileUtil.ArgList<Object> args) {
                                    try {
                                        // Keeps the whiteboard size and saves it to blfs.dat as an
                                        // int.
                                        boardFontSize = whiteboard.sliderValue;
                                        FileUtil.saveValue((int) boardFontSize, notifier.storagePath, "blfs.dat", 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // Shows the panel before the long-click handler and its text are
                            // added.
                            whiteboard.showPanel();
                            whiteboard.setOnLongClick(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    try {
                                        TextView textView = (TextView) view;
                                        // 롱터치 후 2초 뒤 선택된 문자열을 처리
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    int start = textView.getSelectionStart(); //시작선택부분 커서의 위치
                                                    int end = textView.getSelectionEnd(); //끝선택부분 커서 위치

                                                    if (end-start <= 0) return; //선택문자열이 없는 경우 취소
                                                    // Text between the selection ends as they stand 2 s
                                                    // after the long press.
                                                    String text = textView.getText().toString().substring(start, end); //그 선택부분의 문자열
                                                    showWordMenu(text);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 2000L); // 2 seconds
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false lets the view's own long-click handling,
                                    // such as starting a text selection, run as well.
                                    return false;
                                }
                            });
                            // 항목의 내용을 가져와서 텍스트 뷰에 붙임
                            String itemText = treeList.getItemText(treeList.focusPosition);
                            String cuted;
                            if (FileUtil.isTagged(itemText)) {
                                cuted = FileUtil.stripTag(itemText);
                            } else {
                                cuted = itemText;
                            }
                            // While the whiteboard shows the item, the list and the edit buttons
                            // are hidden; onCloseConfirmed shows them again.
                            treeList.hideList();
                            // The item text without its marker goes onto the whiteboard.
                            whiteboard.setInfoText(cuted);
                            addButton.hide();
                            deleteButton.hide();
                            editButton.hide();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // 인터넷 링크 아이콘 (3프레임)
            linkButton = backgroundLayer.createButton(R.drawable.btn_linkweb, clipboardButton.view.getWidth() * 3, clipboardButton.getLayerHeight(), 3);
            // Right-aligned with a 2% margin, placed from the clipboard button's bottom.
            linkButton.setPosition(screenWidth - linkButton.view.getWidth() - percentOf(screenWidth, 2), clipboardButton.getBottom());
            // Stays in state 2 until a selected item yields a link.
            linkButton.view.setState(2);

            linkButton.setOnPressListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // 2번 상태가 아니면 누름(1번)으로 변경
                        if (linkButton.view.state != 2) {
                            // Press shows frame 1 only when a link exists.
                            linkButton.view.setState(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            linkButton.setOnReleaseListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // 현재 눌린 상태(1번)라면 원래 상태(0번)로 복구
                        if (linkButton.view.state == 1) {
                            // Release restores frame 0 before the link opens.
                            linkButton.view.setState(0);
                        }
                        // 2번 상태가 아니고 링크가 있는 경우에만 링크 열기
                        if (linkButton.view.state != 2 && FileUtil.isNotEmpty(linkUrl)) {
                            if (FileUtil.isNetworkAvailable(context)) {
                                // The activity opens the address.
                                context.openUrl(linkUrl);
                            } else {
                                notifier.showToast("실패: 인터넷이 연결되어 있지 않습니다.\n인터넷 연결 후 다시 시도해 주세요.\n(Failed: No internet connection.\nPlease try again after connecting to the Internet.)");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            notifier.showErrorDetail(2934, e);
        }
    }

// ---- external TRE list ----
//
// [주의] 변수를 소스의 처음에 몰아서 선언해 놓으면 나중에 코드를 수정할 때 그 변수가 다른 곳에서도 쓰이는 것을 일일히 검색하고 고려해야 하므로
// 수정이 어려워져서 매우 곤란합니다.
// 반드시, 1. 그 변수를 그곳(class 처음 부분에 몰아서 선언해 놓은 곳)이 아니라 그 변수가 처음으로 사용되는 함수 내부에서 선언하고,
// 2. 나중에 별도의 함수를 새로 만들어서 여러 함수에서 그 변수를 사용해야 할 필요가 생겼을 때만 지역변수를 multiple args로 만들어 주는 것을 권장합니다.
//
	// 파일 목록 창
	public FileUtil.ItemNodeList externalList;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// [Extres 목록 부분]
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	// 주어진 목록을 보여주는 창을 만드는 함수
	void showFileList(String[] fileNames) {
		// Shows the external TRE paths by file name. A tapped row offers open, which after the
		// delayed ad chain opens the full path through loadTree, or remove, which after
		// confirmation takes the path off extres.dat's list.
		try {
				
			if(fileNames == null) { return; }
			
			// Display names are the file-name part; the full paths stay in fileNames for opening
			// and removing.
			String[] dispNames = new String[fileNames.length];
			for(int i=0; i<fileNames.length; i++) {
				dispNames[i] = FileUtil.getFileName(fileNames[i]);
			}
			
			// The external list button is passed to the list, which is 70% of the screen height
			// tall.
			this.externalList = new FileUtil.ItemNodeList(this.context.mainLayout, this.externalListButton, this.screenWidth, TreeMemoView.this.percentOf(this.screenHeight, 70));
			this.externalList.actionHandler = new FileUtil.ActionHandler();
			this.externalList.actionHandler.args = new FileUtil.ArgList<Object>();
			// Slot 1 holds the display names; the list fills slot 0 with the touched row.
			this.externalList.actionHandler.args.put(1, dispNames); // (name) string array
			
			this.externalList.actionHandler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						// Touched row index supplied by the list.
						final int index = (Integer) args.get(0);
						final String[] names = (String[]) args.get(1);
						
						AlertDialogHelper alertDlg = new AlertDialogHelper(TreeMemoView.this.context);
						alertDlg.positiveListener = new ClickListenerHolder();
						alertDlg.positiveListener.callback = new ClickListenerHolder.Callback() {
							@Override
							public void onEvent() {
								try {

									// 광고 창을 띄운 뒤, 잠시 후 선택된 파일을 엽니다.
									if(TreeMemoView.this.checkAdAvailable() == false) {
										return;
									}

									// Any earlier wait dialog is closed first, so only one is ever
									// tracked in adDialog.
									if(TreeMemoView.this.adDialog != null) {
										TreeMemoView.this.adDialog.dismiss();
									}
									
									TreeMemoView.this.adDialog = new InfoDialog(TreeMemoView.this.context);
									View[] views = new View[1];
									views[0] = TreeMemoView.this.viewFactory.createTextView(
											"TRE 파일을 읽고 있습니다. 잠시 기다려 주십시오...\n" +
											"(Reading a file. Please wait...)\n"
										);
									
									TreeMemoView.this.adDialog.showAction = new FileUtil.ActionHandler();
									// Once the wait dialog has appeared, the chain waits
									// timeoutMillis, starts the animator if none exists, waits
									// another 2000 ms and then opens the file, about 4000 ms in
									// all with the default timeout.
									TreeMemoView.this.adDialog.showAction.listener = new FileUtil.ActionListener() {
										@Override
										public void onTouchEvent(FileUtil.ArgList<Object> args) {
											try {
											
												FileUtil.DelayedTask task = new FileUtil.DelayedTask();
												task.callback = new FileUtil.ClickCallback() {
													@Override
													public void onClick(FileUtil.ArgList<Object> args) {
														try {
															
															if(TreeMemoView.this.context.memoAnimator == null) {
																TreeMemoView.this.context.startMemoAnimator(); // 애니메이터를 하나 만들어 줍니다
															}
															
															FileUtil.DelayedTask task = new FileUtil.DelayedTask();
															task.callback = new FileUtil.ClickCallback() {
																@Override
																public void onClick(FileUtil.ArgList<Object> args) {
																	try {
																		if(TreeMemoView.this.adDialog != null) { 
																			TreeMemoView.this.adDialog.dismiss(); 
																			TreeMemoView.this.adDialog = null; 
																		}
																		if(TreeMemoView.this.externalList != null) { 
																			TreeMemoView.this.externalList.release(); 
																			TreeMemoView.this.externalList = null; 
																		}
																		// currentFileName is set here because loadTree's
																		// path branch does not set it, and saves write to
																		// basePath plus currentFileName.
																		TreeMemoView.this.currentFileName = FileUtil.getFileName(fileNames[index]); // 파일이름만 따로 분리해 내서 전역변수에 보관해 놓습니다.
																		// The full path makes basePath its folder.
																		TreeMemoView.this.loadTree(fileNames[index], null, null, null, false);
																	} catch(Exception e) {
																		e.printStackTrace();
																	}
																}
															};
															// Second wait of the chain, measured from the first
															// step.
															task.run(2000);
															TreeMemoView.this.refreshAd();
														} catch(Exception e) {
															e.printStackTrace();
														}
													}
												};
												// First wait, measured from when the dialog appears.
												task.run(TreeMemoView.this.timeoutMillis);
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									TreeMemoView.this.adDialog.show(
										false,
										0,
										"잠시 후 광고(AD after a while)",
										null, null, null,
										views
									);
									
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						};
						alertDlg.negativeListener = new ClickListenerHolder();
						alertDlg.negativeListener.callback = new ClickListenerHolder.Callback() {
							@Override
							public void onEvent() {
								try {
									// Separate confirmation before removing the row.
									AlertDialogHelper alertDlg = new AlertDialogHelper(TreeMemoView.this.context);
									alertDlg.positiveListener = new ClickListenerHolder();
									alertDlg.positiveListener.callback = new ClickListenerHolder.Callback() {
										@Override
										public void onEvent() {
											try {
												if(TreeMemoView.this.extResStore != null) {
													
													// remove is given the full path, the form addFile
													// stored.
													if(TreeMemoView.this.extResStore.remove(fileNames[index])) {
														TreeMemoView.this.refreshExternalListButton();
														// The list is read again so the removed row
														// disappears.
														TreeMemoView.this.reloadExternalList(); // 외부 목록을 다시 읽어서 보여주기
														TreeMemoView.this.notifier.showToast("성공: 제거\n(Success: removed)");
													} else {
														TreeMemoView.this.notifier.showToast("실패: 오류 코드 : 1923 : 정의되지 않은 오류\n(Failure: Error code: 1923: undefined error)");
													}
												}
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									};
									alertDlg.show(
										false, 
										0, 
										"제거(remove)", 
										"* 선택된 항목(Selected item):\n\n" + fileNames[index] + "\n\n" + 
										"* 실제 파일을 삭제하는 것이 아니며 목록에서만 제거하는 것입니다. 이 항목을 목록에서 제거하시겠습니까?\n" +
										"(It is not deleting the actual files, it is just removing them from the list. Are you sure you want to remove this item from the list?)",
										"제거(remove)", "취소(cancel)"
									);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						};
						alertDlg.show(
							false, 
							" ", 
							"* 선택된 항목(Selected item):\n\n" + names[index],
							"열기(open)", "제거(remove)", "취소(cancel)"
						);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			this.externalList.setSelectedIndex(-1); // 기본선택 제거
			// Displays the names 20% down from the top.
			this.externalList.display(0, this.percentOf(this.screenHeight, 20), dispNames, true, R.drawable.extres_board);
			// Re-sorts the draw list after the list has been displayed.
			this.pruneDrawLayers();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void reloadExternalList() {
		try {
			if(this.externalList != null) { this.externalList.release(); this.externalList = null; }
			if(this.extResStore == null) {
				// The store is created the first time it is needed here.
				this.extResStore = new TreeStore(notifier.storagePath, "extres.dat");
			}
			
			// Null means no list could be read.
			FileUtil.StringBag bag = this.extResStore.load();
			
			if(bag == null) {
				notifier.showToast("외부 TRE 목록을 찾을 수 없습니다\n" + "(External TRE list not found)");
			} else {
			
				String[] f = bag.toArray();
				if(f == null) {
					notifier.showToast("외부 TRE 목록을 찾을 수 없습니다\n" + "(External TRE list not found)");
				} else {
			
					// 각각의 항목이 있는지 확인 후 없는 항목은 제거해서 압축해서 내보냅니다.
					boolean doPack = false;
					for(int i=0; i<f.length; i++) {
						// Paths whose files no longer exist are set to null before compacting.
						if(FileUtil.exists(f[i]) == false) {
							f[i] = null;
							doPack = true;
						}
					}
					
					if(doPack) { 
						// compactNames receives the array with missing paths set to null.
						String[] compact = FileUtil.compactNames(f);
						this.showFileList(compact);
					} else { 
						this.showFileList(f); 
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// 300ms 후에 주어진 입력창을 AppContext 쪽에 넘겨 처리하게 합니다.
	void activateEditTextLater(EditText text) {
		try {
			FileUtil.DelayedTask task = new FileUtil.DelayedTask();
			task.args = new FileUtil.ArgList<Object>();
			task.args.put(0, text);
			task.callback = new FileUtil.ClickCallback() {
				@Override
				public void onClick(FileUtil.ArgList<Object> args) {
					try {
						EditText text = (EditText) args.get(0);
						TreeMemoView.this.context.showSoftKeyboard(text);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			task.run(300);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

// ---- root list ----
    public FileUtil.ItemNodeList rootList; // 루트 목록

    /**
     * Shows the given .tre names, or the .tre files in basePath when requested is null, sorted. A
     * tapped row offers open, rename (refused when the new name exists) or delete with
     * confirmation; a missing listing is reported as an error. Names are used without extension,
     * and .tre is appended for each file operation.
     */
    void showRootList(String[] requested) {
        try {
            // 기존 목록 삭제
            if (rootList != null) {
                rootList.release();
                rootList = null;
            }
            // 목록 읽기
            final String[] names = (requested != null) ? requested : FileUtil.listFiles(null, FileUtil.withExtension(basePath, "tre"));
            // Sorts the names before they are shown, so rows follow the sorted order.
            FileUtil.sortNames(names);
            if (names == null) throw new Exception("트리 부재(no tree)");
            // 루트 노드 표시 및 선택
            rootList = new FileUtil.ItemNodeList(context.mainLayout, openRootButton, screenWidth, percentOf(screenHeight, 70));
            rootList.actionHandler = new FileUtil.ActionHandler();
            rootList.actionHandler.listener = new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // The touched row indexes the names array captured for this listing, so
                        // after any rename or delete the list is rebuilt with showRootList(null) so
                        // rows and names stay in step.
                        final int index = (int) args.get(0);
                        // 선택 이후 동작
                        AlertDialogHelper dialog = new AlertDialogHelper(context);
                        // 열기
                        dialog.positiveListener = new ClickListenerHolder();
                        dialog.positiveListener.callback = new ClickListenerHolder.Callback() {
                            @Override
                            public void onEvent() {
                                try {
                                    // 선택한 트리 열기: 현재 트리 리스트를 삭제
                                    if (externalList != null) {
                                        externalList.release();
                                        externalList = null;
                                    }
                                    // The row's name becomes baseName, and .tre is appended for
                                    // the file name.
                                    baseName = names[index];
                                    currentFileName = baseName + ".tre";
                                    // Reads basePath plus the name, so basePath must still point
                                    // at TRE/.
                                    loadTree(basePath + currentFileName, null, null, null, false);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };
                        // 이름 변경
                        dialog.negativeListener = new ClickListenerHolder();
                        dialog.negativeListener.callback = new ClickListenerHolder.Callback() {
                            @Override
                            public void onEvent() {
                                try {
                                    final InfoDialog k = new InfoDialog(context);
                                    // 메시지, 편집, 삭제 버튼
                                    View[] views = new View[3];
                                    // 메시지
                                    views[0] = viewFactory.createTextView("새로운 이름을 입력해 주세요\n(Please enter a new name)");
                                    // 편집
                                    final EditText text = viewFactory.createEditText(" [ 새로운 이름 입력(input new name) ]");
                                    // Starts from the current name with all of it selected for
                                    // replacing.
                                    text.setText(names[index]);
                                    // Selecting all lets typing replace the old name at once.
                                    FileUtil.selectAll(text);
                                    views[1] = text;
                                    // 텍스트 모두 삭제
                                    FileUtil.DialogBuilder builder = new FileUtil.DialogBuilder(text, "↑ 이름 삭제(delete name)", context);
                                    builder.handler.listener = new FileUtil.ActionListener() {
                                        @Override
                                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                            try {
                                                final EditText e = (EditText) args.get(0);
                                                if (e != null) {
                                                    e.setText("");
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    views[2] = builder.view;
                                    // 새 이름 처리
                                    k.secondButtonAction = new FileUtil.ActionHandler();
                                    k.secondButtonAction.listener = new FileUtil.ActionListener() {
                                        @Override
                                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                            try {
                                                // The dialog passes the typed name in slot 0; .tre
                                                // is appended before the clash check.
                                                final String newFileName = ((String) args.get(0)) + ".tre";
                                                if (FileUtil.exists(basePath + newFileName)) {
                                                    notifier.showToast("실패: 이미 같은 이름의 뿌리가 있습니다\n(Failure: there is already a root with the same name)");
                                                } else {
                                                    // 파일 이름 바꾸기
                                                    String r = FileUtil.renameFile(basePath + names[index] + ".tre", basePath + newFileName, true);
                                                    if (FileUtil.isSuccess(r)) {
                                                        notifier.showToast("성공: 이름이 변경되었습니다\n(Success: Name changed)");
                                                        // 뿌리 목록 다시 표시
                                                        showRootList(null);
                                                    } else {
                                                        notifier.showFailure(r);
                                                    }
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    // 창이 나타나면 입력칸 활성화
                                    k.showAction = new FileUtil.ActionHandler();
                                    k.showAction.args = new FileUtil.ArgList<>();
                                    // The name field sits at slot 0 of the on-show handler's
                                    // arguments, which is where its listener reads it.
                                    k.showAction.args.put(0, text);
                                    k.showAction.listener = new FileUtil.ActionListener() {
                                        @Override
                                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                            try {
                                                final EditText e = (EditText) args.get(0);
                                                // Focus and keyboard come 300 ms after the dialog
                                                // shows.
                                                activateEditTextLater(e);
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    k.show(false, 0, null, "취소(cancel)", "저장(save)", null, views);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };
                        // 삭제
                        dialog.neutralListener = new ClickListenerHolder();
                        dialog.neutralListener.callback = new ClickListenerHolder.Callback() {
                            @Override
                            public void onEvent() {
                                try {
                                    // 선택한 트리 삭제: 확인 창
                                    AlertDialogHelper dialog = new AlertDialogHelper(context);
                                    dialog.positiveListener = new ClickListenerHolder();
                                    dialog.positiveListener.callback = new ClickListenerHolder.Callback() {
                                        @Override
                                        public void onEvent() {
                                            try {
                                                // 삭제
                                                if (FileUtil.deleteFile(basePath + names[index] + ".tre")) {
                                                    // The list is rebuilt and the open-root button
                                                    // updated after a delete.
                                                    notifier.showToast("성공: 삭제\n(Success: deleted)");
                                                    // 뿌리 목록 다시 표시
                                                    showRootList(null);
                                                    // true shows the no-root toast when the last tree is
                                                    // gone.
                                                    refreshRootButton(true);
                                                } else {
                                                    notifier.showToast("삭제 실패: 정의되지 않은 오류\n(Delete failed: undefined error)");
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    // Asks before deleting, naming the tree twice for the two
                                    // languages.
                                    dialog.show(false, 0, " ", "뿌리: " + names[index] + "\n를 정말로 삭제할까요?\n(Really delete the root " + names[index] + " ?)", "삭제(delete)", "취소(cancel)");
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };
                        // The three labels map in order to positiveListener, negativeListener and
                        // neutralListener.
                        dialog.show(false, " ", "* 선택된 항목(Selected item):\n\n" + names[index], "열기(open)", "이름 변경(rename)", "삭제(delete)");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            // 선택 초기화
            rootList.setSelectedIndex(-1);
            // 목록 표시
            rootList.display(0.0F, percentOf(screenHeight, 20), names, true, R.drawable.back_treelist);
        } catch (Exception exception) {
            reportError(exception);
        }
    }

    // 트리 내보내기: 텍스트로 생성하기
    void exportToText() {
        // Writes dataTree as text into TXT/ under the open file's name, with a unique name when
        // taken, then offers to open the folder.
        try {
            if (dataTree == null) {
                // 트리가 없으면 텍스트로 내보낼 수 없다
                notifier.showUnknownError(1938);
                return;
            }
            // Returns null when there is nothing to write.
            StringBuilder b = dataTree.toText(null, 0, false);
            if (b == null) {
                notifier.showToast("실패: 변환할 데이터가 없습니다\n(Failure: No data to convert)");
                return;
            }
            final String text = b.toString();
            if (FileUtil.isBlank(text)) {
                notifier.showToast("실패: 변환할 데이터가 없습니다\n(Failure: No data to convert)");
                return;
            }
            String savePath = notifier.storagePath + "TXT/";
            // Named after the open file with .txt.
            String saveName = FileUtil.getBaseName(currentFileName) + ".txt";
            if (FileUtil.exists(savePath + saveName)) {
                // uniqueName picks a free name when this one is taken.
                saveName = FileUtil.uniqueName(savePath, saveName, true);
            }
            // 트리 내보내기: 파일에 텍스트로 저장하기
            String r = FileUtil.writeFile(true, FileUtil.stringToBytes(text), savePath, saveName, 0L);
            if (FileUtil.isSuccess(r)) {
                // 저장 결과 표시
                final InfoDialog k = new InfoDialog(context);
                View[] views = new View[2];
                views[0] = viewFactory.createTextView("저장 파일:\n" + saveName);
                // [ 저장 폴더 열기 ]
                final DialogBuilder builder = new DialogBuilder(savePath, "저장 폴더 열기\n(open saved folder)", context);
                builder.handler.listener = new ActionListener() {
                    @Override
                    public void onTouchEvent(ArgList<Object> args) {
                        try {
                            // Opens the folder passed as slot 0.
                            new FileBrowser(context).open((String) args.get(0), false, true, null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                };
                views[1] = builder.view;
                k.show(false, 0, "저장 성공", "[ 닫 기 ]", null, null, views);
            } else {
                notifier.showUnknownError(5923, r);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 가상 우클릭 메뉴: 선택된 단어 웹 검색 및 복사
    void showWordMenu(String selection) {
        // Shows the selected word in an editable field with a web-search and a copy button; copy
        // reopens the menu with the same, possibly edited, word.
        try {
            final InfoDialog k = new InfoDialog(context);
            View[] views = new View[4];
            // 1) 선택된 단어 보기
            final EditText word = viewFactory.createEditText(" [ 선택된 단어(Selected Word) ]");
            // [ 선택 단어 웹 검색(Web search for selected word) ]
            final DialogBuilder searchBuilder = new DialogBuilder(context, "선택된 단어 웹 검색\n(Web search for selected word)");
            searchBuilder.build();
            searchBuilder.handler = new ActionHandler();
            searchBuilder.handler.args = new ArgList<>();
            searchBuilder.handler.args.put(0, word);
            searchBuilder.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                    try {
                        final EditText text = (EditText) args.get(0);
                        // Searches the field's current text, including the user's edits.
                        final String w = FileUtil.textOf(text);
                        // The activity runs the web search.
                        context.webSearch(w);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            views[0] = searchBuilder.view;
            // 2) [ 단어 복사(copy word) ]
            final DialogBuilder copyBuilder = new DialogBuilder(word, "단어 복사\n(copy word)", context);
            // The dialog goes into slot 1 beside the field in slot 0, so the handler can close it
            // before reopening.
            copyBuilder.handler.args.put(1, k);
            copyBuilder.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                    try {
                        final EditText text = (EditText) args.get(0);
                        final InfoDialog k = (InfoDialog) args.get(1);
                        final String w = FileUtil.textOf(text);
                        // 클립 복사: word
                        if (FileUtil.isBlank(w)) {
                            // 빈 문자열은 복사하지 않는다
                            notifier.showDialog("실패: 복사할 문자열이 없습니다\n(Failed: No string to copy)");
                        } else {
                            // Only text with content is copied.
                            new ClipboardHelper(context).copyToClipboard(w);
                            notifier.showDialog("성공: 복사했습니다\n(Success: Copied text)");
                        }
                        // 현재 대화창을 닫고 같은 단어로 다시 연다
                        if (k != null) {
                            k.dismiss();
                        }
                        showWordMenu(w);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            views[1] = copyBuilder.view;
            // 설명
            views[2] = viewFactory.createTextView("*선택된 단어가 원하는 단어가 아닐 경우 편집하세요\n(If the selected word is not the one you want, edit it)\n\n* 선택된 단어(Selected word) :");
            if (FileUtil.hasText(selection)) {
                // The selection is placed and fully selected, ready to edit.
                word.setText(selection);
                FileUtil.selectAll(word);
            }
            views[3] = word;
            k.show(false, 0, "가상 우클릭 메뉴\n(Virtual right-click menu)", "닫기(close)", null, null, views);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Null or zero length counts as empty.
     */
    boolean isEmpty(String[] names) {
        if (names == null) {
            return true;
        }
        try {
            return names.length < 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

    /**
     * Null or zero length counts as empty.
     */
    boolean isEmpty(int[] ints) {
        if (ints == null) {
            return true;
        }
        try {
            return ints.length < 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

    boolean isNotEmpty(String[] names) {
        return !isEmpty(names);
    }

    void loadRootList() throws Exception {
        // basePath must be set before the listing, because showRootList and every callback it
        // creates build file paths from basePath at click time.
        basePath = notifier.storagePath + "TRE/";
        // 루트 노드 표시 및 선택
        showRootList(FileUtil.listFiles(null, FileUtil.withExtension(basePath, "tre")));
    }

// ---- root and external buttons, HTML export ----
/** Views tree and notes. */
	PageRenderer.PageLayer openRootButton;
	/**
	 * Created by refreshExternalListButton while extres.dat records at least one file, and
	 * released when it records none.
	 */
	PageRenderer.PageLayer externalListButton;

	/**
	 * Counts presses of the open-root button: presses 1 and 2 load the list directly, press 3 goes
	 * through the AdRequest wait dialog and resets the count, so every third press shows it.
	 */
	int clickCount;

	/**
	 * Resets basePath to TRE/ and lists its .tre files. With at least one, the open-root button is
	 * created once beside add-root; with none it is released, and showEmptyToast adds a no-root
	 * toast.
	 */
	void refreshRootButton(boolean showEmptyToast) {
		try {
			// Assigns basePath as a side effect, so later file actions read TRE/.
			String roots[] = FileUtil.listFiles((basePath = notifier.storagePath + "TRE/"), "tre");
			if (isNotEmpty(roots)) { // This doesn't try to read it when there is no files.
				if (openRootButton == null) {
					// Same size as add-root and placed after it.
					openRootButton = backgroundLayer.createButton(R.drawable.btn_forest, addRootButton.getLayerWidth(), addRootButton.getLayerHeight(), 2);
					addRootButton.placeAfter(openRootButton, true);
					openRootButton.setOutline(4.0F, Color.WHITE);
					openRootButton.label = new FileUtil.StringBag("\ubfcc\ub9ac \uc5f4\uae30");
					openRootButton.label.set(1, "(open root)");
					openRootButton.updateLabel();
					openRootButton.setOnClickListener(new FileUtil.ActionListener() {

						@Override
						public void onTouchEvent(FileUtil.ArgList<Object> args) {
							try {
								openRootButton.view.setState(0);
							} catch (Exception e) {
								try {
									e.printStackTrace();
								} catch (Exception e2) {
									reportError(e2);
									return;
								}
							}
							try {
								if (clickCount > 0) {
									// Every other click goes through the loading dialog
									if (clickCount % 0x02 == 0x00) {
										clickCount = 0;
										// Loads the list from the finish handler, about 2 s after
										// the wait dialog appears.
										AdRequest request = new AdRequest();
										request.finishListener = new FileUtil.ActionHandler();
										request.finishListener.listener = new FileUtil.ActionListener() {
											@Override
											public void onTouchEvent(FileUtil.ArgList<Object> args) {
												try {
													loadRootList(); // To load the root list
												} catch (Exception e) {
													reportError(e);
												}
											}
										};
										// Offline, nothing loads and the count stays at 0.
										request.showMessage("\ud30c\uc77c \ubaa9\ub85d\uc744 \uc77d\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624...\n(Reading a list of files. Please wait...)");
									} else {
										++clickCount;
										loadRootList(); // To load the root list
									}
								} else {
									++clickCount;
									// First press counts up and loads at once.
									loadRootList(); // To load the root list
								}
							} catch (Exception e) {
								reportError(e);
							}
						}
					});
				}
			} else { // There is no root files
				if (openRootButton != null) {
					// The button goes away when TRE/ has no .tre files.
					openRootButton.release();
					openRootButton = null;
				}
				if (showEmptyToast) {
					notifier.showToast("\ubfcc\ub9ac\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(There is no root)");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 
	*To make the button for the external TRE file list.
	*/

	void refreshExternalListButton() {
		try {
			int cnt = 0; // Try to read the count of the resource.
			// The count is the int at offset 0 of extres.dat; a missing file counts as 0.
			if (FileUtil.exists(notifier.storagePath + "extres.dat")) {
				cnt = FileUtil.readInt(notifier.storagePath + "extres.dat", 0);
			}
			if (cnt > 0) {
				if (externalListButton == null) {
					externalListButton = backgroundLayer.createButton(R.drawable.btn_doc, externalOpenButton.getLayerWidth(), externalOpenButton.getLayerHeight(), 2);
					externalOpenButton.placeAfter(externalListButton, true);
					externalListButton.offset(percentOf(screenWidth, 2), 0);
					externalListButton.setOutline(3.0F, Color.WHITE);
					externalListButton.label = new FileUtil.StringBag("\uc678\ubd80 TRE \ubaa9\ub85d");
					externalListButton.label.set(1, "(External TRE list)");
					externalListButton.updateLabel();
					externalListButton.padding += percentOf(screenWidth, 1); // one percent more gap

					externalListButton.setOnClickListener(new FileUtil.ActionListener() {
						@Override
						public void onTouchEvent(FileUtil.ArgList<Object> args) {
							try {
								if (externalListButton != null && externalListButton.view != null) {
									externalListButton.view.setState(0);
								}
								// Builds the list again each time from extres.dat.
								reloadExternalList();
							} catch (Exception e) {
								e.printStackTrace();
								notifier.showErrorDetail(3492, e);
							}
						}
					});
				}
			} else { // There is no external sources
				if (externalListButton != null) {
					// Released when no external files are recorded.
					externalListButton.release();
					externalListButton = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Dismisses the given dialog, if any, and returns a new one.
	InfoDialog replaceDialog(InfoDialog dialog) {
		if (dialog != null) {
			// A failed dismiss is only logged, so a new dialog is always returned.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new InfoDialog(context);
	}

	// It shows dialog which creates a root and presses save button, it creates a root.
	void showCreateRootDialog() {
		// Asks for a name and writes a new .tre holding only the top root item. An empty name
		// becomes a timestamp; a taken name shows a toast and reopens this dialog.
		try {
			InfoDialog d = new InfoDialog(context);
			View[] views = new View[2];
			views[0] = viewFactory.createTextView("\ubfcc\ub9ac\uc758 \uc774\ub984\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694.\n\uc544\ubb34\uac83\ub3c4 \uc785\ub825\ud558\uc9c0 \uc54a\uc73c\uba74 \ud604\uc7ac \uc2dc\uac04\uc744 \ubfcc\ub9ac\uc758 \uc774\ub984\uc73c\ub85c \uc124\uc815\ud569\ub2c8\ub2e4.\n\ubfcc\ub9ac\uc758 \uc774\ub984\uc740 \ub098\uc911\uc5d0 \ubcc0\uacbd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n(Please enter the name of the root.\nIf nothing is entered, the current time is set to the name of the root.\nThe name of the root can be changed later.)");
			EditText et = viewFactory.createEditText(" [ \ubfcc\ub9ac \uc774\ub984 \uc785\ub825\n(input root name) ]");
			try {
				et.setHintTextColor(Color.argb(255, 85, 85, 85));
			} catch (Exception ev) {
				ev.printStackTrace();
			}
			views[1] = et;
			d.secondButtonAction = new FileUtil.ActionHandler();
			d.secondButtonAction.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {        // File name is given when dialog button is 'save'
					try {
						String fn = (String) args.get(0);
						refreshRootButton(false); // sets basePath to TRE/ again: an opened external tree left it on EXTRE/
						// Empty input gets a timestamp name.
						fn = (FileUtil.isEmpty(fn)) ? FileUtil.getTimestamp() : fn;    // Uses time stamp for filename when it is empty
						fn += ".tre";
						if (FileUtil.exists(basePath + fn)) {
							notifier.showToast("\uc774\ubbf8 \uac19\uc740 \uc774\ub984\uc758 \ubfcc\ub9ac\uac00 \uc788\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \uc774\ub984\uc744 \uc9c0\uc5b4\uc8fc\uc138\uc694.\n(There is already a root with the same name. Please give me another name.)");
							// Asks again for a different name.
							showCreateRootDialog();
						} else {
							// The new file holds one item with id 1, the same quoted form that
							// searchPages scans.
							String rc = FileUtil.writeFile(true, "{ 'root': [ { 'item':'\ubfcc\ub9ac(Root)', 'id':'1' } ] }".getBytes(), basePath, fn, 0L);
							if (FileUtil.isSuccess(rc)) {
								notifier.showToast("\uc131\uacf5: \ubfcc\ub9ac\ub97c \ub9cc\ub4e4\uc5c8\uc2b5\ub2c8\ub2e4\n(Success: Created Root)");
								// Creates the open-root button if this is the first tree.
								refreshRootButton(false);    // No message when no root is found
							} else {
								notifier.showFailure(rc);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			d.show(false, 0, null, "\ucde8\uc18c(cancel)", "\uc800\uc7a5(Save)", null, views);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Escapes the five HTML-special characters, so '<' becomes &lt;; all others are appended as
	 * they are.
	 */
	private static void appendHtmlChar(StringBuilder sb, char ch) {
		switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
		}
	}

	/**
	 * Returns char 0 past length, so the URL probes can read ahead without range checks.
	 */
	char charAtOrZero(String text, int index, int length) {
		if (index < length) {
			try {
				return text.charAt(index);
			} catch (Exception e) {
				e.printStackTrace();
				return (char)0;
			}
		}
		return (char)0;
	}
	
	// Wraps URLs in HTML links
	String linkifyText(String str, boolean withBreak, boolean blank) {
		
		try {
			if(FileUtil.isEmpty(str)) {
				return str;
			}
			int count = str.length();
			boolean link=false, find=false;
			StringBuilder buf=new StringBuilder(), buf2=null;
			for(int str_idx=0; str_idx<count;++str_idx) {
				char ch = str.charAt(str_idx);
				// While in a link, each character goes both to buf, as the href, and to buf2, as
				// the link text. The next URL boundary closes the anchor and is then handled as
				// plain text after it, so a URL right after it is found too.
				if(link) {
					// A boundary closes the open anchor.
					if(FileUtil.isUrlBoundary(ch)) {
						if(blank) {
							buf.append("\" target=\"_blank\">");
						} else {
							buf.append("\">");
						}
						buf.append(buf2.toString());
						buf.append("</a>");
						buf2.delete(0, buf2.length());
						link = false;
					} else {
						appendHtmlChar(buf2, ch);
						appendHtmlChar(buf, ch);
					}
				}
				if(!link) {
					// Find http or https at beginning of string or at boundary of URL
					if(FileUtil.isUrlBoundary(ch) || str_idx == 0) {
						// At index 0 the probe starts at the current character; after a boundary
						// it starts at the next one.
						int pos = str_idx==0? str_idx: str_idx+1;
						// Finds http
						if(charAtOrZero(str, pos, count)=='h'
							&&charAtOrZero(str, pos+1, count)=='t'
							&&charAtOrZero(str, pos+2, count)=='t'
							&&charAtOrZero(str, pos+3, count)=='p') {
							pos += 4;
							// An optional 's' comes before the colon, so both http and https
							// match.
							char ch2 = charAtOrZero(str, pos++, count);
							if(ch2=='s') {
								ch2 = charAtOrZero(str, pos++, count);
							}
							if(ch2==':') {
								if(charAtOrZero(str, pos, count)=='/'
									&&charAtOrZero(str, pos+1, count)=='/') {
									find = true;
								}
							}
						}
					}
					// The current character is written here, except when a link starts at index 0;
					// that one is written below into both the href and the text.
					if(!find||str_idx!=0) {
						appendHtmlChar(buf, ch);
					}
					if(find) {
						if(withBreak) {
							buf.append("<br><a href=\"");
						} else
						{
							buf.append("<a href=\"");
						}
						if(buf2==null) {
							buf2 = new StringBuilder();
						}
						if(str_idx==0) { // Means it has no preceding delimiter
							appendHtmlChar(buf, ch);
							appendHtmlChar(buf2, ch);
						}
						find=false;
						link=true;
					}
				}
			}
			// A link that runs to the end is closed here, with a space before its text.
			if(link) {
				if(blank) {
					buf.append("\" target=\"_blank\"> ");
				} else
				{
					buf.append("\"> ");
				}
				buf.append(buf2.toString());
				buf.append("</a>");
			}
			return buf.toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	boolean containsUrl(String str) { // Checks if the string contains URL
		try {
			if(FileUtil.isEmpty(str)) {
				return false;
			}
			int count = str.length();
			for(int str_idx=0; str_idx<count;++str_idx) {
				char ch = str.charAt(str_idx);
				// Find http or https at beginning of string or at boundary of URL
				if(FileUtil.isUrlBoundary(ch) || str_idx == 0) {
					int pos = str_idx==0? str_idx: str_idx+1;
					// Finds http
					if(charAtOrZero(str, pos, count)=='h'
						&&charAtOrZero(str, pos+1, count)=='t'
						&&charAtOrZero(str, pos+2, count)=='t'
						&&charAtOrZero(str, pos+3, count)=='p') {
						pos += 4;
						char ch2 = charAtOrZero(str, pos++, count);
						if(ch2=='s') {
							ch2 = charAtOrZero(str, pos++, count);
						}
						if(ch2==':') {
							if(charAtOrZero(str, pos, count)=='/'
								&&charAtOrZero(str, pos+1, count)=='/') {
								return true;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Appends node as HTML. A node with children becomes an <li> holding a hidden checkbox, a
	 * label and a nested <ul> of its children; a leaf becomes a plain <li>, with links wrapped by
	 * linkifyText. eq.index numbers the branch checkboxes in visiting order.
	 */
	StringBuilder appendNodeHtml(FileUtil.TreeNode node, StringBuilder out, String markRoot, FileUtil.EventQueue eq, boolean rootExpanded, boolean lineBreak) {
		if (node != null) {
			try {
				String name = node.getText();    // Checks children that if this node has children
				if (node.children != null) {
					// start is this branch's checkbox id; 0 belongs only to the first branch
					// visited, the root.
					int start = eq.index;
					++eq.index;
					if (start == 0) {    // First node is root node
						if (FileUtil.isEmpty(name)) {    // Use it when the root is empty
							if (FileUtil.hasText(markRoot)) {
								name = markRoot;
							} else {
								name = "\ubfcc\ub9ac(Root)";
							}
						}
					} else {    // The stylesheet draws the [+]/[-] before each label, so the item's tag is left out
						name = FileUtil.stripTag(name);
					}
					// Escapes names that need it.
					if (FileUtil.needsEscape(name)) {
						name = FileUtil.escapeHtml(name);
					}
					// A checked box collapses its list in the stylesheet. With rootExpanded true only
					// the root starts expanded and every other branch starts collapsed; with
					// it false all branches start collapsed.
					if (start == 0 && rootExpanded) {
						// Unchecked here, so the stylesheet shows this list expanded.
						out.append("\n" + "\t<li>\n" + "\t<input type=\"checkbox\" id=\"" + start + "\">\n" + "\t<label for=\"" + start + "\"> " + name + "</label>\n<ul>");
					} else {
						out.append("\n" + "\t<li>\n" + "\t<input type=\"checkbox\" id=\"" + start + "\" checked=\"checked\">\n" + "\t<label for=\"" + start + "\"> " + name + "</label>\n<ul>");
					}
					FileUtil.ArgList<FileUtil.TreeNode> children = node.children;
					FileUtil.EventQueue todo = new FileUtil.EventQueue();
					while (true) {
						FileUtil.TreeNode nd = children.next(todo);
						if (nd == null) {
							break;
						}
						// The first branch skips its first child, where the parsers put the
						// placeholder root item.
						if (start == 0) {    // The root skips its first child
							++start;
						} else {
							out = appendNodeHtml(nd, out, markRoot, eq, rootExpanded, lineBreak);
						}
					}
					// Closes this branch's list and item.
					out.append("\n</ul>\n</li>");
				} else { // No level node
					// Leaves with links are linkified, which escapes the rest as well.
					if (containsUrl(name)) {
						name = linkifyText(name, lineBreak, true);
					} else if (FileUtil.needsEscape(name)) {
						name = FileUtil.escapeHtml(name);
					}
					// Leaves with no text after conversion are left out.
					if (FileUtil.hasText(name)) {
						out.append("\n" + "\t<li>" + name + "</li>");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}
	
	// Makes html text from a copy of dataTree.
	String buildHtml(String title, boolean rootExpanded, boolean arrowBeforeLink, boolean lineBreak) {
		// Builds a standalone page with a CSS-only collapsible tree from a copy of dataTree. The
		// title, or baseName when it is empty, names an empty root; arrowBeforeLink adds an arrow
		// before every link through the stylesheet.
		try {
			if (dataTree == null) {
				return null;
			}
			FileUtil.TreeNode node = dataTree.copy();
			StringBuilder html = new StringBuilder();
			FileUtil.EventQueue queue = new FileUtil.EventQueue();
			String markRoot;
			if (FileUtil.isEmpty(title)) {
				markRoot = baseName;    // Use base name when the title is empty
			} else {
				markRoot = title;
			}

			// Opens the page, the stylesheet and the outer tree list.
			html.append(
				"<!doctype html>\n" +
						"<html>\n" +
						"<head>\n" +
						"\t<meta charset=\"utf-8\">\n" +
						"\t<style>\n" +
						"\t.tree{\n" +
						"\tcolor:#505050;\n" +
						"\t}\n" +
						"\t.tree, .tree ul{\n" +
						"\tlist-style: none;\n" +
						"\t}\n" +
						"\t.tree *:before{\n" +
						"\tdisplay:inline-block;\n" +
						"\t}\n" +
						"\t.tree label{\n" +
						"\tcursor: pointer;\n" +
						"\t}\n" +
						"\t.tree label:before{\n" +
						"\tcontent:'[-]';\n" +
						"\t}\n" +
						"\t.tree a{\n" +
						"\ttext-decoration: none;\n" +
						"\tcolor:#7F007F;\n" +
						"\t}\n" +
						"\t.tree a:before{\n" +
						"\tcontent:'" + (arrowBeforeLink ? "\u2192" : "") + "';\n" +
						"\t}\n" +
						"\t.tree input[type=\"checkbox\"] {\n" +
						"\tdisplay: none;\n" +
						"\t}\n" +
						"\t.tree input[type=\"checkbox\"]:checked~ul {\n" +
						"\tdisplay: none;\n" +
						"\t}\n" +
						"\t.tree input[type=\"checkbox\"]:checked+label:before{\n" +
						"\tcontent:'[+]';\n" +
						"\t}\n" +
						"\t</style>\n" +
						"</head>\n" +
						"\n" +
						"<body>\n" +
						"\t<ul class=\"tree\">"
			);
			html = appendNodeHtml(node, html, markRoot, queue, rootExpanded, lineBreak);
			// Closes the outer list and the page.
			html.append("\n</ul>\n</body>\n</html>");
			return html.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Saves in HTML format
	void exportHtml(String title, String fileName, boolean rootExpanded, boolean arrowBeforeLink, boolean lineBreak) {
		// Writes buildHtml's page into HTML/ as <fileName>.HTML, or <baseName>.HTML when no name
		// is given, with a unique name when taken. It then offers to open the folder and passes
		// the path to context.scanMediaFile.
		try {
			String h = buildHtml(title, rootExpanded, arrowBeforeLink, lineBreak);
			if(FileUtil.isEmpty(h)) {
				notifier.showUnknownError(9384);
			} else {
				byte[] data = FileUtil.stringToBytes(h);
				String htmlPath = notifier.storagePath + "HTML/";
				String htmlName;
				if (FileUtil.hasText(fileName)) {
					htmlName = fileName + ".HTML";
				} else {    // Uses dataTree's baseName
					htmlName = baseName + ".HTML";
				}
				// uniqueName picks a free name when this one is taken.
				if (FileUtil.exists(htmlPath + htmlName)) {
					htmlName = FileUtil.uniqueName(htmlPath, htmlName, true);
				}
				String rc = FileUtil.writeFile(true, data, htmlPath, htmlName, 0L);
				// A failure result stops the export with its message.
				if (FileUtil.isFailureResult(rc)) {
					notifier.showFailure(rc);
					return;
				}
				InfoDialog d = new InfoDialog(context);
				View[] views = new View[2];
				views[0] = viewFactory.createTextView("* 파일 이름(filename):\n" + htmlName);
				FileUtil.DialogBuilder b = new FileUtil.DialogBuilder(htmlPath, "HTML \uc800\uc7a5\uc18c \uc5f4\uae30\n(open HTML store)", context);
				b.handler.listener = new FileUtil.ActionListener() {
						@Override
						public void onTouchEvent(FileUtil.ArgList<Object> args) {
							try {
								String fn = (String) args.get(0);
								new FileBrowser(context).open(fn, false, true, null);
							} catch (Exception e) {
								reportError(e);
							}
						}
					};
				views[1] = b.view;
				d.show(false, 0, "\uc800\uc7a5 \uc131\uacf5(Save success)!", "\ub2eb\uae30(close)", null, null, views);
				// Hands the new file to the activity's media scan.
				context.scanMediaFile(htmlPath + htmlName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

// ---- tree menu ----
// Memo tree
    public void showMenu(){
      // Tree menu in the shared dialog slot: copy, save as text, HTML export, save-import (only
      // when fromImport), storage folders, search or end search, close tree and contact. Nine
      // slots cover the most views it adds.
      try {
        if(dialog != null){
          dialog.dismiss();
          dialog = null;
        }
        // The menu lives in the shared dialog field.
        dialog = new InfoDialog(context);

        int menu_cnt = 0;
        View[] views= new View[9];

        // The tree's name heads the menu when known.
        if(FileUtil.isNotEmpty(baseName)) {
          views[menu_cnt++] = viewFactory.createTextView(baseName);
        }

        DialogBuilder d1 = new DialogBuilder(context,
                "현재 트리의 사본 생성\n(Create a copy of the current tree)");
        d1.build();
        d1.handler = new ActionHandler();
        d1.handler.listener = new ActionListener() {
          @Override
          public void onTouchEvent(ArgList<Object> args) {
            try{
              startSaveCopyTask();
            }catch (Exception e){
              e.printStackTrace();
            }
          }
        };
        views[menu_cnt++] = d1.view;

        Button saveTxtButton = viewFactory.createButton("텍스트 파일로 저장\n(Save as text file)");
        saveTxtButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try{
              // Closes the menu before the confirmation shows.
              if(dialog != null){
                dialog.dismiss();
                dialog = null;
              }

              AlertDialogHelper confirmDialog = new AlertDialogHelper(context);
              confirmDialog.positiveListener = new ClickListenerHolder();
              confirmDialog.positiveListener.callback = new ClickListenerHolder.Callback() {
                @Override
                public void onEvent() {
                  try {
                    exportToText();
                  }catch(Exception ex){
                    reportError(ex);
                  }
                }
              };
              // Confirmation: save runs exportToText.
              confirmDialog.show(
                      false,0,
                      " ",
                      "현재 트리를 텍스트 파일로 저장하시겠습니까?\n" +
                              "(Would you like to save the currently open tree as a text file?)",
                      "저장(save)","취소(cancel)"
              );
            } catch (Exception e){
              reportError(e);
            }
          }
        });
        views[menu_cnt++] = saveTxtButton;

        // HTML tree export
        DialogBuilder saveTreeButton = new DialogBuilder(context,
                "HTML 트리 생성\n(Creating the HTML tree)");
        saveTreeButton.build();
        saveTreeButton.handler = new ActionHandler();
        saveTreeButton.handler.listener = new ActionListener() {
          @Override
          public void onTouchEvent(ArgList<Object> args) {
            try {
              // Options dialog: a root-name field, three check boxes and, in slot 4, the continue
              // button.
              InfoDialog option = new InfoDialog(context);

              int cnt = 0;
              View[] views= new View[5];

              EditText rootNameInput;
              views[cnt++] = rootNameInput = viewFactory.createEditText(
                      " [ 옵션: 뿌리 이름\n(option: root name) ]"
              );

              // Save with the root's child items unfolded
              CheckBox rootExpandedBox;
              views[cnt++] = rootExpandedBox = viewFactory.createCheckBox("뿌리의 하위 항목들이 펼쳐진 상태로 저장\n(Save with child items of the root extended)");

              //Put an arrow before the link
              CheckBox arrowBox;
              views[cnt++] = arrowBox = viewFactory.createCheckBox("링크 앞에 → 화살표 넣기\n(Put an arrow before a link)");

              //Line break before link
              CheckBox lineBreakBox;
              views[cnt++] = lineBreakBox = viewFactory.createCheckBox("링크 앞에서 줄 바꾸기\n(Line break before link)");

              DialogBuilder d = new DialogBuilder(context,
                      "HTML 트리 만들기\n(Create HTML Tree)");
              d.build();
              d.handler = new ActionHandler();
              // The options and this dialog go into slots 0 to 4, so the handler reads them when
              // tapped.
              d.handler.args = new ArgList<>();
              d.handler.args.put(0, rootNameInput);
              d.handler.args.put(1, rootExpandedBox);
              d.handler.args.put(2, option);
              d.handler.args.put(3, arrowBox);
              d.handler.args.put(4, lineBreakBox);
              d.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                  try {
                    EditText rootNameInput = (EditText) args.get(0);
                    CheckBox rootExpandedBox = (CheckBox) args.get(1);
                    InfoDialog option = (InfoDialog) args.get(2);
                    CheckBox arrowBox = (CheckBox) args.get(3);
                    CheckBox lineBreakBox = (CheckBox) args.get(4);
                    // Closes the options before the next step.
                    if(option != null) {
                      option.dismiss();
                    }

                    String rootName = FileUtil.textOf(rootNameInput);
                    // Each box counts only when present and checked.
                    boolean rootExpanded = rootExpandedBox != null && rootExpandedBox.isChecked();

                    boolean arrowBeforeLink = arrowBox != null && arrowBox.isChecked();

                    boolean lineBreak = lineBreakBox != null && lineBreakBox.isChecked();

                    int cnt = 0;
                    // Second step: file name, generate and copy-source buttons.
                    InfoDialog option1 = new InfoDialog(context);
                    View[] views= new View[3];

                    // File name entry
                    EditText fileNameInput;
                    views[cnt++] = fileNameInput = viewFactory.createEditText(
                            " [ 옵션: 파일 이름 입력(option: input filename) ]"
                    );
                    DialogBuilder d1 = new DialogBuilder(context,
                            "HTML 파일 생성\n(Generate HTML file)");
                    d1.build();
                    d1.handler = new ActionHandler();
                    d1.handler.args = new ArgList<>();
                    // The choices are stored as values; the booleans are boxed and unboxed by
                    // casts in the handler.
                    d1.handler.args.put(0, rootName);
                    d1.handler.args.put(1, rootExpanded);
                    d1.handler.args.put(2, arrowBeforeLink);
                    d1.handler.args.put(3, lineBreak);
                    d1.handler.args.put(4, fileNameInput);
                    d1.handler.listener = new ActionListener() {
                      @Override
                      public void onTouchEvent(ArgList<Object> args) {
                        try {
                          String rootName = (String) args.get(0);
                          boolean rootExpanded = (boolean) args.get(1);
                          boolean arrowBeforeLink = (boolean) args.get(2);
                          boolean lineBreak = (boolean) args.get(3);
                          EditText fileNameInput = (EditText) args.get(4);

                          // Empty or missing names fall back to baseName in exportHtml.
                          String fileName = FileUtil.textOf(fileNameInput);
                          if(FileUtil.isNotEmpty(fileName)){
                            int n = fileName.length();
                            // Names over 64 characters are refused with their length in the
                            // message, so 70 gives "70자".
                            if(n > 64){
                              throw new Exception(n + "자\n이름이 너무 깁니다.\n64자 이하로 입력해 주십시오.");
                            }
                          }

                          exportHtml(rootName, fileName,
                                  rootExpanded, arrowBeforeLink, lineBreak);
                        } catch (Exception ex){
                          reportError(ex);
                        }
                      }
                    };
                    views[cnt++] = d1.view;

                    // Copy HTML source code
                    DialogBuilder d2 = new DialogBuilder(context,
                            "HTML 소스 코드 복사\n(Copy HTML Source Code)");
                    d2.build();
                    d2.handler = new ActionHandler();
                    d2.handler.args = new ArgList<>();
                    d2.handler.args.put(0, rootName);
                    d2.handler.args.put(1, rootExpanded);
                    d2.handler.args.put(2, arrowBeforeLink);
                    d2.handler.args.put(3, lineBreak);
                    d2.handler.listener = new ActionListener() {
                      @Override
                      public void onTouchEvent(ArgList<Object> args) {
                        try{
                          String rootName = (String) args.get(0);
                          boolean rootExpanded = (boolean) args.get(1);
                          boolean arrowBeforeLink = (boolean) args.get(2);
                          boolean lineBreak = (boolean) args.get(3);
                          // Same page as the file export, built again for the clipboard.
                          String source = buildHtml(rootName, rootExpanded, arrowBeforeLink, lineBreak);
                          if(FileUtil.isNotEmpty(source)) {
                            // The whole page goes on the clipboard and is also shown below.
                            new ClipboardHelper(context).copyToClipboard(source);
                            new InfoDialog(context).show(
                                    false,0,
                                    "성공(Success)",
                                    "닫기(close)",
                                    null, null,
                                    new View[]{
                                            viewFactory.createTextView("* 소스 코드가 복사되었습니다.\n" +
                                                    "사용할 곳에 붙여넣기 하십시오.\n(Source code copied successfully.\n" +
                                                    "Paste where you want to use it.)" +
                                                    "\n\n* 복사된 소스 코드\n(Copied source code):" +
                                                    "\n\n" + source, Linkify.EMAIL_ADDRESSES
                                            ),
                                    }
                            );
                          } else { notifier.showUnknownError(3956); }
                        }catch(Exception e){
                          e.printStackTrace();
                        }
                      }
                    };
                    views[cnt++] = d2.view;

                    option1.show(
                            false,0,
                            null,
                            "닫기(close)",
                            null, null, views
                    );

                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              };
              views[4] = d.view;
              option.show(false,0,
                      null,
                      "닫기(close)",
                      null, null, views
              );
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
        views[menu_cnt++] = saveTreeButton.view;

        // Import results exist only in memory until this button writes treeText to basePath plus
        // currentFileName, which loadTree set to TRE/ and a unique name.
        if(fromImport) {
          Button b;
          views[menu_cnt++] = b = viewFactory.createButton(
                  "XML을 TRE로 저장 및 등록\n(Save and register XML as TRE)");
          b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              try{
                // The write runs on a background thread.
                new Thread(){
                  public void run(){
                    try {
                      String result = FileUtil.writeFile(true,
                              FileUtil.stringToBytes(treeText),
                              basePath, currentFileName, 0);
                      // writeFile's return value doubles as the failure text: when isSuccess rejects it,
                      // that same string is shown as the failure.
                      if (FileUtil.isSuccess(result)) {
                        String treeName = FileUtil.getBaseName(currentFileName);
                        notifier.showDialog("성공: 저장했습니다.\n이제 TRE열기 메뉴에서 열 수 있습니다.\n" +
                                "\n* 트리 이름:\n" + treeName +
                                "\n\nSuccess: Saved.\nYou can now open it from the TRE open menu." +
                                "\n\n* Tree Name:\n" + treeName
                        );
                      } else {
                        notifier.showFailure(result);
                      }
                    } catch (Exception e){
                      e.printStackTrace();
                    }
                  }
                }.start();
              }catch(Exception e){
                e.printStackTrace();
              }
            }
          });
        }

        // Open storage
        DialogBuilder storageButton = new DialogBuilder(null, "저장소 열기\n(Open Storage)", context);
        storageButton.handler.listener = new ActionListener() {
          @Override
          public void onTouchEvent(ArgList<Object> args) {
            try {
              // Two buttons, each opening a storage folder.
              InfoDialog option = new InfoDialog(context);

              int i = 0;
              View[] views= new View[2];

              // Text storage
              DialogBuilder d1 = new DialogBuilder(null,
                      "텍스트 파일 저장소\n(Text File Storage)",
                      context);
              d1.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                  try{
                    new FileBrowser(context).open(
                            notifier.storagePath + "TXT/",
                            false, true,
                            null
                    );
                  } catch(Exception e){
                    e.printStackTrace();
                  }
                }
              };
              views[i++] = d1.view;

              // HTML tree storage
              DialogBuilder d2 = new DialogBuilder(null,
                      "HTML 트리 저장소\n(HTML Tree Storage)",
                      context);
              d2.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                  try{
                    new FileBrowser(context).open(
                            notifier.storagePath + "HTML/",
                            false, true,
                            null
                    );
                  } catch(Exception e){
                    e.printStackTrace();
                  }
                }
              };
              views[i++] = d2.view;

              option.show(false,0,
                      null,
                      "닫기(close)",
                      null, null, views
              );
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
        views[menu_cnt++] = storageButton.view;

        // Tree search
        Button doSearchButton;
        // A non-null searchResults means search mode, so the button ends it instead.
        if(searchResults == null) {
          views[menu_cnt++] = doSearchButton = viewFactory.createButton("검색(search)");
        } else {
          views[menu_cnt++] = doSearchButton = viewFactory.createButton("검색 종료(End search)");
        }
        doSearchButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            try {
              if(dialog != null){
                dialog.dismiss();
                dialog = null;
              }

              // Chooses between starting and ending a search.
              if(searchResults == null) {
                showSearchDialog();
              } else {
                clearSearch();
              }
            } catch(Exception e){
              e.printStackTrace();
            }
          }
        });

        // Close tree
        Button closeTreeButton = viewFactory.createButton("나무 닫기\n(Close Tree)");
        closeTreeButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            try {
              if(dialog != null){
                dialog.dismiss();
                dialog = null;
              }

              // Ends any move or search and releases the tree's layers.
              releaseViews();
            }catch(Exception e){
              e.printStackTrace();
            }
          }
        });
        views[menu_cnt++] = closeTreeButton;

        // Bug reports and inquiries
        Button reportErrorButton = viewFactory.createButton("문의사항\n버그 제보\n(Report a bug)");
        reportErrorButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            try {
              showContactInfo();
            }catch(Exception e){
              e.printStackTrace();
            }
          }
        });
        views[menu_cnt++] = reportErrorButton;

        dialog.show(
                false,0,
                null,
                "닫기(close)",
                null, null, views
        );

      }catch(Exception e){
        e.printStackTrace();
      }
    }

// ---- search, close and release ----
    FileUtil.ArgList<PageHit> searchResults;

    /* ───── Text extraction / search ───── */

    class TextSpan { int end; String text; }
    /**
     * searchPages fills only nodeId.
     */
    class PageHit { int first; int nodeId; int start; }

    /**
     * Finds the first prefix at or after from and returns the text up to the next suffix, with end
     * just past that suffix; null when either is missing. In "'item':'Tea', 'id':'7'" from 0 with
     * "'item':'" and "'" it returns "Tea" with end 12.
     */
    public TextSpan findBetween(String src, int from, String prefix, String suffix) {
        try {
            if (FileUtil.isEmpty(src)) return null;
            if (FileUtil.isEmpty(prefix)) return null;
            if (FileUtil.isEmpty(suffix)) return null;
            if (from < 0) from = 0;
            int len = src.length();
            // A start past the end is moved back to the last character.
            if (from >= len) from = len - 1;
            
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < len; i++) {
                if (FileUtil.matchesAt(src, i, prefix)) {
                    i += prefix.length();
                    for (int j = i; j < len; j++) {
                        if (FileUtil.matchesAt(src, j, suffix)) {
                            TextSpan hit = new TextSpan();
                            hit.text = sb.toString();
                            hit.end = j + suffix.length();
                            return hit;
                        }
                        sb.append(src.charAt(j));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Scans the raw tree text for each 'item':'…' entry whose text matches keyword and records the
     * id from the following 'id':'…' as a hit, in text order. Returns null when nothing matches.
     * The scan resumes after that id, so each item gives at most one hit.
     */
    FileUtil.ArgList<PageHit> searchPages(String data, String keyword) {
        FileUtil.ArgList<PageHit> results = null;
        try {
            int dataLen = data.length();
            for (int i = 0; i < dataLen; i++) {
                if (FileUtil.matchesAt(data, i, "'item':'")) {
                    TextSpan itemSpan = findBetween(data, i, "'item':'", "'");
                    if (itemSpan == null) continue;
                    if (FileUtil.matchesKeyword(itemSpan.text, keyword)) {
                        TextSpan idSpan = findBetween(data, itemSpan.end, "'id':'", "'");
                        if (idSpan != null) {
                            PageHit hit = new PageHit();
                            hit.nodeId = FileUtil.parseNodeId(idSpan.text);
                            if (results == null) results = new FileUtil.ArgList<>();
                            results.add(hit);
                            i = idSpan.end;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Leaves search mode: empties searchResults, resets currentIndex, releases both arrows and
     * shows the add, delete and edit buttons again.
     */
    public void clearSearch() {
        try {
            notifier.showToast("검색 모드를 종료합니다");
            if (searchResults != null) {
                searchResults.clear();
                searchResults = null;
            }
            currentIndex = 0;
            if (backKeywordButton != null) {
                backKeywordButton.release();
                backKeywordButton = null;
            }
            if (nextKeywordButton != null) {
                nextKeywordButton.release();
                nextKeywordButton = null;
            }
            addButton.show();
            deleteButton.show();
            editButton.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a keyword and searches treeText. With hits it hides the edit buttons and jumps to
     * the first; an empty keyword or no hits only shows a toast. Earlier results are dropped
     * first.
     */
    public void showSearchDialog() {
        try {
            FileUtil.InputDialog dlg = new FileUtil.InputDialog(context);
            dlg.callback = new FileUtil.ClickCallback() {
                @Override
                public void onClick(FileUtil.ArgList<Object> args) {
                    try {
                        if (searchResults != null) {
                            searchResults.clear();
                            searchResults = null;
                        }
                        currentIndex = 0;
                        String searchKeyword = (String) args.get(0);
                        if (FileUtil.isEmpty(searchKeyword)) {
                            notifier.showToast("아무것도 입력되지 않았습니다");
                            return;
                        }
                        // Searches the saved text, so it reflects the last reload.
                        searchResults = searchPages(treeText, searchKeyword);
                        if (searchResults != null) {
                            addButton.hide();
                            deleteButton.hide();
                            editButton.hide();
                            // Jumps to the first hit.
                            showResult(0);
                            // Set here rather than before showResult, because showResult creates
                            // nextKeywordButton only when there are at least two results.
                            if (nextKeywordButton != null && nextKeywordButton.label != null) {
                                nextKeywordButton.label.set(0, "1/" + searchResults.size());
                            }
                        } else {
                            notifier.showToast("단어를 찾지 못했습니다");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifier.showErrorDetail(2376, e);
                    }
                }
            };
            dlg.show(" ", "찾을 단어를 입력하세요", "[ 검 색 ]", "[ 취 소 ]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands the found node's ancestors, scrolls to its row and selects it, then updates the link
     * button from its text. With two or more hits the arrows are created once and step with
     * wraparound; with one hit, search mode ends at once.
     */
    void showResult(int resultIndex) {
        try {
            PageHit hit = searchResults.get(resultIndex);
            // Looks the hit up in the live tree by its id.
            FileUtil.TreeNode foundNode = dataTree.findById(hit.nodeId);
            FileUtil.ArgList<FileUtil.TreeNode> ancestors = foundNode.ancestors(null);
            
            FileUtil.EventQueue queue = new FileUtil.EventQueue();
            // Starts the walk at the ancestor list's start index.
            queue.cursor = ancestors.startIndex();
            // Expands each ancestor in the list so the found node is laid out before its position
            // is read below. The loop stops when next returns null or the cursor goes negative.
            while (true) {
                FileUtil.TreeNode current = ancestors.next(queue);
                if (current != null) {
                    int ci = queue.cursor;
                    if (ci >= 0) {
                        // Node index n sits at list row n - 1, the inverse of the getNodeAt(row +
                        // 1) mapping used elsewhere.
                        treeList.expandParent(current.index - 1, current);
                        continue;
                    }
                }
                break;
            }
            
            // Row read after the ancestors are expanded.
            int pos = foundNode.getPosition();
            treeList.scrollToPosition(pos);
            // Selects after 200 ms.
            treeList.selectPosition(pos, 200L, null);
            
            // 검색 결과 선택 후 위치도 업데이트
            treeList.focusPosition = pos;
            
            if (searchResults.size() > 1) {
                if (backKeywordButton == null) {
                    backKeywordButton = backgroundLayer.createButton(R.drawable.back_keyword,
                            percentOf(screenWidth, 20), percentOf(screenHeight, 10), 2);
                    backKeywordButton.setPosition(percentOf(screenWidth, 5), percentOf(screenHeight, 84));
                    backKeywordButton.setOnPressListener(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                            try {
                                if (backKeywordButton != null && backKeywordButton.view != null) {
                                    backKeywordButton.view.setState(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    backKeywordButton.setOnReleaseListener(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                            try {
                                backKeywordButton.view.setState(0);
                                currentIndex--;
                                // Stepping back from the first hit wraps to the last, from 0 to
                                // size - 1.
                                if (currentIndex < 0) {
                                    currentIndex = searchResults.size() - 1;
                                }
                                showResult(currentIndex);
                                // The counter is 1-based, so hit index 2 of 5 shows 3/5.
                                nextKeywordButton.label.set(0, (currentIndex + 1) + "/" + searchResults.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // The arrows are created once and reused by later searches until clearSearch
                // releases them. nextKeywordButton takes backKeywordButton's size, so it must be created
                // second.
                if (nextKeywordButton == null) {
                    nextKeywordButton = backgroundLayer.createButton(R.drawable.next_keyword,
                            backKeywordButton.getLayerWidth(), backKeywordButton.getLayerHeight(), 2);
                    // nextKeywordButton is attached to backKeywordButton, so the two are placed together.
                    backKeywordButton.placeAfter(nextKeywordButton, true);
                    // Small white text for the counter label.
                    nextKeywordButton.setTextSize(7.0f, Color.WHITE);
                    nextKeywordButton.label = new FileUtil.StringBag("1/" + searchResults.size());
                    nextKeywordButton.attachLabel();
                    nextKeywordButton.setOnPressListener(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                            try {
                                nextKeywordButton.view.setState(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    nextKeywordButton.setOnReleaseListener(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                            try {
                                nextKeywordButton.view.setState(0);
                                currentIndex++;
                                // Stepping past the last hit wraps to 0.
                                if (currentIndex >= searchResults.size()) {
                                    currentIndex = 0;
                                }
                                showResult(currentIndex);
                                nextKeywordButton.label.set(0, (currentIndex + 1) + "/" + searchResults.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // With a single hit there is nothing to step through, so the view jumps to it and
                // leaves search mode at once. This shows the buttons hidden for it again, releases the
                // arrows and sets searchResults to null.
                clearSearch();
            }
            checkLinkUrl(foundNode.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text before the first separator, or all of it when there is none; a null on either side
     * returns value unchanged.
     */
    String substringBefore(String value, String separator) {
        if (value == null || separator == null) return value;
        StringBuilder sb = new StringBuilder();
        try {
            int len = value.length();
            for (int i = 0; i < len; i++) {
                if (FileUtil.matchesAt(value, i, separator)) break;
                sb.append(value.charAt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * bookId when it has text, else a fixed built-in value.
     */
    String getBookId() {
        String bid = bookId;
        return FileUtil.isEmpty(bid) ? "7206082488" : bid;
    }

    /* ───── Close dialog ───── */

    void showCloseDialog() {
        // Asks before closing the whiteboard; confirming runs onCloseConfirmed.
        try {
            AlertDialogHelper dlg = new AlertDialogHelper(context);
            dlg.positiveListener = new ClickListenerHolder();
            dlg.positiveListener.callback = new ClickListenerHolder.Callback() {
                @Override
                public void onEvent() {
                    try {
                        onCloseConfirmed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            dlg.show(false, 0, " ",
                    "화이트보드를 닫겠습니까?\n(Would you like to close the whiteboard?)",
                    "닫기(close)", "취소(Cancel)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onCloseConfirmed() {
        try {
            // Releases the panel and shows the list again.
            if (whiteboard != null) {
                whiteboard.release();
                whiteboard = null;
            }
            treeList.showList();
            // While a search is active the step arrows stand where these buttons are, so they stay hidden.
            if (searchResults == null) {
                addButton.show();
                deleteButton.show();
                editButton.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ───── Cleanup / release ───── */

    void releaseViews() {
        // Closes the open tree: ends any move or search, detaches the list and releases the tree
        // buttons, the tree and the page label.
        try {
            movingNode = null;
            if (searchResults != null) {
                // This must run before the layers below are released and nulled, because
                // clearSearch shows addButton, deleteButton and editButton and would fail partway on
                // a null field.
                clearSearch();
            }
            // Detached, not destroyed, so the next loadTree can reuse it.
            if (treeList != null) treeList.detach();
            if (addButton != null) { addButton.release(); addButton = null; }
            if (deleteButton != null) { deleteButton.release(); deleteButton = null; }
            if (editButton != null) { editButton.release(); editButton = null; }
            if (clipboardButton != null) { clipboardButton.release(); clipboardButton = null; }
            if (linkButton != null) { linkButton.release(); linkButton = null; }
            // The tree is released and the field set to null.
            if (dataTree != null) { dataTree.release(); dataTree = null; }
            if (pageLabel != null) { pageLabel.release(); pageLabel = null; }
            baseName = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseRootList() {
        try {
            if (rootList != null) {
                rootList.release();
                rootList = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final teardown: dismisses the held dialogs and releases the lists, store, sound and
     * background layer. treeList is destroyed here, not just detached.
     */
    void releaseAll() {
        try {
            // Each field is released and then set to null.
            if (dialog != null) { dialog.dismiss(); dialog = null; }
            if (adDialog != null) { adDialog.dismiss(); adDialog = null; }
            if (progress != null) {
                // The field takes whatever reset returns instead of being set to null directly.
                progress = progress.reset();
            }
            if (rootList != null) { rootList.release(); rootList = null; }
            // destroy instead of detach, since no reuse follows.
            if (treeList != null) { treeList.destroy(); treeList = null; }
            if (extResStore != null) { extResStore.release(); extResStore = null; }
            if (tickSound != null) { tickSound.release(); tickSound = null; }
            if (backgroundLayer != null) { backgroundLayer.release(); backgroundLayer = null; }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// ---- rendering infrastructure ----
    public RenderThread renderThread;

    /**
     * Draw loop: while isVisible it locks the canvas, draws every layer under the surfaceHolder
     * lock unless paused, and posts the frame. When paused it waits on itself until
     * setPaused(false) or halt notifies it.
     */
    class RenderThread extends Thread {
        boolean paused = false;

        public RenderThread(SurfaceHolder holder) {
            // Only stores the holder back into the view.
            TreeMemoView.this.surfaceHolder = holder;
        }

        public void setPaused(boolean paused) {
            // Does nothing when the state is unchanged, so the thread is woken only on a real
            // change.
            if (paused == this.paused) return;
            this.paused = paused;
            synchronized (this) {
                notify();
            }
        }

        /**
         * Clears isVisible, which ends the loop, and wakes a paused thread so it sees that.
         */
        public void halt() {
            isVisible = false;
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            Canvas c = null;
            while (isVisible) {
                try {
                    // Null when the surface is not ready.
                    c = surfaceHolder.lockCanvas();
                    // Without a canvas (surface not ready) the loop waits a frame instead of spinning.
                    if (c == null) { Thread.sleep(16); continue; }
                    synchronized (surfaceHolder) {
                        // halt may have run while the canvas was being locked.
                        if (!isVisible) return;
                        if (!paused) {
                            drawItems(c);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Posted on every path, so the canvas is always given back.
                    if (c != null) surfaceHolder.unlockCanvasAndPost(c);
                }

                // Pausing happens after the frame is posted, so no canvas is held while waiting.
                synchronized (this) {
                    if (paused) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }

        /**
         * Draws the layers in drawList order and drops expired ones on the way. Ready layers are
         * prepared and laid out before drawing; the rest are drawn directly.
         */
        public void drawItems(Canvas c) {
            if (c == null) return;
            try {
                if (drawList == null) {
                    return;
                }
                PageRenderer.PageLayer layer;
                drawCursor.index = 0;
                while ((layer = drawList.next(drawCursor)) != null) {
                    // Expired layers leave the list here.
                    if (layer.isExpired()) {
                        drawList.remove(layer);
                        drawCursor.index--; // the next layer has moved into this slot
                        continue;
                    }

                    // Ready layers get prepared and laid out on every frame.
                    if (layer.ready) {
                        layer.prepare();
                        layer.prepareLayout();
                        layer.draw(c);
                    } else {
                        layer.drawDirect(c);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class LabelCount {
        String label;
        int count;
    }

    /**
     * Handles only down and up. On down it plays the tick and fires onPress of the first layer in
     * touchList that contains the point; on up it fires that layer's onRelease. Returning true for
     * all events keeps the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int x = (int)event.getX();
            int y = (int)event.getY();
            synchronized (surfaceHolder) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Every touch-down plays the tick.
                    if (tickSound != null) tickSound.play();
                    if (touchList == null) return true;

                    touchCursor.index = 0;
                    PageRenderer.PageLayer layer;
                    while ((layer = touchList.next(touchCursor)) != null) {
                        // First layer in list order that holds the point handles the touch.
                        if (layer.contains(x, y)) {
                            if (layer.onPress != null) layer.onPress.handle();
                            return true;
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchList == null) return true;

                    touchCursor.index = 0;
                    PageRenderer.PageLayer layer;
                    while ((layer = touchList.next(touchCursor)) != null) {
                        if (layer.contains(x, y)) {
                            if (layer.onRelease != null) layer.onRelease.handle();
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Takes the layers out, clears drawList and adds them back one level at a time, from 0 up to
     * the highest drawLayer seen in the scan, so lower levels are drawn first. Layers given levels
     * 2, 0 and 1 come back as 0, 1, 2.
     */
    public void pruneDrawLayers() {
        try {
            synchronized (surfaceHolder) { // no frame is drawn from a half-rebuilt list
            FileUtil.ArgList<PageRenderer.PageLayer> tempList = drawList.takeAll();
            if (tempList == null) return;
            PageRenderer.PageLayer layer;
            int maxLevel = 0;
            FileUtil.EventQueue cursor = new FileUtil.EventQueue();
            while ((layer = drawList.next(cursor)) != null) {
                if (maxLevel < layer.drawLayer) maxLevel = layer.drawLayer;
            }
            drawList.clear();

            // One pass per level, 0 through the highest.
            maxLevel++;
            for (int i = 0; i < maxLevel; i++) {
                cursor = new FileUtil.EventQueue();
                while ((layer = tempList.next(cursor)) != null) {
                    if (layer.drawLayer != i) continue;
                    drawList.add(layer);
                }
            }
            tempList.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same rebuild for touchList by touchLayer, with the highest level read before the layers are
     * taken out. Since onTouchEvent stops at the first match, lower levels win touches.
     */
    public void pruneTouchLayers() {
        try {
            synchronized (surfaceHolder) { // no frame is drawn from a half-rebuilt list
            PageRenderer.PageLayer layer;
            int maxLevel = 0;
            FileUtil.EventQueue cursor = new FileUtil.EventQueue();
            while ((layer = touchList.next(cursor)) != null) {
                if (maxLevel < layer.touchLayer) maxLevel = layer.touchLayer;
            }
            FileUtil.ArgList<PageRenderer.PageLayer> tempList = touchList.takeAll();
            if (tempList == null) return;
            touchList.clear();
            // One pass per level, 0 through the highest.
            maxLevel++;
            for (int i = 0; i < maxLevel; i++) {
                cursor = new FileUtil.EventQueue();
                while ((layer = tempList.next(cursor)) != null) {
                    if (layer.touchLayer != i) continue;
                    touchList.add(layer);
                }
            }
            tempList.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Starts the thread created by buildMainMenu or startRendering.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (renderThread != null)
                renderThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops and joins the render thread, retrying the join when interrupted, and drops it so
     * startRendering can make a new one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread == null) return;
        // The loop is stopped first; otherwise the join below would wait for ever.
        renderThread.halt();

        boolean retry = true;
        while (retry) {
            try {
                // Waits until the loop has ended.
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {

            }
        }
        renderThread = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

    }




    class SearchResult {
        int start;
        int count;
        int first;
    }

    /* Posts a text update to a TextView on the UI thread */
    class TextUpdater {
        private TextView view;
        public String text;
        public TextUpdater(TextView view, String initialText) {
            this.view = view;
            this.text = initialText;
        }

        /**
         * Posts to the UI thread, because views may only be changed there; callers set text and
         * call again for each step.
         */
        public void postTextUpdate() {
            try {
                // Does nothing without a view or text.
                if (view == null || text == null) return;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again on the UI thread before the text is set.
                            if (view == null || text == null) return;
                            view.setText(text);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Makes a new render thread when none exists and starts it only if the surface is already
     * valid; otherwise surfaceCreated starts it.
     */
    public void startRendering() {
        try {
            isVisible = true;
            if (renderThread == null) {
                renderThread = new RenderThread(this.surfaceHolder);
                // With no valid surface yet, surfaceCreated starts it.
                if (surfaceHolder.getSurface().isValid()) {
                    renderThread.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Halts and joins the thread, then drops the reference even after an interrupt.
     */
    public void stopRendering() {
        try {
            if (renderThread == null) return;
            renderThread.halt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Integer percentage, truncated: percentOf(1080, 8) is 86. value * percent is computed first,
     * so the product must fit in an int.
     */
    public int percentOf(int value, int percent) {
        return (value * percent) / 100;
    }

    /**
     * Shows the wait dialog in adDialog and runs finishListener about 2 s later. When
     * checkAdAvailable reports no network, nothing runs.
     */
    class AdRequest {
        public FileUtil.ActionHandler finishListener;

        public void showMessage(String notice) {
            try {
                // Offline, the caller's finishListener never fires.
                if (!checkAdAvailable()) return;

                // Any earlier wait dialog is dismissed and a fresh one is stored.
                adDialog = replaceDialog(adDialog);
                View[] views = new View[1];
                // A null notice uses the default wait text.
                if (notice == null) notice = "요청을 수행하고 있습니다. 잠시 기다려 주십시오...\n(Request is being fulfilled. Please wait...)";
                views[0] = viewFactory.createTextView(notice + "\n");
                adDialog.showAction = new FileUtil.ActionHandler();
                adDialog.showAction.listener = new FileUtil.ActionListener() {
                    @Override
                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                        try {
                            // Showing the dialog starts a chain of two 1000 ms delays: first the animator and
                            // the ad refresh, then finishListener and the dismissal. So
                            // finishListener fires about 2 s after the dialog appears.
                            FileUtil.DelayedTask delayedTask = new FileUtil.DelayedTask();
                            delayedTask.callback = new FileUtil.ClickCallback() {
                                @Override
                                public void onClick(FileUtil.ArgList<Object> args) {
                                    try {
                                        if (context.memoAnimator == null) {
                                            context.memoAnimator = new MemoAnimator(context, context.mainLayout, !context.isTrialMode);
                                            // Creates and starts the animator when none exists
                                            // yet.
                                            context.memoAnimator.start();
                                            context.memoAnimator.setProgress(0.f);
                                        }
                                        refreshAd();
                                        FileUtil.DelayedTask delayedTask = new FileUtil.DelayedTask();
                                        delayedTask.callback = new FileUtil.ClickCallback() {
                                            @Override
                                            public void onClick(FileUtil.ArgList<Object> args) {
                                                try {
                                                    if (finishListener != null) {
                                                        // The caller's work runs before the dialog closes.
                                                        finishListener.handle();
                                                    }
                                                    if (adDialog != null) {
                                                        adDialog.dismiss();
                                                        adDialog = null;
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        };
                                        delayedTask.run(1000L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            delayedTask.run(1000L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                adDialog.show(false, 0, "잠시 후 광고(AD after a while)", null, null, null, views);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Maps each character that isSpecialChar accepts to its full-width form, so ':' becomes
     * U+FF1A; any other character returns unchanged.
     */
    char toFullWidth(char ch) {
        if (ch == '\'') return 0xff07;
        if (ch == '{') return 0xff5b;
        if (ch == '}') return 0xff5d;
        if (ch == '[') return 0xff3b;
        if (ch == ']') return 0xff3d;
        if (ch == ':') return 0xff1a;
        if (ch == '+') return 0xFF0B;
        return ch;
    }

    boolean isLineBreak(char ch) {
        return (ch == '\r' || ch == '\n');
    }

    /**
     * The seven characters replaceInvalidChars rewrites; this list must match toFullWidth's.
     */
    boolean isSpecialChar(char ch) {
        if (ch == '\'') return true;
        if (ch == '{') return true;
        if (ch == '}') return true;
        if (ch == '[') return true;
        if (ch == ']') return true;
        if (ch == ':') return true;
        if (ch == '+') return true;
        return false;
    }



    /**
     * Opens a button-less InfoDialog with a caption, plus an empty text view when showMessage is
     * true; reset closes it and returns null for the caller to store.
     */
    class TextMessage {
        private InfoDialog layout;
        public TextView textView;
        public int height;

        public TextMessage(String caption, boolean showMessage) {
            try {
                layout = new InfoDialog(context);
                // One slot for the caption, a second for the message view.
                final View result[] = new View[(showMessage ? 2 : 1)];
                result[0] = viewFactory.createTextView(caption + "\n");
                if (showMessage) {
                    result[1] = textView = viewFactory.createTextView("");
                }
                layout.show(false, 0, null, null, null, null, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public TextMessage reset() {
            try {
                textView = null;
                // dismissPopup returns null, which clears layout.
                layout = dismissPopup(layout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

}
