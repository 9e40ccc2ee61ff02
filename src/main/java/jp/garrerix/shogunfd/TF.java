/*
 * Converts script and config text to ints.
 */
package jp.garrerix.shogunfd;

/**
 * 文字列変換
 */
class TF {
	/**
	 * Decimal or 0x hex, with an optional sign. null or unreadable text gives 0.
	 */
	static int strToInt(String text) {
		if (text == null) {
			return 0;
		}
		String str = text.trim();
		boolean minus = str.startsWith("-");
		if (minus || str.startsWith("+")) {
			str = str.substring(1);
		}
		try {
			long value;
			if (str.startsWith("0x") || str.startsWith("0X")) {
				value = Long.parseLong(str.substring(2), 16);
			} else {
				value = Long.parseLong(str);
			}
			// The value is parsed as a long and then cast, so "0xffffffff" gives -1 and a colour
			// with alpha ff fits in an int; "-0x10" gives -16.
			return (int) (minus ? -value : value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
