/*
 * Drives the game from tests. copyData and write fill the app's external files folder with the
 * data set, and the tests do this before start, which builds and sets up the Avg activity. frames
 * advances the main looper's clock, so timed game work runs without real waiting. touch and tap
 * send motion events to the decor view. text and screen read the current message and draw the
 * whole window into a bitmap.
 */
package jp.garrerix.shogunfd;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import jp.moeapp.MoeappService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the data set, the activity, frames, taps and the screen.
 */
class Game {
	static File dataDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/**
	 * Copies stubs/data into the app's external files folder.
	 */
	static void copyData() throws IOException {
		// This path is relative, so it resolves against the test run's working folder.
		Path from = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields the root first and each folder before its contents. Folders are
			// therefore created before files are copied into them, and the root maps to the data
			// folder itself.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path to = dataDir().toPath().resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					// Replacing lets a copy overwrite any earlier file of the same name.
					Files.copy(file, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static void write(String name, String text) throws IOException {
		// The whole file is overwritten, and any folder in name must already exist.
		Files.write(new File(dataDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Installs the store app's package and hands the stand-in service's binder to bindService.
	 */
	static IBinder installStore() {
		PackageInfo info = new PackageInfo();
		info.packageName = "jp.moeapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		// The service's onBind binder is registered for that component, so a bindService call to
		// it connects with this binder.
		IBinder binder = Robolectric.setupService(MoeappService.class).onBind(new Intent());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("jp.moeapp", MoeappService.class.getName()), binder);
		return binder;
	}

	static Avg start() {
		return Robolectric.buildActivity(Avg.class).setup().get();
	}

	static void frames(long ms) {
		// idleFor moves the simulated clock forward and runs every main-looper task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * A drag from (x1, y1) to (x2, y2) in screen pixels over ms; the same point is a tap.
	 */
	static void touch(Avg avg, float x1, float y1, float x2, float y2, long ms) {
		View decor = avg.getWindow().getDecorView();
		// Every event of the gesture carries this down time as its start.
		long down = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Example: a drag from (0,0) to (100,50) over 400 ms sends down at 0 ms, a move at (50,25)
		// after 200 ms, and up at (100,50) after 400 ms.
		if (ms > 0) {
			frames(ms / 2);
			decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
			frames(ms / 2);
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
		// The extra 100 ms lets the game handle the release before the caller checks anything.
		frames(100);
	}

	static void tap(Avg avg, float x, float y) {
		touch(avg, x, y, x, y, 0);
	}

	/**
	 * The plain text of the current message window.
	 */
	static String text(Avg avg) {
		return avg.tMessageGamma.getTMF(avg.tMessageGamma.getCurrentWindowId()).getPlainText();
	}

	static Bitmap screen(Avg avg) {
		View decor = avg.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the activity must already be set up.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}
}
