package com.syverio.menphotoeditor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syverio.menphotoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the editor fragments: the screen width, the photo loading and saving, and the colours of
 * the option buttons.
 */
public class FileFragment extends Fragment {
    protected int width;
    protected int activeColor, textDeactiveColor, drawableDeactiveColor;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        width = context.getResources().getDisplayMetrics().widthPixels;
        activeColor = ContextCompat.getColor(context, R.color.activeColor);
        textDeactiveColor = ContextCompat.getColor(context, R.color.textDeactiveColor);
        drawableDeactiveColor = ContextCompat.getColor(context, R.color.drawableDeactiveColor);
    }

    /**
     * Decodes the photo at path, scaled down to the given width when it is wider. The result is
     * mutable, as the editors draw on it; null when the file can't be decoded.
     */
    public Bitmap getScaledBitamp(String path, int width) {
        Bitmap decoded = BitmapFactory.decodeFile(path);
        if (decoded == null)
            return null;
        Bitmap scaled = decoded;
        if (width > 0 && decoded.getWidth() > width) {
            int height = Math.max(1, decoded.getHeight() * width / decoded.getWidth());
            scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        }
        Bitmap mutable = scaled.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(decoded);
        if (scaled != decoded)
            recycleBitmap(scaled);
        return mutable;
    }

    /**
     * Writes the bitmap to a new JPEG file, named with the tag, in the app's picture storage and
     * returns its path.
     */
    public String saveImageToSdcard(Context context, String tag, int quality, Bitmap bitmap)
            throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = context.getFilesDir();
        dir.mkdirs();
        File file = File.createTempFile(tag + "_", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out))
                throw new IOException("Could not write " + file);
        }
        return file.getAbsolutePath();
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    public void clearBitmap(Bitmap bitmap) {
        recycleBitmap(bitmap);
    }
}
