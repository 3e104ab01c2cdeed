// Stand-in for the Google Mobile Ads SDK (no ad network can be reached here): the reward a watched
// video grants.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
