/*
 * Keeps the bought flag in the "Authentication" shared preferences: the constructor reads it,
 * callers change the field, and save() writes it back in the background with apply().
 */
package jp.garrerix.shogunfd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 購入状態。保存した値をコンストラクタで読み戻す
 */
class TAuthentication {
	private static final String PreferencesName = "Authentication";
	private static final String KeyBought = "bought";
	private Context context;
	boolean bought;

	TAuthentication(Context context) {
		this.context = context;
		bought = context.getSharedPreferences(PreferencesName, 0).getBoolean(KeyBought, false);
	}

	void save() {
		SharedPreferences.Editor editor = context.getSharedPreferences(PreferencesName, 0).edit();
		editor.putBoolean(KeyBought, bought);
		editor.apply();
	}
}
