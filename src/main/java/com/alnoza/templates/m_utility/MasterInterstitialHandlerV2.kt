package com.alnoza.templates.m_utility

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** This class is responsible for Interstitial Ad Loading and Display.
 *
 */
class MasterInterstitialHandlerV2(var mCtx: Context, var AD_UNIT_ID: String) {
    companion object {
        const val INTERSTITIAL_ID_CROSS_PROM_TO_LAUNCH_SCREEN = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }

    private var mAdIsLoading = false
    private var mInterstitialAd: InterstitialAd? = null
    private var TAG = "MasterInterstitialHandler"

    init {
        // The ad request starts as soon as the handler is built.
        loadAd()
    }

    fun isAdReady(): Boolean {
        // An ad on screen does not count as ready, since the reference is cleared when it is
        // shown.
        return !mAdIsLoading && mInterstitialAd != null
    }

    // Load an ad.
    private fun loadAd() {
        mAdIsLoading = true
        val adRequest =
            AdRequest.Builder().build()
        InterstitialAd.load(
            mCtx, AD_UNIT_ID, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, loadAdError.message)
                    mInterstitialAd = null
                    mAdIsLoading = false
                    val error =
                        "domain: " + loadAdError.domain + ", code: " + loadAdError.code + ", message: " + loadAdError.message
                    System.out.print("onAdFailedToLoad() with error $error")

                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    mAdIsLoading = false
                    System.out.print("onAdLoaded()")

                }
            })
    }

    /**
     * callBack always runs, after dismissal, a failed show, or when no ad is loaded. With
     * isReLoadReq false a shown ad is not replaced, so the next call finds none, starts a load and
     * continues without an ad.
     */
    fun showInterstitial(callBack: MasterInterstitialAdInterface, isReLoadReq: Boolean = false) {

        // Show the ad if it's ready. Otherwise reload the ad and continue.
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d(TAG, "Ad was dismissed.")
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        mInterstitialAd = null
                        if (isReLoadReq) {
                            // Preload the next interstitial ad.
                            loadAd()
                        }
                        // The reference is cleared and any reload started before callBack, so code
                        // run from callBack never sees the spent ad.
                        callBack.onAdCallBackContinue()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        Log.d(TAG, "Ad failed to show.")
                        // Don't forget to set the ad reference to null so you
                        // don't show the ad a second time.
                        mInterstitialAd = null
                        if (isReLoadReq) {
                            // Preload the next interstitial ad.
                            loadAd()
                        }
                        callBack.onAdCallBackContinue()
                    }

                    // The caller is not continued here; that waits for dismissal.
                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d(TAG, "Ad showed fullscreen content.")
                    }
                }
            mInterstitialAd?.run {
                // Cleared before the show, so a second call meanwhile neither replaces this
                // callBack nor shows the spent ad again.
                mInterstitialAd = null
                // mCtx must be an Activity here; any other Context makes this cast throw.
                show(mCtx as Activity)
            }
        } else {
            System.out.print("Ad wasn't loaded.")
            // With no ad, start a load for a later call and continue at once rather than wait.
            loadAd()
            callBack.onAdCallBackContinue()
        }
    }
}
