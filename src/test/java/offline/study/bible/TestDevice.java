package offline.study.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;

import bible.storage.BibleDatabaseHelper;

/**
 * The screen tests' device: a new install's database, set up as the launcher does before any screen
 * opens, and the host's part of starting the activity that a screen started.
 */
public final class TestDevice {
    private static final File DIR = new File("data/data/offline.study.bible/databases");

    private TestDevice() {
    }

    /** Deletes the copied database, forgets the helper singleton (as a new process would) and runs the first setup. */
    public static BibleDatabaseHelper freshInstall() throws Exception {
        File[] files = DIR.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StonesDivide.databaseReady = false;
        StonesDivide.blessingAttempts = 0;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.startDatabaseSetup();
        idle();
        return db;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that {@code from} started last, from the intent it started, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
