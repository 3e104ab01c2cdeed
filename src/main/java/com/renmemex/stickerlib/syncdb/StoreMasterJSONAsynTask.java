package com.renmemex.stickerlib.syncdb;

import android.content.Context;
import android.os.AsyncTask;

import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.model.MasterJson;

/**
 * Stores a master JSON's info row (version, category count, type), its ads and its categories off
 * the main thread.
 */
public class StoreMasterJSONAsynTask extends AsyncTask<MasterJson, Void, Void> {

    private final Context context;

    public StoreMasterJSONAsynTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(MasterJson... masterJsons) {
        DbDataSource dataSource = new DbDataSource(context);
        try {
            dataSource.openDatabase();
            MasterJson masterJson = masterJsons[0];
            dataSource.insertCategories(masterJson.getCategories());
            dataSource.updateAdsTable(masterJson.getAds());
            dataSource.updateInfoTable(masterJson.getCategory_count(), masterJson.getType(), masterJson.getVersion());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.closeDatabase();
        }
        return null;
    }
}
