package bible.storage;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import offline.study.bible.BabylonDesolat;
import offline.study.bible.BibleApplication;
import offline.study.bible.R;
import offline.study.bible.AppState;
import offline.study.bible.activities.LaunchActivity;
import offline.study.bible.imaginoracle.FacesTirzah;
import offline.study.bible.imaginoracle.WithouFathers;
import offline.study.bible.purchase.PurchaseManager;
import offline.study.bible.services.ToolbarService;
import offline.study.bible.ywdknwriti.MultitGarment;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * The app's shared helper: preferences, the text encoding of the bundled data, dates, and the
 * screens' common actions.
 */
public enum AppHelper {
    INSTANCE;

    /** The key that the bundled texts and the stored purchase record are encoded with. */
    private static final String DEFAULT_KEY = "DEFAULT";

    /**
     * Highlight colours: a verse's "mark" is the position here plus one, so 0 stays "not marked".
     * Each key is also the name of its colour resource.
     */
    private static final String[] COLOR_KEYS = {"zadversaHattush", "iwellplTongu", "happearProsp",
            "nkydfoHath", "paltereKnfri", "bweucOatuy", "hbecomDarke", "wwithereProspe",
            "lmarriaBeside", "yngrecSacrif"};
    private static final int[] COLOR_IDS = {R.color.zadversaHattush, R.color.iwellplTongu,
            R.color.happearProsp, R.color.nkydfoHath, R.color.paltereKnfri, R.color.bweucOatuy,
            R.color.hbecomDarke, R.color.wwithereProspe, R.color.lmarriaBeside, R.color.yngrecSacrif};

    /** Backgrounds of the verse card; a background id is a position in this list. */
    private static final int[] BACKGROUNDS = {R.drawable.ah_bg_0, R.drawable.ah_bg_1,
            R.drawable.ah_bg_2, R.drawable.ah_bg_3, R.drawable.ah_bg_4, R.drawable.ah_bg_5};

    /** The broadcast receiver the daily-verse and reminder alarms go to. */
    private static final String ALARM_RECEIVER = "ywdknwriti.MultitGarment";
    private static final int VERSE_SLOT = 1;
    private static final int REMINDER_SLOT = 3;
    private static final String REMINDER_TIME = "20:00";
    /** The reader offers the interstitial on every third fresh visit. */
    private static final int INTERSTITIAL_EVERY = 3;

    /**
     * The manufacturers' autostart screens. Callers start the first one that resolves on the
     * device, so the order only matters on devices that carry two of them.
     */
    public final Intent[] autoStartIntents = {
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")};

    /** Screens seen since they started; see shouldFinish. */
    private final Set<Activity> liveScreens = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private boolean running = true;
    private int lastBackground = -1;
    private final Random random = new Random();
    private InterstitialAd interstitialAd;
    private boolean interstitialLoading;

    private static Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /**
     * Decodes a text of the bundled data: Base64 of its UTF-8 bytes, each XORed with the key's
     * bytes in turn (the key is the preference gmevobNazaret, "DEFAULT" by default).
     */
    public String decrypt(String text, String key) {
        return new String(xor(Base64.decode(text, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
    }

    /** The counterpart of {@link #decrypt} with the default key. */
    public String encode(String text) {
        return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), DEFAULT_KEY), Base64.NO_WRAP);
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    /** Turns a stored note date ("yyyy-MM-dd HH:mm:ss") into the device's medium date. */
    public String formatDate(String date) {
        try {
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // ---- Messages, colours, rows ----

    /**
     * Shows a short message over the screen's content root. The kind (0 information, 1 favourites,
     * 2 notes, 3 highlights, 4 speech) only tells the callers' messages apart; they all look the
     * same.
     */
    public void showMessage(Context context, ViewGroup root, String message, String duration, int kind) {
        Snackbar.make(root, message, "LONG".equals(duration) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /** The colour of a highlight key; an unknown key gives the unmarked background. */
    public int resolveColor(Context context, String colorKey) {
        int index = getColorIndex(colorKey) - 1;
        return ContextCompat.getColor(context, index >= 0 ? COLOR_IDS[index] : R.color.puswardEffecte);
    }

    /** The value setMark stores for a highlight key: 1 to 10, never 0 (0 means unmarked). */
    public int getColorIndex(String colorKey) {
        for (int i = 0; i < COLOR_KEYS.length; i++) {
            if (COLOR_KEYS[i].equals(colorKey)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The highlight key of a stored mark, or null for a mark no colour has. */
    public String getColorKey(int markId) {
        return markId >= 1 && markId <= COLOR_KEYS.length ? COLOR_KEYS[markId - 1] : null;
    }

    /**
     * Fades the row's background from one colour to the other. The daily flag of the reader
     * changes nothing here: the row is animated the same way.
     */
    public void animateBackground(Context context, final View row, int fromColor, int toColor, int durationMs, int dailyFlag) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * The row view at a list position (headers count). A row scrolled out of sight has no view,
     * so the adapter builds one; animating it then shows nothing, which is harmless.
     */
    public View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }

    // ---- Text ----

    /**
     * The text a verse is shared with. "FB" is the quote of the Facebook share (the link travels
     * apart), "WA" the message sent straight to WhatsApp and "Other" the text of the chooser and
     * of copying; the last two carry the store link of the app.
     */
    public String buildShareText(Context context, String style, String bookName, String chapter, String verse, String text) {
        String plain = Html.fromHtml(text == null ? "" : text).toString().trim();
        String reference = bookName + " " + chapter + ":" + verse;
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        switch (style) {
            case "FB":
                return "\"" + plain + "\" " + reference;
            case "WA":
                // WhatsApp shows *text* in bold.
                return "*" + reference + "*\n" + plain + "\n\n" + link;
            default:
                return reference + "\n" + plain + "\n\n" + link;
        }
    }

    /**
     * The display name of a code out of a voice name: a region ("us") or a language ("es"), else
     * the words themselves capitalised ("male 1 local" gives "Male 1 Local").
     */
    public String localizedName(String code) {
        String trimmed = code.trim();
        if (trimmed.length() == 2 || trimmed.length() == 3) {
            String country = new Locale("", trimmed.toUpperCase(Locale.ROOT)).getDisplayCountry();
            if (!country.isEmpty() && !country.equalsIgnoreCase(trimmed)) {
                return country;
            }
            String language = new Locale(trimmed.toLowerCase(Locale.ROOT)).getDisplayLanguage();
            if (!language.isEmpty() && !language.equalsIgnoreCase(trimmed)) {
                return language;
            }
        }
        StringBuilder name = new StringBuilder();
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * The verse size in sp: the size band (textLimit, larger for a taller card) gives the room,
     * and a longer text shares it, so the size falls with the square root of the length.
     */
    public float getTextSize(int textLimit, String text) {
        float size = (float) Math.sqrt(textLimit * 2500f / Math.max(1, text.length()));
        return Math.max(12f, Math.min(40f, size));
    }

    // ---- Screens and links ----

    /** Opens the verse card (WithouFathers) for one verse; verseNumber holds digits. */
    public void shareAsImage(Context context, String source, int chapterCount, String verseText, String bookName,
                             String verseNumber, int chapterNumber, int bookId, int backgroundId) {
        Intent intent = new Intent(context, WithouFathers.class);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("v_text", verseText);
        intent.putExtra("b_name", bookName);
        intent.putExtra("v_number", parseNumber(verseNumber));
        intent.putExtra("c_number", chapterNumber);
        intent.putExtra("b_id", bookId);
        intent.putExtra("imgBg", backgroundId);
        intent.putExtra("tuzzahQcdne", source);
        start(context, intent);
    }

    /**
     * Opens the reader (FacesTirzah) at one verse, or at the chapter's top for verse 0. A dailyFlag
     * of 1 makes the reader mark that verse and record its chapter as the last one read.
     */
    public void openReader(Context context, String bookName, int chapter, int bookId, int verse,
                           int chapterCount, int dailyFlag, String source) {
        Intent intent = new Intent(context, FacesTirzah.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", dailyFlag);
        intent.putExtra("tuzzahQcdne", source);
        start(context, intent);
    }

    /** Leaves a screen for home, which counts the launch when the screen is "IntroActivity". */
    public void closeScreen(Context context, String screenName) {
        Intent intent = new Intent(context, BabylonDesolat.class);
        intent.putExtra("tuzzahQcdne", screenName);
        start(context, intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Brings home back after a screen opened on its own (the daily verse) is left, so the back
     * press does not leave the app. A home screen already in the task is reused.
     */
    public void handleExit(Context context, String screenName) {
        Intent intent = new Intent(context, BabylonDesolat.class);
        intent.putExtra("tuzzahQcdne", screenName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        start(context, intent);
    }

    /** Opens a link outside the app; a market link without a store app opens the web store. */
    public void openUrl(Context context, String url) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            if (url.startsWith("market://")) {
                try {
                    start(context, new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/" + url.substring("market://".length()))));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /** Opens the store ("str") or video ("vid") page of the menus, when one is configured. */
    public void openStore(Context context, String kind) {
        String url = featureUrl(context, kind);
        if (!url.isEmpty()) {
            openUrl(context, url);
        }
    }

    /** The store and video menu items show only when their page is configured. */
    public boolean isFeatureEnabled(Context context, String kind) {
        return !featureUrl(context, kind).isEmpty();
    }

    private String featureUrl(Context context, String kind) {
        return context.getString("vid".equals(kind) ? R.string.ah_video_url : R.string.ah_store_url).trim();
    }

    /** The app's page in the store, where it is rated. */
    public void openRating(Context context) {
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    private static void start(Context context, Intent intent) {
        // Started from a plain Context (not a screen) an activity needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static int parseNumber(String digits) {
        try {
            return Integer.parseInt(digits.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    // ---- Stored values ----

    /**
     * A list kept in the preferences as a JSON array of strings ("dailyVerse", "rememberVerse"),
     * empty when nothing was stored. Their layout: 0 chapter count, 1 verse text, 2 book id,
     * 3 book name, 4 verse number, 5 chapter number, 6 unused, 7 background id.
     */
    public ArrayList<String> getStoredList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        String stored = getPreferences(context).getString(key, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                list.clear();
            }
        }
        return list;
    }

    /** The chapter last opened in a book ("last" + name, written by the reader), or null. */
    public String getLastChapter(Context context, String bookName) {
        return getPreferences(context).getString("last" + bookName, null);
    }

    /** The daily verse's time when none was chosen, as "H:M". */
    public String getDefaultVerseTime() {
        return "8:00";
    }

    public boolean isPromptPending(Context context) {
        return getPreferences(context).getBoolean("promptPending", false);
    }

    public void setPromptPending(Context context, boolean pending) {
        getPreferences(context).edit().putBoolean("promptPending", pending).apply();
    }

    /** The version of the home-screen shortcut: the app's version, so an update offers it again. */
    public int getShortcutVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public boolean canCreateShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    /** Asks the launcher to pin a shortcut to the app and records its version as installed. */
    public void createShortcut(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "app")
                .setShortLabel(context.getString(R.string.app_name))
                .setIntent(launch)
                .build();
        if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        }
    }

    /** The purchaser named in the purchase record: an id made once for this installation. */
    public String getAccountId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String id = prefs.getString("accountId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("accountId", id).apply();
        }
        return id;
    }

    /** Exit clears the running flag, so screens left from before the exit close (shouldFinish). */
    public void setRunning(Context context, boolean running) {
        this.running = running;
    }

    /** Records a screen as alive (true) or gone (false). */
    public void setActive(boolean active, Activity activity) {
        if (active) {
            liveScreens.add(activity);
        } else {
            liveScreens.remove(activity);
        }
    }

    /**
     * True for a screen that was already alive when the user chose to exit, and comes back to the
     * front afterwards. A screen first seen here was opened after any exit, so it starts a new run.
     */
    public boolean shouldFinish(Activity activity) {
        if (!liveScreens.contains(activity)) {
            setActive(true, activity);
            running = true;
            return false;
        }
        return !running;
    }

    /**
     * Puts the app's built-in settings where their readers look: the ad switches in AppState,
     * the banner type, the native-ad mode and canbuy in the preferences. A stored purchase then
     * turns the ad switches off again, so the ads stay off after the restart the purchase asks for.
     */
    public void applySettings(Bundle settings) {
        AppState.admobEnabled = settings.getBoolean("admobEnabled");
        AppState.facebookAdsEnabled = settings.getBoolean("facebookAdsEnabled");
        getPreferences(BibleApplication.getContext()).edit()
                .putInt("bannerType", settings.getInt("bannerType", 1))
                .putInt("nativeAdMode", settings.getInt("nativeAdMode", 1))
                .putInt("canbuy", settings.getInt("canbuy"))
                .apply();
        PurchaseManager.getInstance().refresh(BibleApplication.getContext());
    }

    // ---- Alarms ----

    /** True while the daily verse is wanted but no alarm is armed (first run, after a reboot). */
    public boolean shouldSchedule(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if ("never".equals(settings.getString("verFreq", "day"))) {
            return false;
        }
        return PendingIntent.getBroadcast(context, VERSE_SLOT, alarmIntent(context, ALARM_RECEIVER, VERSE_SLOT),
                PendingIntent.FLAG_NO_CREATE | immutable()) == null;
    }

    /** Arms the daily verse at its stored time and frequency, and the reminder unless it is off. */
    public void schedule(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String time = settings.getString("verTime", getDefaultVerseTime());
        if (time.equals("0:00")) {
            time = getDefaultVerseTime();
        }
        scheduleAlarm(time, context, settings.getString("verFreq", "day"), ALARM_RECEIVER, VERSE_SLOT, "verTime", true);
        if (settings.getBoolean("pref_remember", true)) {
            scheduleReminder(context, false);
        }
    }

    /**
     * Arms (or, for "never", cancels) the repeating alarm of one slot, which goes to the receiver
     * named relative to the package. The time ("H:M", padded or not) is stored under prefKey and
     * the frequency under the same key with "Time" read as "Freq" (verTime, verFreq). Frequencies:
     * "half", "day", "2days", "week", "2weeks", "never"; any other value repeats daily.
     */
    public void scheduleAlarm(String time, Context context, String freq, String receiverName, int slot,
                              String prefKey, boolean exact) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(prefKey, time)
                .putString(prefKey.replace("Time", "Freq"), freq)
                .apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, slot,
                alarmIntent(context, receiverName, slot), PendingIntent.FLAG_UPDATE_CURRENT | immutable());
        if ("never".equals(freq)) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            return;
        }
        long interval;
        switch (freq) {
            case "half":
                interval = AlarmManager.INTERVAL_HALF_DAY;
                break;
            case "2days":
                interval = 2 * AlarmManager.INTERVAL_DAY;
                break;
            case "week":
                interval = 7 * AlarmManager.INTERVAL_DAY;
                break;
            case "2weeks":
                interval = 14 * AlarmManager.INTERVAL_DAY;
                break;
            default:
                interval = AlarmManager.INTERVAL_DAY;
                break;
        }
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time already past today first fires tomorrow.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (exact) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), interval, pendingIntent);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), interval, pendingIntent);
        }
    }

    /** Arms the daily reading reminder (slot 3) at its fixed evening time. */
    public void scheduleReminder(Context context, boolean exact) {
        scheduleAlarm(REMINDER_TIME, context, "day", ALARM_RECEIVER, REMINDER_SLOT, "rememberTime", exact);
    }

    /** The alarm's broadcast; its "slot" extra tells the daily verse (1) from the reminder (3). */
    private static Intent alarmIntent(Context context, String receiverName, int slot) {
        Intent intent = new Intent();
        intent.setClassName(context, context.getPackageName() + "." + receiverName);
        intent.putExtra(MultitGarment.EXTRA_SLOT, slot);
        return intent;
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    // ---- Window, scale, sizes, views ----

    /** Gives the status bar the theme's dark primary colour, which follows day and night mode. */
    public void setupWindow(Context context, Window window) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(value.data);
    }

    /** Applies the reader's font scale (e.g. 1.2) to the context's resources. */
    public void applyFontScale(Context context, Configuration configuration, float scale) {
        Configuration scaled = new Configuration(configuration);
        scaled.fontScale = scale;
        Resources resources = context.getResources();
        resources.updateConfiguration(scaled, resources.getDisplayMetrics());
    }

    public int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /** The status bar's height in px (24 dp where the system does not say). */
    public int getSystemBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dpToPx(context, 24);
    }

    /** Ignores taps on the view for a while, so a tab switch is not started twice. */
    public void lockView(final View view, int ms) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, ms);
    }

    /** Fades the rebuilt list in. */
    public void animateList(ListView listView, int ms) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(ms);
        listView.startAnimation(fadeIn);
    }

    // ---- Ads and the web banner ----

    public boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Ads are shown only online and only in the free version. */
    public boolean adsEnabled(Context context) {
        return isOnline(context) && !getPreferences(context).getBoolean("isPurchased", false);
    }

    /** Whether the app offers Facebook: its share target and its native ads. */
    public boolean isFacebookEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.ah_facebook_enabled);
    }

    /** Native-ad mode of applySettings: 1 loads AdMob native ads, any other goes to the banner. */
    public int getNativeAdMode(Context context) {
        return getPreferences(context).getInt("nativeAdMode", 1);
    }

    /** Banner type of applySettings: 0 none, 1 Facebook first, 2 AdMob native, 3 web, 4 AdMob banner. */
    public int getBannerType(Context context) {
        return getPreferences(context).getInt("bannerType", 1);
    }

    /**
     * Fills an inflated native-ad view from its ad. The compact slot of the reader leaves the body
     * out (showBody false); the verse card shows it.
     */
    public void populateNativeAd(NativeAd nativeAd, NativeAdView adView, boolean showBody) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        Button action = adView.findViewById(R.id.ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ad_icon);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);
        if (showBody && nativeAd.getBody() != null) {
            body.setText(nativeAd.getBody());
            body.setVisibility(View.VISIBLE);
        } else {
            body.setVisibility(View.GONE);
        }
        adView.setBodyView(body);
        if (nativeAd.getCallToAction() != null) {
            action.setText(nativeAd.getCallToAction());
            action.setVisibility(View.VISIBLE);
        } else {
            action.setVisibility(View.INVISIBLE);
        }
        adView.setCallToActionView(action);
        if (nativeAd.getIcon() != null) {
            icon.setImageDrawable(nativeAd.getIcon().getDrawable());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        adView.setIconView(icon);
        adView.setNativeAd(nativeAd);
    }

    /** An anchored adaptive banner as wide as the screen. */
    public AdSize getAdSize(Context context, AppCompatActivity activity) {
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp);
    }

    /** Starts the AdMob SDK. */
    public void initAds(Context context) {
        MobileAds.initialize(context);
    }

    /** Loads an interstitial ahead, for maybeShowInterstitial; one at a time. */
    public void prepareAds(Context context) {
        if (interstitialAd != null || interstitialLoading) {
            return;
        }
        interstitialLoading = true;
        InterstitialAd.load(context, context.getString(R.string.ah_interstitial_unit), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialLoading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        interstitialLoading = false;
                    }
                });
    }

    /**
     * Counts a fresh visit of the reader and, on every third, shows the interstitial loaded ahead.
     * Nothing is shown while none has loaded; the count then waits for one.
     */
    public void maybeShowInterstitial(Context context, AppCompatActivity activity) {
        AppState.counter++;
        if (interstitialAd == null || AppState.counter < INTERSTITIAL_EVERY || !adsEnabled(context)) {
            return;
        }
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        AppState.counter = 0;
        ad.show(activity);
        prepareAds(context.getApplicationContext());
    }

    /** Whether the web banner may open pop-up windows (their links leave through openUrl). */
    public boolean allowsPopups(Context context) {
        return context.getResources().getBoolean(R.bool.ah_banner_popups);
    }

    // ---- Sharing, images, backgrounds ----

    public boolean isWhatsAppInstalled(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    /** Whether the app offers WhatsApp as a share target (not whether it is installed). */
    public boolean isWhatsappEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.ah_whatsapp_enabled);
    }

    /** Whether the app offers Instagram as a share target (not whether it is installed). */
    public boolean isInstagramEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.ah_instagram_enabled);
    }

    public boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Draws the view as it shows now, with its own background (white where it has none). */
    public Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the image to cacheDir/images/cacheKey+suffix.jpg and returns its shareable Uri, or
     * null when it cannot be written. An existing image of that name is kept unless overwrite is
     * set. saveToDevice also puts it in the gallery, titled with the reference and described with
     * the verse.
     */
    public Uri getImageUri(Context context, Bitmap bitmap, boolean saveToDevice, String reference, String verseText,
                           String cacheKey, String suffix, boolean overwrite) {
        File folder = new File(context.getCacheDir(), "images");
        File file = new File(folder, cacheKey + suffix + ".jpg");
        if (overwrite || !file.exists()) {
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return null;
            }
        }
        if (saveToDevice) {
            try {
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, reference, verseText);
            } catch (RuntimeException ignored) {
                // Without storage access the gallery copy is skipped; the share goes on.
            }
        }
        return FileProvider.getUriForFile(context, "offline.study.bible.fileprovider", file);
    }

    /** The card background of an id; any int maps onto the set. */
    public Drawable getBackground(Context context, int backgroundId) {
        return ContextCompat.getDrawable(context, BACKGROUNDS[(backgroundId % BACKGROUNDS.length + BACKGROUNDS.length) % BACKGROUNDS.length]);
    }

    /** A background id other than the one picked last. */
    public int nextBackgroundId(Context context) {
        int next = random.nextInt(BACKGROUNDS.length);
        if (next == lastBackground) {
            next = (next + 1) % BACKGROUNDS.length;
        }
        lastBackground = next;
        return next;
    }

    // ---- Permissions, toolbar, dialogs ----

    /** A request with the app's dialog style, the same buttons as home's, and the library's rationale. */
    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setPositiveButtonText(context.getString(R.string.ftrespasAchaia))
                .setNegativeButtonText(context.getString(R.string.erevelaDivisi))
                .setTheme(R.style.zmembersFormer)
                .build();
    }

    /**
     * True when the app may already draw over other apps. Otherwise the system screen for this
     * package opens, and the fragment's onActivityResult checks the outcome.
     */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return true;
        }
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), 30);
        return false;
    }

    /** The toolbar lives in the notifications, so it cannot show while they are off. */
    public boolean isToolbarUnsupported(Context context) {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isToolbarEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbar(Context context) {
        context.startService(new Intent(context, ToolbarService.class));
        getPreferences(context).edit().putInt("toolbar_mode", 1).apply();
    }

    /**
     * A notification on its channel (made here from API 26) whose tap opens the app through the
     * launcher with its route; the notification's id is also the request code of that tap.
     */
    public NotificationCompat.Builder buildNotification(Context context, int id, String route, String channelId,
                                                        int channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, context.getString(channelName), importance));
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_menu_agenda)
                .setContentIntent(openApp(context, id, route));
    }

    /**
     * Opens the app through the launcher, which stores the route (a value of home's "ExtraData",
     * or null for none) for home to follow. Each route needs its own request code.
     */
    public PendingIntent openApp(Context context, int requestCode, String route) {
        Intent open = new Intent(context, LaunchActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("ExtraData", route);
        return PendingIntent.getActivity(context, requestCode, open, immutable());
    }

    /** The hint before reading aloud is given the first three times only. */
    public boolean shouldShowTtsHint(Context context) {
        SharedPreferences prefs = getPreferences(context);
        int shown = prefs.getInt("ttsHintCount", 0);
        if (shown >= 3) {
            return false;
        }
        prefs.edit().putInt("ttsHintCount", shown + 1).apply();
        return true;
    }

    /** Rating is offered only online, where the store page can open. */
    public boolean canRate(Context context) {
        return isOnline(context);
    }

    /**
     * Asks for a rating. The variant names the place ("tool" home, "dial" chapters) and its
     * preference, rateMeTool or rateMeCall, which rating or declining sets, so it is not asked
     * again there; "Later" leaves it unset.
     */
    public Dialog showRateDialog(final Context context, final String variant) {
        final String key = "dial".equals(variant) ? "rateMeCall" : "rateMeTool";
        return new AlertDialog.Builder(context, R.style.zmembersFormer)
                .setTitle(R.string.app_name)
                .setMessage(R.string.ah_rate_message)
                .setPositiveButton(R.string.ah_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getPreferences(context).edit().putInt(key, 1).apply();
                        Analytics.INSTANCE.logEvent(context, "Rate dialog", variant, "Rate");
                        openRating(context);
                    }
                })
                .setNeutralButton(R.string.ah_later, null)
                .setNegativeButton(R.string.ah_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getPreferences(context).edit().putInt(key, 1).apply();
                        Analytics.INSTANCE.logEvent(context, "Rate dialog", variant, "Never");
                    }
                })
                .show();
    }

    /**
     * The store dialog: rate the app (which sets rateMeNow, ending the prompts on later runs) or
     * see the other apps.
     */
    public Dialog showPromoDialog(final Context context, Activity activity) {
        return new AlertDialog.Builder(activity, R.style.zmembersFormer)
                .setTitle(R.string.app_name)
                .setMessage(R.string.ah_promo_message)
                .setPositiveButton(R.string.ah_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        getPreferences(context).edit().putInt("rateMeNow", 1).apply();
                        Analytics.INSTANCE.logEvent(context, "Promo dialog", "Button", "Rate");
                        openRating(context);
                    }
                })
                .setNeutralButton(R.string.ah_more_apps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Analytics.INSTANCE.logEvent(context, "Promo dialog", "Button", "More apps");
                        openUrl(context, context.getString(R.string.isprinklYjfem));
                    }
                })
                .setNegativeButton(R.string.ah_later, null)
                .show();
    }
}
