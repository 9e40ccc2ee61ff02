/*
 * Robolectric tests that drive the game on a 1280x720 landscape screen through the Game helpers.
 * Each test writes a script into title.txt, starts Avg, advances frames and taps. It then checks
 * the phase, the canvas layers, screen pixels and local flags. Together they cover a clickable
 * colour map and a map link.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MapTest {
	/**
	 * Runs before every test, so each test writes its script over the copied data set.
	 */
	@Before
	public void data() throws Exception {
		Game.copyData();
	}

	@Test
	public void tapOnClickableMapTakesColourBranch() throws Exception {
		// With debug on, the test expects a "_clickablemap_debug_" layer at opacity 128, so the
		// clickable map is drawn as a visible overlay.
		Game.write("_config", "debug=true\n");
		// Both branches jump back to *again, so @clickable waits for another tap after each hit.
		// The test expects f0 to hold the colour under the tap, which @jump then tests against
		// 0xff0000.
		Game.write("title.txt", "*again\n@clickable file=areas\n@jump target=red cond=\"f0==0xff0000\"\n"
				+ "@flag name=2 value=f2+1\n@jump target=again\n*red\n@flag name=1 value=f1+1\n@jump target=again\n");
		Avg avg = Game.start();
		Game.frames(200);
		assertEquals(31, avg.getPhase());
		assertEquals(128, avg.tCanvasDelta.layerMap.get("_clickablemap_debug_").getOpacity());

		// below the 1280x480 map
		Game.tap(avg, 640, 600);
		// The phase is unchanged after a tap outside the map, so a miss leaves the wait in place.
		assertEquals(31, avg.getPhase());
		// A sum of 0 shows that neither branch ran.
		assertEquals(0, avg.localdata.flags.getLocalFlag(1) + avg.localdata.flags.getLocalFlag(2));

		Game.tap(avg, 300, 300);
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals(0, avg.localdata.flags.getLocalFlag(2));
		Game.tap(avg, 1000, 300);
		assertEquals(1, avg.localdata.flags.getLocalFlag(1));
		assertEquals(1, avg.localdata.flags.getLocalFlag(2));
		// The last tap at (1000, 300) left its colour in flag 0; it is not 0xff0000, so the f2
		// branch ran.
		assertEquals(0x0000ff, avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void mapLinkHidesMapAndRunsTarget() throws Exception {
		// The test expects f1 to stay 0, so taking the link goes straight to *town and skips the
		// @flag line.
		Game.write("title.txt", "@map file=areas\n@window id=0\nGo [link com=map param=town]town[/link].\n"
				+ "@flag name=1 value=9\n*town\n@cm\nTown.\n");
		Avg avg = Game.start();
		Game.frames(1000);
		assertEquals(0xffff0000, Game.screen(avg).getPixel(300, 300));

		// This point lies on the link text "town" in the message window.
		Game.tap(avg, 130, 570);
		Game.frames(1000);
		// Taking the map link removes the map layer, so the pixel that was red turns black.
		assertFalse(avg.tCanvasDelta.layerMap.containsKey("_generalmap_"));
		assertEquals(0xff000000, Game.screen(avg).getPixel(300, 300));
		assertEquals("town", avg.localdata.flags.getLocalFlag("$word"));
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		assertEquals("Town.", Game.text(avg));
		assertTrue(avg.tScript.mesWait);
	}
}
