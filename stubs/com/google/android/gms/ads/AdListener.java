// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: of these callbacks
// only onAdFailedToLoad is ever called, with a "no fill" error.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError error) {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
