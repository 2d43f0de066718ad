// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: only
// onAdFailedToLoad is ever called, with a "no fill" error.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
