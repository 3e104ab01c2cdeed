/*
 * Robolectric tests drive HeightFragment through its seek bar and its done and clear buttons, and
 * watch the outcome through an EffectsClickListner that stores the saved path and counts cancels.
 * Each test writes a PNG whose rows have their own colours into the activity's files directory,
 * opens the fragment on it with open(), then sends touches or clicks and advances the main looper
 * so the fragment's posted work runs. The stretch test checks three things: the saved image gained
 * exactly the seek bar's progress in rows, rows near the top kept their colour, and the last
 * source row landed at the new bottom.
 */
package com.syverio.menphotoeditor.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.syverio.menphotoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HeightFragmentTest {
    /**
     * H also appears in the row colour formula, so the tests can recompute any row's expected
     * colour from its index.
     */
    private static final int W = 240, H = 300;
    private AppCompatActivity activity;
    /**
     * Stays null until onEffectApplied reports a saved file.
     */
    private String appliedPath;
    private int cancels;

    @Before
    public void setUp() {
        // With the Choreographer paused, frame callbacks run only when the tests move the looper
        // clock with idleFor.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Each row of the photo has its own colour, so moved rows can be told apart. */
    public static String writePhoto(File dir, int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                photo.setPixel(x, y, Color.rgb(y * 255 / height, 80, 255 - y * 255 / height));
        File file = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the pixels decode back
            // unchanged.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private HeightFragment open(String srcPath) {
        HeightFragment fragment = new HeightFragment();
        Bundle args = new Bundle();
        args.putString("srcPath", srcPath);
        args.putString("bodyType", "Height");
        fragment.setArguments(args);
        // The listener fields outlive each fragment, so a second open() in the same test adds to
        // the same cancel count.
        fragment.setOnEfectClickListner(new HairFragment.EffectsClickListner() {
            @Override
            public void onEffectApplied(String path) {
                appliedPath = path;
            }

            @Override
            public void onEffectCancel() {
                cancels++;
            }
        });
        // commitNow attaches the fragment synchronously, and the 100 ms idle lets work it posted
        // while loading the photo run before the test looks at its views.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are equal and the y is the view's vertical middle, so only x decides
        // where the SeekBar is hit.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void stretchAndSave() throws Exception {
        HeightFragment fragment = open(writePhoto(activity.getFilesDir(), W, H));
        View root = fragment.getView();
        SeekBar seekBar = root.findViewById(R.id.height_adjust_seekbar);
        // a user's drag to 30% of the bar
        float x = seekBar.getPaddingLeft() + 0.3f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        // A down and up at the same x make the SeekBar jump to that spot without any move events.
        touch(seekBar, MotionEvent.ACTION_DOWN, x);
        touch(seekBar, MotionEvent.ACTION_UP, x);
        // The test treats the progress value as the number of rows added to the image height.
        int added = seekBar.getProgress();
        assertTrue("seek bar moved: " + added, added > 10);

        root.findViewById(R.id.img_height_increment_done).performClick();
        // Each round advances the looper 50 ms and sleeps 20 ms of real time, so a save running
        // off the main thread can post its result; the loop stops once appliedPath is set or after
        // 200 rounds.
        for (int i = 0; i < 200 && appliedPath == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull("listener got the saved path", appliedPath);
        Bitmap saved = BitmapFactory.decodeFile(appliedPath);
        assertEquals(W, saved.getWidth());
        // For example, a progress of 30 expects 330 rows.
        assertEquals(H + added, saved.getHeight());
        // Checks every 7th row while y stays below H/3-2, which is 98 for H=300; red and blue may
        // differ by less than 12.
        for (int y = 0; y < H / 3 - 2; y += 7) {
            int expected = Color.rgb(y * 255 / H, 80, 255 - y * 255 / H);
            int actual = saved.getPixel(W / 2, y);
            assertTrue("row " + y + " above the upper line unchanged",
                    Math.abs(Color.red(actual) - Color.red(expected)) < 12
                            && Math.abs(Color.blue(actual) - Color.blue(expected)) < 12);
        }
        // Row 299 of 300 has red 254 and blue 1, and it should now sit at the saved image's last
        // row.
        int lastExpected = Color.rgb((H - 1) * 255 / H, 80, 255 - (H - 1) * 255 / H);
        assertTrue("the bottom row moved down by the added rows",
                Math.abs(Color.red(saved.getPixel(W / 2, H + added - 1)) - Color.red(lastExpected)) < 12);
        // A successful save removes the fragment and reports no cancel.
        assertFalse(fragment.isAdded());
        assertEquals(0, cancels);
    }

    @Test
    public void releaseBeforeAnyStretchKeepsTheEditor() throws Exception {
        HeightFragment fragment = open(writePhoto(activity.getFilesDir(), W, H));
        SeekBar seekBar = fragment.getView().findViewById(R.id.height_adjust_seekbar);
        // a tap at the start of the bar, where it already is
        touch(seekBar, MotionEvent.ACTION_DOWN, 0);
        touch(seekBar, MotionEvent.ACTION_UP, 0);
        // Idling first lets any removal or cancel the release might post run before the asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, seekBar.getProgress());
        assertTrue(fragment.isAdded());
        assertEquals(0, cancels);
    }

    @Test
    public void clearAndMissingPathCancel() throws Exception {
        HeightFragment fragment = open(writePhoto(activity.getFilesDir(), W, H));
        fragment.getView().findViewById(R.id.img_height_increment_clear).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, cancels);
        assertFalse(fragment.isAdded());

        // A null srcPath cancels during open(), so the count passes 1 and the fragment is already
        // removed.
        HeightFragment noPhoto = open(null);
        assertTrue(cancels > 1);
        assertFalse(noPhoto.isAdded());
        // Neither the clear nor the missing photo reported a saved path.
        assertEquals(null, appliedPath);
    }
}
