// Replacement for ImageViewTouch (com.glowlabels.android), which no registry serves here: the
// editors use only ImageView's own members on it, so it is a plain ImageView for layouts.
package com.glowlabels.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
