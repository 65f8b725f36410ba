package com.jalbevex.treememo;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

/** Views tree and notes. */
public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

	AppGlobals notifier;
	AppContext context;

	PageRenderer.PageLayer buttonFactory;
	ViewFactory viewFactory;

	PageRenderer.PageLayer addRootButton;
	PageRenderer.PageLayer listener; // Open root button
	PageRenderer.PageLayer externalPanel;
	PageRenderer.PageLayer externalListButton;

	String basePath; // Base path

	int clickCount;
	int screenWidth;

	FileUtil.TreeNode dataTree; // Tree data
	String baseName; // File name without suffix

	void refreshRootNode(boolean dialog) {
		try {
			// basePath is assigned here as a side effect, and showCreateRootDialog builds its file
			// paths from it, so this has to run before that dialog is used.
			String roots[] = FileUtil.listFiles((basePath = notifier.storagePath + "TRE/"), "tre");
			if (isNotEmpty(roots)) { // This doesn't try to read it when there is no files.
				// The open-root button is created only once and kept while any .tre file exists.
				// It is reset and dropped when none are left.
				if (listener == null) {
					listener = buttonFactory.createButton(R.drawable.btn_forest, addRootButton.getWidth(), addRootButton.getHeight(), 2);
					addRootButton.addLayer(listener, true);
					listener.setStroke(4.0F, -1);
					listener.label = new FileUtil.LangText("\ubfcc\ub9ac \uc5f4\uae30");
					listener.label.set(1, "(open root)");
					listener.prepareRootText();
					listener.setOnTouch(new FileUtil.ActionListener() {

						@Override
						public void onTouchEvent(FileUtil.ArgList<Object> li) {
							try {
								listener.cursor.setIndex(0);
							} catch (Exception e) {
								try {
									e.printStackTrace();
								} catch (Exception e2) {
									reportError(e2);
									return;
								}
							}
							try {
								// Clicks one and two load directly and raise the count; the third
								// finds an even count, resets it to 0 and loads through the
								// loading dialog, so the cycle repeats every three clicks.
								if (clickCount > 0) {
									// Every other click goes through the loading dialog
									if (clickCount % 0x02 == 0x00) {
										clickCount = 0;
										LoadingDialog i = new LoadingDialog();
										i.finishListener = new FileUtil.ActionHandler();
										i.finishListener.listener = new FileUtil.ActionListener() {
											@Override
											public void onTouchEvent(FileUtil.ArgList<Object> li) {
												try {
													loadDefaultTree(); // To load default tree
												} catch (Exception e) {
													reportError(e);
												}
											}
										};
										i.showMessage("\ud30c\uc77c \ubaa9\ub85d\uc744 \uc77d\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc7a0\uc2dc \uae30\ub2e4\ub824 \uc8fc\uc2ed\uc2dc\uc624...\n(Reading a list of files. Please wait...)");
									} else {
										++clickCount;
										loadDefaultTree(); // To load default tree
									}
								} else {
									++clickCount;
									loadDefaultTree(); // To load default tree
								}
							} catch (Exception e) {
								reportError(e);
							}
						}
					});
				}
			} else { // There is no root files
				if (listener != null) {
					listener.reset();
					listener = null;
				}
				if (dialog) {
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

	void refreshExternalList() {
		try {
			int cnt = 0; // Try to read the count of the resource.
			if (FileUtil.fileExists(notifier.storagePath + "extres.dat")) {
				// A missing extres.dat counts as zero entries, which removes the button.
				cnt = FileUtil.readInt(notifier.storagePath + "extres.dat", 0);
			}
			if (cnt > 0) {
				// Created only once; later refreshes with a positive count leave the existing
				// button unchanged.
				if (externalListButton == null) {
					externalListButton = buttonFactory.createButton(R.drawable.btn_doc, externalPanel.getWidth(), externalPanel.getHeight(), 2);
					externalPanel.attachLayer(externalListButton);
					externalListButton.setLocation(percentOf(screenWidth, 2), 0);
					externalListButton.setStroke(3.0F, -1);
					externalListButton.label = new FileUtil.LangText("\uc678\ubd80 TRE \ubaa9\ub85d");
					externalListButton.label.set(1, "(External TRE list)");
					externalListButton.prepareExternalText();
					externalListButton.padding += percentOf(screenWidth, 1); // one percent more gap

					externalListButton.setOnTouch(new FileUtil.ActionListener() {
						@Override
						public void onTouchEvent(FileUtil.ArgList<Object> li) {
							try {
								if (externalListButton != null && externalListButton.cursor != null) {
									externalListButton.cursor.setIndex(0);
								}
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
					externalListButton.reset();
					externalListButton = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Resets the given dialog, if any, and returns a new one.
	MenuDialog replaceDialog(MenuDialog dialog) {
		if (dialog != null) {
			// A failed reset is only logged, so a new dialog is always returned.
			try {
				dialog.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new MenuDialog(context);
	}

	// It shows dialog which creates a root and presses save button, it creates a root.
	void showCreateRootDialog() {
		try {
			MenuDialog d = new MenuDialog(context);
			View[] views = new View[2];
			views[0] = viewFactory.createTextView("\ubfcc\ub9ac\uc758 \uc774\ub984\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694.\n\uc544\ubb34\uac83\ub3c4 \uc785\ub825\ud558\uc9c0 \uc54a\uc73c\uba74 \ud604\uc7ac \uc2dc\uac04\uc744 \ubfcc\ub9ac\uc758 \uc774\ub984\uc73c\ub85c \uc124\uc815\ud569\ub2c8\ub2e4.\n\ubfcc\ub9ac\uc758 \uc774\ub984\uc740 \ub098\uc911\uc5d0 \ubcc0\uacbd\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n(Please enter the name of the root.\nIf nothing is entered, the current time is set to the name of the root.\nThe name of the root can be changed later.)");
			EditText et = viewFactory.createEditText(" [ \ubfcc\ub9ac \uc774\ub984 \uc785\ub825\n(input root name) ]");
			try {
				et.setHintTextColor(Color.argb(255, 85, 85, 85));
			} catch (Exception ev) {
				ev.printStackTrace();
			}
			views[1] = et;
			d.actionHandler = new FileUtil.ActionHandler();
			d.actionHandler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> li) {        // File name is given when dialog button is 'save'
					try {
						String fn = (String) li.get(0);
						// An empty name falls back to a timestamp, so a root file always gets a
						// name.
						fn = (FileUtil.isEmpty(fn)) ? FileUtil.timeStamp() : fn;    // Uses time stamp for filename when it is empty
						fn += ".tre";
						if (FileUtil.fileExists(basePath + fn)) {
							notifier.showToast("\uc774\ubbf8 \uac19\uc740 \uc774\ub984\uc758 \ubfcc\ub9ac\uac00 \uc788\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \uc774\ub984\uc744 \uc9c0\uc5b4\uc8fc\uc138\uc694.\n(There is already a root with the same name. Please give me another name.)");
							// On a name clash the dialog is shown again, so the user can retry
							// without losing the flow.
							showCreateRootDialog();
						} else {
							// A new root file holds a single root item with id 1.
							String rc = FileUtil.writeFile(true, "{ 'root': [ { 'item':'\ubfcc\ub9ac(Root)', 'id':'1' } ] }".getBytes(), basePath, fn, 0L);
							if (FileUtil.isSuccess(rc)) {
								notifier.showToast("\uc131\uacf5: \ubfcc\ub9ac\ub97c \ub9cc\ub4e4\uc5c8\uc2b5\ub2c8\ub2e4\n(Success: Created Root)");
								// Passing false avoids the "no root" toast; this call makes the
								// open-root button appear after the first root is created.
								refreshRootNode(false);    // No message when no root is found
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
	 * Escapes the five characters that could end a double-quoted href or open a tag, so link text
	 * and URLs can be written into attributes and element content.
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
				// the link text. The next URL boundary closes the anchor and is then written as
				// plain text after it.
				if(link) {
					if(FileUtil.isUrlBoundary(ch)) {
						if(blank) {
							buf.append("\" target=\"_blank\">");
						} else {
							buf.append("\">");
						}
						buf.append(buf2.toString());
						buf.append("</a>");
						appendHtmlChar(buf, ch);
						buf2.delete(0, buf2.length());
						link = false;
					} else {
						appendHtmlChar(buf2, ch);
						appendHtmlChar(buf, ch);
					}
				} else {
					// Find http or https at beginning of string or at boundary of URL
					if(FileUtil.isUrlBoundary(ch) || str_idx == 0) {
						// Lookahead starts at the character itself only at index 0. After a
						// boundary it starts one past it.
						int pos = str_idx==0? str_idx: str_idx+1;
						// Finds http
						if(charAtOrZero(str, pos, count)=='h'
							&&charAtOrZero(str, pos+1, count)=='t'
							&&charAtOrZero(str, pos+2, count)=='t'
							&&charAtOrZero(str, pos+3, count)=='p') {
							// Skips "http" and takes an optional 's', so pos ends just after the
							// ':' for both "http:" and "https:".
							pos += 4;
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
					// At index 0 a found URL's first character is held back and written after the
					// opening tag, so it lands inside the href. At a boundary the boundary
					// character is written first and the URL starts on the next character.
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
	
	StringBuilder appendNodeHtml(FileUtil.TreeNode node, StringBuilder out, String markRoot, FileUtil.EventQueue eq, boolean checked, boolean arrow) {
		if (node != null) {
			try {
				String name = node.getName();    // Checks children that if this node has children
				if (node.children != null) {
					// eq is shared through the whole recursion, so every branch node gets its own
					// id, used to pair its checkbox with its label. Id 0 is always the root.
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
					}
					if (FileUtil.needsEscape(name)) {
						name = FileUtil.escapeHtml(name);
					}
					// A checked box collapses its list in the stylesheet. With checked true only
					// the root starts expanded and every other branch starts collapsed; with
					// checked false all branches start collapsed.
					if (start == 0 && checked) {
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
						// Only the root's first child is left out of the output; start is bumped
						// once, so later children recurse as usual.
						if (start == 0) {    // The root skips its first child
							++start;
						} else {
							out = appendNodeHtml(nd, out, markRoot, eq, checked, arrow);
						}
					}
					out.append("\n</ul>\n</li>");
				} else { // No level node
					// Linkified leaves are not passed through escapeHtml, because linkifyText
					// escapes each character itself. Links always get target="_blank".
					if (containsUrl(name)) {
						name = linkifyText(name, arrow, true);
					} else if (FileUtil.needsEscape(name)) {
						name = FileUtil.escapeHtml(name);
					}
					// A leaf whose name ends up empty is not written.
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
	String buildHtml(String title, boolean checked, boolean attachSide, boolean blank) {
		try {
			// With no tree loaded this returns null, which exportHtml reports as an error.
			if (dataTree == null) {
				return null;
			}
			FileUtil.TreeNode node = dataTree.copy();
			StringBuilder html = new StringBuilder();
			FileUtil.EventQueue queue = new FileUtil.EventQueue();
			String markRoot;
			// An empty title falls back to baseName, which names the root only when the root's own
			// name is empty.
			if (FileUtil.isEmpty(title)) {
				markRoot = baseName;    // Use base name when the title is empty
			} else {
				markRoot = title;
			}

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
						"\tcontent:'" + (attachSide ? "\u2192" : "") + "';\n" +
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
			// blank is passed as the arrow flag, so when it is true each link in a leaf is
			// preceded by <br>.
			html = appendNodeHtml(node, html, markRoot, queue, checked, blank);
			html.append("\n</ul>\n</body>\n</html>");
			return html.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Saves in HTML format
	void exportHtml(String title, String smartName, boolean checked, boolean attachSide, boolean openBlank) {
		try {
			String h = buildHtml(title, checked, attachSide, openBlank);
			// Covers both a null result from buildHtml and an empty one.
			if(FileUtil.isEmpty(h)) {
				notifier.showUnknownError(9384);
			} else {
				byte[] data = FileUtil.toBytes(h);
				String htmlPath = notifier.storagePath + "HTML/";
				String htmlName;
				if (FileUtil.hasText(smartName)) {
					htmlName = smartName + ".HTML";
				} else {    // Uses dataTree's baseName
					htmlName = baseName + ".HTML";
				}
				// An existing file with the same name is never overwritten; a unique name is
				// chosen instead.
				if (FileUtil.fileExists(htmlPath + htmlName)) {
					htmlName = FileUtil.uniqueName(htmlPath, htmlName, true);
				}
				String rc = FileUtil.writeFile(true, data, htmlPath, htmlName, 0L);
				if (FileUtil.isError(rc)) {
					notifier.showFailure(rc);
					return;
				}
				MenuDialog d = new MenuDialog(context);
				View[] views = new View[2];
				views[0] = viewFactory.createTextView("* 파일 이름(filename):\n" + htmlName);
				FileUtil.DialogBuilder b = new FileUtil.DialogBuilder(htmlPath, "HTML \uc800\uc7a5\uc18c \uc5f4\uae30\n(open HTML store)", context);
				b.actionHandler.listener = new FileUtil.ActionListener() {
						@Override
						public void onTouchEvent(FileUtil.ArgList<Object> li) {
							try {
								String fn = (String) li.get(0);
								new FileBrowser(context).open(fn, false, true, null);
							} catch (Exception e) {
								reportError(e);
							}
						}
					};
				views[1] = b.view;
				d.show(false, 0, "\uc800\uc7a5 \uc131\uacf5(Save success)!", "\ub2eb\uae30(close)", null, null, views);
				// Registers the written file with the media scanner so other apps can see it.
				context.scanMediaFile(htmlPath + htmlName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
