/*
 * Holds shared constants: global flag names for the title screen and content updates, call stack
 * depth, image layer count, download status codes and message speed levels.
 */
package jp.garrerix.shogunfd;

/**
 * ゲームで使うデータをまとめたクラス
 */
class TData {
	static final String GlobalFlagTitleMenu = "$title_menu"; // タイトルメニューの選択の有無
	static final String GlobalFlagTitleImage = "$title_image"; // タイトル画像の選択
	static final String GlobalFlagTitleBGM = "$title_bgm"; // タイトルBGMの選択
	static final String GlobalFlagTitleSE = "$title_se"; // タイトルSEの選択
	static final String GlobalFlagContentsUpdate = "$contents_update"; // コンテンツリソースのアップデートあり

	static final int CallStackSize = 8; // コールスタックの深さ
	static final int ImageLayerCount = 7; // 画像レイヤー数
	static final int DownloadedFilesNone = 0; // ダウンロード済みファイルのステータス 初期状態
	static final int DownloadedFilesTryal = 1; // ダウンロード済みファイルのステータス 体験版
	static final int DownloadedFilesComplete = 2; // ダウンロード済みファイルのステータス 通常

	/**
	 * Speeds run from 0 for the slowest to 2 for the fastest.
	 */
	static final int MesSpeedSlow = 0; // TSetting 参照用
	static final int MesSpeedNormal = 1;  // TSetting 参照用
	static final int MesSpeedFast = 2; // TSetting 参照用
	
}
