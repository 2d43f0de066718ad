/*
 * Builds the settings screen from the pref XML and reacts to each change of its switches and
 * lists. It shows or hides rows by API level, by stored app flags and by which auto-start intents
 * resolve. Once the text-to-speech engine reports ready, it fills the speech language and voice
 * lists, and it schedules the verse alarm through AppHelper. The fragment listens to the default
 * SharedPreferences only between onResume and onPause, and permission switches go through
 * EasyPermissions, whose callbacks turn a switch back off when the request is refused. A verse
 * time is picked with the platform TimePickerDialog, or with a spinner dialog on API 21, 22 and
 * 23.
 */
package app.intro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import bible.storage.AppHelper;
import bible.storage.Analytics;
import pub.devrel.easypermissions.EasyPermissions;
import app.verse.notes.ReaderState;
import offline.study.bible.BibleApplication;
import offline.study.bible.BabylonDesolat;
import offline.study.bible.R;
import offline.study.bible.services.ToolbarService;
import offline.study.bible.activities.SubscriptionActivity;
import offline.study.bible.imaginoracle.ElijahWounded;
import offline.study.bible.imaginoracle.ManasAmong;
import offline.study.bible.activities.FavoritesActivity;

/**
 * The fragment is its own listener for preference changes, time picks, engine start-up and
 * permission results, so each callback reads and writes the fields below directly.
 */
public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    /**
     * The last verse time read from "verTime" in hour:minute form, with a stored "0:00" replaced
     * by AppHelper's default time.
     */
    private String verseTime;
    /**
     * The spinner dialog used on API 21 to 23. It is kept so the Set handler can close it and
     * onDestroy can dismiss it.
     */
    private Dialog customTimeDialog;
    /**
     * The platform picker used on every other API level, kept so onDestroy can dismiss it.
     */
    private TimePickerDialog timePickerDialog;
    /**
     * A frequency list whose codes "0", "1", "2", "-1", "0.5" and "1.5" are mapped to day, week,
     * never, half, 2days and 2weeks before an alarm is scheduled.
     */
    private ListPreference verseFreqPref;
    /**
     * Filled by loadLanguages, with locale strings as values and capitalised display names as
     * labels.
     */
    private ListPreference audioLangPref;
    /**
     * Filled by loadVoices, with a semicolon-joined voice description as the value and a reworked
     * voice name as the label. It is hidden when there is no engine or the device is below API 21.
     */
    private ListPreference audioVoicePref;
    private SwitchPreference rememberPref;
    private SwitchPreference locationPerm;
    /**
     * Hidden in onCreatePreferences. Only a change of the caller switch makes it visible again.
     */
    private SwitchPreference statePerm;
    private SwitchPreference overlayPerm;
    /**
     * A row that opens the time picker. It is hidden while the frequency is never.
     */
    private Preference dateFilterPref;
    /**
     * The default SharedPreferences that hold the keys of the switches and lists above. It stays
     * null until onCreatePreferences, which is why onPause and onResume check it.
     */
    private SharedPreferences prefs;
    // night mode: 1 = off, 2 = on
    private int nightModeType;
    /**
     * Set when the text size row is clicked and never cleared. After that, both onStop and
     * onDestroy call ReaderState.refresh.
     */
    private boolean textSizeChanged;
    /**
     * The speech engine. onPause shuts it down and nulls it so that onResume builds a new one,
     * while onDestroyView and onDetach shut it down but keep the reference.
     */
    private TextToSpeech tts;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * True once any auto-start intent resolves to an activity. It decides whether the auto-start
     * switch is shown.
     */
    private boolean autostartAvailable = false;
    /**
     * The attached context, cleared in onDetach. onCreate and onCreatePreferences fill it again
     * when it is null.
     */
    private Context context;
    /**
     * The host activity captured in onAttach and never cleared. The menu handlers start activities
     * through it.
     */
    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach normally sets context first, and getContext() is used only when it has not.
        if (context == null) {
            context = getContext();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Dividers are enabled before inflating, so any groups in settings_menu are drawn apart.
        MenuCompat.setGroupDividerEnabled(menu, true);
        menuInflater.inflate(R.menu.settings_menu, menu);
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);
        // The store and video items stay visible only when AppHelper reports the "str" and "vid"
        // features enabled. The settings item is always hidden on this screen.
        if (!appHelper.isFeatureEnabled(context, "str")) {
            storeItem.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(context, "vid")) {
            videoItem.setVisible(false);
        }
        settingsItem.setVisible(false);
    }

    @Override
    public void onDestroy() {
        // Releases the engine, refreshes the reader if the text size row was used, and closes
        // whichever time dialog was created so that no window outlives the fragment.
        shutdownSpeech(tts);
        if (textSizeChanged) {
            ReaderState.INSTANCE.refresh();
        }
        if (customTimeDialog != null) {
            customTimeDialog.dismiss();
            customTimeDialog.cancel();
        }
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops speech when the view goes. The field stays set, so a later onDestroy or onDetach
        // calls shutdown on the same engine again.
        shutdownSpeech(tts);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // context is cleared after the engine is shut down, and onAttach sets it again.
        context = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch logs a "Conf menu" click and then acts. The navigation items start their
        // activity through the activity field taken in onAttach, and each handled item returns
        // true.
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.menu_home) {
            analytics.logEvent(context, "Conf menu", "Click", "Home");
            intent = new Intent(activity, BabylonDesolat.class);
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_fav) {
            analytics.logEvent(context, "Conf menu", "Click", "Favorites");
            intent = new Intent(activity, FavoritesActivity.class);
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_notes) {
            analytics.logEvent(context, "Conf menu", "Click", "Notes");
            intent = new Intent(activity, ElijahWounded.class);
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_high) {
            analytics.logEvent(context, "Conf menu", "Click", "High");
            intent = new Intent(activity, ManasAmong.class);
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_feedback) {
            analytics.logEvent(context, "Conf menu", "Click", "Feedback");
            // Builds a mail intent and shows it through a chooser. The address comes from
            // resources, and the subject is the feedback subject, a colon and this package name;
            // the rfc822 type keeps the choice to mail apps.
            Intent feedbackIntent = new Intent(android.content.Intent.ACTION_SEND);
            feedbackIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_email)});
            feedbackIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject) + ": " + context.getPackageName());
            feedbackIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(feedbackIntent, getResources().getString(R.string.feedback_chooser_title)));
            return true;
        } else if (id == R.id.menu_store) {
            analytics.logEvent(context, "Conf menu", "Click", "Store");
            appHelper.openStore(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            analytics.logEvent(context, "Conf menu", "Click", "Video");
            appHelper.openStore(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            analytics.logEvent(context, "Conf menu", "Click", "Remove ads");
            // The subscription screen opens only when both the remove_ads_id and remove_ads_key
            // strings are non-empty. Otherwise the click is consumed and nothing happens.
            if (!context.getResources().getString(R.string.remove_ads_id).equals("")) {
                if (!context.getResources().getString(R.string.remove_ads_key).equals("")) {
                    intent = new Intent(activity, SubscriptionActivity.class);
                    activity.startActivity(intent);
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }

        } else if (id == android.R.id.home) {
            // Up goes back through the activity and still passes the item on to the superclass.
            activity.onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Shuts down the engine and drops it, so onResume starts a fresh one, and stops listening
        // for preference changes while paused.
        super.onPause();
        shutdownSpeech(tts);
        tts = null;
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and unregistered in onPause. Preference changes made while
        // unregistered get no follow-up handling. The engine that onPause shut down is made again.
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
        // The engine is built on the application context for the engine package named here. It
        // calls onInit on this fragment once it is ready, which fills the language and voice lists
        // again.
        if (tts == null)
            tts = new TextToSpeech(BibleApplication.getContext(), this, "com.google.android.tts");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs at every stop after the text size row was clicked, so the reader is refreshed
        // before the fragment is destroyed as well as in onDestroy.
        if (textSizeChanged) {
            ReaderState.INSTANCE.refresh();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 25 is the location request and 35 the phone state request, both built in
        // onSharedPreferenceChanged. A grant is only logged.
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A refusal turns the matching switch and its stored value off. The toast below is shown
        // for every code, including codes not listed here.
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPerm.setChecked(false);
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePerm.setChecked(false);
                break;
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_denied_message)), Toast.LENGTH_LONG).show();
    }

    private void loadVoices() {

        // Voices can only be listed from API 21, where getVoices exists. Below that, or without an
        // engine, the voice list is hidden.
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            List<ListEntry> list = new ArrayList<>();

            try {

                // When getVoices returns null, the engine's voice-data install screen is started
                // instead, and the list stays empty.
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice voice : voices) {

                        // The chosen language is read for each voice and cut at the first
                        // underscore. A stored "en_US" therefore keeps every voice whose locale
                        // string starts with "en".
                        String currLang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.default_audio_lang));
                        if (currLang.contains("_"))
                            currLang = currLang.split("_")[0];
                        if (voice.getLocale().toString().startsWith(currLang)) {
                            // The value packs name, locale, quality, latency, network need and
                            // features, separated by semicolons. The label starts as the bare
                            // voice name and is reshaped below.
                            String entry = voice.getName() + ";" + voice.getLocale() + ";" +
                                    voice.getQuality() + ";" + voice.getLatency() + ";" +
                                    voice.isNetworkConnectionRequired() + ";" +
                                    voice.getFeatures();
                            list.add(new ListEntry(entry, voice.getName()));
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(intent);
                }

            } catch (Exception ignored) {
            }
            // Any exception while listing is swallowed, so the list holds whatever was collected
            // before it. The entries are then sorted by label without regard to case.
            Collections.sort(list, ListEntry.labelComparator);

            int count = list.size();
            CharSequence[] entries = new CharSequence[count];
            CharSequence[] entryValues = new CharSequence[list.size()];

            // Labels pass through up to three reshaping steps in turn. Only the shown label
            // changes, and each value stays the packed voice string.
            for (int i = 0; i < count; i++) {
                String label = list.get(i).label;
                // For a name with "#", the part after it has underscores and hyphens turned into
                // spaces for localizedName. The part before it supplies the language and the
                // upper-cased region, so "en-us#a_b" becomes "en_US (" + localizedName("a b") +
                // ")".
                if (label.contains("#")) {
                    String[] split = label.split("#");
                    String langReg = split[1].replace("_", " ");
                    langReg = langReg.replace("-", " ");
                    String[] split2 = split[0].split("-");
                    label = split2[0] + "_" + split2[1].toUpperCase() + " (" + appHelper.localizedName(langReg) + ")";
                }
                // For "-x-", the part before the marker gives the language and region, and the
                // rest becomes the localized name. For example, "en-us-x-abc-local" becomes "en_US
                // (" + localizedName("abc local") + ")".
                if (label.contains("-x-")) {
                    String[] split = label.split("-x-");
                    String[] split2 = split[0].split("-");
                    String regionName = split[1].replace("-", " ");
                    label = split2[0] + "_" + split2[1].toUpperCase() + " (" + appHelper.localizedName(regionName) + ")";
                }
                // A label still holding hyphens is split. Two parts give "en (" +
                // localizedName("gb") + ")" for "en-gb", three parts give "a_b (localized c)", and
                // other counts keep the label unchanged.
                if (label.contains("-")) {
                    String[] split = label.split("-");
                    if (split.length == 2)
                        label = split[0] + " (" + appHelper.localizedName(split[1]) + ")";
                    else if (split.length == 3)
                        label = split[0] + "_" + split[1] + " (" + appHelper.localizedName(split[2]) + ")";
                }
                entries[i] = label;
                entryValues[i] = list.get(i).value;
            }
            // With no matching voice, the list keeps its XML entries and its enabled state.
            if (count > 0) {
                audioVoicePref.setEntries(entries);
                audioVoicePref.setEntryValues(entryValues);
                audioVoicePref.setEnabled(true);
            }

        } else {
            audioVoicePref.setVisible(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Runs before the view exists. It loads the XML, then hides rows by stored flags and API
        // level, attaches the click handlers and starts the engine whose onInit fills the audio
        // lists.
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.pref);

        // Falls back to the application context when onAttach has not run yet.
        if (context == null)
            context = BibleApplication.getContext();
        if (getActivity() != null && getActivity().getWindow() != null)
            appHelper.setupWindow(context, getActivity().getWindow());

        // Two stores are used. AppHelper's preferences hold app flags such as modType, fontSize,
        // state and find, while the default preferences hold the keys of this screen.
        SharedPreferences mainPrefs = appHelper.getPreferences(context);
        nightModeType = mainPrefs.getInt("modType", 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Preference subscribePref;

        // Each flag falls back to a default parsed as an int from string resources when nothing is
        // stored.
        int fontSizeInt = mainPrefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.default_font_size)));
        int stateInt = mainPrefs.getInt("state", Integer.parseInt(context.getString(R.string.default_state)));
        int locationInt = mainPrefs.getInt("find", Integer.parseInt(context.getString(R.string.default_find)));
        // Preferences are looked up by key in the XML just loaded, and findPreference gives null
        // for a missing key, hence the null checks below.
        locationPerm = findPreference("pref_perm_location");
        statePerm = findPreference("pref_perm_state");
        overlayPerm = findPreference("pref_perm_overlay");
        dateFilterPref = findPreference("btnDateFilter");
        SwitchPreference autostartPerm = findPreference("pref_perm_autostart");
        verseFreqPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicePref = findPreference("pref_audio_voices");
        rememberPref = findPreference("pref_remember");

        // The scale is built as text and then parsed, so a stored size of 5 gives "1.5f", which
        // parseFloat reads as 1.5 because it accepts the trailing f.
        appHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat("1." + fontSizeInt + "f"));

        // The phone state switch always starts hidden. Only a change of the caller switch shows it
        // again.
        if (statePerm != null) {
            statePerm.setVisible(false);
        }

        SwitchPreference toolbarPref = findPreference("pref_toolbar");
        SwitchPreference callerPref = findPreference("pref_caller");
        SwitchPreference nightModePref = findPreference("pref_night_mode");

        if (toolbarPref != null) {
            int toolbarInt = mainPrefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.default_toolbar)));
            // The toolbar switch is hidden when the stored toolbar flag is 0 or when AppHelper
            // reports the toolbar unsupported.
            if (toolbarInt == 0 || appHelper.isToolbarUnsupported(context)) {
                toolbarPref.setVisible(false);
            }
        }

        // A state flag of 0 hides both the caller switch and the overlay switch.
        if (stateInt == 0) {
            if (callerPref != null)
                callerPref.setVisible(false);
            if (overlayPerm != null)
                overlayPerm.setVisible(false);
        }

        // The night switch mirrors modType. It is checked only for 2 and unchecked for 1 or any
        // other stored value.
        if (nightModeType == 2) {
            if (nightModePref != null) {
                nightModePref.setChecked(true);
            }
        } else {
            if (nightModePref != null) {
                nightModePref.setChecked(false);
            }
        }

        // Below API 23 there are no runtime permissions, so the four permission switches and their
        // category are hidden. From API 23 on, only a find flag of 0 hides the location switch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPerm != null)
                locationPerm.setVisible(false);
            if (statePerm != null)
                statePerm.setVisible(false);
            if (overlayPerm != null)
                overlayPerm.setVisible(false);
            if (autostartPerm != null)
                autostartPerm.setVisible(false);
            PreferenceCategory perms = findPreference("pref_permissions");
            if (perms != null)
                perms.setVisible(false);
        } else if (locationInt == 0)
            locationPerm.setVisible(false);

        // The first intent in AppHelper.autoStartIntents that resolves to an activity ends the
        // search. If none resolves, the auto-start switch stays hidden.
        for (Intent intent : appHelper.autoStartIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartAvailable = true;
                break;
            }
        }

        if (autostartPerm != null)
            autostartPerm.setVisible(autostartAvailable);

        // The engine starts asynchronously, so the audio lists keep their XML content until onInit
        // runs.
        tts = new TextToSpeech(BibleApplication.getContext(), this, "com.google.android.tts");

        analytics.logScreen(activity, "Settings");

        // The time row is wired only when the frequency list has a value. It is hidden when
        // "verFreq" in the default preferences reads "never", and a click opens the picker and
        // returns false so the row's normal handling still runs.
        if (dateFilterPref != null && verseFreqPref != null) {
            if (verseFreqPref.getValue() != null) {
                if (prefs.getString("verFreq", "day").equals("never")) {
                    dateFilterPref.setVisible(false);
                }
                dateFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showTimePicker();
                        return false;
                    }
                });
            }
        }

        // The subscribe row opens SubscriptionActivity and returns true to mark the click handled.
        subscribePref = findPreference("pref_subscribe");
        if (subscribePref != null) {
            subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    startActivity(new Intent(activity, SubscriptionActivity.class));
                    return true;
                }
            });
        }

        Preference textSize = findPreference("pref_text_size");
        if (textSize != null) {
            textSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Calls ReaderState.show with fixed arguments and consumes the click.
                    ReaderState.INSTANCE.show(context, 1, 1, 1, 1, "", 7);
                    // Setting this flag makes onStop and onDestroy call ReaderState.refresh.
                    textSizeChanged = true;
                    return true;
                }
            });
        }

        // The permissions category gets false when all four switches return false from isVisible().
        if (statePerm != null && !statePerm.isVisible() && autostartPerm != null && !autostartPerm.isVisible()
                && locationPerm != null && !locationPerm.isVisible() && overlayPerm != null && !overlayPerm.isVisible()) {
            PreferenceCategory cat = findPreference("pref_permissions");
            if (cat != null)
                cat.setVisible(false);
        }
    }

    private void showTimePicker() {

        // Reads "verTime" from the default preferences and swaps "0:00" for the default time.
        // Splitting on the colon turns "7:30" into hour 7 and minute 30.
        verseTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", appHelper.getDefaultVerseTime());

        if (verseTime.equals("0:00"))
            verseTime = appHelper.getDefaultVerseTime();
        String[] timeParts = verseTime.split(":");
        int minute = Integer.parseInt(timeParts[1]);
        int hour = Integer.parseInt(timeParts[0]);

        // Outside API 21 to 23 the platform picker is used: a 24-hour dialog with theme 0, meaning
        // the default theme. This fragment is its listener, so onTimeSet receives the chosen time.
        if (!isLollipopDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            timePickerDialog = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);
            // The dialog is shown only while the activity exists and is not finishing, so no
            // window is opened for a closing activity.
            if (activity != null && !activity.isFinishing()) {
                timePickerDialog.show();
            }
        } else {

            // Converts to 12-hour form. Hours 13 to 23 lose 12 and get PM, while 0 to 12 keep
            // their number with AM, so 15 becomes "03" PM and 9 becomes "09" AM.
            String amPm = "AM";
            if (hour > 12) {
                hour -= 12;
                amPm = "PM";
            }
            String hourText = "";
            if (hour < 10)
                hourText = "0" + hour;
            else
                hourText = String.valueOf(hour);
            // The minute is zero-padded the same way, so 5 becomes "05" to match the spinner text.
            String minuteText = "";
            if (minute < 10)
                minuteText = "0" + minute;
            else
                minuteText = String.valueOf(minute);

            List<String> hourItems = new ArrayList<>();
            // The hour spinner offers "00" to "12" inclusive, matching the zero-padded hourText
            // lookup below.
            for (int i = 0; i <= 12; i++) {
                String item = Integer.toString(i);
                if (i < 10)
                    item = "0" + item;
                hourItems.add(item);
            }

            ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item,
                    hourItems);


            // Minutes run from "00" to "59", matching the padded minuteText lookup.
            List<String> minuteItems = new ArrayList<>();
            for (int i = 0; i <= 59; i++) {
                String item = Integer.toString(i);
                if (i < 10)
                    item = "0" + item;
                minuteItems.add(item);
            }
            ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item,
                    minuteItems);

            List<String> amPmItems = new ArrayList<>();
            amPmItems.add("AM");
            amPmItems.add("PM");

            ArrayAdapter<String> amPmAdapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item,
                    amPmItems);


            // The dialog uses the app's time dialog theme. Because it is cancelable, back closes
            // it without scheduling anything.
            customTimeDialog = new Dialog(context, R.style.TimeDialogTheme);
            customTimeDialog.setCancelable(true);
            // No parent is given to inflate because the layout becomes the dialog's content view
            // below, and the lint warning for that is suppressed.
            @SuppressLint("InflateParams")
            LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_time_picker, null);
            final Spinner hourSpinner = view.findViewById(R.id.spinner_hour);
            hourSpinner.setAdapter(hourAdapter);
            final Spinner minuteSpinner = view.findViewById(R.id.spinner_minute);
            minuteSpinner.setAdapter(minuteAdapter);
            final Spinner amPmSpinner = view.findViewById(R.id.spinner_am_pm);
            amPmSpinner.setAdapter(amPmAdapter);
            // getPosition finds each preset text in its adapter, so 09:30 AM selects hour position
            // 9, minute position 30 and AM position 0.
            int spinnerPosition = hourAdapter.getPosition(hourText);
            hourSpinner.setSelection(spinnerPosition);
            spinnerPosition = minuteAdapter.getPosition(minuteText);
            minuteSpinner.setSelection(spinnerPosition);
            spinnerPosition = amPmAdapter.getPosition(amPm);
            amPmSpinner.setSelection(spinnerPosition);
            Button cancel = view.findViewById(R.id.btn_cancel);
            // Cancel only dismisses the dialog and schedules nothing.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customTimeDialog.dismiss();
                }
            });
            Button set = view.findViewById(R.id.btn_set);
            set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This reverses the split above: "03" with PM gives 15, and "12" stays 12 (noon)
                    // with either. The minute is passed as its padded spinner text, for example
                    // "15:05".
                    int hour = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    if (amPmSpinner.getSelectedItem().toString().equals("PM") && hour < 12) {
                        hour += 12;
                    }
                    // The frequencies "0", "1", "-1", "0.5" and "1.5" schedule from this dialog, as
                    // from the platform picker. For "2" (never) or an unknown code Set just closes it.
                    if (verseFreqPref != null && verseFreqPref.getValue() != null) {
                        if (verseFreqPref.getValue().equals("0")) {
                            appHelper.scheduleAlarm(hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "day", "ywdknwriti.MultitGarment", 1, "verTime", true);
                        } else if (verseFreqPref.getValue().equals("1")) {
                            appHelper.scheduleAlarm(hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "week", "ywdknwriti.MultitGarment", 1, "verTime", true);
                        } else if (verseFreqPref.getValue().equals("-1")) {
                            appHelper.scheduleAlarm(hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "half", "ywdknwriti.MultitGarment", 1, "verTime", true);
                        } else if (verseFreqPref.getValue().equals("0.5")) {
                            appHelper.scheduleAlarm(hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "2days", "ywdknwriti.MultitGarment", 1, "verTime", true);
                        } else if (verseFreqPref.getValue().equals("1.5")) {
                            appHelper.scheduleAlarm(hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "2weeks", "ywdknwriti.MultitGarment", 1, "verTime", true);
                        }
                    }
                    if (customTimeDialog != null) {
                        customTimeDialog.dismiss();
                    }
                }
            });
            // The inflated layout becomes the content, and the window is stretched to full width
            // with a height that fits the content.
            customTimeDialog.setContentView(view);
            if (customTimeDialog.getWindow() != null) {
                customTimeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (activity != null && !activity.isFinishing()) {
                customTimeDialog.show();
            }
        }
    }

    /**
     * Checks every locale the runtime knows against the engine and keeps only status
     * LANG_AVAILABLE. Locales reported as LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE are
     * left out.
     */
    private void loadLanguages() {
        List<ListEntry> list = new ArrayList<>();
        for (Locale loc : Locale.getAvailableLocales()) {
            try {
                if (tts != null) {
                    int status = tts.isLanguageAvailable(loc);
                    if (status == TextToSpeech.LANG_AVAILABLE) {
                        // The label is the locale's display name with its first letter
                        // upper-cased, and the value is the locale's toString, such as "en_US". A
                        // locale whose lookup throws MissingResourceException is skipped.
                        String langName = loc.getDisplayName().substring(0, 1).toUpperCase() + loc.getDisplayName().substring(1);
                        list.add(new ListEntry(String.valueOf(loc), langName));
                    }
                }
            } catch (MissingResourceException ignored) {
            }
        }
        Collections.sort(list, ListEntry.labelComparator);
        int count = list.size();
        CharSequence[] entries = new CharSequence[count];
        CharSequence[] entryValues = new CharSequence[list.size()];
        for (int i = 0; i < count; i++) {
            entries[i] = list.get(i).label;
            entryValues[i] = list.get(i).value;
        }

        // The found languages replace the XML entries only when at least one language passed.
        if (count > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(entryValues);
            audioLangPref.setEnabled(true);
        }

        // When no language is stored yet, the default language string becomes the value. setValue
        // persists it, and while the listener is registered that reaches onSharedPreferenceChanged
        // and reloads the voices.
        if (prefs.getString("pref_audio_lang", null) == null) {
            audioLangPref.setValue(getString(R.string.default_audio_lang));
        }
    }

    @Override
    public void onInit(int status) {
        // Fills the language list first and the voice list second, whatever status the engine
        // reports. loadVoices then filters by the language stored by that time.
        loadLanguages();
        loadVoices();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key has its own block below. mainPrefs is AppHelper's store, which receives the
        // side flags toolbar_mode, modType and chinesePermission.
        SharedPreferences mainPrefs = appHelper.getPreferences(BibleApplication.getContext());
        if (sharedPreferences != null) {
            // A missing key counts as on because the default is true. Turning the switch on
            // requests coarse location under code 25 only if it is not yet granted, and turning it
            // off only shows a toast.
            if (key.equals("pref_perm_location")) {
                if (sharedPreferences.getBoolean("pref_perm_location", true)) {
                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                    }
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_disabled_message)), Toast.LENGTH_LONG).show();
                }
            }
            // Works like the location block, for phone state under code 35.
            if (key.equals("pref_perm_state")) {
                if (sharedPreferences.getBoolean("pref_perm_state", true)) {
                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                        EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                    }
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_disabled_message)), Toast.LENGTH_LONG).show();
                }
            }
            if (key.equals("pref_perm_overlay")) {
                // Only turning the switch on asks for the overlay permission. The outcome is
                // checked in onActivityResult.
                if (sharedPreferences.getBoolean("pref_perm_overlay", true)) {
                    appHelper.requestOverlayPermission(context, this);
                }
            }
            // Any change to this switch, on or off, opens the first auto-start screen that
            // resolves and stores chinesePermission as 1 in mainPrefs.
            if (key.equals("pref_perm_autostart")) {
                for (Intent intent : appHelper.autoStartIntents) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (mainPrefs != null) {
                            mainPrefs.edit().putInt("chinesePermission", 1).apply();
                        }
                        break;
                    }
                }
            }
            // The toolbar follows AppHelper.isToolbarEnabled rather than the new switch value. Off
            // stops ToolbarService and stores toolbar_mode 2; on stores 1 and starts the toolbar.
            if (key.equals("pref_toolbar")) {
                boolean toolbarEnabled = appHelper.isToolbarEnabled(context);
                if (!toolbarEnabled) {
                    context.stopService(new Intent(context, ToolbarService.class));
                    if (mainPrefs != null) {
                        mainPrefs.edit().putInt("toolbar_mode", 2).apply();
                    }
                } else {
                    if (mainPrefs != null) {
                        mainPrefs.edit().putInt("toolbar_mode", 1).apply();
                    }
                    appHelper.startToolbar(context);
                }
                analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbarEnabled));
            }
            // Turning the switch on calls scheduleReminder. Turning it off calls scheduleAlarm
            // with frequency "never", 3 and the key "rememberTime".
            if (key.equals("pref_remember")) {
                if (rememberPref != null) {
                    if (sharedPreferences.getBoolean("pref_remember", true)) {
                        appHelper.scheduleReminder(context, false);
                    } else {
                        appHelper.scheduleAlarm("00:00", context, "never", "ywdknwriti.MultitGarment", 3, "rememberTime", true);
                    }
                }
            }
            // The caller switch shows or hides the phone state and overlay switches to match its
            // new value.
            if (key.equals("pref_caller")) {
                boolean callerBool = sharedPreferences.getBoolean("pref_caller", true);
                if (statePerm != null)
                    statePerm.setVisible(callerBool);
                if (overlayPerm != null)
                    overlayPerm.setVisible(callerBool);
            }
            // Flips the field instead of reading the switch: 2 becomes 1 and turns night mode off,
            // 1 becomes 2 and turns it on, and any other value becomes 1. The new value is stored
            // as modType and applied through AppCompatDelegate.
            if (key.equals("pref_night_mode")) {
                analytics.logEvent(BibleApplication.getContext(), "Preferences", "Action", "NightMode");
                if (nightModeType == 2) {
                    this.nightModeType = 1;
                    if (mainPrefs != null) {
                        mainPrefs.edit().putInt("modType", this.nightModeType).apply();
                    }
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if (nightModeType == 1) {
                    this.nightModeType = 2;
                    if (mainPrefs != null) {
                        mainPrefs.edit().putInt("modType", this.nightModeType).apply();
                    }
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    this.nightModeType = 1;
                    if (mainPrefs != null) {
                        mainPrefs.edit().putInt("modType", this.nightModeType).apply();
                    }
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
            // From API 21 on, writes the list's current value back under its own key.
            if (key.equals("pref_audio_voices")) {
                if (audioVoicePref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pref_audio_voices", audioVoicePref.getValue());
                    editor.apply();
                }
            }
            // A new language reloads the voice list so that it shows only voices of that language.
            if (key.equals("pref_audio_lang")) {
                loadVoices();
            }
            // A new frequency rereads the stored time, maps the code to its alarm name and
            // reschedules. For "2", scheduleAlarm runs twice with "never", and an unknown code
            // passes an empty name.
            if (key.equals("pref_daily_verses")) {
                if (verseFreqPref != null && verseFreqPref.getValue() != null) {
                    verseTime = sharedPreferences.getString("verTime", appHelper.getDefaultVerseTime());
                    if (verseTime.equals("0:00"))
                        verseTime = appHelper.getDefaultVerseTime();
                    String[] timeParts = verseTime.split(":");
                    int minute = Integer.parseInt(timeParts[1]);
                    int hour = Integer.parseInt(timeParts[0]);
                    String freq = verseFreqPref.getValue();
                    switch (freq) {
                        case "0":
                            freq = "day";
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        case "1":
                            freq = "week";
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        case "2":
                            freq = "never";
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            appHelper.scheduleAlarm(hour + ":" + minute, context, freq, "ywdknwriti.MultitGarment", 1, "verTime", true);
                            break;
                        case "-1":
                            freq = "half";
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        case "0.5":
                            freq = "2days";
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        case "1.5":
                            freq = "2weeks";
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        default:
                            freq = "";
                            break;
                    }

                    // The time row is hidden only when the frequency is never.
                    if (dateFilterPref != null) {
                        dateFilterPref.setVisible(!freq.equals("never"));
                    }

                    // The time is joined without padding here, so 7:05 is passed as "7:5", while
                    // the spinner dialog passes the padded "05".
                    appHelper.scheduleAlarm(hour + ":" + minute, context, freq, "ywdknwriti.MultitGarment", 1, "verTime", true);
                }
            }
        }
    }

    /**
     * Stops any speech and releases the engine. The caller's field is left as it is, so onPause
     * sets it to null itself.
     */
    private void shutdownSpeech(TextToSpeech tts) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions routes the result to onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Receives the 24-hour pick from the platform dialog and maps the code as
     * onSharedPreferenceChanged does. Here "2" schedules once with "never", and 7 and 5 are passed
     * as "7:5".
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (verseFreqPref != null && verseFreqPref.getValue() != null) {
            String freq = verseFreqPref.getValue();
            switch (freq) {
                case "0":
                    freq = "day";
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "1":
                    freq = "week";
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "2":
                    freq = "never";
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "-1":
                    freq = "half";
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "0.5":
                    freq = "2days";
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "1.5":
                    freq = "2weeks";
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                default:
                    freq = "";
                    break;
            }
            appHelper.scheduleAlarm(hour + ":" + minute, context, freq, "ywdknwriti.MultitGarment", 1, "verTime", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its code, rechecks the overlay permission from API 23. If drawing
        // over other apps is still not allowed, the switch and its stored value are turned off and
        // a toast is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPerm.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_denied_message)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is taken here, after super.onAttach. It stays set after onDetach, which
        // clears only context.
        this.context = context;
        this.activity = getActivity();
    }

    /**
     * A value and label pair for list preferences. Lists are sorted with labelComparator, and
     * compareTo returns 0 for every pair.
     */
    static class ListEntry implements Comparable<ListEntry> {
        private final String value;
        private final String label;

        ListEntry(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Orders labels alphabetically without regard to case, so "english" sorts before "French".
         */
        public static Comparator<ListEntry> labelComparator = new Comparator<ListEntry>() {

            @Override
            public int compare(ListEntry o1, ListEntry o2) {
                return o1.getLabel().toUpperCase().compareToIgnoreCase(o2.getLabel().toUpperCase());
            }
        };

        @Override
        public int compareTo(ListEntry o) {
            return 0;
        }
    }

    /**
     * True when the running API level lies between min and max, both inclusive.
     */
    private static boolean isSdkInRange(int min, int max) {
        return android.os.Build.VERSION.SDK_INT >= min && android.os.Build.VERSION.SDK_INT <= max;
    }

    /**
     * True only on API 21 and 22. Together with the API 23 check in showTimePicker, this selects
     * the spinner dialog.
     */
    private static boolean isLollipopDevice() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

}
