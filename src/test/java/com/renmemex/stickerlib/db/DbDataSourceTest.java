/*
 * Checks DbDataSource on its own, with no server: each test opens a new DbDataSource on the
 * Robolectric application before it runs and closes it afterwards, then calls the write methods
 * and reads the effect back through the query methods. The tests cover the version kept in the
 * info table, clearing images together with categories, and the lock state of single category ids.
 */
package com.renmemex.stickerlib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.renmemex.stickerlib.model.MasterCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbDataSourceTest {

    private DbDataSource dataSource;

    @Before
    public void setUp() {
        dataSource = new DbDataSource(RuntimeEnvironment.getApplication());
        dataSource.openDatabase();
    }

    @After
    public void tearDown() {
        dataSource.closeDatabase();
    }

    @Test
    public void versionIsNullUntilStoredThenTheLatest() {
        assertNull(dataSource.getVersionNameFromInfo());
        // Both rows use the same count and category, so the later version "v_2_1" must be the one
        // read back, not the first one stored.
        dataSource.updateInfoTable(3, "hair", "v_1_1");
        dataSource.updateInfoTable(3, "hair", "v_2_1");
        assertEquals("v_2_1", dataSource.getVersionNameFromInfo());
    }

    @Test
    public void deleteClearsImagesAndCategories() {
        dataSource.insertCategories(new MasterCategory[]{new MasterCategory(101, 2, "http://h/icon.png")});
        // The icon is stored with the category-icon kind and the sticker with the sticker-item
        // kind, and only the sticker counts for getImagesByCatId, so the length is 1 and not 2.
        dataSource.insertImage("http://h/icon.png", 101, DbDataSource.KIND_CATEGORY_ICON, new byte[]{1});
        dataSource.insertImage("http://h/1.png", 101, DbDataSource.KIND_STICKER_ITEM, new byte[]{2});
        assertEquals(1, dataSource.getImagesByCatId(101, 3).length);

        // After the delete, all three reads come back empty, including the icon looked up by its
        // URL, so no image kind survives.
        assertTrue(dataSource.deleteImagesAndCategoryTable());
        assertEquals(0, dataSource.getAllCategories().length);
        assertEquals(0, dataSource.getImagesByCatId(101, 3).length);
        assertNull(dataSource.getImageByUrl("http://h/icon.png"));
    }

    @Test
    public void categoryStaysLockedUntilUnlocked() {
        // Nothing has been unlocked yet, so an unknown id reads as locked.
        assertFalse(dataSource.isCategoryLockStatusUnlocked(103));
        dataSource.unLockCategory(103, "");
        assertTrue(dataSource.isCategoryLockStatusUnlocked(103));
        // Unlocking 103 leaves 203 locked, so the lock state is kept for each id and not globally.
        assertFalse(dataSource.isCategoryLockStatusUnlocked(203));
    }
}
