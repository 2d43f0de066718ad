// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: an interstitial
// never loads; each load ends, posted on the main looper like a network answer, in the
// callback's onAdFailedToLoad with code 3 "No fill".
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(
                AdRequest.ERROR_CODE_NO_FILL, "No fill", "com.google.android.gms.ads")));
    }

    public abstract void show(Activity activity);
}
