/*
 * Two nested types draw and hit-test the layers of the surface. Sprite holds one bitmap strip and
 * picks the visible frame by state; PageLayer places a sprite in screen px with an optional text
 * label, positions other layers next to itself, stores touch handlers and draws. A layer handed
 * the shared draw and touch lists through attach creates buttons that join both lists and pass
 * them on. Per frame the order is prepare to load the bitmap, prepareLayout to size and place the
 * label, then draw; touch handlers carry their layer in slot 0 of their args.
 */
package com.jalbevex.treememo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

/**
 * The layers drawn on TreeMemoView's surface: the full-screen background and the sprite buttons it makes.
 */
public class PageRenderer {

	/**
	 * A strip of frames side by side, scaled to the layer's size. Frame 0 is normal, 1 pressed, 2 disabled.
	 */
	public static class Sprite {
		/**
		 * The frame index; setState keeps it in 0..frames-1, but a direct write is not checked.
		 */
		public int state;
		public int frames;
		/**
		 * width is the whole strip, all frames together.
		 */
		int resId, width, height;
		Bitmap bitmap;
		boolean loaded;

		Sprite(int resId, int width, int height, int frames) {
			this.resId = resId;
			this.width = width;
			this.height = height;
			this.frames = frames;
		}

		/** Decodes the strip once; a missing or undecodable drawable leaves bitmap null. */
		void load() {
			if (loaded) return;
			// Set before decoding, so a failed decode is not tried again on every prepare.
			loaded = true;
			try {
				Bitmap b = BitmapFactory.decodeResource(Notifier.getInstance().resources, resId);
				// Example: a 300 x 100 strip of 3 frames gives frames 100 px wide.
				if (b != null) bitmap = Bitmap.createScaledBitmap(b, width, height, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setState(int s) {
			// Example: with 3 frames, 5 becomes 2 and -1 becomes 0; with 1 frame every state is 0.
			state = Math.max(0, Math.min(s, frames - 1));
		}

		/** The width of one visible frame. */
		public int getWidth() {
			// Integer division: a 301 px strip of 3 frames gives 100, leaving the last column
			// unused.
			return width / frames;
		}
	}

	public static class PageLayer {
		/**
		 * Label modes: BELOW puts the caption under the image, ON centres it over the image,
		 * ON_COMPACT joins it into one line over the image, ABSOLUTE puts it left-aligned at x, y.
		 */
		static final int BELOW = 0, ON = 1, ON_COMPACT = 2, ABSOLUTE = 3;

		public int left, top;
		// Origin of the ABSOLUTE label, relative to left/top.
		public int x, y;
		/**
		 * Gap used by the place helpers; 5 percent of the screen width, 54 px on a 1080 px screen.
		 */
		public int padding;
		// Set on the background only; it has no effect on the draw order.
		public int depth;
		public int drawLayer, touchLayer;
		public boolean ready;
		public Sprite view;
		public FileUtil.StringBag label;
		public FileUtil.ActionHandler onPress, onRelease;

		/**
		 * layerWidth is the whole strip width; the visible width is view.getWidth().
		 */
		int layerWidth, layerHeight, labelMode;
		boolean hidden, expired;
		float textSize, strokeWidth, labelX, labelY;
		int textColor = Color.BLACK, strokeColor;
		String[] lines;
		/**
		 * prepareLayout sets this paint's size and alignment and draw switches its style and
		 * colour, so draw uses the size from the last prepareLayout.
		 */
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		FileUtil.ArgList<PageLayer> drawList, touchList;

		/** A one-frame layer at 0,0 whose label is placed at x, y. It joins no list. */
		public PageLayer(int resId, int w, int h) {
			this(resId, w, h, 1, ABSOLUTE);
		}

		PageLayer(int resId, int w, int h, int frames, int labelMode) {
			Notifier n = Notifier.getInstance();
			view = new Sprite(resId, w, h, frames);
			layerWidth = w;
			layerHeight = h;
			this.labelMode = labelMode;
			padding = n.percentOf(n.screenWidth, 5);
			// The default label size is 3 percent of the width, 32.4 px on a 1080 px screen.
			textSize = n.screenWidth * 3 / 100f;
			ready = true;
		}

		/** Stores the lists the buttons made by this layer join; this layer joins neither. */
		public void attach(FileUtil.ArgList<PageLayer> drawList, FileUtil.ArgList<PageLayer> touchList) {
			this.drawList = drawList;
			this.touchList = touchList;
		}

		/**
		 * A button showing a strip of frames scaled to w x h, caption below. It is drawn above older layers
		 * and, being put at the front of the touch list, hit before them.
		 */
		public PageLayer createButton(int resId, int w, int h, int frames) {
			PageLayer child = new PageLayer(resId, w, h, frames, BELOW);
			try {
				child.attach(drawList, touchList);
				// Without attach the lists are null: the exception is printed, and the button is
				// returned without joining any list.
				drawList.add(child);
				touchList.insert(0, child);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return child;
		}

		/** A single-frame button, without a pressed look. */
		public PageLayer createIconButton(int resId, int w, int h) {
			return createButton(resId, w, h, 1);
		}

		public void setPosition(int left, int top) {
			this.left = left;
			this.top = top;
		}

		public void offset(int dx, int dy) {
			left += dx;
			top += dy;
		}

		public int getLayerWidth() {
			return layerWidth;
		}

		public int getLayerHeight() {
			return layerHeight;
		}

		public int getBottom() {
			return top + layerHeight;
		}

		// Placement helpers: this layer is the anchor and o is moved, once.
		public void placeAfter(PageLayer o, boolean sameTop) {
			// Example: left 100, a 200 px frame and padding 54 put o at left 354.
			o.left = left + view.getWidth() + padding;
			if (sameTop) o.top = top;
		}

		public void placeLeftOf(PageLayer o) {
			o.left = left - padding - o.view.getWidth();
			o.top = top;
		}

		public void placeAbove(PageLayer o) {
			o.left = left;
			// Uses o's caption height, so o's caption ends padding px above this layer.
			o.top = top - padding - o.getLabelHeight() - o.getLayerHeight();
		}

		public void placeBelow(PageLayer o) {
			o.left = left;
			// Uses this layer's caption height, so o starts padding px below that caption.
			o.top = top + getLayerHeight() + getLabelHeight() + padding;
		}

		// Label style and modes
		public void setOutline(float strokePx, int color) {
			strokeWidth = strokePx;
			strokeColor = color;
		}

		/** The label size in percent of the screen width, with its fill colour. */
		public void setTextSize(float pctOfW, int color) {
			textSize = Notifier.getInstance().screenWidth * pctOfW / 100f;
			textColor = color;
		}

		/** Draws the label over the image, shrunk to the frame width. */
		public void updateLabel() {
			labelMode = ON;
		}

		/** Like updateLabel, on one line at 0.8 times the size. */
		public void updateLabelCompact() {
			labelMode = ON_COMPACT;
		}

		/** The counter over an arrow button: the same as updateLabel. */
		public void attachLabel() {
			labelMode = ON;
		}

		/** The height the label adds below the image; 0 when it is drawn over it or is empty. */
		public int getLabelHeight() {
			String[] l = label == null ? null : label.toArray();
			if (labelMode != BELOW || l == null) return 0;
			Paint p = new Paint();
			p.setTextSize(textSize);
			float lh = p.getFontSpacing();
			// Uses textSize, not the shrunk paint size. Example: 2 lines at spacing 36 give 72 + 6
			// = 78 px.
			return (int) (l.length * lh + lh / 6);
		}

		// Touch handlers, run by TreeMemoView.onTouchEvent on the first layer that contains the point.
		public void setOnPressListener(FileUtil.ActionListener l) {
			onPress = handler(l);
		}

		public void setOnReleaseListener(FileUtil.ActionListener l) {
			onRelease = handler(l);
		}

		/** Shows the pressed frame on DOWN (unless disabled) and runs l on UP. */
		public void setOnClickListener(final FileUtil.ActionListener l) {
			onPress = handler(new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					// Single-frame layers and the disabled frame 2 keep their look.
					if (view.frames >= 2 && view.state != 2) view.setState(1);
				}
			});
			onRelease = handler(new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					// Only the pressed frame is reset, so a disabled layer stays disabled; l runs
					// either way.
					if (view.state == 1) view.setState(0);
					l.onTouchEvent(args);
				}
			});
		}

		FileUtil.ActionHandler handler(FileUtil.ActionListener l) {
			FileUtil.ActionHandler h = new FileUtil.ActionHandler();
			h.listener = l;
			h.args = new FileUtil.ArgList<Object>();
			// Slot 0 holds the layer, so a shared listener can tell which one fired.
			h.args.put(0, this);
			return h;
		}

		public void hide() {
			hidden = true;
		}

		public void show() {
			hidden = false;
		}

		/** Hides the layer and takes it out of the touch list; drawItems drops it from the draw list. */
		public void release() {
			expired = true;
			hidden = true;
			if (touchList != null) touchList.remove(this);
		}

		public boolean isExpired() {
			return expired;
		}

		/** The visible frame only, not the caption. */
		public boolean contains(int x, int y) {
			// Example: left 100 with a 200 px frame takes x from 100 to 299.
			return !hidden && !expired && x >= left && x < left + view.getWidth() && y >= top && y < top + layerHeight;
		}

		// Drawing, on the render thread
		public void prepare() {
			view.load();
		}

		/** Reads the label lines again and works out their size and origin for the current mode. */
		public void prepareLayout() {
			String[] l = label == null ? null : label.toArray();
			// Example: the lines "3" and "new" become the single line "3 new".
			if (l != null && labelMode == ON_COMPACT) l = new String[] { TextUtils.join(" ", l) };
			paint.setTextSize(labelMode == ON_COMPACT ? textSize * 0.8f : textSize);
			int fw = view.getWidth();
			if (l != null && (labelMode == ON || labelMode == ON_COMPACT)) {
				float widest = 0;
				for (String s : l) widest = Math.max(widest, paint.measureText(s) + 2 * strokeWidth);
				// Example: a 200 px frame and a widest line of 250 px, stroke counted on both
				// sides, scale the size by 0.8.
				if (widest > fw) paint.setTextSize(paint.getTextSize() * fw / widest);
			}
			float lh = paint.getFontSpacing();
			if (labelMode == ABSOLUTE) {
				labelX = left + x;
				labelY = top + y;
			} else {
				labelX = left + fw / 2f;
				// BELOW starts lh/6 under the image, the same extra that getLabelHeight counts; ON
				// centres the block, so a height of 100 with 2 lines of 30 starts 20 below top.
				labelY = labelMode == BELOW ? top + layerHeight + lh / 6 : top + (layerHeight - (l == null ? 0 : l.length) * lh) / 2;
			}
			paint.setTextAlign(labelMode == ABSOLUTE ? Paint.Align.LEFT : Paint.Align.CENTER);
			lines = l;
		}

		/** Draws the current frame and then the label; a missing bitmap shows as a grey rectangle. */
		public void draw(Canvas c) {
			if (hidden) return;
			try {
				int fw = view.getWidth();
				Rect dst = new Rect(left, top, left + fw, top + layerHeight);
				Bitmap b = view.bitmap;
				if (b != null) {
					// The state picks the source column: state 1 with 100 px frames reads x 100 to
					// 200 of the strip.
					c.drawBitmap(b, new Rect(view.state * fw, 0, (view.state + 1) * fw, layerHeight), dst, null);
				} else {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.GRAY);
					c.drawRect(dst, paint);
				}
				String[] l = lines;
				// lines stays null until prepareLayout runs, so no label is drawn before then.
				if (l == null) return;
				float lh = paint.getFontSpacing();
				for (int i = 0; i < l.length; i++) {
					// labelY is the top of the line; ascent is negative, so subtracting it gives
					// the baseline.
					float base = labelY + i * lh - paint.ascent();
					// The outline is drawn first so the fill lies on top of it.
					if (strokeWidth > 0) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(strokeWidth);
						paint.setColor(strokeColor);
						c.drawText(l[i], labelX, base, paint);
					}
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(textColor);
					c.drawText(l[i], labelX, base, paint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** For a layer that is not ready: draws only what prepare has already loaded. */
		public void drawDirect(Canvas c) {
			// Unlike draw, nothing appears while the bitmap is missing, not even the grey
			// rectangle.
			if (view.bitmap != null) draw(c);
		}
	}
}
