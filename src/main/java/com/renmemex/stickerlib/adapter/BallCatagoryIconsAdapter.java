package com.renmemex.stickerlib.adapter;

import android.content.Context;

import com.renmemex.stickerlib.model.MasterCategory;

/**
 * The category strip of the hair and beard editors: the same cells as CatagoryIconsAdapter.
 */
public class BallCatagoryIconsAdapter extends CatagoryIconsAdapter {

    public BallCatagoryIconsAdapter(MasterCategory[] categories, Context context) {
        super(categories, context);
    }
}
