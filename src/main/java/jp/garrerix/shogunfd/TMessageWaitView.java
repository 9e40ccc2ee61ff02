/*
 * Shows an animated "waiting" icon taken from a horizontal strip of equal frames. show() loads the
 * strip for the chosen icon and arms the view, and tick() advances the frame and moves the icon.
 * The icon becomes visible only in tick(), so the owning window must keep ticking after show().
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

class TMessageWaitView extends TMessageLayout {
    private TMessageConfig.Config config;
    private Bitmap imageBitmap;
    private ImageView imageView;
    private int waitTime;
    private int waitInterval;
    private int waitCount;
    private int waitPitch;
    private int waitPosType;
    private int waitX;
    private int waitY;
    private boolean visible;
    private int waitId;

    TMessageWaitView(Avg avg, TMessageConfig.Config con) {
        super(avg);
        config = con;
        // -1 matches no index, so the first show() always loads an image.
        waitId = -1;
        hide();
    }

    void show(int scriptWaitId) {
        // A repeated show() with the same id skips reloading and keeps waitTime, so the animation
        // continues where it was.
        if (waitId != scriptWaitId) {
            if (imageBitmap != null) {
                imageBitmap.recycle();
                imageBitmap = null;
            }

            // imageView query
            if (imageView == null) {
                imageView = new ImageView(avg);
                addView(imageView);
            }

            // waitId query
            if (scriptWaitId >= config.wait.size()) scriptWaitId = 0;
            waitId = scriptWaitId;
            TMessageConfig.WaitIcon p = config.wait.get(waitId);

            // image load
            imageBitmap = avg.tStorageBeta.loadImage(p.image_file);
            int tw = getScaled(imageBitmap.getWidth());
            int th = getScaled(imageBitmap.getHeight());
            waitTime = 0;
            waitInterval = p.interval;
            waitCount = p.count;
            // The outer view is one frame wide and clips the strip. For a 128-pixel strip with 4
            // frames, the pitch is the scaled value of 32.
            waitPitch = getScaled(imageBitmap.getWidth() / p.count);
            waitPosType = p.type; // 1: follows the last character, 2: stays hidden
            waitX = p.image_x;
            waitY = p.image_y;

            // create
            imageView.setImageBitmap(imageBitmap);
            imageView.setLayoutParams(new MakeFLP(0, 0, tw, th));

            // layout
            setLayoutParams(new MakeFLP(getScaled(p.image_x), getScaled(p.image_y), waitPitch, th));
        }

        // render
        setVisibility(View.INVISIBLE);
        visible = true;
    }

    void hide() {
        setVisibility(View.INVISIBLE);
        visible = false;
    }

    void tick(int tick, int mesX, int mesY) {
        if (!visible) return;
        waitTime += tick;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        // Shifts the strip left to select the frame. With waitTime 350, interval 100 and count 4,
        // frame 3 is shown at -3 pitches.
        flp.leftMargin = -((waitTime / waitInterval % waitCount) * waitPitch);
        imageView.setLayoutParams(flp);
        if (waitPosType == 1) {
            flp = (FrameLayout.LayoutParams) getLayoutParams();
            flp.leftMargin = getScaled(config.mes.rect_x + mesX + waitX);
            flp.topMargin = getScaled(config.mes.rect_y + mesY + waitY);
        }
        if (waitPosType != 2) setVisibility(View.VISIBLE);
    }
}
