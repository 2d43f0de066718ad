package offline.study.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import bible.storage.Analytics;
import bible.storage.AppHelper;
import bible.storage.BibleDatabaseHelper;

/**
 * Base of every screen: holds the few objects every screen uses. onCreate fills them before the
 * subclass body runs, since every subclass uses them right after super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Weak, so a finished screen is not kept alive by the note dialog's lookup.
    private static WeakReference<BaseActivity> current;

    public AppHelper appHelper;
    /** The Activity itself: the note dialog and the screens' dialogs need an Activity context. */
    public Context context;
    /** The "BiblePreferences" store, the one AppHelper.getPreferences returns. */
    public SharedPreferences prefs;
    public BibleDatabaseHelper bibleDatabase;
    public Analytics analytics;

    /** The screen created or resumed last, or null when none is alive. */
    public static BaseActivity getInstance() {
        return current == null ? null : current.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, so fragments restored there find them too.
        current = new WeakReference<>(this);
        appHelper = AppHelper.INSTANCE;
        context = this;
        prefs = appHelper.getPreferences(this);
        analytics = Analytics.INSTANCE;
        bibleDatabase = createDatabaseHelper(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = new WeakReference<>(this);
    }

    /**
     * Returns the shared helper, getting it only when this screen has none yet. Most of its reads
     * use the database without opening it, so it is opened here once the file is ready. A screen
     * reached without the launcher (after the process was restored) runs the setup itself; when
     * the file is already in place that sets databaseReady at once.
     */
    public BibleDatabaseHelper createDatabaseHelper(Context ctx) {
        if (bibleDatabase == null) {
            bibleDatabase = BibleDatabaseHelper.getInstance(ctx.getApplicationContext());
            if (!AppState.databaseReady) {
                bibleDatabase.startDatabaseSetup();
            }
            // Opening before the file exists would leave the helper's open count stuck, so this
            // waits for databaseReady.
            if (AppState.databaseReady && !bibleDatabase.isDatabaseOpen()) {
                bibleDatabase.openDatabase();
            }
        }
        return bibleDatabase;
    }
}
