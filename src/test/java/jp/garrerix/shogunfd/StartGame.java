package jp.garrerix.shogunfd;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: mvn -B test -Dtest=StartGame -Dtaps=N. Runs the game on stubs/data at
 * 1280x720, taps N times, writes target/screenshot.png and prints the current message text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartGame {
	@Test
	public void start() throws Exception {
		Game.copyData();
		Avg avg = Game.start();
		Game.frames(3000);
		for (int i = Integer.getInteger("taps", 0); i > 0; i--) {
			Game.tap(avg, 640, 300);
			Game.frames(3000);
		}
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			Game.screen(avg).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MESSAGE: " + Game.text(avg));
	}
}
