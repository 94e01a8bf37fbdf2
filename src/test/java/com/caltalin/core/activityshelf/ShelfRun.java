/*
 * Builds ShelfActivity under Robolectric and waits through idleUntil, which alternates main-looper
 * idling with sleeps so background work can post back, then draws the window into a PNG. Neither
 * wait fails on timeout, so an unreachable server still yields a picture.
 */
package com.caltalin.core.activityshelf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.caltalin.core.model.library.LibraryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the shelf screen as the host does, against the library server at Settings' URL, waits
 * until the library shows and saves the screen to target/shelf.png. Not a test: run it with
 * mvn -q test -Dtest=ShelfRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ShelfRun {
	@Test
	public void run() throws Exception {
		ShelfActivity activity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		idleUntil(() -> LibraryModel.getLibraryModel().loaded);
		// The condition is never true, so this always runs all 100 rounds, about five seconds,
		// letting work posted after loading run.
		idleUntil(() -> false);

		View screen = activity.getWindow().getDecorView();
		// The size comes from the w360dp-h640dp layout; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/shelf.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Runs the main looper, while background tasks go on, until done or about five seconds pass.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// done is checked before each round, and 100 rounds of 50 ms make the five seconds; the
		// sleep gives other threads time to post to the looper.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
