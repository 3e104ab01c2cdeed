package com.renmemex.stickerlib.syncdb;

import android.app.IntentService;
import android.content.Intent;

import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.model.StickerItem;
import com.renmemex.stickerlib.model.StickerMain;

/**
 * Downloads the image of every item of the "sticker_main" extra and stores it under its category,
 * so getImagesByCatId and getImageByUrl find it afterwards.
 */
public class StoreStickersService extends IntentService {

    public StoreStickersService() {
        super("StoreStickersService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        StickerMain stickerMain = (StickerMain) intent.getSerializableExtra("sticker_main");
        if (stickerMain == null || stickerMain.getItems() == null) return;
        DbDataSource dataSource = new DbDataSource(this);
        try {
            dataSource.openDatabase();
            for (StickerItem item : stickerMain.getItems()) {
                byte[] image = StoreIconBannerService.downloadImage(item.getActualitem_url());
                if (image != null)
                    dataSource.insertImage(item.getActualitem_url(), stickerMain.getCat_Id(),
                            DbDataSource.KIND_STICKER_ITEM, image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.closeDatabase();
        }
    }
}
