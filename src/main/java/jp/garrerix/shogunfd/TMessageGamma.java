/*
 * Manages a layer of numbered message windows, and a separate face-image layer beneath it, routing
 * script commands to the window chosen by id and driving text display each frame. Windows live in
 * a SparseArray keyed by id. Most commands first make the given id current and then act on that
 * window, so currentWindowId is state shared across calls; negative ids keep the current window.
 * tick advances every window and handles skip and auto modes, while flash forces a window's text
 * out at once. setParentView creates the face layer, so it must run before face, hide or render
 * calls. Save data round-trips through JSON keyed by window id.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//////////////////////////////////////////////////
	// TMessageGamma
	//////////////////////////////////////////////////
	class TMessageGamma extends TMessageLayout
	{

		/**
		 * SparseArray keeps its keys sorted, so the index loops below visit windows in ascending
		 * id order.
		 */
		private final SparseArray<TMessageWindow> windowList = new SparseArray<TMessageWindow>();
		/**
		 * Id the per-window commands act on. initialize makes it 0; createWindow,
		 * setCurrentWindowId, setCurrentWindowIdToFirstShown and setSaveData change it.
		 */
		private int currentWindowId;

		private FrameLayout faceView;			// 顔画像用の前面に置くFrameLayout
		private TMessageConfig tMessageConfig;

		TMessageGamma(Avg avg)
		{
			super(avg);
			// Config must be loaded before initialize, because creating window 0 reads its config.
			loadConfig();
			initialize();
		}

		void loadConfig()
		{
			tMessageConfig = new TMessageConfig(avg);
		}

		void setParentView(FrameLayout parent)
		{
			faceView = new FrameLayout(avg);
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
					getScaled(avg.tScreenStatus.canvasWidth),
					getScaled(avg.tScreenStatus.canvasHeight),
					Gravity.NO_GRAVITY);
			flp.leftMargin = avg.tScreenStatus.left;
			flp.topMargin = avg.tScreenStatus.top;
			// The face layer is added before this layer, so the message windows draw over it. It
			// is sized to the scaled canvas and offset by the screen's left and top margins.
			parent.addView(faceView, flp);
			parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
		}

		/**
		 * Set when the object is made, so the first tick's elapsed time counts from construction.
		 */
		private long lastTime = System.currentTimeMillis();		// ミリ秒単位
		/**
		 * Milliseconds that auto mode has waited so far; it restarts from 0 whenever no window is
		 * still holding.
		 */
		private long autoTime = 0;
		void tick() {
			long curTime = System.currentTimeMillis();
			int timePass = (int)(curTime - lastTime);
			lastTime = curTime;

			int messageSpeed = avg.globaldata.environment.getMessageSpeed();

			boolean isAutoNext = true;
			for(int i = 0; i < windowList.size(); i++)
			{
				TMessageWindow w = windowList.valueAt(i);
				// In skip mode, a window holding text is run to its end at once, its wait is
				// cleared and the pending voice and script wait are dropped. Windows with status
				// None are untouched, and no window gets a timed tick.
				if(avg.isSkip())
				{
					if(w.getTickStatus() != TMessageWindow.None)	// 今表示テキストのあるウィンドウのみボイスやスクリプトの処理を行う
					{
						flash(w, true, false);
						w.clearWait();
						avg.localdata.script.setVoice(null);
						avg.tScript.mesWait = false;
					}
				}
				else
				{
					// Normal mode advances text by the real elapsed time at the configured message
					// speed.
					w.tick(timePass, messageSpeed, false);
				}
				// Auto mode clears click waits at once, but a wait after finished text is held for
				// a time threshold.
				if (avg.isAuto())
				{
					int tickStatus = w.getTickStatus();
					if (tickStatus == TMessageWindow.Wait)  // クリック待ち
					{
						w.clearWait();
					}
					else if (tickStatus == TMessageWindow.WaitAfterFinish)  // ウェイト待ち
					{
						// 音声再生中の場合は自動メッセージ送りしない
						if (!avg.tmediaplayer.isPlayingVoice() || avg.tDebug != null)
						{
							// Auto advance fires once the accumulated wait plus this frame reaches
							// autoSpeed × 30 ms. For example, autoSpeed 50 gives 1500 ms, so with
							// 16 ms frames the wait clears on the first frame where the total
							// reaches 1500.
							if (autoTime + timePass >= avg.globaldata.environment.getAutoSpeed() * 30)	// *30はconfigで変えられるようにするか30のままにするか
							{
								w.clearWait();
								avg.localdata.script.setVoice(null);
								avg.tScript.flashDelay();
							}
							else
							{
								// A window still short of the threshold keeps the timer growing on
								// the next tick.
								isAutoNext = false;
							}
						}
					}
				}
			}
			// autoTime grows only while some window is short of the threshold. Otherwise it
			// restarts from 0, and that includes frames where voice playback holds auto advance
			// back.
			if (isAutoNext)	// 全部のメッセージが終わったら
				autoTime = 0;
			else
				autoTime += timePass;

			// In skip mode the script delay is flushed once per tick, after all windows are
			// processed.
			if(avg.isSkip()) avg.tScript.flashDelay();
		}

		int flash(boolean mode)
		{
			return flash(mode, false);
		}

		int flash(boolean mode, boolean allTextShow)
		{
			TMessageWindow w = windowList.get(currentWindowId);
			// With no window for the current id, the status is None.
			if(w == null) return TMessageWindow.None;
			return flash(w, mode, allTextShow);
		}

		private int flash(TMessageWindow w, boolean mode, boolean allTextShow)
		{
			// Ticks with zero elapsed time until the window is no longer Busy. With mode true, a
			// click wait is cleared and the loop continues, so the result is never Busy and, with
			// mode true, never Wait. For example, with mode true: Busy, Busy, Wait (cleared), then
			// WaitAfterFinish is returned.
			while(true)
			{
				w.tick(0, 0, allTextShow);
				int status = w.getTickStatus();
				if((status == TMessageWindow.Wait)&&mode) w.clearWait();
				if((status != TMessageWindow.Busy)&&(!((status == TMessageWindow.Wait)&&mode))) return status;
			}
		}

		int getTickStatus()
		{
			TMessageWindow w = windowList.get(currentWindowId);
			if(w == null) return TMessageWindow.None;
			return w.getTickStatus();
		}

		void initialize()
		{
			// Removes all child views and releases every window before clearing the map. It then
			// recreates window 0 and makes it current, so at least window 0 exists afterwards.
			removeAllViews();
			for(int i = 0, size = windowList.size(); i < size; i++)
				windowList.valueAt(i).remove();
			windowList.clear();

			createWindow(0);
		}

		TMessageWindow createWindow(int windowId)
		{
			return createWindow(windowId, true);
		}

		TMessageWindow createWindow(int windowId, boolean isChangeCurrentId)
		{
			// A negative id means the current window, clamped to 0; for example, -1 with current
			// id 3 reuses window 3.
			if(windowId < 0)
			{
				windowId = currentWindowId;
				if(windowId < 0) windowId = 0;
			}

			// An existing window is reused. Only a new id builds a window from its config and adds
			// it as a child.
			TMessageWindow w = windowList.get(windowId);
			if(w == null)
			{
				w = new TMessageWindow(avg, windowId, tMessageConfig.getConfig(windowId));
				windowList.put(windowId, w);
				addView(w);
			}
			// Brought to front on every call, so the most recently requested window draws above
			// the others.
			w.bringToFront();

			if(isChangeCurrentId)
				currentWindowId = windowId;

			return w;
		}

		boolean showWindow(int windowId, int speed)
		{
			// Returns false when no window has that id; a negative id acts on the current window.
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			return w != null ? w.show(speed) : false;
		}

		boolean hideWindow(int windowId, int speed)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			return w != null ? w.hide(speed) : false;
		}

		void hideWindowAll(int speed)
		{
			// Only windows currently shown are asked to hide.
			for(int i = 0; i < windowList.size(); i++)
			{
				TMessageWindow w = windowList.valueAt(i);
				if(w.isShow()) w.hide(speed);
			}
		}

		void setCurrentWindowIdToFirstShown()
		{
			// Picks the lowest shown id, since iteration follows key order. If no window is shown,
			// currentWindowId is left unchanged.
			for(int i = 0; i < windowList.size(); i++)
			{
				TMessageWindow w = windowList.valueAt(i);
				if(w.isShow())
				{
					currentWindowId = windowList.keyAt(i);
					break;
				}
			}
		}

		void setXY(int x, int y)
		{
			// Assumes this layer already has FrameLayout params from setParentView. Gravity is
			// cleared so that the margins position it.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)getLayoutParams();
			flp.leftMargin = x;
			flp.topMargin = y;
			flp.gravity = Gravity.NO_GRAVITY;
			setLayoutParams(flp);

			for(int i = 0; i < windowList.size(); i++)
			{
				TMessageWindow w = windowList.valueAt(i);
				if (w.isShow())
				{
					// Each shown window is repositioned from local flags named after its id; for
					// example, window 2 reads $mes2x and $mes2y. Hidden windows keep their place.
					int windowId = windowList.keyAt(i);
					w.setXY(
						avg.localdata.flags.getLocalFlagInt("$mes" + windowId + "x"),
						avg.localdata.flags.getLocalFlagInt("$mes" + windowId + "y"));
				}
			}
		}

		boolean isCurrentWindow(TMessageWindow w)
		{
			// Compares by identity, so a null argument counts as current when the current id has
			// no window.
			return w == windowList.get(currentWindowId);
		}

		void setText(int windowId, List<String> text, String filename, boolean append, int waitId)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				// Clears waits on every window, not just the target, before the new text goes in.
				clearWait();
				w.setText(text, filename, append, waitId);
			}
		}

		void clearText(int windowId)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				clearWait();
				w.clear();
			}
		}

		void clearWait()
		{
			for(int i = 0; i < windowList.size(); i++)
				windowList.valueAt(i).clearWait();
		}

		void setTextSize(int windowId, int size)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.setTextSize(size);
			}
		}

		void setRubyTextSize(int windowId, int size)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.setRubyTextSize(size);
			}
		}

		void locate(int windowId, int x, int y)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.locate(x, y);
			}
		}

		void locatex(int windowId, int x)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.locatex(x);
			}
		}

		void locatey(int windowId, int y)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.locatey(y);
			}
		}

		void cr(int windowId)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.cr();
			}
		}

		void setWait(int windowId, int wait)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.setWait(wait);
			}
		}

		void showWait(int windowId, int wait)
		{
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			if(w != null)
			{
				w.showWait(wait);
			}
		}

		void setVoice(int windowId, String voice)
		{
			// A null voice is ignored entirely, and the current id is not changed.
			if(voice != null)
			{
				setCurrentWindowId(windowId);
				TMessageWindow w = windowList.get(currentWindowId);
				if(w != null)
				{
					w.setVoice(voice);
				}
			}
		}

		TMessageFormat getTMF(int windowId) {
			setCurrentWindowId(windowId);
			TMessageWindow w = windowList.get(currentWindowId);
			return w.message;
		}

//////////////////////////////////////////////////
// 顔画像
//////////////////////////////////////////////////

		private ImageView faceImageView = null;

		void setFace(String file_name, int x, int y)
		{
			// A name equal to the one recorded in script state does nothing; null removes the
			// face.
			if(file_name == null) clearFace();
			else if(!file_name.equals(avg.localdata.script.getFaceFileName()))
			{
				clearFace();
				avg.localdata.script.setFaceFileName(file_name);
				avg.localdata.script.setFaceX(x);
				avg.localdata.script.setFaceY(y);
				// Loads from the face image group. If loading fails, a short toast names the file
				// and no view is added.
				Bitmap bitmap = avg.tStorageBeta.loadImage("face", file_name);
				if (bitmap == null) {
					Toast.makeText(avg, "file not found: " + file_name, Toast.LENGTH_SHORT).show();
					return;
				}
				faceImageView = new ImageView(avg);
				faceImageView.setImageBitmap(bitmap);
				// Image size and position are in canvas units and are scaled by the screen
				// magnification.
				FrameLayout.LayoutParams faceFlp = new FrameLayout.LayoutParams(getScaled(bitmap.getWidth()), getScaled(bitmap.getHeight()));
				faceFlp.leftMargin = getScaled(x);
				faceFlp.topMargin = getScaled(y);
				faceFlp.gravity = Gravity.NO_GRAVITY;
				// The face layer's params are rebuilt with the same values as in setParentView
				// before the image is added.
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(getScaled(avg.tScreenStatus.canvasWidth), getScaled(avg.tScreenStatus.canvasHeight), Gravity.NO_GRAVITY);
				flp.leftMargin = avg.tScreenStatus.left;
				flp.topMargin = avg.tScreenStatus.top;
				if (faceView != null) {
					faceView.setLayoutParams(flp);
					faceView.addView(faceImageView, faceFlp);
					faceView.invalidate();
				}
			}
		}

		void clearFace()
		{
			// Script state forgets the face even when no view is shown, so the next setFace loads
			// its file whatever the name.
			avg.localdata.script.setFaceFileName(null);
			if(faceImageView != null)
			{
				if (faceView != null)
				{
					faceView.removeView(faceImageView);
				}
				faceImageView.setImageBitmap(null);
				faceImageView = null;
				if (faceView != null)
				{
					faceView.invalidate();
				}
			}
		}

		void setUserHide(boolean mode)
		{
			int visibility = mode ? View.INVISIBLE : View.VISIBLE;
			// Needs setParentView to have created faceView first. Mode true hides the face layer
			// and the message layer together.
			faceView.setVisibility(visibility);
			setVisibility(visibility);
		}

		boolean isShow()
		{
			// True if any window is shown; false when there are no windows.
			for(int i = 0; i < windowList.size(); i++)
			{
				if(windowList.valueAt(i).isShow()) return true;
			}
			return false;
		}

		boolean isHideCurrent()
		{
			TMessageWindow w = windowList.get(currentWindowId);
			// False when the current id has no window.
			return w != null ? w.isHide() : false;
		}

//////////////////////////////////////////////////
// セーブ/ロード
//////////////////////////////////////////////////

		Pair<String, String> getSaveData()
		{
			// Builds {"currentWindowId": n, "window": {"<id>": windowData, ...}}, with each
			// window's data supplied by the window itself.
			JSONObject root = new JSONObject();

			// スロットセーブのデバッグ用データ
			JSONObject debugData = new JSONObject();
			try {
				root.put("currentWindowId", currentWindowId);
				JSONObject windowData = new JSONObject();
				for (int i = 0; i < windowList.size(); ++i)
				{
					TMessageWindow tMessageWindow = windowList.valueAt(i);
					int id = windowList.keyAt(i);
					// メッセージ情報
					JSONObject obj = tMessageWindow.getSaveData();
					windowData.put(String.valueOf(id), obj);
					// Only the current window fills the debug data, and its save object must hold
					// a "message" array.
					if (id == currentWindowId)
					{
						debugData.put("plainText", tMessageWindow.message.getPlainText());
						debugData.put("language", avg.tLanguage.getSelectedLanguage());
						debugData.put("windowId", id);
						debugData.put("message", obj.getJSONArray("message"));
					}
				}
				root.put("window", windowData);
			}
			catch(JSONException e) {
			}
			// On a JSONException, both strings hold whatever had been put before the failure.
			return new Pair<String, String>(root.toString(), debugData.toString());
		}

		void setSaveData(String s)
		{
			// Starts from a fresh layer holding only window 0, so windows absent from the data do
			// not survive.
			initialize();

			try {
				JSONObject root = new JSONObject(s);
				JSONObject windowData = root.getJSONObject("window");
				Iterator<String> iterator = windowData.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONObject obj = windowData.getJSONObject(key);
					// createWindow also changes currentWindowId, which is why the saved value is
					// restored after the loop.
					TMessageWindow tMessageWindow = createWindow(Integer.parseInt(key));
					tMessageWindow.setSaveData(obj);
				}
				currentWindowId = root.getInt("currentWindowId");
			} catch (JSONException e) {
			}
			// Shows all text of the restored current window at once and clears its click waits;
			// this also runs if parsing stopped early.
			flash(true, true);
		}

		TMessageConfig.Config getConfig(int windowId)
		{
			return tMessageConfig.getConfig(windowId);
		}

		/**
		 * メッセージレイヤーをcanvasに描画する
		 * @param canvas 描画先のcanvas
		 */
		public void renderMessageView(Canvas canvas)
		{
			// Nothing is drawn, the face included, when no window is shown.
			if (!isShow())
			{
				return;
			}
			// The face goes first, so that the windows cover it as they do on screen.
			faceView.setDrawingCacheEnabled(false);
			// Turning the cache off and then on drops the old bitmap, so getDrawingCache builds a
			// fresh image of the current face.
			faceView.setDrawingCacheEnabled(true);
			Bitmap faceCache = faceView.getDrawingCache();
			if (faceCache != null)
			{
				// The face layer already sits at the screen offset, so a surface-sized region from
				// its origin is stretched over the whole canvas.
				Rect src = new Rect(0, 0, avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight);
				Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(faceCache, src, dst, null);
				faceCache.recycle();
			}

			setDrawingCacheEnabled(false);
			setDrawingCacheEnabled(true);
			Bitmap messageCache = getDrawingCache();
			if (messageCache != null)
			{
				// This layer spans the parent, so its region starts at the screen's left and top
				// offsets.
				Rect src = new Rect(
					avg.tScreenStatus.left, avg.tScreenStatus.top,
					avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
					avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
				Rect dst = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(messageCache, src, dst, null);
				messageCache.recycle();
			}
		}

		int getCurrentWindowId()
		{
			return currentWindowId;
		}

		void setCurrentWindowId(int id)
		{
			// Negative ids are ignored; this is how -1 keeps the current window in the commands
			// above.
			if (id >= 0)
				currentWindowId = id;
		}

	}
