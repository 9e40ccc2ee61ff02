/*
 * Shows one image as the fixed layer "_generalmap_" at level 30, at (0, 0), unscaled and opaque.
 * Showing again replaces the file, and hide deletes the layer.
 */
package jp.garrerix.shogunfd;

/**
 * 全体マップ：@map の画像をレイヤーとして表示する
 */
class TGeneralMap {
	private static final String LayerId = "_generalmap_";
	private static final int Level = 30;
	private Avg avg;

	TGeneralMap(Avg avg) {
		this.avg = avg;
	}

	void show(String filename) {
		avg.tCanvasDelta.setLayer(LayerId, filename, 0, 0, 1.0f, 1.0f, 0, 255, Level, false);
	}

	void hide() {
		avg.tCanvasDelta.deleteLayer(LayerId);
	}
}
