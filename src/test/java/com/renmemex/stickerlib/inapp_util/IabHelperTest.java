/*
 * Runs IabHelper's setup, an inventory query and a subscription purchase in that order. Every
 * callback argument goes into one shared list, so the assertions read fixed indexes: 0 is the
 * setup result, 1 and 2 the query result and inventory, and 3 and 4 the purchase result and info.
 * One test leaves the package manager with no billing service, so setup fails. The other registers
 * a service for the bind action, so setup succeeds but the purchase still fails.
 */
package com.renmemex.stickerlib.inapp_util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * The purchase flow takes an Activity, so a real one is built and moved through its lifecycle
     * with setup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> answers = new ArrayList<>();

    /** Setup, then an inventory query and a subscription purchase, as AccessoriesActivity asks them. */
    private void setUpQueryAndBuy(IabHelper helper) throws Exception {
        helper.startSetup(answers::add);
        // Idling the main looper runs anything setup posted there, so the setup answer lands at
        // index 0 before the query is made.
        shadowOf(getMainLooper()).idle();
        helper.queryInventoryAsync((result, inventory) -> {
            answers.add(result);
            answers.add(inventory);
        });
        helper.launchSubscriptionPurchaseFlow(activity, "com.alnoza.lovestickers", 10001, (result, info) -> {
            answers.add(result);
            answers.add(info);
        }, "mypurchasetoken");
    }

    @Test
    public void withoutThePlayStoreBillingIsUnavailableAndEveryCallFails() throws Exception {
        setUpQueryAndBuy(new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY"));
        IabResult setup = (IabResult) answers.get(0);
        assertTrue(setup.isFailure());
        assertTrue(setup.toString().contains("unavailable"));
        assertTrue(((IabResult) answers.get(1)).isFailure());
        // A failed query passes a null inventory, and a failed purchase passes null info at index
        // 4.
        assertNull(answers.get(2));
        assertTrue(((IabResult) answers.get(3)).isFailure());
        assertNull(answers.get(4));
    }

    @Test
    public void withTheBillingServiceSetupSucceedsButNothingIsEverPurchased() throws Exception {
        // The component is registered together with an intent filter for the bind action, so the
        // helper's bind request resolves to a service.
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        IabHelper helper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        setUpQueryAndBuy(helper);
        assertTrue(((IabResult) answers.get(0)).isSuccess());
        assertTrue(((IabResult) answers.get(1)).isSuccess());
        // Setup succeeded but the inventory holds no purchase for the SKU the test then tries to
        // buy.
        assertFalse(((Inventory) answers.get(2)).hasPurchase("com.alnoza.lovestickers"));
        assertTrue(((IabResult) answers.get(3)).isFailure());
        assertNull(answers.get(4));
        // Only this test disposes the helper, since it is the only one whose setup succeeded.
        helper.dispose();
    }
}
