/*
 * Lets the interstitial handler resume its caller once the ad closes, fails to show, or was never
 * loaded.
 */
package com.alnoza.templates.m_utility

interface MasterInterstitialAdInterface {
    fun onAdCallBackContinue()
}
