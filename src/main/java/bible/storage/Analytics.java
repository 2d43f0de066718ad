package bible.storage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records the app's events and screen views. There is no analytics server: they go to the log.
 */
public enum Analytics {
    INSTANCE;

    private static final String TAG = "Analytics";

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, category + " | " + action + " | " + label);
    }

    public void logScreen(Activity activity, String screen) {
        Log.i(TAG, "Screen | " + screen);
    }
}
