package com.jalbevex.treememo;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

	class TextRange {
		int line;
		int length;
		int start;
	}

	String currentFileName;
	TreeData dataTree;
	String currentKey;
	FileUtil.TreeNode selectedNode;
	public FileUtil.TreeBranch rootBranch;
	String currentPath;
	float currentScale;
	public WorkerThread workerThread;
	Controller controller;
	FileUtil.TreeNode movingNode;
	PageRenderer.PageLayer addButton;
	PageRenderer.PageLayer addRootButton;
	int currentIndex;
	InfoDialog progressDialog;
	float savedLeftScale;
	PageRenderer.PageLayer deleteButton;
	PageRenderer.PageLayer backKeywordButton;
	String bookId;
	String searchText;
	PageRenderer.PageLayer pageGrid;
	PageRenderer.PageLayer footerLayer;
	public FileUtil.TreeBranch lastBranch;
	PageRenderer.PageLayer clipboardButton;
	PageRenderer.PageLayer buttonFactory2;
	PageRenderer.PageLayer bgLayer;
	ListPanel listPanel;
	PageRenderer.PageLayer pageLabel;
	boolean fromImport;
	PageRenderer.PageLayer saveButton;
	PageRenderer.PageLayer nextKeywordButton;
	PageRenderer.PageLayer showClipboardButton;
	PageRenderer.PageLayer showListButton;
	PageRenderer.PageLayer showKeywordButton;
	String linkUrl;
	InfoPanel infoPanel;
	int rangeIndex;
	FileUtil.ArgList<TextRange> rangeList;
	InfoDialog dialog;
	InfoDialog wait;

	boolean isVisible = true;
	long timeoutMillis = 2000L;

	int ACTION_OPEN_HTML = 35270;
	int ACTION_SAVE_FILE = 35271;
	int ACTION_OPEN_TRE = 35272;
	int ACTION_LIST_FILES = 35273;
	int ACTION_ANALYZE = 35274;

	private SurfaceHolder surfaceHolder;

	Notifier notifier;

	int screenWidth;
	int screenHeight;

	AppContext context;

	FileUtil.EventQueue drawCursor;
	FileUtil.EventQueue deferredEvents;
	FileUtil.ArgList<PageRenderer.PageLayer> drawList;
	FileUtil.ArgList<PageRenderer.PageLayer> layerQueue;

	ViewFactory viewFactory;

	RelativeLayout topLayout;
	ScrollView scrollView;
	TextView infoText;

	SoundPlayer colorPicker;

	PageRenderer.PageLayer buttonFactory;

	public TreeMemoView(Context context, AppContext ap)
	{
	    super(context);

		try {
			this.surfaceHolder = this.getHolder();
			this.surfaceHolder.addCallback(this);

			notifier = Notifier.getInstance();
			notifier.resources = context.getResources();

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display dis = wm.getDefaultDisplay();
			Point size = new Point();
			dis.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			// The screen size is copied to the notifier before sizeReady is set.
			notifier.dialogWidth = screenWidth;
			notifier.dialogHeight = screenHeight;

			notifier.sizeReady = true;

			this.context = ap;

			drawCursor = new FileUtil.EventQueue();
			deferredEvents = new FileUtil.EventQueue();
			drawList = new FileUtil.ArgList<PageRenderer.PageLayer>();
			layerQueue = new FileUtil.ArgList<PageRenderer.PageLayer>();

			viewFactory = new ViewFactory(this.context);

			topLayout = (RelativeLayout) this.context.findViewById(R.id.toplayout);
			scrollView = (ScrollView) this.context.findViewById(R.id.scrollview);
			infoText = (TextView) this.context.findViewById(R.id.tvinsv);
			colorPicker = new SoundPlayer();
			colorPicker.load(R.raw.tick, false, false);

			buttonFactory = new PageRenderer.PageLayer(R.drawable.bg, screenWidth, screenHeight);
			buttonFactory.attach(drawList, layerQueue);
			buttonFactory.depth = 10;
			buttonFactory.setBorder(4.0f, -1);

			buttonFactory.label = new FileUtil.StringBag("트리 구조 메모장");
			buttonFactory.label.set(1, "(Tree structure notepad)");
			buttonFactory.label.set(2, "ver1.16");
			buttonFactory.x = percentOf(screenWidth, 8);
			buttonFactory.y = percentOf(screenHeight, 15);

			drawList.add(buttonFactory);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Replaces any open dialog so only one dialog is held in the field at a time.
	 */
	void showManual(boolean withFirstTime) {

		try {

			InfoDialog oldDialog = dialog;
			if (oldDialog != null) {
				oldDialog.dismiss();
				dialog = null;
			}

			dialog = new InfoDialog(context);

			// Two slots: with the close button it takes slot 0 and the manual text slot 1; without
			// it the text takes slot 0 and slot 1 stays null.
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

							// Writes a one-byte marker file to the storage path, and the returned
							// result string decides which message is shown.
							String rv = FileUtil.saveMarkerFile((byte) 1, TreeMemoView.this.notifier.storagePath, "dlaxm.dat", 0);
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

			dialog.actionHandler = new FileUtil.ActionHandler();
			dialog.actionHandler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> al) {
					try {
						if (TreeMemoView.this.dialog != null) {
							TreeMemoView.this.dialog.dismiss();
							TreeMemoView.this.dialog = null;
						}

						// The dialog is dismissed and the field cleared before the file picker is
						// requested.
						TreeMemoView.this.context.requestFilePick(TreeMemoView.this.ACTION_SAVE_FILE, false);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			dialog.show(false, 0, null, "닫기(close)", "XML파일선택(select xml)", null, views);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies each picked .tre stream into the TRE folder under storagePath. Entries with no stream
	 * or another extension are ignored, and a null or empty array shows the failure message.
	 */
	void loadTreeFiles(FileUtil.FileEntry[] fila) {

		try {

			if (fila != null && fila.length > 0) {
				FileUtil.StringBag sacc = null;
				for (int loop = 0; loop < fila.length; loop++) {
					FileUtil.FileEntry entry = fila[loop];
					if (entry != null && entry.stream != null && FileUtil.isMatch(fila[loop].extension, "tre")) {

						byte[] barr = readStreamBytes(fila[loop].stream);
						if (barr != null) {
							// A missing name gets a timestamped one, and the same fallback applies
							// if makeNumberedName yields nothing.
							if (FileUtil.isEmpty(fila[loop].name))
								fila[loop].name = "noname_" + FileUtil.getTimestamp() + ".tre";

							String fn = makeNumberedName(notifier.storagePath + "TRE/", fila[loop].name);
							if (FileUtil.isEmpty(fn))
								fn = "noname_" + FileUtil.getTimestamp() + ".tre";

							if (FileUtil.isSuccess(FileUtil.saveBytes(true, barr, notifier.storagePath + "TRE/", fn, 0L))) {
								// sacc is created only on the first successful save, so null here
								// means no file was stored.
								if (sacc == null) sacc = new FileUtil.StringBag();
								if (sacc != null) sacc.add(fn);
							}
						}
					}
				}

				if (sacc != null) {
					int succCnt = sacc.size();
					if (succCnt > 0) {
						// Runs only after at least one save, so the root node is refreshed with
						// the newly stored files.
						refreshRootNode(false);
						String succ = sacc.toText();

						notifier.showDialog("성공: 복원했습니다(Success: restored)\ncount: " + succCnt + "개\n\n" + succ);

						InfoDialog oldDialog = dialog;
						if (oldDialog != null) {
							oldDialog.dismiss();
							dialog = null;
						}
						// Returning here skips the failure message below, which is shown whenever
						// nothing was saved.
						return;
					}
				}
			}

			notifier.showFailure(".tre 파일을 선택해 주세요\n(Please select .tre files)");

		} catch (Exception e) {
			String temps = e.getMessage();
			e.printStackTrace();
			// The exception message is shown to the user as is.
			notifier.showDialog(temps);
		}
	}

	/**
	 * A null list or an index the list rejects yields null instead of throwing.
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
	 * Does nothing while memoAnimator is null.
	 */
	void notifyHost() {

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
			if (s.charAt(1) == '\ufffd') start = 2;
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
		// Leading whitespace is skipped before the first word.
		for (i = 0; i < length && FileUtil.isWhitespace(s.charAt(i)); i++) {}
		for (; i < length; i++) {
			char ch = s.charAt(i);
			if (FileUtil.isWhitespace(ch)) {
				int len = builder.length();
				if (len > 0) {
					parts[0] = builder.toString();
					builder.delete(0, len);
					// Steps past the single whitespace character that ended the first word, so
					// extra separators stay in the rest. Example: "  cd  /tmp\nx" gives {"cd", "
					// /tmp"}.
					i++;
					break;
				}
			} else {
				builder.append(ch);
			}
		}
		// A word with no whitespace after it is still in the builder here and ends up as parts[1],
		// so "ls" returns {"ls"} as well.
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
		// The result has length 2, length 1 holding whichever part has text, or is null. Callers
		// cannot tell a lone word from a lone rest.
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
	 * Blank candidates are skipped. An empty s, no candidates or any exception gives false.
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
	 * Always returns null so a caller can clear its field in one step: dlg = dismissDialog(dlg).
	 */
	InfoDialog dismissDialog(InfoDialog dlg) {
		if (dlg != null) {
			try {
				dlg.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
