/*
 * Reads message.json once, into one Config per entry of "windows". Each Config holds a text frame,
 * a name frame, wait icons, named colours, a link colour and the vertical flag. Every key is
 * optional: missing numbers read as 0, missing colours take defaults, and a missing "mes" or
 * "name" object gives a frame of defaults. A missing file or a JSON error is logged and keeps the
 * windows read before it.
 */
package jp.garrerix.shogunfd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * メッセージウィンドウの設定。message.json の {"windows":[{...}]} を読む
 */
class TMessageConfig {
	private static final String ConfigFilename = "message.json";
	private final List<Config> windows = new ArrayList<>();

	/**
	 * 文章または名前の枠
	 */
	static class Frame {
		String image_file;
		int image_x, image_y;
		int rect_x, rect_y, rect_width, rect_height;
		int frame_width;
		int offset_x, offset_y;
		int pitch_x, pitch_y;
		int text_size, ruby_size, ruby_offset;
		int color, shadow_color, border_color;
		int align;
		boolean transform;
		boolean brackets;

		Frame(JSONObject jo) {
			image_file = jo.optString("image_file", null);
			image_x = jo.optInt("image_x");
			image_y = jo.optInt("image_y");
			rect_x = jo.optInt("rect_x");
			rect_y = jo.optInt("rect_y");
			rect_width = jo.optInt("rect_width");
			rect_height = jo.optInt("rect_height");
			frame_width = jo.optInt("frame_width");
			offset_x = jo.optInt("offset_x");
			offset_y = jo.optInt("offset_y");
			pitch_x = jo.optInt("pitch_x");
			pitch_y = jo.optInt("pitch_y");
			text_size = jo.optInt("text_size");
			ruby_size = jo.optInt("ruby_size");
			ruby_offset = jo.optInt("ruby_offset");
			// Colours are parsed with optColor. An absent key gives the default (white for text, 0
			// for shadow and border), while an explicit "0" becomes opaque black 0xff000000.
			color = optColor(jo, "color", 0xffffffff);
			shadow_color = optColor(jo, "shadow_color", 0);
			border_color = optColor(jo, "border_color", 0);
			align = jo.optInt("align");
			transform = jo.optBoolean("transform");
			brackets = jo.optBoolean("brackets");
		}
	}

	/**
	 * クリック待ちアイコン：count コマの横並び画像
	 */
	static class WaitIcon {
		String image_file;
		int image_x, image_y;
		int interval;
		int count;
		int type;

		WaitIcon(JSONObject jo) {
			image_file = jo.optString("image_file", null);
			image_x = jo.optInt("image_x");
			image_y = jo.optInt("image_y");
			// Defaults to 100 for the interval and one frame.
			interval = jo.optInt("interval", 100);
			count = jo.optInt("count", 1);
			type = jo.optInt("type");
		}
	}

	static class Config {
		Frame mes;
		Frame name;
		List<WaitIcon> wait = new ArrayList<>();
		Map<String, Integer> colors = new HashMap<>();
		int linkColor;
		boolean vertical;

		Config(JSONObject jo) {
			// An empty object gives a frame made only of defaults.
			mes = new Frame(jo.optJSONObject("mes") != null ? jo.optJSONObject("mes") : new JSONObject());
			name = new Frame(jo.optJSONObject("name") != null ? jo.optJSONObject("name") : new JSONObject());
			JSONArray waits = jo.optJSONArray("wait");
			for (int i = 0; waits != null && i < waits.length(); i++) {
				wait.add(new WaitIcon(waits.optJSONObject(i)));
			}
			JSONObject colorObject = jo.optJSONObject("colors");
			if (colorObject != null) {
				for (Iterator<String> it = colorObject.keys(); it.hasNext();) {
					String key = it.next();
					// Each key of "colors" maps to a colour parsed like the others.
					colors.put(key, optColor(colorObject, key, 0));
				}
			}
			linkColor = optColor(jo, "link_color", 0xffffffff);
			vertical = jo.optBoolean("vertical");
		}
	}

	TMessageConfig(Avg avg) {
		String text = avg.tStorageBeta.loadText(ConfigFilename);
		if (text == null) {
			LogUtil.log("file not found: " + ConfigFilename);
			return;
		}
		try {
			JSONArray array = new JSONObject(text).getJSONArray("windows");
			for (int i = 0; i < array.length(); i++) {
				windows.add(new Config(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			LogUtil.log(ConfigFilename + ": " + e.getMessage());
		}
	}

	/**
	 * An id past the end gives entry 0.
	 */
	Config getConfig(int windowId) {
		// With three windows, id 5 gives window 0.
		return windows.get(windowId < windows.size() ? windowId : 0);
	}

	/**
	 * "0xffffff" style text; alpha ff is added below 0x1000000, as TMessageFormat does. An absent
	 * key gives defaultColor.
	 */
	private static int optColor(JSONObject jo, String key, int defaultColor) {
		if (!jo.has(key)) {
			return defaultColor;
		}
		// optString also turns JSON numbers into text. "0x336699" becomes 0xff336699, while
		// "0x80ffffff" keeps its alpha 0x80.
		return opaque(TF.strToInt(jo.optString(key)));
	}

	/**
	 * A colour without alpha (below 0x1000000) gets alpha ff.
	 */
	static int opaque(int color) {
		// 0x00ff00 becomes 0xff00ff00; a value that already has alpha bits is returned unchanged.
		return (color & 0xff000000) == 0 ? color | 0xff000000 : color;
	}
}
