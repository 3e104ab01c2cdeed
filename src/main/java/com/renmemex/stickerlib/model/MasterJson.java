package com.renmemex.stickerlib.model;

import java.io.Serializable;

/**
 * The master JSON of one sticker type: its categories, the version ("v_<categories>_<ads>") and the ads.
 */
public class MasterJson implements Serializable {

    private String version;
    private String type;
    private int category_count;
    private String ads;
    private MasterCategory[] categories;

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public int getCategory_count() {
        return category_count;
    }

    public String getAds() {
        return ads;
    }

    public MasterCategory[] getCategories() {
        return categories;
    }
}
