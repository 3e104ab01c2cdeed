// Replacement for the StickerView library's (com.xiaopo.flying.sticker) bitmap sticker, which no
// registry serves here: a sticker whose gravity says where StickerView.addSticker places it.
package com.xiaopo.flying.sticker;

import android.graphics.drawable.Drawable;

public class BitmapStickerIcon extends Sticker {
    private final int gravity;

    public BitmapStickerIcon(Drawable drawable, int gravity) {
        super(drawable);
        this.gravity = gravity;
    }

    @Override
    int getGravity() {
        return gravity;
    }
}
