package com.jalbevex.treememo;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {
    public RenderThread renderThread;
    private SurfaceHolder holder;
    boolean isVisible = true;
    AppContext context;

    FileUtil.EventQueue drawCursor;
    FileUtil.ArgList<PageRenderer.PageLayer> drawList;
    FileUtil.ArgList<PageRenderer.PageLayer> layerQueue;
    FileUtil.EventQueue deferredEvents;

    class RenderThread extends Thread {
        boolean paused = false;

        public RenderThread(SurfaceHolder holder) {
            TreeMemoView.this.holder = holder;
        }

        public void setPaused(boolean paused) {
            // An unchanged value returns early, so no notify is sent.
            if (paused == this.paused) return;
            this.paused = paused;
            synchronized (this) {
                notify();
            }
        }

        public void halt() {
            // Clearing isVisible and then notifying wakes a paused loop, which then sees the flag
            // and exits.
            isVisible = false;
            synchronized (this) {
                notify();
            }
        }

        @Override
        public void run() {
            Canvas c = null;
            while (isVisible) {
                try {
                    c = holder.lockCanvas();
                    // Drawing holds the holder lock so touch handling, which takes the same lock,
                    // never walks the layer lists while a frame is being drawn.
                    synchronized (holder) {
                        // Returning here still runs the finally block, so a locked canvas is
                        // always posted.
                        if (!isVisible) return;
                        if (!paused) {
                            drawItems(c);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (c != null) holder.unlockCanvasAndPost(c);
                }

                // The pause check happens after each frame on the same monitor that setPaused and
                // halt notify, so a wake-up sent while a frame is drawing is not lost.
                synchronized (this) {
                    if (paused) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        }

        public void drawItems(Canvas c) {
            if (c == null) return;
            try {
                if (drawList == null) {
                    return;
                }
                PageRenderer.PageLayer layer;
                // The shared cursor is reset so each frame walks the whole list from the start.
                drawCursor.index = 0;
                while ((layer = drawList.next(drawCursor)) != null) {
                    if (layer.isExpired()) {
                        // Expired layers are removed during the walk and are not drawn.
                        drawList.remove(layer);
                        continue;
                    }

                    if (layer.ready) {
                        // Ready layers go through prepare, then layout, then draw, in that order.
                        // Other layers skip those steps and draw directly.
                        layer.prepare();
                        layer.prepareLayout();
                        layer.draw(c);
                    } else {
                        layer.drawDirect(c);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class LabelCount {
        String label;
        int count;
    }

    class ParseCursor {
        int marker, offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int x = (int)event.getX();
            int y = (int)event.getY();
            synchronized (holder) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (colorPicker != null) colorPicker.setEnabled(false);
                    if (layerQueue == null) return true;

                    deferredEvents.index = 0;
                    PageRenderer.PageLayer layer;
                    // Only the first layer in queue order that contains the point gets the event.
                    // The walk stops there even when that layer has no handler.
                    while ((layer = layerQueue.next(deferredEvents)) != null) {
                        if (layer.contains(x, y)) {
                            if (layer.onPress != null) layer.onPress.handle();
                            return true;
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (layerQueue == null) return true;

                    deferredEvents.index = 0;
                    PageRenderer.PageLayer layer;
                    while ((layer = layerQueue.next(deferredEvents)) != null) {
                        if (layer.contains(x, y)) {
                            if (layer.onRelease != null) layer.onRelease.handle();
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Always returning true keeps this view receiving the rest of the gesture, including the
        // ACTION_UP that release handlers need.
        return true;
    }

    /**
     * Rebuilds drawList sorted by drawLayer, ascending, keeping the original order within a level.
     * For example, levels 2,0,1,0 become 0,0,1,2. Layers whose level falls outside 0..maxLevel are
     * not re-added.
     */
    public void pruneDrawLayers() {
        try {
            FileUtil.ArgList<PageRenderer.PageLayer> tempList = drawList.takeAll();
            if (tempList == null) return;
            PageRenderer.PageLayer layer;
            int maxLevel = 0;
            FileUtil.EventQueue cursor = new FileUtil.EventQueue();
            while ((layer = drawList.next(cursor)) != null) {
                if (maxLevel < layer.drawLayer) maxLevel = layer.drawLayer;
            }
            drawList.clear();

            // Turns the highest level into an exclusive loop bound.
            maxLevel++;
            for (int i = 0; i < maxLevel; i++) {
                cursor = new FileUtil.EventQueue();
                while ((layer = tempList.next(cursor)) != null) {
                    if (layer.drawLayer != i) continue;
                    drawList.add(layer);
                }
            }
            tempList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same reordering as pruneDrawLayers, but by touchLayer. A layer with a negative touchLayer is
     * dropped from the queue.
     */
    public void pruneTouchLayers() {
        try {
            PageRenderer.PageLayer layer;
            int maxLevel = 0;
            FileUtil.EventQueue cursor = new FileUtil.EventQueue();
            while ((layer = layerQueue.next(cursor)) != null) {
                if (maxLevel < layer.touchLayer) maxLevel = layer.touchLayer;
            }
            FileUtil.ArgList<PageRenderer.PageLayer> tempList = layerQueue.takeAll();
            if (tempList == null) return;
            layerQueue.clear();
            maxLevel++;
            for (int i = 0; i < maxLevel; i++) {
                cursor = new FileUtil.EventQueue();
                while ((layer = tempList.next(cursor)) != null) {
                    if (layer.touchLayer != i) continue;
                    layerQueue.add(layer);
                }
            }
            tempList.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Starts the thread only if startRendering created it while the surface was not yet
            // valid. A second start on the same thread throws and is caught here.
            if (renderThread != null)
                renderThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread == null) return;

        boolean retry = true;
        // Keeps joining through interrupts so this method does not return while the thread may
        // still draw on the surface.
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {

            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

    }




    class SearchResult {
        int start;
        int count;
        int first;
    }

    class TextSpan {
        int endIndex;
        String text;
    }

    /* Posts a text update to a TextView on the UI thread */
    class ProgressTask {
        private TextView view;
        public String text;
        public ProgressTask(TextView view, String initialText) {
            this.view = view;
            this.text = initialText;
        }

        public void postTextUpdate() {
            try {
                if (view == null || text == null) return;
                // The runnable reads text when it runs on the UI thread, not when it is posted, so
                // a later change to text before then is what gets shown.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because view or text may have been cleared between
                            // posting and running.
                            if (view == null || text == null) return;
                            view.setText(text);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void startRendering() {
        try {
            isVisible = true;
            // The null check means repeated calls never create a second thread. If the surface is
            // not valid yet, surfaceCreated starts the thread later.
            if (renderThread == null) {
                renderThread = new RenderThread(this.holder);
                if (holder.getSurface().isValid()) {
                    renderThread.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopRendering() {
        try {
            if (renderThread == null) return;
            isVisible = false;
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A finished Thread cannot be started again, so it is dropped and the next
            // startRendering builds a new one.
            renderThread = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    SoundPlayer colorPicker;

    /**
     * Integer math truncates. For example, percentOf(250, 33) = 8250 / 100 = 82. The product value
     * * percent can overflow int before the division.
     */
    public int percentOf(int value, int percent) {
        return (value * percent) / 100;
    }

    class AdRequest {
        public FileUtil.ActionHandler finishListener;

        public void showMessage(String notice) {
            try {
                // When checkAdAvailable is false, no dialog is shown and finishListener never
                // runs.
                if (!checkAdAvailable()) return;

                adView = replaceDialog(adView);
                View[] views = new View[1];
                if (notice == null) notice = "요청을 수행하고 있습니다. 잠시 기다려 주십시오...\n(Request is being fulfilled. Please wait...)";
                views[0] = viewFactory.createView(notice + "\n");
                adView.actionHandler = new FileUtil.ActionHandler();
                adView.actionHandler.listener = new FileUtil.ActionListener() {
                    @Override
                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                        try {
                            // A touch starts a chain of two 1000 ms delays: first the animator and
                            // the host notice, then finishListener and the dismissal. So
                            // finishListener fires about 2 s after the touch.
                            FileUtil.DelayedTask delayedTask = new FileUtil.DelayedTask();
                            delayedTask.callback = new FileUtil.ClickCallback() {
                                @Override
                                public void onClick(FileUtil.ArgList<Object> args) {
                                    try {
                                        // The animator is created and started only once, while
                                        // none exists.
                                        if (context.memoAnimator == null) {
                                            context.memoAnimator = new MemoAnimator(context, context.mainLayout, !context.isTrialMode);
                                            context.memoAnimator.start();
                                            context.memoAnimator.setProgress(0.f);
                                        }
                                        notifyHost();
                                        FileUtil.DelayedTask delayedTask = new FileUtil.DelayedTask();
                                        delayedTask.callback = new FileUtil.ClickCallback() {
                                            @Override
                                            public void onClick(FileUtil.ArgList<Object> args) {
                                                try {
                                                    if (finishListener != null) {
                                                        finishListener.handle();
                                                    }
                                                    if (adView != null) {
                                                        adView.reset();
                                                        adView = null;
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        };
                                        delayedTask.run(1000L);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            delayedTask.run(1000L);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                adView.show(false, 0, "잠시 후 광고(AD after a while)", null, null, null, views);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Maps exactly the seven characters isSpecialChar accepts to their fullwidth forms, such as
     * '{' to U+FF5B. All other characters return unchanged, so keep the two lists in sync.
     */
    char toFullWidth(char ch) {
        if (ch == '\'') return 0xff07;
        if (ch == '{') return 0xff5b;
        if (ch == '}') return 0xff5d;
        if (ch == '[') return 0xff3b;
        if (ch == ']') return 0xff3d;
        if (ch == ':') return 0xff1a;
        if (ch == '+') return 0xFF0B;
        return ch;
    }

    /**
     * CR and LF are tested separately, so a CRLF pair counts as two breaks.
     */
    boolean isLineBreak(char ch) {
        return (ch == '\r' || ch == '\n');
    }

    boolean isSpecialChar(char ch) {
        if (ch == '\'') return true;
        if (ch == '{') return true;
        if (ch == '}') return true;
        if (ch == '[') return true;
        if (ch == ']') return true;
        if (ch == ':') return true;
        if (ch == '+') return true;
        return false;
    }


    AdView adView;
    AdView wait;

    class TextMessage {
        private AdView layout;
        public TextView textView;
        public int height;

        public TextMessage(String caption, boolean showMessage) {
            try {
                layout = new AdView(context);
                // The array has a second slot only when showMessage is set. Otherwise textView
                // stays null.
                final View result[] = new View[(showMessage ? 2 : 1)];
                result[0] = viewFactory.createView(caption + "\n");
                if (showMessage) {
                    result[1] = textView = viewFactory.createView("");
                }
                layout.show(false, 0, null, null, null, null, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public TextMessage reset() {
            try {
                textView = null;
                // Returns null so a caller can clear its reference in one step: msg = msg.reset().
                layout = dismissPopup(layout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }


    ViewFactory viewFactory;

}
