package com.renmemex.stickerlib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.syncdb.StoreIconBannerService;


/**
 * Shows the image of a URL in a cell: the bytes the sticker store holds for it or, while the sync
 * services have not stored them yet, the bytes downloaded from the URL. A recycled cell that was
 * bound to another URL meanwhile is left alone.
 */
class StickerImageTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final ImageView imageView;
    private final String url;

    static void show(ImageView imageView, String url) {
        imageView.setImageDrawable(null);
        imageView.setTag(url);
        new StickerImageTask(imageView, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private StickerImageTask(ImageView imageView, String url) {
        this.context = imageView.getContext().getApplicationContext();
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        byte[] bytes = null;
        DbDataSource dataSource = new DbDataSource(context);
        try {
            dataSource.openDatabase();
            bytes = dataSource.getImageByUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.closeDatabase();
        }
        if (bytes == null) {
            bytes = StoreIconBannerService.downloadImage(url);
        }
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && url.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
