// Replacement for the StickerView library's (com.xiaopo.flying.sticker) sticker layer, which no
// registry serves here, in the form the editors call: draws each sticker with its matrix and alpha,
// selects one on a tap, moves it on a drag, scales it on a pinch and, when constrained, keeps it
// inside the view.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {

    public interface OnStickerOperationListener {
        void onStickerAdded(Sticker sticker);

        void onStickerClicked(Sticker sticker);

        void onStickerDeleted(Sticker sticker);

        void onStickerDragFinished(Sticker sticker);

        void onStickerZoomFinished(Sticker sticker);

        void onStickerFlipped(Sticker sticker);

        void onStickerDoubleTapped(Sticker sticker);
    }

    private static final int NONE = 0, DRAG = 1, ZOOM = 2;

    private final List<Sticker> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix startMatrix = new Matrix();
    private final PointF midPoint = new PointF();
    private final int touchSlop;
    private Sticker currentSticker;
    private OnStickerOperationListener listener;
    private boolean locked, constrained, showBorder, showCorners, controlsShown;
    private int mode = NONE;
    private boolean moved;
    private float downX, downY, startDistance;
    private Sticker lastTapped;
    private long lastTapTime;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Whether the current sticker's controls, once shown, draw its border and its corner dots. */
    public void controlBorders(boolean showBorder, boolean showCorners) {
        this.showBorder = showBorder;
        this.showCorners = showCorners;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the current sticker's controls. */
    public void enableAll(boolean enable) {
        controlsShown = enable;
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    /** Adds the sticker where its gravity says, shrunk to fit the view if larger, and selects it. */
    public StickerView addSticker(Sticker sticker) {
        float w = sticker.getDrawable().getIntrinsicWidth(), h = sticker.getDrawable().getIntrinsicHeight();
        float scale = 1f;
        if (getWidth() > 0 && getHeight() > 0 && w > 0 && h > 0)
            scale = Math.min(1f, Math.min(getWidth() / w, getHeight() / h));
        Rect place = new Rect();
        Gravity.apply(sticker.getGravity(), Math.round(w * scale), Math.round(h * scale),
                new Rect(0, 0, getWidth(), getHeight()), place);
        sticker.getMatrix().setScale(scale, scale);
        sticker.getMatrix().postTranslate(place.left, place.top);
        stickers.add(sticker);
        currentSticker = sticker;
        if (listener != null) listener.onStickerAdded(sticker);
        invalidate();
        return this;
    }

    /** Puts the sticker in the current sticker's place, keeping its position and size. */
    public boolean replace(Sticker sticker) {
        if (currentSticker == null || sticker == null) return false;
        if (sticker != currentSticker) {
            sticker.getMatrix().set(currentSticker.getMatrix());
            stickers.set(stickers.indexOf(currentSticker), sticker);
            currentSticker = sticker;
        }
        keepInside(sticker);
        invalidate();
        return true;
    }

    public boolean remove(Sticker sticker) {
        if (!stickers.remove(sticker)) return false;
        if (currentSticker == sticker) currentSticker = null;
        if (listener != null) listener.onStickerDeleted(sticker);
        invalidate();
        return true;
    }

    public void removeAllStickers() {
        stickers.clear();
        currentSticker = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (Sticker sticker : stickers) keepInside(sticker);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) sticker.draw(canvas);
        if (currentSticker == null || !controlsShown || !(showBorder || showCorners)) return;
        RectF r = new RectF(0, 0, currentSticker.getDrawable().getIntrinsicWidth(),
                currentSticker.getDrawable().getIntrinsicHeight());
        float[] c = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
        currentSticker.getMatrix().mapPoints(c);
        for (int i = 0; i < 8; i += 2) {
            if (showBorder) canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
            if (showCorners) canvas.drawCircle(c[i], c[i + 1], 3 * borderPaint.getStrokeWidth(), borderPaint);
        }
    }

    /**
     * A touch that starts outside every sticker clears the selection and is left to the views
     * below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentSticker = findStickerAt(event.getX(), event.getY());
                if (currentSticker == null) {
                    invalidate();
                    return false;
                }
                mode = DRAG;
                moved = false;
                downX = event.getX();
                downY = event.getY();
                startMatrix.set(currentSticker.getMatrix());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (currentSticker != null && event.getPointerCount() >= 2) {
                    mode = ZOOM;
                    startDistance = distance(event);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    startMatrix.set(currentSticker.getMatrix());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    float dx = event.getX() - downX, dy = event.getY() - downY;
                    if (!moved && Math.hypot(dx, dy) < touchSlop) break;
                    moved = true;
                    currentSticker.getMatrix().set(startMatrix);
                    currentSticker.getMatrix().postTranslate(dx, dy);
                } else if (mode == ZOOM && event.getPointerCount() >= 2 && startDistance > 0) {
                    float scale = distance(event) / startDistance;
                    currentSticker.getMatrix().set(startMatrix);
                    currentSticker.getMatrix().postScale(scale, scale, midPoint.x, midPoint.y);
                } else break;
                keepInside(currentSticker);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM && listener != null) listener.onStickerZoomFinished(currentSticker);
                if (mode == ZOOM) mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG && moved) {
                    if (listener != null) listener.onStickerDragFinished(currentSticker);
                } else if (mode == DRAG && listener != null) {
                    listener.onStickerClicked(currentSticker);
                    if (lastTapped == currentSticker
                            && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout())
                        listener.onStickerDoubleTapped(currentSticker);
                    lastTapped = currentSticker;
                    lastTapTime = event.getEventTime();
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        return true;
    }

    private Sticker findStickerAt(float x, float y) {
        Matrix inverse = new Matrix();
        float[] p = new float[2];
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            p[0] = x;
            p[1] = y;
            if (!sticker.getMatrix().invert(inverse)) continue;
            inverse.mapPoints(p);
            if (p[0] >= 0 && p[1] >= 0 && p[0] <= sticker.getDrawable().getIntrinsicWidth()
                    && p[1] <= sticker.getDrawable().getIntrinsicHeight()) return sticker;
        }
        return null;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    /** When constrained, shrinks the sticker to fit the view if needed and moves it back inside. */
    private void keepInside(Sticker sticker) {
        if (!constrained || getWidth() == 0 || getHeight() == 0) return;
        RectF r = sticker.getMappedBounds();
        if (r.width() <= 0 || r.height() <= 0) return;
        float scale = Math.min(getWidth() / r.width(), getHeight() / r.height());
        if (scale < 1f) {
            sticker.getMatrix().postScale(scale, scale, r.centerX(), r.centerY());
            r = sticker.getMappedBounds();
        }
        float dx = r.left < 0 ? -r.left : Math.min(0, getWidth() - r.right);
        float dy = r.top < 0 ? -r.top : Math.min(0, getHeight() - r.bottom);
        sticker.getMatrix().postTranslate(dx, dy);
    }
}
