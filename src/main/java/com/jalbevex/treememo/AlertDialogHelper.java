/*
 * Builds platform alert dialogs and long toasts for one context, and always does the UI work on
 * the main thread through runOnMain. The three public listener fields are read only when a button
 * is pressed. A caller may therefore set or swap them after calling show, and the press runs
 * whatever holder is current at that moment.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Message dialogs with one to three buttons, and toasts. Callable from any thread: the work is
 * done on the main thread. Button 1, 2 and 3 fire positiveListener, negativeListener and
 * neutralListener; a null label gives no button, and Back runs nothing.
 */
public class AlertDialogHelper {
	/**
	 * Every dialog this helper shows uses these fields, so a second dialog opened before the first
	 * is answered presses into the same holders.
	 */
	public ClickListenerHolder positiveListener;
	public ClickListenerHolder negativeListener;
	public ClickListenerHolder neutralListener;
	private Context context;

	public AlertDialogHelper(Context _context) {
		context = _context;
	}

	/** style is 0 at every call site and is not read. */
	public void show(boolean cancelable, int style, String title, String message, String button1, String button2) {
		show(cancelable, title, message, button1, button2, null);
	}

	public void show(String title, String message, String button1, String button2) {
		show(false, title, message, button1, button2, null);
	}

	public void showAlertDialog(boolean cancelable, String title, String message, String button) {
		show(cancelable, title, message, button, null, null);
	}

	public void show(final boolean cancelable, final String title, final String message, final String button1, final String button2, final String button3) {
		runOnMain(new Runnable() {
			public void run() {
				try {
					// A finishing Activity can no longer host a new window, so nothing is shown
					// for it.
					if (context instanceof Activity && ((Activity) context).isFinishing()) return;
					DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							try {
								// Any button code other than positive or negative can only come
								// from the neutral button here, so it selects neutralListener.
								ClickListenerHolder holder = which == DialogInterface.BUTTON_POSITIVE ? positiveListener
										: which == DialogInterface.BUTTON_NEGATIVE ? negativeListener : neutralListener;
								if (holder == null) return;
								if (holder.resultCallback != null) holder.resultCallback.onEvent(new FileUtil.ArgList<Object>());
								if (holder.callback != null) holder.callback.onEvent();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					if (title != null) builder.setTitle(title);
					// With cancelable false, Back and touches outside do not close the dialog, so
					// the user must press a button.
					builder.setMessage(message).setCancelable(cancelable);
					if (button1 != null) builder.setPositiveButton(button1, onButton);
					if (button2 != null) builder.setNegativeButton(button2, onButton);
					if (button3 != null) builder.setNeutralButton(button3, onButton);
					builder.show();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showToast(final String message) {
		runOnMain(new Runnable() {
			public void run() {
				try {
					// The application context keeps the toast valid even while the Activity is
					// closing.
					Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Runs r now on the main thread, or posts it there from any other thread. */
	static void runOnMain(Runnable r) {
		// Looper.myLooper() is null on a thread without a looper, so such a thread always takes
		// the posting branch; a fresh Handler on the main looper is enough for a one-off post.
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else new Handler(Looper.getMainLooper()).post(r);
	}
}
