package offline.study.bible;

import android.os.Bundle;

/**
 * The app's one static state, shared by the screens and the database helper while the process
 * lives. Nothing here is stored: preferences hold what must survive a restart.
 */
public class AppState {
    public static boolean databaseReady;
    // The text key (preference gmevobNazaret) that the bundled texts are decoded with.
    public static String textKey = "DEFAULT";
    public static int blessingAttempts;
    public static int counter;
    public static int selectedTab;
    public static boolean facebookAdsEnabled;
    public static boolean admobEnabled;
    public static int backPressCount;
    public static boolean isForeground;
    public static int orientation;
    public static int openCount;
    public static boolean openedFromReminder;
    public static boolean openedFromDaily;

    /**
     * The app's built-in ad settings, applied by AppHelper.applySettings. Ads are on in the free
     * version; banner type 1 starts with the Facebook native ad and native mode 1 lets AdMob try a
     * native ad before its banner, so the whole chain (Facebook native, AdMob native, AdMob
     * banner, web banner) can run. canbuy 1 lets the free version buy the removal of ads.
     */
    public static Bundle getSettings() {
        Bundle settings = new Bundle();
        settings.putBoolean("admobEnabled", true);
        settings.putBoolean("facebookAdsEnabled", true);
        settings.putInt("bannerType", 1);
        settings.putInt("nativeAdMode", 1);
        settings.putInt("canbuy", 1);
        return settings;
    }
}
