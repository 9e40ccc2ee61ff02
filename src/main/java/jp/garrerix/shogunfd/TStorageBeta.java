/*
 * Resolves data-set names to files in the app's external files folder, trying the language-tagged
 * name before the plain one. It reads those files as decoded bitmaps or as UTF-8 text. Each loader
 * returns null, rather than throwing, when there is no file.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * データセット(外部ファイルフォルダ)からの読み込み。
 * name.ext は name<言語>.ext を先に探し、無ければ name.ext を探す。
 */
class TStorageBeta {
	private Avg avg;

	TStorageBeta(Avg avg) {
		this.avg = avg;
	}

	/**
	 * The file for name in the data set by the language rule, or null when neither exists.
	 */
	File getFile(String name) {
		File dir = avg.getExternalFilesDir(null);
		int dot = name.lastIndexOf('.');
		// The dot must come after the last slash, so that a dot in a folder name is not taken as
		// the extension. For "a.b/c", 1 > 3 fails, and only "a.b/c" itself is tried.
		if (dot > name.lastIndexOf('/')) {
			// Example: "bg/room.png" with language path P is first looked for as "bg/roomP.png".
			File file = new File(dir, name.substring(0, dot) + avg.tLanguage.getPath() + name.substring(dot));
			if (file.isFile()) {
				return file;
			}
		}
		File file = new File(dir, name);
		return file.isFile() ? file : null;
	}

	Bitmap loadImage(String name) {
		return loadImage(null, name);
	}

	Bitmap loadImage(String dir, String name) {
		if (name == null) {
			return null;
		}
		// dir "chara" and name "a" give "chara/a.png" before the language rule is applied.
		File file = getFile((dir == null ? "" : dir + "/") + name + ".png");
		if (file == null) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * The UTF-8 text of a data file, or null when it is missing or unreadable.
	 */
	String loadText(String name) {
		File file = getFile(name);
		if (file == null) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read failure is treated the same as a missing file.
			return null;
		}
	}
}
