/*
 * Builds and shows an AlertDialog on the main thread, stacking the given views in a vertical
 * LinearLayout inside a ScrollView and mapping up to three labelled buttons onto the two action
 * fields. show and dismiss each post a runnable through AlertDialogHelper.runOnMain, and they
 * share the volatile closed flag and the dialog field, so a dismiss that lands before the build
 * makes the build return early. When a button with an action is pressed, the text of the first
 * EditText among the views goes into slot 0 of that action's args before it runs.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Dialog of the given views (scrolling, top to bottom) with up to three buttons. It may be built
 * on any thread; show and dismiss may be called from any thread and do their work on the main
 * thread. A pressed button runs its action and closes the dialog: button 1 runs
 * firstButtonAction, button 2 secondButtonAction, button 3 only closes. showAction runs once the
 * dialog has appeared.
 */
public class InfoDialog {
	/**
	 * Read when the button is pressed, not when show runs, so it may be set after show.
	 */
	public FileUtil.ActionHandler firstButtonAction;
	public FileUtil.ActionHandler secondButtonAction;
	public FileUtil.ActionHandler showAction;
	private Context context;
	/**
	 * Written and cleared only inside runnables posted to the main thread.
	 */
	private AlertDialog dialog;
	// Set by dismiss at call time, so a dismiss issued before a posted show has run cancels it.
	private volatile boolean closed;

	public InfoDialog(Context _context) {
		context = _context;
	}

	/**
	 * style is 0 at every call site and is not read. Null labels give no button and null views are
	 * skipped. Without buttons and not cancelable, only dismiss closes the dialog.
	 */
	public void show(final boolean cancelable, int style, final String title, final String button1, final String button2, final String button3, final View[] views) {
		// Reset before posting, so an earlier dismiss does not cancel this show.
		closed = false;
		AlertDialogHelper.runOnMain(new Runnable() {
			public void run() {
				try {
					// Showing a dialog for a finishing Activity can throw, so the build is skipped
					// there too.
					if (closed || (context instanceof Activity && ((Activity) context).isFinishing())) return;
					LinearLayout content = new LinearLayout(context);
					content.setOrientation(LinearLayout.VERTICAL);
					EditText edit = null;
					if (views != null) {
						for (View v : views) {
							if (v == null) continue;
							// A view can have only one parent; detaching it first lets the same
							// views go into a later dialog.
							if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
							content.addView(v);
							if (edit == null && v instanceof EditText) edit = (EditText) v;
						}
					}
					ScrollView scroll = new ScrollView(context);
					scroll.addView(content);
					final EditText input = edit;
					DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							try {
								// BUTTON_NEUTRAL gets null here, so that press reaches no handler.
								FileUtil.ActionHandler action = which == DialogInterface.BUTTON_POSITIVE ? firstButtonAction
										: which == DialogInterface.BUTTON_NEGATIVE ? secondButtonAction : null;
								if (action == null) return;
								// An action with nothing in slot 0 gets the typed text there.
								if (input != null && (action.args == null || action.args.get(0) == null)) {
									if (action.args == null) action.args = new FileUtil.ArgList<Object>();
									action.args.put(0, input.getText().toString());
								}
								// A handler exception is printed, and AlertDialog still closes the
								// dialog as it does after any button.
								action.handle();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(scroll).setCancelable(cancelable);
					if (title != null) builder.setTitle(title);
					if (button1 != null) builder.setPositiveButton(button1, onButton);
					if (button2 != null) builder.setNegativeButton(button2, onButton);
					if (button3 != null) builder.setNeutralButton(button3, onButton);
					dialog = builder.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface d) {
							try {
								if (showAction != null) showAction.handle();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					dialog.show();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Safe before show, after the dialog has closed, and twice. */
	public void dismiss() {
		// Set before posting, so a show runnable still in the queue sees it and builds nothing.
		closed = true;
		AlertDialogHelper.runOnMain(new Runnable() {
			public void run() {
				try {
					if (dialog != null && dialog.isShowing()) dialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared even if dismissing threw, so a later dismiss finds nothing to close.
				dialog = null;
			}
		});
	}
}
