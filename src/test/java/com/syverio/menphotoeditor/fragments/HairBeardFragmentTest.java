/*
 * Tests the hair and beard sticker editors against a local StickerServer, with native graphics so
 * real pixels are drawn. Each test writes a flat-coloured 160x120 PNG and adds the editor to a
 * themed AppCompatActivity, then waits for categories and stickers to load over HTTP. It runs the
 * StoreStickersService the editor started so images reach DbDataSource, then taps, drags or
 * changes opacity and checks the saved file pixel by pixel. Results collects saved paths, or null
 * for each cancel, in order. Other tests cover a locked category opened through a dialog, server
 * errors, and an empty category list closing the editor.
 */
package com.syverio.menphotoeditor.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renmemex.stickerlib.api.ApiClient;
import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.model.MasterCategory;
import com.renmemex.stickerlib.model.StickerMain;
import com.renmemex.stickerlib.syncdb.StoreStickersService;
import com.syverio.menphotoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stickerserver.StickerServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HairBeardFragmentTest {
    /**
     * The photo is one flat colour, so any other colour in the saved file comes from a sticker.
     */
    private static final int W = 160, H = 120, PHOTO = 0xFF3050A0;
    private static final int HAIR_1 = 0xFFF24D24, BEARD_1 = 0xFF24F224;   // sample 101/1.png, 201/1.png

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener results in the order they came; a null entry is a cancel.
     */
    private final List<String> results = new ArrayList<>();
    private StickerServer server;
    private ActivityController<AppCompatActivity> host;
    private String photo;
    /**
     * The sticker set from the last StoreStickersService intent that was run, used to check its
     * category id.
     */
    private StickerMain lastStored;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        server = StickerServer.start(new File("stubs/stickerserver/sample"), 0);
        // Set before any editor is created, and cleared in tearDown so it does not carry over to
        // other tests.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        photo = new File(app.getCacheDir(), "photo.png").getPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup runs onCreate, so the editors' views inflate with the
        // app theme.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
        System.clearProperty(ApiClient.SERVER_URL_PROPERTY);
    }

    /**
     * Up to 1000 rounds, each advancing the looper 20 ms and sleeping 10 ms, so about 10 s of real
     * time before "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Adds the editor on the photo; its blocking "Downloading" dialog shows until the server answers. */
    private void add(Fragment f) {
        Bundle args = new Bundle();
        args.putString("srcPath", photo);
        args.putString("bodyType", "Style");
        f.setArguments(args);
        // commitNow attaches the fragment at once; loading from the server goes on afterwards.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
    }

    /** Opens the editor on the photo and waits for its first category's stickers and the layer's layout. */
    private void open(Fragment f, Callable<RecyclerView> stickers, Callable<View> layer) throws Exception {
        add(f);
        // Waits for the sticker list's adapter with its two sample stickers, and for the layer to
        // be laid out at the photo's 160x120 size.
        waitFor(() -> stickers.call().getAdapter() != null && stickers.call().getChildCount() == 2
                && layer.call().getWidth() == W && layer.call().getHeight() == H);
    }

    /** Runs the StoreStickersService the fragment started (Robolectric only records it) until it stored its images. */
    private void storeStickers() throws Exception {
        Intent intent;
        // Drains the queue of started services and runs only StoreStickersService ones; any others
        // are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(StoreStickersService.class.getName())) continue;
            lastStored = (StickerMain) intent.getSerializableExtra("sticker_main");
            // The service is created and sent one start command directly, as the system would.
            Robolectric.buildService(StoreStickersService.class, intent).create().startCommand(0, 1);
        }
        DbDataSource db = new DbDataSource(app);
        db.openDatabase();
        // Polls the database until the image of the set's last item is stored; throws if no store
        // service was started.
        String url = lastStored.getItems()[lastStored.getItems().length - 1].getActualitem_url();
        waitFor(() -> db.getImageByUrl(url) != null);
        db.closeDatabase();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));   // past the double-tap timeout
    }

    private static void tapFirstCell(RecyclerView list) {
        View cell = list.getChildAt(0);
        // Taps the centre of the first cell, in the list's coordinates.
        tap(list, (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f);
    }

    /** Taps the Done button and returns the saved photo, checking the listener got its path. */
    private Bitmap done(View doneButton) throws Exception {
        doneButton.performClick();
        // Waits for the listener and uses the first result, so each test may save only once.
        waitFor(() -> !results.isEmpty());
        assertNotNull(results.get(0));
        Bitmap saved = BitmapFactory.decodeFile(results.get(0));
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        return saved;
    }

    private static void assertColor(int expected, int actual) {
        String msg = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        // Each channel may differ by up to 12, which absorbs compression and blending rounding.
        assertTrue(msg, Math.abs(Color.red(expected) - Color.red(actual)) <= 12);
        assertTrue(msg, Math.abs(Color.green(expected) - Color.green(actual)) <= 12);
        assertTrue(msg, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12);
    }

    /** Every pixel outside the rectangle (grown by 3 px for JPEG ringing) is the photo's. */
    private static void assertPhotoOutside(Bitmap saved, int left, int top, int right, int bottom) {
        // A rectangle lying entirely off the image, such as -9 to -9, excludes nothing, so every
        // pixel is checked.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (x < left - 3 || x >= right + 3 || y < top - 3 || y >= bottom + 3)
                    assertColor(PHOTO, saved.getPixel(x, y));
    }

    /** Records each editor's result: the saved path, or null for a cancel. */
    private class Results implements HairFragment.EffectsClickListner, BeardFragment.EffectsClickListner {
        @Override
        public void onEffectApplied(String path) {
            results.add(path);
        }

        @Override
        public void onEffectCancel() {
            results.add(null);
        }
    }

    private HairFragment hair() {
        HairFragment f = new HairFragment();
        f.setOnEfectClickListner(new Results());
        return f;
    }

    private BeardFragment beard() {
        BeardFragment f = new BeardFragment();
        f.setOnEfectClickListner(new Results());
        return f;
    }

    private HairFragment openHair() throws Exception {
        HairFragment f = hair();
        open(f, () -> f.hairListView, () -> f.stickerView);
        return f;
    }

    private static boolean dialogShown() {
        // Throws if no dialog has been shown yet.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    /** Adds the editor, taps its first category once it shows, and waits for the dialog the tap shows to close. */
    private void tapFirstCategory(Fragment f, Callable<RecyclerView> categories) throws Exception {
        add(f);
        // The first category must be bound and the opening dialog closed before the tap.
        waitFor(() -> categories.call().findViewHolderForAdapterPosition(0) != null && !dialogShown());
        categories.call().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap itself opens a dialog at once; the test then waits for it to close and checks
        // the editor is still open.
        assertTrue(dialogShown());
        waitFor(() -> !dialogShown());
        assertTrue(f.isAdded());
    }

    @Test
    public void hairStickerIsSavedOverThePhoto() throws Exception {
        HairFragment f = openHair();
        // The layer lies over the photo where ImageViewTouch shows it.
        float[] m = new float[9];
        // The image matrix's translation is where ImageViewTouch places the photo inside its view,
        // so the layer must sit at the view's position plus that offset, within 1 px.
        f.mImageView.getImageMatrix().getValues(m);
        int[] photoAt = new int[2], layerAt = new int[2];
        f.mImageView.getLocationInWindow(photoAt);
        f.stickerView.getLocationInWindow(layerAt);
        assertEquals(photoAt[0] + m[Matrix.MTRANS_X], layerAt[0], 1f);
        assertEquals(photoAt[1] + m[Matrix.MTRANS_Y], layerAt[1], 1f);
        assertEquals("Style", f.titleText.getText().toString());
        // The sample has 3 hair categories, and the first has 2 stickers.
        assertEquals(3, f.hairCatTexts.getAdapter().getItemCount());
        assertEquals(2, f.hairListView.getAdapter().getItemCount());
        tapFirstCell(f.hairListView);   // not stored yet: no sticker, but the adjust bar shows
        assertNull(f.stickerView.getCurrentSticker());
        assertEquals(View.VISIBLE, f.adjustLayout.getVisibility());
        storeStickers();
        // The first category, 101, is the one the editor asked the service to store.
        assertEquals(101, lastStored.getCat_Id());
        tapFirstCell(f.hairListView);
        assertNotNull(f.stickerView.getCurrentSticker());

        Bitmap saved = done(f.mHairDone);
        // The 48 px sticker sits in the middle of the 160x120 layer, which covers the photo.
        assertColor(HAIR_1, saved.getPixel(80, 60));
        // The sticker covers 80 ± 24 by 60 ± 24, and everything outside that box must be the
        // photo.
        assertPhotoOutside(saved, 56, 36, 104, 84);
        assertFalse(f.isAdded());
    }

    @Test
    public void beardStickerMovedByDragIsSavedWhereItWasLeft() throws Exception {
        BeardFragment f = beard();
        open(f, () -> f.beardListView, () -> f.stickerView);
        assertEquals(3, f.beardCatTexts.getAdapter().getItemCount());
        storeStickers();
        assertEquals(201, lastStored.getCat_Id());
        tapFirstCell(f.beardListView);

        // Dragged far past the bottom right corner: the constrained layer keeps it just inside.
        touch(f.stickerView, MotionEvent.ACTION_DOWN, 80, 60);
        touch(f.stickerView, MotionEvent.ACTION_MOVE, 180, 140);
        touch(f.stickerView, MotionEvent.ACTION_MOVE, 300, 300);
        touch(f.stickerView, MotionEvent.ACTION_UP, 300, 300);
        Bitmap saved = done(f.mBeardDone);
        // Pinned to the bottom-right corner, the 48 px sticker spans 112 to 160 and 72 to 120, so
        // its centre is at 136, 96.
        assertColor(BEARD_1, saved.getPixel(136, 96));
        assertPhotoOutside(saved, 112, 72, 160, 120);
    }

    @Test
    public void lockedCategoryOpensAfterTheRewardedVideo() throws Exception {
        HairFragment f = openHair();
        storeStickers();
        DbDataSource db = new DbDataSource(app);
        db.openDatabase();
        // Category 103 starts locked.
        assertFalse(db.isCategoryLockStatusUnlocked(103));

        // The third category, at position 2, is the locked one.
        f.hairCatTexts.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // peek leaves the service queue as it is for the later storeStickers call.
        assertNull("nothing loads before the unlock", shadowOf(app).peekNextStartedService());
        // Confirming the dialog unlocks the category, and a service start follows.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        assertTrue(db.isCategoryLockStatusUnlocked(103));
        storeStickers();
        assertEquals(103, lastStored.getCat_Id());
        assertEquals(2, f.hairListView.getAdapter().getItemCount());
        db.closeDatabase();
    }

    @Test
    public void opacitySeekBarSetsTheSavedStickersAlpha() throws Exception {
        HairFragment f = openHair();
        storeStickers();
        tapFirstCell(f.hairListView);
        f.stickerOpacitySeekbar.setProgress(100);
        Bitmap saved = done(f.mHairDone);
        // Progress 100 blends the sticker at 100/255 over the photo. Red, for example, is (242 *
        // 100 + 48 * 155) / 255 = 124 in integer maths.
        int blended = Color.rgb((0xF2 * 100 + 0x30 * 155) / 255, (0x4D * 100 + 0x50 * 155) / 255,
                (0x24 * 100 + 0xA0 * 155) / 255);
        assertColor(blended, saved.getPixel(80, 60));
    }

    @Test
    public void closeRemovesOnlyTheSelectedSticker() throws Exception {
        HairFragment f = openHair();
        storeStickers();
        tapFirstCell(f.hairListView);

        tap(f.stickerView, 5, 5);   // beside the sticker: nothing is selected, close keeps it
        f.closeStcker.performClick();
        Bitmap layer = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Drawing the layer into a fresh bitmap shows the sticker is still there, although the
        // saved file is not involved.
        f.stickerView.draw(new Canvas(layer));
        assertColor(HAIR_1, layer.getPixel(80, 60));

        // A tap on the sticker selects it, so close now removes it and the saved photo is
        // unchanged.
        tap(f.stickerView, 80, 60);
        f.closeStcker.performClick();
        assertNull(f.stickerView.getCurrentSticker());
        assertPhotoOutside(done(f.mHairDone), -9, -9, -9, -9);   // the whole photo, unchanged
    }

    @Test
    public void saveDrawsTheStickerLayerOnTheUiThread() throws Exception {
        HairFragment f = openHair();
        storeStickers();
        tapFirstCell(f.hairListView);
        List<Thread> drawnOn = new CopyOnWriteArrayList<>();
        // The sticker's drawable is replaced by one showing the same sample image that records the
        // thread of every draw call.
        f.stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(app.getResources(),
                BitmapFactory.decodeFile("stubs/stickerserver/sample/hair/101/1.png")) {
            @Override
            public void draw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
                super.draw(canvas);
            }
        });
        assertColor(HAIR_1, done(f.mHairDone).getPixel(80, 60));
        assertFalse(drawnOn.isEmpty());
        // Every draw during the save must have run on the main looper's thread.
        for (Thread thread : drawnOn) assertEquals(getMainLooper().getThread(), thread);
    }

    @Test
    public void serverErrorStatusClosesTheDownloadingDialog() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, url + "missing/");   // the stand-in answers 404 here
        for (Fragment f : new Fragment[]{hair(), beard()}) {   // nothing cached: the editor closes
            add(f);
            waitFor(() -> !f.isAdded() && !dialogShown());
        }
        // Both editors closed, each reporting a cancel as null.
        assertEquals(Arrays.asList(null, null), results);

        // Categories cached by an earlier visit, but not their stickers: the category tap's request fails.
        DbDataSource db = new DbDataSource(app);
        db.openDatabase();
        db.insertCategories(new MasterCategory[]{new MasterCategory(101, 2, url + "images/hair/101/icon.png")});
        db.closeDatabase();
        HairFragment hair = hair();
        tapFirstCategory(hair, () -> hair.hairCatTexts);
        // After the failed request the sticker list stays invisible while the editor stays open.
        assertEquals(View.INVISIBLE, hair.hairListView.getVisibility());
        BeardFragment beard = beard();
        tapFirstCategory(beard, () -> beard.beardCatTexts);
        assertEquals(View.INVISIBLE, beard.beardListView.getVisibility());
    }

    @Test
    public void emptyCategoryListClosesTheEditorAndItsDialog() throws Exception {
        File empty = new File(app.getCacheDir(), "empty");
        // mkdirs returns false if the directory is already there, so the assert makes sure the
        // server gets a new, empty directory.
        assertTrue(empty.mkdirs());
        server.stop();
        server = StickerServer.start(empty, 0);   // its master JSONs list no categories
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        for (Fragment f : new Fragment[]{hair(), beard()}) {
            add(f);
            waitFor(() -> !f.isAdded() && !dialogShown());
        }
        // Both editors closed, each reporting a cancel as null.
        assertEquals(Arrays.asList(null, null), results);
    }
}
