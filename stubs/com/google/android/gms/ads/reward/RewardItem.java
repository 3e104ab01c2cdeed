// Stand-in for the Google Mobile Ads SDK (no ad network can be reached here).
package com.google.android.gms.ads.reward;

public class RewardItem {

    public String getType() {
        return "reward";
    }

    public int getAmount() {
        return 1;
    }
}
