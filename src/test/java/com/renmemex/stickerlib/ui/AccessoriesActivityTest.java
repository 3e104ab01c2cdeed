/*
 * Drives AccessoriesActivity through Robolectric against a local StickerServer, whose URL reaches
 * the app through the "sticker.server.url" property set before each activity starts. Each test
 * starts the activity with category, app id and ad unit extras. It then waits by idling the main
 * looper until network images show, and checks the grid, the category icons, the download panel,
 * the result intent or the stored database. Services that the activity starts are run by the test
 * through runStartedServices. serveCopy swaps in a server over a temporary copy of the sample, so
 * a test can replace or delete files.
 */
package com.renmemex.stickerlib.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renmemex.stickerlib.R;
import com.renmemex.stickerlib.db.DbDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stickerserver.StickerServer;

@RunWith(RobolectricTestRunner.class)
public class AccessoriesActivityTest {
    private static final String SAMPLE = "stubs/stickerserver/sample/accessories/";
    /**
     * Replaced by serveCopy, and set to null by tests that stop it early, which the teardown
     * checks.
     */
    private StickerServer server;
    private ActivityController<AccessoriesActivity> controller;
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        server = StickerServer.start(new File("stubs/stickerserver/sample"), 0);
        System.setProperty("sticker.server.url", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        // The activity is torn down before the server stops. The controller is null only if the
        // test never started an activity.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    private AccessoriesActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccessoriesActivity.class)
                .putExtra("category", "Accessories").putExtra("APP_ID", "app").putExtra("ADD_UNIT_ID", "unit");
        // setup takes the activity through create, start and resume, so its views are laid out and
        // its loading has begun.
        controller = Robolectric.buildActivity(AccessoriesActivity.class, intent).setup();
        return controller.get();
    }

    /** Serves a copy of the sample that the test may change; returns its accessories folder. */
    private File serveCopy() throws IOException {
        Path from = new File(SAMPLE).toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the root first and parents before children, so each folder in the
            // copy exists before its files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, temp.getRoot().toPath().resolve("accessories").resolve(from.relativize(path).toString()));
        }
        // The new server gets a new port, so the property is reset and any activity started
        // afterwards reaches the copy.
        server.stop();
        server = StickerServer.start(temp.getRoot(), 0);
        System.setProperty("sticker.server.url", "http://127.0.0.1:" + server.getPort() + "/");
        return new File(temp.getRoot(), "accessories");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop allows at most 400 rounds of 50 ms, which is 20 s, idling the main looper each
        // round so that image callbacks run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the grid shows count cells, the last one with its picture. */
    private static void waitForImages(RecyclerView grid, int count) throws InterruptedException {
        // The cell count alone is not enough: the last cell must also hold a BitmapDrawable, so
        // its picture has arrived.
        waitFor(() -> grid.getChildCount() == count
                && ((ImageView) grid.getChildAt(count - 1)).getDrawable() instanceof BitmapDrawable);
    }

    private static Bitmap sample(String name) {
        try {
            byte[] png = Files.readAllBytes(new File(SAMPLE + name).toPath());
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Bitmap cellBitmap(RecyclerView grid, int index) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(index)).getDrawable()).getBitmap();
    }

    private static void tap(View view, View child) {
        // The tap goes to the child's centre in the parent's coordinates; for example, a child at
        // left 0 with width 200 gives x = 100.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down 50 ms later, well short of a long press, so the pair
        // counts as a tap on the RecyclerView's item.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The system runs the services the activity starts: here the test does. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        // The loop goes on until no started service is left, so services started by the ones it
        // runs are run as well. Each is created from the class named in its intent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    @Test
    public void pickStickerCountsDownAndAppliesItsBitmap() throws Exception {
        // a sticker of moderate resolution: its bitmap alone outgrows a binder transaction
        Bitmap sticker = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        // At 1000 × 1000 pixels of 4 bytes each, the sticker is 4,000,000 bytes, which is well
        // over the 1 MiB limit that the parcel check below enforces.
        sticker.eraseColor(Color.BLUE);
        // The blue sticker replaces 301/2.png in the served copy, so the applied result can be
        // compared with it exactly.
        try (FileOutputStream out = new FileOutputStream(new File(serveCopy(), "301/2.png"))) {
            sticker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AccessoriesActivity activity = start();
        RecyclerView icons = activity.findViewById(R.id.recyclerViewIcons);
        RecyclerView grid = activity.findViewById(R.id.gridView);
        waitForImages(grid, 2);
        assertEquals("Accessories", ((TextView) activity.findViewById(R.id.stickers_text)).getText().toString());
        assertEquals(2, icons.getAdapter().getItemCount());
        // The first cell still shows the unchanged sample 301/1.png.
        assertTrue(cellBitmap(grid, 0).sameAs(sample("301/1.png")));
        // as many 88dp columns as the grid's width holds
        int columnWidth = Math.round(88 * activity.getResources().getDisplayMetrics().density);
        // For example, a density of 2 gives 176 px columns, and a 1080 px grid then holds 1080 /
        // 176 = 6 of them.
        assertEquals(grid.getWidth() / columnWidth, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        runStartedServices();

        // Tapping the second cell picks the blue sticker and opens the download panel.
        tap(grid, grid.getChildAt(1));
        View overlay = activity.findViewById(R.id.native_ad_root_layout);
        TextView apply = activity.findViewById(R.id.native_ad_apply_sticker);
        TextView done = activity.findViewById(R.id.native_ad_done);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // After 7.5 s the bar reads 70, the text still says Downloading and apply stays hidden.
        // One second more switches the text to Done and shows apply.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertEquals(70, ((ProgressBar) activity.findViewById(R.id.native_ad_loading_progress)).getProgress());
        assertEquals("Downloading", done.getText().toString());
        assertEquals(View.INVISIBLE, apply.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Done", done.getText().toString());
        assertEquals(View.VISIBLE, apply.getVisibility());
        LinearLayout ad = activity.findViewById(R.id.nativeAdContainer);
        // The ad container holds exactly one child while the panel is up.
        assertEquals(1, ad.getChildCount());

        waitFor(() -> {
            // The click is repeated each round until the activity finishes, so the test does not
            // depend on when apply starts to take effect.
            apply.performClick();
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent resultIntent = shadowOf(activity).getResultIntent();
        Parcel parcel = Parcel.obtain();
        resultIntent.writeToParcel(parcel, 0);
        // 1024 × 1024 is 1,048,576 bytes, so the result intent must carry the sticker as a file
        // path and not as the 4 MB bitmap.
        assertTrue(parcel.dataSize() < 1024 * 1024);
        parcel.recycle();
        Bitmap result = BitmapFactory.decodeFile(resultIntent.getStringExtra("stickerImage"));
        // sameAs compares size, config and every pixel, so the saved file must decode to exactly
        // the blue sticker.
        assertTrue(result.sameAs(sticker));
    }

    @Test
    public void tappingAnotherCategoryShowsItsStickers() throws Exception {
        AccessoriesActivity activity = start();
        RecyclerView icons = activity.findViewById(R.id.recyclerViewIcons);
        RecyclerView grid = activity.findViewById(R.id.gridView);
        waitForImages(grid, 2);
        // Icons load apart from the grid, so the test waits for the second icon's picture before
        // comparing it.
        waitFor(() -> ((ImageView) icons.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) ((ImageView) icons.getChildAt(1)).getDrawable()).getBitmap()
                .sameAs(sample("302/icon.png")));

        icons.getChildAt(1).performClick();
        // The grid holds two cells before and after the switch, so the check also waits for the
        // first cell to show 302's picture.
        waitFor(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && cellBitmap(grid, 0).sameAs(sample("302/1.png")));
    }

    @Test
    public void closeCancelsButNotWhileTheDownloadPanelIsUp() throws Exception {
        AccessoriesActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.gridView);
        waitForImages(grid, 2);
        tap(grid, grid.getChildAt(0));
        View overlay = activity.findViewById(R.id.native_ad_root_layout);
        View clear = activity.findViewById(R.id.img_stickers_clear);
        clear.performClick();
        // Close is ignored while the download panel opened by the tap is showing.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.native_ad_close).performClick();
        // The panel's own close button hides it, and close then finishes the activity with
        // RESULT_CANCELED.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        clear.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void serverDownAndNothingStoredFinishesCancelled() throws Exception {
        server.stop();
        // Nulling the server keeps the teardown from stopping it a second time.
        server = null;
        AccessoriesActivity activity = start();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // With neither the server nor stored data, the activity shows this toast and cancels.
        assertEquals("No internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorStatusesTakeTheFailurePaths() throws Exception {
        // the master JSON answers 404 and nothing is stored
        System.setProperty("sticker.server.url", "http://127.0.0.1:" + server.getPort() + "/missing/");
        AccessoriesActivity first = start();
        waitFor(first::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
        // The first activity is destroyed before serveCopy restarts the server for the second.
        controller.pause().stop().destroy();

        File accessories = serveCopy();
        AccessoriesActivity activity = start();
        RecyclerView icons = activity.findViewById(R.id.recyclerViewIcons);
        RecyclerView grid = activity.findViewById(R.id.gridView);
        waitForImages(grid, 2);
        // the second category's sticker list now answers 404
        for (File file : new File(accessories, "302").listFiles()) file.delete();
        new File(accessories, "302").delete();
        icons.getChildAt(1).performClick();
        waitFor(() -> activity.findViewById(R.id.tvStickerHint).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, grid.getVisibility());
        // The failing sticker list shows the hint and hides the grid, and leaves no dialog
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offlineShowsTheStoredCategoriesAndStickers() throws Exception {
        RecyclerView grid = start().findViewById(R.id.gridView);
        waitForImages(grid, 2);
        // Running the started services stores the categories and stickers, and the test waits
        // until both categories and 301's two stickers can be read.
        runStartedServices();
        DbDataSource stored = new DbDataSource(RuntimeEnvironment.getApplication());
        stored.openDatabase();
        waitFor(() -> stored.getAllCategories().length == 2 && stored.getImagesByCatId(301, 3).length == 2);
        stored.closeDatabase();
        controller.pause().stop().destroy();
        // With the server gone, the second activity can only show what the database holds.
        server.stop();
        server = null;

        AccessoriesActivity activity = start();
        RecyclerView offlineGrid = activity.findViewById(R.id.gridView);
        waitForImages(offlineGrid, 2);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerViewIcons)).getAdapter().getItemCount());
        // The offline grid shows the same second sticker, read back from storage.
        assertTrue(cellBitmap(offlineGrid, 1).sameAs(sample("301/2.png")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
