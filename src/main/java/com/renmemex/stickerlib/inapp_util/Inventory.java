package com.renmemex.stickerlib.inapp_util;

/**
 * The purchases the billing service owns for this user. No purchase is ever reported to this app,
 * so every sku is unpaid.
 */
public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return getPurchase(sku) != null;
    }
}
