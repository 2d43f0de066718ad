package offline.study.bible;

import android.app.Application;
import android.content.Context;

/**
 * The application: gives code without a Context of its own the application context, and holds the
 * option the intro left pending (in memory only).
 */
public class BibleApplication extends Application {
    private static Context context;
    // A title string resource id, or 0 for none.
    private int pendingOption;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public int getPendingOption() {
        return pendingOption;
    }

    public void setPendingOption(int pendingOption) {
        this.pendingOption = pendingOption;
    }
}
