// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: a size carries
// nothing, since no banner is ever drawn.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public AdSize(int width, int height) {}

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 0);
    }
}
