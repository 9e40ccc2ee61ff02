/*
 * A test that asserts nothing. It runs the game and reports through a PNG file and standard
 * output, so a run can be inspected from the command line.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.provider.Settings;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command: mvn -B test -Dtest=StartGame -Dtaps=N. Runs the game on stubs/data at
 * 1280x720 with the store app's stand-in installed, taps N times, writes target/screenshot.png
 * and prints the current message text and the id that the store link got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartGame {
	@Test
	public void start() throws Exception {
		Game.copyData();
		// the emulated device's id, which the store app's stand-in hands on
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a0f3c9e12d4b687");
		// The store package must be installed before the activity starts, so that the store
		// connection finds it.
		Game.installStore();
		Avg avg = Game.start();
		Game.frames(3000);
		// Integer.getInteger reads the system property "taps"; when it is missing or not a number
		// the count is 0 and no tap is made. Each tap is followed by 3000 frames.
		for (int i = Integer.getInteger("taps", 0); i > 0; i--) {
			Game.tap(avg, 640, 300);
			Game.frames(3000);
		}
		// The path is relative to the working directory. Try-with-resources closes the file even
		// if compress fails, and PNG is lossless, so the quality 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			Game.screen(avg).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MESSAGE: " + Game.text(avg));
		System.out.println("STORE ID: " + avg.tConnectStore.getSsaid());
	}
}
