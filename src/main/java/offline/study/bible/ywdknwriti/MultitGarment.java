package offline.study.bible.ywdknwriti;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;

import offline.study.bible.R;
import offline.study.bible.AppState;

/**
 * Target of the alarms that AppHelper.scheduleAlarm sets: slot 1 is the daily verse, slot 3 the
 * reading reminder. Each stores the verse list the home screen opens ("dailyVerse" or
 * "rememberVerse") and, when it may post a notification, posts one whose tap carries the route
 * ("Daily" or "Remember") that leads home to that verse.
 */
public class MultitGarment extends BroadcastReceiver {
    /** The intent extra holding the alarm's slot. */
    public static final String EXTRA_SLOT = "slot";

    // The reader cancels 3010 when it opens the daily verse.
    private static final int DAILY_NOTIFICATION = 3010;
    private static final int REMINDER_NOTIFICATION = 3030;
    private static final String CHANNEL_ID = "verses";

    @Override
    public void onReceive(Context context, Intent intent) {
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(context.getApplicationContext());
        // The app may not be running: with the file in place the setup is ready at once. A first
        // copy still running has nothing to show yet.
        if (!AppState.databaseReady) {
            db.startDatabaseSetup();
        }
        if (!AppState.databaseReady) {
            return;
        }
        if (!db.isDatabaseOpen()) {
            db.openDatabase();
        }
        SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context);
        if (intent.getIntExtra(EXTRA_SLOT, 1) == 3) {
            remind(context, db, prefs);
        } else {
            sendDailyVerse(context, db, prefs);
        }
    }

    /**
     * The daily list: [chapter count, verse text, book id, book name, verse, chapter, (unused),
     * background id], the order the home screen's "Daily" paths read.
     */
    private void sendDailyVerse(Context context, BibleDatabaseHelper db, SharedPreferences prefs) {
        // [verse, book id, chapter, book name, text], or empty.
        ArrayList<String> blessing = db.getBlessing();
        if (blessing.size() < 5) {
            return;
        }
        int bookId = Integer.parseInt(blessing.get(1));
        List<String> daily = Arrays.asList(String.valueOf(db.getChapterCount(bookId)), blessing.get(4),
                blessing.get(1), blessing.get(3), blessing.get(0), blessing.get(2), "",
                String.valueOf(AppHelper.INSTANCE.nextBackgroundId(context)));
        prefs.edit().putString("dailyVerse", new JSONArray(daily).toString()).apply();
        String title = blessing.get(3) + " " + blessing.get(2) + ":" + blessing.get(0);
        post(context, "Daily", DAILY_NOTIFICATION, title,
                HtmlCompat.fromHtml(blessing.get(4), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * The reminder list: [chapter count, label, book id, book name, verse, chapter] for the
     * chapter last read. Verse 0 opens the chapter at its top. Before anything was read the
     * reminder points at the first book.
     */
    private void remind(Context context, BibleDatabaseHelper db, SharedPreferences prefs) {
        int bookId = prefs.getInt("lastBook", 0);
        if (bookId == 0) {
            bookId = 1;
        }
        String bookName = db.getBookNameById(bookId);
        String chapter = prefs.getString("last" + bookName, "1");
        String label = bookName + " " + chapter;
        List<String> remember = Arrays.asList(String.valueOf(db.getChapterCount(bookId)), label,
                String.valueOf(bookId), bookName, "0", chapter);
        prefs.edit().putString("rememberVerse", new JSONArray(remember).toString()).apply();
        post(context, "Remember", REMINDER_NOTIFICATION, context.getString(R.string.cls_reminder_title), label);
    }

    /**
     * Tapping opens the app through the launcher, which stores the route as "ExtraData"; the home
     * screen then opens the stored verse. From API 33 nothing is posted without the notification
     * permission.
     */
    private void post(Context context, String extraData, int id, CharSequence title, CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, AppHelper.INSTANCE.buildNotification(context, id, extraData, CHANNEL_ID,
                        R.string.cls_verses_channel, NotificationManager.IMPORTANCE_DEFAULT)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .build());
    }
}
