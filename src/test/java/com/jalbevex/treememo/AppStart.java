/*
 * Composes a screenshot of the first launch. A black bitmap the size of the window gets the
 * surface's items drawn at the SurfaceView's place in the window. The window's views are then
 * drawn over them without the window background and with the SurfaceView hidden, copying how the
 * compositor shows the surface through its hole, and the result is saved as a PNG. NATIVE graphics
 * mode makes the Canvas calls produce real pixels.
 */
package com.jalbevex.treememo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a user's first launch does, with Robolectric as the Android host: the terms
 * dialog appears and is agreed to, the main screen is built, and a picture of what a person would
 * see (the surface's layers, the window's views over them) is written to target/start.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRun run = AppRun.agreed();
		View decor = run.app.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.BLACK);
		// The surface lies under the window, which shows it through the SurfaceView's hole.
		int[] at = new int[2];
		run.view().getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		synchronized (run.view().getHolder()) {
			// A RenderThread is constructed only to call drawItems on this canvas; it is never
			// started.
			run.view().new RenderThread(run.view().getHolder()).drawItems(canvas);
		}
		canvas.restore();
		// The compositor's part: the window without its background, and a hole where the surface is.
		Drawable background = decor.getBackground();
		// Without its background the window would paint over the surface drawn beneath.
		decor.setBackground(null);
		// INVISIBLE keeps the layout but draws nothing, which leaves the hole. The view and the
		// background are restored right after drawing, so the app's state is unchanged.
		run.view().setVisibility(View.INVISIBLE);
		decor.draw(canvas);
		run.view().setVisibility(View.VISIBLE);
		decor.setBackground(background);
		// Resolved against the working directory, and the full path is printed.
		File out = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream s = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, s);
		}
		System.out.println("Main screen: " + out);
	}
}
