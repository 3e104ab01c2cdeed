package com.renmemex.stickerlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmemex.stickerlib.model.MasterCategory;
import com.renmemex.stickerlib.model.StickerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker store: the info row (version, category count, type), the ads, the categories, the
 * downloaded images (category icons and sticker items) and the unlocked categories.
 */
public class DbDataSource {

    /** Kinds of stored image, the second argument of getImagesByCatId. */
    public static final int KIND_CATEGORY_ICON = 1;
    public static final int KIND_STICKER_ITEM = 3;

    private final DbHelper dbHelper;
    private SQLiteDatabase database;

    public DbDataSource(Context context) {
        dbHelper = new DbHelper(context.getApplicationContext());
    }

    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    public void closeDatabase() {
        dbHelper.close();
    }

    /** The stored version ("v_<categories>_<ads>"), or null when nothing was stored yet. */
    public String getVersionNameFromInfo() {
        try (Cursor cursor = database.rawQuery("SELECT version FROM info LIMIT 1", null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void updateInfoTable(int category_count, String type, String version) {
        ContentValues values = new ContentValues();
        values.put("category_count", category_count);
        values.put("type", type);
        values.put("version", version);
        replaceOnlyRow("info", values);
    }

    public void updateAdsTable(String ads) {
        ContentValues values = new ContentValues();
        values.put("ads", ads);
        replaceOnlyRow("ads", values);
    }

    /** Makes values the table's one row, in one transaction. */
    private void replaceOnlyRow(String table, ContentValues values) {
        database.beginTransaction();
        try {
            database.delete(table, null, null);
            database.insert(table, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void insertCategories(MasterCategory[] categories) {
        database.beginTransaction();
        try {
            for (MasterCategory category : categories) {
                ContentValues values = new ContentValues();
                values.put("cat_id", category.getCat_Id());
                values.put("count", category.getCount());
                values.put("icon_url", category.getIcon_url());
                database.insertWithOnConflict("category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean deleteImagesAndCategoryTable() {
        try {
            database.delete("images", null, null);
            database.delete("category", null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public MasterCategory[] getAllCategories() {
        List<MasterCategory> categories = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT cat_id, count, icon_url FROM category ORDER BY rowid", null)) {
            while (cursor.moveToNext())
                categories.add(new MasterCategory(cursor.getInt(0), cursor.getInt(1), cursor.getString(2)));
        }
        return categories.toArray(new MasterCategory[0]);
    }

    public void insertImage(String url, int catId, int kind, byte[] image) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("cat_id", catId);
        values.put("kind", kind);
        values.put("image", image);
        database.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored images of the given kind (KIND_STICKER_ITEM for stickers) of a category. */
    public StickerItem[] getImagesByCatId(int catId, int kind) {
        List<StickerItem> items = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT url FROM images WHERE cat_id = ? AND kind = ? ORDER BY rowid",
                new String[]{String.valueOf(catId), String.valueOf(kind)})) {
            while (cursor.moveToNext()) items.add(new StickerItem(cursor.getString(0)));
        }
        return items.toArray(new StickerItem[0]);
    }

    public byte[] getImageByUrl(String url) {
        try (Cursor cursor = database.rawQuery("SELECT image FROM images WHERE url = ?", new String[]{url})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    public void unLockCategory(int catId, String info) {
        ContentValues values = new ContentValues();
        values.put("cat_id", catId);
        values.put("info", info);
        database.insertWithOnConflict("unlocked", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isCategoryLockStatusUnlocked(int catId) {
        try (Cursor cursor = database.rawQuery("SELECT cat_id FROM unlocked WHERE cat_id = ?",
                new String[]{String.valueOf(catId)})) {
            return cursor.moveToFirst();
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, "stickers.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE info (category_count INTEGER, type TEXT, version TEXT)");
            db.execSQL("CREATE TABLE ads (ads TEXT)");
            db.execSQL("CREATE TABLE category (cat_id INTEGER PRIMARY KEY, count INTEGER, icon_url TEXT)");
            db.execSQL("CREATE TABLE images (url TEXT PRIMARY KEY, cat_id INTEGER, kind INTEGER, image BLOB)");
            db.execSQL("CREATE TABLE unlocked (cat_id INTEGER PRIMARY KEY, info TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
