package com.renmemex.stickerlib.model;

import java.io.Serializable;

/**
 * One sticker: the URL of its image, which is also its key in the database.
 */
public class StickerItem implements Serializable {

    private String actualitem_url;

    public StickerItem(String actualitem_url) {
        this.actualitem_url = actualitem_url;
    }

    public String getActualitem_url() {
        return actualitem_url;
    }
}
