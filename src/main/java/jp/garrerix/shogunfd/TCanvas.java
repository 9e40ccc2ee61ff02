/*
 * Collects drawing-related integer codes (blit modes, shake targets, wipe effects, screen layout
 * flags) with small static helpers for fonts, bitmap scaling and device classification. The font
 * helpers share the static kindle flag: adjustKindle must run before getFontFamily, or the flag
 * stays false and the MONOSPACE family is returned. getPixelDensity reads the current canvas
 * height through Avg.avg, so that object must already be set up when it is called. The screen
 * layout helpers turn Configuration bit fields into this class's own single-bit codes, so their
 * results can be combined with OR.
 */
package jp.garrerix.shogunfd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

/**
 * 描画まわりの定数と補助処理をまとめたクラス
 */

public class TCanvas {
	/* 静的データ */
	/**
	 * ブリット演算モード
	 */
	public static final int ModeOff = 0;
	/**
	 * ModeAuto is 2 and ModeSkip is 1, so the numeric order differs from the declaration order;
	 * compare against the constants, not their position.
	 */
	public static final int ModeAuto = 2; // auto skip
	public static final int ModeSkip = 1; // ctrl skip

	/**
	 * メッセージ演出モード
	 */
	public static final int ShakeAll = 0;
	public static final int ShakeBg = 1;
	public static final int ShakeMessage = 2;

	/**
	 * イベントモード
	 */
	public static final int WipeNone = 0;// キーウエイト+シナリオ読み込み再開
	public static final int WipeFlash = 1;// キーウエイト+グラフィカルエフェクト定義再開
	public static final int WipeFade = 2;// メッセージモードにフェード
	public static final int WipeFadeInMessage = 3;// メッセージモードにフェードイン フェードイン終了後キーウエイト
	public static final int WipeFadeOutMessage = 4;// メッセージモードにフェードアウト キーウエイト
	public static final int WipeHTBlind = 5;// 横型ブラインド・上下
	public static final int WipeHBBlind = 6;// 横型ブラインド・下上
	public static final int WipeVLBlind = 7;// 縦型ブラインド・左右
	public static final int WipeVRBlind = 8;// 縦型ブラインド・右左
	public static final int WipeTtoB = 9;// 上から下
	public static final int WipeBtoT = 10;// 下から上
	public static final int WipeLtoR = 11;// 左から右
	public static final int WipeRtoL = 12;// 右から左
	public static final int WipeHin = 13;// 横の中央から開く（円の4分の1の楕円）
	public static final int WipeHout = 14;// 横の中央に閉じる（円の4分の1の楕円）
	public static final int WipeVin = 15;// 縦の中央から開く（円の4分の1の楕円）
	public static final int WipeVout = 16;// 縦の中央に閉じる（円の4分の1の楕円）
	public static final int WipeHShutter = 17;// 横の中央から開く（角丸の四角形）
	public static final int WipeVShutter = 18;// 縦の中央から開く（角丸の四角形）
	public static final int WipeBoxin = 19;// 中央から開く
	public static final int WipeBoxout = 20; // 中央に閉じる
	public static final int WipeRRotate = 21;// 右回転
	public static final int WipeLRotate = 22;// 左回転
	public static final int WipeScrollUp = 23; // 下から上へスクロール
	public static final int WipeScrollDown = 24; // 上から下へスクロール
	public static final int WipeScrollLeft = 25; // 右から左へスクロール
	public static final int WipeScrollRight = 26; // 左から右へスクロール
	public static final int WipeMaskStep = 27; // マスク画像でステップ表示
	public static final int WipeMask = 28; // マスク画像で切り替え
	public static final int WipeShake = 29; // 縦横に振動
	public static final int WipeShakeV = 30; // 縦に振動
	public static final int WipeShakeH = 31; // 横に振動

	/**
	 * WipeScrollの定数
	 */
	public static final int WipeScrollPitch = 1; // キーウエイトごとにスクロールするピッチ

	/**
	 * フォントスタイル
	 */
	public static final int FontStyle = Typeface.NORMAL;

	/**
	 * 端末種別を判定するスクリーン幅（dp）の境界値
	 */
	public static final int HANDHELD_SMALLEST_SCREENWIDTH_DP = 480;
	public static final int TABLET_SMALLEST_SCREENWIDTH_DP = 600;

	/**
	 * SmallestScreenWidth補完残エリア定義
	 */
	public static final float UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR = 42.0f;
	public static final float UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR = 48.0f;
	public static final float UI_SIZE_LEGACY_HANDHELD_STATUSBAR = 25.0f;
	public static final float UI_SIZE_LEGACY_TABLET_STATUSBAR = 25.0f;
	public static final float UI_SIZE_NAVIGATIONBAR = 48.0f;
	public static final float UI_SIZE_STATUSBAR = 24.0f;

	/**
	 * フォントファミリ
	 */
	public static final Typeface gpFontFamily = Typeface.MONOSPACE;
	public static final Typeface amFontFamily = Typeface.DEFAULT;

	/**
	 * Kindleフラグ
	 */
	public static boolean kindle;

	/**
	 * Sets the shared flag true only when Build.MANUFACTURER equals the compared string exactly
	 * and the API level is below LOLLIPOP_MR1; on API 22 or later it is forced false whatever the
	 * maker. The stored value is returned and is what isKindle reports afterwards.
	 */
	public static boolean adjustKindle() {
		kindle = "Amazon".equals(Build.MANUFACTURER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			kindle = false;
		}
		return kindle;
	}

	public static boolean isKindle() {
		return kindle;
	}
	public static final Typeface getFontFamily() {
		// Chooses DEFAULT when the flag is set, otherwise MONOSPACE.
		return isKindle() ? amFontFamily : gpFontFamily;
	}

	public static final int getFontStyle() {
		return FontStyle;
	}

	/**
	 * ビットマップを拡大縮小する
	 */
	public static Bitmap scalingBitmap(Bitmap bitmap, float scale) {
		// A null input or a scale of exactly 1.0 returns the same instance unscaled. Any exception
		// from scaling, for example a computed width of 0, yields null, so callers must handle
		// null even for a non-null input.
		Bitmap ret = bitmap;
		if (bitmap != null && scale != 1.0f) {
			// Sizes are truncated toward zero: a 101x75 bitmap at scale 0.5 becomes 50x37.
			int width = (int)((float)bitmap.getWidth() * scale);
			int height = (int)((float)bitmap.getHeight() * scale);
			try {
				ret = Bitmap.createScaledBitmap(bitmap, width, height, true);
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 画面の高さから画素密度を判定する
	 */
	public static float getPixelDensity(Context context) {
		float density = 1.0f;
		Avg avg = Avg.avg(context);
		// Density steps by canvas height in pixels: below 480 gives 1.0, 480 to 639 gives 1.5, 640
		// to 1079 gives 2.0, 1080 to 1439 gives 3.0, and 1440 or more gives 4.0. For example, a
		// height of 720 gives 2.0.
		int height = avg.tCanvasDelta.getHeight();
		if (height < 480) {
			density = 1.0f;
		} else if (height >= 640 && height < 1080) {
			density = 2.0f;
		} else if (height >= 1080 && height < 1440) {
			density = 3.0f;
		} else if (height >= 1440) {
			density = 4.0f;
		} else {
			// 480以上640未満のみ1.5倍
			density = 1.5f;
		}
		return density;
	}


	/**
	 * 画面レイアウト
	 */

	public static final int SCREENLAYOUT_SMALL = 0x0001;
	public static final int SCREENLAYOUT_NORMAL = 0x0002;
	public static final int SCREENLAYOUT_LARGE = 0x0004;
	public static final int SCREENLAYOUT_XLARGE = 0x0008;
	public static final int SCREENLAYOUT_LONG_YES = 0x0010;
	public static final int SCREENLAYOUT_LONG_NO = 0x0020;
	public static final int SCREENLAYOUT_ROUND_YES = 0x0040;
	public static final int SCREENLAYOUT_ROUND_NO = 0x0080;
	// 縦横のスクリーンサイズ設定
	public static int getScreenLayout(int layout) {
		// Only the size bits are kept; an undefined or unrecognised size maps to 0, while
		// SCREENLAYOUT_SIZE_LARGE maps to 0x0004.
		layout = layout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (layout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return SCREENLAYOUT_NORMAL;
		} else if (layout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return SCREENLAYOUT_SMALL;
		} else if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return SCREENLAYOUT_LARGE;
		} else if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return SCREENLAYOUT_XLARGE;
		}
		return 0;
	}
	// 縦長設定
	@SuppressLint("InlinedApi")
	public static int getScreenLong(int layout) {
		// The long bits are masked in the same way, and an undefined value gives 0.
		layout = layout &  Configuration.SCREENLAYOUT_LONG_MASK;
		if (layout == Configuration.SCREENLAYOUT_LONG_YES) {
			return SCREENLAYOUT_LONG_YES;
		} else if (layout == Configuration.SCREENLAYOUT_LONG_NO) {
			return SCREENLAYOUT_LONG_NO;
		}
		return 0;
	}
	// 丸設定
	@SuppressLint("InlinedApi")
	public static int getScreenLayoutRound(int layout) {
		// The round bits are read only from API 23 (M) on; older devices always get 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			layout = layout &  Configuration.SCREENLAYOUT_ROUND_MASK;
			if (layout == Configuration.SCREENLAYOUT_ROUND_YES) {
				return SCREENLAYOUT_ROUND_YES;
			} else if (layout == Configuration.SCREENLAYOUT_ROUND_NO) {
				return SCREENLAYOUT_ROUND_NO;
			}
		}
		return 0;
	}

	public static boolean isPhablet(int smallestScreenWidthDp) {
		// Both bounds are exclusive: 540 is a phablet, while exactly 480 is neither and 600 counts
		// as a tablet.
		if (smallestScreenWidthDp > HANDHELD_SMALLEST_SCREENWIDTH_DP && smallestScreenWidthDp < TABLET_SMALLEST_SCREENWIDTH_DP) {
			return true;
		}
		return false;
	}

	public static boolean isTablet(int smallestScreenWidthDp) {
		// The bound is inclusive at 600, so isPhablet and isTablet are never both true for the
		// same width.
		if (smallestScreenWidthDp >= TABLET_SMALLEST_SCREENWIDTH_DP) {
			return true;
		}
		return false;
	}


}
