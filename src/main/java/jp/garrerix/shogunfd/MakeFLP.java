/*
 * Places a FrameLayout child at pixel (x, y) through its left and top margins.
 */
package jp.garrerix.shogunfd;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * 左上(x, y)に置く幅w、高さhのレイアウトパラメータ
 */
class MakeFLP extends FrameLayout.LayoutParams {
	MakeFLP(int x, int y, int w, int h) {
		super(w, h, Gravity.NO_GRAVITY);
		leftMargin = x;
		topMargin = y;
	}
}
