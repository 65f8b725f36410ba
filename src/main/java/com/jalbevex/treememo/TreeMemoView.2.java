package com.jalbevex.treememo;

import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import java.io.File;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Distinct request codes compared against the code passed to onFileAction.
     */
    int ACTION_OPEN_HTML = 35270;
    int ACTION_SAVE_FILE = 35271;
    int ACTION_OPEN_TRE = 35272;
    int ACTION_LIST_FILES = 35273;
    int ACTION_ANALYZE = 35274;
    /**
     * First delay before the TRE animator starts; the second delay is fixed at 2000 ms.
     */
    long timeoutMillis = 2000L;
    InfoDialog adView;
    InfoDialog wait;
    TextMessage progress;
    
    void showAnalysisReport(final FileUtil.FileEntry data) {
    	try {
    		// Resets the previous indicator before replacing it, so two never run at once.
    		if (this.progress != null)
    			this.progress.reset();
        	this.progress = new TextMessage("wait. working...", false);
    		
    		FileUtil.Task task = new FileUtil.Task();
    		
    		// Slot 0 must hold the entry; the listener reads it back from the same index.
    		task.handler.args = new FileUtil.ArgList<Object>();
    		task.handler.args.set(0, data);
											
			task.handler.listener = new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						FileUtil.FileEntry data = (FileUtil.FileEntry) getItemAt(args, 0);
						byte[] bytes = readStreamBytes(data.stream);
						
						String txt = FileUtil.toText(bytes);
						txt = TreeMemoView.this.stripNulls(txt);

						String[] lines = FileUtil.splitLines(txt);
						String[] tags = new String[]{ "DLL", "EXE" };
						StringBuilder res = new StringBuilder();
						StringBuilder matched = new StringBuilder();

						for (int i = 0; i < lines.length; i++) {
							String line = lines[i];
							// Indices in the report stay 0-based positions in the split array, so
							// skipped null lines leave gaps.
							if (line == null) continue;
							
							String[] parts = TreeMemoView.this.splitRecord(line);
							// Records are sorted three ways: empty goes to the log, exactly two
							// fields are tested for a DLL or EXE extension on the second field,
							// and any other count goes to the log as unknown.
							if (TreeMemoView.this.isEmpty(parts))
								res.append("\n" + i + ": no items");
							else if (parts.length == 2) {
								String tag = FileUtil.extensionOf(parts[1]);
								if (TreeMemoView.this.matchesAny(tag, tags))
									matched.append("\n" + i + ": " + parts[1] + " " + parts[0]);
							} else
								res.append("\n" + i + ": unknown form : " + parts[0]);
						}
						
						StringBuilder sb = new StringBuilder();
						sb.append(data.name + "\n");
						// The log section appears only when some line failed to parse.
						if (res.length() > 0)
							sb.append("\n* log" + res.toString() + "\n\n");
						sb.append(matched.toString());
						
						InfoDialog dialog = new InfoDialog(TreeMemoView.this.context);
						
						// The same report text is both saved by the button and shown in the text
						// view.
						FileUtil.DialogBuilder b = new FileUtil.DialogBuilder(sb.toString(), "\u2193 \uc800 \uc7a5", TreeMemoView.this.context);
						b.handler.listener = new FileUtil.ActionListener() {

							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> args) {
								try {
									byte[] bytes = FileUtil.toBytes((String) getItemAt(args, 0));
									String destName = FileUtil.timestampName() + ".txt";
									// Saves under the hash/ subfolder of the storage path with a
									// timestamped .txt name.
									String result = FileUtil.saveFile(true, bytes, TreeMemoView.this.notifier.storagePath + "hash/", destName, 0L);
									if (FileUtil.isSaved(result))
										TreeMemoView.this.notifier.showDialog("\uc800\uc7a5 \uc131\uacf5!\n\n" + destName);
									else
										TreeMemoView.this.notifier.showFailure(result);
								} catch (Exception ex) {
									TreeMemoView.this.reportError(ex);
								}
							}
							
						};

						dialog.show(true, 0, null, "[ \ub2eb \uae30 ]", null, null, new View[]{ b.view, TreeMemoView.this.viewFactory.createTextView(true, sb.toString()), null });
					} catch (Exception ex) {
						TreeMemoView.this.reportError(ex);
					} finally {
						// Keeps whatever reset() returns, which may be null.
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
	
	public void copyToExternalStorage(Uri uri, String tag, String[] names) {
    	try {
    		if (this.wait != null)
    			this.wait.dismissPopup();
        	this.wait = new InfoDialog(this.context);
        	View label = this.viewFactory.createTextView("\ud30c\uc77c\uc744 \uc678\ubd80 \uc800\uc7a5\uc18c\ub85c \ubcf5\uc0ac \uc911...");
        	TextView msg = this.viewFactory.createTextView("");
        	this.wait.show(false, 0, null, null, null, null, new View[]{ label, msg });
        	
    		FileUtil.Task task = new FileUtil.Task();
    		
    		// Slot order 0 to 3 must match the reads in the listener below.
    		task.handler.args = new FileUtil.ArgList<Object>();
    		task.handler.args.set(0, uri);
    		task.handler.args.set(1, tag);
    		task.handler.args.set(2, names);
    		task.handler.args.set(3, msg);
    		
			task.handler.listener = new FileUtil.ActionListener() {

				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						Uri uri = (Uri) getItemAt(args, 0);
						String tag = (String) getItemAt(args, 1);
						String[] names = (String[]) getItemAt(args, 2);
						TextView msg = (TextView) getItemAt(args, 3);
						
						// The message view is handed over so the copy can write progress into it.
						ProgressTask nothing = new ProgressTask(msg, null);
						// The exporter is created lazily and kept for later copies.
						if (TreeMemoView.this.notifier.settings == null)
				        	TreeMemoView.this.notifier.settings = new FileExporter(TreeMemoView.this.context);
						String result = TreeMemoView.this.notifier.settings.copyFilesToTree(tag, names, uri, nothing);
						InfoDialog dialog = new InfoDialog(TreeMemoView.this.context);
						TextView tv = TreeMemoView.this.viewFactory.createTextView(result);
						tv.setTextIsSelectable(true);
						dialog.show(true, 0, "\ubcf5\uc0ac \uc644\ub8cc", "( \ub2eb \uae30 )", null, null, new View[]{ tv });
					} catch (Exception ex) {
						TreeMemoView.this.reportError(ex);
					} finally {
						// Runs on success or failure, so the waiting dialog is always closed and
						// cleared.
						if (TreeMemoView.this.wait != null) {
							TreeMemoView.this.wait.dismissPopup();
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
     * Rejects a null array, an empty array or a null first entry before dispatch. Every branch
     * except ACTION_LIST_FILES uses only data[0]. An unknown code does nothing.
     */
    public void onFileAction(int code, FileUtil.FileEntry[] data) {
    	try {
			if (data == null)
				this.notifier.showFailure("\uc694\uccad\ud55c \ud30c\uc77c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(No file information requested)");
			else if (data.length < 1)
				this.notifier.showFailure("\uc694\uccad\ud55c \ud30c\uc77c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(No file information requested)");
			else if (data[0] == null)
				this.notifier.showFailure("\uc694\uccad\ud55c \ud30c\uc77c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4\n(No file information requested)");
			else if (this.ACTION_SAVE_FILE == code)
    			loadTree(null, null, data[0], null, false);
    		else if (this.ACTION_OPEN_HTML == code) {
				// Matches on the reported type, not the name. A non-HTML type shows a caution with
				// a button that still opens the file.
				if (FileUtil.hasExtension(data[0].type, "htm") || FileUtil.hasExtension(data[0].type, "html"))
					loadTree(null, null, null, data[0], false);
				else {
		        	InfoDialog dialog = new InfoDialog(this.context);
		        	View[] views = new View[2];
		        	views[0] = this.viewFactory.createTextView("\uc120\ud0dd \ud30c\uc77c: " + data[0].name + "\n\ud0c0\uc785: " + data[0].type + "\nHTML \ud615\uc2dd\uc758 \ud30c\uc77c\ub9cc \uc120\ud0dd \uac00\ub2a5\ud569\ub2c8\ub2e4.\n(Only HTML format file can be selected)\n\nHTML \ud30c\uc77c\uc744 \uc120\ud0dd\ud55c \uac83\uc774 \ud655\uc2e4\ud558\ub2e4\uba74 \uc774 \uba54\uc2dc\uc9c0\ub97c \ubb34\uc2dc\ud558\uace0 \uc544\ub798 \"\uc120\ud0dd \ud30c\uc77c \uc5f4\uae30 \ubc84\ud2bc\"\uc744 \ub20c\ub7ec\uc11c \uacc4\uc18d \uc9c4\ud589\ud569\ub2c8\ub2e4.");
		        	FileUtil.DialogBuilder b = new FileUtil.DialogBuilder(dialog, "\uc120\ud0dd \ud30c\uc77c \uc5f4\uae30\n(Open selected file)", this.context);
		        	// The listener reads slot 0 as the dialog, so only slot 1 is set here.
		        	b.handler.args.set(1, data[0]);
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
				if (FileUtil.hasExtension(data[0].type, "tre")) {
					if (this.checkAdAvailable()) {
						// Closes any earlier notice so only one stays referenced in adView.
						if (this.adView != null)
							this.adView.dismissPopup();
						this.adView = new InfoDialog(this.context);
						
						View[] views = new View[]{ this.viewFactory.createTextView("TRE \ud30c\uc77c\uc744 \uc77d\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624...\n(Reading a file. Please wait...)\n") };
						
						this.adView.handler = new FileUtil.ActionHandler();
						this.adView.handler.args = new FileUtil.ArgList<Object>();
						this.adView.handler.args.set(0, data[0]);
											
						// two delayed steps: start the animator, then close the dialog and load the file
						this.adView.handler.listener = new FileUtil.ActionListener() {

							@Override
							public void onTouchEvent(FileUtil.ArgList<Object> args) {
								try {
									FileUtil.FileEntry d = (FileUtil.FileEntry) args.getArg(0);

									FileUtil.DelayTask ad = new FileUtil.DelayTask();
									ad.args = new FileUtil.ArgList<Object>();
									ad.args.set(0, d);

									ad.onDone = new FileUtil.ClickCallback() {

										@Override
										public void onClick(FileUtil.ArgList<Object> args) {
											try {
												FileUtil.FileEntry data = (FileUtil.FileEntry) getItemAt(args, 0);

												if (TreeMemoView.this.context.memoAnimator == null)
									    			TreeMemoView.this.context.startMemoAnimator();
												
												FileUtil.DelayTask ad = new FileUtil.DelayTask();
												ad.args = new FileUtil.ArgList<Object>();
												ad.args.set(0, data);

												ad.onDone = new FileUtil.ClickCallback() {

													@Override
													public void onClick(FileUtil.ArgList<Object> args) {
														try {
															if (TreeMemoView.this.adView != null) {
																TreeMemoView.this.adView.dismissPopup();
																TreeMemoView.this.adView = null;
															}
															FileUtil.FileEntry data = (FileUtil.FileEntry) getItemAt(args, 0);
															loadTreeFile(data);
        												} catch (Exception e) {
        													// Errors in the delayed steps are only printed, not
        													// passed to reportError.
        													e.printStackTrace();
        												}
													}

												};

												ad.run(2000L);
						    					
						    					TreeMemoView.this.notifyHost();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

									};

									ad.run(timeoutMillis);
        						} catch (Exception e) {
									e.printStackTrace();
        						}
							}
        					
        				};
    				    		  		
						// The listener above is stored on the dialog's handler, so it runs only
						// when the dialog fires it. From then, the file loads after timeoutMillis
						// plus another 2000 ms, about 4000 ms with the default of 2000.
						this.adView.show(false, 0, "\uc7a0\uc2dc \ud6c4 \uad11\uace0(AD after a while)", null, null, null, views);
					}
				} else
					this.notifier.showToast("\uc2e4\ud328: .TRE \ud30c\uc77c\ub9cc \uc5f4 \uc218 \uc788\uc2b5\ub2c8\ub2e4\n(Failed: Only .TRE files can be opened)");
    		} else if (this.ACTION_ANALYZE == code)
    			showAnalysisReport(data[0]);
		} catch (Exception e) {
			this.reportError(e);
		}
	}

	void reportError(Exception e) {
		try {
			if (e != null) {
				String msg = e.getMessage();
				// A null message falls back to the generic code 9999.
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
	 * Returns null for a blank path, a non-directory, an unreadable listing or no regular files,
	 * never an empty array. Subdirectories are left out.
	 */
	String[] listFileNames(String path) {
		if (FileUtil.isBlank(path)) return null;
		
		try {
			File root = new File(path);
			if (!root.isDirectory()) return null;
			File[] files = root.listFiles();
			if (files == null) return null;
			
			// The first pass counts files so the second can fill an exactly sized array.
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

	Notifier notifier;
	AppContext context;
	ViewFactory viewFactory;
	
}
