/*
 * Drives the app's first start inside Robolectric. Each test begins from a fresh install whose
 * database is already copied and open. It then builds the launcher or the intro activity, moves
 * through the intro with its button or its slide icons, and checks the intents started, permission
 * requests, toasts, preferences and analytics lines that result. Grants, overlay rights and
 * resolvable intents are set on the shadow application and package manager before the activity
 * under test is built. The helpers at the end find the slide on screen by its menu visibility,
 * press through the pager until the activity finishes, and drain the shadow's stack of started
 * intents into launch order.
 */
package offline.study.bible.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bible.storage.AppHelper;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.TestDevice;

/** The first start: the launcher, the database setup it waits for, the intro and its slide options. */
@RunWith(RobolectricTestRunner.class)
public class LaunchIntroTest {
    /**
     * Both refusal paths, the denied phone-state request and the cancelled overlay settings
     * screen, must show exactly this toast text.
     */
    private static final String REFUSED = "The permission was not granted";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Deletes the database files, resets in-memory state and runs the setup to completion, so
        // every test starts with an opened database. A test that needs the launcher's own setup
        // path calls newProcess again afterwards.
        TestDevice.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // These are the app's own preferences from AppHelper, not the default shared preferences
        // that the autostart flags go to in the slide-options test.
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    // ---- Jobs ----

    @Test
    public void firstLaunchSetsUpTheDatabaseOpensTheIntroAndFinishOpensHome() throws Exception {
        // Both permissions are granted, so the intro is expected to skip its location and phone
        // pages; only the overlay page is left to ask.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The auto-start intent and the permission editor are registered so that they resolve in
        // the shadow package manager while the launcher and intro run.
        resolvable(AppHelper.INSTANCE.autoStartIntents[0]);
        resolvable(miuiEditor());
        prefs.edit().putInt("xiaomiPermission", 1).apply();
        // Resets the ready flag and the launcher's setupStarted flag after the preferences are
        // written. The launcher then runs its database setup again, as on a real first start.
        TestDevice.newProcess();

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // newProcess made the setup task's background part run at once; idling the main looper
        // runs its main-thread part, which is what makes databaseReady true below.
        TestDevice.idle();
        assertTrue(AppState.databaseReady);
        assertTrue(launch.isFinishing());
        // Throws unless the launcher's latest started intent names IntroActivity; the intro is
        // then built from that exact intent, extras included.
        IntroActivity intro = TestDevice.follow(launch, IntroActivity.class);
        Intent extras = intro.getIntent();
        // The default is false, so an extra the launcher left out fails here just as a false one
        // would.
        for (String granted : new String[]{"Perm_Location", "Perm_State", "Perm_Xiaomi", "Is_Chinese", "Is_Xiaomi"}) {
            assertTrue(granted, extras.getBooleanExtra(granted, false));
        }
        // The default here is true, so these two assertions pass only when the launcher put the
        // extra and set it to false.
        assertFalse(extras.getBooleanExtra("Perm_Overlay", true));
        assertFalse(extras.getBooleanExtra("Perm_Chinese", true));

        // The first slide's description and icon are read from the fragment whose menu is visible,
        // the one the pager shows.
        View slide = current(intro).getView();
        assertEquals(app.getString(R.string.xvkyeHdpcb), ((TextView) slide.findViewById(R.id.description)).getText().toString());
        assertNotNull(((ImageView) slide.findViewById(R.id.qalmighRyxtv)).getDrawable());
        // walk records each title before pressing the button. Four titles means the pages for the
        // granted location and phone permissions were left out.
        assertEquals(Arrays.asList("Welcome", "Display over other apps", "Autostart", "All set"), walk(intro));
        assertEquals("Finish", ((Button) intro.findViewById(R.id.button)).getText().toString());
        // started returns the intents in launch order, so the last one is the final button's start
        // of home. Any earlier ones came from slide options.
        Intent home = last(started(intro));
        assertEquals(BabylonDesolat.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("tuzzahQcdne"));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterLaunchReopensTheIntroWhilePagesAreDueUnlessNever() {
        // An intro built with no extras stands for a first run with nothing granted. Walking it
        // and building home from its last intent finishes that first run before the later
        // launches.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        walk(intro);
        Robolectric.buildActivity(BabylonDesolat.class, last(started(intro))).setup();
        // Nothing was granted: the location and phone pages are still due.
        Intent again = launch();
        // The launcher reopens the intro, and its Perm_Location extra is false because no
        // permission has been granted yet.
        assertEquals(IntroActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(again.getBooleanExtra("Perm_Location", true));

        // With neverPermissions stored, the launcher goes home even though the location and phone
        // pages are still due. Its tuzzahQcdne extra then reads "Splash" instead of
        // "IntroActivity".
        prefs.edit().putBoolean("neverPermissions", true).apply();
        Intent home = launch();
        assertEquals(BabylonDesolat.class.getName(), home.getComponent().getClassName());
        assertEquals("Splash", home.getStringExtra("tuzzahQcdne"));
        // Without "never", home opens once every page is done.
        prefs.edit().remove("neverPermissions").apply();
        // Granting both permissions and allowing overlays clears every due page; home then opens
        // without the never flag.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(BabylonDesolat.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void eachPassedSlideRunsItsOptionWhenTheNextSlideShows() throws Exception {
        // Only the auto-start intent is made resolvable here; the permission editor is not
        // registered. started.get(3) is still expected to carry the editor's component.
        resolvable(AppHelper.INSTANCE.autoStartIntents[0]);
        IntroActivity intro = intro("Perm_Location", "Is_Chinese", "Is_Xiaomi");

        // With location granted and the two vendor extras true, the walk is expected to pass six
        // slides.
        assertEquals(6, walk(intro).size());
        // Indexes 1 to 4 are checked in launch order: the overlay settings screen, auto-start, the
        // permission editor, then home.
        List<Intent> started = started(intro);
        // Only phone state is requested; location was marked as granted through Perm_Location.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(intro).getLastRequestedPermission().requestedPermissions));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.get(1).getAction());
        assertEquals(Uri.parse("package:offline.study.bible"), started.get(1).getData());
        assertEquals(AppHelper.INSTANCE.autoStartIntents[0].getComponent(), started.get(2).getComponent());
        assertEquals(miuiEditor().getComponent(), started.get(3).getComponent());
        assertEquals("offline.study.bible", started.get(3).getStringExtra("extra_pkgname"));
        assertEquals(BabylonDesolat.class.getName(), started.get(4).getComponent().getClassName());
        // The two vendor options each store 1 in the app's preferences. The two autostart flags go
        // to the default shared preferences instead.
        assertEquals(1, prefs.getInt("chinesePermission", 0));
        assertEquals(1, prefs.getInt("xiaomiPermission", 0));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(settings.getBoolean("pref_perm_autostart", false));
        assertTrue(settings.getBoolean("pref_perm_startinbg", false));
    }

    @Test
    public void neverAskAgainStoresTheFlagOnlyWhenConfirmed() {
        IntroActivity intro = intro();
        ViewPager pager = intro.findViewById(R.id.srespecHarlots);
        // getCount() - 1 is the last page's index; the pager jumps there directly and no slide
        // option is passed on the way.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        TestDevice.idle();
        TextView never = current(intro).getView().findViewById(R.id.pattemptRobes);
        assertEquals("Never ask again", never.getText().toString());

        // The first tap answers the confirmation dialog with its negative button, which must leave
        // the preference absent. The second tap confirms and stores true.
        never.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestDevice.idle();
        assertFalse(prefs.contains("neverPermissions"));
        never.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertTrue(prefs.getBoolean("neverPermissions", false));
    }

    // ---- Rules and error paths ----

    @Test
    public void refusedPhoneStateAndOverlayShowTheSettingsToast() {
        // Location is marked granted, so the phone and overlay slides are still present to tap.
        IntroActivity intro = intro("Perm_Location");
        tapIcon(intro, "Phone calls");
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Robolectric records the permission request but never answers it; the test delivers a
        // denial with the request's own code, as the system would.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertTrue(TestDevice.logged().contains("Permission | State | Denied"));

        // Clearing the toast makes the next assertion depend on the overlay path alone, not on the
        // toast left by the phone denial.
        ShadowToast.reset();
        tapIcon(intro, "Display over other apps");
        Intent settings = last(started(intro));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Returns RESULT_CANCELED for the overlay settings intent to the intro, as if the user
        // came back without allowing overlays.
        shadowOf(intro).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPageAsksForLocationAndLogsTheAnswer() {
        // Each pass builds a new intro. The log keeps both answers, and the toast checked after
        // the loop comes from the denial in the second pass.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            IntroActivity intro = intro("Perm_State");
            ((ViewPager) intro.findViewById(R.id.srespecHarlots)).setCurrentItem(1);
            TestDevice.idle();
            assertEquals("Location", title(current(intro)));
            current(intro).getView().findViewById(R.id.pattemptRobes).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
            intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        }
        assertTrue(TestDevice.logged().containsAll(Arrays.asList("Permission | Location | Granted", "Permission | Location | Denied")));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidesAskOnlyForWhatIsMissing() {
        // Phone state is granted and overlays are allowed, so tapping the icons of these three
        // slides must request nothing and start no settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        IntroActivity intro = intro("Perm_Location", "Is_Chinese");
        for (String title : new String[]{"Phone calls", "Display over other apps", "Autostart"}) {
            tapIcon(intro, title);
        }
        walk(intro);

        // No permission request at all, and the only started intent is home from the final button.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        List<Intent> started = started(intro);
        assertEquals(1, started.size());
        assertEquals(BabylonDesolat.class.getName(), started.get(0).getComponent().getClassName());
        // Is_Chinese is set without Is_Xiaomi, and the chinesePermission preference is still never
        // written.
        assertFalse(prefs.contains("chinesePermission"));
        assertTrue(TestDevice.logged().contains("Permission | Overlay | Granted"));
    }

    @Test
    public void launcherWaitsForTheDatabaseBeforeOpeningAScreen() throws Exception {
        // A first start whose setup, a background task, has not finished.
        prefs.edit().putBoolean("isUpgraded", false).commit();
        // Resets process state after isUpgraded is committed. The no-op executor then keeps the
        // setup task's background part from ever running, so the database stays not ready.
        TestDevice.newProcess();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Only create is run. After idling, the launcher must have started nothing and must not be
        // finishing while the database is not ready.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).create();
        TestDevice.idle();
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        assertFalse(controller.get().isFinishing());

        // Setting the flag by hand stands for the setup finishing. Advancing the main looper 100
        // ms is enough for the launcher to start the intro.
        AppState.databaseReady = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestDevice.follow(controller.get(), IntroActivity.class);
    }

    // ---- Helpers ----

    /** The intro as the launcher opens it, with the named extras true. */
    private static IntroActivity intro(String... flags) {
        // An explicit intent to IntroActivity carrying only the listed boolean extras, each true;
        // an extra that is not listed is absent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
        for (String flag : flags) {
            intent.putExtra(flag, true);
        }
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    private void resolvable(Intent intent) throws Exception {
        // Registers the component itself. An action is matched through a filter that adds the
        // default category, since activities started implicitly carry that category.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(intent.getComponent());
        if (intent.getAction() != null) {
            IntentFilter filter = new IntentFilter(intent.getAction());
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(intent.getComponent(), filter);
        }
    }

    /** Starts the launcher on the set-up database; returns the screen it opened as it finished. */
    private static Intent launch() {
        // Asserts that the launcher finished, then returns the most recent intent it started,
        // without draining older ones.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TestDevice.idle();
        assertTrue(launch.isFinishing());
        return shadowOf(launch).getNextStartedActivity();
    }

    private static Intent miuiEditor() {
        // An intent that has both an action and an explicit component, so resolvable registers it
        // by component and by filter.
        return new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
    }

    /** The slide on screen: the pager shows only that one's menu. */
    private static Fragment current(IntroActivity intro) {
        // The pager's adapter shows the menu only for the primary page, so the first fragment with
        // a visible menu is the slide on screen. If none has one, the helper throws.
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (fragment.isMenuVisible()) {
                return fragment;
            }
        }
        throw new AssertionError("no slide on screen");
    }

    private static String title(Fragment slide) {
        return ((TextView) slide.getView().findViewById(R.id.jtrembleAssyria)).getText().toString();
    }

    /** Moves to the slide with this title and taps its icon. */
    private static void tapIcon(IntroActivity intro, String title) {
        ViewPager pager = intro.findViewById(R.id.srespecHarlots);
        // Moves forward at most seven pages. If the title never appears, the icon tapped is the
        // one on whatever slide is shown last.
        for (int i = 0; !title.equals(title(current(intro))) && i < 7; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            TestDevice.idle();
        }
        current(intro).getView().findViewById(R.id.qalmighRyxtv).performClick();
        TestDevice.idle();
    }

    /** Presses the button until the intro closes; returns the titles of the slides it went through. */
    private static List<String> walk(IntroActivity intro) {
        List<String> titles = new ArrayList<>();
        Button button = intro.findViewById(R.id.button);
        // Stops when the intro finishes or after ten presses, so a button that never finishes the
        // intro cannot loop forever.
        for (int i = 0; i < 10 && !intro.isFinishing(); i++) {
            titles.add(title(current(intro)));
            button.performClick();
            TestDevice.idle();
        }
        return titles;
    }

    /** What the activity started, in order (Robolectric hands out the latest first). */
    private static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // The shadow hands out the latest intent first; inserting each at index 0 reverses them
        // into launch order. The stack is drained, so later calls see only newer starts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(0, next);
        }
        return intents;
    }

    private static Intent last(List<Intent> intents) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test when nothing was
        // started.
        return intents.get(intents.size() - 1);
    }
}
