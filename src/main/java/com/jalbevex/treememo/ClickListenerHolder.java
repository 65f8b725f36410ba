/*
 * Holds two optional callbacks for one dialog button; AlertDialogHelper reads both fields only
 * when that button is pressed.
 */
package com.jalbevex.treememo;

/**
 * Callbacks of one AlertDialogHelper button. On a press resultCallback runs first (with an empty
 * list), then callback.
 */
public class ClickListenerHolder {
	public interface Callback {
		void onEvent();
	}

	public interface ResultCallback {
		void onEvent(FileUtil.ArgList<Object> args);
	}

	public Callback callback;
	public ResultCallback resultCallback;
}
