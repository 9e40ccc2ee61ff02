/*
 * Message window that stacks a background image, name box, message text canvas, wait icon and
 * half-transparent link highlight overlay. tick() drives it: it steps the alpha fade, positions
 * the wait icon after the last drawn character, then advances text through the
 * None/Busy/Wait/WaitAfterFinish/Finish states. setText() and showWait() put it into those states
 * and clearWait() releases them. Touches on text links are tracked from down to up and then run a
 * script call, goto or map jump. The text, wait id and visibility can be saved to JSON and
 * restored.
 */
package jp.garrerix.shogunfd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class TMessageWindow extends TMessageLayout {
    TMessageFormat message;
    /**
     * Linear alpha animation from begin to end over totalTime ticks; alpha always holds the value
     * last applied to the view.
     */
    class Fade {
        boolean active;
        float begin, end;
        int nowTime, totalTime;
        float alpha;
        Fade() { active = false; alpha = 0f; }
    }
    private Fade fade = new Fade();
    private int windowId;
    private TMessageConfig.Config config;
    private ImageView bgView;
    private TMessageNameView nameView;
    private TMessageCanvasView mesCanvasView;
    private TMessageCanvasView nameCanvasView;
    private ImageView linkView;
    private Bitmap linkBitmap;
    private Canvas linkCanvas;
    private boolean linkFocus;
    private TMessageWaitView waitView;

    TMessageWindow(Avg avg, int id, TMessageConfig.Config con) {
        super(avg);
        windowId = id;
        config = con;
        // With None, tick() draws nothing until setText() switches to Busy.
        tickStatus = None;
        waitId = 0;

        message = new TMessageFormat(avg);
        message.setConfig(con);

        // size, positions
        int tw = getScaled(avg.tScreenStatus.canvasWidth);
        int th = getScaled(avg.tScreenStatus.canvasHeight);
        Bitmap tmpbitmap = avg.tStorageBeta.loadImage(con.mes.image_file);
        if (tmpbitmap != null) {
            tw = getScaled(tmpbitmap.getWidth());
            th = getScaled(tmpbitmap.getHeight());
            bgView = new ImageView(avg);
            bgView.setImageBitmap(tmpbitmap);
            addView(bgView);
        }
        setLayoutParams(new MakeFLP(
                avg.tScreenStatus.left + getScaled(con.mes.image_x),
                avg.tScreenStatus.top + getScaled(con.mes.image_y),
                tw, th));
        if (avg.tDebugConfig.messagelayout) {
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(2, Color.RED);
            setBackground(frame);
        }

        nameView = new TMessageNameView(avg, con);
        addView(nameView);

        mesCanvasView = new TMessageCanvasView(avg, config.mes, message.mesItem, config.vertical);
        addView(mesCanvasView);

        nameCanvasView = new TMessageCanvasView(avg, config.name, message.nameItem, config.vertical);
        nameView.addView(nameCanvasView);
        nameView.setVisibility(View.INVISIBLE);

        // create wait view
        waitView = new TMessageWaitView(avg, config);
        addView(waitView);

        // create link view
        linkBitmap = Bitmap.createBitmap(getScaled(con.mes.rect_width), getScaled(con.mes.rect_height), Bitmap.Config.ARGB_4444);
        linkBitmap.eraseColor(Color.TRANSPARENT);
        linkCanvas = new Canvas(linkBitmap);
        linkView = new ImageView(avg);
        linkView.setImageBitmap(linkBitmap);
        linkView.setLayoutParams(new MakeFLP(
                getScaled(con.mes.rect_x),getScaled(con.mes.rect_y),
                linkBitmap.getWidth(), linkBitmap.getHeight()));
        linkView.setAlpha(0.5f);
        addView(linkView);

        // others
        messageLink = null;
        linkFocus = false;

        // layout
        this.setVisibility(View.VISIBLE);
        // fade.alpha starts at 0, so the window is transparent until show() is called.
        this.setAlpha(fade.alpha);
    }

    //=========================================================================
    //
    //=========================================================================
    void remove() {
        removeAllViews();
        if (bgView != null) bgView = null;
        if (nameView != null) { nameView.release(); nameView = null; }
        if (mesCanvasView != null) { mesCanvasView.release(); mesCanvasView = null; }
        if (nameCanvasView != null) { nameCanvasView.release(); nameCanvasView = null; }
    }

    //=========================================================================
    //
    //=========================================================================
    boolean show(int time) {
        // Returns true only when a timed fade starts. If the window is already fully shown and not
        // fading, nothing starts. With alpha 0.4 and time 500, the fade runs from 0.4 to 1 over
        // 500 ticks; time 0 snaps to 1 at once.
        boolean ret = false;
        bringToFront();
        if (time != 0) {
            if (fade.active || fade.alpha != 1f) {
                fade.active = true;
                fade.nowTime = 0;
                fade.totalTime = time;
                fade.begin = fade.alpha;
                fade.end = 1f;
                ret = true;
            }
        } else {
            fade.active = false;
            fade.alpha = 1f;
            fade.end = 1f;
        }
        this.setAlpha(fade.alpha);
        return ret;
    }

    boolean hide(int time) {
        // Mirrors show() toward alpha 0 and returns true only if a timed fade begins.
        boolean ret = false;
        if (time != 0) {
            if (fade.active || fade.alpha != 0f) {
                fade.active = true;
                fade.nowTime = 0;
                fade.totalTime = time;
                fade.begin = fade.alpha;
                fade.end = 0f;
                ret = true;
            }
        } else {
            fade.active = false;
            fade.alpha = 0f;
        }
        this.setAlpha(fade.alpha);
        return ret;
    }

    boolean isShow() { return fade.alpha != 0f; }
    /**
     * A fade-out still in progress already counts as hidden.
     */
    boolean isHide() { return fade.alpha == 0f || (fade.active && fade.end == 0f); }

    //=========================================================================
    //
    //=========================================================================
    void clear() {
        // Empties text and links; the name box stays hidden until a tick finds name items again.
        message.clearText();
        mesCanvasView.clear();
        nameCanvasView.clear();
        nameView.setVisibility(View.INVISIBLE);
        messageLink = null;
        linkFocus = false;
    }

    void setText(List<String> text, String filename, boolean append, int lwaitId) {
        message.setText(text, filename, append);
        // A replacing call resets both canvases' last-character positions, so drawing restarts
        // from the layout origin.
        if (append == false) {
            mesCanvasView.clearLastChr();
            nameCanvasView.clearLastChr();
        }
        // Busy makes the next tick() render the new text. A negative lwaitId means no wait icon
        // once the text finishes.
        tickStatus = Busy;
        waitId = lwaitId;
    }

    void setTextSize(int fontsize) {
        message.setTextSize(fontsize);
    }

    void setRubyTextSize(int rubysize) {
        message.setRubySize(rubysize);
    }

    void cr() {
        // Feeds a single "[r]" tag through setText() in replace mode.
        message.setText(Collections.singletonList("[r]"), null, false);
        mesCanvasView.clearLastChr();
        nameCanvasView.clearLastChr();
    }

    void locate(int x, int y) {
        message.locate(x, y);
    }

    void locatex(int x) {
        message.locatex(x);
    }

    void locatey(int y) {
        message.locatey(y);
    }

    void showWait(int id) {
        waitId = id;
        tickStatus = WaitAfterFinish;
        // A negative id still shows icon 0.
        waitView.show((waitId < 0) ? 0 : waitId);
    }

    void clearWait() {
        waitView.hide();
        // A mid-text wait resumes rendering, while a wait after finished text ends in None.
        if (tickStatus == Wait) tickStatus = Busy;
        else if (tickStatus == WaitAfterFinish) tickStatus = None;
    }

    void setVoice(String name) {
        message.setVoice(name);
    }

    //=========================================================================
    // tick
    //=========================================================================
    private int tickStatus;
    final static int None = 0;
    final static int Busy = 1;
    final static int Wait = 2;
    final static int WaitAfterFinish = 3;
    final static int Finish = 4;
    private int waitId;

    void tick(int tick, int keytype, boolean changed) {
        fadeTick(tick);
        // The icon sits just past the last drawn character, its x plus its pitch.
        waitView.tick(tick, (int)mesCanvasView.lastX + mesCanvasView.lastPitch, (int)mesCanvasView.lastY);
        // A zero tick with no key already finished the fade in fadeTick(), so text still advances
        // in that call.
        if (fade.active && (tick != 0 || keytype != 0)) return; // fade busy
        if (tickStatus != Busy) return;

        // NameView
        if (!message.nameItem.items.isEmpty()) {
            nameCanvasView.tick(tick, keytype, changed);
            nameView.resize(nameCanvasView);
            nameView.setVisibility(View.VISIBLE);
        } else nameView.setVisibility(View.INVISIBLE);

        // Message[Now]
        tickStatus = mesCanvasView.tick(tick, keytype, changed);
        // Finished text waits for input only when a non-negative wait id was given.
        if (tickStatus == Finish) tickStatus = (waitId >= 0) ? WaitAfterFinish : None;

        // Wait
        if (tickStatus == Wait || tickStatus == WaitAfterFinish) waitView.show((waitId >= 0) ? waitId : 0);
    }

    private void fadeTick(int tick) {
        // fade
        if (fade.active) {
            // A zero tick jumps to the end of the fade. Otherwise, with begin 0, end 1, totalTime
            // 200 and nowTime 50, alpha becomes 0.25.
            if (tick == 0) fade.nowTime = fade.totalTime;
            else fade.nowTime += tick;
            float per = (float)fade.nowTime / (float)fade.totalTime;
            if (per >= 1f) {
                this.setAlpha(fade.alpha = fade.end);
                fade.active = false;
            } else {
                this.setAlpha(fade.alpha = (fade.end - fade.begin) * per + fade.begin);
            }
        }
    }

    //=========================================================================
    // position
    //=========================================================================
    void setXY(int x, int y) {
        // Unlike the constructor, x and y are added in unscaled units before scaling, on top of
        // the configured image position.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) this.getLayoutParams();
        flp.leftMargin = avg.tScreenStatus.left + getScaled(config.mes.image_x + x);
        flp.topMargin = avg.tScreenStatus.top + getScaled(config.mes.image_y + y);
        setLayoutParams(flp);
    }

    //=========================================================================
    // Message Link
    //=========================================================================
    private TMessageItem.Link messageLink;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Accept
        if(!avg.tMessageGamma.isCurrentWindow(this)) return super.onTouchEvent(event);
        // Links react only for the current window with at least one link, and only while it is
        // waiting (not None or Busy) or the phase is 33.
        if(!((tickStatus != None && tickStatus != Busy || avg.getPhase() == 33) && message.mesItem.links.size() > 0)) return super.onTouchEvent(event);

        int x, y;
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        // Only pointer id 0 is followed; other fingers fall through to the default handling.
        if (id != 0) return super.onTouchEvent(event);

        boolean isEnter = false;
        // Converts screen pixels to unscaled coordinates relative to the text origin, matching the
        // item positions.
        x = (int)(event.getX(id) / avg.tScreenStatus.magnification) - config.mes.rect_x - config.mes.offset_x;
        y = (int)(event.getY(id) / avg.tScreenStatus.magnification) - config.mes.rect_y - config.mes.offset_y;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (x >= 0 && x < config.mes.rect_width && y >= 0 && y < config.mes.rect_height) {
                    // The first link hit in text order is captured and highlighted, and later
                    // events compare against it.
                    for (TMessageItem.Link link : message.mesItem.links) {
                        if (isEnter(link, x, y)) {
                            messageLink = link;
                            drawFocus(link);
                            linkFocus = true;
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                isEnter = messageLink != null && isEnter(messageLink, x, y);
                // The overlay is redrawn only when the finger crosses into or out of the captured
                // link.
                if (linkFocus != isEnter) {
                    if (isEnter) drawFocus(messageLink);
                    else linkBitmap.eraseColor(Color.TRANSPARENT);
                    linkFocus = isEnter;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The link fires only if released over the same link it was pressed on; the
                // capture and highlight are cleared either way.
                if (messageLink != null) {
                    isEnter = isEnter(messageLink, x, y);
                    if (isEnter) {
                        TMessageItem.Item item1 = message.mesItem.items.get(messageLink.begin);
                        TMessageItem.Item item2 = message.mesItem.items.get(messageLink.end - 1);
                        // Horizontal midpoint of the link text in script coordinates. With item1.x
                        // 100, item2.x 140 and size 20, it gives (160-100)/2+100 = 130 before the
                        // window offsets.
                        int selX = ((item2.x + item2.size) - item1.x) / 2 + item1.x + avg.localdata.flags.getLocalFlagInt("$mes"+windowId+"x") +
                                config.mes.image_x + config.mes.rect_x + config.mes.offset_x;
                        // Vertical position just below the first character of the link.
                        int selY = item1.y + item1.size + avg.localdata.flags.getLocalFlagInt("$mes"+windowId+"y") +
                                config.mes.image_y + config.mes.rect_y + config.mes.offset_y;
                        avg.localdata.flags.setLocalFlag("$linkx", String.valueOf(selX));
                        avg.localdata.flags.setLocalFlag("$linky", String.valueOf(selY));
                        if ("call".equals(messageLink.com)) {
                            // A param such as "label,extra" calls "label" and stores "extra" in
                            // $linkparam.
                            String[] params = messageLink.param.split(",");
                            if (params.length > 1) avg.localdata.flags.setLocalFlag("$linkparam", params[1]);
                            // The message wait is released only if the call succeeds.
                            if (avg.tScript.callScript(params[0])) {
                                avg.tScript.mesWait = false;
                                tickStatus = None;
                            }
                        }
                        else if ("goto".equals(messageLink.com)) {
                            avg.tScript.gotoLabelorFile(messageLink.param);
                            avg.tScript.mesWait = false;
                            tickStatus = None;
                        }
                        else if ("map".equals(messageLink.com)) {
                            avg.tGeneralMap.hide();
                            avg.localdata.flags.setLocalFlag("$word", messageLink.param);
                            avg.tScript.gotoLabelorFile(messageLink.param);
                            avg.setInitScriptTick();
                        }
                    }
                    messageLink = null;
                    linkBitmap.eraseColor(Color.TRANSPARENT);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each character's box is widened by 8 units on every side. An item at x 100 with size 20
     * accepts x from 92 up to, but not including, 128.
     */
    boolean isEnter(TMessageItem.Link link, int x, int y) {
        for (int i = link.begin; i < link.end; ++i) {
            TMessageItem.Item item = message.mesItem.items.get(i);
            if (item.x - 8 <= x && x < item.x + item.size + 8) {
                if (item.y - 8 <= y && y < item.y + item.size + 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws a yellow block per character, size wide and size+8 tall, scaled into overlay pixels.
     */
    private void drawFocus(TMessageItem.Link link) {
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 255, 255, 0));
        for (int i = link.begin; i < link.end; ++i) {
            TMessageItem.Item item = message.mesItem.items.get(i);
            int l = getScaled(item.x + config.mes.offset_x);
            int t = getScaled(item.y + config.mes.offset_y);
            int b = t + getScaled(item.size + 8);
            linkCanvas.drawRect(l, t, l + getScaled(item.size), b, paint);
        }
    }

    //=========================================================================
    // save/load
    //=========================================================================
    JSONObject getSaveData() throws JSONException {
        // Visibility is saved as not hidden, so a window in the middle of a fade-out saves as
        // invisible.
        JSONObject jo = new JSONObject();
        jo.put("message", message.getSaveData());
        jo.put("waitId", waitId);
        jo.put("visible", !isHide());
        return jo;
    }

    void setSaveData(JSONObject jo) throws JSONException {
        // The returned flag decides whether the restored text restarts idle (None) or continues
        // rendering (Busy).
        boolean after = message.setSaveData(jo.getJSONArray("message"));
        waitId = jo.getInt("waitId");
        if (waitId >= 0) avg.tScript.mesWait = true;
        if (jo.getBoolean("visible")) {
            // A visible window fades back in over 250 ticks instead of appearing instantly.
            show(250);
            tickStatus = after ? None : Busy;
        } else tickStatus = None;
    }

    int getTickStatus() {
        return tickStatus;
    }

    void setWait(int id) {
        // From None this arms a wait after finished text without storing id; in any other state
        // only the id is stored.
        if (tickStatus == None) tickStatus = WaitAfterFinish;
        else waitId = id;
    }
}
