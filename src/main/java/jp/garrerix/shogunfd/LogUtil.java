/*
 * Sends debug lines to logcat under the tag "Avg".
 */
package jp.garrerix.shogunfd;

import android.util.Log;

class LogUtil {
	private static final String Tag = "Avg";

	static void log(String text) {
		Log.d(Tag, text);
	}
}
