/*
 * Runs the whole sticker sync against a local StickerServer that serves the sample folder. The
 * test fetches the master JSON through the Retrofit ApiInterface and stores it with
 * StoreMasterJSONAsynTask and StoreIconBannerService. It then fetches the first category's sticker
 * list and stores it with StoreStickersService. Last, it reads everything back through
 * DbDataSource and compares image bytes with the sample files. The services are created and
 * started by the test itself, and waitFor idles the main looper so that callbacks posted there run
 * while the network and storage threads work.
 */
package com.renmemex.stickerlib.syncdb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renmemex.stickerlib.api.ApiClient;
import com.renmemex.stickerlib.api.ApiInterface;
import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.model.MasterCategory;
import com.renmemex.stickerlib.model.MasterJson;
import com.renmemex.stickerlib.model.StickerItem;
import com.renmemex.stickerlib.model.StickerMain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stickerserver.StickerServer;

@RunWith(RobolectricTestRunner.class)
public class StickerSyncTest {

    private static StickerServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        server = StickerServer.start(new File("stubs/stickerserver/sample"), 0);
        // The property must be set before ApiClient.getClient is called in the test, so that the
        // client points at this server.
        System.setProperty(ApiClient.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps later test classes from reaching a server that has been
        // stopped.
        System.clearProperty(ApiClient.SERVER_URL_PROPERTY);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop allows at most 1000 rounds of 20 ms, which is 20 s. Each round first runs what
        // is posted to the main looper, because callbacks arrive there.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Rechecking the condition after the loop makes a timeout fail the test rather than return
        // quietly.
        assertEquals(true, condition.call());
    }

    /** Enqueues the call as the callers do and returns the body, checking it arrives on the main thread. */
    private static <T> T fetch(Call<T> call) throws Exception {
        // A one-element array lets the anonymous callback store a value, since it can only capture
        // effectively final locals. It holds either the body or the Throwable.
        Object[] result = new Object[1];
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                assertSame(getMainLooper(), Looper.myLooper());
                // A null body would leave the slot null, so waitFor would time out and fail the
                // test.
                result[0] = response.body();
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Through erasure, a failure comes back as the Throwable, and the caller's typed
                // assignment then fails with a ClassCastException.
                result[0] = t;
            }
        });
        waitFor(() -> result[0] != null);
        @SuppressWarnings("unchecked") T body = (T) result[0];
        return body;
    }

    /** Runs the service the app started last, as the system would, and waits until it stopped itself. */
    private static void runStartedService(Application app, Class<? extends Service> serviceClass) throws Exception {
        // The intent is taken from Robolectric's record of started services, and the class check
        // keeps the wrong service from being run under the expected one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // The service is created and given one start command, with flags 0 and start id 1, as the
        // system would do.
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        // The service works off the main thread, so the helper waits until it calls stopSelf.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fetchedCategoriesAndStickersAreStoredAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        DbDataSource dataSource = new DbDataSource(app);
        dataSource.openDatabase();

        MasterJson master = fetch(api.getHairMasterJson());
        assertEquals("v_1_1", master.getVersion());
        assertEquals(3, master.getCategory_count());
        new StoreMasterJSONAsynTask(app).execute(master);
        Intent icons = new Intent(app, StoreIconBannerService.class);
        icons.putExtra("listCategory", master);
        app.startService(icons);
        runStartedService(app, StoreIconBannerService.class);
        // The version is written by the stores running in the background, so the test waits until
        // it can be read before going on.
        waitFor(() -> dataSource.getVersionNameFromInfo() != null);

        MasterCategory first = master.getCategories()[0];
        StickerMain main = fetch(api.getStickerMain(first.getCat_Id()));
        // The count in the master JSON for a category must equal the number of items its sticker
        // list returns.
        assertEquals(first.getCount(), main.getItems().length);
        Intent stickers = new Intent(app, StoreStickersService.class);
        stickers.putExtra("sticker_main", main);
        app.startService(stickers);
        runStartedService(app, StoreStickersService.class);

        assertEquals("v_1_1", dataSource.getVersionNameFromInfo());
        MasterCategory[] stored = dataSource.getAllCategories();
        assertEquals(3, stored.length);
        for (int i = 0; i < stored.length; i++) {
            // Categories are read back in id order, 101 to 103, each with a count of 2 and with
            // icon bytes identical to hair/<id>/icon.png.
            assertEquals(101 + i, stored[i].getCat_Id());
            assertEquals(2, stored[i].getCount());
            assertArrayEquals(read("hair/" + (101 + i) + "/icon.png"), dataSource.getImageByUrl(stored[i].getIcon_url()));
        }
        StickerItem[] items = dataSource.getImagesByCatId(101, 3);
        assertEquals(2, items.length);
        // Stored items keep the server's order, so the second stored URL matches the second
        // fetched item.
        assertEquals(main.getItems()[1].getActualitem_url(), items[1].getActualitem_url());
        byte[] image = dataSource.getImageByUrl(items[1].getActualitem_url());
        assertNotNull(image);
        assertArrayEquals(read("hair/101/2.png"), image);
        // Only the first category's stickers were stored, so category 102 has none.
        assertEquals(0, dataSource.getImagesByCatId(102, 3).length);
        dataSource.closeDatabase();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File("stubs/stickerserver/sample/" + path).toPath());
    }
}
