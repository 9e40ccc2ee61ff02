/*
 * Lets a tap choose a region by reading the pixel colour at the tapped point of a map image. Call
 * setBitmap, then start, then tick on each frame; a hit stores the colour in local flag 0 and
 * moves the phase from 31 to 46.
 */
package jp.garrerix.shogunfd;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

class TClickableMap {
	private Avg avg;
	private Bitmap bitmap;
	private String bitmapname;

	TClickableMap(Context context) {
		avg = (Avg) context;
	}

	void setBitmap(String bitmapname) {
		// The previous image is recycled before the new one is loaded, so repeated calls do not
		// keep the old pixels.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		this.bitmapname = bitmapname;
		bitmap = avg.tStorageBeta.loadImage(bitmapname);
	}

	void start() {
		// キークリア
		avg.tKey.clear();
		avg.tKey.clearKeyCode();
		// クリッカブルモード開始宣言
		avg.setPhase(31); 
		if (avg.debugFlag) {
			avg.tCanvasDelta.setLayer("_clickablemap_debug_", bitmapname, 0, 0, 1.0f, 1.0f, 0, 128, 31, false);
		}
		
	}

	void tick(TKey tKey) {
		TPoint point = keyAction(tKey);
		if (point != null) {
			// 範囲外はスルー
			if (point.x >= 0 && point.x < bitmap.getWidth() && point.y >= 0 && point.y < bitmap.getHeight()) {
				// 範囲内の場合はその位置の色をローカルフラグに戻り値としてセットする
				int pixel = bitmap.getPixel(point.x, point.y) & 0xffffff;
				avg.localdata.flags.setLocalFlag(0, pixel);
				// ここで一区切り
				avg.setPhase(46);
				if (avg.debugFlag) {
					avg.tCanvasDelta.deleteLayer("_clickablemap_debug_");
				}
				LogUtil.log(String.format(Locale.US, "point %d,%d,%06x", point.x, point.y, pixel));
			}
		}
		
	}

	private TPoint keyAction(TKey tKey) {
		TPoint point = null;
		switch (tKey.getStatus()) {
		// キーが離された状態
		case TKey.S_SingleTap:
		case TKey.S_DoubleTap:
		case TKey.S_LongTap:
			point = tKey.getUpPoint();
			// The tap is consumed so that the same release is not read again on the next tick.
			tKey.clear();
			tKey.clearKeyCode();
			break;
		}
		return point;
	}


}
