/*
 * Holds settings shared by all saves. Environment reads the "Environment" preferences on every
 * call and falls back to a default when nothing is stored.
 */
package jp.garrerix.shogunfd;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全セーブ共通のデータ
 */
class TGlobalData {
	final Environment environment;

	/**
	 * 環境設定。書き込む設定画面はこのプロジェクトに無いので、既定値で読む
	 */
	static class Environment {
		private static final String PreferencesName = "Environment";
		private final SharedPreferences data;

		Environment(Context context) {
			data = context.getSharedPreferences(PreferencesName, 0);
		}

		int getMessageSpeed() {
			return data.getInt("messageSpeed", TData.MesSpeedNormal);
		}

		/**
		 * In units of 30 ms.
		 */
		int getAutoSpeed() {
			// The default of 20 means 600 ms.
			return data.getInt("autoSpeed", 20);
		}

		boolean getAnimOffSkipping() {
			return data.getBoolean("animOffSkipping", false);
		}
	}

	TGlobalData(Context context) {
		environment = new Environment(context);
	}
}
