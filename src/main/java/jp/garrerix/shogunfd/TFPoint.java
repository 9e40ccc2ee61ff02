/*
 * A mutable float x, y pair; the empty constructor leaves both at 0.
 */
package jp.garrerix.shogunfd;

/**
 * 実数の座標
 */
class TFPoint {
	float x;
	float y;

	TFPoint() {
	}

	TFPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
