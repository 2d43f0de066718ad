package offline.study.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.verse.notes.ChapterDialogs;
import app.verse.notes.ReaderState;
import bible.storage.BibleDatabaseHelper;
import offline.study.bible.activities.LaunchActivity;

/**
 * The screen tests' device: a new install's database, set up as the launcher does before any screen
 * opens, the host's part of starting the activity that a screen started, and a person's taps.
 */
public final class TestDevice {
    private static final File DIR = new File("data/data/offline.study.bible/databases");

    private TestDevice() {
    }

    /** Deletes the copied database, starts a new process, runs the first setup and opens the database. */
    public static BibleDatabaseHelper freshInstall() throws Exception {
        File[] files = DIR.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        BibleDatabaseHelper db = newProcess();
        db.startDatabaseSetup();
        idle();
        db.openDatabase();
        return db;
    }

    /**
     * Forgets what a process keeps in memory: the database helper, the ready flag, the launcher's
     * started setup, the shared text size and chapter dialogs, the snackbar queue (a snackbar left
     * by an earlier test would hold back the next one), and FileProvider's roots (each test has a
     * new data dir); returns the new process's helper.
     */
    public static BibleDatabaseHelper newProcess() throws Exception {
        clear(BibleDatabaseHelper.class, "instance", null);
        Field setupStarted = LaunchActivity.class.getDeclaredField("setupStarted");
        setupStarted.setAccessible(true);
        setupStarted.setBoolean(null, false);
        clear(ReaderState.class, "dialog", ReaderState.INSTANCE);
        clear(ChapterDialogs.class, "dialog", ChapterDialogs.class.getEnumConstants()[0]);
        clear(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppState.databaseReady = false;
        AppState.blessingAttempts = 0;
        // The setup task's background part runs at once; its main-thread part when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void clear(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the loaders' background queries deliver, then the main thread's delayed work run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Builds the activity that {@code from} started last, from the intent it started, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** A quick horizontal fling across the view, as a finger makes it. */
    public static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    /** Long-presses a row of the list: the ids of the context menu the screen shows for it. */
    public static List<Integer> contextMenu(ListView list, View row) {
        if (!list.showContextMenuForChild(row)) {
            throw new AssertionError("no context menu");
        }
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> ids = new ArrayList<>();
        for (int k = 0; k < items.getCount(); k++) {
            ids.add(((MenuItem) items.getItemAtPosition(k)).getItemId());
        }
        return ids;
    }

    /** Long-presses a row of the list and picks the item from its context menu. */
    public static void contextItem(ListView list, View row, int itemId) {
        int k = contextMenu(list, row).indexOf(itemId);
        if (k < 0) {
            throw new AssertionError("no visible menu item " + itemId);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, k, k);
        idle();
    }

    public static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** The events the app logged through Analytics, oldest first. */
    public static List<String> logged() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            events.add(item.msg);
        }
        return events;
    }
}
