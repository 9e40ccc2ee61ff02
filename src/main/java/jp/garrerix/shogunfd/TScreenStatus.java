/*
 * Measures the real display once and fits the fixed 1280x720 canvas into it. It derives one
 * magnification for both axes, the scaled surface size, and the left and top margins that centre
 * the surface.
 */
package jp.garrerix.shogunfd;

import android.util.DisplayMetrics;

/**
 * 画面サイズと論理キャンバス(1280x720)の対応
 */
class TScreenStatus {
	final int canvasWidth = 1280;
	final int canvasHeight = 720;
	final float canvasScale = 1.0f;	// レイヤーはキャンバスサイズのバックバッファに描く
	int screenWidth;
	int screenHeight;
	float magnification;
	int surfaceWidth;
	int surfaceHeight;
	int left;
	int top;
	float density;
	int smallestScreenWidthDp;
	boolean multiWindow;
	boolean navigationBarHide;
	int barSize;

	TScreenStatus(Avg avg, boolean navigationBarHide) {
		DisplayMetrics metrics = new DisplayMetrics();
		avg.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		smallestScreenWidthDp = avg.getResources().getConfiguration().smallestScreenWidthDp;
		multiWindow = avg.isInMultiWindowMode();
		this.navigationBarHide = navigationBarHide;
		// Kindleだけはステータスバーの高さを引いてタッチ位置を求める
		barSize = (int) ((TCanvas.isTablet(smallestScreenWidthDp) ? TCanvas.UI_SIZE_LEGACY_TABLET_STATUSBAR
				: TCanvas.UI_SIZE_LEGACY_HANDHELD_STATUSBAR) * density + 0.5f);

		// 縦横の比率を保ったまま画面に収め、余白を左右または上下に均等に置く
		magnification = Math.min((float) screenWidth / canvasWidth, (float) screenHeight / canvasHeight);
		// For a 2400x1080 screen, the ratios are 1.875 and 1.5, so magnification is 1.5, the
		// surface is 1920x1080, left is 240 and top is 0.
		surfaceWidth = (int) (canvasWidth * magnification);
		surfaceHeight = (int) (canvasHeight * magnification);
		left = (screenWidth - surfaceWidth) / 2;
		top = (screenHeight - surfaceHeight) / 2;
	}
}
