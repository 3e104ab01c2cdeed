package com.renmemex.stickerlib;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Loads a native ad for an ad unit and shows it in the given container.
 */
public class AdmobAds {
    private final Context context;
    private final LinearLayout nativeAdContainer;
    private final String adUnitId;

    public AdmobAds(Context context, LinearLayout nativeAdContainer, String adUnitId) {
        this.context = context;
        this.nativeAdContainer = nativeAdContainer;
        this.adUnitId = adUnitId;
    }

    public void refreshAd() {
        AdLoader adLoader = new AdLoader.Builder(context, adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        NativeAdView adView = new NativeAdView(context);
                        TextView headline = new TextView(context);
                        headline.setText(nativeAd.getHeadline());
                        adView.addView(headline);
                        adView.setHeadlineView(headline);
                        adView.setNativeAd(nativeAd);
                        nativeAdContainer.removeAllViews();
                        nativeAdContainer.addView(adView);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
