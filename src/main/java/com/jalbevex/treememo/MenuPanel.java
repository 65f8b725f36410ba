/*
 * Lays out a caller-supplied text board over the surface in screen pixels and, on request, a
 * SeekBar that resizes its text. placeLeft comes first, because showSlider reads x and y for the
 * board width and the slider position; showPanel then raises both views. The slider is the only
 * view this class adds to the layout, and release removes it again while clearing the board text
 * and its long-click listener.
 */
package com.jalbevex.treememo;

import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The whiteboard: shows an item's text in the layout's toplayout/scrollview/tvinsv views, over the surface,
 * with a slider for its text size. Those views are reused by the next panel, so they are never removed.
 */
public class MenuPanel {

	SurfaceHolder holder;
	AppContext context;
	RelativeLayout mainLayout, topLayout;
	ScrollView scrollView;
	TextView infoText;
	SeekBar slider;
	/**
	 * The board's left and top in px, kept for showSlider.
	 */
	int x, y;

	// Read when the slider moves, after sliderValue is set.
	public FileUtil.ClickCallback sliderCallback;
	public float sliderValue;

	public MenuPanel(SurfaceHolder h, AppContext ctx, RelativeLayout mainLayout, RelativeLayout topLayout, ScrollView scrollView, TextView infoText) {
		this.holder = h;
		this.context = ctx;
		this.mainLayout = mainLayout;
		this.topLayout = topLayout;
		this.scrollView = scrollView;
		this.infoText = infoText;
	}

	public void placeLeft(int x, int y) {
		this.x = x;
		this.y = y;
		topLayout.setX(x);
		topLayout.setY(y);
	}

	/**
	 * Sizes the board to the rest of the width and the given height, and with withSlider puts a text-size
	 * slider (1..6 percent of the screen height, in px) just below it, above the anchor button.
	 */
	public void showSlider(int height, float textPx, int textColor, boolean withSlider, int bgResId, PageRenderer.PageLayer anchor) {
		Notifier n = Notifier.getInstance();
		// Example: on a 1080 px wide screen, x 200 gives an 880 px wide board. These params
		// replace any earlier ones.
		topLayout.setLayoutParams(new RelativeLayout.LayoutParams(n.screenWidth - x, height));
		topLayout.setBackgroundResource(bgResId);
		infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
		infoText.setTextColor(textColor);
		infoText.setTextIsSelectable(true);
		sliderValue = textPx;
		if (!withSlider) return;
		final int min = n.percentOf(n.screenHeight, 1);
		int sliderTop = y + height + min;
		slider = new SeekBar(context);
		// Example: a 2000 px tall screen gives min 20 and max 100, so progress 0..100 means
		// 20..120 px; textPx 40 starts at progress 20.
		slider.setMax(n.percentOf(n.screenHeight, 6) - min);
		slider.setProgress((int) textPx - min);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(n.screenWidth - x,
				Math.min(n.percentOf(n.screenHeight, 3), anchor.top - sliderTop));
		slider.setLayoutParams(lp);
		slider.setX(x);
		slider.setY(sliderTop);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					// sliderValue is written before the callback runs, and the callback receives
					// null as its view.
					sliderValue = min + progress;
					infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sliderValue);
					if (sliderCallback != null) sliderCallback.onClick(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Added to mainLayout, not to the board, so it does not scroll with the text.
		mainLayout.addView(slider);
	}

	/** Shows the board above the surface. */
	public void showPanel() {
		topLayout.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.VISIBLE);
		topLayout.bringToFront();
		// Raised after the board, so it ends up above it.
		if (slider != null) slider.bringToFront();
	}

	public void setOnLongClick(View.OnLongClickListener l) {
		infoText.setOnLongClickListener(l);
	}

	public void setInfoText(String s) {
		infoText.setText(s);
		// A new text starts at its first line, not where the previous one was scrolled to.
		scrollView.scrollTo(0, 0);
	}

	/** Hides the board and removes the slider. */
	public void release() {
		topLayout.setVisibility(View.GONE);
		infoText.setText("");
		infoText.setOnLongClickListener(null);
		if (slider != null) mainLayout.removeView(slider);
		slider = null;
	}
}
