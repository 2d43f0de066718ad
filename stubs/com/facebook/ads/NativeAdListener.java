// Stand-in for the Facebook Audience Network SDK. No ad network exists here: of these callbacks
// only onError is ever called, with AdError.NO_FILL.
package com.facebook.ads;

public interface NativeAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
