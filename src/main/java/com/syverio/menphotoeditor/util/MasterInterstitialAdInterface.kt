/*
 * Lets the interstitial handler resume its caller once the ad closes, fails to show, or was never
 * loaded.
 */
package com.syverio.menphotoeditor.util

interface MasterInterstitialAdInterface {
    fun onAdCallBackContinue()
}
