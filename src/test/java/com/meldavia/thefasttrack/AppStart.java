/*
 * Runs the whole app under Robolectric and saves its final screen as an image and as text.
 * AppRun.prepare sets up storage, the tile server and simulation preferences, AppRun.start builds
 * and resumes the activity, and runFor lets the app's own cycle run for the requested seconds. The
 * decor view is then drawn once into a bitmap through a Canvas that records drawn strings.
 * collectTexts adds the texts of the visible widgets, and both lists go to target/screen.txt.
 */
package com.meldavia.thefasttrack;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The README start command: the app in its simulation mode at -Dlat/-Dlon, its own cycle run for
 * -Dseconds, then target/screen.png and the texts on screen in target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

	@Test
	public void run() throws Exception {
		AppRun.prepare(System.getProperty("lat", "41.38"), System.getProperty("lon", "2.17"));
		ActivityController<TheFastTrackActivity> controller = AppRun.start();
		// The value is seconds times 1000; the default "5" gives 5000 ms. A value that is not an
		// integer throws before anything is drawn.
		AppRun.runFor(1000L * Integer.parseInt(System.getProperty("seconds", "5")));

		View window = controller.get().getWindow().getDecorView();
		final List<String> texts = new ArrayList<String>();
		// The size comes from the layout done by start(). Bitmap.createBitmap rejects a zero width
		// or height.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Only the four-argument String overload of drawText is overridden. The override records
		// each string and still draws it, so the PNG keeps the text.
		window.draw(new Canvas(screen) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		collectTexts(window, texts);
		// Try-with-resources closes both streams even if compressing fails. FileOutputStream does
		// not create the target folder.
		try (FileOutputStream png = new FileOutputStream(new File("target/screen.png"));
				PrintWriter txt = new PrintWriter(new File("target/screen.txt"), "UTF-8")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
			for (String text : texts) txt.println(text);
		}
		// Stops the app's worker thread so it does not keep running after the test ends.
		controller.get().stopThread();
	}

	/**
	 * Depth-first walk. A view that is not VISIBLE skips its whole subtree, and empty texts are
	 * left out.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
