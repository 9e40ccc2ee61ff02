/*
 * Lists every layer as "id: debug string" in id order, using a TreeMap copy of layerMap, in yellow
 * on half-transparent black. Avg.tick calls refresh every frame, and setText runs only when the
 * text differs from what is shown.
 */
package jp.garrerix.shogunfd;

import android.graphics.Color;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

/**
 * デバッグ表示：全レイヤーの getDebugString() を重ねて表示する
 */
class TDebug extends TextView {
	private Avg avg;

	TDebug(Avg avg) {
		super(avg);
		this.avg = avg;
		setTextColor(Color.YELLOW);
		setBackgroundColor(0x80000000);
		setTextSize(12);
	}

	void refresh() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, TImageDelta> entry : new TreeMap<>(avg.tCanvasDelta.layerMap).entrySet()) {
			text.append(entry.getKey()).append(": ").append(entry.getValue().getDebugString()).append('\n');
		}
		if (!text.toString().equals(getText().toString())) {
			setText(text);
		}
	}
}
