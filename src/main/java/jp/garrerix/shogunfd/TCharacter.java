/*
 * Holds one displayed message character with its pitch, wait, colour and extra string.
 */
package jp.garrerix.shogunfd;

/**
 * メッセージに組み込まれるキャラクター情報
 * 
 */
class TCharacter {
	int pitch; // キャラクター描画ピッチ
	int wait; // キャラクターごとのウェイト
	int color; // 文字色
	String excharacter; // キャラ表示ごとの文字列
	char character; // 文字
	boolean isName;
}
