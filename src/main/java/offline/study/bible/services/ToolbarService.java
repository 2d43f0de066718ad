package offline.study.bible.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bible.storage.AppHelper;

import offline.study.bible.R;

/**
 * The notification toolbar: while the service runs in the foreground, its notification stays in
 * the status bar; a tap opens the app, and its shortcuts open home's routes. Settings starts it
 * (AppHelper.startToolbar), as does the launcher while the switch is on, and stops it when the
 * switch is turned off; stopping removes the notification.
 */
public class ToolbarService extends Service {
    private static final int NOTIFICATION_ID = 3020;
    private static final String CHANNEL_ID = "toolbar";
    // Home's routes ("ExtraData" values) and their shortcuts; each one's request code follows the id.
    private static final String[] ROUTES = {"Random", "Favorites", "Notes", "Settings"};
    private static final int[] SHORTCUTS = {R.id.cls_toolbar_random, R.id.cls_toolbar_favorites,
            R.id.cls_toolbar_notes, R.id.cls_toolbar_settings};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteViews shortcuts = new RemoteViews(getPackageName(), R.layout.cls_toolbar);
        for (int i = 0; i < ROUTES.length; i++) {
            shortcuts.setOnClickPendingIntent(SHORTCUTS[i], AppHelper.INSTANCE.openApp(this, NOTIFICATION_ID + 1 + i, ROUTES[i]));
        }
        startForeground(NOTIFICATION_ID, AppHelper.INSTANCE.buildNotification(this, NOTIFICATION_ID, null, CHANNEL_ID,
                        R.string.cls_toolbar_channel, NotificationManager.IMPORTANCE_LOW)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.cls_toolbar_text))
                .setCustomContentView(shortcuts)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    // Started, never bound.
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
