package com.syverio.menphotoeditor.util;

public class AppUtils {
    // Ids handed to the ads stand-in (stubs/com/google/android/gms/ads).
    public static final String APP_ID = "app-id-stand-in";
    public static final String INTERSTITIAL_VIDEO_AD_ID = "interstitial-ad-unit-stand-in";
    public static final String REWARD_VIDEO_AD_ID = "rewarded-video-ad-unit-stand-in";

    // Leading sticker categories open without an unlock.
    public static final int ALLOWED_CATEGORIES = 2;

    // Tags used in the names of saved images.
    public static final String HAIR = "Hair";
    public static final String BEARD = "Beard";
    public static final String EYES = "Eyes";
    public static final String FOUNDATION = "Foundation";
    public static final String BLUSH = "Blush";
    public static final String LIPS = "Lips";
    public static final String HEIGHT = "Height";
}
