package com.syverio.menphotoeditor.adapters;

import android.content.Context;

import com.renmemex.stickerlib.adapter.ServerDataAdapter;
import com.renmemex.stickerlib.model.StickerItem;

/**
 * The hair editor's sticker cells: the same cells as the sticker library's ServerDataAdapter.
 */
public class HairStickerAdapter extends ServerDataAdapter {

    public HairStickerAdapter(StickerItem[] stickerItems, Context context) {
        super(stickerItems, context);
    }
}
