/*
 * Holds at most one shake. set stores the widths, the swing intervals and a time window, replacing
 * any running shake. get turns elapsed time into a TPoint offset that flips between +width and
 * -width on each axis, and it ends the shake once endTime is reached.
 */
package jp.garrerix.shogunfd;

/**
 * 振動：縦横それぞれの間隔で+-の振れ幅を交互に返す
 */
class TShake {
	long startTime;
	long endTime;
	int vertical;
	int horizontal;
	int vinterval;
	int hinterval;
	private boolean action;

	/**
	 * interval 0 runs until clear(); then startTime equals endTime.
	 */
	void set(int vertical, int horizontal, int vinterval, int hinterval, int interval, long currentTime) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		this.vinterval = vinterval;
		this.hinterval = hinterval;
		this.startTime = currentTime;
		this.endTime = currentTime + interval;
		this.action = true;
	}

	TPoint get(long currentTime) {
		if (!action) {
			return null;
		}
		if (endTime != startTime && currentTime >= endTime) {
			// Clearing here makes every later call return null at the first check.
			clear();
			return null;
		}
		long passed = currentTime - startTime;
		return new TPoint(swing(horizontal, hinterval, passed), swing(vertical, vinterval, passed));
	}

	private static int swing(int width, int interval, long passed) {
		if (interval <= 0) {
			return 0;
		}
		// Example: with interval 50, passed 120 gives 120/50 = 2, which is even, so the result is
		// +width; passed 160 gives 3, so -width.
		return (passed / interval) % 2 == 0 ? width : -width;
	}

	void clear() {
		action = false;
	}

	boolean isAction() {
		return action;
	}
}
