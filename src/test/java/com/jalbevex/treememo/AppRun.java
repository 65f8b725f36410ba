/*
 * Test harness around a Robolectric controller for AppContext. The constructor clears
 * FileProvider's static cache, builds and sets up the activity, then idles. The helpers reach
 * dialogs through ShadowDialog's latest dialog, the surface through synthetic touch events and the
 * tree list through its ListView, always finding views with a depth-first walk by collect. Every
 * action ends in idle, so posted, delayed and background work finishes before a test asserts
 * anything.
 */
package com.jalbevex.treememo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Drives AppContext the way a user does: launch, agree, touch the surface, press dialog buttons. */
class AppRun {
	final ActivityController<AppContext> controller;
	final AppContext app;

	AppRun() {
		try { // FileProvider caches its roots (this test's folders) in a static map the next test would inherit
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		// setup() carries the activity through create, start, resume and visible, so its window
		// and views exist when the constructor returns.
		controller = Robolectric.buildActivity(AppContext.class).setup();
		app = controller.get();
		idle();
	}

	/** A first launch with the terms agreed to. */
	static AppRun agreed() {
		AppRun run = new AppRun();
		// A first launch shows the terms dialog; this presses its agree button.
		run.press("[ 동 의 ]");
		return run;
	}

	/** A launch with TRE/name.tre holding json, the tree opened through the root list. */
	static AppRun openTree(String name, String json) throws IOException {
		File tre = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TRE/" + name + ".tre");
		tre.getParentFile().mkdirs();
		Files.write(tre.toPath(), json.getBytes(UTF_8));
		AppRun run = agreed();
		run.open(name);
		return run;
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), UTF_8);
	}

	TreeMemoView view() {
		return app.memoView;
	}

	String storage() {
		return Notifier.getInstance().storagePath;
	}

	/** Runs posted, delayed and background work until nothing is left. */
	void idle() {
		// Forty rounds of 500 ms of main-looper time, which is 20 s of fake time, each followed by
		// a short real sleep so that background threads can post their results; the final idle
		// runs whatever was posted last.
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

	/** A touch (down and up) at the middle of a surface button's shown frame. */
	void tap(PageRenderer.PageLayer layer) {
		// Touches the middle of the button's shown frame: half the view's width across and half
		// the layer's height down.
		int x = layer.left + layer.view.getWidth() / 2, y = layer.top + layer.getLayerHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down and up come at the same point, 50 ms apart, so no movement is seen between them.
		view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Open root, then open the named root in the root list. */
	void open(String name) {
		tap(view().openRootButton);
		choose(name, "열기(open)");
	}

	/** Add root, the name typed, save. */
	void addRoot(String name) {
		tap(view().addRootButton);
		type(name);
		press("저장(Save)");
	}

	/** The device's internet connection comes or goes (Robolectric's has none). */
	void online(boolean on) {
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		// Without the capability the caps are empty, which reads as offline.
		if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// Set on both the activity's and the application's ConnectivityManager, so a lookup
		// through either context sees the same state.
		for (Context c : new Context[] { app, app.getApplicationContext() }) {
			ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		}
	}

	String clip() {
		// Assumes something is on the clipboard; with nothing there, getPrimaryClip gives null and
		// this throws.
		return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}

	/** The open tree's list. */
	ListView list() {
		return app.findViewById(R.id.myTableList);
	}

	/** The rows the tree list shows, without their indent. */
	List<String> rows() {
		List<String> out = new ArrayList<>();
		// Child views exist only for rows currently laid out, so this lists the shown rows.
		for (int i = 0; i < list().getChildCount(); i++)
			out.add(((TextView) list().getChildAt(i).findViewById(R.id.cellTitle)).getText().toString().trim());
		return out;
	}

	/** The text the tree list's row i shows, without its indent. */
	String row(int i) {
		List<View> views = new ArrayList<>();
		// Builds the row through the adapter, so rows that are not on screen can be read too; the
		// first TextView in depth order is taken.
		collect(list().getAdapter().getView(i, null, list()), views);
		for (View v : views) if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
		return null;
	}

	Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, in which case null comes back and
		// dialogViews would throw.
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

	/** Types text into the shown dialog's input field. */
	void type(String text) {
		for (View v : dialogViews())
			if (v instanceof EditText) {
				((EditText) v).setText(text);
				return;
			}
		throw new AssertionError("no field in: " + dialogText());
	}

	/** Touches the shown row (a TextView) of an item list and presses a button of the dialog it opens. */
	void choose(String row, String button) {
		// Searches the activity's own window, not the dialog, because the item lists live there.
		for (View v : windowViews())
			if (v instanceof TextView && v.isShown() && row.equals(((TextView) v).getText().toString())) {
				v.performClick();
				idle();
				press(button);
				return;
			}
		throw new AssertionError("no row " + row);
	}

	/** Views of the activity's own window, depth first. */
	List<View> windowViews() {
		List<View> out = new ArrayList<>();
		collect(app.getWindow().getDecorView(), out);
		return out;
	}

	static void collect(View v, List<View> out) {
		// Pre-order: a parent comes before its children.
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
