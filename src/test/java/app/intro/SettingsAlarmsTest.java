/*
 * Robolectric tests that drive the settings screen (WorkerStatut hosting PreferencesFragment), the
 * alarms AppHelper.scheduleAlarm arms for the MultitGarment receiver, the notifications that
 * receiver posts, and ToolbarService. setUp supplies a fresh database and the alarm shadow, and
 * openSettings must run before pref can find anything, since it fills the fragment field. Several
 * tests follow a notification or shortcut tap through LaunchActivity and the home screen, checking
 * that the route the tap carries ends on the expected screen. Alarms are told apart by the
 * PendingIntent request code, which is the slot number the receiver reads.
 */
package app.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.TestDevice;
import offline.study.bible.activities.FavoritesActivity;
import offline.study.bible.activities.LaunchActivity;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.everwckji.WorkerStatut;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.ManasAmong;
import offline.study.bible.imaginoracle.WithouFathers;
import offline.study.bible.services.ToolbarService;
import offline.study.bible.ywdknwriti.MultitGarment;

/** The settings screen, the daily verse and reminder alarms with their receiver, and the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlarmsTest {
    private Application app;
    /**
     * Default shared preferences, where the scheduling keys "verTime" and "verFreq" are read back.
     */
    private SharedPreferences settings;
    /**
     * Records every alarm set or cancelled through the AlarmManager, so tests can count, inspect
     * and fire them.
     */
    private ShadowAlarmManager alarms;
    /**
     * Kept so a test can pause and resume the settings screen.
     */
    private ActivityController<WorkerStatut> controller;
    private WorkerStatut screen;
    private PreferencesFragment fragment;
    private BibleDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Called first in every test; the returned helper is used to look up book names without
        // hard-coding them.
        db = TestDevice.freshInstall();
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void openSettings() {
        // setup() runs create, start and resume; the idle that follows lets queued work finish
        // before the fragment is looked up in android.R.id.content, where WorkerStatut placed it.
        controller = Robolectric.buildActivity(WorkerStatut.class).setup();
        screen = controller.get();
        TestDevice.idle();
        fragment = (PreferencesFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The result is cast to whatever type the caller assigns; a wrong type fails with
     * ClassCastException there, and a null fragment (openSettings not run) throws
     * NullPointerException.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    @Test
    public void weekAtAChosenTimeArmsTheReceiverWeeklyAndNeverCancelsIt() {
        openSettings();
        ((ListPreference) pref("pref_daily_verses")).setValue("1");
        pref("btnDateFilter").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 is the time later found as the trigger's hour and minute and stored as "7:30".
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Exactly one alarm: picking a time arms slot 1 and nothing else.
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        ShadowAlarmManager.ScheduledAlarm alarm = armed.get(0);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The saved intent inside the alarm's PendingIntent names the receiver class that will get
        // the broadcast.
        assertEquals(MultitGarment.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("7:30", settings.getString("verTime", null));
        assertEquals("week", settings.getString("verFreq", null));
        assertTrue(pref("btnDateFilter").isVisible());

        ((ListPreference) pref("pref_daily_verses")).setValue("2");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("never", settings.getString("verFreq", null));
        assertFalse(pref("btnDateFilter").isVisible());
    }

    /** API 21-23 get the app's own 12-hour picker: Set arms the frequencies the platform picker does, and 12 PM is noon. */
    @Test
    public void customPickerArmsAHalfDayAlarmAndTakes12PmAsNoon() {
        openSettings();
        ((ListPreference) pref("pref_daily_verses")).setValue("-1");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to 23 only around the click, so the fragment shows its own picker;
        // finally restores it so the rest of the test sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            pref("btnDateFilter").performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Dialog picker = ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(R.id.spinner_hour)).setSelection(12);
        ((Spinner) picker.findViewById(R.id.spinner_minute)).setSelection(0);
        ((Spinner) picker.findViewById(R.id.spinner_am_pm)).setSelection(1);
        picker.findViewById(R.id.btn_set).performClick();
        assertEquals("12:00", settings.getString("verTime", null));
        assertEquals("half", settings.getString("verFreq", null));
        // slot(1) finds the alarm armed with request code 1, the daily verse slot.
        assertEquals(12, hour(slot(1)));
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, slot(1).getIntervalMs());
    }

    @Test
    public void firedDailyVerseIsPostedAndItsTapShowsItsPictureAfterALaterReminder() throws Exception {
        // From API 33 MultitGarment.post returns without posting unless this permission is
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A later start, with no intro page left to ask (the user chose "never").
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("numRun", 1).putBoolean("neverPermissions", true).apply();
        // Arms slot 1 daily at 8:00 for MultitGarment, storing the time under "verTime".
        AppHelper.INSTANCE.scheduleAlarm("8:00", app, "day", "ywdknwriti.MultitGarment", 1, "verTime", true);
        // Firing delivers the broadcast, which stores "dailyVerse" and posts notification 3010.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        TestDevice.idle();
        // Slot 3 stores "rememberVerse" and posts 3030 afterwards; the daily tap must still lead
        // to the daily verse.
        app.sendBroadcast(new Intent(app, MultitGarment.class).putExtra(MultitGarment.EXTRA_SLOT, 3));
        TestDevice.idle();

        List<String> daily = AppHelper.INSTANCE.getStoredList(app, "dailyVerse");
        // Eight entries, in the order sendDailyVerse builds them.
        assertEquals(8, daily.size());
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3010);
        assertNotNull(posted);

        // The tap intent opens LaunchActivity carrying the "Daily" route, which the launcher saves
        // as "ExtraData" for home.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, open).setup().get();
        TestDevice.idle();
        BabylonDesolat home = TestDevice.follow(launcher, BabylonDesolat.class);
        TestDevice.idle();
        WithouFathers picture = TestDevice.follow(home, WithouFathers.class);
        TestDevice.idle();
        // The notification title is "book chapter:verse", and the picture screen must show the
        // same text; v_text must be entry 1, the verse text.
        assertEquals(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                ((TextView) picture.findViewById(R.id.racceptHealin)).getText().toString());
        assertEquals(daily.get(1), picture.getIntent().getStringExtra("v_text"));
    }

    @Test
    public void deniedLocationRequestTurnsItsSwitchOff() {
        openSettings();
        SwitchPreference location = pref("pref_perm_location");
        // Forced off first so the click turns the switch on and starts the permission request.
        location.setChecked(false);
        location.performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertNotNull(request);
        // Mimics the system's permission dialog result; -1 is PERMISSION_DENIED, so the switch
        // must fall back to off.
        shadowOf(screen).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        TestDevice.idle();
        assertFalse(location.isChecked());
        assertFalse(settings.getBoolean("pref_perm_location", true));
        assertEquals(app.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarSwitchStartsAndStopsTheServiceWhoseShortcutsOpenHomesRoutes() {
        // A later start with no intro page due, so the shortcut's launch below reaches home.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("numRun", 1).putBoolean("neverPermissions", true).apply();
        openSettings();
        SwitchPreference toolbar = pref("pref_toolbar");
        assertTrue(toolbar.isVisible());
        // Turning the switch on starts the service and stores 1 in "toolbar_mode"; turning it off
        // stores 2.
        toolbar.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ToolbarService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app).getInt("toolbar_mode", 0));
        // Robolectric does not run a started service by itself, so it is built from the started
        // intent and its onStartCommand is run to post the foreground notification 3020.
        ServiceController<ToolbarService> service = Robolectric.buildService(ToolbarService.class, started).create().startCommand(0, 1);
        ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification ongoing = bar.getAllNotifications().get(0);
        assertEquals(3020, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(LaunchActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        // The Notes shortcut: the launcher stores its route, starts the toolbar again, and home opens the notes.
        View shortcuts = ongoing.contentView.apply(app, new FrameLayout(app));
        shortcuts.findViewById(R.id.cls_toolbar_notes).performClick();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        // The launcher restarts the toolbar because the switch is still on.
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestDevice.follow(TestDevice.follow(launcher, BabylonDesolat.class), ElijahWounded.class);

        // The second click turns the switch off and stops the service; destroying it runs
        // onDestroy, which cancels 3020, leaving no notification.
        toolbar.performClick();
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, AppHelper.INSTANCE.getPreferences(app).getInt("toolbar_mode", 0));
        service.destroy();
        assertEquals(0, bar.size());
    }

    @Test
    public void languageListIsFilledFromTheEngine() {
        // Only languages registered here are reported as available by the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        openSettings();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls onInit itself; the list is enabled only once the engine reports
        // success.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference languages = pref("pref_audio_lang");
        assertTrue(languages.isEnabled());
        assertTrue(languages.findIndexOfValue("es") >= 0);
    }

    // ---- Rules and branches the jobs rest on ----

    private ShadowAlarmManager.ScheduledAlarm slot(int slot) {
        // Matches on request code, which is the slot number given to scheduleAlarm; null means
        // that slot is not armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == slot) {
                return alarm;
            }
        }
        return null;
    }

    private static int hour(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Read in the default time zone, the same one the alarms were set in.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void firstRunArmsVerseAndReminderUnlessNeverAndTheReminderSwitchCancelsIt() {
        // With "never" the first home start must arm nothing.
        settings.edit().putString("verFreq", "never").apply();
        Robolectric.buildActivity(BabylonDesolat.class, new Intent().putExtra("tuzzahQcdne", "Splash")).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        settings.edit().putString("verFreq", "day").apply();
        // With "day" home arms the verse at 8:00 daily (slot 1) and the reminder at 20:00 (slot
        // 3).
        Robolectric.buildActivity(BabylonDesolat.class, new Intent().putExtra("tuzzahQcdne", "Splash")).setup();
        assertEquals(8, hour(slot(1)));
        assertEquals(AlarmManager.INTERVAL_DAY, slot(1).getIntervalMs());
        assertEquals(20, hour(slot(3)));

        openSettings();
        SwitchPreference remember = pref("pref_remember");
        // The reminder switch cancels only slot 3; the next click arms it again at 20:00.
        remember.performClick();
        assertNull(slot(3));
        assertNotNull(slot(1));
        remember.performClick();
        assertEquals(20, hour(slot(3)));
    }

    @Test
    public void reminderStoresTheLastChapterAndLeadsToTheReaderButPostsNothingUnpermitted() throws Exception {
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
        // Book 43 by id; its name is read from the database, since prefs key the last chapter by
        // book name ("last" + name).
        String john = db.getBookNameById(43);
        prefs.edit().putInt("numRun", 1).putBoolean("neverPermissions", true).putInt("lastBook", 43).putString("last" + john, "1").apply();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent reminder = new Intent(app, MultitGarment.class).putExtra(MultitGarment.EXTRA_SLOT, 3);

        // Without the permission nothing is posted, but the reminder list is still stored and no
        // route is saved.
        app.sendBroadcast(reminder);
        TestDevice.idle();
        assertEquals(0, shadowOf(manager).size());
        assertEquals("", prefs.getString("ExtraData", ""));
        // Entry 1 is the label "name chapter", here the chapter "1" stored above.
        assertEquals(john + " 1", AppHelper.INSTANCE.getStoredList(app, "rememberVerse").get(1));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(reminder);
        TestDevice.idle();
        Intent open = shadowOf(shadowOf(manager).getNotification(3030).contentIntent).getSavedIntent();
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, open).setup().get();
        TestDevice.idle();
        BabylonDesolat home = TestDevice.follow(launcher, BabylonDesolat.class);
        // Home opens the reader at book 43, chapter 1, taken from the stored reminder list.
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(FacesTirzah.class.getName(), reader.getComponent().getClassName());
        assertEquals(43, reader.getIntExtra("Book", 0));
        assertEquals(1, reader.getIntExtra("Chap", 0));
    }

    @Test
    public void permissionSwitchesOverlayAutostartAndCaller() {
        Intent[] candidates = AppHelper.INSTANCE.autoStartIntents;
        // Two autostart candidates are made to resolve; the autostart click must start index 2,
        // the lower one.
        for (int i : new int[]{5, 2}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = candidates[i].getComponent().getPackageName();
            info.activityInfo.name = candidates[i].getComponent().getClassName();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(candidates[i], info);
        }
        openSettings();
        SwitchPreference overlay = pref("pref_perm_overlay");
        overlay.setChecked(false);
        // Forced off so the click asks for the overlay permission; a cancelled result leaves it
        // off with the denied toast.
        overlay.performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        shadowOf(screen).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(overlay.isChecked());
        assertEquals(app.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());

        SwitchPreference autostart = pref("pref_perm_autostart");
        assertTrue(autostart.isVisible());
        autostart.performClick();
        assertEquals(candidates[2].getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
        // Visiting the autostart screen is recorded as done by setting "chinesePermission" to 1.
        assertEquals(1, AppHelper.INSTANCE.getPreferences(app).getInt("chinesePermission", 0));

        SwitchPreference state = pref("pref_perm_state");
        // The caller switch hides the overlay switch and shows it again on the next click; the
        // state switch stays visible.
        pref("pref_caller").performClick();
        assertFalse(overlay.isVisible());
        pref("pref_caller").performClick();
        assertTrue(overlay.isVisible());
        assertTrue(state.isVisible());
    }

    @Test
    public void nightModeTextSizeSubscribeAndMenu() {
        openSettings();
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
        // "modType" 2 is night and 1 is day, each applied as the default night mode at once.
        pref("pref_night_mode").performClick();
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        pref("pref_night_mode").performClick();
        assertEquals(1, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        pref("pref_text_size").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pref("pref_subscribe").performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Menu items and the screens they open, paired index by index.
        int[] items = {R.id.menu_home, R.id.menu_fav, R.id.menu_notes, R.id.menu_high};
        Class<?>[] screens = {BabylonDesolat.class, FavoritesActivity.class, ElijahWounded.class, ManasAmong.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(fragment.onOptionsItemSelected(new RoboMenuItem(items[i])));
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // Feedback opens a chooser around a message/rfc822 mail addressed to feedback_email.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(app.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void voicesFollowTheChosenLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        // One network voice for en_US and one local voice for es_ES; only voices of the chosen
        // language are listed.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-network", Locale.US, 300, 300, true, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("es-es-x-eed-local", new Locale("es", "ES"), 300, 300, false, Collections.emptySet()));
        openSettings();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference voices = pref("pref_audio_voices");
        assertTrue(voices.isEnabled());
        assertEquals(1, voices.getEntries().length);
        // The label is the locale, then the voice name's part after "-x-" with each word
        // capitalized: "en-us-x-sfg-network" gives "en_US (Sfg Network)".
        assertEquals("en_US (Sfg Network)", voices.getEntries()[0].toString());

        // Leaving and returning must keep the engine alive; the init is run again before the
        // language changes.
        controller.pause().resume(); // away, e.g. to grant a permission, and back
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(shadowOf(engine).isShutdown());
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((ListPreference) pref("pref_audio_lang")).setValue("es");
        assertEquals(1, voices.getEntries().length);
        assertEquals("es_ES (Eed Local)", voices.getEntries()[0].toString());
        // The entry value joins name, locale, quality, latency and requiresNetwork with
        // semicolons, in the Voice constructor's order.
        assertTrue(voices.getEntryValues()[0].toString().startsWith("es-es-x-eed-local;es_ES;300;300;false;"));
    }
}
