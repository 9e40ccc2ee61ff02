/*
 * A mutable int x, y pair; the empty constructor leaves both at 0.
 */
package jp.garrerix.shogunfd;

/**
 * 整数の座標
 */
class TPoint {
	int x;
	int y;

	TPoint() {
	}

	TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
