/*
 * Starts the launcher activity with storage and media prepared as PlayerHost prepares them, then
 * hands any service starts it requested to PlayerService through PlayerHost.pump. It then walks
 * the decor view tree and prints every visible non-empty text. It also lists each activity start
 * that was recorded. Finally it draws the decor view into an ARGB bitmap and writes it out as PNG.
 */
package com.meldavik.aya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part, started by the README's start command (not part of the test run): launches
 * the activity the manifest marks MAIN/LAUNCHER, runs the services it asks for, prints the
 * screen's visible texts and the screens it asked to open, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = PlayerHost.launcher();
		PlayerHost.storage();
		PlayerHost.registerMedia();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(main, launch).setup().get();
		// A fresh PlayerHost has no service yet, so pump creates PlayerService for the first start
		// intent.
		new PlayerHost().pump();
		System.out.println("Screen: " + a.getClass().getSimpleName());
		View root = a.getWindow().getDecorView();
		print(root);
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			System.out.println("Asked to open: " + next.getComponent().getShortClassName());
		// The bitmap takes the decor view's laid-out size; in native graphics mode the draw
		// produces real pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with all of its children, so hidden
		// screens print nothing.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
