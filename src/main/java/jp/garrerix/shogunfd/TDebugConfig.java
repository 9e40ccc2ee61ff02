/*
 * At construction, reads an optional key=value text file from the app's external files directory.
 * Recognised keys are applied to this object's fields, to avg.debugFlag and to avg.authentication.
 * A missing or unreadable file is ignored, which leaves the defaults set on the fields.
 */
package jp.garrerix.shogunfd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * デバッグ用コンフィグ
 */
class TDebugConfig {
	private static final String DebugConfigFilename = "_config"; // デバッグ用コンフィグのファイル名
	boolean downloadDisabled = false; // ダウンロード抑止
	String url_res = null; // リソースURL
	String url_auth = null; // 認証リクエストURL
	String url_auth1 = null; // 認証リクエストURL
	/**
	 * Stays null unless a cid line appears, so null means no list was given.
	 */
	Set<Integer> cid = null; // 連動で購入させるセットリスト
	String aid = null; // ゲームコード
	boolean initskip = false; // メインの初期起動時にダウンロード処理をスキップするフラグ
	int menuHeight = 0;  // メニューの高さ
	boolean orderView = true; // 注文リンクの表示
	boolean saveload2 = false; // セーブLoad画面のレイアウト2
	boolean messagelayout = false; // メッセージレイアウト

	/**
	 * @param avg デバッグ用コンフィグがあるパスは、外部にデータセットがあるパスになる
	 */
	TDebugConfig(Avg avg) {
		String line;
		File config = new File(avg.getExternalFilesDir(null), DebugConfigFilename);
		try {
			try (BufferedReader reader = new BufferedReader(new FileReader(config))) {
				while((line = reader.readLine()) != null) {
					System.out.println(line);
					// A line must split into exactly two parts: "aid=X" works, but "aid=" is
					// skipped because split drops the trailing empty part, and "a=b=c" is skipped
					// as well.
					String[] param = line.split("=");
					if (param.length != 2) {
						continue;
					}
					// Keys are matched case-sensitively and unknown keys are ignored; the debug
					// key can only turn the flag on.
					if ("debug".equals(param[0]) && "true".equals(param[1])) {
						avg.debugFlag = true;
					} else if ("url_res".equals(param[0])) {
						url_res = param[1];
					} else if ("url_auth".equals(param[0])) {
						url_auth = param[1];
					} else if ("url_auth1".equals(param[0])) {
						url_auth1 = param[1];
					} else if ("aid".equals(param[0])) {
						aid = param[1];
					} else if ("downloaddisabled".equals(param[0])) {
						downloadDisabled = "true".equals(param[1]);
					} else if ("cid".equals(param[0])) {
						// A value such as 3,7,3 adds 3 and 7, because the set drops the duplicate.
						String[] cids = param[1].split(",");
						for (String cstr : cids) {
							if (cid == null) {
								cid = new HashSet<>();
							}
							cid.add(Integer.parseInt(cstr));
						}
					} else if ("bought".equals(param[0])) {
						// Writes through to the authentication state and saves it immediately, so
						// the change persists beyond this run.
						avg.authentication.bought = "true".equals(param[1]);
						avg.authentication.save();
					} else if ("initskip".equals(param[0])) {
						initskip = "true".equals(param[1]);
					} else if ("menuheight".equals(param[0])) {
						menuHeight = Integer.parseInt(param[1]);
					} else if ("orderview".equals(param[0])) {
						orderView = "true".equals(param[1]);
					} else if ("saveload2".equals(param[0])) {
						saveload2 = "true".equals(param[1]);
					} else if ("messagelayout".equals(param[0])) {
						messagelayout = "true".equals(param[1]);
					}
				}

			}
		} catch (IOException e) {
			// コンフィグが無い、または読めない場合は無視する
		}
	}

}
