/*
 * Collects shown messages in order, each with its voice lists.
 */
package jp.garrerix.shogunfd;

import java.util.ArrayList;
import java.util.List;

/**
 * メッセージログ
 */
class TLog {
	static class Entry {
		final String text;
		final List<List<String>> voices;

		Entry(String text, List<List<String>> voices) {
			this.text = text;
			this.voices = voices;
		}
	}

	final List<Entry> entries = new ArrayList<>();

	void set(String text, List<List<String>> voices) {
		// The caller reuses its voice list, so a copy is kept.
		entries.add(new Entry(text, voices == null ? null : new ArrayList<>(voices)));
	}
}
