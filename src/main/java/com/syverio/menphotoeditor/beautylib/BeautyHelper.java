package com.syverio.menphotoeditor.beautylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

/**
 * The palettes and the pixel work of the makeup effects. Pixel arrays are ARGB ints as
 * Bitmap.getPixels gives them.
 */
public class BeautyHelper {

    public static final int[] colorPaletteEyeColor = {0xFF1E88E5, 0xFF43A047, 0xFF8D6E63, 0xFF78909C, 0xFF8E24AA,
            0xFF00ACC1, 0xFFFFB300, 0xFF3949AB};
    // Skin tones from light to deep; the first, lightest one is blended twice.
    public static final int[] colorPaletteBase = {0xFFFFE0BD, 0xFFFFCD94, 0xFFEAC086, 0xFFFFAD60, 0xFFC68642,
            0xFF8D5524};
    public static final int[] colorPaletteBlush = {0xFFF06292, 0xFFE57373, 0xFFFF8A65, 0xFFEC407A, 0xFFD81B60,
            0xFFFF5252};
    public static final int[] colorPaletteLip = {0xFFD32F2F, 0xFFC2185B, 0xFFAD1457, 0xFF8E24AA, 0xFFE64A19,
            0xFF880E4F, 0xFFF48FB1};

    /**
     * The closed outline through the landmarks, in their order.
     */
    public static Path drawPath(List<Landmark> landmarks) {
        Path path = new Path();
        for (int i = 0; i < landmarks.size(); i++) {
            PointF point = landmarks.get(i).getPoint();
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * The lens mask keeps its grey in the alpha of each pixel (0 at the pupil and outside the iris);
     * each pixel becomes the colour multiplied by that grey, with the alpha kept. The result depends
     * only on the alpha, so another colour can be blended into the same array later.
     */
    public static void eyeColorBlendMultiply(int[] pixels, int color) {
        for (int i = 0; i < pixels.length; i++) {
            int a = Color.alpha(pixels[i]);
            pixels[i] = Color.argb(a, Color.red(color) * a / 255, Color.green(color) * a / 255, Color.blue(color) * a / 255);
        }
    }

    /**
     * Foundation. mask holds the foundation colour where it goes and white (blurred into it) where
     * it must not; the result, the smoothed skin of src soft-lit with the colour `passes` times and
     * as opaque as the colour covers the mask, is written into mask.
     */
    public static void colorBlendBase(int[] src, int[] mask, int width, int height, int passes) {
        int size = width * height;
        // The foundation colour is the least white pixel of the mask.
        int color = Color.WHITE;
        int deepest = 0;
        for (int i = 0; i < size; i++) {
            int depth = 765 - Color.red(mask[i]) - Color.green(mask[i]) - Color.blue(mask[i]);
            if (Color.alpha(mask[i]) == 255 && depth > deepest) {
                deepest = depth;
                color = mask[i];
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int m = mask[i];
                int depth = 765 - Color.red(m) - Color.green(m) - Color.blue(m);
                int alpha = deepest == 0 ? 0 : Color.alpha(m) * Math.min(depth, deepest) / deepest;
                if (alpha == 0) {
                    mask[i] = Color.TRANSPARENT;
                    continue;
                }
                // 3x3 average evens out the skin
                int r = 0, g = 0, b = 0, n = 0;
                for (int yy = Math.max(0, y - 1); yy <= Math.min(height - 1, y + 1); yy++) {
                    for (int xx = Math.max(0, x - 1); xx <= Math.min(width - 1, x + 1); xx++) {
                        int s = src[yy * width + xx];
                        r += Color.red(s);
                        g += Color.green(s);
                        b += Color.blue(s);
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                for (int p = 0; p < passes; p++) {
                    r = softLight(r, Color.red(color));
                    g = softLight(g, Color.green(color));
                    b = softLight(b, Color.blue(color));
                }
                mask[i] = Color.argb(alpha, r, g, b);
            }
        }
    }

    /**
     * Multiply: where mask has colour, it becomes src times that colour, with the mask's alpha.
     */
    public static void colorBlendMultiply(int[] src, int[] mask) {
        int size = Math.min(src.length, mask.length);
        for (int i = 0; i < size; i++) {
            int a = Color.alpha(mask[i]);
            mask[i] = a == 0 ? Color.TRANSPARENT : Color.argb(a, Color.red(src[i]) * Color.red(mask[i]) / 255,
                    Color.green(src[i]) * Color.green(mask[i]) / 255, Color.blue(src[i]) * Color.blue(mask[i]) / 255);
        }
    }

    /**
     * Soft light: where mask has colour, it becomes src soft-lit by that colour, with the mask's alpha.
     */
    public static void colorBlendSoftLight(int[] src, int[] mask) {
        int size = Math.min(src.length, mask.length);
        for (int i = 0; i < size; i++) {
            int a = Color.alpha(mask[i]);
            mask[i] = a == 0 ? Color.TRANSPARENT : Color.argb(a, softLight(Color.red(src[i]), Color.red(mask[i])),
                    softLight(Color.green(src[i]), Color.green(mask[i])), softLight(Color.blue(src[i]), Color.blue(mask[i])));
        }
    }

    /**
     * Lightens src inside the eye outline (in rect's coordinates) by intensity (0..100 lightens by up
     * to half the way to white) and draws it at rect onto canvas. Returns the drawn crop.
     */
    public static Bitmap brightenEyes(Canvas canvas, Canvas tmpCanvas, Bitmap src, Path eyePath, Rect rect, Paint pathPaint,
                                      Paint rectPaint, Paint paint, int intensity) {
        int w = rect.width(), h = rect.height();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, rect.left, rect.top, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), lighten(Color.red(c), intensity / 200f),
                    lighten(Color.green(c), intensity / 200f), lighten(Color.blue(c), intensity / 200f));
        }
        Bitmap result = masked(tmpCanvas, Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), eyePath, pathPaint, rectPaint);
        canvas.drawBitmap(result, rect.left, rect.top, paint);
        return result;
    }

    /**
     * Magnifies the round area of rect around the eye's centre: a pixel at distance d of radius r
     * shows the pixel at d * (1 - s * (1 - (d / r)^2)), s = progress / 100. The warped crop is
     * drawn at rect onto canvas and returned.
     */
    public static Bitmap enlargeEyes(Canvas canvas, Bitmap bitmap, List<Landmark> eyeLandmarks, Rect rect, int progress, Paint paint) {
        int w = rect.width(), h = rect.height();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, rect.left, rect.top, w, h);
        PointF centre = centre(eyeLandmarks);
        float cx = centre.x - rect.left, cy = centre.y - rect.top;
        float radius = Math.min(w, h) / 2f;
        float strength = progress / 100f;
        int[] warped = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x - cx, dy = y - cy;
                float t = (float) Math.sqrt(dx * dx + dy * dy) / radius;
                if (t >= 1) {
                    warped[y * w + x] = pixels[y * w + x];
                    continue;
                }
                float scale = 1 - strength * (1 - t * t);
                int sx = Math.min(w - 1, Math.max(0, Math.round(cx + dx * scale)));
                int sy = Math.min(h - 1, Math.max(0, Math.round(cy + dy * scale)));
                warped[y * w + x] = pixels[sy * w + sx];
            }
        }
        Bitmap result = Bitmap.createBitmap(warped, w, h, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(result, rect.left, rect.top, paint);
        return result;
    }

    /**
     * Lifts the pixels of the under-eye crop that are darker than the surrounding skin (the mean of
     * its bottom row and side columns) towards it, by progress / 35, inside bagPath. Returns the
     * lifted crop, transparent outside the path.
     */
    public static Bitmap removeDarkCircles(Canvas tmpCanvas, Bitmap bag, Path bagPath, Paint pathPaint, Paint rectPaint, int progress) {
        int w = bag.getWidth(), h = bag.getHeight();
        int[] pixels = new int[w * h];
        bag.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0, n = 0;
        for (int i = 0; i < pixels.length; i++) {
            int x = i % w;
            if (i >= (h - 1) * w || x == 0 || x == w - 1) {
                r += Color.red(pixels[i]);
                g += Color.green(pixels[i]);
                b += Color.blue(pixels[i]);
                n++;
            }
        }
        float amount = Math.min(1f, progress / 35f);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), lift(Color.red(c), (int) (r / n), amount),
                    lift(Color.green(c), (int) (g / n), amount), lift(Color.blue(c), (int) (b / n), amount));
        }
        return masked(tmpCanvas, Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), bagPath, pathPaint, rectPaint);
    }

    static PointF centre(List<Landmark> landmarks) {
        float x = 0, y = 0;
        for (Landmark landmark : landmarks) {
            x += landmark.getPoint().x;
            y += landmark.getPoint().y;
        }
        return new PointF(x / landmarks.size(), y / landmarks.size());
    }

    // crop kept only inside path: the path is filled with pathPaint, then crop drawn with rectPaint (SRC_IN)
    private static Bitmap masked(Canvas tmpCanvas, Bitmap crop, Path path, Paint pathPaint, Paint rectPaint) {
        Bitmap result = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
        tmpCanvas.setBitmap(result);
        tmpCanvas.drawPath(path, pathPaint);
        tmpCanvas.drawBitmap(crop, 0, 0, rectPaint);
        tmpCanvas.setBitmap(null);
        crop.recycle();
        return result;
    }

    private static int lighten(int c, float amount) {
        return Math.round(c + (255 - c) * amount);
    }

    private static int lift(int c, int target, float amount) {
        return c < target ? Math.round(c + (target - c) * amount) : c;
    }

    // W3C soft light of base a by blend b, channels 0..255
    private static int softLight(int base, int blend) {
        float a = base / 255f, b = blend / 255f;
        float r;
        if (b <= 0.5f) {
            r = a - (1 - 2 * b) * a * (1 - a);
        } else {
            float d = a <= 0.25f ? ((16 * a - 12) * a + 4) * a : (float) Math.sqrt(a);
            r = a + (2 * b - 1) * (d - a);
        }
        return Math.round(r * 255);
    }
}
