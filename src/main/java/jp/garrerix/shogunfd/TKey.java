/*
 * Turns gesture callbacks and raw touch events into one polled state: a status code, a key code,
 * and canvas-space down, current and up points. GestureDetector callbacks update the status as a
 * gesture goes on. onTouchEvent must also receive the raw events, because it ends long presses and
 * catches finger-up events that the detector callbacks do not turn into a tap. onFling turns a
 * swipe along its main axis into a DPAD key and a tiny movement into a center press. Swipes that
 * start in an edge safe area are not turned into direction keys. Safe-area sizes are computed
 * once, in the constructor. Callers read the state through the getters and reset it with clear and
 * clearKeyCode.
 */
package jp.garrerix.shogunfd;

import android.os.Build;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

// キー入力処理
// S_Downはボタンを押した時
// S_SingleTapは押してすぐ離した時
// S_DoubleTapはダブルタップした時
// S_LongTapは長押しして離した時
// S_ShowPressは押したまま少し経った時
// S_LongPressは押し続けている間
// S_LongMoveは押し続けてからボタン移動
// S_Flingはフリックした時
// S_Move はボタンを移動した時

public class TKey extends GestureDetector.SimpleOnGestureListener {
    private TScreenStatus tScreenStatus;
    private TPoint downPoint;
    private TPoint currentPoint;
    private TPoint upPoint;
    private int status;
    private boolean longPress;
    private int maxcount;
    private int safeAreaSize;
    private int statusBarSize;
    private int naviBarSize;
    private int keycode;    // KeyEvent

    // press status
    public static final int S_None = 0;
    public static final int S_Down = 1;
    public static final int S_ShowPress = 2;
    public static final int S_LongPress = 3;
    public static final int S_SingleTap = 4;
    public static final int S_DoubleTap = 5;
    public static final int S_LongTap = 6;
    public static final int S_Fling = 7;
    public static final int S_Move = 8;
    public static final int S_LongMove = 9;

    /**
     * Removes the letterbox offset, then undoes the scaling. For example, x 500, left 40 and
     * magnification 2.0 give (500-40)/2 = 230.
     */
    private TPoint screenToCanvasPoint(float x, float y) {
        // 端末座標をキャンバス座標に直す
        if (TCanvas.isKindle()){
            // kindleだけバーの高さを引く
            return new TPoint((int) ((x - tScreenStatus.left) / tScreenStatus.magnification), (int) ((y - tScreenStatus.top - tScreenStatus.barSize) / tScreenStatus.magnification));
        } else {
            return new TPoint((int) ((x - tScreenStatus.left) / tScreenStatus.magnification),(int) ((y - tScreenStatus.top) / tScreenStatus.magnification));
        }
    }

    public TKey(TScreenStatus tScreenStatus) {
        this.tScreenStatus = tScreenStatus;
        maxcount = 0;
        initialize();
    }

    public void onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        // Keeps the highest pointer count seen since the last clear, so a multi-touch gesture can
        // be detected after it ends.
        if (maxcount < count) {
            maxcount = count;
        }
        // After onLongPress, an UP becomes a long tap with ENTER. A MOVE becomes LongMove while
        // the press is still held, and Move otherwise.
        if (longPress == true) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                upPoint = screenToCanvasPoint(event.getX(), event.getY());
                status = S_LongTap;
                keycode = KeyEvent.KEYCODE_ENTER;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                currentPoint = screenToCanvasPoint(event.getX(), event.getY());
                if (status == S_LongPress || status == S_LongMove) {
                    status = S_LongMove;
                } else {
                    status = S_Move;
                }
            }
        } else {
            // Any UP that does not end a fling is reported as a single tap, even after a scroll
            // that left the status at S_Move.
            if (event.getAction() == MotionEvent.ACTION_UP && status != S_Fling) {
                upPoint = screenToCanvasPoint(event.getX(), event.getY());
                status = S_SingleTap;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
            }
        }
    }

    // SimpleOnGestureListener
    public boolean onDown(MotionEvent e) {
        // Each new touch resets the gesture: the old up point and the long-press flag are cleared.
        downPoint = screenToCanvasPoint(e.getX(), e.getY());
        currentPoint = screenToCanvasPoint(e.getX(), e.getY());
        upPoint = null;
        longPress = false;
        status = S_Down;
        return super.onDown(e);
    }

    public void onShowPress(MotionEvent e) {
        status = S_ShowPress;
        super.onShowPress(e);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // 押した後にUPする
        upPoint = screenToCanvasPoint(e.getX(), e.getY());
        // The status is promoted only from ShowPress and otherwise stays S_Down. The key code is
        // set in both cases.
        if (status == S_ShowPress) {
            status = S_SingleTap;
        }
        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        return super.onSingleTapUp(e);
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        // ダブルタップなどの判定があるのでSingleTapUpを受け取り後の処理になる
        return super.onSingleTapConfirmed(e);
    }

    public void onLongPress(MotionEvent e) {
        // onTouchEventとセットで使う
        upPoint = screenToCanvasPoint(e.getX(), e.getY());
        longPress = true;
        status = S_LongPress;
        super.onLongPress(e);
    }

    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        // ダブルタップはこっちで判定
        // Only the UP of the second tap ends a double tap. Its DOWN and MOVE events leave the
        // status alone.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            upPoint = screenToCanvasPoint(e.getX(), e.getY());
            status = S_DoubleTap;
            keycode = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        return super.onDoubleTapEvent(e);
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // 移動中
        currentPoint = screenToCanvasPoint(e2.getX(), e2.getY());
        status = S_Move;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // フリック、ドラッグ終了時に検出する
        status = S_Fling;
        float startx = e1.getX();
        float starty = e1.getY();
        float endx = e2.getX();
        float endy = e2.getY();
        // These are the absolute distances on each axis. The larger one decides whether the swipe
        // counts as horizontal or vertical.
        float startxywidth = endx >= startx ? endx - startx : startx - endx;
        float startxyheight = endy >= starty ? endy - starty : starty - endy;
        float startxymax = startxywidth > startxyheight ? startxywidth : startxyheight;

        // 移動距離が48dp以上ならフリックと判定、20dp未満ならタップ扱い
        if (isSafeArea((int)startx, (int) starty) == true) {
            if (startxymax < (tScreenStatus.density * 20.0f)) {
                status = S_Down;
                keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
            }
        } else {
            if (startxywidth > startxyheight) {
                // 横スクロール判定
                if (startxywidth >= (tScreenStatus.density * 48.0f) && startxyheight < (tScreenStatus.density * 48.0f)) {
                    if (velocityX < 0f) {
                        keycode = (KeyEvent.KEYCODE_DPAD_LEFT);
                    } else {
                        keycode = (KeyEvent.KEYCODE_DPAD_RIGHT);
                    }
                } else {
                    if (startxymax < (tScreenStatus.density * 20.0f)) {
                        status = S_Down;
                        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                        upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
                    }
                }
            } else {
                // 縦スクロール判定
                if (startxyheight >= (tScreenStatus.density * 48.0f) && startxywidth < (tScreenStatus.density * 48.0f)) {
                    if (velocityY < 0f) {
                        keycode = (KeyEvent.KEYCODE_DPAD_UP);
                    } else {
                        keycode = (KeyEvent.KEYCODE_DPAD_DOWN);
                    }
                } else {
                    if (startxymax < (tScreenStatus.density * 20.0f)) {
                        status = S_Down;
                        keycode = KeyEvent.KEYCODE_DPAD_CENTER;
                        upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
                    }
                }
            }
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

	/**
	 * Reports an edge hit only while the navigation bar is hidden. The left edge, the right edge
	 * and the status-bar strip count, and the bottom edge counts on tablets only.
	 */
	public boolean isSafeArea(int x, int y){
		if (tScreenStatus.navigationBarHide) {
			if (x <= safeAreaSize){
				return true;
			}else if(x >= tScreenStatus.screenWidth - safeAreaSize){
				return true;
			}else if(y <= statusBarSize){
				return true;
			}else if(TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)){
				// タブレットは下端もセーフエリア
				if (y >= tScreenStatus.screenHeight - safeAreaSize){
					return true;
				}
			}
		}
		return false;
	}

    private void initialize() {
        // セーフエリアは端末の画面座標のままで比較する
        safeAreaSize = 0;
        statusBarSize = 0;
        naviBarSize = 0;

        // マルチウィンドウの場合はセーフエリアなし
        if (tScreenStatus.multiWindow) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Converts a dp constant to pixels, rounding to the nearest pixel by adding 0.5 before
            // truncating.
            statusBarSize = (int)(tScreenStatus.density * TCanvas.UI_SIZE_STATUSBAR + 0.5f);
            naviBarSize = (int)(tScreenStatus.density * TCanvas.UI_SIZE_NAVIGATIONBAR + 0.5f);
        } else if (TCanvas.isTablet(tScreenStatus.smallestScreenWidthDp)) {
            statusBarSize = (int)(tScreenStatus.density * TCanvas.UI_SIZE_LEGACY_TABLET_STATUSBAR + 0.5f);
            naviBarSize = (int)(tScreenStatus.density * TCanvas.UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR + 0.5f);
        } else {
            statusBarSize = (int)(tScreenStatus.density * TCanvas.UI_SIZE_LEGACY_HANDHELD_STATUSBAR + 0.5f);
            naviBarSize = (int)(tScreenStatus.density * TCanvas.UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR + 0.5f);
        }
        // One margin, the larger of the two bar sizes, is used for every edge.
        safeAreaSize = statusBarSize >= naviBarSize ? statusBarSize : naviBarSize;
    }

    /**
     * Leaves the key code and the long-press flag as they are; clearKeyCode resets the key code
     * separately.
     */
    public void clear() {
        status = S_None;
        downPoint = null;
        currentPoint = null;
        upPoint = null;
        maxcount = 0;
    }

    public void clearKeyCode() {
        // -1 means that no key is pending.
        keycode = -1;
    }

    public TPoint getCurrentPoint() {
        return currentPoint;
    }

    public TPoint getDownPoint() {
        return downPoint;
    }

    public int getKeyCode() {
        return keycode;
    }

    public int getMaxCount() {
        return maxcount;
    }

    public int getStatus() {
        return status;
    }

    public TPoint getUpPoint() {
        return upPoint;
    }

    public void setKeyCode(int keycode) {
        this.keycode = keycode;
    }
}
