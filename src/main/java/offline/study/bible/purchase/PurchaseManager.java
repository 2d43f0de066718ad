package offline.study.bible.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import bible.storage.AppHelper;

import offline.study.bible.AppState;

/**
 * Applies the stored purchase state to the app: a purchase turns every ad source off.
 */
public class PurchaseManager {
    private static final PurchaseManager instance = new PurchaseManager();

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Re-reads "isPurchased" (the subscription screen writes it just before calling this). When
     * purchased, the ad switches are turned off for this run and "noBanner" keeps the banner off
     * on the screens that read it.
     */
    public void refresh(Context context) {
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context);
        if (prefs.getBoolean("isPurchased", false)) {
            AppState.admobEnabled = false;
            AppState.facebookAdsEnabled = false;
            prefs.edit().putBoolean("noBanner", true).apply();
        }
    }
}
