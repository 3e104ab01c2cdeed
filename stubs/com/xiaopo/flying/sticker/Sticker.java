// Replacement for the StickerView library's (com.xiaopo.flying.sticker) sticker, which no registry
// serves here: a drawable placed on a StickerView by its matrix and drawn with its alpha.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private Drawable drawable;
    private int alpha = 255;

    protected Sticker(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** Where StickerView.addSticker places the sticker on the view. */
    int getGravity() {
        return Gravity.CENTER;
    }

    Drawable getDrawable() {
        return drawable;
    }

    Matrix getMatrix() {
        return matrix;
    }

    /** The drawable's rectangle as the matrix places it on the view. */
    RectF getMappedBounds() {
        RectF r = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        canvas.restore();
    }
}
