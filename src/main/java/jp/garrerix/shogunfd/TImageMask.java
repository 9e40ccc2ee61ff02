/*
 * Draws a drawable into an offscreen bitmap the size of the canvas, cuts it with a mask image, and
 * then composites the result onto the target canvas. setMask allocates the work bitmap and flags a
 * rebuild. draw loads the mask on first use, redraws the work bitmap only while renewFlag is set,
 * and draws the work bitmap on every call. clear and recycle release both bitmaps, and a later
 * setMask is needed before draw can run again.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;

/**
 * 画像マスク処理
 */
class TImageMask {
    private Avg avg;
    private String maskname = null;
    private boolean renewFlag = false;
    private int maskx;  // 画面中央からのマスクのずれ
    private int masky;  // 画面中央からのマスクのずれ
    Bitmap workBitmap;
    Canvas workCanvas;
    BitmapDrawable workDrawable;
    BitmapDrawable maskDrawable = null;

    TImageMask(Avg avg) {
        this.avg = avg;
    }

    void setMask(String maskname, int x, int y) {
        this.maskname = maskname;
        setXY(x, y);
        recycle();
        try {
            workBitmap = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // ARGB_8888で失敗したらARGB_4444で挑戦
            workBitmap = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_4444);
        }
        // Starts fully transparent, so pixels outside the drawn image stay transparent after
        // masking.
        workBitmap.eraseColor(0x00000000);
        workCanvas = new Canvas(workBitmap);
        workDrawable = new BitmapDrawable(avg.getResources(), workBitmap);
        renew();
    }

    void clear() {
        maskname = null;
        renewFlag = false;
        recycle();
    }

    void recycle() {
        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
            workCanvas = null;
            workDrawable = null;
        }
        if (maskDrawable != null) {
            if (maskDrawable.getBitmap() != null) {
                maskDrawable.getBitmap().recycle();
            }
            maskDrawable = null;
        }
    }

    /**
     * Gives "name,x,y", such as "mask,10,-5", or null when no mask is set.
     */
    String getSaveParam() {
        return maskname == null ? null : maskname +","+maskx +","+ masky;
    }

    void draw(Canvas canvas, BitmapDrawable drawable, TImageDelta.TCurrent current, PorterDuff.Mode mode) {

        // maskDrawable is null after setMask or recycle, so the mask is reloaded from storage on
        // the next draw. With DST_IN, the work bitmap keeps its pixels only where the mask is
        // opaque, scaled by the mask's alpha.
        if (maskDrawable == null) {
            Bitmap mask = avg.tStorageBeta.loadImage(maskname);
            maskDrawable = new BitmapDrawable(avg.getResources(), mask);
            maskDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            renew();
        }
        if (renewFlag) {
            workBitmap.eraseColor(0x00000000);
            // Saving the count lets restoreToCount undo the rotation, so the mask below is drawn
            // unrotated.
            int state = workCanvas.getSaveCount();
            workCanvas.save();
            // Xferモードを元に戻す
            drawable.getPaint().setXfermode(null);

            drawable.setBounds(current.left, current.top, current.right, current.bottom);
            drawable.setAntiAlias(false);
            drawable.setAlpha(255);
            workCanvas.rotate(current.rotate, current.rx, current.ry);
            drawable.draw(workCanvas);
            workCanvas.restoreToCount(state);

            int width = maskDrawable.getBitmap().getWidth();
            int height = maskDrawable.getBitmap().getHeight();
            // Centres the mask and then shifts it. With a 1280x720 work bitmap, an 800x600 mask
            // and maskx 10, left is (1280-800)/2+10 = 250.
            int left = (workBitmap.getWidth() - width) / 2 + maskx;
            int top = (workBitmap.getHeight() - height) / 2 + masky;
            maskDrawable.setBounds(left, top, left+width, top+height);
            maskDrawable.setAntiAlias(false);
            maskDrawable.setAlpha(255);
            maskDrawable.draw(workCanvas);

            // ここでXferモードを設定しておく。
            workDrawable.getPaint().setXfermode(new PorterDuffXfermode(mode));
            renewFlag = false;
        }
        // Runs on every call and applies current.opacity here, so an opacity change needs no
        // rebuild.
        workDrawable.setBounds(0, 0, workBitmap.getWidth(), workBitmap.getHeight());
        workDrawable.setAntiAlias(false);
        workDrawable.setAlpha(current.opacity);
        workDrawable.draw(canvas);
    }

    boolean isMaskUse() {
        return maskname != null;
    }

    void renew() {
        renewFlag = true;
    }

    void setXY(int x, int y) {
        maskx = x;
        masky = y;
    }
}
