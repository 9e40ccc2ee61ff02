/*
 * Base for message-layer views; it keeps the activity and scales canvas sizes by the screen
 * magnification.
 */
package jp.garrerix.shogunfd;

import android.widget.FrameLayout;

/**
 * メッセージレイヤーの親class
 */
public class TMessageLayout extends FrameLayout {
	protected Avg avg;

	TMessageLayout(Avg avg) {
		super(avg);
		this.avg = avg;
	}

	protected int getScaled(float num) {
		return (int)(num * avg.tScreenStatus.magnification);
	}
}
