/*
 * Robolectric tests that recreate the Avg activity through an ActivityController. The first checks
 * that the new instance keeps layers with their moves, flags, the face, the call stack and a
 * waiting message. The second checks that text shown before a style command is kept. The
 * controller is built directly instead of through Game.start so that recreate can be called on it.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class RecreateTest {
	@Test
	public void recreationKeepsLayersFlagsFaceAndWaitingMessage() throws Exception {
		Game.copyData();
		Game.write("title.txt", "@layer id=bg file=chara\n@move id=bg x=300 y=0 time=1000 loop\n"
				+ "@flag name=1 value=7\n@flag name=$who value=Taro\n@face file=girl x=1000 y=200\n@window id=0\n"
				+ "@call target=sub\n@cm\nAfter.\n*sub\n@cm\nWaiting here.\n@return\n");
		ActivityController<Avg> controller = Robolectric.buildActivity(Avg.class).setup();
		Game.frames(2000);
		Avg old = controller.get();
		// a flag that only the running game holds, not the script
		old.localdata.flags.setLocalFlag(5, 42);
		controller.recreate();
		Avg avg = controller.get();
		// Recreation must give a new activity instance, or the checks below would prove nothing.
		assertNotEquals(old, avg);
		Game.frames(100);

		TImageDelta bg = avg.tCanvasDelta.layerMap.get("bg");
		assertEquals("chara", bg.getFilename());
		// The layer keeps both its file and its position, and its looping move is still running.
		assertEquals(300, bg.getXY().x);
		assertTrue(bg.isMove());
		assertEquals(7, avg.localdata.flags.getLocalFlag(1));
		// Flag 5 was set only in memory, so its value has to come from the saved game state, not
		// from rerunning the script.
		assertEquals(42, avg.localdata.flags.getLocalFlag(5));
		assertEquals("Taro", avg.localdata.flags.getLocalFlag("$who"));
		assertEquals("girl", avg.localdata.script.getFaceFileName());
		assertEquals(0xffe696aa, Game.screen(avg).getPixel(1100, 300));
		assertEquals("Waiting here.", Game.text(avg));
		assertEquals(TMessageWindow.WaitAfterFinish, avg.tMessageGamma.getTickStatus());
		assertEquals(33, avg.getPhase());

		Game.tap(avg, 640, 300);
		Game.frames(1000);
		// The return pushed by @call survived, so a tap returns from *sub to "After.".
		assertEquals("After.", Game.text(avg));
	}

	@Test
	public void recreationKeepsTextBeforeAStyleCommand() throws Exception {
		Game.copyData();
		Game.write("title.txt", "@window id=0\nPlain text.\n@color value=0x80ff80\n@l\n");
		ActivityController<Avg> controller = Robolectric.buildActivity(Avg.class).setup();
		Game.frames(1000);
		Game.tap(controller.get(), 640, 300);
		Game.frames(500);
		assertEquals(33, controller.get().getPhase());
		controller.recreate();
		Game.frames(100);
		// The text written before @color must still show after recreation.
		assertEquals("Plain text.", Game.text(controller.get()));
	}
}
