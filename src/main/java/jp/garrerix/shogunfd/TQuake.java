/*
 * Makes the random offsets of a quake. set() arms it, and get() returns the current offset, or
 * null when idle or past endTime. A new random point is picked once interval ms have passed since
 * the last pick, so the point stays the same between picks.
 */
package jp.garrerix.shogunfd;

import java.util.Random;

/**
 * 地震：interval msごとに+-の範囲で乱数のずれを作り直す
 */
class TQuake {
	long startTime;
	long endTime;
	int vertical;
	int horizontal;
	int interval;
	private boolean action;
	private long renewTime;
	private TPoint point;
	private final Random random = new Random();

	/**
	 * duration 0 runs until clear(); then startTime equals endTime.
	 */
	void set(int vertical, int horizontal, int interval, int duration, long currentTime) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		this.interval = interval;
		this.startTime = currentTime;
		this.endTime = currentTime + duration;
		this.point = null;
		this.action = true;
	}

	TPoint get(long currentTime) {
		if (!action) {
			return null;
		}
		// With duration 0, startTime equals endTime and this end check never fires.
		if (endTime != startTime && currentTime >= endTime) {
			clear();
			return null;
		}
		if (point == null || currentTime - renewTime >= interval) {
			// Each axis is uniform over -range..range: horizontal 3 gives x from -3 to 3.
			point = new TPoint(random.nextInt(horizontal * 2 + 1) - horizontal, random.nextInt(vertical * 2 + 1) - vertical);
			renewTime = currentTime;
		}
		return point;
	}

	void clear() {
		action = false;
		point = null;
	}

	boolean isAction() {
		return action;
	}
}
