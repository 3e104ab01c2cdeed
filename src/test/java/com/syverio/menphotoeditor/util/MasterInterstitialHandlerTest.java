/*
 * Robolectric tests of MasterInterstitialHandler and MasterInterstitialHandlerV2, whose ad classes
 * answer loads and shows by posting to the main looper, so nothing arrives until idle() runs those
 * tasks. Each continuation passed to showInterstitial appends the handler's isAdReady() at the
 * moment it runs. The list's size shows whether the handler continued at once or only after a
 * dismissal.
 */
package com.syverio.menphotoeditor.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alnoza.templates.m_utility.MasterInterstitialHandlerV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasterInterstitialHandlerTest {
    private Activity activity;
    // For each continue: whether the handler already had a new ad on its way or ready
    private final List<Boolean> readyAtContinue = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void idle() {
        // Runs the main looper's tasks that are due without moving its clock.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void noAdYetContinuesAtOnceAndStartsALoad() {
        MasterInterstitialHandler handler = new MasterInterstitialHandler(activity, AppUtils.INTERSTITIAL_VIDEO_AD_ID);
        assertFalse(handler.isAdReady());
        // With no ad ready the continuation runs inside showInterstitial itself, as the size check
        // before any idle shows.
        handler.showInterstitial(() -> readyAtContinue.add(handler.isAdReady()));
        assertEquals(1, readyAtContinue.size());
        idle();
        assertTrue("the load started by showInterstitial answered", handler.isAdReady());

        MasterInterstitialHandlerV2 v2 = new MasterInterstitialHandlerV2(activity, AppUtils.INTERSTITIAL_VIDEO_AD_ID);
        // The second argument asks V2 to reload after showing.
        v2.showInterstitial(() -> readyAtContinue.add(v2.isAdReady()), true);
        assertEquals(2, readyAtContinue.size());
        idle();
        assertTrue(v2.isAdReady());
    }

    @Test
    public void adContinuesOnlyAfterDismissalAndReloads() {
        MasterInterstitialHandler handler = new MasterInterstitialHandler(activity, AppUtils.INTERSTITIAL_VIDEO_AD_ID);
        // After one idle a load has answered, so the handler holds an ad.
        idle();
        assertTrue(handler.isAdReady());
        handler.showInterstitial(() -> readyAtContinue.add(handler.isAdReady()));
        // With an ad ready, showInterstitial holds the continuation until the dismissal callback
        // is delivered.
        assertTrue("not continued before the ad is dismissed", readyAtContinue.isEmpty());
        idle();
        assertEquals(1, readyAtContinue.size());
        assertFalse("spent ad cleared, reload under way", readyAtContinue.get(0));
        idle();
        assertTrue("the reload answered", handler.isAdReady());
    }

    @Test
    public void v2ReloadsOnlyWhenAsked() {
        MasterInterstitialHandlerV2 handler = new MasterInterstitialHandlerV2(activity, AppUtils.INTERSTITIAL_VIDEO_AD_ID);
        idle();
        // True requests a reload, so the reload has already answered when the continuation runs.
        handler.showInterstitial(() -> readyAtContinue.add(handler.isAdReady()), true);
        assertTrue(readyAtContinue.isEmpty());
        idle();
        assertEquals(1, readyAtContinue.size());
        assertTrue(handler.isAdReady());

        // False skips the reload, so the handler is left without an ad.
        handler.showInterstitial(() -> readyAtContinue.add(handler.isAdReady()), false);
        idle();
        assertEquals(2, readyAtContinue.size());
        assertFalse("no reload without isReLoadReq", handler.isAdReady());
        // No ad is ready, so V2 continues at once as the first handler does.
        handler.showInterstitial(() -> readyAtContinue.add(handler.isAdReady()), false);
        assertEquals("no ad: continued at once", 3, readyAtContinue.size());
        idle();
        assertTrue("...and a load started", handler.isAdReady());
    }
}
