// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: nothing is started,
// and every ad request made later fails with "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {}
}
