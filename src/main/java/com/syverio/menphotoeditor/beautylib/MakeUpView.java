/*
 * A View that holds three copies of the input bitmap: sessionBitmap for effects to paint into,
 * savedSessionBitmap as the base they start from, and filterBitmap, which is shown and saved.
 * Callers set face, faceRect and the landmark lists, then call an effect's Init method. If that
 * effect's landmarks are missing, it returns without setting its flag. Otherwise it builds rects
 * clamped to the image, paths offset into those rects' coordinates, and scratch bitmaps, pixel
 * arrays and paints, then sets its isInit flag. applyFilter copies the session into the shown
 * bitmap, onDraw fits it centred in the view, and saveBitmap writes it out as a PNG.
 */
package com.syverio.menphotoeditor.beautylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows filterBitmap, fitted to the view. The editors paint each effect from savedSessionBitmap
 * (the confirmed base) into sessionBitmap and show it with applyFilter(). The *Init methods size
 * each effect's rects, paths and bitmaps from the landmarks, inside the image.
 */
public class MakeUpView extends View {

    public enum BEAUTY_MODE {
        NONE, APPLY
    }

    /**
     * All three are mutable ARGB_8888 copies made in the constructor, so drawing into one never
     * touches the caller's bitmap or the other two.
     */
    public Bitmap sessionBitmap, savedSessionBitmap, filterBitmap;
    public Canvas sessionCanvas, filterCanvas, tmpCanvas;
    public Paint paintBtm;
    public int progress;
    public Face face;
    public Rect faceRect;
    /**
     * Start empty rather than null, so the Init guards can call isEmpty before the caller fills
     * them.
     */
    public List<Landmark> eyeLeftLandmarks = new ArrayList<>(), eyeRightLandmarks = new ArrayList<>();
    public List<Landmark> mouthOutLandmarks = new ArrayList<>(), mouthInLandmarks = new ArrayList<>();
    public List<Landmark> slimLeftLandmarks = new ArrayList<>(), slimRightLandmarks = new ArrayList<>();

    // foundation
    public boolean isInitBase;
    public Paint basePaint, baseDrawPaint;
    public Canvas baseCanvas;
    public Bitmap baseBitmap;
    public int[] basePix;
    /**
     * The eye, mouth and border paths are in faceRect's coordinates, matching baseBitmap.
     */
    public Path baseEyePathLeft, baseEyePathRight, baseMouthPath, border, border1, border2, border3;

    // lips
    public boolean isInitLip;
    public Rect lipRect;
    public Canvas lipCanvas;
    public Bitmap lipMaskBitmap;
    public int[] lipPixels;
    public Path lipOutPath, lipInPath;
    public Paint lipOuterPaint, lipInnerPaint, lipDrawPaint;

    // blush
    public boolean isInitBlush;
    public Paint blushPaint, blushDrawPaint;
    public Rect blushLeftRect, blushRightRect;
    public Canvas blushLeftCanvas, blushRightCanvas;
    public Path blushLeftPath, blushRightPath;
    public Bitmap blushLeftBitmap, blushRightBitmap;
    public int[] blushLeftPix, blushRightPix;

    // eye colour
    public boolean isInitEyeColor;
    public Bitmap eyeLens, eyeLensMask, eyeColorLeftBp, eyeColorRightBp;
    public Canvas eyeLensCanvas;
    public int[] eyeLensMaskPix;
    public Rect leftMaskRect, rightMaskRect;
    public Path eyeLeftPath, eyeRightPath;
    public PointF pupilLeft, pupilRight;
    // the lens' diameter
    public float eyeRadius;

    // enlarge
    public boolean isInitEnlarge;
    public Rect enlargeLeftRect, enlargeRightRect;

    // brighten; BpaintPath and BrectPaint also cut the dark circle crops
    public boolean isInitBrighten;
    public Rect brightLeftRect, brightRightRect;
    public Paint BpaintPath, BrectPaint;

    // dark circles
    public boolean isInitDarkCircle;
    public Bitmap leftEyeBag, rightEyeBag;
    public Path leftEyeBagPath, rightEyeBagPath;
    public Rect leftRectBag, rightRectBag;

    /**
     * Reused by every onDraw call, so drawing allocates no new Rect.
     */
    private final Rect drawRect = new Rect();

    public MakeUpView(Context context, Bitmap bitmap) {
        super(context);
        sessionBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        sessionCanvas = new Canvas(sessionBitmap);
        savedSessionBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        filterBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        filterCanvas = new Canvas(filterBitmap);
        tmpCanvas = new Canvas();
        paintBtm = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BpaintPath = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The blur grows with the image width: 1600 px wide gives 10, and anything under 320 px
        // gets the minimum of 2.
        BpaintPath.setMaskFilter(new BlurMaskFilter(Math.max(2f, bitmap.getWidth() / 160f), BlurMaskFilter.Blur.NORMAL));
        BrectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // With SRC_IN, a crop drawn after a filled path keeps only the pixels inside that path.
        BrectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Shows the session image.
     */
    public void applyFilter() {
        // Drawn at the origin with no paint; both bitmaps are copies of the same input, so they
        // are the same size.
        filterCanvas.drawBitmap(sessionBitmap, 0, 0, null);
    }

    /**
     * Writes the shown image to a PNG in the cache folder and returns its path (null on failure).
     */
    public String saveBitmap() {
        // The file name is fixed, so each save overwrites the previous one.
        File file = new File(getContext().getCacheDir(), "makeup_session.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            filterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void baseInit() {
        // Foundation needs the face, its box, both eyes and the outer lips; without them,
        // isInitBase stays false.
        if (face == null || faceRect == null || faceRect.isEmpty() || eyeLeftLandmarks.isEmpty() || eyeRightLandmarks.isEmpty() || mouthOutLandmarks.isEmpty()) {
            return;
        }
        // Foundation works on a faceRect-sized bitmap; basePix holds one int per pixel of it.
        baseBitmap = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.ARGB_8888);
        baseCanvas = new Canvas(baseBitmap);
        basePix = new int[faceRect.width() * faceRect.height()];
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Eye outlines grown 1.6 times and the mouth 1.15 times around their own centres, in
        // faceRect coordinates.
        baseEyePathLeft = scaledPath(eyeLeftLandmarks, 1.6f, faceRect);
        baseEyePathRight = scaledPath(eyeRightLandmarks, 1.6f, faceRect);
        baseMouthPath = scaledPath(mouthOutLandmarks, 1.15f, faceRect);
        // White borders keep the foundation off the background, the hair and the neck.
        List<Landmark> left = face.getLeftSlimLandmarks(), right = face.getRightSlimLandmarks();
        // The left jaw list runs from landmark 0 to 8, so its first point is at the ear and its
        // last at the chin.
        PointF ear = left.get(0).getPoint(), chin = left.get(left.size() - 1).getPoint();
        border = jawBorder(left, faceRect.left, chin.y);
        border1 = jawBorder(right, faceRect.right, chin.y);
        border2 = new Path();
        // Band across the top of the face box, ending above the ear by 0.55 of the ear-to-chin
        // height: with the ear at y 300 and the chin at 500, it ends at 190.
        border2.addRect(faceRect.left, faceRect.top, faceRect.right, ear.y - (chin.y - ear.y) * 0.55f, Path.Direction.CW);
        border2.offset(-faceRect.left, -faceRect.top);
        border3 = new Path();
        // Everything in the face box below the chin.
        border3.addRect(faceRect.left, chin.y, faceRect.right, faceRect.bottom, Path.Direction.CW);
        border3.offset(-faceRect.left, -faceRect.top);
        baseDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        isInitBase = true;
    }

    public void LipInit() {
        if (mouthOutLandmarks.isEmpty()) {
            return;
        }
        // The mouth box padded by a tenth of its width: an 80 px mouth gets 8 px on each side,
        // clamped to the image.
        Rect bounds = bounds(mouthOutLandmarks, 0);
        float pad = bounds.width() * 0.1f;
        lipRect = bounds(mouthOutLandmarks, pad);
        lipOutPath = BeautyHelper.drawPath(mouthOutLandmarks);
        lipOutPath.offset(-lipRect.left, -lipRect.top);
        // The inner lips are optional; without them, an empty path clears nothing.
        lipInPath = mouthInLandmarks.isEmpty() ? new Path() : BeautyHelper.drawPath(mouthInLandmarks);
        lipInPath.offset(-lipRect.left, -lipRect.top);
        lipMaskBitmap = Bitmap.createBitmap(lipRect.width(), lipRect.height(), Bitmap.Config.ARGB_8888);
        lipCanvas = new Canvas(lipMaskBitmap);
        lipPixels = new int[lipRect.width() * lipRect.height()];
        // Lip pixels come from the saved base, not from the session bitmap, which may already hold
        // another effect.
        savedSessionBitmap.getPixels(lipPixels, 0, lipRect.width(), lipRect.left, lipRect.top, lipRect.width(), lipRect.height());
        // The edge blur is a fortieth of the mouth width, at least 1 px: 2 px for an 80 px mouth.
        BlurMaskFilter soft = new BlurMaskFilter(Math.max(1f, bounds.width() / 40f), BlurMaskFilter.Blur.NORMAL);
        lipOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lipOuterPaint.setMaskFilter(soft);
        lipInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lipInnerPaint.setMaskFilter(soft);
        // CLEAR makes the inner-mouth path erase the mask instead of painting it.
        lipInnerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        lipDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        isInitLip = true;
    }

    /**
     * size scales the blush ovals (1 is the usual cheek size).
     */
    public void BlushInit(int size) {
        if (slimLeftLandmarks.size() < 3 || slimRightLandmarks.size() < 3) {
            return;
        }
        // Item 2 of each jaw list is landmark 2 on the left and 14 on the right; item 1 is
        // landmarks 1 and 15.
        PointF left = slimLeftLandmarks.get(2).getPoint(), right = slimRightLandmarks.get(2).getPoint();
        float faceWidth = slimRightLandmarks.get(1).getPoint().x - slimLeftLandmarks.get(1).getPoint().x;
        // With a face 300 px wide and size 1, each oval has radii 36 and 24, centred 60 px in from
        // the jaw point.
        float rx = faceWidth * 0.12f * size, ry = faceWidth * 0.08f * size;
        // on the cheek, a fifth of the face width in from the jaw line
        RectF leftOval = new RectF(left.x + faceWidth * 0.2f - rx, left.y - ry, left.x + faceWidth * 0.2f + rx, left.y + ry);
        RectF rightOval = new RectF(right.x - faceWidth * 0.2f - rx, right.y - ry, right.x - faceWidth * 0.2f + rx, right.y + ry);
        // Padding of half the x radius leaves room for the blur, which uses the same radius; with
        // rx 36, that is 18 px.
        blushLeftRect = clamp(leftOval, rx / 2);
        blushRightRect = clamp(rightOval, rx / 2);
        blushLeftPath = new Path();
        blushLeftPath.addOval(leftOval, Path.Direction.CW);
        blushLeftPath.offset(-blushLeftRect.left, -blushLeftRect.top);
        blushRightPath = new Path();
        blushRightPath.addOval(rightOval, Path.Direction.CW);
        blushRightPath.offset(-blushRightRect.left, -blushRightRect.top);
        blushLeftBitmap = Bitmap.createBitmap(blushLeftRect.width(), blushLeftRect.height(), Bitmap.Config.ARGB_8888);
        blushRightBitmap = Bitmap.createBitmap(blushRightRect.width(), blushRightRect.height(), Bitmap.Config.ARGB_8888);
        blushLeftCanvas = new Canvas(blushLeftBitmap);
        blushRightCanvas = new Canvas(blushRightBitmap);
        blushLeftPix = new int[blushLeftRect.width() * blushLeftRect.height()];
        blushRightPix = new int[blushRightRect.width() * blushRightRect.height()];
        blushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blushPaint.setMaskFilter(new BlurMaskFilter(rx / 2, BlurMaskFilter.Blur.NORMAL));
        blushDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        isInitBlush = true;
    }

    public void EyeColorInit() {
        if (eyeLeftLandmarks.isEmpty() || eyeRightLandmarks.isEmpty()) {
            return;
        }
        // Eye box padded by a quarter of the eye's width on each side.
        leftMaskRect = eyeRect(eyeLeftLandmarks);
        rightMaskRect = eyeRect(eyeRightLandmarks);
        eyeColorLeftBp = Bitmap.createBitmap(leftMaskRect.width(), leftMaskRect.height(), Bitmap.Config.ARGB_8888);
        eyeColorRightBp = Bitmap.createBitmap(rightMaskRect.width(), rightMaskRect.height(), Bitmap.Config.ARGB_8888);
        pupilLeft = BeautyHelper.centre(eyeLeftLandmarks);
        pupilRight = BeautyHelper.centre(eyeRightLandmarks);
        // the iris is about 45% of the eye's width
        eyeRadius = (bounds(eyeLeftLandmarks, 0).width() + bounds(eyeRightLandmarks, 0).width()) / 2f * 0.45f;
        // At least 2 px, so the lens always has pixels.
        int size = Math.max(2, Math.round(eyeRadius));
        // The lens keeps its grey in the alpha: clear pupil, opaque iris, soft edges.
        eyeLensMaskPix = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // r is the distance from the lens centre, scaled so that 0 is the centre and 1 is
                // the edge.
                float r = (float) Math.hypot(x + 0.5f - size / 2f, y + 0.5f - size / 2f) / (size / 2f);
                // Alpha rises from 0 at r 0.3 to 1 at r 0.4 and falls from 1 at r 0.9 to 0 at r 1.
                // For example, r 0.35 gives min(0.5, 6.5) = 0.5.
                float alpha = Math.min(1f, Math.max(0f, Math.min((r - 0.3f) / 0.1f, (1f - r) / 0.1f)));
                // The RGB is white because the colour blend reads only the alpha.
                eyeLensMaskPix[y * size + x] = Color.argb(Math.round(alpha * 255), 255, 255, 255);
            }
        }
        eyeLensMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        eyeLensMask.setPixels(eyeLensMaskPix, 0, size, 0, 0, size, size);
        eyeLens = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        eyeLensCanvas = new Canvas(eyeLens);
        isInitEyeColor = true;
    }

    public void EnlargeEyesInit() {
        if (eyeLeftLandmarks.isEmpty() || eyeRightLandmarks.isEmpty()) {
            return;
        }
        // A square around the eye's centre, reaching 0.7 eye widths from it: a 40 px eye gives 28
        // px each way, 56 px across before clamping.
        enlargeLeftRect = enlargeRect(eyeLeftLandmarks);
        enlargeRightRect = enlargeRect(eyeRightLandmarks);
        isInitEnlarge = true;
    }

    /**
     * The eye paths are kept in the coordinates of their rects, which are the eye colour's mask
     * rects, as the eye colour effect offsets them.
     */
    public void BrightenEyesInit() {
        if (eyeLeftLandmarks.isEmpty() || eyeRightLandmarks.isEmpty()) {
            return;
        }
        // eyeRect gives the same rects as the eye colour's mask rects, so both effects share these
        // paths' coordinates.
        brightLeftRect = eyeRect(eyeLeftLandmarks);
        brightRightRect = eyeRect(eyeRightLandmarks);
        eyeLeftPath = BeautyHelper.drawPath(eyeLeftLandmarks);
        eyeLeftPath.offset(-brightLeftRect.left, -brightLeftRect.top);
        eyeRightPath = BeautyHelper.drawPath(eyeRightLandmarks);
        eyeRightPath.offset(-brightRightRect.left, -brightRightRect.top);
        isInitBrighten = true;
    }

    public void DarkCirclesInit() {
        if (eyeLeftLandmarks.isEmpty() || eyeRightLandmarks.isEmpty()) {
            return;
        }
        // Strips under each eye, cut from the saved base so dark circles are measured on the
        // unedited image.
        leftRectBag = bagRect(eyeLeftLandmarks);
        rightRectBag = bagRect(eyeRightLandmarks);
        leftEyeBag = Bitmap.createBitmap(savedSessionBitmap, leftRectBag.left, leftRectBag.top, leftRectBag.width(), leftRectBag.height());
        rightEyeBag = Bitmap.createBitmap(savedSessionBitmap, rightRectBag.left, rightRectBag.top, rightRectBag.width(), rightRectBag.height());
        // An oval inset 5% from the sides, 10% from the top and 15% from the bottom of the strip.
        leftEyeBagPath = bagPath(leftRectBag);
        rightEyeBagPath = bagPath(rightRectBag);
        isInitDarkCircle = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows the image's aspect ratio and is capped by the parent unless
        // unconstrained: 1080 wide with a 2000x1500 image gives 810.
        int height = width * filterBitmap.getHeight() / filterBitmap.getWidth();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the editors recycle the bitmaps once the result is saved
        if (filterBitmap == null || filterBitmap.isRecycled()) {
            return;
        }
        // The smaller of the two ratios fits the whole image; the leftover space is split evenly
        // on both sides to centre it.
        float scale = Math.min((float) getWidth() / filterBitmap.getWidth(), (float) getHeight() / filterBitmap.getHeight());
        int w = Math.round(filterBitmap.getWidth() * scale), h = Math.round(filterBitmap.getHeight() * scale);
        drawRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(filterBitmap, null, drawRect, paintBtm);
    }

    // the landmarks' bounds grown by pad on each side, inside the image
    private Rect bounds(List<Landmark> landmarks, float pad) {
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (Landmark landmark : landmarks) {
            r.union(landmark.getPoint().x, landmark.getPoint().y);
        }
        return clamp(r, pad);
    }

    private Rect clamp(RectF r, float pad) {
        // The left and top edges are floored and the right and bottom ceiled so fractional bounds
        // stay covered, then clamped to the image; a left of 3.4 with a pad of 2 becomes 1.
        return new Rect(Math.max(0, (int) Math.floor(r.left - pad)), Math.max(0, (int) Math.floor(r.top - pad)),
                Math.min(savedSessionBitmap.getWidth(), (int) Math.ceil(r.right + pad)),
                Math.min(savedSessionBitmap.getHeight(), (int) Math.ceil(r.bottom + pad)));
    }

    private Rect eyeRect(List<Landmark> eye) {
        // A 40 px wide eye is padded by 10 px on each side.
        return bounds(eye, bounds(eye, 0).width() * 0.25f);
    }

    private Rect enlargeRect(List<Landmark> eye) {
        PointF c = BeautyHelper.centre(eye);
        float half = bounds(eye, 0).width() * 0.7f;
        // A zero-size rect at the centre, grown by half on every side into a square.
        return clamp(new RectF(c.x, c.y, c.x, c.y), half);
    }

    // below the lower lid, a little wider than the eye and 0.6 eye widths deep
    private Rect bagRect(List<Landmark> eye) {
        Rect e = bounds(eye, 0);
        // For an eye box with x from 100 to 140 and a bottom at y 200, the strip covers x 96 to
        // 144 and y 200 to 224.
        return clamp(new RectF(e.left - e.width() * 0.1f, e.bottom, e.right + e.width() * 0.1f, e.bottom + e.width() * 0.6f), 0);
    }

    private Path bagPath(Rect bag) {
        Path path = new Path();
        path.addOval(new RectF(bag.width() * 0.05f, bag.height() * 0.1f, bag.width() * 0.95f, bag.height() * 0.85f), Path.Direction.CW);
        return path;
    }

    // the outline grown around its centre, in the coordinates of rect
    private Path scaledPath(List<Landmark> landmarks, float scale, Rect rect) {
        PointF c = BeautyHelper.centre(landmarks);
        Path path = new Path();
        for (int i = 0; i < landmarks.size(); i++) {
            PointF p = landmarks.get(i).getPoint();
            // Each point's offset from the centre is scaled: a point 10 px right of the centre
            // moves to 16 px at a scale of 1.6.
            float x = c.x + (p.x - c.x) * scale - rect.left, y = c.y + (p.y - c.y) * scale - rect.top;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    // the part of the face rect beyond the jaw line on one side, down to the chin
    private Path jawBorder(List<Landmark> jaw, float edgeX, float chinY) {
        Path path = new Path();
        // Starts at the face box edge on the top line, follows the jaw down, returns to the edge
        // at chin height and closes, enclosing the area between the jaw and the box side.
        path.moveTo(edgeX, faceRect.top);
        for (Landmark landmark : jaw) {
            path.lineTo(landmark.getPoint().x, landmark.getPoint().y);
        }
        path.lineTo(edgeX, chinY);
        path.close();
        path.offset(-faceRect.left, -faceRect.top);
        return path;
    }
}
