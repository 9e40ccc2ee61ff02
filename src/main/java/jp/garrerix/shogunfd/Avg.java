/*
 * Builds every subsystem in onCreate and stacks the canvas view, the message windows and an
 * optional debug view in one FrameLayout. While the activity is resumed, a main-thread Handler
 * runs a frame every 16 ms. Each frame stores the uptime clock in currentTime and advances the
 * phase: 30 runs script lines, 33 waits for a message, and 45 and 46 return to 30. It then sends
 * input either to the clickable map (phase 31) or to key(), and ticks the messages and layers.
 * Other classes reach the activity through avg(context) and read or set its phase and mode.
 * onSaveInstanceState and restore carry the flags, script position, face, message text and layer
 * params across a recreation.
 */
package jp.garrerix.shogunfd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ゲーム本体のアクティビティ。16msごとのフレームでスクリプト、キー、メッセージ、レイヤーを進める
 */
public class Avg extends Activity {
	/**
	 * Created once in onCreate, in an order where each constructor can use what was built before
	 * it: TKey takes tScreenStatus, and TCanvasDelta and TScript read tScreenStatus and
	 * tStorageBeta in their constructors.
	 */
	TStorageBeta tStorageBeta;
	TKey tKey;
	TCanvasDelta tCanvasDelta;
	TLocalData localdata;
	TScreenStatus tScreenStatus;
	TScript tScript;
	TMessageGamma tMessageGamma;
	TGlobalData globaldata;
	TMediaPlayer tmediaplayer;
	TDebug tDebug;
	Typeface typeface;
	TScriptMessage tScriptMessage;
	TLog tlog;
	TLanguage tLanguage;
	TBillingItem tBillingItem;
	TDebugConfig tDebugConfig;
	TAuthentication authentication;
	TGeneralMap tGeneralMap;
	TClickableMap tClickableMap;
	TConnectStore tConnectStore;
	/**
	 * Uptime in ms taken at the start of each frame (and in restore), so script waits and layer
	 * animations in one frame all compare against the same time.
	 */
	long currentTime;
	/**
	 * Read only in onCreate; when true, a TDebug view is laid over the canvas and refreshed every
	 * frame.
	 */
	boolean debugFlag;

	/**
	 * Delay in ms between the end of one tick and the start of the next, so frames are at least
	 * this far apart.
	 */
	private static final int FrameTime = 16;
	/**
	 * 30 runs script lines, 31 gives input to the clickable map, 33 waits for the message to be
	 * read, 45 rebuilds after a language change, and 46 follows a clickable map choice.
	 */
	private int phase;
	private int mode = TCanvas.ModeOff;	// スキップ、オート
	private boolean userHide;	// ユーザーがウィンドウを隠している
	/**
	 * Bound to the main looper so tick runs on the UI thread, where the views it changes live.
	 */
	private final Handler frameHandler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			tick();
			// Reposting after each tick keeps the loop running until onPause removes the callback.
			frameHandler.postDelayed(this, FrameTime);
		}
	};

	/**
	 * The Avg behind a context.
	 */
	static Avg avg(Context context) {
		// Unwraps ContextWrapper layers until the activity is reached; a context that is neither
		// an Avg nor a wrapper fails the cast with ClassCastException.
		while (!(context instanceof Avg)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Avg) context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// システムバーを隠して全画面で動かす
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		TCanvas.adjustKindle();
		// Comes first because TKey and TCanvasDelta read its sizes when they are built.
		tScreenStatus = new TScreenStatus(this, true);
		tStorageBeta = new TStorageBeta(this);
		authentication = new TAuthentication(this);
		tDebugConfig = new TDebugConfig(this);
		tLanguage = new TLanguage(this);
		// Runs after tLanguage exists and before any message view, because TMessageCanvasView
		// copies avg.typeface into its Paint.
		loadFont(tLanguage.getSelectedLanguage());
		globaldata = new TGlobalData(this);
		localdata = new TLocalData();
		tScriptMessage = new TScriptMessage(this);
		tlog = new TLog();
		tmediaplayer = new TMediaPlayer(this);
		tBillingItem = new TBillingItem(this);
		tKey = new TKey(tScreenStatus);
		tCanvasDelta = new TCanvasDelta(this);
		tScript = new TScript(this);
		tMessageGamma = new TMessageGamma(this);
		tClickableMap = new TClickableMap(this);
		tGeneralMap = new TGeneralMap(this);

		// メッセージレイヤーが受けなかったタッチはキー入力になる
		FrameLayout layout = new FrameLayout(this);
		layout.addView(tCanvasDelta, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tMessageGamma.setParentView(layout);
		GestureDetector gestureDetector = new GestureDetector(this, tKey);
		// Both the gesture detector and tKey see every event; returning true keeps the later move
		// and up events of a gesture coming to this listener.
		layout.setOnTouchListener((view, event) -> {
			gestureDetector.onTouchEvent(event);
			tKey.onTouchEvent(event);
			return true;
		});
		if (debugFlag) {
			tDebug = new TDebug(this);
			layout.addView(tDebug);
		}
		setContentView(layout);

		// The lambda reads the tConnectStore field when a message is handled, not when the lambda
		// is built.
		tConnectStore = new TConnectStore(this, new Handler(Looper.getMainLooper(), msg -> tConnectStore.serviceMessage(msg)));
		tConnectStore.connect();

		// A fresh start opens the "title" script in phase 30; a recreated activity goes back to
		// where it was.
		if (savedInstanceState == null) {
			tScript.nextScript("title");
			setPhase(30);
		} else {
			restore(savedInstanceState);
		}
	}

	/**
	 * Keeps the flags, the script position, voice and face, the message windows and the layers.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TLocalData.Script script = localdata.script;
		// The flag maps are stored as Serializable, and restore casts them back to HashMap.
		outState.putSerializable("numbers", localdata.flags.numbers);
		outState.putSerializable("names", localdata.flags.names);
		outState.putString("fileName", script.fileName);
		outState.putInt("line", script.line);
		outState.putStringArrayList("callStack", script.callStack);
		outState.putString("voice", script.voice);
		outState.putString("face", script.getFaceFileName());
		outState.putInt("faceX", script.faceX);
		outState.putInt("faceY", script.faceY);
		// Only the first element of the message save data is kept; restore passes it back to
		// setSaveData.
		outState.putString("message", tMessageGamma.getSaveData().first);
		Bundle layers = new Bundle();
		// Each layer is stored as its param string under its id; restore rebuilds it with
		// setParam.
		for (Map.Entry<String, TImageDelta> entry : tCanvasDelta.layerMap.entrySet()) {
			layers.putString(entry.getKey(), entry.getValue().getParam());
		}
		outState.putBundle("layers", layers);
	}

	@SuppressWarnings("unchecked")
	private void restore(Bundle state) {
		// レイヤーのアニメーションは今の時刻から再開する
		currentTime = SystemClock.uptimeMillis();
		TLocalData.Script script = localdata.script;
		localdata.flags.numbers = (HashMap<Integer, Integer>) state.getSerializable("numbers");
		localdata.flags.names = (HashMap<String, String>) state.getSerializable("names");
		// Loads the file and sets the line before the call stack is put back, so a later @return
		// finds its targets.
		tScript.restore(state.getString("fileName"), state.getInt("line"));
		script.callStack = state.getStringArrayList("callStack");
		script.setVoice(state.getString("voice"));
		Bundle layers = state.getBundle("layers");
		for (String id : layers.keySet()) {
			TImageDelta layer = new TImageDelta(this, id);
			layer.setParam(layers.getString(id));
			tCanvasDelta.layerMap.put(id, layer);
			// 後から作るレイヤーは戻したレイヤーより前に出る
			tCanvasDelta.order = Math.max(tCanvasDelta.order, layer.getOrder());
		}
		tMessageGamma.setFace(state.getString("face"), state.getInt("faceX"), state.getInt("faceY"));
		tMessageGamma.setSaveData(state.getString("message"));
		// Goes back to waiting in phase 33 when tScript.mesWait is set at this point, and
		// otherwise runs the script.
		setPhase(tScript.mesWait ? 33 : 30);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the frame loop at once; onPause removes it, so no tick runs while the activity is
		// in the background.
		frameHandler.post(frame);
	}

	@Override
	protected void onPause() {
		frameHandler.removeCallbacks(frame);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Ends the store connection opened in onCreate.
		tConnectStore.disconnect();
		super.onDestroy();
	}

	/**
	 * One frame: the phase's work, keys, the message layer, the layers, the debug view.
	 */
	private void tick() {
		currentTime = SystemClock.uptimeMillis();
		switch (phase) {
		case 30:	// スクリプト実行
			tScript.tick();
			break;
		case 33:	// メッセージの読了待ち
			// Leaves the wait when mesWait was cleared elsewhere (for example by
			// setInitScriptTick) or when the current message reports TMessageWindow.None.
			if (!tScript.mesWait || tMessageGamma.getTickStatus() == TMessageWindow.None) {
				tScript.mesWait = false;
				setPhase(30);
			}
			break;
		case 45:	// 言語変更：ウィンドウを作り直し、レイヤーと顔を消す
			tMessageGamma.initialize();
			// Iterates over a copy of the keys because deleteLayer removes entries from layerMap;
			// iterating the map itself would throw ConcurrentModificationException.
			for (String id : new ArrayList<>(tCanvasDelta.layerMap.keySet())) {
				tCanvasDelta.deleteLayer(id);
			}
			tMessageGamma.clearFace();
			setPhase(30);
			break;
		case 46:	// クリッカブルマップの選択後
			setPhase(30);
			break;
		}
		// In phase 31 the clickable map reads tKey and key() does not run, so the map sees the key
		// state first.
		if (phase == 31) {
			tClickableMap.tick(tKey);
		} else {
			key();
		}
		// Messages and layers tick in every phase, so animations keep running during script waits.
		tMessageGamma.tick();
		tCanvasDelta.tick(currentTime);
		if (tDebug != null) {
			tDebug.refresh();
		}
	}

	/**
	 * A key counts once it is released: tap or enter, flick right (skip), left (auto), down (hide).
	 */
	private void key() {
		int keycode = tKey.getKeyCode();
		int status = tKey.getStatus();
		// Does nothing until a key code is set and the touch status is idle or between S_SingleTap
		// and S_Fling.
		if (keycode == -1 || !(status == TKey.S_None || (status >= TKey.S_SingleTap && status <= TKey.S_Fling))) {
			return;
		}
		// Clears both the status and the code so one press acts only once.
		tKey.clear();
		tKey.clearKeyCode();
		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Enter has one effect at a time: it first stops skip or auto, then shows a hidden
			// window, and otherwise in phase 33 finishes drawing a busy message or ends its wait.
			if (mode != TCanvas.ModeOff) {
				mode = TCanvas.ModeOff;
			} else if (userHide) {
				userHide = false;
				tMessageGamma.setUserHide(false);
			} else if (phase == 33) {
				if (tMessageGamma.getTickStatus() == TMessageWindow.Busy) {
					tMessageGamma.flash(false);
				} else {
					tMessageGamma.clearWait();
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mode = TCanvas.ModeSkip;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			mode = TCanvas.ModeAuto;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			userHide = true;
			tMessageGamma.setUserHide(true);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			tKey.setKeyCode(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	void setPhase(int phase) {
		this.phase = phase;
	}

	int getPhase() {
		return phase;
	}

	boolean isSkip() {
		return mode == TCanvas.ModeSkip;
	}

	boolean isAuto() {
		return mode == TCanvas.ModeAuto;
	}

	void loadFont(int language) {
		typeface = Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle());
	}

	/**
	 * Ends any script wait and runs the script again.
	 */
	void setInitScriptTick() {
		// Clears both kinds of script wait before returning to phase 30, so the next tick runs
		// lines at once.
		tScript.mesWait = false;
		tScript.flashDelay();
		setPhase(30);
	}
}
