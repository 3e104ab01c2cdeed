/*
 * Drives MainActivity end to end under Robolectric, starting it from the package's launcher intent
 * while a local StickerServer serves the sample directory at a URL passed through a system
 * property. One test answers the photo picker with a generated file and stretches the photo with
 * the height editor. Another opens every editor with no photo, and a third fetches a tattoo from
 * AccessoriesActivity and hands its result back. Frame callbacks are paused and work runs off the
 * main thread, so the helpers advance the main looper by set amounts and poll conditions. Each
 * test gets a fresh server and activity from launch, and stop tears down the activity before the
 * server.
 */
package com.syverio.menphotoeditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmemex.stickerlib.ui.AccessoriesActivity;
import com.renmemex.stickerlib.ui.AccessoriesActivityTest;
import com.syverio.menphotoeditor.fragments.BeardFragment;
import com.syverio.menphotoeditor.fragments.BeautyFragment;
import com.syverio.menphotoeditor.fragments.EyesFragment;
import com.syverio.menphotoeditor.fragments.HairFragment;
import com.syverio.menphotoeditor.fragments.HeightFragment;
import com.syverio.menphotoeditor.fragments.HeightFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stickerserver.StickerServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StickerServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // With the Choreographer paused, frame callbacks run only when the looper is idled, so
        // time moves only through idle and waitFor.
        ShadowChoreographer.setPaused(true);
        // Port 0 lets the server take any free port; getPort reads it back for the URL.
        server = StickerServer.start(new File("stubs/stickerserver/sample"), 0);
        // Set before the activity is built, so the URL is already in place when the activity
        // starts.
        System.setProperty("sticker.server.url", "http://127.0.0.1:" + server.getPort() + "/");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Confirms the manifest's launcher entry is MainActivity, so the test starts the same
        // screen a user does.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle(100);
    }

    @After
    public void stop() {
        // The activity goes through its whole lifecycle before the server it may still be calling
        // is stopped.
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 400 times, each round advancing looper time by 50 ms and sleeping 20 ms of real
     * time for background threads. That is about 8 s real and 20 s looper time, after which the
     * final assert fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The event has the same down and event time and is sent straight to the view, then recycled
     * back to the pool once dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Throws if the view shows no drawable or one that is not a BitmapDrawable.
     */
    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Null whenever no editor fragment sits in the container, which the tests use as the sign that
     * an editor has closed.
     */
    private Fragment editor() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.editor_container);
    }

    @Test
    public void pickedPhotoStretchedByHeightBecomesThePhoto() throws Exception {
        activity.findViewById(R.id.btn_pick).performClick();
        // The click must have started an activity for result; its intent is kept so the answer can
        // be matched to it.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A 240x300 image written to the cache dir stands in for the user's chosen photo.
        File photo = new File(HeightFragmentTest.writePhoto(activity.getCacheDir(), 240, 300));
        // Answers the pick as the picker would, returning a file URI for the image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The photo is shown at its full 300 px height.
        assertEquals(300, shown(R.id.main_photo).getHeight());
        idle(100);

        activity.findViewById(R.id.btn_height).performClick();
        // The fragment must exist and have a view before its seek bar can be found.
        waitFor(() -> editor() instanceof HeightFragment && editor().getView() != null);
        idle(100);
        SeekBar seekBar = editor().getView().findViewById(R.id.height_adjust_seekbar);
        // The tap lands a quarter of the way along the track. For example, width 400 with 20 px
        // padding on each side gives 20 + 0.25 * 360 = 110.
        float x = seekBar.getPaddingLeft() + 0.25f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        touch(seekBar, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f);
        touch(seekBar, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f);
        // Progress is read back after the tap and used as the number of pixels added to the
        // height.
        int added = seekBar.getProgress();
        assertTrue(added > 0);
        editor().getView().findViewById(R.id.img_height_increment_done).performClick();
        // Done closes the editor, and the main photo is then 300 plus that progress tall.
        waitFor(() -> editor() == null);
        assertEquals(300 + added, shown(R.id.main_photo).getHeight());
    }

    @Test
    public void eachEditorOpensWithItsBodyTypeAndClosesWithoutAPhoto() throws Exception {
        List<String> opened = new ArrayList<>();
        // Records class, bodyType and srcPath of each fragment as it is created; false leaves out
        // child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, Bundle state) {
                opened.add(f.getClass().getSimpleName() + ":" + f.getArguments().getString("bodyType")
                        + ":" + f.getArguments().getString("srcPath"));
            }
        }, false);
        int[] buttons = {R.id.btn_hair, R.id.btn_beard, R.id.btn_eyes, R.id.btn_foundation, R.id.btn_blush,
                R.id.btn_lips, R.id.btn_height};
        for (int i = 0; i < buttons.length; i++) {
            int count = i + 1;
            activity.findViewById(buttons[i]).performClick();
            // Each click must create exactly one more editor, and that editor must have closed
            // itself, since no photo was picked.
            waitFor(() -> opened.size() == count && editor() == null);
        }
        // The "null" parts come from concatenating the missing srcPath argument.
        assertEquals(List.of(HairFragment.class.getSimpleName() + ":Hair:null",
                BeardFragment.class.getSimpleName() + ":Beard:null",
                EyesFragment.class.getSimpleName() + ":Eyes:null",
                BeautyFragment.class.getSimpleName() + ":Foundation:null",
                BeautyFragment.class.getSimpleName() + ":Blush:null",
                BeautyFragment.class.getSimpleName() + ":Lips:null",
                HeightFragment.class.getSimpleName() + ":Height:null"), opened);
        assertNull(((ImageView) activity.findViewById(R.id.main_photo)).getDrawable());
    }

    @Test
    public void tattooStickerIsShownOverThePhoto() throws Exception {
        activity.findViewById(R.id.btn_tattoos).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccessoriesActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("Tattoos", request.intent.getStringExtra("category"));

        // The picker is built from the same intent, so it receives the category extra.
        ActivityController<AccessoriesActivity> picker = Robolectric.buildActivity(AccessoriesActivity.class, request.intent).setup();
        RecyclerView grid = picker.get().findViewById(com.renmemex.stickerlib.R.id.gridView);
        // Waits until the first grid cell shows a loaded bitmap from the server.
        waitFor(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        AccessoriesActivityTest.runStartedServices();
        View cell = grid.getChildAt(0);
        // Taps 5 px inside the first cell's top-left corner, in the grid's coordinates.
        touch(grid, MotionEvent.ACTION_DOWN, cell.getLeft() + 5, cell.getTop() + 5);
        touch(grid, MotionEvent.ACTION_UP, cell.getLeft() + 5, cell.getTop() + 5);
        idle(9000);
        View apply = picker.get().findViewById(com.renmemex.stickerlib.R.id.native_ad_apply_sticker);
        // The click is repeated on every poll until the picker finishes, so one ignored click does
        // not fail the test.
        waitFor(() -> {
            apply.performClick();
            return picker.get().isFinishing();
        });
        // Result intent and code are read before the picker is destroyed.
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        picker.pause().stop().destroy();

        // The picker's result is given to the main activity as the answer to its original request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The stickerImage extra is a file path; its decoded bitmap must match what main_sticker
        // shows pixel for pixel.
        Bitmap sticker = BitmapFactory.decodeFile(result.getStringExtra("stickerImage"));
        assertNotNull(sticker);
        assertTrue(shown(R.id.main_sticker).sameAs(sticker));
    }
}
