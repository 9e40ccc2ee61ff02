/*
 * Copies the data set, starts the game and lets simulated time run. It then checks the first title
 * message and samples pixels of the drawn 1280x720 screen at fixed places of the window layout.
 * Finally it taps the upper screen, runs more time and expects the next message.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AvgTest {
	@Test
	public void startShowsTitleMessageAndTapGoesOn() throws Exception {
		Game.copyData();
		Avg avg = Game.start();
		Game.frames(3000);

		assertEquals("【Guide】\nWelcome. This is the first message of the title.", Game.text(avg));
		Bitmap screen = Game.screen(avg);
		// window 0 at (40, 480), its name plate at (20, 8) in it, the background around it
		assertEquals(0xff285a3c, screen.getPixel(10, 10));
		assertEquals(0xff141e5a, screen.getPixel(1200, 690));
		assertEquals(0xff781428, screen.getPixel(64, 492));
		// Requiring more than 100 pixels of the text colour in this band shows that text was
		// drawn, without depending on exact glyph shapes.
		assertTrue(countColor(screen, 0xffffe080, 70, 540, 1200, 600) > 100);

		Game.tap(avg, 640, 300);
		Game.frames(3000);
		assertEquals("This is the second message.", Game.text(avg));
	}

	/**
	 * Counts pixels exactly equal to color in the half-open box from left to right and from top to
	 * bottom. For example, 70..1200 by 540..600 checks 1130 × 60 pixels.
	 */
	static int countColor(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				count += bitmap.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return count;
	}
}
