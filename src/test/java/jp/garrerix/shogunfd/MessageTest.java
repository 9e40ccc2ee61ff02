/*
 * Robolectric tests of the message window. They cover typing out text, stops at [l], styling
 * commands, the face image and the voice log. They also cover skip and auto started by drags,
 * hiding the windows with a downward drag, and call links. The last test covers a two-finger touch
 * sequence. Each test writes title.txt, starts Avg, steps frames and taps, then reads the window
 * status, the shown text, the log and screen pixels.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MessageTest {
	@Before
	public void data() throws Exception {
		Game.copyData();
	}

	@Test
	public void typesOutStopsAtWaitAndTapsGoOn() throws Exception {
		// The expected text "【Guide】\nAbcdefghijk" shows that the name in brackets is followed by
		// a line break and that [l] leaves no mark in the text.
		Game.write("title.txt", "@window id=0\n【Guide】Abcdefgh[l]ijk\n@cm\nSecond.\n");
		Avg avg = Game.start();
		Game.frames(100);
		// After 100 frames the text is still typing; after 2000 more it stops at [l] with status
		// Wait.
		assertEquals(TMessageWindow.Busy, avg.tMessageGamma.getTickStatus());
		Game.frames(2000);
		assertEquals(TMessageWindow.Wait, avg.tMessageGamma.getTickStatus());
		assertEquals(0xff781428, Game.screen(avg).getPixel(64, 492));

		Game.tap(avg, 640, 300);
		Game.frames(2000);
		// WaitAfterFinish is reached once the last character is out, and a further tap runs @cm.
		assertEquals(TMessageWindow.WaitAfterFinish, avg.tMessageGamma.getTickStatus());
		assertEquals("【Guide】\nAbcdefghijk", Game.text(avg));
		Game.tap(avg, 640, 300);
		Game.frames(1000);
		assertEquals("Second.", Game.text(avg));
		// Both pages are logged, one entry each.
		assertEquals(2, avg.tlog.entries.size());
	}

	@Test
	public void commandsPlaceTextWindowAndFace() throws Exception {
		// @voice attaches "hello" to the next message, @locate moves the text start to x=300, and
		// @mesxy moves the window up by 100. @face with no file removes the face.
		Game.write("title.txt", "@window id=0\n@face file=girl x=1000 y=200\n@textsize size=40\n"
				+ "@color value=0x80ff80\n@locate x=300\n@voice name=hello\nBig green.\n"
				+ "@mesxy x=0 y=-100\n@l\n@face\n@cm\nDone.\n");
		Avg avg = Game.start();
		Game.frames(2000);
		Bitmap screen = Game.screen(avg);
		assertEquals(0xffe696aa, screen.getPixel(1100, 300));
		// Green text is expected only in the second region, to the right of where the text would
		// start without @locate.
		assertEquals(0, AvgTest.countColor(screen, 0xff80ff80, 70, 540, 360, 620));
		assertTrue(AvgTest.countColor(screen, 0xff80ff80, 370, 540, 700, 620) > 200);
		// The voice names are kept per log entry as a list inside a list.
		assertEquals(Arrays.asList(Arrays.asList("hello")), avg.tlog.entries.get(0).voices);

		Game.tap(avg, 640, 300);
		Game.frames(1000);
		screen = Game.screen(avg);
		// The pixel checked lies where the window sits once @mesxy has moved it up.
		assertEquals(0xff141e5a, screen.getPixel(640, 390));
		assertEquals(TMessageWindow.WaitAfterFinish, avg.tMessageGamma.getTickStatus());
		Game.tap(avg, 640, 300);
		Game.frames(1000);
		// The face area is black once the bare @face has run.
		assertEquals(0xff000000, Game.screen(avg).getPixel(1100, 300));
		assertEquals("Done.", Game.text(avg));
	}

	@Test
	public void skipFlushesRunAndTapStopsIt() throws Exception {
		Game.write("title.txt", "@window id=0\nOne.\n@cm\nTwo.[l] Three.\n@cm\n@wait time=5000\nFour.\n");
		Avg avg = Game.start();
		Game.frames(500);
		// A rightward drag turns skip on. Skip then runs through [l], @cm and the 5000 ms wait
		// within 200 frames, logging "One.", "Two. Three." and "Four.".
		Game.touch(avg, 300, 300, 900, 300, 100);
		assertTrue(avg.isSkip());
		Game.frames(200);
		assertEquals("Four.", Game.text(avg));
		assertEquals(3, avg.tlog.entries.size());
		Game.tap(avg, 640, 300);
		// One tap ends skip.
		assertFalse(avg.isSkip());
	}

	@Test
	public void autoGoesOnOnceTheVoiceEnds() throws Exception {
		File voice = new File(Game.dataDir(), "voice/hello.ogg");
		// ShadowMediaPlayer gives this file a 3000 ms duration, so auto keeps "One." up until the
		// voice ends. "Two." has no voice and moves on sooner.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		Game.write("title.txt", "@window id=0\n@voice name=hello\nOne.\n@cm\nTwo.\n@cm\nThree.\n");
		Avg avg = Game.start();
		Game.frames(500);
		// A leftward drag turns auto on.
		Game.touch(avg, 900, 300, 300, 300, 100);
		assertTrue(avg.isAuto());
		Game.frames(1500);
		assertEquals("One.", Game.text(avg));
		Game.frames(1500);
		assertEquals("Two.", Game.text(avg));
		Game.frames(1000);
		assertEquals("Three.", Game.text(avg));
	}

	@Test
	public void flickDownHidesWindowsUntilTap() throws Exception {
		Game.write("title.txt", "@window id=0\n@face file=girl x=1000 y=200\nOne.\n@cm\nTwo.\n");
		Avg avg = Game.start();
		Game.frames(1000);
		// A downward drag hides both the face and the window, so both pixels read black.
		Game.touch(avg, 640, 200, 640, 500, 100);
		Bitmap screen = Game.screen(avg);
		assertEquals(0xff000000, screen.getPixel(1100, 300));
		assertEquals(0xff000000, screen.getPixel(640, 690));
		Game.tap(avg, 640, 300);
		assertEquals(View.VISIBLE, avg.tMessageGamma.getVisibility());
		// The tap only shows the windows again; it does not advance the text.
		assertEquals("One.", Game.text(avg));
	}

	@Test
	public void callLinkRunsLabelAndReturns() throws Exception {
		// Taking the link calls *sub and pushes one return. @return resumes after the link line,
		// so "Back." follows, and $linkparam is expected to be cleared afterwards.
		Game.write("title.txt", "@window id=0\n[link com=call param=sub]Call[/link]\n@cm\nBack.\n@jump target=end\n"
				+ "*sub\n@cm\nCalled.\n@return\n*end\n");
		Avg avg = Game.start();
		Game.frames(1000);
		Game.tap(avg, 90, 570);
		Game.frames(1000);
		assertEquals("Called.", Game.text(avg));
		assertEquals(1, avg.localdata.script.callStack.size());
		Game.tap(avg, 640, 300);
		Game.frames(1000);
		assertEquals("Back.", Game.text(avg));
		assertTrue(avg.localdata.script.callStack.isEmpty());
		assertNull(avg.localdata.flags.getLocalFlag("$linkparam"));
	}

	@Test
	public void fingerBackAfterLeavingALinkDragsWithoutCrash() throws Exception {
		Game.write("title.txt", "@window id=0\n[link com=call param=sub]Call[/link]\n*sub\n@cm\nCalled.\n");
		Avg avg = Game.start();
		Game.frames(1000);
		View decor = avg.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// The first finger goes down on the link.
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 90, 570, 0));
		// a second finger rests in the window while the first leaves the link, lifts and comes back
		decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 90, 570));
		decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 640, 600));
		// With no index bits the pointer-up is for index 0, so the first finger lifts. The next
		// pointer-down puts it back at (640, 600), away from the link.
		decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP, 640, 600));
		decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN, 640, 600));
		decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 660, 600));
		Game.frames(500);
		// The link was left before the finger came back, so no call ran and "Call" is still shown.
		assertEquals("Call", Game.text(avg));
	}

	/**
	 * Pointer 0 at (x, y) and pointer 1 resting in the message window.
	 */
	private static MotionEvent twoFingers(long down, int action, float x, float y) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		properties[0].id = 0;
		properties[1].id = 1;
		coords[0].x = x;
		coords[0].y = y;
		// The second pointer stays at the same point in every event.
		coords[1].x = 640;
		coords[1].y = 650;
		// Two pointers, with no meta or button state, precision 1, and device, edge flags, source
		// and flags all 0. For pointer-down and pointer-up the caller must shift the pointer index
		// into the action itself.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
