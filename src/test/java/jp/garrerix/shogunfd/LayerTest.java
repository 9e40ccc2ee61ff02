/*
 * Runs layer script commands end to end. Each test writes its own title script, starts the game,
 * advances simulated time and checks layer state, flags or single screen pixels. Script
 * coordinates have their origin at the screen centre (640, 360), so x=-300 lands at pixel 340. The
 * data set's chara image draws in Orange, 200 × 300, and anim1, anim2 and anim3 draw in Red, Green
 * and Blue.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LayerTest {
	private static final int Black = 0xff000000;
	private static final int Orange = 0xffe6781e;
	private static final int Red = 0xffc82828;
	private static final int Green = 0xff28a028;
	private static final int Blue = 0xff2850dc;

	@Before
	public void data() throws Exception {
		// Each test copies a fresh data set, and run then overwrites title.txt so that only that
		// test's script runs.
		Game.copyData();
	}

	private static Avg run(String script, long ms) throws Exception {
		Game.write("title.txt", script);
		Avg avg = Game.start();
		Game.frames(ms);
		return avg;
	}

	private static int pixel(Avg avg, int x, int y) {
		return Game.screen(avg).getPixel(x, y);
	}

	@Test
	public void layerCentredAtOriginFollowsCamera() throws Exception {
		// The f layer is placed top-left at (40, 60) with nocamera and noshift, so the camera's
		// zoom leaves it where it is. The first check falls within the 1000 ms wait, before the
		// camera moves.
		Avg avg = run("@layer id=c file=chara x=100 y=-50\n"
				+ "@layer id=f file=anim1 x=-600 y=-300 topleft nocamera noshift level=1\n"
				+ "@wait time=1000\n@camera x=100 scale=2\n", 500);
		// 200x300 centred at (740, 310)
		Bitmap screen = Game.screen(avg);
		assertEquals(Orange, screen.getPixel(645, 165));
		assertEquals(Black, screen.getPixel(635, 165));
		assertEquals(Orange, screen.getPixel(835, 455));
		assertEquals(Black, screen.getPixel(845, 455));
		assertEquals(Red, screen.getPixel(45, 65));

		Game.frames(1000);
		// twice as large around the camera point (100, 0): 400x600 from 440 to 840, -40 to 560
		screen = Game.screen(avg);
		assertEquals(Orange, screen.getPixel(445, 555));
		assertEquals(Black, screen.getPixel(435, 555));
		assertEquals(Black, screen.getPixel(445, 565));
		assertEquals(Red, screen.getPixel(45, 65));
	}

	@Test
	public void timedMoveReachesItsEndAndWaitHoldsScript() throws Exception {
		Avg avg = run("@layer id=c file=chara x=-300 y=0\n@move id=c x=300 y=0 time=1000\n@wait id=c\n@flag name=1 value=1\n", 500);
		// At 500 ms the move is halfway, at x=0. @wait id=c holds the flag until the move ends.
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		assertEquals(Orange, pixel(avg, 640, 360));
		Game.frames(1000);
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals(Orange, pixel(avg, 940, 360));
		assertEquals(Black, pixel(avg, 640, 360));
		assertEquals(300, avg.tCanvasDelta.layerMap.get("c").getXY().x);
	}

	@Test
	public void deleteWithTimeFadesThenRemoves() throws Exception {
		Avg avg = run("@layer id=c file=chara\n@delete id=c time=1000\n", 500);
		assertTrue(avg.tCanvasDelta.layerMap.containsKey("c"));
		int half = pixel(avg, 640, 360);
		// Halfway through the fade, the pixel is a blend of Orange and Black.
		assertNotEquals(Orange, half);
		assertNotEquals(Black, half);
		Game.frames(1000);
		assertFalse(avg.tCanvasDelta.layerMap.containsKey("c"));
		assertEquals(Black, pixel(avg, 640, 360));
	}

	@Test
	public void animStepsFramesThenDeletes() throws Exception {
		// Frames change every 300 ms. At 100 ms anim1 still shows, at 450 ms anim2 shows, and at
		// 750 ms anim3 shows. After the "/" entry, at 1050 ms, the layer is gone.
		Avg avg = run("@layer id=a file=anim1\n@anim id=a format=anim%d interval=300 frames=\"2,3,/\"\n", 100);
		assertEquals(Red, pixel(avg, 640, 360));
		Game.frames(350);
		assertEquals(Green, pixel(avg, 640, 360));
		Game.frames(300);
		assertEquals(Blue, pixel(avg, 640, 360));
		Game.frames(300);
		assertFalse(avg.tCanvasDelta.layerMap.containsKey("a"));
	}

	@Test
	public void transPresetFadesLayerIn() throws Exception {
		Avg avg = run("@layer id=c file=chara\n@trans id=c name=fadein\n@wait id=c\n@flag name=1 value=1\n", 250);
		// Orange has red 230. At 250 ms the fade is partway, and the wide 40 to 200 range allows
		// for the fade curve.
		int red = pixel(avg, 640, 360) >> 16 & 0xff;
		assertTrue(red > 40 && red < 200);
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		Game.frames(500);
		assertEquals(Orange, pixel(avg, 640, 360));
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
	}

	@Test
	public void masksCutImage() throws Exception {
		// 320x320 from 480 to 800, 200 to 520; the mask's square is 540 to 740, 260 to 460
		Avg avg = run("@layer id=b file=anim3 scalex=4 scaley=4\n@mask2 id=b file=mask\n@wait time=500\n"
				+ "@mask2 id=b\n@wait time=500\n@mask id=b file=mask\n", 250);
		// While the mask2 mask is on, only the mask's square shows the image.
		assertEquals(Blue, pixel(avg, 600, 300));
		assertEquals(Black, pixel(avg, 500, 300));
		assertEquals(Black, pixel(avg, 600, 500));
		Game.frames(500);
		// @mask2 without a file has removed the cut, so the whole 320-pixel square shows again.
		assertEquals(Blue, pixel(avg, 500, 300));
		Game.frames(500);
		// the mask's blue 255 makes alpha 254
		assertEquals(Blue >> 8, pixel(avg, 600, 300) >> 8);
		// @mask with the file also blacks out the image outside the mask's square.
		assertEquals(Black, pixel(avg, 500, 300));
	}

	@Test
	public void captureIntoMirroredLayerShowsTheScreen() throws Exception {
		// c stands mirrored at x=-300 when @capture fills it from the screen.
		Avg avg = run("@layer id=c file=chara x=-300\n@scale id=c x=-1\n@wait time=300\n@capture id=c\n", 500);
		assertEquals("capture", avg.tCanvasDelta.layerMap.get("c").getFilename());
		assertEquals(Orange, pixel(avg, 340, 360));
		assertEquals(Black, pixel(avg, 640, 360));
	}

	@Test
	public void shakeAndQuakeWithoutTimeRunUntilStopped() throws Exception {
		// Neither command has a time, so both keep moving the layer until @stop at 5000 ms.
		// Sampling starts at 4000 ms.
		Avg avg = run("@layer id=c file=chara\n@shake id=c v=0 h=10 vinterval=0 hinterval=50\n@quake id=c v=0 h=3 interval=40\n"
				+ "@wait time=5000\n@stop id=c\n", 4000);
		assertTrue(leftEdges(avg).size() > 1);
		Game.frames(1500);
		// After @stop, every sample finds the resting left edge at 540, which is 640 minus half of
		// 200.
		assertEquals(Set.of(540), leftEdges(avg));
	}

	/**
	 * Takes eight screens 30 ms apart and scans row 360 rightwards from x 500 to the first Orange
	 * pixel. The scan has no bound, so Orange must appear in that row right of 500.
	 */
	private static Set<Integer> leftEdges(Avg avg) {
		Set<Integer> edges = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			Bitmap screen = Game.screen(avg);
			int x = 500;
			while (screen.getPixel(x, 360) != Orange) {
				x++;
			}
			edges.add(x);
			Game.frames(30);
		}
		return edges;
	}

	@Test
	public void debugConfigListsLayers() throws Exception {
		// With debug=true in _config, tDebug lists each layer's id, file, position, scale,
		// rotation, alpha, level and visibility.
		Game.write("_config", "debug=true\n");
		Avg avg = run("@layer id=c file=chara x=5 y=6\n", 200);
		assertEquals("c: 'chara' (5,6) scale=(1.0,1.0) rotate=0 alpha=255 level=0 visible\n", avg.tDebug.getText().toString());
	}
}
