package com.renmemex.stickerlib.model;

import java.io.Serializable;

/**
 * One sticker category: its id, the number of stickers the server holds for it and its icon's URL.
 */
public class MasterCategory implements Serializable {

    private int cat_Id;
    private int count;
    private String icon_url;

    public MasterCategory(int cat_Id, int count, String icon_url) {
        this.cat_Id = cat_Id;
        this.count = count;
        this.icon_url = icon_url;
    }

    public int getCat_Id() {
        return cat_Id;
    }

    public int getCount() {
        return count;
    }

    public String getIcon_url() {
        return icon_url;
    }
}
