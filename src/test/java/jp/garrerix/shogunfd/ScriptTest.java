/*
 * Robolectric tests of the script engine. One checks expression evaluation and condition checks
 * directly on TScript with flags set by hand. One runs a script through @wait, @flag, @call into a
 * label and into another file, a conditional @jump and [emb]. One fills the call stack to its
 * limit.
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
public class ScriptTest {
	@Before
	public void data() throws Exception {
		Game.copyData();
	}

	@Test
	public void expressions() {
		Avg avg = Game.start();
		avg.localdata.flags.setLocalFlag(3, 7);
		// $n holds the string "0x10". The sum f3 + $n is 23, so the string is read as hexadecimal
		// 16 and added to 7.
		avg.localdata.flags.setLocalFlag("$n", "0x10");
		TScript script = avg.tScript;
		assertEquals(7, script.getExpression("1+2*3"));
		assertEquals(9, script.getExpression(" ( 1 + 2 ) * 3 "));
		assertEquals(-1, script.getExpression("-(3-2)"));
		// Division truncates: 7/2 gives 3 and 7%2 gives 1.
		assertEquals(1, script.getExpression("7/2 == 3 && 7%2 == 1"));
		assertEquals(23, script.getExpression("f3 + $n"));
		assertEquals(1, script.getExpression("0xff0000 == 16711680 || 0"));
		assertEquals(1, script.getExpression("!0 && 2 >= 2 && 1 < 2 && 3 > 2 && 2 <= 2 && 1 != 2"));
		// Malformed expressions give 0 rather than an error.
		assertEquals(0, script.getExpression("1 +"));
		assertEquals(0, script.getExpression("2 3"));
		assertTrue(script.checkExpression("f3 == 7"));
		// f4 was never set and checks false.
		assertFalse(script.checkExpression("f4"));
	}

	@Test
	public void flagsCallsJumpsAndWait() throws Exception {
		// The expected trace: nothing is shown during the 1000 ms wait. Then f1 = 5, and *sub sets
		// f2 = 10 and returns. The @jump sees f2==10 and skips "Wrong branch.", and [emb] inserts
		// "Taro".
		Game.write("title.txt", "@wait time=1000\n"
				+ "@flag name=1 value=2+3\n"
				+ "@flag name=$who value=Taro\n"
				+ "@call target=sub\n"
				+ "@jump target=done cond=\"f2==10\"\n"
				+ "Wrong branch.\n"
				+ "*done\n"
				+ "[emb exp=$who] is back.\n"
				+ "@cm\n"
				+ "@call target=other\n"
				+ "After the call.\n"
				+ "*sub\n"
				+ "@flag name=2 value=f1*2\n"
				+ "@return\n");
		Game.write("other.txt", "@cm\nFrom the other file.\n@return\n");
		Avg avg = Game.start();
		Game.frames(500);
		assertEquals("", Game.text(avg));
		Game.frames(1500);
		assertEquals("Taro is back.", Game.text(avg));
		assertEquals(10, avg.localdata.flags.getLocalFlag(2));

		Game.tap(avg, 640, 300);
		Game.frames(1000);
		assertEquals("From the other file.", Game.text(avg));
		Game.tap(avg, 640, 300);
		Game.frames(1000);
		// @return from other.txt switches the script file back to title.
		assertEquals("title", avg.localdata.script.fileName);
		// The expected text starts with a line break, since no @cm ran after the return.
		assertEquals("\nAfter the call.", Game.text(avg));
	}

	@Test
	public void callStackHoldsEightReturns() {
		Avg avg = Game.start();
		Game.frames(100);
		// Each call pushes a return, up to TData.CallStackSize of them; the next call fails.
		for (int i = 0; i < TData.CallStackSize; i++) {
			assertTrue(avg.tScript.callScript("title"));
		}
		assertFalse(avg.tScript.callScript("title"));
		avg.localdata.script.callStack.clear();
		// Calling a file that doesn't exist fails and pushes nothing.
		assertFalse(avg.tScript.callScript("missing"));
		assertTrue(avg.localdata.script.callStack.isEmpty());
	}
}
