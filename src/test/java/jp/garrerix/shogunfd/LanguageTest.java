/*
 * Starts in Japanese with a title script whose @language command leads to a language dialog, then
 * picks English in that dialog. It checks that the script shows the translation from title.en.json
 * and uses the window position from message.en.json. It also checks that layers added before the
 * switch are gone and that a new start keeps English.
 */
package jp.garrerix.shogunfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LanguageTest {
	@Test
	public void choosingEnglishRestartsTitleInEnglishAndIsKept() throws Exception {
		Game.copyData();
		// The language saved in the "Language" preferences is set to Japanese, so the first run
		// shows the untranslated text.
		RuntimeEnvironment.getApplication().getSharedPreferences("Language", 0).edit().putInt("language", TLanguage.Japanese).commit();
		Game.write("title.txt", "@window id=0\n@language\nこんにちは。\n");
		Game.write("title.en.json", "{\"こんにちは。\": \"Hello.\"}");
		// the English window stands at the top
		Game.write("message.en.json", new String(Files.readAllBytes(Paths.get("stubs/data/message.json")), "UTF-8")
				.replace("\"image_y\": 480", "\"image_y\": 40"));
		Avg avg = Game.start();
		Game.frames(1000);
		assertEquals("こんにちは。", Game.text(avg));
		// The window colour near the bottom confirms the original layout, with the window at
		// image_y 480.
		assertEquals(0xff141e5a, Game.screen(avg).getPixel(640, 690));
		// "old" is added by hand, so the later check can tell that switching languages removes
		// existing layers.
		avg.tCanvasDelta.setLayer("old", "chara", 0, 0, 1, 1, 0, 255, 0, false);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The item is chosen by index, so TLanguage.English must match its position in the
		// dialog's list.
		shadowOf(dialog).clickOnItem(TLanguage.English);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.frames(1000);
		assertEquals("Hello.", Game.text(avg));
		// The same colour at y 100 shows the window moved to image_y 40.
		assertEquals(0xff141e5a, Game.screen(avg).getPixel(640, 100));
		assertFalse(avg.tCanvasDelta.layerMap.containsKey("old"));

		// A second start reads the saved choice back.
		assertEquals(TLanguage.English, Game.start().tLanguage.getSelectedLanguage());
	}
}
