/*
 * Holds the image layers by id in layerMap. Each tick advances them, removes the ids queued in
 * deleteList, and redraws the whole back buffer only when a layer reported a change, a layer was
 * deleted or renew() was called. A redraw clears the buffer to black and renders the layers sorted
 * by level and then order. invalidate() then makes onDraw stretch the buffer into the centred
 * surface rect.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 画像レイヤーをまとめて動かし、キャンバスサイズのバックバッファに描いて画面に拡大表示する
 */
class TCanvasDelta extends View {
	final Map<String, TImageDelta> layerMap = new HashMap<>();
	/**
	 * Ids queued during a frame; they are deleted after the tick loop and then cleared.
	 */
	final List<String> deleteList = new ArrayList<>();
	Bitmap backImage;
	int cameraX = 0;
	int cameraY = 0;
	float cameraScale = 1;
	int cameraOffsetX = 0;
	int cameraOffsetY = 0;
	private Avg avg;
	private Canvas backCanvas;
	int order = 0;	// 最後に前に出したレイヤーの順番
	/**
	 * Starts true so the first tick draws the buffer.
	 */
	private boolean renewFlag = true;
	private final Rect surface;

	TCanvasDelta(Avg avg) {
		super(avg);
		this.avg = avg;
		TScreenStatus status = avg.tScreenStatus;
		// The buffer is the logical canvas size times canvasScale: 1280x720 at scale 1.
		backImage = Bitmap.createBitmap((int) (status.canvasWidth * status.canvasScale),
				(int) (status.canvasHeight * status.canvasScale), Bitmap.Config.ARGB_8888);
		backCanvas = new Canvas(backImage);
		// The centred, aspect-kept area from TScreenStatus that the buffer is scaled into.
		surface = new Rect(status.left, status.top, status.left + status.surfaceWidth, status.top + status.surfaceHeight);
	}

	/**
	 * Creates the layer or reuses the one of that id; each call puts it in front of the others of
	 * its level.
	 */
	TImageDelta setLayer(String id, String filename, int x, int y, float scalex, float scaley, int rotate, int opacity,
			int level, boolean ischaracter) {
		TImageDelta layer = layerMap.get(id);
		if (layer == null) {
			layer = new TImageDelta(avg, id);
			// 新しいレイヤーはカメラに従う
			layer.setNocamera(false);
			layer.setNoshift(false);
			layerMap.put(id, layer);
		}
		layer.setFilename(filename);
		layer.setXY(x, y);
		layer.setScale(scalex, scaley);
		layer.setRotate(rotate);
		layer.setOpacity(opacity);
		layer.setLevel(level);
		layer.setIsCharacter(ischaracter);
		// The shared counter puts the latest layer in front within its level: three new layers get
		// orders 1, 2 and 3, and setting the first again gives it 4.
		layer.setOrder(++order);
		layer.setVisible(true);
		return layer;
	}

	void deleteLayer(String id) {
		TImageDelta layer = layerMap.remove(id);
		if (layer != null) {
			layer.destroyImage();
			// Only an existing layer forces a redraw; an unknown id changes nothing.
			renewFlag = true;
		}
	}

	void hideLayer(String id) {
		TImageDelta layer = layerMap.get(id);
		if (layer != null) {
			layer.setHide();
		}
	}

	/**
	 * The next tick draws every layer again (after a camera change).
	 */
	void renew() {
		renewFlag = true;
	}

	/**
	 * Ticks every layer, deletes those in deleteList, and when any changed draws them into
	 * backImage by level, then order.
	 */
	void tick(long currentTime) {
		// A layer's tick only queues deletions in deleteList, so the map is not changed here.
		for (TImageDelta layer : layerMap.values()) {
			renewFlag |= layer.tick(currentTime);
		}
		for (String id : deleteList) {
			deleteLayer(id);
		}
		deleteList.clear();
		if (!renewFlag) {
			return;
		}
		renewFlag = false;
		List<TImageDelta> layers = new ArrayList<>(layerMap.values());
		// Level comes first, then order: a layer of level 0 and order 9 is drawn under one of
		// level 1 and order 2.
		layers.sort(Comparator.comparingInt(TImageDelta::getLevel).thenComparingInt(TImageDelta::getOrder));
		backImage.eraseColor(Color.BLACK);
		for (TImageDelta layer : layers) {
			layer.render(backCanvas);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A null source rect draws the whole buffer, scaled to fill surface.
		canvas.drawBitmap(backImage, null, surface, null);
	}
}
