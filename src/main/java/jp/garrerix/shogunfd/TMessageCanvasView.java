/*
 * One message frame: a bitmap of the frame rect scaled by the screen magnification and placed with
 * MakeFLP. tick draws the characters of tMessageItem onto it. index and elapsed persist between
 * calls, so each tick goes on where the last stopped, and clear() resets both and erases the
 * bitmap. Character items are paid for out of elapsed time; voice, wait and se items act when they
 * are reached. lastX, lastY and lastPitch record the last drawn character in unscaled units.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.List;

/**
 * TMessageItem の文字を1文字ずつビットマップに描くビュー
 */
class TMessageCanvasView extends ImageView {
	TMessageItem tMessageItem;
	float lastX;	// 最後に描いた文字の位置(拡大前)
	float lastY;
	int lastPitch;

	/**
	 * Per-character delay in ms for SpeedUser, by the message speed setting (slow, normal, fast).
	 */
	private static final int[] UserSpeed = {80, 40, 15};
	private Avg avg;
	private TMessageConfig.Frame config;
	private Bitmap bitmap;
	private Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float magnification;
	private final boolean vertical;
	private int index;	// 次に描く項目
	private int elapsed;	// 前の文字からの経過時間

	TMessageCanvasView(Avg avg, TMessageConfig.Frame config, TMessageItem tMessageItem, boolean vertical) {
		super(avg);
		this.avg = avg;
		this.config = config;
		this.tMessageItem = tMessageItem;
		this.vertical = vertical;
		magnification = avg.tScreenStatus.magnification;
		// The bitmap is the configured rect in screen pixels: 1000x200 at magnification 1.5 gives
		// 1500x300.
		int width = (int) (config.rect_width * magnification);
		int height = (int) (config.rect_height * magnification);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint.setTypeface(avg.typeface);
		setImageBitmap(bitmap);
		setLayoutParams(new MakeFLP((int) (config.rect_x * magnification), (int) (config.rect_y * magnification), width, height));
	}

	/**
	 * Draws the items in order. tick 0 draws up to the next wait at once; changed draws all that
	 * is left, waits included, and plays nothing. Returns 1 while items remain, 2 at a wait and 4
	 * when all are drawn.
	 */
	int tick(int tick, int keytype, boolean changed) {
		List<TMessageItem.Item> items = tMessageItem.items;
		int status = TMessageWindow.Finish;
		// Time carries over between calls. With the 40 ms normal speed and 16 ms frames, the first
		// two frames stay Busy, and the third has 48 ms, draws one character and keeps 8.
		elapsed += tick;
		for (; index < items.size(); index++) {
			TMessageItem.Item item = items.get(index);
			if (item.type == TMessageItem.TypeChr) {
				if (tick != 0 && !changed) {
					// keytype picks a UserSpeed entry; any other speed is taken as a delay in ms.
					int delay = item.speed == TMessageFormat.SpeedUser ? UserSpeed[keytype] : item.speed;
					if (elapsed < delay) {
						status = TMessageWindow.Busy;
						break;
					}
					elapsed -= delay;
				}
				drawItem(item);
			} else if (changed) {
				// 描き直しでは音を鳴らさず、待ちも止まらない
			} else if (item.type == TMessageItem.TypeVoice) {
				if (!avg.isSkip()) {
					avg.tmediaplayer.playVoice(item.com);
				}
			} else if ("wait".equals(item.com)) {
				// index moves past the wait before breaking, so the next call continues after it
				// instead of stopping there again.
				index++;
				status = TMessageWindow.Wait;
				break;
			} else if (item.com.startsWith("se,")) {
				// Expects "se,name,track,volume", with track and volume read by TF.strToInt.
				String[] se = item.com.split(",");
				avg.tmediaplayer.playSe(se[1], TF.strToInt(se[2]), TF.strToInt(se[3]));
			}
		}
		// Leftover time is dropped except in the middle of a character, so a wait or a finished
		// message does not hurry the next text.
		if (status != TMessageWindow.Busy) {
			elapsed = 0;
		}
		invalidate();
		return status;
	}

	private void drawItem(TMessageItem.Item item) {
		// Frame offset plus the item position, in screen pixels.
		float x = (config.offset_x + item.x) * magnification;
		float y = (config.offset_y + item.y) * magnification;
		drawChr(item, x, y);
		if (item.ruby != null) {
			// ルビは横書きなら文字の上、縦書きなら右に ruby_offset 離して描く
			for (TMessageItem.Item ruby : item.ruby) {
				if (vertical) {
					drawChr(ruby, x + (item.size + config.ruby_offset) * magnification, y + ruby.x * magnification);
				} else {
					drawChr(ruby, x + ruby.x * magnification, y - (config.ruby_offset + ruby.size) * magnification);
				}
			}
		}
		lastX = config.offset_x + item.x;
		lastY = config.offset_y + item.y;
		lastPitch = item.pitch;
	}

	/**
	 * (x, y) is the top left of the character box; shadow and border colours with alpha 0 are
	 * not drawn.
	 */
	private void drawChr(TMessageItem.Item item, float x, float y) {
		String text = String.valueOf(item.c);
		paint.setTextSize(item.size * magnification);
		// The baseline sits the descent above the bottom of the size box: for size 30 at
		// magnification 2, the box is 60 px tall.
		float baseline = y + item.size * magnification - paint.descent();
		paint.setStyle(Paint.Style.FILL);
		if (Color.alpha(item.shadowColor) != 0) {
			paint.setColor(item.shadowColor);
			// The shadow is drawn first, 2 logical units down and right, so the fill covers it.
			canvas.drawText(text, x + 2 * magnification, baseline + 2 * magnification, paint);
		}
		if (Color.alpha(item.borderColor) != 0) {
			// The border stroke goes under the fill, and the style returns to FILL for the final
			// draw.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * magnification);
			paint.setColor(item.borderColor);
			canvas.drawText(text, x, baseline, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		paint.setColor(item.color);
		canvas.drawText(text, x, baseline, paint);
	}

	void clear() {
		bitmap.eraseColor(Color.TRANSPARENT);
		index = 0;
		elapsed = 0;
		clearLastChr();
		invalidate();
	}

	void clearLastChr() {
		lastX = 0;
		lastY = 0;
		lastPitch = 0;
	}

	void release() {
		setImageBitmap(null);
		// The view lets go of the bitmap before it is recycled; the view cannot draw again
		// afterwards.
		bitmap.recycle();
	}
}
