package com.renmemex.stickerlib.model;

import java.io.Serializable;

/**
 * The stickers of one category.
 */
public class StickerMain implements Serializable {

    private int cat_Id;
    private StickerItem[] items;

    public int getCat_Id() {
        return cat_Id;
    }

    public StickerItem[] getItems() {
        return items;
    }
}
