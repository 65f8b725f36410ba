package com.jalbevex.treememo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AppContext the way a user does: launch, agree, touch the surface, press dialog buttons. */
class AppRun {
	final ActivityController<AppContext> controller;
	final AppContext app;

	AppRun() {
		controller = Robolectric.buildActivity(AppContext.class).setup();
		app = controller.get();
		idle();
	}

	/** A first launch with the terms agreed to. */
	static AppRun agreed() {
		AppRun run = new AppRun();
		run.press("[ 동 의 ]");
		return run;
	}

	TreeMemoView view() {
		return app.memoView;
	}

	String storage() {
		return Notifier.getInstance().storagePath;
	}

	/** Runs posted, delayed and background work until nothing is left. */
	void idle() {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch (down and up) at the middle of a surface layer. */
	void tap(PageRenderer.PageLayer layer) {
		int x = layer.left + layer.getLayerWidth() / 2, y = layer.top + layer.getLayerHeight() / 2;
		long t = SystemClock.uptimeMillis();
		view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Every view of the shown dialog, depth first. */
	List<View> dialogViews() {
		List<View> out = new ArrayList<>();
		collect(dialog().getWindow().getDecorView(), out);
		return out;
	}

	/** The text of the shown dialog. */
	String dialogText() {
		StringBuilder sb = new StringBuilder();
		for (View v : dialogViews())
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
		return sb.toString();
	}

	/** Presses the button of the shown dialog whose text holds the given words. */
	void press(String words) {
		for (View v : dialogViews())
			if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().contains(words)) {
				v.performClick();
				idle();
				return;
			}
		throw new AssertionError("no button '" + words + "' in: " + dialogText());
	}

	/** Views of the activity's own window, depth first. */
	List<View> windowViews() {
		List<View> out = new ArrayList<>();
		collect(app.getWindow().getDecorView(), out);
		return out;
	}

	static void collect(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
