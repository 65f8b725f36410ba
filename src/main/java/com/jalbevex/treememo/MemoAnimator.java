/*
 * Adds a grey text band that takes no touches, aligned to the top of the given RelativeLayout, and
 * changes its visibility, offset and text on request. Every view change goes through onUi, which
 * posts to the activity's UI thread and drops work once destroyed is set. destroyAnimation sets
 * that flag last, inside its own posted runnable, so work queued before it still runs and anything
 * posted later is ignored.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the app's ad banner: no ad network exists here, so this is a plain placeholder band
 * ("AD") at the top of the main layout. It takes no touches; every view change runs on the UI thread.
 */
public class MemoAnimator {

	Activity activity;
	RelativeLayout parent;
	TextView banner;
	/**
	 * destroyed is read on whatever thread calls onUi but written only on the UI thread.
	 */
	boolean paused, destroyed;
	float progress;
	int loads;

	/** live chooses real ads over test ads in a real banner; the placeholder only says which. */
	public MemoAnimator(Activity a, RelativeLayout parent, final boolean live) {
		activity = a;
		this.parent = parent;
		onUi(new Runnable() {
			@Override
			public void run() {
				banner = new TextView(activity);
				banner.setText(live ? "AD" : "AD (test)");
				banner.setTextColor(Color.GRAY);
				banner.setBackgroundColor(0xFFEEEEEE);
				banner.setGravity(Gravity.CENTER);
				banner.setClickable(false);
				banner.setFocusable(false);
				Notifier n = Notifier.getInstance();
				// Example: at density 3, 50 dp is 150 px; on a 1500 px tall screen 9 percent is
				// 135, so the band is 135 px high.
				int h = (int) Math.min(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
						activity.getResources().getDisplayMetrics()), n.percentOf(n.screenHeight, 9));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// Refers to the field explicitly because the constructor parameter has the same
				// name.
				MemoAnimator.this.parent.addView(banner, lp);
			}
		});
	}

	void onUi(final Runnable r) {
		if (destroyed) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Checked again because destroyAnimation may have run between posting and
					// running.
					if (!destroyed) r.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Makes sure the placeholder is attached and visible. */
	public void start() {
		onUi(new Runnable() {
			@Override
			public void run() {
				// Re-adding after a removal uses default layout params, not the top-aligned ones
				// from the constructor.
				if (banner.getParent() == null) parent.addView(banner);
				banner.setVisibility(View.VISIBLE);
			}
		});
	}

	public void prepare() {
		start();
	}

	public void setOffset(final int px) {
		onUi(new Runnable() {
			@Override
			public void run() {
				// Translation moves only where the band is drawn; its layout position stays.
				banner.setTranslationY(px);
			}
		});
	}

	/** 0 is fully shown; nothing is animated. */
	public void setProgress(float p) {
		progress = Math.max(0f, Math.min(1f, p));
	}

	/** The "load a new ad" step: shows the next placeholder. */
	public void refresh() {
		onUi(new Runnable() {
			@Override
			public void run() {
				// The first refresh shows "AD 1", the next "AD 2", replacing the text set in the
				// constructor.
				banner.setText("AD " + (++loads));
				banner.setVisibility(View.VISIBLE);
			}
		});
	}

	public void pauseAnimation() {
		paused = true;
	}

	public void resumeAnimation() {
		paused = false;
	}

	public void destroyAnimation() {
		onUi(new Runnable() {
			@Override
			public void run() {
				parent.removeView(banner);
				banner = null;
				parent = null;
				activity = null;
				destroyed = true;
			}
		});
	}
}
