/*
 * Translates script sentences: get looks the original text up in a per-script JSON table of
 * original-to-translation pairs, which it reads once through TStorageBeta.loadText and caches in
 * tables. When there is no entry, it returns the original. clear empties the cache, so the next
 * get for each script reads its file again.
 */
package jp.garrerix.shogunfd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * スクリプトの文章の翻訳。<スクリプト名><言語>.json の {"原文": "訳文"} から引く
 */
class TScriptMessage {
	private Avg avg;
	private final Map<String, JSONObject> tables = new HashMap<>();

	TScriptMessage(Avg avg) {
		this.avg = avg;
	}

	/**
	 * The original itself for Japanese, or when no translation is there.
	 */
	String get(String filename, String original) {
		if (filename == null || avg.tLanguage.getPath().isEmpty()) {
			return original;
		}
		JSONObject table = tables.get(filename);
		if (table == null) {
			table = new JSONObject();
			// loadText applies the language rule to the name, so the language path is inserted
			// before ".json".
			String text = avg.tStorageBeta.loadText(filename + ".json");
			if (text != null) {
				try {
					table = new JSONObject(text);
				} catch (JSONException e) {
					LogUtil.log("bad translation " + filename + ": " + e.getMessage());
				}
			}
			// An empty table is cached even when the file is missing or malformed, so a bad file
			// is read and logged only once until clear().
			tables.put(filename, table);
		}
		// optString gives the second argument back when the key is absent.
		return table.optString(original, original);
	}

	void clear() {
		tables.clear();
	}
}
