/*
 * Tests the eyes and beauty editors on a portrait painted in flat colours and saved as a PNG. Each
 * fragment is opened with srcPath and bodyType arguments, and the tests compare the file it saves,
 * or its filterBitmap preview, with the painted photo pixel by pixel. AsyncTask work goes to a
 * PausedExecutorService so settle can run queued tasks and the main looper in step. One test
 * switches back to the real executors to check that effect passes draw one at a time. The Results
 * listener writes the appliedPath and cancels fields that assertions read, while x and y turn
 * face-box units into pixels and diff and distance measure change.
 */
package com.syverio.menphotoeditor.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syverio.menphotoeditor.R;
import com.syverio.menphotoeditor.beautylib.BeautyHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The eyes and beauty editors on a 480x640 portrait. The face is painted where a portrait's face
 * sits: the detector (a stand-in) reports its box as the central square of half the width, 40% down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EyesBeautyFragmentTest {
    /**
     * The photo size matches the 480 dp wide screen the qualifiers set.
     */
    private static final int W = 480, H = 640;
    /**
     * Each feature gets its own flat colour so distance can pick out its pixels by exact match.
     */
    private static final int SKIN = Color.rgb(214, 170, 140), IRIS = Color.rgb(100, 70, 45), LIP = Color.rgb(200, 110, 110),
            DARK = Color.rgb(170, 125, 100);
    /**
     * Tasks wait in this executor until runAll is called, which keeps background work in step with
     * the test.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private AppCompatActivity activity;
    private Bitmap photo;
    private String photoPath;
    /**
     * Null until an editor reports Done, and reset by tests that open several editors in turn.
     */
    private String appliedPath;
    private int cancels;

    // face box units to pixels: the box is 240 px wide at (120, 136)
    private static float x(double u) {
        // For example, x(0.31) = 120 + 74.4 = 194.4 and x(0.69) = 285.6, the two eye centres.
        return (float) (120 + 240 * u);
    }

    private static float y(double v) {
        // For example, y(0.36) = 136 + 86.4 = 222.4, the eye line.
        return (float) (136 + 240 * v);
    }

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        // Every AsyncTask started from here on queues in the paused executor rather than running
        // on its own.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.rgb(40, 60, 90));
        Paint p = new Paint();
        p.setColor(SKIN);
        // The skin oval spans x 124.8 to 355.2 and y 100 to 388, a little wider and taller than
        // the face box.
        c.drawOval(new RectF(x(0.02), y(-0.15), x(0.98), y(1.05)), p);
        for (double u : new double[]{0.31, 0.69}) {
            p.setColor(DARK);
            // An under-eye patch 10 to 24 px below the eye centre, where dark-circle correction
            // acts; it does not touch the white eye oval.
            c.drawOval(new RectF(x(u) - 20, y(0.36) + 10, x(u) + 20, y(0.36) + 24), p);
            p.setColor(Color.WHITE);
            // A 48x16 white eye, then an iris of radius 8 and a pupil of radius 3 at the same
            // centre.
            c.drawOval(new RectF(x(u) - 24, y(0.36) - 8, x(u) + 24, y(0.36) + 8), p);
            p.setColor(IRIS);
            c.drawCircle(x(u), y(0.36), 8, p);
            p.setColor(Color.BLACK);
            c.drawCircle(x(u), y(0.36), 3, p);
        }
        p.setColor(LIP);
        c.drawOval(new RectF(x(0.34), y(0.745), x(0.66), y(0.885)), p);
        p.setColor(Color.rgb(90, 30, 30));
        // A darker mouth line across the middle of the lip oval.
        c.drawOval(new RectF(x(0.37), y(0.79), x(0.63), y(0.82)), p);
        File file = new File(activity.getFilesDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file decodes back to exactly these pixels and diff can
            // require near-zero change.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photoPath = file.getAbsolutePath();
    }

    @After
    public void tearDown() {
        executor.shutdown();
    }

    /**
     * commitNow attaches the fragment and builds its view at once, and settle then lets its
     * loading work finish.
     */
    private <T extends Fragment> T open(T fragment, String bodyType) {
        Bundle args = new Bundle();
        args.putString("srcPath", photoPath);
        args.putString("bodyType", bodyType);
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment;
    }

    /** Records each editor's result: the applied path, or a counted cancel. */
    private class Results implements EyesFragment.EffectsClickListner, BeautyFragment.EffectsClickListner {
        @Override
        public void onEffectApplied(String path) {
            appliedPath = path;
        }

        @Override
        public void onEffectCancel() {
            cancels++;
        }
    }

    private EyesFragment openEyes() {
        EyesFragment fragment = new EyesFragment();
        fragment.setOnEfectClickListner(new Results());
        return open(fragment, null);
    }

    private BeautyFragment openBeauty(String bodyType) {
        BeautyFragment fragment = new BeautyFragment();
        fragment.setOnEfectClickListner(new Results());
        return open(fragment, bodyType);
    }

    /** Runs the queued AsyncTask work and the main looper until both stay quiet. */
    private void settle() {
        // Up to 40 rounds, each advancing the looper 20 ms and running every queued task. The loop
        // returns only after three rounds in a row queued nothing, because main-thread work may
        // start more tasks. Otherwise the test fails.
        for (int i = 0, quiet = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet = executor.runAll() == 0 ? quiet + 1 : 0;
            if (quiet == 3) {
                return;
            }
        }
        fail("tasks kept coming");
    }

    private void click(Fragment fragment, int id) {
        // performClick returns true only when a click listener handled the click, so a button with
        // no listener fails here.
        assertTrue(fragment.getView().findViewById(id).performClick());
        settle();
    }

    /** Lays the screen out and taps the palette swatch at position. */
    private void pickColour(Fragment fragment, int listId, int position) {
        // With frames paused no layout pass happens by itself, and the RecyclerView needs one
        // before it has view holders to tap.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, W, 800);
        RecyclerView list = fragment.getView().findViewById(listId);
        // Throws if the swatch at this position was not laid out within the 800 px height.
        View swatch = list.findViewHolderForAdapterPosition(position).itemView;
        // The swatch centre, in the list's coordinates, which is where the event is dispatched.
        float sx = swatch.getLeft() + swatch.getWidth() / 2f, sy = swatch.getTop() + swatch.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, sx, sy, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    private Bitmap saved() {
        assertNotNull("listener got the saved path", appliedPath);
        Bitmap saved = BitmapFactory.decodeFile(appliedPath);
        // diff reads every pixel of the W by H photo, so the saved image must be full size.
        assertEquals(W, saved.getWidth());
        return saved;
    }

    /** Mean per-channel difference between the saved image and the photo, inside r or (inside false) outside it. */
    private double diff(Bitmap saved, Rect r, boolean inside) {
        double sum = 0;
        int n = 0;
        for (int py = 0; py < H; py++) {
            for (int px = 0; px < W; px++) {
                // An empty Rect contains nothing, so with inside false every pixel is counted, as
                // in the cancel test.
                if (r.contains(px, py) == inside) {
                    int a = photo.getPixel(px, py), b = saved.getPixel(px, py);
                    sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
                    n++;
                }
            }
        }
        // Dividing by n and then by the 3 channels gives the mean change per channel, on a 0 to
        // 255 scale.
        return sum / n / 3;
    }

    /** Mean distance to colour, over the pixels in r that the photo painted with original. */
    private double distance(Bitmap image, Rect r, int original, int colour) {
        double sum = 0;
        int n = 0;
        for (int py = r.top; py < r.bottom; py++) {
            for (int px = r.left; px < r.right; px++) {
                // Only pixels painted exactly in original are used, which leaves out anti-aliased
                // edges and other features.
                if (photo.getPixel(px, py) == original) {
                    int a = image.getPixel(px, py);
                    sum += Math.sqrt(Math.pow(Color.red(a) - Color.red(colour), 2) + Math.pow(Color.green(a) - Color.green(colour), 2)
                            + Math.pow(Color.blue(a) - Color.blue(colour), 2));
                    n++;
                }
            }
        }
        // At least 21 such pixels are needed for the mean to say anything.
        assertTrue(n > 20);
        return sum / n;
    }

    private static Rect eyes() {
        // Both eyes with margin: about x 164 to 315 and y 192 to 262, which takes in the under-eye
        // patches that end at 246.
        return new Rect((int) x(0.31) - 30, (int) y(0.36) - 30, (int) x(0.69) + 30, (int) y(0.36) + 40);
    }

    @Test
    public void lipsTintedTowardsThePickedColour() {
        BeautyFragment fragment = openBeauty("Lips");
        // The field is read straight from the view to check that setup found the lips before any
        // colour is picked.
        assertTrue("landmarks found and lips set up", fragment.makeUpView.isInitLip);
        pickColour(fragment, R.id.beauty_recycler_view, 3);
        click(fragment, R.id.img_beauty_done);
        Bitmap saved = saved();
        assertFalse(fragment.isAdded());
        int violet = BeautyHelper.colorPaletteLip[3];
        // The inner part of the lips, about x 220 to 259 and y 320 to 344, away from the oval's
        // blended edge.
        Rect lips = new Rect((int) x(0.42), (int) y(0.77), (int) x(0.58), (int) y(0.87));
        double before = distance(photo, lips, LIP, violet), after = distance(saved, lips, LIP, violet);
        // The mean distance to the picked colour must fall by more than 15.
        assertTrue("lips " + before + " -> " + after + " from the colour", after < before - 15);
        // Everything outside a rectangle around the mouth must stay within 1.5 of the photo.
        double rest = diff(saved, new Rect((int) x(0.3), (int) y(0.7), (int) x(0.7), (int) y(0.93)), false);
        assertTrue("the rest unchanged: " + rest, rest < 1.5);
    }

    @Test
    public void eyeColourConfirmedThenSaved() {
        EyesFragment fragment = openEyes();
        // The colour option has to be opened, picked and confirmed with the option Done before the
        // editor's Done saves it.
        click(fragment, R.id.text_eye_color);
        pickColour(fragment, R.id.eye_color_recycler_view, 1);
        click(fragment, R.id.img_eye_option_done);
        click(fragment, R.id.img_eyes_done);
        Bitmap saved = saved();
        int green = BeautyHelper.colorPaletteEyeColor[1];
        for (double u : new double[]{0.31, 0.69}) {
            // A 15x15 square around each eye centre; only its IRIS-coloured pixels count, so the
            // black pupil is left out.
            Rect iris = new Rect((int) x(u) - 7, (int) y(0.36) - 7, (int) x(u) + 8, (int) y(0.36) + 8);
            double before = distance(photo, iris, IRIS, green), after = distance(saved, iris, IRIS, green);
            assertTrue("iris " + before + " -> " + after + " from the colour", after < before - 10);
        }
        double rest = diff(saved, eyes(), false);
        assertTrue("the rest unchanged: " + rest, rest < 1.5);
        assertEquals(0, cancels);
    }

    @Test
    public void enlargeBrightenAndDarkCirclesChangeTheirRegion() {
        int[] options = {R.id.text_eye_enlarge, R.id.text_eye_brighten, R.id.text_eye_dark_circle};
        for (int option : options) {
            // Reset so saved() reads this editor's output rather than the previous one's.
            appliedPath = null;
            EyesFragment fragment = openEyes();
            click(fragment, option);
            click(fragment, R.id.img_eye_option_done);
            click(fragment, R.id.img_eyes_done);
            Bitmap saved = saved();
            // The dark-circle option is checked on the under-eye band, and enlarge and brighten on
            // the left eye itself.
            Rect region = option == R.id.text_eye_dark_circle
                    ? new Rect((int) x(0.31) - 14, (int) y(0.36) + 13, (int) x(0.31) + 14, (int) y(0.36) + 21)
                    : new Rect((int) x(0.31) - 20, (int) y(0.36) - 7, (int) x(0.31) + 20, (int) y(0.36) + 7);
            // The region must change by a mean of more than 3 per channel, while pixels outside
            // both eyes stay within 1.5.
            double changed = diff(saved, region, true), rest = diff(saved, eyes(), false);
            String name = activity.getResources().getResourceEntryName(option);
            assertTrue(name + " changed its region: " + changed, changed > 3);
            assertTrue(name + " left the rest: " + rest, rest < 1.5);
        }
        assertEquals(0, cancels);
    }

    @Test
    public void foundationAndBlushChangeTheirRegion() {
        for (String bodyType : new String[]{"Foundation", "Blush"}) {
            appliedPath = null;
            BeautyFragment fragment = openBeauty(bodyType);
            pickColour(fragment, R.id.beauty_recycler_view, 5);
            click(fragment, R.id.img_beauty_done);
            Bitmap saved = saved();
            // Foundation is checked on a broad cheek area and blush on a smaller patch inside it.
            Rect region = bodyType.equals("Foundation") ? new Rect((int) x(0.2), (int) y(0.45), (int) x(0.4), (int) y(0.7))
                    : new Rect((int) x(0.22), (int) y(0.54), (int) x(0.3), (int) y(0.61));
            double changed = diff(saved, region, true);
            // Outside a rectangle from x 84 to 396 and from the top to y 424, which covers the
            // whole face oval, nothing may change.
            double rest = diff(saved, new Rect((int) x(-0.15), 0, (int) x(1.15), (int) y(1.2)), false);
            assertTrue(bodyType + " changed its region: " + changed, changed > 3);
            assertTrue(bodyType + " left the rest: " + rest, rest < 1.5);
        }
    }

    @Test
    public void optionCancelRestoresTheLastConfirmedImage() {
        EyesFragment fragment = openEyes();
        click(fragment, R.id.text_eye_color);
        click(fragment, R.id.img_eye_option_done);
        // A copy is needed because filterBitmap may be redrawn in place by the next preview.
        Bitmap confirmed = fragment.makeUpView.filterBitmap.copy(Bitmap.Config.ARGB_8888, false);
        click(fragment, R.id.text_eye_brighten);
        assertFalse("brighten previewed", fragment.makeUpView.filterBitmap.sameAs(confirmed));
        click(fragment, R.id.img_eye_option_clear);
        assertTrue("cancel shows the confirmed eye colour", fragment.makeUpView.filterBitmap.sameAs(confirmed));
        click(fragment, R.id.img_eyes_done);
        // Swapping in the confirmed image makes diff compare the saved file with it, and the empty
        // Rect makes every pixel count.
        photo = confirmed;
        double d = diff(saved(), new Rect(), false);
        assertTrue("saved the confirmed image: " + d, d < 1.5);
    }

    @Test
    public void eyeColourRepeatsAndCompareAfterCancelShowTheChoice() {
        EyesFragment fragment = openEyes();
        click(fragment, R.id.text_eye_color);
        pickColour(fragment, R.id.eye_color_recycler_view, 1);
        Bitmap green = fragment.makeUpView.filterBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Going to another colour and back must give the very same green, so a repeat tap does not
        // build on the previous colour.
        pickColour(fragment, R.id.eye_color_recycler_view, 0);
        pickColour(fragment, R.id.eye_color_recycler_view, 1);
        assertTrue("green again shows the same green", fragment.makeUpView.filterBitmap.sameAs(green));
        click(fragment, R.id.img_eye_option_clear);
        View compare = fragment.getView().findViewById(R.id.compare_eyes);
        long now = SystemClock.uptimeMillis();
        // A press and release on the compare view, which must leave the plain photo showing rather
        // than the cancelled green.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
            compare.dispatchTouchEvent(event);
            event.recycle();
        }
        double d = diff(fragment.makeUpView.filterBitmap, eyes(), true);
        assertTrue("compare after cancel shows the photo, not the cancelled colour: " + d, d < 0.5);
    }

    /** A session canvas whose draws take a while, as on a phone, and which counts how many run at once. */
    private static class SlowCanvas extends Canvas {
        /**
         * drawing counts draws in progress and most keeps the highest count seen.
         */
        volatile int drawing, most;

        SlowCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            synchronized (this) {
                // Updated under the lock so two threads starting at once cannot both read the same
                // count.
                most = Math.max(most, ++drawing);
            }
            try {
                // The 30 ms pause keeps a draw open long enough for an overlapping pass to be
                // counted.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            super.drawBitmap(bitmap, left, top, paint);
            synchronized (this) {
                drawing--;
            }
        }
    }

    /** Quick palette taps on the real executors: one effect pass draws at a time, the last tap wins. */
    @Test
    public void quickColourTapsDrawOneAtATime() throws Exception {
        EyesFragment eyes = openEyes();
        click(eyes, R.id.text_eye_color);
        BeautyFragment beauty = openBeauty("Foundation");
        // From here AsyncTask runs on its real executors, so settle's runAll finds nothing and the
        // taps below follow each other quickly.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Every effect pass that draws through sessionCanvas is now slowed and counted.
        SlowCanvas eyesCanvas = new SlowCanvas(eyes.makeUpView.sessionBitmap), beautyCanvas = new SlowCanvas(beauty.makeUpView.sessionBitmap);
        eyes.makeUpView.sessionCanvas = eyesCanvas;
        beauty.makeUpView.sessionCanvas = beautyCanvas;
        // Three taps on each palette in turn, alternating editors, without waiting for any pass to
        // finish.
        for (int i = 1; i <= 3; i++) {
            pickColour(eyes, R.id.eye_color_recycler_view, i);
            pickColour(beauty, R.id.beauty_recycler_view, i);
        }
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker counts down only after
        // everything queued on it before it.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(20, TimeUnit.SECONDS));
        // Delivers the results that the finished tasks posted to the main thread.
        shadowOf(getMainLooper()).idle();
        assertEquals("eye colour passes at once", 1, eyesCanvas.most);
        assertEquals("foundation passes at once", 1, beautyCanvas.most);
        // The last tap in the loop was position 3, so this snapshot must show that colour.
        Bitmap last = eyes.makeUpView.filterBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Back on the paused executor, picking 3 again must give the same image, so the final
        // result came from the last tap.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        pickColour(eyes, R.id.eye_color_recycler_view, 3);
        assertTrue("the last tapped colour shows", eyes.makeUpView.filterBitmap.sameAs(last));
    }

    @Test
    public void clearReportsACancel() {
        BeautyFragment beauty = openBeauty("Lips");
        // Clear reports one cancel and removes the beauty editor.
        click(beauty, R.id.img_beauty_clear);
        assertEquals(1, cancels);
        assertFalse(beauty.isAdded());

        EyesFragment eyes = openEyes();
        click(eyes, R.id.text_eye_enlarge);
        // While the enlarge option is open, the editor's clear does nothing; the option's clear
        // must come first.
        click(eyes, R.id.img_eyes_clear);
        assertTrue("ignored while an option is open", eyes.isAdded());
        click(eyes, R.id.img_eye_option_clear);
        click(eyes, R.id.img_eyes_clear);
        assertEquals(2, cancels);
        assertFalse(eyes.isAdded());
        // No editor in this test reported Done.
        assertEquals(null, appliedPath);
    }
}
