/*
 * Per-save state: numbered and named local flags, plus the script file, line, call stack, voice
 * and face that Avg saves and restores.
 */
package jp.garrerix.shogunfd;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * セーブごとのデータ：フラグとスクリプトの状態
 */
class TLocalData {
	final Flags flags = new Flags();
	final Script script = new Script();

	static class Flags {
		HashMap<Integer, Integer> numbers = new HashMap<>();
		HashMap<String, String> names = new HashMap<>();

		/**
		 * A numbered flag that was never set reads as 0.
		 */
		int getLocalFlag(int no) {
			Integer value = numbers.get(no);
			return value == null ? 0 : value;
		}

		void setLocalFlag(int no, int value) {
			numbers.put(no, value);
		}

		/**
		 * Returns null for an unset name; getLocalFlagInt turns that, and any text that is not a
		 * number, into 0.
		 */
		String getLocalFlag(String name) {
			return names.get(name);
		}

		int getLocalFlagInt(String name) {
			return TF.strToInt(names.get(name));
		}

		void setLocalFlag(String name, String value) {
			names.put(name, value);
		}
	}

	static class Script {
		String fileName;	// 実行中のスクリプト
		int line;	// 次に実行する行
		ArrayList<String> callStack = new ArrayList<>();	// 戻り先 "スクリプト:行"
		String voice;
		String faceFileName;
		int faceX;
		int faceY;

		void setVoice(String voice) {
			this.voice = voice;
		}

		String getFaceFileName() {
			return faceFileName;
		}

		void setFaceFileName(String faceFileName) {
			this.faceFileName = faceFileName;
		}

		void setFaceX(int faceX) {
			this.faceX = faceX;
		}

		void setFaceY(int faceY) {
			this.faceY = faceY;
		}
	}
}
