/*
 * Drives the ad slots and the remove-ads purchase through real activities under Robolectric. setUp
 * makes a fresh install and zeroes the static AppState counter and orientation. Helpers open home
 * (applying the built-in settings, then clearing started activities and the log), the reader and
 * the subscription screen, each followed by TestDevice.idle. Ad behaviour is observed through log
 * lines beginning Facebook or Admob, the WebView in the ujoinedPrepa slot and the AppState flags.
 * Purchase behaviour is observed through preferences, toasts and dialogs. Connectivity is switched
 * through the shadow of the active network info.
 */
package offline.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.anjlab.android.iab.v3.PurchaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.intro.PreferencesFragment;
import bible.storage.AppHelper;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.everwckji.WorkerStatut;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.WithouFathers;

/** The ad chain through the network stand-ins, and remove-ads through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest {
    /**
     * The page the last step of the chain loads; the reader and the verse card are both expected
     * to end there.
     */
    private static final String BANNER = "http://localhost/a/offline.study.bible.banner.html";
    /**
     * The order in which sources are tried. The six logged failures are checked as CHAIN[i % 3],
     * so the sequence runs twice; event 4, for example, must be "Admob | Native".
     */
    private static final String[] CHAIN = {"Facebook | Native", "Admob | Native", "Admob | Banner"};
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestDevice.freshInstall();
        prefs = AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
        // AppState fields are static and outlive a single test in the same JVM, so they are reset
        // here. The interstitial test counts on starting from zero.
        AppState.counter = 0;
        AppState.orientation = 0;
    }

    // ---- Job 1: the ad slots ----

    @Test
    public void readerAdChainEndsInTheWebBanner() {
        // Home is opened first so the built-in settings are in force before the reader reads them.
        openHome();
        FacesTirzah reader = openReader("Chap");
        // Each source fails through its listener with no fill; the step counter ends the chain.
        List<String> events = adEvents();
        // Passing the list as the message shows the whole log when the count is wrong.
        assertEquals(events.toString(), 6, events.size());
        for (int i = 0; i < 6; i++) {
            assertTrue(events.get(i), events.get(i).startsWith(CHAIN[i % 3] + " | Error: "));
        }
        WebView web = reader.findViewById(R.id.ujoinedPrepa);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(BANNER, shadowOf(web).getLastLoadedUrl());
        // Links leaving the banner page go out through openUrl; the page itself stays in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/x"));
        assertEquals("https://example.org/x", shadowOf(reader).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BANNER));
    }

    @Test
    public void verseCardAdChainEndsInTheWebBanner() {
        openHome();
        Intent random = new Intent(RuntimeEnvironment.getApplication(), WithouFathers.class)
                .putExtra("tuzzahQcdne", "Random");
        WithouFathers card = Robolectric.buildActivity(WithouFathers.class, random).setup().get();
        TestDevice.idle();
        assertEquals(6, adEvents().size());
        assertEquals(BANNER, shadowOf((WebView) card.findViewById(R.id.ujoinedPrepa)).getLastLoadedUrl());
    }

    @Test
    public void purchasedReaderRequestsNoAdAndHidesTheSlot() {
        // Set before home opens, so the purchase is known when the reader decides on ads. AdMob
        // stays off, the slot is GONE and no page is loaded.
        prefs.edit().putBoolean("isPurchased", true).apply();
        openHome();
        FacesTirzah reader = openReader("Chap");
        assertTrue(adEvents().isEmpty());
        assertFalse(AppState.admobEnabled);
        assertEquals(View.GONE, reader.findViewById(R.id.emattatEokfr).getVisibility());
        assertNull(shadowOf((WebView) reader.findViewById(R.id.ujoinedPrepa)).getLastLoadedUrl());
    }

    @Test
    public void offlineRequestsNoAd() {
        openHome();
        // Switched off after home has opened, so only the reader sees no connection. The slot
        // stays visible but nothing is requested.
        setOnline(false);
        FacesTirzah reader = openReader("Chap");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.emattatEokfr).getVisibility());
        assertTrue(adEvents().isEmpty());
        assertNull(shadowOf((WebView) reader.findViewById(R.id.ujoinedPrepa)).getLastLoadedUrl());
    }

    @Test
    public void interstitialCountsFreshVisitsOnlyAndShowsNothing() {
        openHome();
        // Three "Chap" openings and three from other sources leave the counter at 3. Only Chap
        // openings count, and none of them starts an activity or shows a dialog.
        for (String source : new String[] {"Chap", "Chap", "Chap", "After", "Daily", "Remember"}) {
            FacesTirzah reader = openReader(source);
            assertNull(shadowOf(reader).getNextStartedActivity());
        }
        assertEquals(3, AppState.counter);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- Job 2: remove ads ----

    @Test
    public void reportedPurchaseIsStoredTurnsAdsOffAndAsksForRestart() {
        SubscriptionActivity screen = openSubscription();
        // The billing callback is called directly with a PurchaseInfo built from a JSON record.
        // The stored record is encrypted and is decrypted here before checking.
        screen.onProductPurchased("pro", new PurchaseInfo(
                "{\"orderId\":\"GPA.1\",\"productId\":\"pro\",\"purchaseTime\":1700000000000}", "sig"));
        assertTrue(prefs.getBoolean("isPurchased", false));
        String record = AppHelper.INSTANCE.decrypt(prefs.getString("purchaseInfo", null), "DEFAULT");
        // The decrypted record starts with account id, product id and order id, separated by
        // pipes, and ends with the status and a trailing 0.
        assertTrue(record, record.startsWith(prefs.getString("accountId", null) + "|pro|GPA.1|"));
        assertTrue(record, record.endsWith("|PurchasedSuccessfully|0"));
        assertFalse(AppState.admobEnabled || AppState.facebookAdsEnabled);
        assertTrue(prefs.getBoolean("noBanner", false));
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        assertTrue(restart.findViewById(R.id.smyselfBabyl) != null); // not pressed: it exits the process
    }

    @Test
    public void buyFromSettingsGetsTheUnpaidAnswer() {
        // Home applies the built-in settings, which let the free version buy; Settings opens the screen.
        openHome();
        WorkerStatut settings = Robolectric.buildActivity(WorkerStatut.class).setup().get();
        ((PreferencesFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_subscribe").performClick();
        SubscriptionActivity screen = TestDevice.follow(settings, SubscriptionActivity.class);
        TestDevice.idle();
        View buy = screen.findViewById(R.id.buy);
        assertTrue(buy.isEnabled());
        buy.performClick();
        TestDevice.idle();
        // The buy click ends in the amentioPhare toast, the same message given for a refused
        // record below.
        assertEquals(screen.getString(R.string.amentioPhare), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionRules() {
        // Without canbuy, or with a purchase, the buy button stays disabled.
        assertFalse(openSubscription().findViewById(R.id.buy).isEnabled());
        prefs.edit().putInt("canbuy", 1).putBoolean("isPurchased", true).apply();
        assertFalse(openSubscription().findViewById(R.id.buy).isEnabled());
        prefs.edit().putBoolean("isPurchased", false).apply();
        // An incomplete purchase record is refused with the message.
        SubscriptionActivity screen = openSubscription();
        // An empty record with no signature leaves isPurchased false, shows the toast and opens no
        // restart dialog.
        screen.onProductPurchased("pro", new PurchaseInfo("{}", null));
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertEquals(screen.getString(R.string.amentioPhare), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Manage subscription opens the store's page only when online.
        screen.findViewById(R.id.vnsytxShiloh).performClick();
        // The sku parameter is empty because no product id is set.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=&package=offline.study.bible",
                shadowOf(screen).getNextStartedActivity().getDataString());
        // Offline, the same click starts nothing.
        setOnline(false);
        screen.findViewById(R.id.vnsytxShiloh).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ---- Job 3: the menus' remove-ads items ----

    @Test
    public void removeAdsItems() {
        BabylonDesolat home = openHome();
        FacesTirzah reader = openReader("Chap");
        // The item is passed straight to onOptionsItemSelected, not through a real menu. The
        // reader answers by starting the subscription screen.
        MenuItem item = new RoboMenuItem(R.id.menu_ads);
        reader.onOptionsItemSelected(item);
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        // Home's item is gated on the product id, which stays empty: it does nothing.
        assertTrue(home.onOptionsItemSelected(item));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---- The device ----

    /** Opens home, which applies the app's built-in settings as on every start. */
    private static BabylonDesolat openHome() {
        BabylonDesolat home = Robolectric.buildActivity(BabylonDesolat.class).setup().get();
        TestDevice.idle();
        // Clearing home's started activities and the log means later assertions see only what the
        // next screen does.
        shadowOf(home).clearNextStartedActivities();
        ShadowLog.clear();
        return home;
    }

    private static FacesTirzah openReader(String source) {
        Context app = RuntimeEnvironment.getApplication();
        // Genesis 1 with a chapter total of 50. The source extra selects which path the reader
        // takes.
        Intent intent = new Intent(app, FacesTirzah.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("ChapQuant", 50).putExtra("BookName", "Genesis").putExtra("tuzzahQcdne", source);
        FacesTirzah reader = Robolectric.buildActivity(FacesTirzah.class, intent).setup().get();
        TestDevice.idle();
        return reader;
    }

    private static SubscriptionActivity openSubscription() {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        TestDevice.idle();
        return screen;
    }

    private static void setOnline(boolean online) {
        // Changes the state of the network info object in place, so this relies on
        // getActiveNetworkInfo returning one.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(online
                ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
    }

    /** The ad events the screens log: one per ad source tried and failed. */
    private static List<String> adEvents() {
        List<String> events = new ArrayList<>();
        // Keeps only the ad-source lines of everything logged since the last clear.
        for (String event : TestDevice.logged()) {
            if (event.startsWith("Facebook") || event.startsWith("Admob")) {
                events.add(event);
            }
        }
        return events;
    }
}
