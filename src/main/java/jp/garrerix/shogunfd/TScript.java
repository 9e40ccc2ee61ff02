/*
 * Runs the game's text scripts. load() splits name.txt into lines and indexes its *labels, and
 * tick() runs lines from localdata.script.line while Avg is in phase 30 and no wait holds. Lines
 * starting with @ are commands parsed into key=value maps; a run of other lines becomes one
 * message that moves Avg to phase 33 until it is read. Jumps, calls and returns move the line
 * pointer and the call stack kept in TLocalData, so Avg can save and restore them. Numeric
 * parameters go through a small evaluator that can read local flags.
 */
package jp.garrerix.shogunfd;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * スクリプトエンジン。データセットの name.txt を1行ずつ実行する
 */
class TScript {
	/**
	 * trans.json の1件。無いキーは変化なし（位置0、倍率1、不透明度255）
	 */
	static class TTransParams {
		int time;
		int startx, endx, starty, endy;
		int startopacity = 255, endopacity = 255;
		float startscalex = 1, endscalex = 1, startscaley = 1, endscaley = 1;
	}

	private static final String TransFilename = "trans.json";
	boolean mesWait;	// メッセージの読了待ち
	Map<String, TTransParams> tTransParams = new HashMap<>();
	private Avg avg;
	/**
	 * Starts empty, so tick does nothing until a script has loaded.
	 */
	private List<String> lines = new ArrayList<>();
	/**
	 * Maps a label name to the index of its * line; gotoLabelorFile goes to the line after it.
	 */
	private final Map<String, Integer> labels = new HashMap<>();
	private long waitTime;	// @wait time の終了時刻、0は待ち無し
	private String waitLayer;	// @wait id のレイヤー

	TScript(Avg avg) {
		this.avg = avg;
		// trans.json is read once; a missing file leaves tTransParams empty.
		loadTrans();
	}

	private void loadTrans() {
		String text = avg.tStorageBeta.loadText(TransFilename);
		if (text == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject(text);
			for (Iterator<String> it = root.keys(); it.hasNext();) {
				String name = it.next();
				JSONObject jo = root.getJSONObject(name);
				TTransParams params = new TTransParams();
				// Each absent key keeps the field's initial value: {"time":500,"endopacity":0}
				// gives time 500, opacity 255 to 0, no move and scale 1.
				params.time = jo.optInt("time", params.time);
				params.startx = jo.optInt("startx", params.startx);
				params.endx = jo.optInt("endx", params.endx);
				params.starty = jo.optInt("starty", params.starty);
				params.endy = jo.optInt("endy", params.endy);
				params.startopacity = jo.optInt("startopacity", params.startopacity);
				params.endopacity = jo.optInt("endopacity", params.endopacity);
				params.startscalex = (float) jo.optDouble("startscalex", params.startscalex);
				params.endscalex = (float) jo.optDouble("endscalex", params.endscalex);
				params.startscaley = (float) jo.optDouble("startscaley", params.startscaley);
				params.endscaley = (float) jo.optDouble("endscaley", params.endscaley);
				tTransParams.put(name, params);
			}
		} catch (JSONException e) {
			// Entries read before the error stay in the map.
			LogUtil.log(TransFilename + ": " + e.getMessage());
		}
	}

	//////////////////////////////////////////////////
	// ファイルとラベル
	//////////////////////////////////////////////////

	private boolean load(String name) {
		String text = avg.tStorageBeta.loadText(name + ".txt");
		if (text == null) {
			LogUtil.log("script not found: " + name);
			return false;
		}
		// Drops a leading byte-order mark; otherwise the first line would not be recognised as a
		// label, command or comment.
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		// Handles both CRLF and LF endings; String.split drops trailing empty lines.
		lines = Arrays.asList(text.split("\r?\n"));
		labels.clear();
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.startsWith("*")) {
				// Labels are matched after trimming, and a name used twice keeps its last line.
				labels.put(line.substring(1), i);
			}
		}
		// Reached only on success; a missing file leaves the previous lines, labels and position
		// as they were.
		avg.localdata.script.fileName = name;
		avg.localdata.script.line = 0;
		return true;
	}

	/**
	 * Starts script name from its top, with no call stack and no waits.
	 */
	void nextScript(String name) {
		avg.localdata.script.callStack.clear();
		mesWait = false;
		waitTime = 0;
		waitLayer = null;
		// The waits and call stack are cleared even when the load fails.
		load(name);
	}

	/**
	 * Goes on from line of script name, as a recreated activity does.
	 */
	void restore(String name, int line) {
		if (load(name)) {
			// load has just set the line to 0, so the saved line is written after it.
			avg.localdata.script.line = line;
		}
	}

	/**
	 * A label *target of the current script when it has one, else the script file of that name.
	 */
	boolean gotoLabelorFile(String target) {
		// A label of the current script wins over a file of the same name.
		Integer line = labels.get(target);
		if (line != null) {
			avg.localdata.script.line = line + 1;
			return true;
		}
		return load(target);
	}

	/**
	 * False when the call stack already holds TData.CallStackSize returns or the target is missing.
	 */
	boolean callScript(String target) {
		TLocalData.Script script = avg.localdata.script;
		if (script.callStack.size() >= TData.CallStackSize) {
			return false;
		}
		// tick has already advanced the line, so the return point is the line after the @call: a
		// call on index 10 of "main" saves "main:11".
		String back = script.fileName + ":" + script.line;
		if (!gotoLabelorFile(target)) {
			return false;
		}
		// Pushed only after a successful jump, so a failed call leaves the stack unchanged.
		script.callStack.add(back);
		return true;
	}

	private void returnScript() {
		ArrayList<String> callStack = avg.localdata.script.callStack;
		if (callStack.isEmpty()) {
			// A return with an empty stack does nothing, and the script goes on from the next
			// line.
			return;
		}
		String back = callStack.remove(callStack.size() - 1);
		int colon = back.lastIndexOf(':');
		String name = back.substring(0, colon);
		// The same file is not reloaded, so its lines and labels stay as they are.
		if (!name.equals(avg.localdata.script.fileName)) {
			load(name);
		}
		avg.localdata.script.line = Integer.parseInt(back.substring(colon + 1));
	}

	//////////////////////////////////////////////////
	// 実行
	//////////////////////////////////////////////////

	/**
	 * Runs lines until one waits or the phase leaves 30.
	 */
	void tick() {
		TLocalData.Script script = avg.localdata.script;
		// The loop ends when a line changes the phase (a message, @l), when a wait is set, or at
		// the end of the file, after which tick does nothing.
		while (avg.getPhase() == 30 && !isWait() && script.line < lines.size()) {
			// The line advances before the line runs, so a jump can overwrite it and a call saves
			// the next line.
			String line = lines.get(script.line++).trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("*")) {
				continue;
			}
			if (line.startsWith("@")) {
				command(line.substring(1));
			} else {
				message(line);
			}
		}
	}

	private boolean isWait() {
		if (waitTime != 0) {
			// Skip mode ends a timed wait at once.
			if (avg.isSkip() || avg.currentTime >= waitTime) {
				waitTime = 0;
			} else {
				return true;
			}
		}
		if (waitLayer != null) {
			TImageDelta layer = avg.tCanvasDelta.layerMap.get(waitLayer);
			// @wait id holds only while that layer animates; a missing layer ends the wait.
			if (layer != null && layer.isAnimation()) {
				return true;
			}
			waitLayer = null;
		}
		return false;
	}

	/**
	 * Ends a timed wait at once.
	 */
	void flashDelay() {
		waitTime = 0;
	}

	/**
	 * Consecutive text lines are one message in the current window.
	 */
	private void message(String first) {
		TLocalData.Script script = avg.localdata.script;
		List<String> text = new ArrayList<>();
		text.add(first);
		// Takes the following lines until an empty, @, * or ; line: "Hello", "there", "@l" gives
		// one two-line message, and the @l runs next.
		while (script.line < lines.size() && isText(lines.get(script.line).trim())) {
			text.add(lines.get(script.line++).trim());
		}
		TMessageGamma gamma = avg.tMessageGamma;
		int id = gamma.getCurrentWindowId();
		if (gamma.isHideCurrent()) {
			// A hidden current window is shown at once (time 0) before its text is set.
			gamma.showWindow(id, 0);
		}
		gamma.setText(id, text, script.fileName, false, 0);
		gamma.getTMF(id).parse();
		gamma.getTMF(id).setLog();
		mesWait = true;
		// Leaving phase 30 stops the tick loop until Avg returns to it.
		avg.setPhase(33);
	}

	private static boolean isText(String line) {
		// A line is text only if it is not empty and does not start with @, * or ;.
		return !line.isEmpty() && "@*;".indexOf(line.charAt(0)) < 0;
	}

	//////////////////////////////////////////////////
	// コマンド
	//////////////////////////////////////////////////

	/**
	 * "command key=value key="value with spaces" word"; a bare word is word=true.
	 */
	private static Map<String, String> parseCommand(String text) {
		Map<String, String> params = new HashMap<>();
		List<String> tokens = new ArrayList<>();
		StringBuilder token = new StringBuilder();
		boolean quote = false;
		// Running one past the end treats the end as a space, so the last token is flushed.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (c == '"') {
				// Quote characters are dropped and only switch space handling: name="a b" becomes
				// the token name=a b.
				quote = !quote;
			} else if (!quote && Character.isWhitespace(c)) {
				if (token.length() > 0) {
					tokens.add(token.toString());
					token.setLength(0);
				}
			} else {
				token.append(c);
			}
		}
		// The command name is stored under the empty key, and a blank line stores "".
		params.put("", tokens.isEmpty() ? "" : tokens.get(0));
		for (int i = 1; i < tokens.size(); i++) {
			String str = tokens.get(i);
			int equal = str.indexOf('=');
			// Splits at the first '='; a token starting with '=' counts as a bare word. A repeated
			// key keeps its last value.
			if (equal > 0) {
				params.put(str.substring(0, equal), str.substring(equal + 1));
			} else {
				params.put(str, "true");
			}
		}
		return params;
	}

	private int num(Map<String, String> params, String key, int defaultValue) {
		String value = params.get(key);
		// Values go through the evaluator, so "f3+1" works, and unreadable text gives 0.
		return value == null ? defaultValue : getExpression(value);
	}

	private float fnum(Map<String, String> params, String key, float defaultValue) {
		String value = params.get(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			// A plain float such as "0.5" is taken as is; anything else is evaluated as an integer
			// expression.
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return getExpression(value);
		}
	}

	private boolean bool(Map<String, String> params, String key) {
		String value = params.get(key);
		// An absent key evaluates null, which gives 0 and so false; a bare word gives "true".
		return "true".equals(value) || checkExpression(value);
	}

	private void command(String line) {
		Map<String, String> p = parseCommand(line);
		TMessageGamma gamma = avg.tMessageGamma;
		String id = p.get("id");
		switch (p.get("")) {
		case "jump":
			// Without cond, the jump always happens.
			if (!p.containsKey("cond") || bool(p, "cond")) {
				gotoLabelorFile(p.get("target"));
			}
			break;
		case "call":
			if (!p.containsKey("cond") || bool(p, "cond")) {
				callScript(p.get("target"));
			}
			break;
		case "return":
			returnScript();
			break;
		case "flag":
			setFlag(p.get("name"), p.get("value"));
			break;
		case "wait":
			if (p.containsKey("time")) {
				// time is counted from this frame's currentTime and takes precedence over id.
				waitTime = avg.currentTime + num(p, "time", 0);
			} else if (id != null) {
				waitLayer = id;
			}
			break;
		case "window": {
			int windowId = num(p, "id", gamma.getCurrentWindowId());
			// Without hide, the window is created and shown. hide with id hides that window and
			// makes the first shown window current; hide alone hides all windows.
			if (!p.containsKey("hide")) {
				gamma.createWindow(windowId);
				gamma.showWindow(windowId, num(p, "time", 0));
			} else if (id != null) {
				gamma.hideWindow(windowId, num(p, "time", 0));
				gamma.setCurrentWindowIdToFirstShown();
			} else {
				gamma.hideWindowAll(num(p, "time", 0));
			}
			break;
		}
		case "cm":
			gamma.clearText(num(p, "id", gamma.getCurrentWindowId()));
			break;
		case "r":
			gamma.cr(num(p, "id", gamma.getCurrentWindowId()));
			break;
		case "locate": {
			int windowId = num(p, "id", gamma.getCurrentWindowId());
			if (p.containsKey("x") && p.containsKey("y")) {
				gamma.locate(windowId, num(p, "x", 0), num(p, "y", 0));
			} else if (p.containsKey("x")) {
				gamma.locatex(windowId, num(p, "x", 0));
			} else if (p.containsKey("y")) {
				gamma.locatey(windowId, num(p, "y", 0));
			}
			break;
		}
		case "textsize": {
			int windowId = num(p, "id", gamma.getCurrentWindowId());
			if (p.containsKey("size")) {
				gamma.setTextSize(windowId, num(p, "size", 0));
			}
			if (p.containsKey("ruby")) {
				gamma.setRubyTextSize(windowId, num(p, "ruby", 0));
			}
			break;
		}
		case "color":
			// 0xRRGGBB は message.json の色と同じく不透明にする
			gamma.getTMF(gamma.getCurrentWindowId()).setColor(TMessageConfig.opaque(num(p, "value", 0)));
			break;
		case "voice":
			gamma.setVoice(gamma.getCurrentWindowId(), p.get("name"));
			avg.localdata.script.setVoice(p.get("name"));
			break;
		case "l":
			gamma.showWait(num(p, "id", gamma.getCurrentWindowId()), num(p, "wait", 0));
			// Like a message, @l waits in phase 33 until the player goes on.
			mesWait = true;
			avg.setPhase(33);
			break;
		case "face":
			if (p.containsKey("file")) {
				gamma.setFace(p.get("file"), num(p, "x", 0), num(p, "y", 0));
			} else {
				gamma.clearFace();
			}
			break;
		case "mesxy":
			gamma.setXY(num(p, "x", 0), num(p, "y", 0));
			break;
		case "layer": {
			TImageDelta layer = avg.tCanvasDelta.setLayer(id, p.get("file"), num(p, "x", 0), num(p, "y", 0),
					fnum(p, "scalex", 1), fnum(p, "scaley", 1), num(p, "rotate", 0), num(p, "opacity", 255),
					num(p, "level", 0), bool(p, "chara"));
			// An explicit order replaces the one setLayer just gave but does not move the shared
			// counter, so a layer set later can still sort behind it.
			if (p.containsKey("order")) {
				layer.setOrder(num(p, "order", 0));
			}
			if (p.containsKey("owner")) {
				layer.setOwnerId(p.get("owner"));
			}
			if (p.containsKey("centerx") || p.containsKey("centery")) {
				layer.setCenter(num(p, "centerx", 0), num(p, "centery", 0));
			}
			if (p.containsKey("topleft")) {
				layer.setTopLeft(bool(p, "topleft"));
			}
			if (p.containsKey("nocamera")) {
				layer.setNocamera(bool(p, "nocamera"));
			}
			if (p.containsKey("noshift")) {
				layer.setNoshift(bool(p, "noshift"));
			}
			break;
		}
		case "clickable":
			avg.tClickableMap.setBitmap(p.get("file"));
			avg.tClickableMap.start();
			break;
		case "map":
			avg.tGeneralMap.show(p.get("file"));
			break;
		case "language":
			avg.tLanguage.select();
			break;
		case "snow":
			// A snow layer sits at (0, 0), unscaled and opaque, with mode 1 unless given.
			avg.tCanvasDelta.setLayer(id, p.get("file"), 0, 0, 1, 1, 0, 255, num(p, "level", 0), false).setSnow(num(p, "mode", 1));
			break;
		case "snow2":
			// 画像を読む前に snow2 が有効でなければならない(読むのは次の描画)
			avg.tCanvasDelta.setLayer(id, p.get("file"), 0, 0, 1, 1, 0, 255, num(p, "level", 0), false).setSnow2(num(p, "mode", 1),
					num(p, "count", 0), num(p, "amplitude", 0), num(p, "vx", 0), num(p, "vy", 0), num(p, "vz", 0), fnum(p, "scale", 1));
			break;
		case "capture":
			// Capture layers always use the file name "capture".
			avg.tCanvasDelta.setLayer(id, "capture", 0, 0, 1, 1, 0, 255, num(p, "level", 0), false).capture();
			break;
		case "camera": {
			TCanvasDelta canvas = avg.tCanvasDelta;
			// Each camera value defaults to its current one, so only the given keys change; renew
			// redraws every layer.
			canvas.cameraX = num(p, "x", canvas.cameraX);
			canvas.cameraY = num(p, "y", canvas.cameraY);
			canvas.cameraScale = fnum(p, "scale", canvas.cameraScale);
			canvas.cameraOffsetX = num(p, "offsetx", canvas.cameraOffsetX);
			canvas.cameraOffsetY = num(p, "offsety", canvas.cameraOffsetY);
			canvas.renew();
			break;
		}
		default:
			// Any other name is tried as a command on the layer named by id.
			if (!layerCommand(p, avg.tCanvasDelta.layerMap.get(id))) {
				LogUtil.log("unknown command or layer: " + line);
			}
			break;
		}
	}

	/**
	 * The commands on an existing layer; false when there is no such layer or command.
	 */
	private boolean layerCommand(Map<String, String> p, TImageDelta layer) {
		if (layer == null) {
			return false;
		}
		long now = avg.currentTime;
		// The presence of "time" makes a command timed, so time=0 still takes the timed path.
		boolean timed = p.containsKey("time");
		int time = num(p, "time", 0);
		// Animations default to accel 1 and no loop.
		int accel = num(p, "accel", 1);
		boolean loop = bool(p, "loop");
		// アニメーション後はその終わりの値に留まる
		boolean flag = !"false".equals(p.get("flag"));
		switch (p.get("")) {
		case "delete":
			if (timed) {
				// 不透明度が先に0になると setAfterDelete はすぐ消すので、先に予約する
				layer.setAfterDelete();
				layer.setOpacity(0, time, 1, now, true);
			} else {
				// Without time, the layer is deleted at once.
				avg.tCanvasDelta.deleteLayer(p.get("id"));
			}
			break;
		case "move":
			if (!timed) {
				layer.setXY(num(p, "x", 0), num(p, "y", 0));
			} else if (p.containsKey("offset")) {
				layer.setMoveOffset(num(p, "x", 0), num(p, "y", 0), time, accel, now, flag);
			} else {
				layer.setMove(num(p, "x", 0), num(p, "y", 0), time, accel, now, flag);
			}
			// The loop setting is applied even when the move is immediate.
			layer.setMoveLoop(loop);
			break;
		case "actionmove":
			// Steps are separated by ';'; since spaces split tokens, steps containing spaces need
			// quotes.
			layer.setActionMove(Arrays.asList(p.get("steps").split(";")), loop, now);
			break;
		case "scale": {
			float x = fnum(p, "x", 1);
			// y defaults to x, so scale x=2 scales both axes by 2.
			float y = fnum(p, "y", x);
			if (timed) {
				layer.setScale(x, y, time, accel, now, flag);
				layer.setScaleLoop(loop);
			} else {
				layer.setScale(x, y);
			}
			break;
		}
		case "rotate":
			if (timed) {
				layer.setRotate(num(p, "angle", 0), time, accel, now, flag);
				layer.setRotateLoop(loop);
			} else {
				layer.setRotate(num(p, "angle", 0));
			}
			break;
		case "opacity":
			if (timed) {
				layer.setOpacity(num(p, "value", 255), time, accel, now, flag);
				layer.setOpacityLoop(loop);
			} else {
				layer.setOpacity(num(p, "value", 255));
			}
			break;
		case "shake":
			layer.setShake(num(p, "v", 0), num(p, "h", 0), num(p, "vinterval", 0), num(p, "hinterval", 0), time, now);
			break;
		case "quake":
			layer.setQuake(num(p, "v", 0), num(p, "h", 0), num(p, "interval", 0), time, now);
			break;
		case "stop":
			layer.stopAnimation(bool(p, "now"));
			break;
		case "anim":
			if (p.containsKey("stop")) {
				layer.stopAnim();
			} else {
				layer.setAnim(p.get("format"), num(p, "interval", 0), p.get("frames"));
			}
			break;
		case "mask":
			layer.setMask(p.get("file"));
			break;
		case "mask2":
			layer.setMask2(p.get("file"), num(p, "x", 0), num(p, "y", 0));
			break;
		case "blend":
			layer.setBlend(p.get("mode"));
			break;
		case "trans":
			// -1 is passed when no time is given.
			layer.setShow(p.get("name"), timed ? time : -1, now);
			break;
		default:
			return false;
		}
		// マスクや合成の変更はレイヤーの tick では描き直されない
		avg.tCanvasDelta.renew();
		return true;
	}

	/**
	 * A name of digits sets that local flag; any other name keeps the value as text, evaluated
	 * when it reads as an expression.
	 */
	private void setFlag(String name, String value) {
		// An all-digit name sets that numbered flag to the value's result: name=3 value=f3+1 adds
		// 1 to flag 3.
		if (name.matches("[0-9]+")) {
			avg.localdata.flags.setLocalFlag(Integer.parseInt(name), getExpression(value));
		} else {
			Integer number = evaluate(value);
			// A named flag stores the result as text when the value evaluates ("1+2" stores "3"),
			// and otherwise stores the raw text ("abc").
			avg.localdata.flags.setLocalFlag(name, number != null ? String.valueOf(number) : value);
		}
	}

	//////////////////////////////////////////////////
	// 式
	//////////////////////////////////////////////////

	/**
	 * Unreadable text gives 0.
	 */
	int getExpression(String text) {
		Integer value = evaluate(text);
		return value == null ? 0 : value;
	}

	boolean checkExpression(String text) {
		return getExpression(text) != 0;
	}

	private Integer evaluate(String text) {
		if (text == null) {
			return null;
		}
		try {
			Expression expression = new Expression(text);
			// Parses one whole expression; trailing text, as in "1 2", makes the result null.
			int value = expression.or();
			expression.skip();
			return expression.pos == text.length() ? value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Precedence from low to high: ||, &&, == !=, < <= > >=, + -, * / %, unary - !.
	 */
	private class Expression {
		private final String text;
		private int pos;

		Expression(String text) {
			this.text = text;
		}

		private void skip() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		private boolean eat(String op) {
			skip();
			if (text.startsWith(op, pos)) {
				pos += op.length();
				return true;
			}
			return false;
		}

		private int or() {
			int value = and();
			while (eat("||")) {
				int right = and();
				// Both sides are always evaluated, and the result is always 0 or 1.
				value = value != 0 || right != 0 ? 1 : 0;
			}
			return value;
		}

		private int and() {
			int value = equality();
			while (eat("&&")) {
				int right = equality();
				value = value != 0 && right != 0 ? 1 : 0;
			}
			return value;
		}

		private int equality() {
			int value = relation();
			for (;;) {
				if (eat("==")) {
					// Chains are read left to right: 1==1==1 is (1==1)==1, which is 1.
					value = value == relation() ? 1 : 0;
				} else if (eat("!=")) {
					value = value != relation() ? 1 : 0;
				} else {
					return value;
				}
			}
		}

		private int relation() {
			int value = additive();
			for (;;) {
				// The two-character operators are tried first so "<=" is not read as "<" followed
				// by "=".
				if (eat("<=")) {
					value = value <= additive() ? 1 : 0;
				} else if (eat(">=")) {
					value = value >= additive() ? 1 : 0;
				} else if (eat("<")) {
					value = value < additive() ? 1 : 0;
				} else if (eat(">")) {
					value = value > additive() ? 1 : 0;
				} else {
					return value;
				}
			}
		}

		private int additive() {
			int value = term();
			for (;;) {
				if (eat("+")) {
					value += term();
				} else if (eat("-")) {
					value -= term();
				} else {
					return value;
				}
			}
		}

		private int term() {
			int value = unary();
			for (;;) {
				if (eat("*")) {
					value *= unary();
				} else if (eat("/")) {
					int right = unary();
					// Division or remainder by zero gives 0 instead of throwing.
					value = right == 0 ? 0 : value / right;
				} else if (eat("%")) {
					int right = unary();
					value = right == 0 ? 0 : value % right;
				} else {
					return value;
				}
			}
		}

		private int unary() {
			// Recursion allows stacking: "--3" is 3 and "!0" is 1.
			if (eat("-")) {
				return -unary();
			}
			if (eat("!")) {
				return unary() == 0 ? 1 : 0;
			}
			return primary();
		}

		/**
		 * A number (decimal or 0x), $name (named local flag), fN (local flag N) or parentheses.
		 */
		private int primary() {
			if (eat("(")) {
				int value = or();
				if (!eat(")")) {
					throw new IllegalArgumentException(text);
				}
				return value;
			}
			skip();
			int start = pos;
			// The name is the letters, digits and '_' after the '$', and the key looked up keeps
			// the '$': $score reads names["$score"].
			if (eat("$")) {
				while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
					pos++;
				}
				return avg.localdata.flags.getLocalFlagInt(text.substring(start, pos));
			}
			// 'f' takes decimal digits only: "f12" reads numbered flag 12.
			boolean flag = eat("f");
			boolean hex = !flag && (eat("0x") || eat("0X"));
			int digits = pos;
			while (pos < text.length() && Character.digit(text.charAt(pos), hex ? 16 : 10) >= 0) {
				pos++;
			}
			// A prefix with no digits after it, such as "0x" or "f", is a syntax error.
			if (pos == digits) {
				throw new IllegalArgumentException(text);
			}
			// Parsed as a long and then cast, so "0xffffffff" gives -1.
			long value = Long.parseLong(text.substring(digits, pos), hex ? 16 : 10);
			return flag ? avg.localdata.flags.getLocalFlag((int) value) : (int) value;
		}
	}
}
